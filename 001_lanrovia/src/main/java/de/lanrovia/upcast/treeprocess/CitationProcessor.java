/*
 * Walks the DOM from the root and replaces each par element met while inside a citation element
 * with a citation-text element holding the same children, descending into everything else
 * unchanged. The inCitation flag is set for the span in which a citation's children are walked,
 * and visit consults it to decide whether a par is converted.
 */
package de.lanrovia.upcast.treeprocess;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.markup.XMLTools;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Turns paragraphs inside citation elements into citation-text elements. */
public class CitationProcessor extends TreeProcessor
{
	boolean inCitation = false;
	private class ElementGroup extends Pair<ArrayList<Element>, Element>
	{
		public ElementGroup()
		{
		}

		public void addElement(Element e)
		{
			if(first() == null)
				setFirst(new ArrayList<Element>());
			first().add(e);
		}

		public void setTarget(Element e)
		{
			setSecond(e);
		}

		public Element getTarget()
		{
			return second();
		}

		public ArrayList<Element> getElements()
		{
			return first();
		}
	}

	public CitationProcessor(Pipeline pipeline, RtfImporter importer, UpcastDocument doc)
	{
		super(pipeline, importer, doc);
	}

	protected void visit(Node n) throws UpcastException
	{
		// With no importer nothing is converted and no descent happens.
		if(this.getImporter() == null) return;
		switch(n.getNodeType())
		{
			case Node.ELEMENT_NODE:
				String elemName = UpcastDocument.getUpcastNodeName((Element)n);
				if(elemName.equals("citation"))
				{
					inCitation = true;
					this.visitChildren(n);
					inCitation = false;
				}
				else if(inCitation && elemName.equals("par"))
				{
					Element newPar = getUpcastDocument().createUpcastElement("citation-text");
					// The new element takes the paragraph's place, so the citation's content order
					// is kept; its contents are walked right after the move below.
					n.getParentNode().insertBefore(newPar, n);
					try
					{
						XMLTools.moveChildren(n, newPar);
						XMLTools.removeNodeWithSubtree(n);
					}
					catch(Exception e)
					{
						this.getLogger().message(-15, e.toString());
					}
					// The par is gone by now, so the base class walk resumes at the sibling it
					// cached before this call and never revisits the new element; its children are
					// walked here instead.
					this.visitChildren(newPar);
				}
				else
				{
					this.visitChildren(n);
				}
				break;
			default:
				// we will handle the children
				this.visitChildren(n);
				break;
		}
	}
}
