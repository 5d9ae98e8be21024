package de.lanrovia.util.enc.encodings;

/** Code page 864, backed by the JDK charset IBM864. */
public class EncodingCP864 extends EncodingBase {

	public EncodingCP864() {
		super(864, "CP-864", "IBM864", false);
	}
}
