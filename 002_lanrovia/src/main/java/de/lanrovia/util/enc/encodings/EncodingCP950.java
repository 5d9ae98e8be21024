package de.lanrovia.util.enc.encodings;

/** Double-byte code page 950, backed by the JDK charset x-windows-950. */
public class EncodingCP950 extends EncodingBase {

	public EncodingCP950() {
		super(950, "CP-950", "x-windows-950", true);
	}
}
