/*
 * Strips the PipelineUUID entry under pipeline/1 from a ucdoc file. It loads the file as
 * preferences, removes that one path and writes the result back over the same file.
 */
package de.lanrovia.upcast.util.fileprocessors;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.FileProcessor;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;

public class PipelineUIDRemover extends FileProcessor
{
	/**
	 * Removes the Pipeline UUID from a ucdoc file.
	 */
	@Override
	public boolean process(DiskFile file)
	{
		// Other extensions and failed reads return false before any write. An exception at any
		// step also gives false; otherwise the result of the write is returned.
		if (file.getExtension().equals("ucdoc"))
		{
			try
			{
				Preferences pl = new Preferences("upcast-pipeline", 4);
				if (!pl.read(new InputProxy(file))) return false; 
				pl.removePreference(Preferences.calcPathFromComponents(new String[] {"pipeline", "1", "PipelineUUID"})); 
				return pl.write(new OutputProxy(file));
			}
			catch(Exception e)
			{
				return false;
			}
		}
		else
			return false;
	}
}
