package de.lanrovia.util.enc.encodings;

/** Code page 1253, backed by the JDK charset windows-1253. */
public class EncodingCP1253 extends EncodingBase {

	public EncodingCP1253() {
		super(1253, "CP-1253", "windows-1253", false);
	}
}
