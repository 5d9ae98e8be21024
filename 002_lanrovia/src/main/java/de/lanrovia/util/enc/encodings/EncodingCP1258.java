package de.lanrovia.util.enc.encodings;

/** Code page 1258, backed by the JDK charset windows-1258. */
public class EncodingCP1258 extends EncodingBase {

	public EncodingCP1258() {
		super(1258, "CP-1258", "windows-1258", false);
	}
}
