package de.lanrovia.util.enc.encodings;

/** Code page 865, backed by the JDK charset IBM865. */
public class EncodingCP865 extends EncodingBase {

	public EncodingCP865() {
		super(865, "CP-865", "IBM865", false);
	}
}
