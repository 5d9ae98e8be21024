/*
 * Paints just the node at the given index, with no marker search. It returns true once that node
 * is marked, and the inherited in-between flag has no effect here.
 */
package de.lanrovia.upcast.util.painter;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.NodeList;

public class MarkerPainterSelf extends MarkerPainter
{
	public static String getIdentificationKeyword()
	{
		return "this";
	}

	public boolean paint(Pipeline pipeline, String namespace, NodeList nodelist, int currentIdx)
			throws UpcastException
	{
		MarkerInfoAttachment cm = getMarkerInfo(pipeline, namespace,
				nodelist.item(currentIdx));
		cm.selected = true;

		return true;
	}
}
