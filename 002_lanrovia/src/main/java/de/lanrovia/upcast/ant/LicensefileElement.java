package de.lanrovia.upcast.ant;

import de.lanrovia.util.markup.XMLTools;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Configuration element for the ANT task.
 * This element "mirrors" the licensefile XML element structure.
 * It represents a substitution for a license file reference element.
 */
public class LicensefileElement extends Task implements AntTaskElement
{
  private String file = null;
  
  /**
   * Rendering requires the file attribute. If it is missing, the build fails with this element's
   * location.
   */
  public void render(StringBuffer buffer)
  {
    if (file != null) {
      buffer.append("<licensefile url=\"");
      buffer.append(XMLTools.makePCDATAAttr_XML(file));
      buffer.append("\" />");
    } else {
      throw new BuildException("<licensefile> element"
                             +" misses required 'file' attribute", getLocation());
    }
  }
  
  /**
   * Returns null when no file was set. UpcastRunnerAntTask checks for that and rejects the
   * element.
   */
  public String getLicensefile() {
    return file;
  }
  
//////////////////////////////////////////////////////////////////////////////////
// configuration     
//////////////////////////////////////////////////////////////////////////////////
  public void setFile(String value)
  {
    file = value;
  }
}
