/*
 * Shared base for painters that set the selected flag on a run of nodes in a NodeList, judged by
 * the start and end flags of each node's MarkerInfoAttachment in one namespace. A static table
 * maps each lowercase keyword to one shared painter instance, which callers fetch and then call
 * paint on with a list and a position. The protected find methods scan backward or forward from
 * that position and return an index that paint uses as a range bound. A negative result is either
 * -1 for nothing found or -i-2 for a scan stopped at index i. ignoreInbetweenMarkers, fixed in
 * each subclass constructor, decides whether a marker of the other kind stops a scan.
 */
package de.lanrovia.upcast.util.painter;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.util.UpcastException;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the painters registered by keyword below. Each painter sets selected on a range of
 * nodes, found from the start and end flags of their marker info in the given namespace.
 */
public abstract class MarkerPainter
{
	/**
	 * True lets scans pass over markers of the opposite kind. False, set by the Observe
	 * subclasses, makes a scan stop at the first such marker and return its index encoded as -i-2.
	 */
	protected boolean ignoreInbetweenMarkers = true;

	public abstract boolean paint(Pipeline pipeline, String namespace, NodeList nodelist, int firstPos)
			throws UpcastException;

	/* Type declaration and static creation of instance per key */

	private static HashMap<String, MarkerPainter> key2Instance = new HashMap<String, MarkerPainter>();

	/**
	 * Each painter exists once and is shared by every caller, so paint keeps no per-call state in
	 * fields. Keywords with '*' name the variants that ignore in-between markers, keywords with
	 * '-' the variants that observe them.
	 */
	static
	{
		key2Instance.put(MarkerPainterSelf.getIdentificationKeyword(), new MarkerPainterSelf());

		key2Instance.put(MarkerPainterStart2StartIgnore.getIdentificationKeyword(), new MarkerPainterStart2StartIgnore());
		key2Instance.put(MarkerPainterStart2StartObserve.getIdentificationKeyword(), new MarkerPainterStart2StartObserve());

		key2Instance.put(MarkerPainterEnd2EndIgnore.getIdentificationKeyword(), new MarkerPainterEnd2EndIgnore());
		key2Instance.put(MarkerPainterEnd2EndObserve.getIdentificationKeyword(), new MarkerPainterEnd2EndObserve());

		key2Instance.put(MarkerPainterStart2EndIgnore.getIdentificationKeyword(), new MarkerPainterStart2EndIgnore());
		key2Instance.put(MarkerPainterStart2EndObserve.getIdentificationKeyword(), new MarkerPainterStart2EndObserve());

		key2Instance.put(MarkerPainterStart2HereIgnore.getIdentificationKeyword(), new MarkerPainterStart2HereIgnore());
		key2Instance.put(MarkerPainterStart2HereObserve.getIdentificationKeyword(), new MarkerPainterStart2HereObserve());

		key2Instance.put(MarkerPainterHere2EndIgnore.getIdentificationKeyword(), new MarkerPainterHere2EndIgnore());
		key2Instance.put(MarkerPainterHere2EndObserve.getIdentificationKeyword(), new MarkerPainterHere2EndObserve());
	}

	public static MarkerPainter getInstanceFromKey(String key)
	{
		// Lookup lowercases the key, so 'Start-End' finds the 'start-end' painter. An unregistered
		// key yields null, and a null key throws NullPointerException.
		return (MarkerPainter) key2Instance.get(key.toLowerCase());
	}

	/* Helper */

	protected static final MarkerInfoAttachment getMarkerInfo(Pipeline pipeline, String namespace, Node node)
			throws UpcastException
	{
		return UpcastDocument.getXNodeStatic(node).getMarkerInfo(namespace);
	}

	/* calculated relative, starting with the given index */

	protected int findPreviousStartMarker(Pipeline pipeline, String namespace, NodeList nodelist, int firstPos,
			boolean from) throws UpcastException
	{
		// With from set, a start at firstPos itself is the answer; otherwise the nearest earlier
		// start is returned, or -1 if there is none. Example: start at 1, end at 3, firstPos 5
		// gives 1 in ignore mode and -5 in observe mode.
		if (getMarkerInfo(pipeline, namespace, nodelist.item(firstPos)).isStart && from)
		{
			return firstPos;
		}
		else
		{
			MarkerInfoAttachment cm;
			int fidx = -1;

			// A stop code decodes back to its index as -(code+2), so -5 means index 3.
			for (int i = firstPos - 1; i >= 0; i--)
			{
				cm = getMarkerInfo(pipeline, namespace, nodelist.item(i));

				if (cm.isEnd && !ignoreInbetweenMarkers)
				{
					fidx = -i - 2; // -2 not -1 to correctly distinquish from -1 as "nothing found"
					break;
				}
				else if (cm.isStart)
				{
					fidx = i;
					break;
				}
			}

			return fidx;
		}
	}

