/*
 * Marks only the node at the given index and always reports success, ignoring start and end
 * markers. It is registered under "this".
 */
package de.lanrovia.upcast.params.selectors;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.NodeList;

public class ThisSelector extends NodeSelector
{
  public static String thisKey ()
  {
    return "this";
  }

  @Override
  public boolean select (Pipeline pipeline, String pipelineId, NodeList nodes, int index)
    throws UpcastException
  {
    markerOf (pipeline, pipelineId, nodes.item (index)).selected = true;
    return true;
  }
}
