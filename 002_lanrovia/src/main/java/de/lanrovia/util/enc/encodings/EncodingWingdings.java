package de.lanrovia.util.enc.encodings;

/** The Wingdings font, mapped to the private use area like every symbol font. */
public class EncodingWingdings extends EncodingPUA {

	public EncodingWingdings() {
		super(-1002, "Wingdings");
	}
}
