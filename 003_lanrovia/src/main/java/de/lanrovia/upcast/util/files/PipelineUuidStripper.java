/*
 * For files with the ucdoc extension, loads the file as upcast-pipeline preferences, deletes the
 * PipelineUUID entry under pipeline/1, and writes the file back. It returns false for other
 * extensions, for a file that cannot be read, or on any exception; otherwise it returns what the
 * write reports.
 */
package de.lanrovia.upcast.util.files;

import de.lanrovia.common.Constants;
import de.lanrovia.util.Preferences;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.FileProcessor;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;

public class PipelineUuidStripper extends FileProcessor
{

	public boolean process(DiskFile file)
	{		
		if (file.getExtension().equals ("ucdoc") == false)
			return false; // wrong type, ignore
		try {
			Preferences ps = new Preferences ("upcast-pipeline", Constants.kPrefVersionUpcastPipeline);
			if (!ps.read(new InputProxy (file))) return false; // failed to read
			ps.removePreference(Preferences.calcPathFromComponents (new String [] { "pipeline", "1", "PipelineUUID" } )); // toss the PipelineUUID entry
			return ps.write (new OutputProxy (file)); // result of writing back
		}
		catch (Exception e) {
			return false;
		}
	}

}
