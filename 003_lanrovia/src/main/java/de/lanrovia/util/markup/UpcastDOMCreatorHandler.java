/*
 * Builds DOM nodes from SAX events and splices them into an existing document, inside or next to a
 * context node. startElement and endElement move currentNode down and up a tree rooted in a
 * DocumentFragment, and text and processing instructions are appended at currentNode. endDocument
 * then inserts the whole fragment at the place that BuildingMode names. A VirtualRoot element in
 * the upcast-internal namespace is meant to create no node and leave currentNode in place, so its
 * children land directly in the fragment. Nothing reaches the document before endDocument.
 */
package de.lanrovia.util.markup;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.upcast.util.namespace.QualifiedName;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpcastDOMCreatorHandler extends DefaultHandler
{
	// --------------------------------------------------------------------------------------------------------------
	public enum BuildingMode
	{
		/**
		 * Decides where endDocument puts the fragment: CHILD and LAST_CHILD append it inside the
		 * context node, FIRST_CHILD puts it before the first child, and BEFORE and AFTER place it
		 * as siblings, which needs a context node that has a parent.
		 */
		CHILD,BEFORE,AFTER,FIRST_CHILD,LAST_CHILD;
	}
	// --------------------------------------------------------------------------------------------------------------

	Node contextNode=null;
	NamespaceManager namespaceManager=null;
	Node currentNode=null;
	Document document=null;
	BuildingMode mode;
	DocumentFragment fragment;
	UpcastDocument upcastDocument=null;

	// --------------------------------------------------------------------------------------------------------------
	
	public UpcastDOMCreatorHandler(UpcastDocument upcastDocument, NamespaceManager namespaceManager, BuildingMode mode, Node contextNode)
	{
		this.contextNode=contextNode;
		this.namespaceManager=namespaceManager;
		// The context node must not be a Document node itself, since getOwnerDocument returns null
		// for one and creating the fragment would then fail.
		document=this.contextNode.getOwnerDocument();
		this.mode=mode;
		this.fragment=document.createDocumentFragment();
		// Building starts at the fragment, which acts as the root that currentNode climbs back to
		// after each end tag.
		this.currentNode=fragment;
		this.upcastDocument=upcastDocument;
	}// UpcastDOMCreatorHandler()

	// --------------------------------------------------------------------------------------------------------------
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// SAX may split one run of text across several calls, so adjacent text nodes can result.
		currentNode.appendChild(upcastDocument.createTextNode(new String(ch,start,length)));
	}

	// --------------------------------------------------------------------------------------------------------------
	
	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
	{
		currentNode.appendChild(upcastDocument.createTextNode(new String(ch,start,length)));
	}// ignorableWhitespace

	// --------------------------------------------------------------------------------------------------------------
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if(uri==null || uri.length()==0)
		{
			String elementName=localName;
		}
		QualifiedName elemName=new QualifiedName(uri,namespaceManager,localName);

		if(elemName.getNamespaceUri()!="http://www.infinity-loop.de/namespace/2006/upcast-internal"
			|| !elemName.getLocalName().equals("VirtualRoot"))
			currentNode=currentNode.getParentNode();
	}// endElement

	// --------------------------------------------------------------------------------------------------------------
	
	@Override
	public void processingInstruction(String target, String data) throws SAXException
	{
		currentNode.appendChild(upcastDocument.createProcessingInstruction(target, data));
	}// processingInstruction

	// --------------------------------------------------------------------------------------------------------------
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if(uri==null || uri.length()==0)
		{
			String elementName=localName;
		}
		QualifiedName elemName=new QualifiedName(uri,namespaceManager,localName);

		if(elemName.getNamespaceUri()!="http://www.infinity-loop.de/namespace/2006/upcast-internal"
			|| !elemName.getLocalName().equals("VirtualRoot"))
		{
			// appendChild returns the new element, which becomes the current node, so later
			// children and text nest inside it until endElement steps back to its parent.
			currentNode=currentNode.appendChild(upcastDocument.createElement(elemName.getNamespaceUri(), elemName.getLocalName()));
			for(int i=0;i<attributes.getLength();i++)
			{
				QualifiedName attrName=new QualifiedName(attributes.getURI(i),namespaceManager,attributes.getLocalName(i));
				// Attribute names go through the same namespace resolution as element names, using
				// QualifiedName with the namespace manager.
				upcastDocument.setAttribute((Element)currentNode, attrName.getNamespaceUri(), attrName.getLocalName(), attributes.getValue(i));
			}// for
		}// if(elemName.getNamespaceUri()!="http://www.infinity-loop.de/namespace/2006/upcast-internal" ...
	}// startElement

	// --------------------------------------------------------------------------------------------------------------
	
	@Override
	public void endDocument() throws SAXException
	{
		super.endDocument();
		switch(mode)
		{
		case CHILD:
		case LAST_CHILD:
			// Inserting a DocumentFragment moves its children into the target, so the fragment is
			// left empty afterwards.
			contextNode.appendChild(fragment);
			break;
		case BEFORE:
			contextNode.getParentNode().insertBefore(fragment,contextNode);
			break;
		case AFTER:
			// When the context node is the last child, getNextSibling is null and insertBefore
			// appends the fragment at the end of the parent.
			contextNode.getParentNode().insertBefore(fragment,contextNode.getNextSibling());
			break;
		case FIRST_CHILD:
			// With an empty context node, getFirstChild is null and the fragment is simply
			// appended.
			contextNode.insertBefore(fragment,contextNode.getFirstChild());
			break;
		default:
			break;
		}// switch
	}// endDocument

}
