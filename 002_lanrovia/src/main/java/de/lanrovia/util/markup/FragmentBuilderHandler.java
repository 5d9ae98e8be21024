/*
 * Builds DOM nodes from SAX events and, at endDocument, inserts them relative to an anchor node.
 * startElement creates an element under current and descends into it, endElement climbs back, and
 * text and processing instructions are appended at current; all go into one DocumentFragment, so
 * the events must be balanced.
 */
package de.lanrovia.util.markup;

import de.lanrovia.upcast.c.d.namespace.QualifiedName;
import de.lanrovia.upcast.c.d.namespace.UpcastNamespaceContext;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX2 ContentHandler implementation which builds a DOM Fragment from SAX2 Events
 *
 */
public class FragmentBuilderHandler extends DefaultHandler
{
	Node anchor=null;
	UpcastNamespaceContext config=null;
	Node current=null;
	Document document=null;
	public enum InsertPosition{CHILD,BEFORE, AFTER, FIRST_CHILD, LAST_CHILD};
	InsertPosition position;
	
	DocumentFragment fragment;
	public FragmentBuilderHandler(final UpcastNamespaceContext config, final InsertPosition position,final  Node anchorNode)
	{
		super();
		this.anchor=anchorNode;
		this.config=config;
		// Nodes are created from the anchor's own document, so the finished fragment can be
		// inserted there without importing.
		this.document=anchor.getOwnerDocument();
		this.position=position;
		fragment=document.createDocumentFragment();
		current=fragment;
	}
	
	public void characters(char[] ch,
            int start,
            int length)
     throws org.xml.sax.SAXException
	{
		current.appendChild(document.createTextNode(new String(ch,start,length)));
		
		//TODO: NameSpaceContext interessant?
	}
	
	public void ignorableWhitespace(char[] ch,
            int start,
            int length)
     throws org.xml.sax.SAXException
	{
		current.appendChild(document.createTextNode(new String(ch, start, length)));
	}
	
	public void endElement(String uri, String localName, String qName)
	throws org.xml.sax.SAXException
	{
		
		// For an element without a namespace the local name is used as the qualified name, the
		// same as in startElement, so both build the same name.
		if(uri==null||uri.length()==0)qName = localName;
		
		QualifiedName qname=new QualifiedName(config,uri,qName,localName);
		// This test matches the one in startElement: an element skipped there created no node, so
		// it must not move current up here either, and its children end up directly in its parent.
		if(qname.getNamespaceUri()!="http://www.infinity-loop.de/namespace/2006/upcast-internal"||!qname.getLocalName().equals("VirtualRoot"))
		{
			current=current.getParentNode();
		}
	}
	
	public void processingInstruction(String target, String data)
     throws org.xml.sax.SAXException
	{
		current.appendChild(document.createProcessingInstruction(target, data));
	}
	
	public void startElement(String uri,
            String localName,
            String qName,
            org.xml.sax.Attributes atts)
     throws org.xml.sax.SAXException
	{
		if(uri==null||uri.length()==0)qName = localName;
		QualifiedName qname=new QualifiedName(config,uri,qName,localName);
		if(qname.getNamespaceUri()!="http://www.infinity-loop.de/namespace/2006/upcast-internal"||!qname.getLocalName().equals("VirtualRoot"))
		{
			current=current.appendChild(document.createElementNS(qname.getNamespaceUri(),qname.getQualifiedName()));
			for(int i=0;i<atts.getLength();i++)
			{
				QualifiedName attributeName=new QualifiedName(config,atts.getURI(i),atts.getQName(i),atts.getLocalName(i));
				
				((Element)current).setAttributeNS(attributeName.getNamespaceUri(),
						attributeName.getQualifiedName(),
						atts.getValue(i));
			}
		}
	}
	
	/**
	 * Hook to attach built fragment somewhere in dom document
	 */
	 public void endDocument()
     throws org.xml.sax.SAXException
	 {
		 super.endDocument();
		// TODO: error treatment missing!
		 switch(position)
		 {
		 	// Inserting the fragment moves its children into the document; for AFTER with no next
		 	// sibling and FIRST_CHILD on an empty anchor, insertBefore with null appends at the
		 	// end.
		 	case CHILD:
		 		anchor.appendChild(fragment);
		 		break;
		 	case BEFORE:
		 		anchor.getParentNode().insertBefore(fragment,anchor);
		 		break;
		 	case AFTER:
		 		anchor.getParentNode().insertBefore(fragment,anchor.getNextSibling());
		 		break;
		 	case FIRST_CHILD:
		 		anchor.insertBefore(fragment,anchor.getFirstChild());
		 		break;
		 	case LAST_CHILD:
		 		anchor.appendChild(fragment);
		 		break;
			
		 }
	 }
}
