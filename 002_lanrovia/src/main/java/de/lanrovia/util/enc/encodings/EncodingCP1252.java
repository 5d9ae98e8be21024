package de.lanrovia.util.enc.encodings;

/** Code page 1252, backed by the JDK charset windows-1252. */
public class EncodingCP1252 extends EncodingBase {

	public EncodingCP1252() {
		super(1252, "CP-1252", "windows-1252", false);
	}
}
