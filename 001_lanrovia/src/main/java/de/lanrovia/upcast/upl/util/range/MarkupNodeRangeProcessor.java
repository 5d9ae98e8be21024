package de.lanrovia.upcast.upl.util.range;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.markup.TraversalEvent;
import de.lanrovia.util.markup.XMLTools;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * The <code>MarkupNodeRangeProcessor</code> is used for processing ranges specified in terms of nodes and offsets. During
 * the range calculation phase, it will also perform range normalization.
 * <br><br>
 *
 */
public class MarkupNodeRangeProcessor extends RangeProcessor {
	/**
	 * A text offset of 0 cannot be told apart from kBefore, and -1 from kAfter, so text offsets
	 * are effectively positive; both sentinels are tested before an offset is treated as text.
	 */
	public static final int	kBefore	= 0;
	public static final int	kAfter	= -1;

	private Node	inStart			= null;
	private int		inStartOffset	= 0;
	private Node	inEnd			= null;
	private int		inEndOffset		= -1;

	private Node	normalizedStart	= null;
	private Node	normalizedEnd	= null;

	private String	matchAction;

	/**
	 * Construct a <code>MarkupNodeRangeProcessor</code> object
	 *
	 * @param context The enclosing <code>Context</code>. Node offsets within this range will be calculated relative
	 *                to the markup root and the context node, which are both derived from the enclosing context
	 * @param nsMgr The namespace manager in scope
	 * @param booleanExpr The <code>Prg</code> program passed on to the <code>RangeProcessor</code>
	 * @param actionPrefix The action prefix passed on to the <code>RangeProcessor</code>
	 * @param inStart The node the range starts at
	 * @param inStartOffset The offset within <code>inStart</code> (<code>kBefore</code>, <code>kAfter</code> or a text offset)
	 * @param inEnd The node the range ends at
	 * @param inEndOffset The offset within <code>inEnd</code> (<code>kBefore</code>, <code>kAfter</code> or a text offset)
	 * @param matchAction The action specification applied to the range
	 * @throws UPLEvalException If an error occurs while processing/evaluating the passed parameters
	 */
	public MarkupNodeRangeProcessor(final Context context,
	                                final NamespaceManager nsMgr,
	                                final Prg booleanExpr,
	                                final String actionPrefix,
	                                final Node inStart, final int inStartOffset,
	                                final Node inEnd, final int inEndOffset,
	                                final String matchAction) throws UPLEvalException {
		super(context, nsMgr, booleanExpr, actionPrefix);

		this.matchAction = matchAction;
		this.inStart = inStart;
		this.inStartOffset = inStartOffset;
		this.inEnd = inEnd;
		this.inEndOffset = inEndOffset;

	}

