/*
 * Maps each path or URL name to a local file through DiskFile, opening a replacing file stream,
 * closing it directly, and deleting that file on removal.
 */
package de.lanrovia.util.inout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the streams into files on disk.
 */
public class FileOutputstreamFactory implements OutputstreamFactory
{
	public OutputStream getOutputstream(String path) throws IOException
	{
		return new FileOutputStream(new DiskFile(path).getFile());
	}

	public void closeOutputstream(OutputStream stream) throws IOException
	{
		stream.close();
	}

	public void removeStreamSource(String path) throws IOException
	{
		// Names that are not local delete nothing, and a failed delete raises no exception.
		new DiskFile(path).delete();
	}
}
