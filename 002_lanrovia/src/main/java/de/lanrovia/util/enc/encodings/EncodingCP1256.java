package de.lanrovia.util.enc.encodings;

/** Code page 1256, backed by the JDK charset windows-1256. */
public class EncodingCP1256 extends EncodingBase {

	public EncodingCP1256() {
		super(1256, "CP-1256", "windows-1256", false);
	}
}
