/*
 * Splits the text under a context node into runs by evaluating a boolean condition on each text
 * node, producing one RangeItem per run. collectGroups first maps every text node below the
 * context node to its nearest enclosing node from the matched-node set. visit then walks the tree
 * depth-first in document order, carrying a GroupState that tracks the open run. A run continues
 * while consecutive text nodes share both the condition result and that markup parent; any change
 * closes it at the previous text node and opens another, tagged with trueAction or falseAction.
 */
package de.lanrovia.upcast.upl.util.range;

import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.prg.UPLException;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.util.markup.XMLTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ContiguousStyleRange extends RangeActionProcessor
{

    /**
     * Evaluated once per text node, each time against a fresh Context on that node.
     */
    private Prg     condition;
    /**
     * Action names handed to RangeItem, which parses them; a malformed name fails only when the
     * first run using it is created.
     */
    private String  trueAction;
    private String  falseAction;

    /**
     * Mutable cursor shared by all recursive visit calls of one collectGroups pass.
     */
    class GroupState
    {
        public int totalLength  = 0;
        public int groupStart   = 0;
        /**
         * -1 means no run has been opened yet; otherwise 1 marks a true run and 0 a false run.
         */
        public int groupType    = -1;
        public Node groupParent;
        public Node lastText    = null;
        GroupState(){}
    }

    public ContiguousStyleRange(Context ctx, NamespaceManager nsm, Prg prg, String pattern, Prg condition, String trueAction, String falseAction) throws UPLException
    {
        super(ctx, nsm, prg, pattern);
        // Registers the context node as a markup parent, so the ancestor search below can stop at
        // it.
        this.getMatchedNodes().add(this.getNode());
        this.condition = condition;
        this.trueAction = trueAction;
        this.falseAction = falseAction;
    }

    public ArrayList<RangeItem> collectRanges() throws UPLException
    {
        return this.collectGroups();
    }

    /**
     * This function collects all text nodes of this document, evaluates the branch condition
     * and combines contigous spans of identical boolean value to one range group.
     * @return vector of ranges with evaluate-action
     * @throws UPLException
     */
    private ArrayList<RangeItem> collectGroups() throws UPLException
    {
        HashMap<org.w3c.dom.Text, Node> parents = new HashMap<org.w3c.dom.Text, Node>();
        // Includes the context node itself if it is a text node.
        List<org.w3c.dom.Text> nodes = (List<Text>) (XMLTools.evaluateXPathDOM(this.getDocument().getNamespaceManager(), this.getDocument(), this.getNode(), "descendant-or-self::text()"));
        for (Text txt : nodes)
        {
            Node n= txt.getParentNode();
            // Climbs to the nearest ancestor in the matched-node set; reaching null means no
            // ancestor is in the set.
            while (n!=null && !getMatchedNodes().contains(n))
            {
                n=n.getParentNode();
            }
            
            if (n == null)
            {
                this.getComponentCore().getLogger().message(-161,
                        "collectContigousStyleGroups(): no markup parent was found for text node with contents \"" + txt.getTextContent()
                                + "\", using call context node as fallback");
                parents.put(txt, this.getNode());
            }
            else
            {
                parents.put(txt, n);
            }
        }
        ArrayList<RangeItem> result = new ArrayList<RangeItem>();
        GroupState state = new GroupState();
        visit(this.getNode(), state, result, parents);
        // The last open run is never closed inside visit, so its end is set here. For example,
        // "ab"(false), "cd"(true), "ef"(true) under one parent give "ab" [ab..ab] and "cdef"
        // [cd..ef], with ef set by this line.
        if (result.size() > 0) result.get(result.size() - 1).setEndNode(state.lastText);
        return result;
    }

    private void visit(Node node, GroupState state, ArrayList<RangeItem> currentRanges, HashMap<Text, Node> parents) throws UPLException
    {
        switch (node.getNodeType())
        {
            // Only element and text nodes are handled; other node types add nothing to any run.
            case Node.ELEMENT_NODE:
            {
                boolean r=true;
                if (r == true)
                {
                    NodeList childs = node.getChildNodes();
                    for (int i = 0; i < childs.getLength(); i++)
                    {
                        visit(childs.item(i), state, currentRanges, parents);
                    }
                }
                break;
            }
            case Node.TEXT_NODE:
            {
                int len = ((Text) node).getData().length();
                Context ctx = new Context(node, this.getComponentCore(), this.getRunner(), true);
                boolean res = this.condition.eval(ctx).getEffectiveBooleanValue();
                switch (state.groupType)
                {
                    // The first text node always opens a run, whatever the condition result.
                    case -1: // first
                    {
                        RangeItem first = new RangeItem(node, null, this.getNamespaceManager(), res ? this.trueAction : this.falseAction, currentRanges.size(), 0, ((Text) node).getData());
                        first.setParentNode(parents.get(node));
                        currentRanges.add(first);
                        state.groupType = (res) ? 1 : 0;
                        // Character offset of the run within all text visited so far, taken before
                        // this node's length is added.
                        state.groupStart = state.totalLength;
                        state.groupParent = parents.get(node);
                        break;
                    }
                    default: // other
                    {
                        // Parents are compared by reference, so equal results under different
                        // markup parents still start a new run.
                        if ((((res) ? 1 : 0) == state.groupType) && (state.groupParent == parents.get(node)))
                        {
                            currentRanges.get(currentRanges.size() - 1).appendText(((Text) node).getData());
                        }
                        else
                        {
                            // wrap up previous group and setup a new one
                            currentRanges.get(currentRanges.size() - 1).setEndNode(state.lastText);
                            // The index passed here is the run's position in the result list.
                            RangeItem other = new RangeItem(node, null, this.getNamespaceManager(), res ? this.trueAction : this.falseAction, currentRanges.size(), 0, ((Text) node).getData());
                            other.setParentNode(parents.get(node));
                            currentRanges.add(other);
                            state.groupType = (res) ? 1 : 0;
                            state.groupParent = parents.get(node);
                            state.groupStart = state.totalLength;
                        }
                        break;
                    }
                }
                // Updated after the run decision, so a run that closes ends at the previous text
                // node, not this one.
                state.lastText = node;
                state.totalLength += len;
                break;
            }
        }
    }
}
