package de.lanrovia.upcast.ant;

import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.markup.XMLTools;

import org.apache.tools.ant.Task;

/**
 * Configuration element for the ANT task.
 * This element "mirrors" the logging XML element structure.
 * It represents a substitution for a ant logging element.
 */
public class LoggingElement extends Task implements AntTaskElement
{
  private String file = null;
  /**
   * Defaults to the level name LogEvent gives for 3. This is used when no filter attribute is set.
   */
  private String filter = LogEvent.getLevelName(LogEvent.INFO);
  
  public void render(StringBuffer buffer)
  {
    // The url attribute is written only when a file was set. The filter attribute is always
    // written.
    buffer.append("<logging");
    if (file != null) {
      buffer.append(" url=\"");
      buffer.append(XMLTools.makePCDATAAttr_XML(file));
      buffer.append("\"");
    }

    buffer.append(" filter=\"");
    // String concatenation turns a null filter into the text "null" instead of failing.
    buffer.append(XMLTools.makePCDATAAttr_XML((""+filter)));
    buffer.append("\"");
    buffer.append(" />");
  }
  
//////////////////////////////////////////////////////////////////////////////////
// configuration     
//////////////////////////////////////////////////////////////////////////////////
  public void setFile(String value)
  {
      file=value;
  }

  public void setFilter(String value)
  {
      filter=value;
  }
}
