package de.lanrovia.util.enc.encodings;

/** Mac Roman (code page 10000), backed by the JDK charset x-MacRoman. */
public class EncodingMacRoman extends EncodingBase {

	public EncodingMacRoman() {
		super(10000, "Mac Roman", "x-MacRoman", false);
	}
}
