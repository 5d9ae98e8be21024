package de.lanrovia.util.inout;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.log.StaticLogger;

import java.awt.Component;
import java.awt.FileDialog;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * A file or folder named by a local path or by a URL.
 *
 * Local paths and "file:" URLs are one kind: the path is kept decoded with '/' separators and
 * handed out either as a local path (toLocalPathString) or as a "file:" URL (toURLString).
 * Any other URL ("http:", "jar:", the classpath form "jar:!/...") is kept as given.
 * A folder is marked by a trailing separator, by the folder flag of the constructor, or by an
 * existing directory at that path; folders are handed out with a trailing separator.
 * A relative path that holds %XX escapes is read as a relative URL and decoded.
 */
public class DiskFile
{
	/**
	 * Preference key prefix under which the file pickers remember their last folder.
	 */
	public static final String kLocationParamPrefix = "location" + Preferences.kPrefpathSeparatorString;

	private static final Pattern kSchemePattern = Pattern.compile("^[A-Za-z][A-Za-z0-9+.\\-]+:");
	private static final Pattern kEscapePattern = Pattern.compile("%[0-9A-Fa-f]{2}");
	private static final Pattern kDevicePattern = Pattern.compile("^[A-Za-z]:(/.*)?$");

	/** local path, decoded, '/' separated, no trailing separator except for a root; null for other URLs */
	private String path = null;
	/** a URL other than "file:", as given; null for local paths */
	private String url = null;
	private boolean folder = false;
	/** true if the name was given as a URL */
	private boolean urlForm = false;

	public DiskFile(String name)
	{
		this(name, false);
	}

	/**
	 * @param name path or URL
	 * @param isFolder true if the name denotes a folder even without a trailing separator
	 */
	public DiskFile(String name, boolean isFolder)
	{
		if (name == null) name = "";
		folder = isFolder;
		if (kSchemePattern.matcher(name).find() && !name.regionMatches(true, 0, "file:", 0, 5))
		{
			url = name;
			urlForm = true;
			folder |= name.endsWith("/");
			return;
		}
		String p;
		if (name.regionMatches(true, 0, "file:", 0, 5))
		{
			urlForm = true;
			String rest = name.substring(5);
			if (rest.startsWith("//"))
			{
				int slash = rest.indexOf('/', 2);
				rest = slash < 0 ? "/" : rest.substring(slash);
			}
			p = decode(rest);
			if (p.length() > 2 && p.charAt(0) == '/' && kDevicePattern.matcher(p.substring(1)).matches()) p = p.substring(1);
		}
		else
		{
			p = name.replace(File.separatorChar, '/');
			if (!isAbsolutePath(p) && kEscapePattern.matcher(p).find()) p = decode(p);
		}
		setPath(p);
		if (!folder && getFile().isDirectory()) folder = true;
	}

	/**
	 * @param file a local file; its path is taken literally
	 */
	public DiskFile(File file)
	{
		setPath(file.getPath().replace(File.separatorChar, '/'));
		if (!folder && file.isDirectory()) folder = true;
	}

	private DiskFile(String path, String url, boolean folder, boolean urlForm)
	{
		this.url = url;
		this.folder = folder;
		this.urlForm = urlForm;
		if (path != null) setPath(path);
	}

	private void setPath(String p)
	{
		if (p.endsWith("/") && p.length() > 0)
		{
			folder = true;
			while (p.length() > 1 && p.endsWith("/") && !p.endsWith(":/")) p = p.substring(0, p.length() - 1);
		}
		path = p;
	}

	private static boolean isAbsolutePath(String p)
	{
		return p.startsWith("/") || (p.length() > 2 && kDevicePattern.matcher(p).matches());
	}

	private boolean isLocal()
	{
		return url == null;
	}

	// -- Properties -------------------------------------------------------------

	public boolean isAbsolute()
	{
		return !isLocal() || isAbsolutePath(path);
	}

	public boolean isRelative()
	{
		return !isAbsolute();
	}

	/**
	 * @return true if the name was given as a URL rather than as a local path
	 */
	public boolean isURL()
	{
		return urlForm;
	}

	public boolean isFolder()
	{
		return folder;
	}

