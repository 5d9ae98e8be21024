package de.lanrovia.upcast.upl.util.range;

import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.util.markup.XMLTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The <code>MarkupStyleRangeProcessor</code> is used for processing text range definitions in terms of a boolean
 * expression being evaluated to true.
 * <br><br>
 *
 */
public class MarkupStyleRangeProcessor extends RangeProcessor {
	private Prg	conditions;
	private String	matchAction;
	private String	nonmatchAction;

	/**
	 * length counts characters of all text visited so far; lastpos is that count when the current
	 * group opened, e.g. 2 for a group opened after "ab".
	 */
	class CollectContigousStyleGroupsStatus {
		public int length		=0;
		public int	lastpos		=0;
		public int	matchState	=-1; /* -1: no group yet, 0: condition not met, 1: condition met */
		public Node		nearestRoot;
		public Node		curNode				= null;

	}

	/**
	 * Construct a <code>MarkupStyleRangeProcessor</code> object
	 *
	 * @param context The enclosing <code>Context</code>. Node offsets within this range will be calculated relative
	 *                to the markup root and the context node, which are both derived from the enclosing context
	 * @param nsMgr The namespace manager in scope
	 * @param booleanExpr The <code>Prg</code> program passed on to the <code>RangeProcessor</code>
	 * @param actionPrefix The action prefix passed on to the <code>RangeProcessor</code>
	 * @param conditions The boolean condition evaluated for each text node
	 * @param matchAction The action specification for text nodes meeting the condition
	 * @param nonmatchAction The action specification for text nodes not meeting the condition
	 * @throws UPLEvalException If an error occurs while processing/evaluating the passed parameters
	 */
	public MarkupStyleRangeProcessor(final Context context,
	                                 final NamespaceManager nsMgr,
	                                 final Prg booleanExpr,
	                                 final String actionPrefix,
	                                 final Prg conditions,
	                                 final String matchAction,
	                                 final String nonmatchAction) throws UPLEvalException {
		super(context,nsMgr, booleanExpr, actionPrefix);
		getRangeActionRoots().add(getContextNode());

		this.conditions = conditions;
		this.matchAction = matchAction;
		this.nonmatchAction = nonmatchAction;
	}

	@Override
	public ArrayList<RangeAction> calculateRangeActions() throws UPLEvalException {
		return collectContiguousStyleGroups();
	}

	/**
	 * This method collects contiguous groups of text nodes with the same condition result.
	 */

	private ArrayList<RangeAction> collectContiguousStyleGroups() throws UPLEvalException {

		HashMap<Text,Node>	textNodeGroupRoots = new HashMap<Text,Node>();

		List<Text> textnodes = XMLTools.evaluateXPathDOM(getDoc().getNamespaceManager(), getDoc(),getContextNode(),"descendant-or-self::text()");

		for (Text tn : textnodes) {
			Node tmp = tn.getParentNode();
			// The walk starts at the parent, so a text node is never its own root.
			while (tmp != null && !getRangeActionRoots().contains(tmp))
				tmp = tmp.getParentNode();
			if (tmp == null) {
				/*
				 * No range action root above this text node: fall back to the context node.
				 */
				getContextComponent().getLogger().message(-161, "collectContigousStyleGroups(): no markup parent was found" +
				                                                   " for text node with contents \"" + tn.getTextContent() + "\", using call context node as fallback");

				textNodeGroupRoots.put(tn,getContextNode());
			}
			else
				textNodeGroupRoots.put(tn,tmp);
		}

		/*
		 * Processing recursive function to calculate contigous groups of text/mark-up.
		 * <b>Note:</b> The created <code>RangeAction</code>s may still each refer to <em>different</em>
		 * markup root nodes.
		 */

		ArrayList<RangeAction> gas = new ArrayList<RangeAction>();
		CollectContigousStyleGroupsStatus ccgs = new CollectContigousStyleGroupsStatus();
		collectContiguousStyleGroupsRecursive(getContextNode(),ccgs,gas,textNodeGroupRoots);
		/*
		 * Set the end node of the last range action created (if any).
		 */
		if (gas.size() > 0) {
			// The last group has no successor to close it, so it ends at the last text node
			// visited.
			gas.get(gas.size()-1).setEndNode(ccgs.curNode);
		}
		return gas;
	}

	/**
	 * This method is part of the implementation of <code>collectContiguousStyleGroups()</code>
	 *
	 * @param curnode
	 * @param ccgs
	 * @param gas
	 * @param textNodeGroupRoots
	 */
	private void collectContiguousStyleGroupsRecursive(
		Node curnode,
		CollectContigousStyleGroupsStatus ccgs,
		ArrayList<RangeAction> gas,
		HashMap<Text,Node>	textNodeGroupRoots) throws UPLEvalException {

		switch (curnode.getNodeType()) {
			case Node.TEXT_NODE:
				int curnodelen = ((Text)curnode).getData().length();

				// The condition is evaluated once per text node, with that node as context.
				Context ctx = new Context(curnode,this.getContextComponent(),this.getUPLRunner(),true);
				boolean condmet = conditions.eval(ctx).getEffectiveBooleanValue();

				switch (ccgs.matchState) {
					case -1:

						/*
						 * Initial case: no group has been created yet.
						 */

						RangeAction ga = new RangeAction(curnode,null,getNamespaceManager(),(condmet?matchAction:nonmatchAction),gas.size(),0,((Text)curnode).getData());
						ga.setMarkupRoot(textNodeGroupRoots.get(curnode));
						gas.add(ga);

						ccgs.matchState = condmet ? 1 : 0;
						ccgs.lastpos = ccgs.length;
						ccgs.nearestRoot = textNodeGroupRoots.get(curnode);
						break;

					default: /* non-initial case */
						// A new group opens when the condition result flips, or when the text
						// falls under another range action root even with the same result.
						// Example: bold "a", bold "b", plain "c" under one root give two actions,
						// "ab" with matchAction and "c" with nonmatchAction.
						if ((condmet?1:0) != ccgs.matchState || ccgs.nearestRoot != textNodeGroupRoots.get(curnode)) {
							/*
							 * Two situations may lead to this case:
							 * a) The <code>condmet</code> value is different from that of the current node group.
							 * b) Properly contiguous though <code>condmet</code> is the same, the <em>nearest appropriate containing node</em>
							 * of the current node is different from that of the current node group.
							 */
							gas.get(gas.size()-1).setEndNode(ccgs.curNode);
							ga = new RangeAction(curnode,null,getNamespaceManager(),(condmet?matchAction:nonmatchAction),gas.size(),0,((Text)curnode).getData());
							ga.setMarkupRoot(textNodeGroupRoots.get(curnode));
							gas.add(ga);

							ccgs.matchState = condmet ? 1 : 0;
							ccgs.nearestRoot = textNodeGroupRoots.get(curnode);
							ccgs.lastpos = ccgs.length;
						} else
							gas.get(gas.size()-1).appendMatchedString(((Text)curnode).getData());
						break;
				}
				ccgs.curNode = curnode;
				ccgs.length += curnodelen;
				break;
			case Node.ELEMENT_NODE:
				boolean traverse = true;

				if (traverse) {
					NodeList nl = curnode.getChildNodes();

					for (int i=0;i<nl.getLength();i++) {
						collectContiguousStyleGroupsRecursive(nl.item(i),ccgs,gas,textNodeGroupRoots);
					}
				}
				break;
			// Other node types add nothing and their children are not visited, so text is reached
			// only through elements.
			default:
				break;
		}
	}
}
