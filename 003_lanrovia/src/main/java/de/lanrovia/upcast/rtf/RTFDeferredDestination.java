/*
 * Object destination created with type 23 that always reports ready, but can finish only when a
 * check node built over its current node reports ready; finishing itself is inherited unchanged.
 */
package de.lanrovia.upcast.rtf;

import org.w3c.dom.Node;

/**
 * deferred destination node
 */
public class RTFDeferredDestination extends RTFObjectDest
{

	/*
		CONSTRUCTOR
	 */
	public RTFDeferredDestination(RTFNode parent, RTFTreeBuilder builder, Node insNode)
	{
		super(parent, builder, insNode, 23);
	}

	@Override
	public boolean isReady()
	{
		return true;
	}

	@Override
	public boolean canFinish()
	{
		return ((new RTFCheckNode(this, getBuilder(), currentNode)).isReady());
	}

	@Override
	public void finish()
	{
		super.finish();
	}
}
