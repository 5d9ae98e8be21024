package de.lanrovia.util.enc.encodings;

/** Code page 852, backed by the JDK charset IBM852. */
public class EncodingCP852 extends EncodingBase {

	public EncodingCP852() {
		super(852, "CP-852", "IBM852", false);
	}
}
