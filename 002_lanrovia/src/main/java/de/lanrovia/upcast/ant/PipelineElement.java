package de.lanrovia.upcast.ant;

import java.util.ArrayList;

import org.apache.tools.ant.Task;

/**
 * Configuration element for the ANT task.
 * This element "mirrors" the pipeline XML element structure.
 * It represents a list or container of the module entries.
 * Note that ANT only allows for maximum one such container per task
 * while there can be any number of configured entries in it.
 */
public class PipelineElement extends Task implements AntTaskElement
{
  /**
   * Holds ModuleElement entries, rendered in the order the nested modules were configured.
   */
  protected ArrayList modules = new ArrayList();
  
  /**
   * Renders an empty pipeline wrapper when no module was added. Each module is cast to
   * ModuleElement.
   */
  public void render(StringBuffer buffer)
  {
    buffer.append("<pipeline>");
    for (int i=0; i<modules.size(); i++) {
      ((ModuleElement)modules.get(i)).render(buffer);
    }
    buffer.append("</pipeline>");
  }
  
//////////////////////////////////////////////////////////////////////////////////
// configuration     
//////////////////////////////////////////////////////////////////////////////////
  public void addConfiguredModule(ModuleElement module)
  {
        modules.add(module);
  }
}
