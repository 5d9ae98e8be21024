package de.lanrovia.upcast.upl.util.range;

import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.upcast.util.namespace.QualifiedName;

import org.w3c.dom.Node;

/**
 * The <code>RangeAction</code> class is used within the
 * UPL library as a container for markup range actions computed
 * by various <code>RangeProcessor</code>s.
 * <br><br>
 *
 */
public class RangeAction {
    private Node startNode = null;
    private Node endNode = null;
    private ActionSpec action = null;

    /* properties of the matched regex group */
    private int matchIndex=0;
    /**
     * 0 stands for the whole regex match, and is also the value every node and style range
     * carries.
     */
    private int groupIndex=0;
    private String matchedString="";
    private int userRef=0;

    private Node curStartNode = null;
    private Node curEndNode = null;

    /*
     * The markup root node this range action belongs to.
     */
    private Node markupRoot = null;

    /**
     * Creates a <code>RangeAction</code> starting and initially ending at <code>startNode</code>.
     *
     * @param startNode The first node of the range to be processed
     * @param endNode Not used; the range initially ends at <code>startNode</code>
     * @param nsMgr The namespace manager in scope
     * @param actionValue The action specification for this range
     * @param matchIndex
     * @param groupIndex
     * @param matchedString
     * @throws UPLEvalException
     */
    public RangeAction(Node startNode,Node endNode,NamespaceManager nsMgr,
                       String actionValue,
                       int matchIndex,
                       int groupIndex,
                       String matchedString) throws UPLEvalException {
        try {
            this.startNode = startNode;
            this.endNode = startNode;
            // The action text is parsed once here; every action getter below reads this parsed
            // form.
            this.action = new ActionSpec(nsMgr,actionValue);

            this.matchIndex = matchIndex;
            this.groupIndex = groupIndex;
            this.matchedString = matchedString;
        } catch (Exception e) {
            // Any failure while parsing the action becomes a UPLEvalException carrying only the
            // message.
            throw new UPLEvalException(e.getMessage());
        }
    }

    public Node getStartNode() {
        return startNode;
    }

    public void setStartNode(Node newNode) {
        startNode = newNode;
    }

    public Node getEndNode() {
        return endNode;
    }

    public void setEndNode(Node newNode) {
        // No order check: the end may be set before the start, or to null.
        endNode = newNode;
    }

    // convenience methods

    public final String getActionValue() {
        return action.getValue();
    }

    public final ActionSpec.ActionCategory getActionType() {
        return action.getCategory();
    }

    public final QualifiedName getGroupingElementQName() {
        return action.getElementName();
    }

    public final QualifiedName getGroupingTypeAttributeQName() {
        return action.getAttributeName();
    }

    public final Node getMarkupRoot() {
        return markupRoot;
    }

    public final void setMarkupRoot(Node nd) {
        markupRoot = nd;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("{");
        buf.append(action.toString());
        buf.append(";<");
        // DOM gives null as the value of an element node, so a bound element prints as "null", not
        // "#null".
        buf.append(getStartNode()!=null?getStartNode().getNodeValue():"#null");
        buf.append(">..<");
        buf.append(getEndNode()!=null?getEndNode().getNodeValue():"#null");
        buf.append(">");
        buf.append("}");
        return buf.toString();
    }

    /**
     * @return Returns the matchedString.
     */
    public final String getMatchedString() {
        return matchedString;
    }

    /**
     * @param _string The string to append to the matchedString.
     */
    public final void appendMatchedString(String _string) {
        // Plain concatenation, so a null matchedString would gain a "null" prefix.
        this.matchedString += _string;
    }

    /**
     * @return Returns the groupIndex.
     */
    public final int getGroupIndex() {
        return groupIndex;
    }

    /**
     * @return Returns the matchIndex.
     */
    public final int getMatchIndex() {
        return matchIndex;
    }

}
