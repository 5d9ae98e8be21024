/*
 * Registered as start*end, this rule marks as middle every node from the nearest start at or
 * before fix to the nearest end at or after fix. If either marker is missing, it returns false and
 * marks nothing.
 */
package de.lanrovia.upcast.util.paint;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.NodeList;

public class StartEndPaintRule extends PaintRule
{
	public StartEndPaintRule ()
	{
		this.inclusive = true;
	}

	public static String getName ()
	{
		return ("start*end");
	}

	public boolean apply (Pipeline pipeline, String group, NodeList nodes, int fix) throws UpcastException
	{
		int startPos = -1, endPos = -1;
		startPos = this.findPreviousStart (pipeline, group, nodes, fix, true);
		endPos   = this.findNextEnd (pipeline, group, nodes, fix, true);
		if (startPos < 0 || endPos < 0) return (false); // missing tags
		// Example: a start at 2, fix 4 and an end at 6 mark nodes 2 to 6; if fix carries both
		// markers, only fix is marked.
		for (int n = startPos; n <= endPos; n++) { // mark this range
			this.getFlags (pipeline, group, nodes.item (n)).middleMarked = true;
		}
		return (true);
	}
}
