package de.lanrovia.util.enc.encodings;

/** Double-byte code page 932, backed by the JDK charset windows-31j. */
public class EncodingCP932 extends EncodingBase {

	public EncodingCP932() {
		super(932, "CP-932", "windows-31j", true);
	}
}
