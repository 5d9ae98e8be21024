/*
 * Holds one name/value pair, with an optional default, and writes it as a single param XML element
 * into a buffer shared with its container's render. Both name and value are required: if either is
 * missing, render throws a BuildException at the element's location. getName and getValue let a
 * task read the pair directly.
 */
package de.lanrovia.upcast.ant;

import de.lanrovia.util.markup.XMLTools;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Configuration element for the ANT task.
 * This element "mirrors" the param XML element structure.
 * It represents a configured param entry.
 */
public class ParamElement extends Task implements AntTaskElement
{
  private String name = null;
  private String value = null;
  private String defaultValue = null;
  
  public void render(StringBuffer buffer)
  {
    if (name!=null && value!=null) {
      buffer.append("<param name=\"");
      buffer.append(XMLTools.makePCDATAAttr_XML(name));
      buffer.append("\" value=\"");
      buffer.append(XMLTools.makePCDATAAttr_XML(value));
      // The default attribute is written only when set. Each closing quote is written by the next
      // append. For example, name=a, value=b, default=c gives <param name="a" value="b"
      // default="c" />.
      if (defaultValue != null) {
        buffer.append("\" default=\"");
        buffer.append(XMLTools.makePCDATAAttr_XML(defaultValue));
      }
      buffer.append("\" />");
    } else {
      throw new BuildException("<param> element "
                              +"misses required 'name' or 'value' attribute (or both)", getLocation());
    }
  }
  
//////////////////////////////////////////////////////////////////////////////////
// configuration     
//////////////////////////////////////////////////////////////////////////////////
  public void setName(String value)
  {
      name=value;
  }
  
  public void setValue(String value)
  {
      this.value=value;
  }

  public void setDefault(String value)
  {
      this.defaultValue=value;
  }
  
  public final String getName()
  {
      return name;
  }
  
  public final String getValue()
  {
      return value;
  }
}
