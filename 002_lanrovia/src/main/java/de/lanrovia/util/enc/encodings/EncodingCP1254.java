package de.lanrovia.util.enc.encodings;

/** Code page 1254, backed by the JDK charset windows-1254. */
public class EncodingCP1254 extends EncodingBase {

	public EncodingCP1254() {
		super(1254, "CP-1254", "windows-1254", false);
	}
}
