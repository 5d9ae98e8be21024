package de.lanrovia.util.enc.encodings;

import de.lanrovia.util.enc.FontDescriptor;

/**
 * Symbol fonts: byte c of the font stands for the private use char U+F000+c, as Windows maps symbol fonts.
 */
public class EncodingPUA extends EncodingBase {

	public EncodingPUA() {
		this(-1000, "PUA Mapper");
	}

	protected EncodingPUA(int codepage, String encodingName) {
		super(codepage, encodingName, null, false);
	}

	public char char2unicode(FontDescriptor font, char c) {
		return c > 0xFF ? 0xFFFD : (char) (0xF000 + c);
	}

	public String unicode2char(FontDescriptor font, char ch) {
		return ch >= 0xF000 && ch <= 0xF0FF ? String.valueOf((char) (ch - 0xF000)) : null;
	}
}
