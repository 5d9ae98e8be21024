package de.lanrovia.util.enc.encodings;

/** Code page 775, backed by the JDK charset IBM775. */
public class EncodingCP775 extends EncodingBase {

	public EncodingCP775() {
		super(775, "CP-775", "IBM775", false);
	}
}
