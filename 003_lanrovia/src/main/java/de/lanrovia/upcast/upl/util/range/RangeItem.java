package de.lanrovia.upcast.upl.util.range;

import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.upcast.util.namespace.QualifiedName;

import org.w3c.dom.Node;

/**
 * One range to be marked up: the nodes it spans, the action to apply, and the matched text with
 * its match index and group.
 */
public class RangeItem
{
    private Node        startNode   = null;
    private Node        endNode     = null;
    private ActionSpec  action      = null; // qualified action name
    private int         index       = 0;    // index of the match or range
    private int         group       = 0;    // match group index
    private String      text        = "";   // match string
    private int         counter     = 0;
    private Node        fallbackNode = null;
    private Node        markerNode   = null;
    private Node        parentNode  = null; // markup parent of the range's text

    /**
     * Start and end both begin as first, so a new item spans a single node until setEndNode is
     * called; last is not used. Any failure while parsing actionname is rethrown as a UPLEvalException
     * carrying only its message.
     */
    public RangeItem(Node first, Node last, NamespaceManager nsm, String actionname, int index, int group, String text) throws UPLEvalException
    {
        try
        {
            this.startNode =first;
            this.endNode = first;
            this.action = new ActionSpec(nsm, actionname);
            this.index = index;
            this.group = group;
            this.text = text;
        }
        catch (Exception ex)
        {
            throw new UPLEvalException(ex.getMessage());
        }
    }

    public Node getStartNode()                  {return this.startNode;}
    public void setStartNode(Node n)            {this.startNode = n;}
    public Node getEndNode()                    {return this.endNode;}
    public void setEndNode(Node n)              {this.endNode = n;}
    public final String getActionName()         {return this.action.getValue();}
    public final ActionSpec.ActionCategory getCategory()    {return this.action.getCategory();}
    public final QualifiedName getQualifiedName()         {return this.action.getElementName();}
    public final QualifiedName getTargetName()         {return this.action.getAttributeName();}

    public final Node getParentNode() 
    { 
		return this.parentNode; 
	}
    
    
	public final void setParentNode(Node parentNode) 
	{ 
		this.parentNode = parentNode; 
	}
	
	/**
	 * Renders as {action;<start value>..<end value>}, with #null for a missing node.
	 */
	@Override
    public String toString()
    {
        StringBuffer b = new StringBuffer();
        b.append("{");
        b.append(this.action.toString());
        b.append(";<");
        b.append(this.getStartNode() != null ? this.getStartNode().getNodeValue() : "#null");
        b.append(">..<");
        b.append(this.getEndNode() != null ? this.getEndNode().getNodeValue() : "#null");
        b.append(">");
        b.append("}");
        return b.toString();
    }

    public final String getText() {return this.text;}
    /**
     * Lets the text grow as further nodes join the range, keeping the concatenation in order.
     */
    public final void appendText(String s) {this.text=this.text+s;}
    public final int getGroup(){return this.group;}
    public final int getIndex(){return this.index;}

}
