/*
 * Paints from the start marker at or before firstPos through the end marker at or after it, with
 * both bounds inclusive.
 */
package de.lanrovia.upcast.util.painter;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.NodeList;

public class MarkerPainterStart2EndIgnore extends MarkerPainter
{
	public MarkerPainterStart2EndIgnore()
	{
		ignoreInbetweenMarkers = true;
	}

	public static String getIdentificationKeyword()
	{
		return "start*end";
	}

	public boolean paint(Pipeline pipeline, String namespace, NodeList nodelist, int firstPos)
			throws UpcastException
	{
		int firstLastNode = -1, lastLastNode = -1;

		int fromIdx, toIdx, pos;

		pos = firstPos;

		fromIdx = findPreviousStartMarker(pipeline, namespace, nodelist, pos, true);
		toIdx = findNextEndMarker(pipeline, namespace, nodelist, pos, true);

		// A missing bound, or one stopped early in observe mode, rejects the range before any node
		// is touched. Example: start 2, end 7 and firstPos 4 paints 2 through 7.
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
