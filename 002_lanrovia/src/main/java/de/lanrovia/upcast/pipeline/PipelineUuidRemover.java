/*
 * Deletes the PipelineUUID preference under pipeline/1 from a .ucdoc file by reading it into
 * Preferences, removing that key and writing the file back in place.
 */
package de.lanrovia.upcast.pipeline;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.FileProcessor;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;

public class PipelineUuidRemover extends FileProcessor {
  @Override
  public boolean process(DiskFile file) {
    // False covers other extensions, a failed read or write, and any exception alike.
    if(file.getExtension().equals("ucdoc")) {
      try {
        Preferences pf = new Preferences("upcast-pipeline", 4);

        if(!pf.read(new InputProxy(file))) {
          return false;
        }

        pf.removePreference(Preferences.calcPathFromComponents(new String[] {
          "pipeline", "1", "PipelineUUID"
        }));

        return pf.write(new OutputProxy(file));
      } catch(Exception ex) {
        return false;
      }
    }

    return false;
  }
}
