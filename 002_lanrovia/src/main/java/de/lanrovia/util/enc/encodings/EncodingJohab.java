package de.lanrovia.util.enc.encodings;

/** Korean Johab (code page 1361), backed by the JDK charset x-Johab. */
public class EncodingJohab extends EncodingBase {

	public EncodingJohab() {
		super(1361, "Johab", "x-Johab", true);
	}
}
