package de.lanrovia.upcast.ant;

import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.util.markup.XMLTools;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Configuration element for the ANT task.
 * This element "mirrors" the catalog XML element structure.
 * It represents or provides the catalog entry.
 */
public class CatalogElement extends Task implements AntTaskElement
{
  /**
   * Stays null until the 'file' attribute is set. While it is null, execute skips registration and
   * render stops the build.
   */
  private String catalogFile = null;
  
  /**
   * overriden ANT Task execution.
   */     
  public void execute() throws BuildException
  {
    if (catalogFile!=null) {
      UpcastApplication.addCatalog(catalogFile);
    }
  }
  
  /**
   * Writes one empty catalog element whose url attribute is the escaped file value.
   */
  public void render(StringBuffer buffer)
  {
    // generate the XML configuration code snippet for the entry
    if (catalogFile != null) {
      buffer.append("<catalog url=\"");
      buffer.append(XMLTools.makePCDATAAttr_XML(catalogFile));
      buffer.append("\" />");
    } else {
      // A catalog entry without a file cannot be rendered, so the build fails at this element's
      // location.
      throw new BuildException("<catalog> element"
                             +" misses required 'file' attribute", getLocation());
    }
  }

//////////////////////////////////////////////////////////////////////////////////
// configuration
//////////////////////////////////////////////////////////////////////////////////
  public void setFile(String file)
  {
    catalogFile = file;
  }
}
