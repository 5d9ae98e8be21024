/*
 * Nodes of the RTF output tree: each collects its content in its own DOM fragment and, on finish,
 * appends that fragment to the node it was opened with. Opening a node links it as its parent's
 * child and makes it the builder's current destination; finishing restores the parent, so nodes
 * open and close in stack order. finish first finishes any open child, so closing an outer node
 * closes the inner ones. Subclasses decide readiness through isReady and canFinish, while
 * handleToken appends built DOM nodes at currentNode.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.markup.XMLTools;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * this class is the base for rtf tree structure classes
 * it supplies easy access to the current builder, document, and logger objects
 * and handles all child to parent garbage collection
 */
public abstract class RTFNode
{
	/*
		INSTANCE VARIABLES
	 */
	protected RTFNode parent = null;
	/**
	 * Only one open child is tracked; opening another node under the same parent replaces it.
	 */
	protected RTFNode child = null;
	protected RTFTreeBuilder builder;
	protected Node insertNode = null; //this is the inserting node
	protected org.w3c.dom.DocumentFragment fragment; //this is the fragment
	protected int depthLimit = 0; //this is the level to track
	protected boolean inheritsFlag = false;
	protected int parentLevel = 0;
	/**
	 * Where appended content goes; starts at the fragment and moves to a finished child's insert
	 * node.
	 */
	protected Node currentNode = null; //this is the current node

	public abstract boolean isReady();

	public boolean canFinish()
	{
		return true;
	}

	/**
	 * builder must not be null, since the current destination, the logger and the fragment all
	 * come from it.
	 */
	public RTFNode(RTFNode parent, RTFTreeBuilder builder, Node insNode)
	{
		if (null != parent)
		{
			parent.child = this;
		}
		this.builder = builder;
		setCurrentDest(this);
		getLogger3().detail("Opening " + getClass().getName() + " insNode=" + insNode);
		this.parent = parent;
		insertNode = insNode;
		fragment = this.builder.getDocument().createFragment();
		currentNode = fragment;
		if (this.parent != null)
		{
			parentLevel = this.parent.getLevel();
		}
		else
		{
			parentLevel = 0;

		}
	}

	public RTFNode()
	{
	}

	public void finish()
	{
		finishChild();
		getLogger3().detail("Finishing " + getClass().getName() + " cont=" + (fragment.getFirstChild() == null ? " *NULL!* " : fragment.getFirstChild().toString()) + " insnode=" + insertNode + " parent=" + (parent != null ? parent.getClass().getName() : "null"));
		if (parent != null)
		{
			parent.child = null;
		}
		setCurrentDest(parent);
		if ((insertNode != null) && (fragment != null))
		{
			insertNode.appendChild(fragment);
		}
	}

	protected LogSource getLogger3()
	{
		if (builder != null) { return builder.getImporter().getLogger(); }
		throw new IllegalStateException("unconnected logger!!!");
	}

	protected void finishChild()
	{
		if (child != null)
		{
			// currentNode moves to the child's insert node before the child appends its fragment
			// there, so later content of this node goes into that same node.
			currentNode = child.getInsertNode();
			child.finish();
		}
		child = null;
	}

	public void handleToken(int tokenType, Object token, Object args)
	{
		switch (tokenType)
		{
			// Both types append the given DOM node, after pending builder output is flushed.
			case 18:
			case 35:
				getBuilder().flushPending();
				// A text or other leaf node cannot hold children, so the append goes to its parent
				// instead.
				if (!(currentNode instanceof Element) && !(currentNode instanceof DocumentFragment))
				{
					getLogger3().detail("BuilderHelper(" + tokenType + "): found we need to step up to parent from " + currentNode + " to " + currentNode.getParentNode());
					currentNode = ((Node) currentNode).getParentNode();
				}
				if (getLogger3().isDebugEnabled())
				{
					getLogger3().detail("adding node " + token + " to " + currentNode);
				}
				((Node) currentNode).appendChild((Node) token);
				break;
		}

	}

	void updateStyleState()
	{
		depthLimit = builder.getLevelState().getDepthLimit();
		// inheritsFlag changes only while inherit mode is enabled; it then becomes true only for
		// an inherit level above 0, otherwise it keeps its last value.
		if (getBuilder().getInheritMode().isEnabled())
		{
			if (getBuilder().getLevelState().getInheritLevel() > 0)
			{
				inheritsFlag = getBuilder().getInheritMode().isEnabled();
			}
			else
			{
				inheritsFlag = false;
			}
		}
	}

	/*
		ACCESSORS
	 */

	public org.w3c.dom.DocumentFragment getFragment()
	{
		return fragment;
	}

	public boolean hasVisualContent()
	{
		return XMLTools.hasVisualContent(getFragment(), true, true);
	}

	public boolean hasParagraph(Node node)
	{
		return findParagraph(node) != null;
	}

	public boolean isInParagraph(Node refNode)
	{
		// The nearest par or floater decides, e.g. text in a floater inside a par gives false.
		for (Node node = refNode; node != null; node = node.getParentNode())
		{
			if (node instanceof Element)
			{
				Element el = (Element) node;
				if (getDocument().getInternalNodeName(el).equals("par"))
				{
					return true;
				}
				if (getDocument().getInternalNodeName(el).equals("floater"))
				{
					return false;
				}
			}
		}
		return false;
	}

	public Element findParagraph(Node refNode)
	{
		for (Node node = refNode; node != null; node = node.getParentNode())
		{
			if (node instanceof Element)
			{
				Element el = (Element) node;
				if (getDocument().getInternalNodeName(el).equals("par"))
				{
					return el;
				}
			}
		}
		return null;
	}

	public Node findBlockAncestor(Node refNode)
	{
		Node node = refNode;
		// The walk stops at the fragment, so the result is the first par, floater, section or
		// part, else the fragment itself, or null when no fragment is reached.
		for (; !(node instanceof DocumentFragment) && node != null; node = node.getParentNode())
		{

			if (node instanceof Element)
			{
				Element el = (Element) node;
				if (getDocument().getInternalNodeName(el).equals("par"))
				{
					return el;
				}
				if (getDocument().getInternalNodeName(el).equals("floater"))
				{
					return el;
				}
				if (getDocument().getInternalNodeName(el).equals("section"))
				{
					return el;
				}
				if (getDocument().getInternalNodeName(el).equals("part"))
				{
					return el;
				}
			}
		}
		return node;
	}

	protected RTFTreeBuilder getBuilder()
	{
		return builder;
	}

	protected RtfImporter getImporter()
	{
		return builder.getImporter();
	}

	protected UpcastDocument getDocument()
	{
		return builder.getDocument();
	}

	public Node getCurrentNode()
	{
		return currentNode;
	}

	public Node getInsertNode()
	{
		return insertNode;
	}

	public RTFNode getParent()
	{
		return parent;
	}

	public int getLevel()
	{
		return parentLevel;
	}

	public Pipeline getPipeline()
	{
		return getBuilder().getPipeline();
	}

	public RTFNode getCurrentDest()
	{
		return getBuilder().currentDest;
	}

	public void setCurrentDest(RTFNode dest)
	{
		getBuilder().currentDest = dest;
	}
}
