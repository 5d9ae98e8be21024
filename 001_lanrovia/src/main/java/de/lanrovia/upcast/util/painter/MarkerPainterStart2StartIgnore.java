/*
 * Paints from the start marker at or before firstPos up to the node before the next start, or to
 * the list end if no later start exists. Each painted node is logged in the grouping history.
 */
package de.lanrovia.upcast.util.painter;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.impl.util.Grouper;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MarkerPainterStart2StartIgnore extends MarkerPainter
{
	public MarkerPainterStart2StartIgnore()
	{
		ignoreInbetweenMarkers = true;
	}

	public static String getIdentificationKeyword()
	{
		return "start*start";
	}

	public boolean paint(Pipeline pipeline, String namespace, NodeList nodelist, int firstPos)
			throws UpcastException
	{
		int firstLastNode = -1, lastLastNode = -1;

		int fromIdx, toIdx, pos;

		pos = firstPos;

		fromIdx = findPreviousStartMarker(pipeline, namespace, nodelist, pos, true);
		// from is false so that a start at firstPos does not end its own run.
		toIdx = findNextStartMarker(pipeline, namespace, nodelist, pos, false);

		// With no later start the run extends to the last index; otherwise it stops one before
		// that start. An observe code -i-2 minus one stays negative. Example: starts at 2 and 6
		// with firstPos 4 paints 2 through 5.
		toIdx = toIdx == -1 ? nodelist.getLength() - 1 : toIdx -1;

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
			
			Grouper.appendToGroupingHistoryLog(pipeline, node, "/painted["+namespace+"]="+getIdentificationKeyword());
		}

		return true;
	}
}
