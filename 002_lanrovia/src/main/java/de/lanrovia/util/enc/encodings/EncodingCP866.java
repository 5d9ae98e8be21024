package de.lanrovia.util.enc.encodings;

/** Code page 866, backed by the JDK charset IBM866. */
public class EncodingCP866 extends EncodingBase {

	public EncodingCP866() {
		super(866, "CP-866", "IBM866", false);
	}
}
