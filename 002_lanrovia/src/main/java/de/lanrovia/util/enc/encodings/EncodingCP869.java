package de.lanrovia.util.enc.encodings;

/** Code page 869, backed by the JDK charset IBM869. */
public class EncodingCP869 extends EncodingBase {

	public EncodingCP869() {
		super(869, "CP-869", "IBM869", false);
	}
}