	// TOCHECK: Was, wenn erster schon endmarker? 
	protected int findPreviousFirstnode(Pipeline pipeline, String namespace, NodeList nodelist, int firstPos,
			boolean from) throws UpcastException
	{
		// In ignore mode the scan runs down to index 0 and returns it; -1 comes back only when
		// firstPos is 0 and from is false. In observe mode the first start or end at i returns
		// -i-2, even if unmarked nodes lay before it.
		MarkerInfoAttachment cm = getMarkerInfo(pipeline, namespace, nodelist.item(firstPos));

		if (firstPos == 0 && from)
		    return firstPos;
		else			
		{
			int fidx = -1;

			for (int i = firstPos - 1; i >= 0; i--)
			{
				cm = getMarkerInfo(pipeline, namespace, nodelist.item(i));

				if ((cm.isStart || cm.isEnd) && !ignoreInbetweenMarkers)
				{
					fidx = -i - 2; // -2 not -1 to correctly distinquish from -1 as "nothing found"
					break;
				}
				else
					fidx = i;
			}

			return fidx;
		}
	}

	// TOCHECK: Was, wenn letzter schon endmarker? 
	protected int findNextLastnode(Pipeline pipeline, String namespace, NodeList nodelist, int firstPos, boolean from) throws UpcastException
    {
        // Forward mirror of findPreviousFirstnode: ignore mode returns the last index, and observe
        // mode returns -i-2 at the first marker after firstPos. When firstPos is already last and
        // from is false, the result is -1.
        MarkerInfoAttachment cm = getMarkerInfo(pipeline, namespace, nodelist.item(firstPos));

        if (firstPos == nodelist.getLength()-1 && from)
            return firstPos;
        else            
        {
            int fidx = -1;

            for (int i = firstPos + 1; i < nodelist.getLength(); i++)
            {
                cm = getMarkerInfo(pipeline, namespace, nodelist.item(i));

                if ((cm.isStart || cm.isEnd) && !ignoreInbetweenMarkers)
                {
                    fidx = -i - 2; // -2 not -1 to correctly distinquish from -1 as "nothing found"
                    break;
                }
                else
                    fidx = i;
            }

            return fidx;
        }
    }	
	
	/**
	 * Nearest end at or before firstPos (strictly before when from is false). In observe mode a
	 * start met first gives -i-2.
	 */
	protected int findPreviousEndMarker(Pipeline pipeline, String namespace, NodeList nodelist, int firstPos,
			boolean from) throws UpcastException
	{
		if (getMarkerInfo(pipeline, namespace, nodelist.item(firstPos)).isEnd && from)
		{
			return firstPos;
		}
		else
		{
			MarkerInfoAttachment cm;
			int fidx = -1;

			for (int i = firstPos - 1; i >= 0; i--)
			{
				cm = getMarkerInfo(pipeline, namespace, nodelist.item(i));

				if (cm.isEnd)
				{
					fidx = i;
					break;
				}
				else if (cm.isStart && !ignoreInbetweenMarkers)
				{
					fidx = -i - 2; // -2 not -1 to correctly distinquish from -1 as "nothing found"
					break;
				}
			}

			return fidx;
		}
	}

	/**
	 * Nearest start after firstPos, or firstPos itself with from set. Example: end at 6, start at
	 * 8, firstPos 4 gives 8, or -8 when observing.
	 */
	protected int findNextStartMarker(Pipeline pipeline, String namespace, NodeList nodelist, int firstPos, boolean from)
			throws UpcastException
	{
		if (getMarkerInfo(pipeline, namespace, nodelist.item(firstPos)).isStart && from)
		{
			return firstPos;
		}
		else
		{
			MarkerInfoAttachment cm;
			int fidx = -1;

			for (int i = firstPos + 1; i < nodelist.getLength(); i++)
			{
				cm = getMarkerInfo(pipeline, namespace, nodelist.item(i));

				if (cm.isStart)
				{
					fidx = i;
					break;
				}
				else if (cm.isEnd && !ignoreInbetweenMarkers)
				{
					fidx = -i - 2; // -2 not -1 to correctly distinquish from -1 as "nothing found"
					break;
				}
			}

			return fidx;
		}
	}

	/**
	 * The start test runs first, so in observe mode a node flagged both start and end stops the
	 * scan with -i-2 instead of counting as the end.
	 */
	protected int findNextEndMarker(Pipeline pipeline, String namespace, NodeList nodelist, int firstPos, boolean from)
			throws UpcastException
	{
		if (getMarkerInfo(pipeline, namespace, nodelist.item(firstPos)).isEnd && from)
		{
			return firstPos;
		}
		else
		{
			MarkerInfoAttachment cm;
			int fidx = -1;

			for (int i = firstPos + 1; i < nodelist.getLength(); i++)
			{
				cm = getMarkerInfo(pipeline, namespace, nodelist.item(i));

				if (cm.isStart && !ignoreInbetweenMarkers)
				{
					fidx = -i - 2; // -2 not -1 to correctly distinquish from -1 as "nothing found"
					break;
				}
				else if (cm.isEnd)
				{
					fidx = i;
					break;
				}
			}

			return fidx;
		}
	}	
}
