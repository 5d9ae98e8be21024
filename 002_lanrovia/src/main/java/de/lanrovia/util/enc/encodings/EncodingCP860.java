package de.lanrovia.util.enc.encodings;

/** Code page 860, backed by the JDK charset IBM860. */
public class EncodingCP860 extends EncodingBase {

	public EncodingCP860() {
		super(860, "CP-860", "IBM860", false);
	}
}
