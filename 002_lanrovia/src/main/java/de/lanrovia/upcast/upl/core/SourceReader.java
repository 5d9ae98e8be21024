package de.lanrovia.upcast.upl.core;

import de.lanrovia.util.Crypt;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * SourceReader: needed to open files, gobbling the unicode bom. Only the BOMs of 
 * 'UTF-8', 'UTF-16BE', 'UTF-16LE', 'UTF-32BE', 'UTF-32LE' are 
 * supported.
 */
public class SourceReader {
	/* Resolve a relative path. When it is relative and the base 
	 * is non-null then the absolut path is returned. When it is relative 
	 * and the base is null, null is returned. Otherwise the path is returned unchanged.
	 */
	public static String resolveRelativePath(String base, String path) throws Exception {
		String ret = null;
		if (new DiskFile(path).isRelative() == false) {
			ret = path;
		} else {
			if (base != null) {
				ret = DiskFile.calcAbsolutePath(
					new DiskFile(base).getPathOnly().toURLStringNoTrailingSeparator(), path);
			} 
		} 
		return ret;
	}
	/**
	 * Opens the source as a Reader positioned after any BOM and any "#charset" header. A non-null
	 * password wraps the bytes in Crypt first, so the BOM and header are looked for in the
	 * decrypted stream.
	 */
	public static Reader openSourceReader(final String base, final String source, final String def, final String password) throws Exception {
		InputProxy p = new InputProxy(source);
		p.toString();
		InputStream gis = null;
		if (password != null) {
			// Only a 30-character password is passed through. Any other non-null password is
			// replaced by the built-in key, and a null password means no Crypt at all.
			if (password.equals("") | password.length() != 30) {
				gis = new Crypt(p.getByteStream(), "DEFAULT_SOURCE_KEY_PLACEHOLDER"); // default key used when the given password is not valid
			} else {
				gis = new Crypt(p.getByteStream(), password);
			} 
		} else {
			gis = p.getByteStream();
		}
		// Buffered so that mark/reset can rewind the bytes probed by detectBom and by the header
		// check below.
		BufferedInputStream in = new BufferedInputStream(gis, 1024);
		// Detect current bom
		int bom = SourceReader.detectBom(in, true);
		Reader r = null;
		// Now read front of the file, to find out if the #charset is given
		String encoding = null;
		if (bom > SourceReader.BOM_NONE) {
			encoding = ENCODINGS[bom];
		} else {
			// Without a BOM the header is probed as ASCII. The charset actually used is chosen
			// further down.
			encoding = "ASCII";
		}
		// Read the first 256 bytes
		final byte[] tmp = new byte[256];
		// The probe is decoded from a copy. Reset puts the stream back to just after the BOM, so
		// the reader built below sees the whole text.
		in.mark(256);
		in.read(tmp, 0, tmp.length);
		try {
			in.reset();
		} catch (IOException e) {
		} 
		
		// Now look for #charset
		InputStreamReader sr = new InputStreamReader(new ByteArrayInputStream(tmp), encoding);
		char[] cbuff = new char[256];
		final int charsetBufferLength = 8;
		sr.read(cbuff, 0, charsetBufferLength);
		boolean found = false;
		int count = 0;
		// The header must start at the very first character after the BOM, and the match is
		// case-sensitive.
		if (new String(cbuff).substring(0, charsetBufferLength).equals("#charset")) {
			// yes, it is...
			StringBuffer defpart = new StringBuffer();
			int cur;
			while ((cur = sr.read()) != -1) {
				count++;
				if (cur == ';') {
					found = true;
					break;
				} else {
					defpart.append((char)cur);
					// Set max length of #charset to 200 chars
					if (count == 200) {
						break;
					}
				}
			}
			if (found == true) {
				// skip the read characters
				in.skip(("#charset" + defpart.toString() + ";").getBytes(encoding).length);
				// check if the specification is valid
				Pattern p1 = Pattern.compile("[ ]*\"([^\"]*)\"[ ]*");
				Matcher m = p1.matcher(defpart.toString());
				if (m.matches() == true) {
					final String enc = m.group(1);
					// A BOM wins over the declared charset.
					if (bom > BOM_NONE) {
						r = new InputStreamReader(in, ENCODINGS[bom]);
					} else {
						r = new InputStreamReader(in, enc);
					}
				} else {
					in.close();
					throw new Exception("Encoding specification for #charset " + 
						"in source '" + source + "' is invalid."
					);
				}
			} else {
				in.close();
				throw new Exception("No semicolon for #charset in source '" + 
					source + "' is found (in the first 200 bytes)."
				);
			}
		} else {
			// not found, return the reader
			if (bom > BOM_NONE) {
				r = new InputStreamReader(in, ENCODINGS[bom]);
			} else {
				// Use default encoding if given 
				if (def != null) {
					r = new InputStreamReader(in, def);
				} else {
					// set default encoding to UTF-8
					r = new InputStreamReader(in, "UTF-8");
				}
			}
		}
		return r;
	}
	/**
	 * Indexed by the BOM_* constants below. Entry 0 belongs to BOM_NONE and is never looked up,
	 * because callers test bom > BOM_NONE first.
	 */
	public static String[] ENCODINGS = {"", "UTF-8", "UTF-16BE", "UTF-16LE", "UTF-32BE", "UTF-32LE"};
	public static String DEFAULT_ENCODING = "ISO-8859-1";
	public static int BOM_NONE = 0;
	public static int BOM_UTF8 = 1;
	public static int BOM_UTF16BE = 2;
	public static int BOM_UTF16LE = 3;
	public static int BOM_UTF32BE = 4;
	public static int BOM_UTF32LE = 5;
	public static int BOM_UCS4_2143 = 6;
	public static int BOM_UCS4_3412 = 7;
	/**
	 * Returns the BOM_* code for the start of the stream. With skip true the BOM bytes are
	 * consumed; otherwise the stream is left where it was.
	 */
	private static int detectBom(BufferedInputStream in, boolean skip) throws Exception {
		final byte[] tmp = new byte[4];
		in.mark(256);
		int read = in.read(tmp, 0, tmp.length);
		try {
			in.reset();
		} catch (IOException e) {
		} 
		// Each length check comes before the longer patterns, so a short file is never matched
		// against bytes of tmp that were not read.
		if (read < 2) {
			return BOM_NONE;
		}
		if (tmp[0] == (byte)0xFE && tmp[1] == (byte)0xFF) {
			// FEFF
			if (skip == true) {
				in.skip(2);
			}
			return BOM_UTF16BE;
		} else if (tmp[0] == (byte)0xFF && tmp[1] == (byte)0xFE) {
			// FFFE 0000 e.g. UTF-16LE or UTF-32LE
			if (read >= 4 && tmp[2] == (byte)0x00 && tmp[3] == (byte)0x00) {
				if (skip == true) {
					in.skip(4);
				}
				return BOM_UTF32LE;
			}
			if (skip == true) {
				in.skip(2);
			}
			return BOM_UTF16LE;
		}
		if (read < 3) {
			return BOM_NONE;
		}
		if (tmp[0] == (byte)0xEF && tmp[1] == (byte)0xBB && tmp[2] == (byte)0xBF) {
			// EFBBBF
			if (skip == true) {
				in.skip(3);
			}
			return SourceReader.BOM_UTF8;
		}
		if (read < 4) {
			return BOM_NONE;
		}
		if (tmp[0] == 0 && tmp[1] == 0 && tmp[2] == (byte)0xFE && tmp[3] == (byte)0xFF) {
			// UTF-32BE
			if (skip == true) {
				in.skip(4);
			}
			return BOM_UTF32BE;
		} else if (tmp[0] == (byte)0xFF && tmp[1] == (byte)0xFE && tmp[2] == (byte)0x00 && tmp[3] == (byte)0x00) {
			// UTF-32LE
			if (skip == true) {
				in.skip(4);
			}
			return BOM_UTF32LE;
		} else if (tmp[0] == 0x00 && tmp[1] == 0x00 && tmp[2] == (byte)0xFF && tmp[3] == (byte)0xFE) {
			// UCS-4, unusual octet order 2143
			if (skip == true) {
				in.skip(4);
			}
			return SourceReader.BOM_UCS4_2143;
		} else if (tmp[0] == 0x00 && tmp[1] == 0x00 && tmp[2] == (byte)0xFE && tmp[3] == (byte)0xFF) {
			// UCS-4, unusual octet order 3412
			if (skip == true) {
				in.skip(4);
			}
			return BOM_UCS4_3412;
		} else {
			return BOM_NONE;
		}
	}
}
