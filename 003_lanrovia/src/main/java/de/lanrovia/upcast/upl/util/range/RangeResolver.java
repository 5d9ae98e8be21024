/*
 * Turns a start node and offset plus an end node and offset into a list of RangeItem runs that
 * share one group name. resolveRanges first turns each end into a boundary node. It either splits
 * text through the inherited splitTextStart and splitTextEnd or steps to the neighbouring node. It
 * then checks that the boundaries are in order and finds their deepest common ancestor. Last, it
 * walks that ancestor's traversal events, opening a new RangeItem whenever findMatchedAncestor
 * gives a different node. It returns an empty list when a boundary falls outside the document or
 * the range is empty.
 */
package de.lanrovia.upcast.upl.util.range;

import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.prg.UPLException;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.util.markup.TraversalEvent;
import de.lanrovia.util.markup.XMLTools;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Identifies node ranges as specified in the startNode and
 * endNode parameters.
 * 
 * This function doesn't care about ordering, so partial
 * overlapping of the node ranges in the doctree should be
 * done very carefully!
 */
public class RangeResolver extends RangeActionProcessor
{
	private String groupName;
	
	private Node startNode, endNode;
	/**
	 * A start offset of 0 means the range begins at startNode, and -1 means it begins at the node
	 * after it. An end offset of -1 means the range ends at endNode, and 0 means it ends at the
	 * node before it. Any other value goes to the text-splitting helpers.
	 */
	private int startOffset, endOffset;
	/**
	 * Boundary nodes that resolveRanges computes from the node and offset pairs; they stay null
	 * until it runs.
	 */
	private Node startBoundary, endBoundary;
	
	public RangeResolver(
			Context             context,
			NamespaceManager    namespaceManager,
			Prg                 prg,
			String              pattern,
			Node                startNode,
			int                 startOffset,
			Node                endNode,
			int                 endOffset,
			String              groupName
			) throws UPLException
	{
		// create range prototype
		super(context, namespaceManager, prg, pattern);
		
		this.startNode    = null;
		this.startOffset  = 0;
		this.endNode      = null;
		this.endOffset    = -1;
		this.startBoundary = null;
		this.endBoundary = null;
		
		this.groupName = groupName;
		this.startNode    = startNode;
		this.startOffset  = startOffset;
		this.endNode      = endNode;
		this.endOffset    = endOffset;
	}
	
