/*
 * Selects from the nearest start marker at or before the node to the nearest end marker at or
 * after it. It is registered under "start*end".
 */
package de.lanrovia.upcast.params.selectors;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.NodeList;

public class StartEndRange extends NodeSelector
{
  public StartEndRange ()
  {
    this.inclusive = true;
  }

  public static String startEndRangeKey ()
  {
    return "start*end";
  }

  @Override
  public boolean select (Pipeline pipeline, String pipelineId, NodeList nodes, int index)
    throws UpcastException
  {
    // try to find the bounding start and end markers
    int firstStartIndex = -1, firstEndIndex = -1;

    firstStartIndex = findPrevStart (pipeline, pipelineId, nodes, index, true);
    firstEndIndex = findNextEnd (pipeline, pipelineId, nodes, index, true);

    // Both bounds must be found. Example: start at 0, end at 2, index 3, end at 4. The inclusive
    // search selects nodes 0 to 4, while the exclusive subclass meets the end at 2 first and
    // returns false.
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
