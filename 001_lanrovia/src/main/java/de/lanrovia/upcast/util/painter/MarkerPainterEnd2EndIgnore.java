/*
 * Paints from just after the previous end marker through the next end at or after firstPos. The
 * node holding the closing end is included, and the end before the run is left out.
 */
package de.lanrovia.upcast.util.painter;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.NodeList;

public class MarkerPainterEnd2EndIgnore extends MarkerPainter
{
	public MarkerPainterEnd2EndIgnore()
	{
		ignoreInbetweenMarkers = true;
	}

	public static String getIdentificationKeyword()
	{
		return "end*end";
	}

	public boolean paint(Pipeline pipeline, String namespace, NodeList nodelist, int firstPos)
			throws UpcastException
	{
		int firstLastNode = -1, lastLastNode = -1;

		int fromIdx, toIdx, pos;

		pos = firstPos;

		// from is false so that an end at firstPos closes this run rather than opening the range
		// after it.
		fromIdx = findPreviousEndMarker(pipeline, namespace, nodelist, pos, false);
		toIdx = findNextEndMarker(pipeline, namespace, nodelist, pos, true);

		// painting starts right after the previous end marker
		fromIdx = fromIdx == -1 ? 0 : fromIdx + 1;

		// No earlier end turns -1 into 0, so painting starts at the list start. An observe stop of
		// -i-2 plus one stays negative and is rejected. Example: ends at 2 and 7 with firstPos 4
		// paints 3 through 7.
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
			MarkerInfoAttachment cm = getMarkerInfo(pipeline, namespace, nodelist.item(i));
			cm.selected = true;
		}

		return true;
	}
}
