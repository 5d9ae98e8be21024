package de.lanrovia.util.enc.encodings;

/** Code page 861, backed by the JDK charset IBM861. */
public class EncodingCP861 extends EncodingBase {

	public EncodingCP861() {
		super(861, "CP-861", "IBM861", false);
	}
}
