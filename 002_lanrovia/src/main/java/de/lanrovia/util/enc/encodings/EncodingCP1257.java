package de.lanrovia.util.enc.encodings;

/** Code page 1257, backed by the JDK charset windows-1257. */
public class EncodingCP1257 extends EncodingBase {

	public EncodingCP1257() {
		super(1257, "CP-1257", "windows-1257", false);
	}
}
