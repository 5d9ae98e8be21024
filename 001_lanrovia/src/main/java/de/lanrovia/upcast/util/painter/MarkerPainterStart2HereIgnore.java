/*
 * Paints from the start marker at or before firstPos up to firstPos itself. Each painted node is
 * recorded in the grouping history log for this namespace.
 */
package de.lanrovia.upcast.util.painter;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.impl.util.Grouper;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MarkerPainterStart2HereIgnore extends MarkerPainter
{
	public MarkerPainterStart2HereIgnore()
	{
		ignoreInbetweenMarkers = true;
	}

	public static String getIdentificationKeyword()
	{
		return "start*here";
	}

	public boolean paint(Pipeline pipeline, String namespace, NodeList nodelist, int firstPos)
			throws UpcastException
	{
		int firstLastNode = -1, lastLastNode = -1;

		int fromIdx, toIdx, pos;

		pos = firstPos;

		fromIdx = findPreviousStartMarker(pipeline, namespace, nodelist, pos, true);
		// The upper bound is firstPos with no search, so only a missing start can make paint fail.
		toIdx = firstPos;

		if ((fromIdx >= 0) && (toIdx >= 0))
		{
			firstLastNode = fromIdx;
			lastLastNode = toIdx;
		}
		else
		{
			return false;
		}

		for (int i = firstLastNode; i <= lastLastNode; i++)
		{
			Node node = nodelist.item(i);
			MarkerInfoAttachment cm = getMarkerInfo(pipeline, namespace, node);
			cm.selected = true;
			
			// The entry reads /painted[namespace]=keyword, for example /painted[x]=start*here for
			// namespace x.
			Grouper.appendToGroupingHistoryLog(pipeline, node, "/painted["+namespace+"]="+getIdentificationKeyword());			
		}

		return true;
	}
}
