package de.lanrovia.util.enc.encodings;

/** Code page 862, backed by the JDK charset IBM862. */
public class EncodingCP862 extends EncodingBase {

	public EncodingCP862() {
		super(862, "CP-862", "IBM862", false);
	}
}
