package de.lanrovia.util.enc.encodings;

import de.lanrovia.util.enc.FontDescriptor;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

/**
 * A code page: maps the bytes of a font's encoding to Unicode and back. The built-in code pages are backed by
 * the JDK's charset of that code page; subclasses without a JDK charset override the mapping methods.
 */
public abstract class EncodingBase {

	private final int codepage;
	private final String encodingName;
	private final Charset charset;
	private final boolean twoByte;

	/**
	 * @param charsetName the JDK charset of the code page, or null if the subclass maps by itself
	 */
	protected EncodingBase(int codepage, String encodingName, String charsetName, boolean twoByte) {
		this.codepage = codepage;
		this.encodingName = encodingName;
		this.charset = charsetName == null ? null : Charset.forName(charsetName);
		this.twoByte = twoByte;
	}

	public int getCodepage() {
		return codepage;
	}

	public String getEncodingName() {
		return encodingName;
	}

	/** where the table comes from; built-in tables name their class */
	public String getSource() {
		return "class " + getClass().getName();
	}

	/** true for double-byte (DBCS) code pages */
	public boolean isTwoByteEncoding() {
		return twoByte;
	}

	/** true if c is a lead byte of a two-byte sequence */
	public boolean isStartOfTwoByteSequence(char c) {
		if (!twoByte || c > 0xFF)
			return false;
		CharBuffer out = CharBuffer.allocate(2);
		CoderResult r = charset.newDecoder().decode(ByteBuffer.wrap(new byte[] { (byte) c }), out, false);
		return !r.isError() && out.position() == 0;
	}

	/** the Unicode char of one byte of the code page; 0xFFFD if it has none */
	public char char2unicode(FontDescriptor font, char c) {
		if (c > 0xFF || isStartOfTwoByteSequence(c))
			return 0xFFFD;
		try {
			return decode(new byte[] { (byte) c });
		} catch (CharacterCodingException e) {
			return 0xFFFD;
		}
	}

	/** the Unicode char of a lead and trail byte; an IllegalArgumentException if the code page rejects the pair */
	public char char2unicodeTwoByte(char lead, char trail) {
		try {
			return decode(new byte[] { (byte) lead, (byte) trail });
		} catch (CharacterCodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** the bytes of ch in this code page, one char per byte; null if the code page can't represent ch */
	public String unicode2char(FontDescriptor font, char ch) {
		if (!charset.newEncoder().canEncode(ch))
			return null;
		byte[] b = String.valueOf(ch).getBytes(charset);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++)
			sb.append((char) (b[i] & 0xFF));
		return sb.toString();
	}

	/** a char given as RTF Unicode (\\uN); text code pages take it as it is */
	public char unicodeRTF2unicode(FontDescriptor font, char c) {
		return c;
	}

	private char decode(byte[] bytes) throws CharacterCodingException {
		CharsetDecoder d = charset.newDecoder();
		CharBuffer r = d.decode(ByteBuffer.wrap(bytes));
		if (r.length() != 1)
			throw new CharacterCodingException();
		return r.charAt(0);
	}
}
