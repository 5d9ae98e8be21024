/*
 * SAX input source that can be built from a DiskFile, a path string, or an existing byte stream or
 * reader. It keeps its own references to the streams so that close can release them. The DiskFile
 * constructors resolve the file to a URL string and open a buffered byte stream from a class-path
 * resource, a local file or any URL. getCharacterStream then wraps that stream in a buffered
 * reader on demand. The usual order is: construct, hand the proxy to a parser or read its reader,
 * then close. A failed open leaves the byte stream null, so both reader getters return null.
 */
package de.lanrovia.util.inout;

import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import org.xml.sax.InputSource;

/***********************************************************************************************************************
 * InputProxy This class implements a generic input proxy. The class can get its input data from
 * different sources. At first an InputStream or a Reader can be used as source, p.e.:
 * <ul compact>
 * <li>A ByteArrayInputStream from an string
 * <li>A FileInputStream created from a DiskFile object
 * </ul>
 * Second a systemId name like a filename or URL can be used
 **********************************************************************************************************************/
public class InputProxy extends InputSource
{
	/**
	 * A bad location does not throw here: every failure inside the try is only logged at debug
	 * level and leaves no stream. Callers must therefore check getByteStream for null; the variant
	 * with an exception flag can rethrow instead.
	 */
	public InputProxy(DiskFile dfil) throws Exception
	{
		String targetlocation = "(n/a)";
		if (dfil.isAbsolute())
		{
			// For an absolute file, the system id is set before opening, so it stays set even if
			// opening fails. The branches below replace it with the resolved location.
			this.setSystemId(dfil.toURLString()); // set url first ...
		}
		try
		{
			targetlocation = dfil.toURLString();
			// A "jar:!" prefix means the rest is a class-path resource: "jar:!/conf/a.xml" loads
			// "/conf/a.xml" relative to this class. A missing resource gives a null URL, and the
			// resulting NullPointerException lands in the catch.
			if (targetlocation.startsWith("jar:!"))
			{
				URL myURL = this.getClass().getResource(
						targetlocation.substring("jar:!".length()));
				this.setSystemId(myURL.toExternalForm());
				this.setByteStream(byteStream = new BufferedInputStream(this.getClass()
						.getResourceAsStream(targetlocation.substring("jar:!".length()))));
			}
			else if (targetlocation.startsWith("jar:file:!"))
			{
				// This is the same class-path lookup for the "jar:file:!" prefix. It cannot
				// collide with the branch above, because the two prefixes differ at the fifth
				// character.
				URL myURL = this.getClass().getResource(
						targetlocation.substring("jar:file:!".length()));
				this.setSystemId(myURL.toExternalForm());
				this.setByteStream(byteStream = new BufferedInputStream(this.getClass()
						.getResourceAsStream(targetlocation.substring("jar:file:!".length()))));
			}
			else if (targetlocation.startsWith("file:"))
			{
				// In this constructor, local file URLs and all other URLs are both opened through
				// URL.openStream.
				this.setSystemId(targetlocation); // set url first ...
				this.setByteStream(byteStream = new BufferedInputStream(new URL(
						targetlocation).openStream())); // open the stream
			}
			else
			{
				this.setSystemId(targetlocation); // set url first ...
				this.setByteStream(byteStream = new BufferedInputStream(new URL(
						targetlocation).openStream())); // open the stream
			}
		}
		catch (Exception ex)
		{
			logger.debug("cannot create InputStream from {0}", targetlocation);
		}
	}

	/**
	 * Resolves the location the same way, but a "file:" location is opened with FileInputStream on
	 * dfil.getFile(). When exception is true, any failure is rethrown after verbose logging
	 * instead of being swallowed.
	 */
	public InputProxy(DiskFile dfil, boolean exception) throws Exception
	{
		String targetlocation = "(n/a)";
		if (dfil.isAbsolute())
		{
			this.setSystemId(dfil.toURLString()); // set url first ...
		}
		try
		{
			targetlocation = dfil.toURLString();
			if (targetlocation.startsWith("jar:!"))
			{
				URL myURL = this.getClass().getResource(
						targetlocation.substring("jar:!".length()));
				this.setSystemId(myURL.toExternalForm());
				this.setByteStream(byteStream = new BufferedInputStream(this.getClass()
						.getResourceAsStream(targetlocation.substring("jar:!".length()))));
			}
			else if (targetlocation.startsWith("jar:file:!"))
			{
				URL myURL = this.getClass().getResource(
						targetlocation.substring("jar:file:!".length()));
				this.setSystemId(myURL.toExternalForm());
				this.setByteStream(byteStream = new BufferedInputStream(this.getClass()
						.getResourceAsStream(targetlocation.substring("jar:file:!".length()))));
			}
			else if (targetlocation.startsWith("file:"))
			{
				this.setSystemId(targetlocation); // set url first ...
				this.setByteStream(byteStream = new BufferedInputStream(new FileInputStream(dfil.getFile()))); // open the stream
			}
			else
			{
				this.setSystemId(targetlocation); // set url first ...
				this.setByteStream(byteStream = new BufferedInputStream(new URL(
						targetlocation).openStream())); // open the stream
			}
		}
		catch (Exception ex)
		{
			logger.verbose("cannot create InputStream from {0}", targetlocation,
					ex);
			if (exception)
			{
				throw ex;
			}
		}
	}

