/*
 * Selects from the given node through the next end marker, which may be the node itself. It is
 * registered under "here*end".
 */
package de.lanrovia.upcast.params.selectors;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.NodeList;

public class HereEndRange extends NodeSelector
{
  public HereEndRange ()
  {
    this.inclusive = true;
  }

  public static String hereEndRangeKey ()
  {
    return "here*end";
  }

  @Override
  public boolean select (Pipeline pipeline, String pipelineId, NodeList nodes, int index)
    throws UpcastException
  {
    // try to find a bounding end marker
    int firstStartIndex = -1, firstEndIndex = -1;

    // The index node is always the lower bound, so only the end search can fail.
    firstStartIndex = index;
    firstEndIndex = findNextEnd (pipeline, pipelineId, nodes, index, true);

    // Example: with index 2 and the next end at 5, nodes 2 to 5 are selected. When no later end
    // exists, it returns false without marking anything.
    if ((firstStartIndex >= 0) && (firstEndIndex >= 0))
    {
      for (int i = firstStartIndex; i <= firstEndIndex; i++)
      {
        markerOf (pipeline, pipelineId, nodes.item (i)).selected = true;
      }

      return true;
    }
    else
    {
      return false;
    }
  }
}
