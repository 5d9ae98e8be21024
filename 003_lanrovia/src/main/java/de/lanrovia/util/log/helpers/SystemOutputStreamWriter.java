/*
 * Wraps a byte stream in an OutputStreamWriter that stays usable after close, because close never
 * reaches the wrapped stream; the constructors differ only in how the charset is chosen: platform
 * default, Charset, encoder or charset name.
 */
package de.lanrovia.util.log.helpers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class SystemOutputStreamWriter extends OutputStreamWriter {

	public SystemOutputStreamWriter(OutputStream out) {
		super(out);
	}


	public SystemOutputStreamWriter(OutputStream out, Charset cs) {
		super(out, cs);
	}


	public SystemOutputStreamWriter(OutputStream out, CharsetEncoder enc) {
		super(out, enc);
	}


	public SystemOutputStreamWriter(OutputStream out, String charsetName) throws UnsupportedEncodingException {
		// An unknown charset name makes the superclass throw UnsupportedEncodingException.
		super(out, charsetName);
	}
	
	// Only flushes, so that the underlying system stream stays open
	public void close() throws IOException {
		// Flushing still pushes out buffered encoded characters, so nothing written before close
		// is lost.
		super.flush();
	}

}
