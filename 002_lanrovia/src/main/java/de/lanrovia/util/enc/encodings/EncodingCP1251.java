package de.lanrovia.util.enc.encodings;

/** Code page 1251, backed by the JDK charset windows-1251. */
public class EncodingCP1251 extends EncodingBase {

	public EncodingCP1251() {
		super(1251, "CP-1251", "windows-1251", false);
	}
}
