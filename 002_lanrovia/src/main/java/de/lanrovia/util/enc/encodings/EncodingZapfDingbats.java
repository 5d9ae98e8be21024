package de.lanrovia.util.enc.encodings;

/** The Zapf Dingbats font, mapped to the private use area like every symbol font. */
public class EncodingZapfDingbats extends EncodingPUA {

	public EncodingZapfDingbats() {
		super(-1004, "Zapf Dingbats");
	}
}
