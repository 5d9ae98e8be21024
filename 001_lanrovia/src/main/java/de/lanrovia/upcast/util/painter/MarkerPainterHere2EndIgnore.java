/*
 * Paints from firstPos itself forward through the next end marker, inclusive. If firstPos is
 * itself an end, only that node is painted.
 */
package de.lanrovia.upcast.util.painter;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.NodeList;

public class MarkerPainterHere2EndIgnore extends MarkerPainter
{
	public MarkerPainterHere2EndIgnore()
	{
		ignoreInbetweenMarkers = true;
	}

	public static String getIdentificationKeyword()
	{
		return "here*end";
	}

	public boolean paint(Pipeline pipeline, String namespace, NodeList nodelist, int firstPos)
			throws UpcastException
	{
		int firstLastNode = -1, lastLastNode = -1;

		int fromIdx, toIdx, pos;

		pos = firstPos;

		fromIdx = pos;
		toIdx = findNextEndMarker(pipeline, namespace, nodelist, pos, true);

		// fromIdx is never searched, so only the forward bound can fail. With no later end it is
		// -1, and nothing is painted.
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
