package de.lanrovia.util.enc.encodings;

/** The Symbol font, mapped to the private use area like every symbol font. */
public class EncodingSymbol extends EncodingPUA {

	public EncodingSymbol() {
		super(-1001, "Symbol");
	}
}
