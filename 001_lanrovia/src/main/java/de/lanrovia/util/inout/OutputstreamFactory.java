package de.lanrovia.util.inout;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Hands out the output streams that write the files a conversion produces, by path.
 */
public interface OutputstreamFactory
{
	/**
	 * @param path the path or URL of the file to write
	 */
	OutputStream getOutputstream(String path) throws IOException;

	/**
	 * Finishes a stream obtained from getOutputstream.
	 */
	void closeOutputstream(OutputStream stream) throws IOException;

	/**
	 * Discards what was written to the path, e.g. after a failure.
	 */
	void removeStreamSource(String path) throws IOException;
}
