/*
 * Selects a range of DOM nodes around a given index, bounded by start and end markers kept per
 * node in NodeMarks. A static registry maps each key string to one shared selector instance, and
 * forKey looks it up. Subclasses implement select by calling the find helpers to locate the bounds
 * and then setting selected on every node between them. When inclusive is false, meeting the
 * opposite marker before the wanted one aborts a search with a negative code.
 */
package de.lanrovia.upcast.params.selectors;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.util.UpcastException;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* NodeSelector selects ranges of nodes relative to a node,
* bounded by start and end markers.
* The markers are kept in NodeMarks.
**/
public abstract class NodeSelector
{

  // Set by subclasses --
  // determines if range is inclusive;
  // default: true
  protected boolean inclusive = true;

  // selector instances by key
  private static HashMap selectors = new HashMap ();

  /**
   * Each selector is registered under its own key. The exclusive subclasses declare their own
   * static key methods, so each call here returns that class's key, and all keys are lowercase.
   */
  static
  {
    selectors.put (ThisSelector.thisKey (), new ThisSelector ());
    selectors.put (StartStartRange.startStartRangeKey (), new StartStartRange ());
    selectors.put (ExclusiveStartStart.startStartRangeKey (), new ExclusiveStartStart ());
    selectors.put (EndEndRange.endEndRangeKey (), new EndEndRange ());
    selectors.put (ExclusiveEndEnd.endEndRangeKey (), new ExclusiveEndEnd ());
    selectors.put (StartEndRange.startEndRangeKey (), new StartEndRange ());
    selectors.put (ExclusiveStartEnd.startEndRangeKey (), new ExclusiveStartEnd ());
    selectors.put (StartHereRange.startHereRangeKey (), new StartHereRange ());
    selectors.put (ExclusiveStartHere.startHereRangeKey (), new ExclusiveStartHere ());
    selectors.put (HereEndRange.hereEndRangeKey (), new HereEndRange ());
    selectors.put (ExclusiveHereEnd.hereEndRangeKey (), new ExclusiveHereEnd ());
  }


  /** forKey:
  * @param c key of the selector to return
  **/

  public static NodeSelector forKey (String c)
  {
    // The key is lowercased before lookup, so "START*END" finds the same instance as "start*end".
    // An unknown key returns null, and a null key throws NullPointerException.
    return (NodeSelector) selectors.get (c.toLowerCase ());
  }


  /** marks the selected nodes; implemented by derived classes **/

  public abstract boolean select (Pipeline pipeline, String pipelineId, NodeList nodes, int index)
    throws UpcastException;


  /**
   * Creates the node's user info when absent and returns the marks entry stored under
   * variableName.
   */
  protected static final NodeMarks markerOf (Pipeline pipeline, String variableName, Node node)
    throws UpcastException
  {
    return DomHelper.getUserInfoOrCreate (node).getAttributeEntry (variableName);
  }

  /**
   * Searches backward for a start marker. The node at relTo counts only when start is true;
   * otherwise the scan begins at relTo - 1. It returns the index found, or -1 when node 0 is
   * passed without a hit. When inclusive is false and an end marker at i is met first, it returns
   * -i - 2 (i = 3 gives -5), which is always below -1. relTo must be a valid index.
   */
  protected int findPrevStart (Pipeline pipeline, String variableName, NodeList nodes, int relTo, boolean start)
    throws UpcastException
  {
    if (markerOf (pipeline, variableName, nodes.item (relTo)).isStart && start)
    {
      return relTo;
    }
    else
    {
      int retval = -1;

      // A node marked both start and end is taken as a start.
      for (int i = relTo - 1; i >= 0; i--)
      {
        NodeMarks nm = markerOf (pipeline, variableName, nodes.item (i));

        if (nm.isStart)
        {
          retval = i;
          break;
        }
        else if (nm.isEnd && !inclusive)
        {
          retval = -i - 2;
          break;
        }
      }

      return retval;
    }
  }

  /**
   * Backward search for an end marker with the same return codes; when inclusive is false, a start
   * marker met first aborts it.
   */
  protected int findPrevEnd (Pipeline pipeline, String variableName, NodeList nodes, int relTo, boolean end)
    throws UpcastException
  {
    if (markerOf (pipeline, variableName, nodes.item (relTo)).isEnd && end)
    {
      return relTo;
    }
    else
    {
      int retval = -1;

      for (int i = relTo - 1; i >= 0; i--)
      {
        NodeMarks nm = markerOf (pipeline, variableName, nodes.item (i));

        if (nm.isEnd)
        {
          retval = i;
          break;
        }
        else if (nm.isStart && !inclusive)
        {
          retval = -i - 2;
          break;
        }
      }

      return retval;
    }
  }

  /**
   * Forward search for a start marker; the scan stops at the last node and returns -1 when no
   * start was seen.
   */
  protected int findNextStart (Pipeline pipeline, String variableName, NodeList nodes, int relTo, boolean start)
    throws UpcastException
  {
    if (markerOf (pipeline, variableName, nodes.item (relTo)).isStart && start)
    {
      return relTo;
    }
    else
    {
      int retval = -1;

      for (int i = relTo + 1; i < nodes.getLength (); i++)
      {
        NodeMarks nm = markerOf (pipeline, variableName, nodes.item (i));

        if (nm.isStart)
        {
          retval = i;
          break;
        }
        else if (nm.isEnd && !inclusive)
        {
          retval = -i - 2;
          break;
        }
      }

      return retval;
    }
  }

  /**
   * Forward search for an end marker with the same return codes; an end marker on the relTo node
   * counts only when end is true.
   */
  protected int findNextEnd (Pipeline pipeline, String variableName, NodeList nodes, int relTo, boolean end)
    throws UpcastException
  {
    if (markerOf (pipeline, variableName, nodes.item (relTo)).isEnd && end)
    {
      return relTo;
    }
    else
    {
      int retval = -1;

      for (int i = relTo + 1; i < nodes.getLength (); i++)
      {
        NodeMarks nm = markerOf (pipeline, variableName, nodes.item (i));

        if (nm.isEnd)
        {
          retval = i;
          break;
        }
        else if (nm.isStart && !inclusive)
        {
          retval = -i - 2;
          break;
        }
      }

      return retval;
    }
  }
}
