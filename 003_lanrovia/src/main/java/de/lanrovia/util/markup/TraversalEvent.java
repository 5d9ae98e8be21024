/*
 * Records one step of a DOM tree walk: a node paired with whether the walk is entering it (start)
 * or leaving it (end). isStart and isEnd are exact opposites of one flag. toString puts ">>" or
 * "<<" before the node name and value; for example, entering an element p prints ">>p#null",
 * because elements have a null node value.
 */
package de.lanrovia.util.markup;

import org.w3c.dom.Node;

public class TraversalEvent
{
	// --------------------------------------------------------------------------------------------------------------
	
	private Node node=null;
	/**
	 * A single flag, true for the start event and false for the end event; there is no third
	 * state.
	 */
	private boolean isStartFlag=false;

	// --------------------------------------------------------------------------------------------------------------
	
	public TraversalEvent(Node n, boolean isStart)
	{
		node=n;
		isStartFlag=isStart;
	}// TraversalEvent()

	// --------------------------------------------------------------------------------------------------------------
	
	public boolean isStart()
	{
		return isStartFlag;
	}// isStart()

	// --------------------------------------------------------------------------------------------------------------
	
	public boolean isEnd()
	{
		return !isStartFlag;
	}// isEnd()

	// --------------------------------------------------------------------------------------------------------------
	
	public Node getNode()
	{
		return node;
	}// getNode()

	// --------------------------------------------------------------------------------------------------------------
	
	@Override
	public String toString()
	{
		return (isStart()?">>":"<<")+node.getNodeName()+"#"+node.getNodeValue();
	}// toString()
	
	// --------------------------------------------------------------------------------------------------------------
}
