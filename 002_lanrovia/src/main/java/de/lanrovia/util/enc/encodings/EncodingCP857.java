package de.lanrovia.util.enc.encodings;

/** Code page 857, backed by the JDK charset IBM857. */
public class EncodingCP857 extends EncodingBase {

	public EncodingCP857() {
		super(857, "CP-857", "IBM857", false);
	}
}
