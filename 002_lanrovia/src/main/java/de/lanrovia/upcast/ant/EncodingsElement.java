package de.lanrovia.upcast.ant;

import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.markup.XMLTools;

import java.io.File;
import java.util.ArrayList;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.MatchingTask;

/**
 * Configuration element for the ANT task.
 * This element "mirrors" the encodings XML element structure.
 * It represents a list or container of the encodings element entries.
 * Note that ANT only allows for maximum one such container per task
 * while there can be any number of configured entries in it.
 * Note that the <encoding> XML stuff is just written out in single XML lines.
 * This is safe because those are just file: URL references in UTF-8.
 */
public class EncodingsElement extends MatchingTask implements AntTaskElement
{
  private ArrayList encodings = new ArrayList();

  private String dir = null;
  private String file = null;

  /**
   * A set file takes precedence over dir and the fileset. Otherwise dir is scanned, or the project
   * base directory when dir is unset. Each call appends to the list without clearing it.
   */
  public void build()
  {
    if (file != null) {
      // add just a single encoding map file
      encodings.add(new DiskFile(file).toURLString());
    } else {
      // add implicit DirectoryScanner-based file-set
      File srcDir = (dir==null) ? getProject().getBaseDir() : new DiskFile(dir).getFile();
      
      // run a ANT directory scanner and check for matches
      DirectoryScanner scanner = getDirectoryScanner(srcDir);
      
      // add the obtained paths
      if (hasSelectors() || fileset.hasPatterns()) {
        // Paths are added only when selectors or patterns are configured. Without either the scan
        // contributes nothing.
        String[] paths = scanner.getIncludedFiles();
        // The scanner returns paths relative to its base directory, so each path is prefixed with
        // a path string built from that base before it becomes a URL.
        String endDirName = DiskFile.makePathString(
       		                new DiskFile(scanner.getBasedir().getAbsolutePath()).getPathOnly().toLocalPathString()
       		              );
        for (int ii = 0; ii < paths.length; ii++) {
          encodings.add(new DiskFile(endDirName + paths[ii]).toURLString());
        }
      }
    }
  }

  public void render(StringBuffer buffer)
  {
    buffer.append("<encodings>");

    // getEncodings runs build first, so rendering picks up the current file, dir and selector
    // settings.
    ArrayList encs = getEncodings();
    for (int i=0; i<encs.size(); i++) {
      buffer.append("<encoding url=\""+XMLTools.makePCDATAAttr_XML(encs.get(i).toString())+"\" />");
    }
    buffer.append("</encodings>");
  }
//////////////////////////////////////////////////////////////////////////////////
// internals
//////////////////////////////////////////////////////////////////////////////////
  public ArrayList getEncodings()
  {
    build();
    return encodings;
  }
//////////////////////////////////////////////////////////////////////////////////
// CONFIGURATION
//////////////////////////////////////////////////////////////////////////////////
  public void setDir(String directory)
  {
    dir = directory;
  }

  public void setFile(String value)
  {
    file = value;
  }

}
