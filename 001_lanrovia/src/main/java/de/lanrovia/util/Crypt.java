package de.lanrovia.util;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The stream that scrambled sheets and UPL sources are read through. Nothing is decoded here: the
 * bytes pass through unchanged and the key is not used, so only plain sources can be read.
 */
public class Crypt extends FilterInputStream {

	public Crypt(InputStream in, String key) {
		super(in);
	}
}
