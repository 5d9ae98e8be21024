/*
 * Selects from the nearest start at or before the node up to the node before the next start, or to
 * the last node when none follows. It is registered under "start*start".
 */
package de.lanrovia.upcast.params.selectors;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.NodeList;

public class StartStartRange extends NodeSelector
{
  public StartStartRange ()
  {
    this.inclusive = true;
  }

  public static String startStartRangeKey ()
  {
    return "start*start";
  }

  @Override
  public boolean select (Pipeline pipeline, String pipelineId, NodeList nodes, int index)
    throws UpcastException
  {
    // try to find the bounding start markers
    int firstStartIndex = -1, firstEndIndex = -1;

    firstStartIndex = findPrevStart (pipeline, pipelineId, nodes, index, true);
    // With start false, a start marker on the index node is not taken as the next start.
    firstEndIndex = findNextStart (pipeline, pipelineId, nodes, index, false);

    // Example: with starts at 0 and 3 and index 1, the next start at 3 gives an upper bound of 2,
    // so nodes 0 to 2 are marked. An exclusive negative code stays negative after the decrement
    // and fails the check.
    if (firstEndIndex == -1)
    {
      firstEndIndex = nodes.getLength () - 1;
    }
    else
    {
      firstEndIndex--;
    }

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
