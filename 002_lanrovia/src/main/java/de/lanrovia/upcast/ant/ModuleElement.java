package de.lanrovia.upcast.ant;

import de.lanrovia.util.markup.XMLTools;

import java.util.ArrayList;

import org.apache.tools.ant.Task;

/**
 * Configuration element for the ANT task.
 * This element "mirrors" the module XML element structure.
 * It represents a single module entry with its list of param entries.
 */
public class ModuleElement extends Task implements AntTaskElement
{
  protected ArrayList params = new ArrayList();
  /**
   * Because of the empty defaults, a module without a type or name still renders, with empty
   * attributes.
   */
  protected String type = "";
  protected String name = "";
  
  /**
   * Each param is cast to ParamElement, so every entry must pass its own name and value check or
   * rendering stops.
   */
  public void render(StringBuffer buffer)
  {
    buffer.append("<module type=\"");
    buffer.append(XMLTools.makePCDATAAttr_XML(type));
    buffer.append("\" name=\"");
    buffer.append(XMLTools.makePCDATAAttr_XML(name));
    buffer.append("\">");
    // Params appear in the order they were configured.
    for (int i=0; i<params.size(); i++) {
      ((ParamElement)params.get(i)).render(buffer);
    }
    buffer.append("</module>");
  }
//////////////////////////////////////////////////////////////////////////////////
// configuration     
//////////////////////////////////////////////////////////////////////////////////
  public void setType(String type)
  {
    this.type = type;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public void addConfiguredParam(ParamElement param)
  {
    params.add(param);
  }
}
