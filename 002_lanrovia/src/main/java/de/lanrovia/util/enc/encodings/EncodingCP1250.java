package de.lanrovia.util.enc.encodings;

/** Code page 1250, backed by the JDK charset windows-1250. */
public class EncodingCP1250 extends EncodingBase {

	public EncodingCP1250() {
		super(1250, "CP-1250", "windows-1250", false);
	}
}
