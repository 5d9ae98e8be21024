package de.lanrovia.util.enc.encodings;

/** Double-byte code page 936, backed by the JDK charset GBK. */
public class EncodingCP936 extends EncodingBase {

	public EncodingCP936() {
		super(936, "CP-936", "GBK", true);
	}
}
