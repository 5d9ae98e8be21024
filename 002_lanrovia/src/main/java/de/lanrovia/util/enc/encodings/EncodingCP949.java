package de.lanrovia.util.enc.encodings;

/** Double-byte code page 949, backed by the JDK charset x-windows-949. */
public class EncodingCP949 extends EncodingBase {

	public EncodingCP949() {
		super(949, "CP-949", "x-windows-949", true);
	}
}
