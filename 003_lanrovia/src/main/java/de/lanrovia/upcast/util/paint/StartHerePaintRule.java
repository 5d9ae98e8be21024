/*
 * Registered as start*here, this rule marks as middle the nodes from the nearest start at or
 * before fix through fix itself, and traces each painted node.
 */
package de.lanrovia.upcast.util.paint;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.impl.util.Grouper;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StartHerePaintRule extends PaintRule
{
	public StartHerePaintRule ()
	{
		this.inclusive = true;
	}

	public static String getName ()
	{
		return ("start*here");
	}

	public boolean apply (Pipeline pipeline, String group, NodeList nodes, int fix) throws UpcastException
	{
		int startPos = -1, endPos = -1;
		startPos = this.findPreviousStart (pipeline, group, nodes, fix, true);
		endPos   = fix;
		// endPos is fix and cannot be negative, so only a missing start returns false. Example: a
		// start at 1 and fix 4 paint nodes 1 to 4.
		if (startPos < 0 || endPos < 0) return (false); // missing tags
		for (int n = startPos; n <= endPos; n++) { // mark this range
			Node node = nodes.item (n);
			this.getFlags (pipeline, group, node).middleMarked = true;
			Grouper.trace (pipeline, node, "/painted[" + group + "]=" + getName ());
		}
		return (true);
	}
}
