package de.lanrovia.upcast.ant;

import java.util.ArrayList;

import org.apache.tools.ant.Task;

/**
 * Configuration element for the ANT task.
 * This element "mirrors" the parameters XML element structure.
 * It represents a list or container of a number of parameter entries.
 * Note that ANT only allows for maximum one such container per task
 * while there can be any number of configured entries in it.
 */
public class ParametersElement extends Task implements AntTaskElement
{
  /**
   * Holds ParamElement entries in configuration order.
   */
  private ArrayList params = new ArrayList();

  /**
   * Renders an empty parameters element when nothing was added. Any param missing its name or
   * value stops rendering.
   */
  public void render(StringBuffer buffer)
  {
    buffer.append("<parameters>");
    for (int i=0; i<params.size(); i++) {
        ((AntTaskElement)params.get(i)).render(buffer);
    }
    buffer.append("</parameters>");
  }

//////////////////////////////////////////////////////////////////////////////////
// configuration     
//////////////////////////////////////////////////////////////////////////////////
  public void addConfiguredParam(ParamElement parameter)
  {
    params.add(parameter);
  }
}
