package de.lanrovia.util.enc.encodings;

/** Code page 863, backed by the JDK charset IBM863. */
public class EncodingCP863 extends EncodingBase {

	public EncodingCP863() {
		super(863, "CP-863", "IBM863", false);
	}
}
