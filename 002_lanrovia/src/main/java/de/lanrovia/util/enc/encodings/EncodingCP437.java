package de.lanrovia.util.enc.encodings;

/** Code page 437, backed by the JDK charset IBM437. */
public class EncodingCP437 extends EncodingBase {

	public EncodingCP437() {
		super(437, "CP-437", "IBM437", false);
	}
}
