package de.lanrovia.upcast.ant;

import java.util.ArrayList;

import org.apache.tools.ant.Task;

/**
 * Configuration element for the ANT task.
 * This element "mirrors" the config XML element structure.
 * It represents a list or container of the param element entries.
 * Note that ANT only allows for maximum one such container per task
 * while there can be any number of configured entries in it.
 */
public class ConfigElement extends Task implements AntTaskElement
{
  /**
   * Holds ParamElement entries in configuration order. Each one is rendered through the
   * AntTaskElement interface.
   */
  private ArrayList params = new ArrayList();
  
  /**
   * Renders an empty config element when no param was added. A param missing its name or value
   * stops rendering.
   */
  public void render(StringBuffer buffer)
  {
    buffer.append("<config>");
    for (int i=0; i<params.size(); i++) {
        ((AntTaskElement)params.get(i)).render(buffer);
    }
    buffer.append("</config>");
  }
  
//////////////////////////////////////////////////////////////////////////////////
// configuration     
//////////////////////////////////////////////////////////////////////////////////
  public void addConfiguredParam(ParamElement entry)
  {
      params.add(entry);
  }
}
