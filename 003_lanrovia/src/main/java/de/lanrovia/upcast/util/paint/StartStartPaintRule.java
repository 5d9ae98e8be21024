/*
 * Registered as start*start, this rule marks as middle each node from the nearest start at or
 * before fix up to the node just before the next start, or to the end of the list if no later
 * start exists, and traces each node.
 */
package de.lanrovia.upcast.util.paint;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.impl.util.Grouper;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StartStartPaintRule extends PaintRule
{
	public StartStartPaintRule ()
	{
		this.inclusive = true;
	}

	public static String getName ()
	{
		return ("start*start");
	}

	public boolean apply (Pipeline pipeline, String group, NodeList nodes, int fix) throws UpcastException
	{
		int startPos = -1, endPos = -1;
		startPos = this.findPreviousStart (pipeline, group, nodes, fix, true);
		// max false skips a start on fix itself, so a start at fix does not end its own range.
		endPos   = this.findNextStart (pipeline, group, nodes, fix, false);
		// Example: with starts at 1 and 5 and fix 3, startPos is 1 and the next start is 5, so
		// nodes 1 to 4 are painted; with fix 5 the range runs from 5 to the last node.
		if (endPos == -1) endPos = nodes.getLength () - 1; // fade orphaned start markers
		else endPos--; // exclude the additional start marker
		if (startPos < 0 || endPos < 0) return (false); // missing tags
		for (int n = startPos; n <= endPos; n++) { // mark this range
			Node node = nodes.item (n);
			this.getFlags (pipeline, group, node).middleMarked = true;
			Grouper.trace (pipeline, node, "/painted[" + group + "]=" + getName ());
		}
		return (true);
	}
}
