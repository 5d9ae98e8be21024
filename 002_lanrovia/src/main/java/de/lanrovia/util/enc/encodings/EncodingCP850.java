package de.lanrovia.util.enc.encodings;

/** Code page 850, backed by the JDK charset IBM850. */
public class EncodingCP850 extends EncodingBase {

	public EncodingCP850() {
		super(850, "CP-850", "IBM850", false);
	}
}
