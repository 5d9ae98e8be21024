package de.lanrovia.upcast.ant;

import de.lanrovia.util.inout.DiskFile;

import java.io.File;
import java.util.ArrayList;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.MatchingTask;

/**
 * Configuration element for the ANT task.
 * It represents the source documents the pipeline is run on: a single file, or the files
 * of a directory (the project base directory when dir is unset) selected by the usual
 * nested include/exclude patterns.
 */
public class SourceElement extends MatchingTask
{
  private ArrayList sources = new ArrayList();

  private String dir = null;
  private String file = null;

  /**
   * Collects the absolute source file paths. A set file takes precedence over dir; both, as
   * paths or "file:" URLs, are resolved against the project base directory.
   */
  public void build()
  {
    sources.clear();
    if (file != null) {
      sources.add(getProject().resolveFile(new DiskFile(file).toLocalPathString()).getAbsolutePath());
    } else {
      File srcDir = (dir==null) ? getProject().getBaseDir() : getProject().resolveFile(new DiskFile(dir).toLocalPathString());
      DirectoryScanner scanner = getDirectoryScanner(srcDir);
      String[] paths = scanner.getIncludedFiles();
      for (int ii = 0; ii < paths.length; ii++) {
        sources.add(new File(srcDir, paths[ii]).getAbsolutePath());
      }
    }
  }

  /**
   * The paths collected by the last build call, as Strings.
   */
  public ArrayList getSourceFiles()
  {
    return sources;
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
