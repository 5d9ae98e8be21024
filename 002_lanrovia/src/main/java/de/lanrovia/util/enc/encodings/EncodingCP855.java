package de.lanrovia.util.enc.encodings;

/** Code page 855, backed by the JDK charset IBM855. */
public class EncodingCP855 extends EncodingBase {

	public EncodingCP855() {
		super(855, "CP-855", "IBM855", false);
	}
}
