package de.lanrovia.util.enc.encodings;

/** Code page 737, backed by the JDK charset x-IBM737. */
public class EncodingCP737 extends EncodingBase {

	public EncodingCP737() {
		super(737, "CP-737", "x-IBM737", false);
	}
}
