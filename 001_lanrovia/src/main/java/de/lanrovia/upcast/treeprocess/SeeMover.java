package de.lanrovia.upcast.treeprocess;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.markup.XMLTools;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Small tree process that moves "see" elements into their nearest indextarget ancestor. */
public class SeeMover extends TreeProcessor
{
	private String ucns = "";
	
	public SeeMover(Pipeline pipeline, RtfImporter importer, UpcastDocument doc)
	{
		super(pipeline, importer, doc);
		// With prefix "uc" the XPath step becomes "uc:indextarget".
		ucns = this.getUpcastDocument().getNamespaceManager().getPrefixForNamespace("http://www.infinity-loop.de/namespace/2006/upcast-internal");
		ucns = ucns + ":";
	}

	protected void visit(Node n) throws UpcastException
	{
		process(n);
	}

	protected void process(Node n) throws UpcastException
	{
		if(this.getImporter() == null) return;
		switch(n.getNodeType())
		{
			case Node.ELEMENT_NODE:
			{
				Element e = (Element)n;
				
				// by default we do not process head, body
				String elementName = UpcastDocument.getUpcastNodeName(e);
				// Returning here also skips every descendant of head and body.
				if(elementName.equals("head")||elementName.equals("body"))
					return;
				
				// is this a see? 
				if(elementName.equals("see"))
				{
					// this has to move into an indextarget
					List candidates = XMLTools.evaluateXPathDOM(this.getUpcastDocument().getNamespaceManager(), this.getUpcastDocument(), n, "ancestor::"+ucns+"indextarget"+"[position()=1]");
					if(candidates != null && candidates.size()>0)
					{
						Node tracker = (Node)candidates.get(0);
						tracker.appendChild(n);	
					}				
				}
				visitChildren(n);
				break;
			}
			default:
			{
				// nothing to do here
				break;
			}
		}
	}
}