	public boolean exists()
	{
		if (isLocal()) return getFile().exists();
		try
		{
			InputStream is = getInputStream(true);
			if (is == null) return false;
			is.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * @return the local file; for other URLs a File of the URL text
	 */
	public File getFile()
	{
		if (!isLocal()) return new File(url);
		return new File(path.length() == 0 ? "." : path.replace('/', File.separatorChar));
	}

	private String getPathText()
	{
		String s = isLocal() ? path : url;
		if (!isLocal())
		{
			while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/**
	 * @return the last name of the path, decoded
	 */
	public String getName()
	{
		String s = getPathText();
		String name = s.substring(s.lastIndexOf('/') + 1);
		return isLocal() ? name : decode(name);
	}

	public String getNameURLEncoded()
	{
		return encode(getName());
	}

	/**
	 * @return the name without its extension
	 */
	public String getBaseName()
	{
		String name = getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public String getBaseNameURL()
	{
		return encode(getBaseName());
	}

	/**
	 * @return the extension without the dot, or "" if there is none
	 */
	public String getExtension()
	{
		String name = getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot + 1) : "";
	}

	public String getExtensionURL()
	{
		return encode(getExtension());
	}

	/**
	 * Replaces the extension of the name, or adds one.
	 * @param extension the new extension, with or without the dot
	 */
	public void setExtension(String extension)
	{
		if (extension.startsWith(".")) extension = extension.substring(1);
		String name = getBaseName() + "." + extension;
		String s = getPathText();
		String parent = s.substring(0, s.lastIndexOf('/') + 1);
		if (isLocal()) path = parent + name;
		else url = parent + encode(name) + (folder ? "/" : "");
	}

	/**
	 * @return the folder: the folder itself, or the folder that holds the file
	 */
	public DiskFile getPathOnly()
	{
		if (folder) return new DiskFile(path, url, true, urlForm);
		String s = getPathText();
		String parent = s.substring(0, s.lastIndexOf('/') + 1);
		return isLocal() ? new DiskFile(parent, null, true, urlForm) : new DiskFile(null, parent, true, urlForm);
	}

	/**
	 * Resolves a relative path against a base.
	 * @param base a folder or a file, as path or URL, whose folder is the base; null for the current directory
	 * @return this if already absolute, else the resolved file
	 */
	public DiskFile makeAbsolute(String base)
	{
		if (isAbsolute()) return this;
		DiskFile baseFolder = (base == null ? new DiskFile(System.getProperty("user.dir"), true) : new DiskFile(base)).getPathOnly();
		return baseFolder.resolve(this);
	}

	/** resolves the relative local path of rel against this folder */
	private DiskFile resolve(DiskFile rel)
	{
		if (isLocal())
		{
			String joined = path.endsWith("/") || path.length() == 0 ? path + rel.path : path + "/" + rel.path;
			int start = joined.startsWith("/") ? 1 : 0;
			return new DiskFile(joined.substring(0, start) + normalize(joined.substring(start)), null, rel.folder, urlForm);
		}
		String base = getPathText() + "/";
		int start = pathStart(base);
		String joined = base.substring(start) + encode(rel.path);
		return new DiskFile(null, base.substring(0, start) + normalize(joined) + (rel.folder ? "/" : ""), rel.folder, true);
	}

	/** start of the path part of a URL: after "!" of a jar URL, else at the slash after the authority */
	private static int pathStart(String u)
	{
		int bang = u.indexOf("!/");
		if (bang >= 0) return bang + 2;
		int colon = u.indexOf(':');
		if (u.startsWith("//", colon + 1))
		{
			int slash = u.indexOf('/', colon + 3);
			return slash < 0 ? u.length() : slash + 1;
		}
		return u.startsWith("/", colon + 1) ? colon + 2 : colon + 1;
	}

	/** drops "." segments and folds "name/.." pairs */
	private static String normalize(String p)
	{
		ArrayList<String> out = new ArrayList<String>();
		for (String seg : p.split("/", -1))
		{
			if (seg.equals(".") || seg.length() == 0) continue;
			if (seg.equals("..") && out.size() > 0 && !out.get(out.size() - 1).equals("..")) out.remove(out.size() - 1);
			else out.add(seg);
		}
		return String.join("/", out);
	}

	// -- String forms -----------------------------------------------------------

	/**
	 * @return the URL form, "file:/..." for absolute local paths, a relative URL for relative ones;
	 *         folders end with '/'
	 */
	public String toURLString()
	{
		if (!isLocal()) return folder && !url.endsWith("/") ? url + "/" : url;
		String s = encode(path);
		if (isAbsolute()) s = "file:" + (path.startsWith("/") ? "" : "/") + s;
		return folder && path.length() > 0 && !path.endsWith("/") ? s + "/" : s;
	}

	public String toURLStringNoTrailingSeparator()
	{
		String s = toURLString();
		return s.endsWith("/") && !s.endsWith(":/") && s.length() > 1 ? s.substring(0, s.length() - 1) : s;
	}

	/**
	 * @return the local path with the platform separator; folders end with the separator
	 */
	public String toLocalPathString()
	{
		if (!isLocal()) return folder && !url.endsWith("/") ? url + "/" : url;
		String s = path.replace('/', File.separatorChar);
		return folder && path.length() > 0 && !path.endsWith("/") ? s + File.separator : s;
	}

	public String toLocalPathStringNoTrailingSeparator()
	{
		if (!isLocal()) return getPathText();
		return path.replace('/', File.separatorChar);
	}

	@Override
	public String toString()
	{
		return toLocalPathString();
	}

	// -- Generic URL parts ------------------------------------------------------

	/** @return the protocol of a name given as URL, else "" */
	public String getGProtocol()
	{
		if (!urlForm) return "";
		return isLocal() ? "file" : url.substring(0, url.indexOf(':'));
	}

	/** @return host and port of a URL with an authority, else "" */
	public String getGAuthority()
	{
		if (isLocal() || !url.contains("://")) return "";
		int start = url.indexOf("://") + 3;
		int end = url.indexOf('/', start);
		return end < 0 ? url.substring(start) : url.substring(start, end);
	}

	/** @return the drive of the path ("C:"), else "" */
	public String getGDevice()
	{
		String p = isLocal() ? path : rawPath();
		if (!isLocal() && p.startsWith("/")) p = p.substring(1);
		return p.length() >= 2 && kDevicePattern.matcher(p.substring(0, 2)).matches() ? p.substring(0, 2) : "";
	}

	/** @return the path after authority and drive, encoded if the name was given as URL */
	public String getGRawPath()
	{
		if (isLocal())
		{
			String p = path.substring(getGDevice().length());
			return urlForm ? encode(p) : p;
		}
		String p = rawPath();
		return getGDevice().length() > 0 ? p.substring(3) : p;
	}

	/** the part of a URL after protocol and authority */
	private String rawPath()
	{
		int colon = url.indexOf(':');
		if (url.startsWith("//", colon + 1))
		{
			int slash = url.indexOf('/', colon + 3);
			return slash < 0 ? "" : url.substring(slash);
		}
		return url.substring(colon + 1);
	}

	/**
	 * @return the parts of a URL as an XML element
	 */
	public static String parseURLintoXML(String url)
	{
		DiskFile df = new DiskFile(url);
		return "<url protocol=\"" + xml(df.getGProtocol()) + "\" authority=\"" + xml(df.getGAuthority())
			+ "\" device=\"" + xml(df.getGDevice()) + "\" path=\"" + xml(df.getGRawPath())
			+ "\" name=\"" + xml(df.getName()) + "\" basename=\"" + xml(df.getBaseName())
			+ "\" extension=\"" + xml(df.getExtension()) + "\">" + xml(url) + "</url>";
	}

	private static String xml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	// -- Encoding ---------------------------------------------------------------

	private static String encode(String p)
	{
		try
		{
			// a leading '/' keeps a drive letter ("C:") from being read as a scheme
			return p.startsWith("/") ? new URI(null, null, p, null).getRawPath() : new URI(null, null, "/" + p, null).getRawPath().substring(1);
		}
		catch (Exception e)
		{
			return p.replace("%", "%25").replace(" ", "%20");
		}
	}

	private static String decode(String s)
	{
		if (s.indexOf('%') < 0) return s;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && kEscapePattern.matcher(s.substring(i, i + 3)).matches())
			{
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
				continue;
			}
			if (bytes.size() > 0)
			{
				sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				bytes.reset();
			}
			sb.append(c);
		}
		if (bytes.size() > 0) sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		return sb.toString();
	}

	// -- Path calculations ------------------------------------------------------

	/**
	 * Adds a missing trailing separator: '/' for URLs, the platform separator for local paths.
	 */
	public static String makePathString(String path)
	{
		if (path == null || path.length() == 0 || path.endsWith("/") || path.endsWith(File.separator)) return path;
		return kSchemePattern.matcher(path).find() ? path + "/" : path + File.separator;
	}

	/**
	 * Resolves a path against a base.
	 * @param base folder (or file, whose folder is taken) to resolve against
	 * @param relative the path to resolve; returned as given if absolute
	 * @return the absolute path, as URL if the base is a URL, else as local path
	 */
	public static String calcAbsolutePath(String base, String relative) throws IOException
	{
		DiskFile rel = new DiskFile(relative);
		if (rel.isAbsolute()) return relative;
		if (base == null) throw new IOException("no base to resolve " + relative + " against");
		DiskFile b = new DiskFile(base);
		DiskFile result = b.getPathOnly().resolve(rel);
		return b.isURL() ? result.toURLString() : result.toLocalPathString();
	}

	/**
	 * The relative URL from one folder to another, e.g. "../img/"; "" for the same folder.
	 * Folders on different roots give the absolute URL of the target.
	 * @param up the name of the parent folder step
	 */
	public static String calcRelativePathURL(String baseFolder, String targetFolder, String up)
	{
		return relative(new DiskFile(baseFolder, true), new DiskFile(targetFolder, true), up, true);
	}

	/**
	 * The relative URL from a folder to a file, e.g. "../img/a.png".
	 */
	public static String calcRelativePathToFileURL(String baseFolder, String targetFile, String up)
	{
		return relative(new DiskFile(baseFolder, true), new DiskFile(targetFile), up, true);
	}

	/**
	 * The relative local path from a folder to a file or folder.
	 */
	public static String calcRelativePathNative(String baseFolder, String target, String up)
	{
		return relative(new DiskFile(baseFolder, true), new DiskFile(target), up, false);
	}

	private static String relative(DiskFile base, DiskFile target, String up, boolean asURL)
	{
		if (base.isLocal() && target.isLocal() && base.isAbsolute() != target.isAbsolute())
		{
			base = base.makeAbsolute(null);
			target = target.makeAbsolute(null);
		}
		String b = base.isLocal() ? base.path : base.getPathText();
		String t = target.isLocal() ? target.path : target.getPathText();
		int bs = base.isLocal() ? 0 : pathStart(b + "/");
		int ts = target.isLocal() ? 0 : pathStart(t + "/");
		String bRoot = b.substring(0, Math.min(bs, b.length()));
		String tRoot = t.substring(0, Math.min(ts, t.length()));
		if (base.isLocal() != target.isLocal() || !bRoot.equals(tRoot) || !base.getGDevice().equalsIgnoreCase(target.getGDevice()))
		{
			return asURL ? target.toURLString() : target.toLocalPathString();
		}
		String[] bSegs = normalize(b.substring(Math.min(bs, b.length()))).split("/");
		String[] tSegs = normalize(t.substring(Math.min(ts, t.length()))).split("/");
		if (bSegs.length == 1 && bSegs[0].length() == 0) bSegs = new String[0];
		if (tSegs.length == 1 && tSegs[0].length() == 0) tSegs = new String[0];
		int common = 0;
		while (common < bSegs.length && common < tSegs.length && bSegs[common].equals(tSegs[common])) common++;
		String sep = asURL ? "/" : File.separator;
		StringBuilder sb = new StringBuilder();
		for (int i = common; i < bSegs.length; i++) sb.append(up).append(sep);
		for (int i = common; i < tSegs.length; i++)
		{
			String seg = target.isLocal() ? tSegs[i] : decode(tSegs[i]);
			sb.append(asURL ? encode(seg) : seg);
			if (i < tSegs.length - 1 || target.isFolder()) sb.append(sep);
		}
		return sb.toString();
	}

	/**
	 * A file in the destination folder, named after the source file's base name plus a suffix.
	 * @param suffix appended to the base name, e.g. "-tmp.rtf"
	 * @param ensurePath true to create the destination folder
	 */
	public static DiskFile calcAbsoluteDestfile(String sourceFile, String suffix, String destFolder, boolean ensurePath)
	{
		DiskFile folder = new DiskFile(destFolder, true);
		if (ensurePath) folder.ensurePath();
		return new DiskFile(folder.toURLString() + encode(new DiskFile(sourceFile).getBaseName() + suffix));
	}

	/**
	 * @return the file itself if it does not exist, else the first free "name-N.ext" beside it
	 */
	public static DiskFile ensureNotExistingFilename(DiskFile file)
	{
		if (!file.exists()) return file;
		String ext = file.getExtension().length() > 0 ? "." + file.getExtension() : "";
		DiskFile candidate;
		int n = 1;
		do
		{
			candidate = new DiskFile(new File(file.isFolder() ? file.getFile().getParentFile() : file.getPathOnly().getFile(), file.getBaseName() + "-" + n++ + ext));
		}
		while (candidate.exists());
		return candidate;
	}

	// -- Reading and writing ----------------------------------------------------

	/**
	 * Opens the file or URL for reading; "jar:!/..." and "jar:file:!/..." name classpath resources.
	 * @param exception true to throw on failure, false to log and return null
	 */
	public InputStream getInputStream(boolean exception) throws IOException
	{
		try
		{
			if (isLocal()) return Files.newInputStream(getFile().toPath());
			String resource = url.startsWith("jar:!") ? url.substring(5) : url.startsWith("jar:file:!") ? url.substring(10) : null;
			if (resource != null)
			{
				InputStream is = DiskFile.class.getResourceAsStream(resource);
				if (is == null) throw new IOException("resource not found: " + resource);
				return is;
			}
			return new URL(url).openStream();
		}
		catch (IOException e)
		{
			if (exception) throw e;
			StaticLogger.getLogger().warn("could not open {0} for reading: {1}", toURLString(), e.toString());
			return null;
		}
	}

	/**
	 * Opens the file (or URL) for writing, replacing its contents.
	 * @param exception true to throw on failure, false to log and return null
	 */
	public OutputStream getOutputStream(boolean exception) throws IOException
	{
		try
		{
			if (isLocal()) return new FileOutputStream(getFile());
			URLConnection connection = new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(false);
			return connection.getOutputStream();
		}
		catch (IOException e)
		{
			if (exception) throw e;
			StaticLogger.getLogger().warn("could not open {0} for writing: {1}", toURLString(), e.toString());
			return null;
		}
	}

	/**
	 * @return the contents, or null if they cannot be read
	 */
	public byte[] getBytes()
	{
		try (InputStream is = getInputStream(true))
		{
			return is.readAllBytes();
		}
		catch (IOException e)
		{
			StaticLogger.getLogger().warn("could not read {0}: {1}", toURLString(), e.toString());
			return null;
		}
	}

	/**
	 * @param encoding the charset name; null for the platform default
	 * @return the contents, or null if they cannot be read
	 */
	public StringBuffer readToStringBuffer(String encoding)
	{
		StringBuffer sb = new StringBuffer();
		try (InputStream is = getInputStream(true); Reader reader = new InputStreamReader(is, encoding == null ? Charset.defaultCharset() : Charset.forName(encoding)))
		{
			char[] buf = new char[8192];
			int n;
			while ((n = reader.read(buf)) > 0) sb.append(buf, 0, n);
		}
		catch (Exception e)
		{
			StaticLogger.getLogger().warn("could not read {0}: {1}", toURLString(), e.toString());
			return null;
		}
		return sb;
	}

	/**
	 * @param encoding the charset name; null for the platform default
	 * @param append true to add to the end of an existing file
	 */
	public void writeString(String text, String encoding, boolean append) throws IOException
	{
		writeData(text.getBytes(encoding == null ? Charset.defaultCharset() : Charset.forName(encoding)), append);
	}

	public void writeData(byte[] data, boolean append) throws IOException
	{
		try (OutputStream os = new FileOutputStream(getFile(), append))
		{
			os.write(data);
		}
	}

	/**
	 * @return the MD5 sum of the file's contents as lower-case hex
	 */
	public static String md5(String localPath) throws Exception
	{
		byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(localPath).toPath()));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	// -- File operations --------------------------------------------------------

	/**
	 * Creates the folder, or for a file the folder that holds it.
	 * @return true if the folder exists afterwards
	 */
	public boolean ensurePath()
	{
		if (!isLocal()) return false;
		File dir = folder ? getFile() : getFile().getAbsoluteFile().getParentFile();
		return dir == null || dir.isDirectory() || dir.mkdirs();
	}

	public boolean delete()
	{
		return isLocal() && getFile().delete();
	}

	/**
	 * Deletes the file, or the folder with everything in it. Symbolic links are removed, not followed.
	 * @param restrictTo if not null, only a path inside this folder is deleted
	 * @return true if nothing is left
	 */
	public boolean deleteRecursively(String restrictTo)
	{
		if (!isLocal()) return false;
		if (restrictTo != null)
		{
			try
			{
				String inside = getFile().getCanonicalPath();
				String root = new DiskFile(restrictTo, true).getFile().getCanonicalPath();
				if (!inside.equals(root) && !inside.startsWith(root.endsWith(File.separator) ? root : root + File.separator)) return false;
			}
			catch (IOException e)
			{
				return false;
			}
		}
		return deleteTree(getFile().toPath(), true);
	}

	/**
	 * Deletes everything inside the folder and keeps the folder.
	 */
	public boolean deleteContentsRecursively()
	{
		if (!isLocal()) return false;
		return deleteTree(getFile().toPath(), false);
	}

	private static boolean deleteTree(final Path root, final boolean withRoot)
	{
		if (!Files.exists(root, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return true;
		try
		{
			Files.walkFileTree(root, new SimpleFileVisitor<Path>()
			{
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
				{
					Files.delete(file);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException
				{
					if (e != null) throw e;
					if (withRoot || !dir.equals(root)) Files.delete(dir);
					return FileVisitResult.CONTINUE;
				}
			});
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Creates the folder (with its parents) or an empty file.
	 * @param replace true to delete an existing one first
	 * @return true if it was created
	 */
	public boolean create(boolean replace)
	{
		if (!isLocal()) return false;
		if (getFile().exists())
		{
			if (!replace || !deleteRecursively(null)) return false;
		}
		if (folder) return getFile().mkdirs();
		try
		{
			return ensurePath() && getFile().createNewFile();
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Makes this path a symbolic link to the target.
	 */
	public boolean createSymbolicLink(DiskFile target) throws IOException
	{
		Files.createSymbolicLink(getFile().toPath(), new File(target.toLocalPathStringNoTrailingSeparator()).toPath());
		return true;
	}

	/**
	 * Copies the contents of this file or URL to the destination file.
	 */
	public boolean copy(DiskFile destination)
	{
		try
		{
			if (isLocal())
			{
				Files.copy(getFile().toPath(), destination.getFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
				return true;
			}
			return copyFile(getInputStream(true), destination.getFile());
		}
		catch (IOException e)
		{
			StaticLogger.getLogger().warn("could not copy {0} to {1}: {2}", toURLString(), destination.toURLString(), e.toString());
			return false;
		}
	}

	public static boolean copyFile(File source, File destination)
	{
		try
		{
			Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (IOException e)
		{
			StaticLogger.getLogger().warn("could not copy {0} to {1}: {2}", source, destination, e.toString());
			return false;
		}
	}

	/**
	 * Writes the stream into the file and closes the stream.
	 */
	public static boolean copyFile(InputStream source, File destination)
	{
		try (InputStream in = source)
		{
			Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (Exception e)
		{
			StaticLogger.getLogger().warn("could not write {0}: {1}", destination, e.toString());
			return false;
		}
	}

	/**
	 * Copies the contents of a folder, with its subfolders, into another folder.
	 * @param processor if not null, run on every copied file
	 * @return true when done
	 */
	public static boolean copyFiles(File sourceFolder, File destinationFolder, FileProcessor processor) throws IOException
	{
		File[] children = sourceFolder.listFiles();
		if (children == null) throw new IOException("cannot list folder " + sourceFolder);
		Files.createDirectories(destinationFolder.toPath());
		for (File child : children)
		{
			File target = new File(destinationFolder, child.getName());
			if (child.isDirectory()) copyFiles(child, target, processor);
			else
			{
				Files.copy(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				if (processor != null) processor.process(new DiskFile(target));
			}
		}
		return true;
	}

	/**
	 * Moves a file, replacing an existing destination; copies and deletes across file systems.
	 */
	public static boolean moveFile(DiskFile source, DiskFile destination)
	{
		try
		{
			Files.move(source.getFile().toPath(), destination.getFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (IOException e)
		{
			return copyFile(source.getFile(), destination.getFile()) && source.delete();
		}
	}

	/**
	 * Creates a new empty file with a unique name.
	 * @param folder the folder, as path or URL; null for the system's temporary folder
	 * @param extension with or without the dot; null for ".tmp"
	 * @return the file, or null if it cannot be created
	 */
	public static DiskFile createTemporaryFile(String folder, String extension)
	{
		if (extension != null && !extension.startsWith(".")) extension = "." + extension;
		File dir = null;
		if (folder != null)
		{
			DiskFile d = new DiskFile(folder, true);
			d.ensurePath();
			dir = d.getFile();
		}
		try
		{
			return new DiskFile(File.createTempFile("tmp", extension, dir));
		}
		catch (IOException e)
		{
			StaticLogger.getLogger().warn("could not create a temporary file in {0}: {1}", dir, e.toString());
			return null;
		}
	}

	// -- File pickers -----------------------------------------------------------

	/**
	 * Lets the user choose an existing file.
	 * @param locationKey names the remembered folder the dialog starts in, or is the DiskFile it starts at
	 * @param filters FilenameFilters, any of which accepts a file; null for all files
	 * @return the chosen file, or null if cancelled
	 */
	public static DiskFile PickFileOpen(Component parent, String title, Object locationKey, Vector filters, Preferences prefs)
	{
		return pickWithDialog(parent, title, locationKey, filters, prefs, FileDialog.LOAD);
	}

	/**
	 * Lets the user choose a file to write.
	 */
	public static DiskFile PickFileSave(Component parent, String title, Object locationKey, Vector filters, Preferences prefs)
	{
		return pickWithDialog(parent, title, locationKey, filters, prefs, FileDialog.SAVE);
	}

	public static DiskFile PickFolder(Component parent, String title, Object locationKey, Vector filters, Preferences prefs)
	{
		return pickWithChooser(parent, title, locationKey, prefs, JFileChooser.DIRECTORIES_ONLY);
	}

	public static DiskFile PickFileOrFolderOpen(Component parent, String title, Object locationKey, Vector filters, Preferences prefs)
	{
		return pickWithChooser(parent, title, locationKey, prefs, JFileChooser.FILES_AND_DIRECTORIES);
	}

	private static String lastLocation(Object locationKey, Preferences prefs)
	{
		if (locationKey instanceof DiskFile) return ((DiskFile) locationKey).toURLString();
		return prefs == null ? null : prefs.getPreferenceAsString(kLocationParamPrefix + locationKey, null);
	}

	private static DiskFile pickWithDialog(Component parent, String title, Object locationKey, Vector filters, Preferences prefs, int mode)
	{
		FileDialog dialog = new FileDialog(JOptionPane.getFrameForComponent(parent), title, mode);
		String last = lastLocation(locationKey, prefs);
		if (last != null) dialog.setDirectory(new DiskFile(last, true).toLocalPathString());
		if (filters != null) dialog.setFilenameFilter(new CombinedFileFilter(filters));
		dialog.setVisible(true);
		if (dialog.getFile() == null) return null;
		DiskFile chosen = new DiskFile(new File(dialog.getDirectory(), dialog.getFile()));
		if (prefs != null && locationKey instanceof String) prefs.setPreference(kLocationParamPrefix + locationKey, chosen.getPathOnly().toLocalPathString());
		return chosen;
	}

	private static DiskFile pickWithChooser(Component parent, String title, Object locationKey, Preferences prefs, int mode)
	{
		String last = lastLocation(locationKey, prefs);
		JFileChooser chooser = new JFileChooser(last == null ? null : new DiskFile(last, true).getFile());
		chooser.setDialogTitle(title);
		chooser.setFileSelectionMode(mode);
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
		DiskFile chosen = new DiskFile(chooser.getSelectedFile());
		if (prefs != null && locationKey instanceof String) prefs.setPreference(kLocationParamPrefix + locationKey, chosen.getPathOnly().toLocalPathString());
		return chosen;
	}
}
