/*
 * Sub-document helper that passes code 23 to its generic base and accepts dispatch() without doing
 * anything. It sends text-node dispatch to a plain-paragraph helper on the current node.
 */
package de.lanrovia.upcast.rtf;

import org.w3c.dom.Node;

public class RTFEquationSubdocHelper extends RTFGenericSubdocHelper
{
	public RTFEquationSubdocHelper(RTFBuilderHelper parent, RTFTreeBuilder tb, Node n)
	{
		super(parent, tb, n, 23);
	}

	public boolean dispatch()
	{
		return true;
	}

	public boolean dispatchToTextNode()
	{
		return new RTFPlainParHelper(this, getTreeBuilder(), currentNode).dispatch();
	}

	public void finish()
	{
		super.finish();
	}
}