	@Override
	public ArrayList<RangeAction> calculateRangeActions() throws UPLEvalException {
		// Every "no grouping" exit returns this list empty, never null.
		ArrayList<RangeAction> rv = new ArrayList<RangeAction>();

		/*
		 * In a first step, the nodes where the range starts and ends are determined and normalized
		 * according to the given offsets (0 == before, -1 == after, otherwise a text offset).
		 */

		/*
		 * -> construct and normalize start node
		 */

		/* cases:
		 * 1. offset is 0 == before -> start node is used as is
		 * 2. offset is -1 == after
		 * 		a/ no following node -> no grouping
		 * 		b/ otherwise -> readjust to following node
		 *  3. offset is positive
		 *  	a/ in text node -> okay
		 *  	b/ before text -> start node is used as is
		 *  	c/ after text -> readjust to following node; if there is none -> no grouping
		 */
		if (inStartOffset != kBefore && inStartOffset != kAfter) { /* 3. offset is in range (0..string.len) */
			/* 3. */
			Text tmpnode = findTextNodeStartingWithOffsetCreate(inStart, inStartOffset);
			if (tmpnode == BEFORE_TEXT_MARKER)
				normalizedStart = inStart;
			else if (tmpnode == AFTER_TEXT_MARKER) {
				// The following axis excludes descendants, so this is the first node after
				// inStart's whole subtree, not its first child.
				List<Node> res = XMLTools.evaluateXPathDOM(getDoc().getNamespaceManager(), getDoc(),inStart,"following::node()[1]");
				if (res.size() == 0) {
					/* no following node */
					getLogger().warn(getHumanReadableLoggingContext()
					                 + ": range start specification (nodeid="
					                 + UpcastDocument.generateID(inStart) + ", offs="
					                 + inStartOffset + ") is located beyond document end -> no grouping performed");
					return rv;
				} else
					normalizedStart = res.get(0);
			} else
				normalizedStart = tmpnode;
		}
		else if (inStartOffset == kBefore)
			normalizedStart = inStart;
		else if (inStartOffset == kAfter) {
			List<Node> res = XMLTools.evaluateXPathDOM(getDoc().getNamespaceManager(), getDoc(),inStart,"following::node()[1]");
			if (res.size() == 0) {
				/* no following node */
				getLogger().warn(getHumanReadableLoggingContext()
				                 + ": range start specification (nodeid="
				                 + UpcastDocument.generateID(inStart) + ", offs="
				                 + inStartOffset + ") is located beyond document end -> no grouping performed");
				return rv;
			} else
				normalizedStart = res.get(0);
		}

		/*
		 * -> construct and normalize end node
		 */

		/*
		 * cases:
		 * 0. offset is -1: the whole node is declared to be the last one
		 * 1. offset is 0 == before
		 * 		a/ no preceding node -> no grouping
		 * 		b/ otherwise -> readjust to preceding node
		 * 2. offset is in range (0..name.len)
		 * 		a/ in text node -> okay
		 * 		b/ after text -> end node is used as is
		 * 		c/ before text -> shift back end node to node before; if there is none -> no grouping
		 */

		if (inEndOffset == kAfter)
			normalizedEnd = inEnd;
		else if (inEndOffset == kBefore) {
			// The preceding axis excludes ancestors and [1] on it picks the nearest node, so this
			// is the closest earlier node that does not contain inEnd.
			List<Node> res = XMLTools.evaluateXPathDOM(getDoc().getNamespaceManager(), getDoc(),inEnd,"preceding::node()[1]");
			if (res.size() == 0) {
				/* no preceding node */
				getLogger().warn(getHumanReadableLoggingContext()
				                 + ": range end specification (nodeid="
				                 + UpcastDocument.generateID(inEnd) + ", offs="
				                 + inEndOffset + ") is located before document start -> no grouping performed");
				return rv;
			} else
				normalizedEnd = res.get(0);
		} else { /* 2. offset is in range (0..name.len) */

			new Context(inEnd,this.getContextComponent(),this.getUPLRunner(),true);

			Text tmpnode = findTextNodeEndingWithOffsetCreate(inEnd, inEndOffset);
			if (tmpnode == AFTER_TEXT_MARKER)
				normalizedEnd = inEnd;
			else if (tmpnode == BEFORE_TEXT_MARKER) {
				List<Node> res = XMLTools.evaluateXPathDOM(getDoc().getNamespaceManager(), getDoc(),inEnd,"preceding::node()[1]");
				if (res.size() == 0) {
					/* no preceding node */
					getLogger().warn(getHumanReadableLoggingContext()
					                 + ": range end specification (nodeid="
					                 + UpcastDocument.generateID(inEnd) + ", offs="
					                 + inEndOffset
					                 + ") is located before document start -> no grouping performed");
					return rv;
				} else
					normalizedEnd = res.get(0);
			} else
				normalizedEnd = tmpnode;
		}

		/* Does the range select a (possibly empty) part of the mark-up tree ? */
		if (!((inEndOffset == kAfter ?
		            /* kAfter range end specifications may select an ancestor of the start node */
		            XMLTools.isDescendantOf(normalizedStart, normalizedEnd)
		         :
		            false)
		      |
		      (normalizedStart.compareDocumentPosition(normalizedEnd) & Node.DOCUMENT_POSITION_FOLLOWING)
		        == Node.DOCUMENT_POSITION_FOLLOWING)
		   &&
		   !(normalizedStart == normalizedEnd)) {
			/* no: the start position does not precede the end position */
			context.getComponent().getLogger().debug(getHumanReadableLoggingContext()
			                                                + ": node range is empty, no action taken");
			// Reached unless the end follows the start in document order, is the start, or (kAfter
			// ends only) passes the isDescendantOf test. compareDocumentPosition also reports
			// FOLLOWING for a descendant, so an end inside the start counts. A reversed range
			// returns an empty list, not an exception.
			return rv;
		}

		/* else: selected part is not empty */

		/*
		 * The range action root is the <em>lowest common ancestor</em> of the normalized start and end nodes.
		 */

		ArrayList<Node> nodes1 = new ArrayList<Node>();
		ArrayList<Node> nodes2 = new ArrayList<Node>();
		Node tmpnode = normalizedStart;
		while (tmpnode != null) {
			nodes1.add(tmpnode);
			tmpnode = tmpnode.getParentNode();
		}
		tmpnode = normalizedEnd;
		while (tmpnode != null) {
			nodes2.add(tmpnode);
			tmpnode = tmpnode.getParentNode();
		}

		Node ranactroot = null;

		/*
		 * We step downwards, starting from the toplevel, and stop when we find
		 * differing parents
		 */

		while (nodes1.get(nodes1.size() - 1) == nodes2.get(nodes2.size() - 1)) {
			// Example: start a/b/t1 and end a/c/t2 give chains [t1,b,a,doc] and [t2,c,a,doc]; doc
			// and a are shared, b and c differ, so the root is a. The loop stops while a chain
			// still holds one entry, so if start equals end, or one is the other's ancestor, the
			// root is the parent of the higher node.
			if (nodes1.size() == 1 || nodes2.size() == 1)
				break;
			ranactroot = nodes1.get(nodes1.size() - 1);
			nodes1.remove(nodes1.size() - 1);
			nodes2.remove(nodes2.size() - 1);
		}

		rangeActionRoots.add(ranactroot);

		List<Node> basenodes_leafs = XMLTools.evaluateXPathDOM(
		                                 getDoc().getNamespaceManager(),
		                                 getDoc(),
		                                 ranactroot,
		                                 "descendant-or-self::node()[not(self::*) or count(node())=0]");

		List<Node> basenodes_all = XMLTools.evaluateXPathDOM(
		                               getDoc().getNamespaceManager(),
		                               getDoc(),
		                               ranactroot,
		                               "descendant-or-self::node()");

		// A kBefore start is the node itself; any other offset moves to the first leaf below it (a
		// non-element or an empty element).
		List<Node> startnode = XMLTools.evaluateXPathDOM(
		                           getDoc().getNamespaceManager(),
		                           getDoc(),
		                           ranactroot,
		                           "descendant-or-self::node()[generate-id()='" + UpcastDocument.generateID(normalizedStart)
		                           + "']"
		                           + (inStartOffset == 0 ? "" : "/descendant-or-self::node()[not(self::*) or count(node())=0][1]"));

		// A kAfter end keeps the whole node; any other offset narrows the end to the last leaf
		// below it.
		List<Node> endnode = XMLTools.evaluateXPathDOM(
		                         getDoc().getNamespaceManager(),
		                         getDoc(),
		                         ranactroot,
		                         "descendant-or-self::node()[generate-id()='"
		                         + UpcastDocument.generateID(normalizedEnd)
		                         + "'"
		                         + "]"
		                         + (inEndOffset == kAfter ?
		                            ""
		                            :
		                            "/descendant-or-self::node()[not(self::*) or count(node())=0][position()=last()]"));
		/*
		 * We step through the traversal events below <code>ranactroot</code>,
		 * determining when we encounter <code>startnode</code> and <code>endnode</code>
		 * (the latter may also be the same). &nbsp;While we are inside this range, we
		 * create a new RangeAction whenever the range action root of the current
		 * node changes, and link it with that root.
		 */
		boolean inrange = false;
		Node curgroupinggrandparent = null;
		RangeAction curga = null;

		for (TraversalEvent te : XMLTools.collectTraversalEvents((Node)ranactroot,true)) {
			if (te.getNode() == startnode.get(0) && te.isStart()) {
				inrange = true;
				curgroupinggrandparent = findRangeActionRoot(te.getNode());
				curga = new RangeAction(te.getNode(),te.getNode(),getNamespaceManager(),matchAction,0,0,"");
				curga.setMarkupRoot(curgroupinggrandparent);
				rv.add(curga);
			}
			if (inrange) {
				Node tmpnode2 = findRangeActionRoot(te.getNode());
				// Crossing into a node with another range action root starts a new action;
				// otherwise leaving events move the current end forward, so one action never spans
				// two roots.
				if (tmpnode2 != curgroupinggrandparent) {
					curga = new RangeAction(te.getNode(),te.getNode(),getNamespaceManager(),matchAction,0,0,"");
					rv.add(curga);
					curgroupinggrandparent = tmpnode2;
					curga.setMarkupRoot(curgroupinggrandparent);
				} else if (te.isEnd())
					curga.setEndNode(te.getNode());
			}
			// Tested after the event is handled, so the end node's leaving event still extends the
			// current action before the range closes.
			if (te.getNode() == endnode.get(0) && te.isEnd())
				inrange = false;

		}

		return rv;
	}

}
