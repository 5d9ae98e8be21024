/*
 * Identity mapping under code page -1005: each char maps to itself both ways, so no char is ever
 * unmapped.
 */
package de.lanrovia.util.enc.encodings;

import de.lanrovia.util.enc.FontDescriptor;

/** Unicode (1:1) mapping: every char stands for itself. */
public class EncodingUnicode extends EncodingBase {

	public EncodingUnicode() {
		super(-1005, "Unicode (1:1) Mapping", null, false);
	}

	public char char2unicode(FontDescriptor font, char c) {
		return c;
	}

	public String unicode2char(FontDescriptor font, char ch) {
		return String.valueOf(ch);
	}
}
