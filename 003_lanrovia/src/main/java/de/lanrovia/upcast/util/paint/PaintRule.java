/*
 * Base for painting rules that mark a run of nodes in a DOM node list for a named group. A static
 * registry holds one shared instance per rule name, found through getRule. Subclasses implement
 * apply with the four find methods, which scan from index k for start or end markers in each
 * node's PaintState. When inclusive is false, meeting the opposite marker stops the scan with a
 * blocked code.
 */
package de.lanrovia.upcast.util.paint;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.util.UpcastException;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class PaintRule {

	// if false, a search stops at a marker of the opposite kind
	protected boolean inclusive = true;
	

	/**
	 * Keys come from each subclass's getName; getRule lowercases its argument, so only lowercase
	 * keys can ever be found.
	 */
	private static HashMap rulesByName = new HashMap();

	//================================================
	// The painting rule set

	static {
		rulesByName.put (SimplePaintRule.getName(), new SimplePaintRule());
		rulesByName.put (StartStartPaintRule.getName(), new StartStartPaintRule());
		rulesByName.put (ExtendedStartStartPaintRule.getName(), new ExtendedStartStartPaintRule());
		rulesByName.put (RangePaintRule.getName(), new RangePaintRule());
		rulesByName.put (ExtendedRangePaintRule.getName(), new ExtendedRangePaintRule());
		rulesByName.put (StartEndPaintRule.getName(), new StartEndPaintRule());
		rulesByName.put (ExtendedStartEndPaintRule.getName(), new ExtendedStartEndPaintRule());
		rulesByName.put (StartHerePaintRule.getName(), new StartHerePaintRule());
		rulesByName.put (ExtendedStartHerePaintRule.getName(), new ExtendedStartHerePaintRule());
		rulesByName.put (MarkerPaintRule.getName(), new MarkerPaintRule());
		rulesByName.put (ExtendedMarkerPaintRule.getName(), new ExtendedMarkerPaintRule());
	}

	public static PaintRule getRule (String name)
	{
		// An unknown name gives null; a null name throws NullPointerException.
		return (PaintRule) rulesByName.get(name.toLowerCase ());
	}

	//================================================

	// the abstract rule method

	public abstract boolean apply (Pipeline pipeline, String attributeName, NodeList nodes, int k) throws UpcastException;

	// access to painting flags for an XML node in a specified group

	protected final static PaintState getFlags (Pipeline pipeline, String groupName, Node node) throws UpcastException
	{
		// The flags are looked up from the node alone through UpcastDocument.
		return (UpcastDocument.getXNodeNoPipeline (node).getPaintState (groupName));
	}

	// The find methods return the position found, -1 if none, or -n-2 if blocked at position n

	protected int findPreviousStart (Pipeline pipeline, String group, NodeList nodes, int k, boolean max) throws UpcastException
	{
		// A blocked result is -n-2, which is always -2 or lower, so it never clashes with -1 or a
		// real index. Blocked at n=0 gives -2, at n=3 gives -5, and n = -pos-2 recovers the
		// position.
		int pos = -1;
		// With max set, a start marker on node k itself counts; otherwise the scan begins at k-1.
		if (getFlags (pipeline, group, nodes.item (k)).startMarked && max) return (k);
		PaintState flags;
		for (int n = k-1; n >= 0; n--) {
			flags = getFlags (pipeline, group, nodes.item (n));
			// The end check comes first, so a rule that is not inclusive treats a node marked both
			// end and start as a block.
			if (flags.endMarked && ! this.inclusive) {
				pos = -n-2; break;
			}
			if (flags.startMarked) {
				pos = n; break;
			}
		}
		return (pos);
	}

	protected int findPreviousEnd (Pipeline pipeline, String group, NodeList nodes, int k, boolean max) throws UpcastException
	{
		int pos = -1;
		if (getFlags (pipeline, group, nodes.item (k)).endMarked && max) return (k);
		PaintState flags;
		for (int n = k-1; n >= 0; n--) {
			flags = getFlags (pipeline, group, nodes.item (n));
			// Here the end check comes first, so a node marked both is found instead of blocking.
			if (flags.endMarked) {
				pos = n; break;
			}
			if (flags.startMarked && ! this.inclusive) {
				pos = -n-2; break;
			}
		}
		return (pos);
	}

	protected int findNextStart (Pipeline pipeline, String group, NodeList nodes, int k, boolean max) throws UpcastException
	{
		int pos = -1;
		// With max false, a start on node k is skipped, so the search finds the next start
		// strictly after k.
		if (getFlags (pipeline, group, nodes.item (k)).startMarked && max) return (k);
		PaintState flags;
		for (int n = k+1; n < nodes.getLength (); n++) {
			flags = getFlags (pipeline, group, nodes.item (n));
			if (flags.startMarked) {
				pos = n; break;
			}
			if (flags.endMarked && ! this.inclusive) {
				pos = -n-2; break;
			}
		}
		return (pos);
	}

	protected int findNextEnd (Pipeline pipeline, String group, NodeList nodes, int k, boolean max) throws UpcastException
	{
		int pos = -1;
		if (getFlags (pipeline, group, nodes.item (k)).endMarked && max) return (k);
		PaintState flags;
		for (int n = k+1; n < nodes.getLength (); n++) {
			flags = getFlags (pipeline, group, nodes.item (n));
			// Start is checked before end, so with inclusive false a node marked both blocks.
			if (flags.startMarked && ! this.inclusive) {
				pos = -n-2; break;
			}
			if (flags.endMarked) {
				pos = n; break;
			}
		}
		return (pos);
	}

}
