package de.lanrovia.upcast.treeprocess;

import de.lanrovia.util.markup.XMLTools;

import java.util.Stack;

import org.w3c.dom.DocumentFragment;

/** Small helper class to keep track of all inlines in a paragraph. */
public class ParagraphInlines
{
	private Stack allInlines = null;
	private Stack allContents = null;
	
	/**
	 * Both stacks are held by reference and indexed in parallel: position idx in each describes
	 * the same paragraph child.
	 */
	public ParagraphInlines(Stack allInlines, Stack allContents)
	{
		this.allInlines = allInlines;
		this.allContents = allContents;
	}
	
	/** Returns the number of child elements in the paragraph. */
	public int getChildrenCount()
	{
		return this.allInlines.size();
	}

	/** Returns the stack of inlines at the given child index. */
	public Stack getInlinesAtChild(int idx)
	{
		return (Stack)this.allInlines.elementAt(idx);
	}

	/** Sets the stack of inlines at the given child index. */
	public void setInlinesAtChild(int idx, Stack newInlines)
	{
		this.allInlines.setElementAt(newInlines, idx);
	}

	/** Returns all text contents of the child subtree. */
	public String getTextOfAllDescendants(int idx)
	{
		// Entries of allContents must be DocumentFragments; any other type makes this cast fail.
		DocumentFragment df = (DocumentFragment)this.allContents.elementAt(idx);
		return XMLTools.collectTextNodesContent(df, null);
	}
}
