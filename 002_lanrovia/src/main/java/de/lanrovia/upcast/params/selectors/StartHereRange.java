/*
 * Selects from the nearest start marker at or before the node up to the node itself. It is
 * registered under "start*here".
 */
package de.lanrovia.upcast.params.selectors;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.NodeList;

public class StartHereRange extends NodeSelector
{
  public StartHereRange ()
  {
    this.inclusive = true;
  }

  public static String startHereRangeKey ()
  {
    return "start*here";
  }

  @Override
  public boolean select (Pipeline pipeline, String pipelineId, NodeList nodes, int index)
    throws UpcastException
  {
    // try to find a bounding start marker
    int firstStartIndex = -1, firstEndIndex = -1;

    firstStartIndex = findPrevStart (pipeline, pipelineId, nodes, index, true);
    // The index closes the range, so only a missing start, or an end met first in the exclusive
    // variant, makes select return false.
    firstEndIndex = index;

    // Example: a start at 1 and index 4 mark nodes 1 to 4.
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
