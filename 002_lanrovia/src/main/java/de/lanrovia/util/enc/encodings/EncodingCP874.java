package de.lanrovia.util.enc.encodings;

/** Code page 874, backed by the JDK charset x-windows-874. */
public class EncodingCP874 extends EncodingBase {

	public EncodingCP874() {
		super(874, "CP-874", "x-windows-874", false);
	}
}