	/**
	 * Empty source: every stream and the system id stay null until they are set through the
	 * InputSource setters.
	 */
	public InputProxy()
	{
		;
	}

	public InputProxy(InputStream input)
	{
		super(input);
		// Kept alongside the InputSource copy so that close can reach the stream.
		this.byteStream = input;
	}

	public InputProxy(InputStream input, String systemId)
	{
		super(input);
		this.byteStream = input;
		this.setSystemId(systemId);
	}

	public InputProxy(Reader input)
	{
		super(input);
		this.charStream = input;
	}

	public InputProxy(Reader input, String systemId)
	{
		super(input);
		this.charStream = input;
		this.setSystemId(systemId);
	}

	/**
	 * Delegates to the DiskFile constructor, so open failures are only logged.
	 */
	public InputProxy(String dfilpath) throws Exception
	{
		this(new DiskFile(dfilpath));
	}

	public InputStream getByteStream()
	{
		// Re-reads the superclass value on every call, so a stream set later through setByteStream
		// is also tracked for close.
		return byteStream = super.getByteStream();
	}

	public Reader getCharacterStream()
	{
		if (super.getCharacterStream() != null)
		{
			return charStream = super.getCharacterStream();
		}

		if (this.getByteStream() == null)
		{
			logger.verbose("no bytestream specified: unable to create reader");
			return null;
		}
		else if (super.getCharacterStream() == null)
		{
			// No charset is given, so bytes are decoded with the platform default. The reader is
			// stored in the superclass, so later calls return this same reader.
			super.setCharacterStream(charStream = new BufferedReader(new InputStreamReader(
					getByteStream())));
		}
		return charStream = super.getCharacterStream();
	}

	/**
	 * Once any reader exists, it is returned for whichever charset is asked, because a reader is
	 * built only when none exists. For example, a first call with UTF-8 and a later call with
	 * ISO-8859-1 both yield the UTF-8 reader. The encoding test reads InputSource's encoding,
	 * which changes only through setEncoding.
	 */
	public Reader getCharacterStream(String charset) throws UnsupportedEncodingException
	{
		// A reader is reused when its declared encoding matches, or when no byte stream lies behind it
		// (a proxy made from a Reader).
		if ((super.getCharacterStream() != null) && ((this.getByteStream() == null) || (super.getEncoding() != null)
				&& super.getEncoding().equals(charset)))
		{
			return charStream = super.getCharacterStream();
		}

		if (this.getByteStream() == null)
		{
			logger.verbose("no bytestream specified: unable to create reader with specified encoding: {0}",
					charset);
			return null;
		}
		else if (super.getCharacterStream() == null)
		{
			// if there is no reader set -> create one that is buffered
			try
			{
				super.setCharacterStream(new BufferedReader(new InputStreamReader(
						this.getByteStream(), charset)));
			}
			catch (UnsupportedEncodingException x)
			{
				logger.debug("unsupported encoding; {0}", charset, x);
				// Rethrown after logging with no reader set, so a retry with a valid charset can
				// still build one.
				throw x;
			}
		}
		return charStream = super.getCharacterStream();
	}

	/**
	 * The reader is closed before the byte stream, and each field is cleared, so a second close
	 * does nothing. A stream set through the inherited setters is known here only if a getter has
	 * run since it was set.
	 */
	public void close()
	{
		try
		{
			if (charStream != null)
			{
				charStream.close();
				charStream = null;
			}
			if (byteStream != null)
			{
				byteStream.close();
				byteStream = null;
			}
		}
		catch (Exception ex)
		{
			logger.warn("could not close input proxy: '" + ex.getMessage()
					+ "' - (maybe it is already closed)");
		}
	}

	/**
	 * Picks the most specific label: a non-empty system id first, then a reader, then a byte
	 * stream.
	 */
	public String toString()
	{
		if ((this.getSystemId() != null) && (this.getSystemId().length() > 0))
		{
			return this.getSystemId();
		}
		else if (super.getCharacterStream() != null)
		{
			return "<anonymous_Reader>";
		}
		else if (this.getByteStream() != null)
		{
			return "<anonymous_InputStream>";
		}
		else
		{
			return "<null_input_proxy>";
		}
	}

	private DiskFile file = null;

	private InputStream byteStream = null;

	/**
	 * Reference to the reader last handed out, used only by close.
	 */
	private Reader charStream = null;

	private static LogSource logger = StaticLogger.getLogger();
}
