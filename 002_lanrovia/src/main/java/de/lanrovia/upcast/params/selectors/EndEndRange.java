/*
 * Selects from just after the previous end marker through the next end marker, or from the first
 * node when no earlier end exists. It is registered under "end*end".
 */
package de.lanrovia.upcast.params.selectors;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.NodeList;

public class EndEndRange extends NodeSelector
{
  public EndEndRange ()
  {
    this.inclusive = true;
  }

  public static String endEndRangeKey ()
  {
    return "end*end";
  }

  @Override
  public boolean select (Pipeline pipeline, String pipelineId, NodeList nodes, int index)
    throws UpcastException
  {
    // try to find the bounding end markers
    int firstStartIndex = -1, firstEndIndex = -1;

    // With end false, an end marker on the index node cannot open the range, though it can close
    // it.
    firstStartIndex = findPrevEnd (pipeline, pipelineId, nodes, index, false);
    firstEndIndex = findNextEnd (pipeline, pipelineId, nodes, index, true);

    // -1 means no earlier end, so the range starts at node 0. A negative code from an exclusive
    // search is still negative after ++ and fails the check below. Example: with ends at 1 and 4,
    // index 3 selects nodes 2 to 4.
    if (firstStartIndex == -1)
    {
      firstStartIndex = 0;
    }
    else
    {
      firstStartIndex++;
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
