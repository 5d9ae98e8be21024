package de.lanrovia.util.enc.encodings;

import de.lanrovia.util.enc.FontDescriptor;

/** Stands in the encodings table for a code page whose table could not be loaded; it maps nothing. */
public class EncodingNotFound extends EncodingBase {

	public EncodingNotFound(String encodingName) {
		super(0, encodingName, null, false);
	}

	public char char2unicode(FontDescriptor font, char c) {
		return 0xFFFD;
	}

	public String unicode2char(FontDescriptor font, char ch) {
		return null;
	}
}