	public ArrayList<RangeItem> resolveRanges() throws UPLException
	{
		ArrayList<RangeItem> ranges = new ArrayList<RangeItem>();

		// normalize start node and end node
		if(this.startOffset != 0 && this.startOffset != -1)
		{
			Node splitNode = null;

			// splitTextStart may return one of the inherited sentinels, emptyTextBefore or
			// emptyTextAfter, instead of a real node, and the identity checks below tell these
			// apart.
			splitNode = this.splitTextStart(this.startNode, this.startOffset);
			
			// detect translated node list
			if(splitNode == super.emptyTextAfter)
			{
				// start node is empty text node after
				this.startBoundary = this.startNode;
			}
			else
			{
				if(splitNode == super.emptyTextBefore)
				{
					// start node is empty text node before:
					// the range starts at the following node
					List followingNodes = XMLTools.evaluateXPathDOM(getDocument().getNamespaceManager(), getDocument(), this.startNode, "following::node()[1]");
					
					// following::node()[1] is the next node in document order; an empty result
					// means startNode is the last node, so nothing can be grouped.
					if(followingNodes.size()!=0)
					{
						this.startBoundary = (Node) followingNodes.get(0);
					}
					else
					{
						this.getLogSource().warn(this.getPattern() + ": range start specification (nodeid=" + getDocument().getNodeId(startNode) + ", offs=" + this.startOffset + ") is located beyond document end -> no grouping performed");
						
						return ranges;
					}
				}
				else
				{
					this.startBoundary = splitNode;
				}
			}
		}
		else
		{
			// Offset 0 keeps the start node itself, while -1 moves to the node after it.
			if(this.startOffset == 0)
				this.startBoundary = this.startNode;
			else if(this.startOffset == -1)
			{
				// set startBoundary to next possible node
				List followingNodes = XMLTools.evaluateXPathDOM(getDocument().getNamespaceManager(), getDocument(), this.startNode, "following::node()[1]");
				
				if(followingNodes.size()!=0)
					this.startBoundary = (Node) followingNodes.get(0);
				else
				{
					this.getLogSource().warn(this.getPattern() + ": range start specification (nodeid=" + getDocument().getNodeId(startNode) + ", offs=" + this.startOffset + ") is located beyond document end -> no grouping performed");
					
					return ranges;
				}
			}
		}
		
		// detect and split text nodes that are marked to be splitted
		if(this.endOffset != 0 && this.endOffset != -1)
		{	
			Node splitNode = null;
			new Context(this.endNode, this.getComponentCore(), this.getRunner(), true);

			// This mirrors the start handling: emptyTextBefore keeps the end node, while
			// emptyTextAfter steps back to the preceding node.
			splitNode = this.splitTextEnd(this.endNode, this.endOffset);
			
			// detect translated node list
			if(splitNode == super.emptyTextBefore)
			{
				// end node is empty text node before
				this.endBoundary = this.endNode;
			}
			else
			{
				if(splitNode == super.emptyTextAfter)
				{
					// end node is empty text node after:
					// the range ends at the preceding node
					List precedingNodes = XMLTools.evaluateXPathDOM(getDocument().getNamespaceManager(), getDocument(), this.endNode, "preceding::node()[1]");
					
					if(precedingNodes.size()!=0)
					{
						this.endBoundary = (Node) precedingNodes.get(0);
					}
					else
					{
						this.getLogSource().warn(this.getPattern() + ": range end specification (nodeid=" + getDocument().getNodeId(endNode) + ", offs=" + this.endOffset + ") is located before document start -> no grouping performed");
						
						return ranges;
					}
				}
				else
				{
					this.endBoundary = splitNode;
				}
			}
		}
		else
		{
			// Offset -1 keeps the end node itself, while 0 steps back to the preceding node, as
			// the counterpart of start offset -1.
			if(this.endOffset == -1)
				this.endBoundary = this.endNode;
			else if(this.endOffset == 0)
			{
				// set endBoundary to previous possible node
				List precedingNodes = XMLTools.evaluateXPathDOM(getDocument().getNamespaceManager(), getDocument(), this.endNode, "preceding::node()[1]");
				
				if(precedingNodes.size()!=0)
					this.endBoundary = (Node) precedingNodes.get(0);
				else
				{
					this.getLogSource().warn(this.getPattern() + ": range end specification (nodeid=" + getDocument().getNodeId(endNode) + ", offs=" + this.endOffset + ") is located before document start -> no grouping performed");
					
					return ranges;
				}
			}
		}
		
		// if range is not empty: do grouping. otherwise, do nothing
		if(	(this.endOffset == -1 ? XMLTools.isDescendantOf(this.startBoundary, this.endBoundary) : false)
			|
		   (this.startBoundary.compareDocumentPosition(this.endBoundary)&Node.DOCUMENT_POSITION_FOLLOWING) == Node.DOCUMENT_POSITION_FOLLOWING
			|| this.startBoundary == this.endBoundary)
		{
			// get common ancestor for specified start and end elements
			
			ArrayList startNodeAncestors = new ArrayList();
			ArrayList endNodeAncestors = new ArrayList();
		
			Node commonNamespaceAncestor = null;
			
			// Each chain runs from the boundary up to the root, so chains from the same document
			// end in the same top node.
			Node ancestor = this.startBoundary;
			while(ancestor != null)
			{
				startNodeAncestors.add(ancestor);
				ancestor = ancestor.getParentNode();
			}
			
			ancestor = this.endBoundary;
			while(ancestor != null)
			{
				endNodeAncestors.add(ancestor);
				ancestor = ancestor.getParentNode();
			}
			
			ancestor = null;
			
			// Shared tails are popped while both chains hold more than one entry, and the last
			// popped node is the common ancestor. For example, [t1, p1, body, doc] and [t2, p2,
			// body, doc] pop doc and then body, and stop at p1 versus p2, giving body. When both
			// boundaries are one node t in [t, p, doc], the loop breaks at t and gives its parent
			// p.
			while(startNodeAncestors.get(startNodeAncestors.size()-1) == endNodeAncestors.get(endNodeAncestors.size()-1))
			{
				if(startNodeAncestors.size() != 1 && endNodeAncestors.size() != 1)
				{
					ancestor = (Node) startNodeAncestors.get(startNodeAncestors.size()-1);
					startNodeAncestors.remove(startNodeAncestors.size()-1);
					endNodeAncestors.remove(endNodeAncestors.size()-1);
				}
				else
				{
					break;
				}
			}
			
			commonNamespaceAncestor = ancestor;
			
			// Added to the inherited matchedNodes list before any findMatchedAncestor call below.
			this.matchedNodes.add(commonNamespaceAncestor);			
			
			// evaluated on the common ancestor, the results are not used
			XMLTools.evaluateXPathDOM(getDocument().getNamespaceManager(), getDocument(), commonNamespaceAncestor, "descendant-or-self::node()[not(self::*) or count(node())=0]");
			XMLTools.evaluateXPathDOM(getDocument().getNamespaceManager(), getDocument(), commonNamespaceAncestor, "descendant-or-self::node()");
					
			// These lines find the boundaries again beneath the ancestor by comparing
			// generate-id() with getNodeId, so both must yield the same ids. With a nonzero start
			// offset, the first leaf inside the boundary (a non-element or childless node) is
			// used. With an end offset other than -1, the last leaf is used. Both lists are read
			// with get(0) below, so each must match a node.
			List startNode = XMLTools.evaluateXPathDOM(getDocument().getNamespaceManager(), getDocument(), commonNamespaceAncestor, "descendant-or-self::node()[generate-id()='" + getDocument().getNodeId(this.startBoundary) + "']" + (startOffset==0 ? "" : "/descendant-or-self::node()[not(self::*) or count(node())=0][1]"));
			List endNode = XMLTools.evaluateXPathDOM(getDocument().getNamespaceManager(), getDocument(), commonNamespaceAncestor, "descendant-or-self::node()[generate-id()='" + getDocument().getNodeId(this.endBoundary) + "']" + (endOffset==-1 ? "" : "/descendant-or-self::node()[not(self::*) or count(node())=0][position()=last()]"));
			
			// generate list of involved nodes
			int state = 0;
			Node parent = null;
			RangeItem currentRange = null;
			
			// Events come as start and end pairs. state is 1 from the start event of the start
			// node up to and including the end event of the end node.
			for(TraversalEvent e : XMLTools.collectTraversalEvents(commonNamespaceAncestor, true))
			{
				if(e.getNode() == startNode.get(0) && e.isStart())
				{
					state = 1;
					
					// The parent stored here equals the one computed again below for the same
					// event, so that first event does not open a second item.
					parent = this.findMatchedAncestor(e.getNode());
					
					currentRange = new RangeItem(e.getNode(), e.getNode(), this.getNamespaceManager(), this.groupName, 0, 0, "");
					
					currentRange.setParentNode(parent);
					
					ranges.add(currentRange);
				}
				
				if(state == 1)
				{
					Node matchedAncestor = this.findMatchedAncestor(e.getNode());
					
					// A change of matched ancestor starts a new RangeItem, so one range can yield
					// several items, each under a single matched ancestor. Within an item, only
					// end events move its end node forward.
					if(matchedAncestor != parent)
					{
						currentRange = new RangeItem(e.getNode(), e.getNode(), this.getNamespaceManager(), this.groupName, 0, 0, "");
						
						ranges.add(currentRange);
						
						parent = matchedAncestor;
						
						currentRange.setParentNode(parent);
					}
					else
					{
						if(e.isEnd())
						{
							currentRange.setEndNode(e.getNode());
						}
					}
				}
				
				// This check comes after the state-1 block, so the end node's own end event still
				// extends the current item before tracking stops.
				if(e.getNode() == endNode.get(0) && e.isEnd())
					state = 0;
			}
		}
		else
		{
			// Reached when neither ordering test above holds, for example when the start boundary
			// comes after the end boundary.
			this.context.getComponent().getLogger().debug(this.getPattern() + ": node range is empty, no action taken");
		}

		return ranges;
	}
}
