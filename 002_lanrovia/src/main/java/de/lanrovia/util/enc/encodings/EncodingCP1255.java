package de.lanrovia.util.enc.encodings;

/** Code page 1255, backed by the JDK charset windows-1255. */
public class EncodingCP1255 extends EncodingBase {

	public EncodingCP1255() {
		super(1255, "CP-1255", "windows-1255", false);
	}
}
