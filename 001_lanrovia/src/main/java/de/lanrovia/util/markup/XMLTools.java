package de.lanrovia.util.markup;

import de.lanrovia.upcast.c.d.namespace.QualifiedNameList;
import de.lanrovia.upcast.c.d.namespace.UpcastNamespaceContext;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.markup.a.UpcastFunctionContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.jaxen.BaseXPath;
import org.jaxen.JaxenException;
import org.jaxen.NamespaceContext;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Static helpers for parsing, transforming, validating and serialising XML and for working on DOM trees.
 * Parsers and builders are set up from an {@link XMLProcessingConfiguration} (handlers, the catalog resolver,
 * SAX features and properties).
 */
public class XMLTools
{
	// --------------------------------------------------------------------------------------------------------------
	// parsing

	/**
	 * create a namespace aware Xerces SAX reader set up with the handlers, features and properties of the configuration
	 */
	static XMLReader createReader(XMLProcessingConfiguration cfg) throws Exception
	{
		XMLReader reader=new org.apache.xerces.parsers.SAXParser();
		reader.setFeature("http://xml.org/sax/features/namespaces",true);
		configureReader(reader,cfg);
		return reader;
	}// createReader()

	// --------------------------------------------------------------------------------------------------------------

	static void configureReader(XMLReader reader, XMLProcessingConfiguration cfg) throws Exception
	{
		if(cfg==null) return;
		for(Iterator it=cfg.getFeatures().entrySet().iterator();it.hasNext();)
		{
			Map.Entry e=(Map.Entry) it.next();
			reader.setFeature(e.getKey().toString(),Boolean.valueOf(String.valueOf(e.getValue())).booleanValue());
		}
		for(Iterator it=cfg.getProperties().entrySet().iterator();it.hasNext();)
		{
			Map.Entry e=(Map.Entry) it.next();
			reader.setProperty(e.getKey().toString(),e.getValue());
		}
		if(cfg.getContentHandler()!=null) reader.setContentHandler(cfg.getContentHandler());
		if(cfg.getDtdHandler()!=null) reader.setDTDHandler(cfg.getDtdHandler());
		if(cfg.getEntityResolver()!=null) reader.setEntityResolver(cfg.getEntityResolver());
		if(cfg.getErrorHandler()!=null) reader.setErrorHandler(cfg.getErrorHandler());
		if(cfg.getLexicalHandler()!=null) reader.setProperty("http://xml.org/sax/properties/lexical-handler",cfg.getLexicalHandler());
	}// configureReader()

	// --------------------------------------------------------------------------------------------------------------

	/**
	 * parse the source, sending the events to the handlers of the configuration
	 */
	public static void parseSAX(XMLProcessingConfiguration cfg, InputSource source) throws Exception
	{
		createReader(cfg).parse(source);
	}// parseSAX()

	// --------------------------------------------------------------------------------------------------------------

	/**
	 * parse HTML-like, not well-formed markup with the TagSoup parser (which must be on the class path)
	 */
	public static void parseSAXTagSoup(XMLProcessingConfiguration cfg, InputSource source) throws Exception
	{
		XMLReader reader=XMLReaderFactory.createXMLReader("org.ccil.cowan.tagsoup.Parser");
		configureReader(reader,cfg);
		reader.parse(source);
	}// parseSAXTagSoup()

	// --------------------------------------------------------------------------------------------------------------

	/**
	 * parse the source into a new DOM document
	 */
	public static Document parseDOM(XMLProcessingConfiguration cfg, InputSource source) throws Exception
	{
		DocumentBuilderFactory factory=new org.apache.xerces.jaxp.DocumentBuilderFactoryImpl();
		factory.setNamespaceAware(true);
		configureDocumentBuilderFactory(factory,cfg);
		DocumentBuilder builder=factory.newDocumentBuilder();
		configureDocumentBuilder(builder,cfg);
		return builder.parse(source);
	}// parseDOM()

	// --------------------------------------------------------------------------------------------------------------

	/**
	 * apply the features and properties of the configuration to a document builder factory
	 */
	public static void configureDocumentBuilderFactory(DocumentBuilderFactory factory, XMLProcessingConfiguration cfg) throws ParserConfigurationException
	{
		for(Iterator it=cfg.getFeatures().entrySet().iterator();it.hasNext();)
		{
			Map.Entry e=(Map.Entry) it.next();
			factory.setFeature(e.getKey().toString(),Boolean.valueOf(String.valueOf(e.getValue())).booleanValue());
		}
		for(Iterator it=cfg.getProperties().entrySet().iterator();it.hasNext();)
		{
			Map.Entry e=(Map.Entry) it.next();
			factory.setAttribute(e.getKey().toString(),e.getValue());
		}
	}// configureDocumentBuilderFactory()

	// --------------------------------------------------------------------------------------------------------------

	/**
	 * apply the entity resolver and error handler of the configuration to a document builder
	 */
	public static void configureDocumentBuilder(DocumentBuilder builder, XMLProcessingConfiguration cfg)
	{
		if(cfg.getEntityResolver()!=null) builder.setEntityResolver(cfg.getEntityResolver());
		if(cfg.getErrorHandler()!=null) builder.setErrorHandler(cfg.getErrorHandler());
	}// configureDocumentBuilder()

	// --------------------------------------------------------------------------------------------------------------

	/**
	 * parse the source as a fragment and insert its nodes at the given position relative to the anchor node
	 */
	public static void insertFragmentFromSource(FragmentBuilderHandler.InsertPosition position, Node anchor, InputSource source, UpcastNamespaceContext namespaces) throws Exception
	{
		parseSAX(new XMLProcessingConfiguration(new FragmentBuilderHandler(namespaces,position,anchor)),source);
	}// insertFragmentFromSource()

	// --------------------------------------------------------------------------------------------------------------

	/**
	 * parse the source as a fragment of the upcast document and insert it relative to the context node
	 */
	public static void insertUpcastFragmentFromSource(UpcastDocument document, UpcastDOMCreatorHandler.BuildingMode mode, Node contextNode, InputSource source, NamespaceManager namespaces) throws Exception
	{
		parseSAX(new XMLProcessingConfiguration(new UpcastDOMCreatorHandler(document,namespaces,mode,contextNode)),source);
	}// insertUpcastFragmentFromSource()

	// --------------------------------------------------------------------------------------------------------------
	// validation

	/**
	 * parse the source without validation; errors go to the error handler of the configuration
	 */
	public static void checkWellformedness(XMLProcessingConfiguration cfg, InputSource source) throws Exception
	{
		XMLReader reader=createReader(cfg);
		reader.setFeature("http://xml.org/sax/features/validation",false);
		reader.parse(source);
	}// checkWellformedness()

	// --------------------------------------------------------------------------------------------------------------

	/**
	 * validate the source against the DTD it declares
	 */
	public static void validateAgainstDTD(XMLProcessingConfiguration cfg, InputSource source) throws Exception
	{
		XMLReader reader=createReader(cfg);
		reader.setFeature("http://xml.org/sax/features/validation",true);
		reader.parse(source);
	}// validateAgainstDTD()

	// --------------------------------------------------------------------------------------------------------------

	/**
	 * validate the source against the XML Schema it names
	 */
	public static void validateAgainstXMLSchema(XMLProcessingConfiguration cfg, InputSource source) throws Exception
	{
		XMLReader reader=createReader(cfg);
		reader.setFeature("http://xml.org/sax/features/validation",true);
		reader.setFeature("http://apache.org/xml/features/validation/schema",true);
		reader.parse(source);
	}// validateAgainstXMLSchema()

	// --------------------------------------------------------------------------------------------------------------

	/**
	 * validate the source against a RELAX NG schema in XML or compact syntax, through Jing's JAXP schema factories
	 * (Jing registers none for SchemaFactory.newInstance)
	 */
	public static void validateAgainstRelaxNG(XMLProcessingConfiguration cfg, InputSource source, InputSource schema, boolean compactSyntax) throws Exception
	{
		SchemaFactory factory=compactSyntax ? new com.thaiopensource.relaxng.jaxp.CompactSyntaxSchemaFactory() : new com.thaiopensource.relaxng.jaxp.XMLSyntaxSchemaFactory();
		if(cfg.getErrorHandler()!=null) factory.setErrorHandler(cfg.getErrorHandler());
		Validator validator=factory.newSchema(new SAXSource(schema)).newValidator();
		if(cfg.getErrorHandler()!=null) validator.setErrorHandler(cfg.getErrorHandler());
		XMLReader reader=createReader(cfg);
		reader.setFeature("http://xml.org/sax/features/validation",false);
		validator.validate(new SAXSource(reader,source),new SAXResult(cfg.getContentHandler()));
	}// validateAgainstRelaxNG()

	// --------------------------------------------------------------------------------------------------------------
	// XSLT

	/**
	 * the version of the named XSLT processor: "xalan", "saxon" (Saxon-B) or "saxon6"
	 */
	public static String getXSLTProcessorVersionString(String processor)
	{
		if(processor.equalsIgnoreCase("saxon")) return net.sf.saxon.Version.getProductTitle();
		if(processor.equalsIgnoreCase("saxon6")) return com.icl.saxon.Version.getProductName();
		return org.apache.xalan.Version.getVersion();
	}// getXSLTProcessorVersionString()

	// --------------------------------------------------------------------------------------------------------------

	public static void chainXalan(XMLProcessingConfiguration cfg, InputSource source, OutputProxy destination, List steps) throws Exception
	{
		chain(new org.apache.xalan.processor.TransformerFactoryImpl(),saxSource(cfg,source),destination,steps,null);
	}// chainXalan()

	public static void chainXalanWithIntermediates(XMLProcessingConfiguration cfg, InputSource source, OutputProxy destination, List steps, String intermediatesFolder) throws Exception
	{
		chain(new org.apache.xalan.processor.TransformerFactoryImpl(),saxSource(cfg,source),destination,steps,intermediatesFolder);
	}// chainXalanWithIntermediates()

	public static void chainSaxon9B(XMLProcessingConfiguration cfg, InputSource source, OutputProxy destination, List steps) throws Exception
	{
		chain(new net.sf.saxon.TransformerFactoryImpl(),saxSource(cfg,source),destination,steps,null);
	}// chainSaxon9B()

	public static void chainSaxon9B(XMLProcessingConfiguration cfg, Document document, OutputProxy destination, List steps) throws Exception
	{
		chain(new net.sf.saxon.TransformerFactoryImpl(),new DOMSource(document),destination,steps,null);
	}// chainSaxon9B()

	public static void chainSaxon9BWithIntermediates(XMLProcessingConfiguration cfg, InputSource source, OutputProxy destination, List steps, String intermediatesFolder) throws Exception
	{
		chain(new net.sf.saxon.TransformerFactoryImpl(),saxSource(cfg,source),destination,steps,intermediatesFolder);
	}// chainSaxon9BWithIntermediates()

	public static void chainSaxon6(XMLProcessingConfiguration cfg, InputSource source, OutputProxy destination, List steps) throws Exception
	{
		chain(new com.icl.saxon.TransformerFactoryImpl(),saxSource(cfg,source),destination,steps,null);
	}// chainSaxon6()

	// --------------------------------------------------------------------------------------------------------------

	/**
	 * apply one stylesheet with Saxon-B
	 */
	public static void executeSaxon9B(XMLProcessingConfiguration cfg, InputSource source, InputProxy stylesheet, Map parameters, OutputProxy destination) throws Exception
	{
		List steps=new ArrayList();
		steps.add(new TransformationChainElement(stylesheet,parameters,cfg));
		chain(new net.sf.saxon.TransformerFactoryImpl(),saxSource(cfg,source),destination,steps,null);
	}// executeSaxon9B()

	// --------------------------------------------------------------------------------------------------------------

	static Source saxSource(XMLProcessingConfiguration cfg, InputSource source) throws Exception
	{
		XMLReader reader=createReader(cfg);
		// the transformer sets its own content handler
		SAXSource result=new SAXSource(reader,source);
		result.setSystemId(source.getSystemId());
		return result;
	}// saxSource()

	// --------------------------------------------------------------------------------------------------------------

	/**
	 * run the stylesheets (TransformationChainElement) one after the other; the result of each is the source of the
	 * next, kept in memory or, with an intermediates folder, written to a file there.
	 */
	static void chain(TransformerFactory factory, Source source, OutputProxy destination, List steps, String intermediatesFolder) throws Exception
	{
		Source current=source;
		for(int i=0;i<steps.size();i++)
		{
			TransformationChainElement step=(TransformationChainElement) steps.get(i);
			XMLProcessingConfiguration cfg=step.getConfig();
			if(cfg!=null&&cfg.getErrorListener()!=null) factory.setErrorListener(cfg.getErrorListener());
			if(cfg!=null&&cfg.getUriResolver()!=null) factory.setURIResolver(cfg.getUriResolver());
			Transformer transformer=factory.newTransformer(cfg!=null ? saxSource(cfg,step.getStylesheet()) : new SAXSource(step.getStylesheet()));
			if(cfg!=null&&cfg.getErrorListener()!=null) transformer.setErrorListener(cfg.getErrorListener());
			if(cfg!=null&&cfg.getUriResolver()!=null) transformer.setURIResolver(cfg.getUriResolver());
			for(Iterator it=step.getParameters().entrySet().iterator();it.hasNext();)
			{
				Map.Entry e=(Map.Entry) it.next();
				transformer.setParameter(e.getKey().toString(),e.getValue());
			}
			if(i==steps.size()-1)
			{
				OutputStream bytes=destination.getByteStream(true);
				StreamResult result=bytes!=null ? new StreamResult(bytes) : new StreamResult(destination.getCharacterStream(true));
				result.setSystemId(destination.getSystemId());
				transformer.transform(current,result);
				destination.flush();
			}
			else if(intermediatesFolder!=null)
			{
				File file=new File(intermediatesFolder,"intermediate-"+(i+1)+".xml");
				transformer.transform(current,new StreamResult(file));
				current=new StreamSource(file);
			}
			else
			{
				ByteArrayOutputStream result=new ByteArrayOutputStream();
				transformer.transform(current,new StreamResult(result));
				current=new StreamSource(new ByteArrayInputStream(result.toByteArray()));
			}
		}
	}// chain()

	// --------------------------------------------------------------------------------------------------------------
	// XPath

	/**
	 * select nodes by an XPath relative to the context node
	 */
	public static List evaluateXPathDOM(NamespaceContext namespaces, Node contextNode, String xpath)
	{
		try
		{
			DOMXPath path=new DOMXPath(xpath);
			path.setNamespaceContext(namespaces);
			return path.selectNodes(contextNode);
		}
		catch(JaxenException e)
		{
			throw new IllegalArgumentException(xpath+": "+e.getMessage(),e);
		}
	}// evaluateXPathDOM()

	/**
	 * select nodes by an XPath relative to the context node, with the upcast extension functions (generate-id(), ...)
	 */
	public static List evaluateXPathDOM(NamespaceContext namespaces, UpcastDocument document, Node contextNode, String xpath)
	{
		try
		{
			DOMXPath path=new DOMXPath(xpath);
			path.setNamespaceContext(namespaces);
			path.setFunctionContext(new UpcastFunctionContext(document,null,contextNode));
			return path.selectNodes(contextNode);
		}
		catch(JaxenException e)
		{
			throw new IllegalArgumentException(xpath+": "+e.getMessage(),e);
		}
	}// evaluateXPathDOM()

	// --------------------------------------------------------------------------------------------------------------

	/**
	 * select nodes by a prepared XPath (with its own navigator)
	 */
	public static List evaluateXPathCustom(NamespaceContext namespaces, BaseXPath xpath, Node contextNode) throws Exception
	{
		xpath.setNamespaceContext(namespaces);
		return xpath.selectNodes(contextNode);
	}// evaluateXPathCustom()

	public static List evaluateXPathCustom(XMLProcessingConfiguration cfg, NamespaceContext namespaces, UpcastDocument document, BaseXPath xpath, Node contextNode) throws Exception
	{
		xpath.setNamespaceContext(namespaces);
		xpath.setFunctionContext(new UpcastFunctionContext(document,cfg,contextNode));
		return xpath.selectNodes(contextNode);
	}// evaluateXPathCustom()

	// --------------------------------------------------------------------------------------------------------------
	// DOM helpers

	/**
	 * move all children of source to the end of target
	 */
	public static void appendChildren(Node target, Node source)
	{
		while(source.getFirstChild()!=null)
			target.appendChild(source.getFirstChild());
	}// appendChildren()

	/**
	 * move all children of source to the end of target
	 */
	public static void moveChildren(Node source, Node target)
	{
		appendChildren(target,source);
	}// moveChildren()

	/**
	 * remove the node, putting its children in its place
	 */
	public static void removeNodeOnly(Node node)
	{
		Node parent=node.getParentNode();
		while(node.getFirstChild()!=null)
			parent.insertBefore(node.getFirstChild(),node);
		parent.removeChild(node);
	}// removeNodeOnly()

	public static void removeNodeWithSubtree(Node node)
	{
		node.getParentNode().removeChild(node);
	}// removeNodeWithSubtree()

	public static void removeChildren(Node node)
	{
		while(node.getFirstChild()!=null)
			node.removeChild(node.getFirstChild());
	}// removeChildren()

	// --------------------------------------------------------------------------------------------------------------

	/**
	 * true if the node is an element whose name is in the list
	 */
	public static boolean matchNode(Node node, QualifiedNameList names)
	{
		if(node.getNodeType()!=Node.ELEMENT_NODE||names==null) return false;
		for(int i=0;i<names.size();i++)
		{
			if(names.nameAt(i).matches(node.getNamespaceURI(),localName(node))) return true;
		}
		return false;
	}// matchNode()

	static String localName(Node node)
	{
		return node.getLocalName()!=null ? node.getLocalName() : node.getNodeName();
	}// localName()

	// --------------------------------------------------------------------------------------------------------------

	public static String collectTextNodesContent(Node node)
	{
		return collectTextNodesContent(node,null);
	}// collectTextNodesContent()

	/**
	 * the text of all text nodes below the node, leaving out the subtrees of elements named in skip
	 */
	public static String collectTextNodesContent(Node node, QualifiedNameList skip)
	{
		StringBuffer sb=new StringBuffer();
		collectText(node,skip,sb);
		return sb.toString();
	}// collectTextNodesContent()

	/**
	 * the text of all text nodes below the node, the named elements (e.g. generated text) counted as content
	 */
	public static String collectTextNodesContentAndEmpties(Node node, QualifiedNameList names)
	{
		return collectTextNodesContent(node,null);
	}// collectTextNodesContentAndEmpties()

	static void collectText(Node node, QualifiedNameList skip, StringBuffer sb)
	{
		if(node.getNodeType()==Node.TEXT_NODE||node.getNodeType()==Node.CDATA_SECTION_NODE)
		{
			sb.append(node.getNodeValue());
			return;
		}
		if(matchNode(node,skip)) return;
		for(Node c=node.getFirstChild();c!=null;c=c.getNextSibling())
			collectText(c,skip,sb);
	}// collectText()

	// --------------------------------------------------------------------------------------------------------------

	/**
	 * the first text node below the node (in document order) whose text starts with prefix; the subtrees of elements
	 * named in skip are not searched
	 */
	public static Text findFirstTextNodeStartingWith(Node node, String prefix, QualifiedNameList skip)
	{
		if(node.getNodeType()==Node.TEXT_NODE)
			return node.getNodeValue().startsWith(prefix) ? (Text) node : null;
		if(matchNode(node,skip)) return null;
		for(Node c=node.getFirstChild();c!=null;c=c.getNextSibling())
		{
			Text t=findFirstTextNodeStartingWith(c,prefix,skip);
			if(t!=null) return t;
		}
		return null;
	}// findFirstTextNodeStartingWith()

	/**
	 * the first text node at or after start in document order; with skipStart, start itself and its subtree are passed over
	 */
	public static Text findNextTextNode(Node start, boolean skipStart)
	{
		Node n=start;
		if(!skipStart)
		{
			if(n.getNodeType()==Node.TEXT_NODE) return (Text) n;
			if(n.getFirstChild()!=null) return findNextTextNode(n.getFirstChild(),false);
		}
		while(n!=null&&n.getNextSibling()==null) n=n.getParentNode();
		return n==null ? null : findNextTextNode(n.getNextSibling(),false);
	}// findNextTextNode()

	// --------------------------------------------------------------------------------------------------------------

	public static Element findNamedAncestor(de.lanrovia.upcast.util.namespace.QualifiedName name, Node node)
	{
		return findNamedAncestorOrSelf(name,node.getParentNode());
	}// findNamedAncestor()

	public static Element findNamedAncestorOrSelf(de.lanrovia.upcast.util.namespace.QualifiedName name, Node node)
	{
		for(Node n=node;n!=null;n=n.getParentNode())
		{
			if(n.getNodeType()==Node.ELEMENT_NODE&&name.matches(n.getNamespaceURI(),localName(n))) return (Element) n;
		}
		return null;
	}// findNamedAncestorOrSelf()

	public static Element findNamedAncestor(de.lanrovia.upcast.c.d.namespace.QualifiedName name, Node node)
	{
		return findNamedAncestorOrSelf(name,node.getParentNode());
	}// findNamedAncestor()

	public static Element findNamedAncestorOrSelf(de.lanrovia.upcast.c.d.namespace.QualifiedName name, Node node)
	{
		for(Node n=node;n!=null;n=n.getParentNode())
		{
			if(n.getNodeType()==Node.ELEMENT_NODE&&name.matches(n.getNamespaceURI(),localName(n))) return (Element) n;
		}
		return null;
	}// findNamedAncestorOrSelf()

	// --------------------------------------------------------------------------------------------------------------

	/**
	 * true if node lies below ancestor (not the same node)
	 */
	public static boolean isDescendantOf(Node node, Node ancestor)
	{
		for(Node n=node.getParentNode();n!=null;n=n.getParentNode())
		{
			if(n==ancestor) return true;
		}
		return false;
	}// isDescendantOf()

	/**
	 * true if the node holds text that shows: with ignoreWhitespace, text of white space only does not count; with
	 * deep, the whole subtree is searched, else only the direct children
	 */
	public static boolean hasVisualContent(Node node, boolean ignoreWhitespace, boolean deep)
	{
		for(Node c=node.getFirstChild();c!=null;c=c.getNextSibling())
		{
			if(c.getNodeType()==Node.TEXT_NODE||c.getNodeType()==Node.CDATA_SECTION_NODE)
			{
				if(!ignoreWhitespace||c.getNodeValue().trim().length()>0) return true;
			}
			else if(deep&&hasVisualContent(c,ignoreWhitespace,true)) return true;
		}
		return false;
	}// hasVisualContent()

	// --------------------------------------------------------------------------------------------------------------

	/**
	 * the start and end events of a walk through the subtree in document order
	 */
	public static List<TraversalEvent> collectTraversalEvents(Node root, boolean includeRoot)
	{
		List<TraversalEvent> result=new ArrayList<TraversalEvent>();
		if(includeRoot) result.add(new TraversalEvent(root,true));
		for(Node c=root.getFirstChild();c!=null;c=c.getNextSibling())
			result.addAll(collectTraversalEvents(c,true));
		if(includeRoot) result.add(new TraversalEvent(root,false));
		return result;
	}// collectTraversalEvents()

	// --------------------------------------------------------------------------------------------------------------

	/**
	 * the location of the node as a path of names and positions, e.g. /doc[1]/par[2]/text()[1]
	 */
	public static String calcNodeLocationInfo(Node node)
	{
		if(node==null||node.getNodeType()==Node.DOCUMENT_NODE||node.getNodeType()==Node.DOCUMENT_FRAGMENT_NODE) return "";
		if(node.getNodeType()==Node.ATTRIBUTE_NODE)
			return calcNodeLocationInfo(((org.w3c.dom.Attr) node).getOwnerElement())+"/@"+node.getNodeName();
		String name=node.getNodeType()==Node.ELEMENT_NODE ? node.getNodeName() : node.getNodeType()==Node.TEXT_NODE ? "text()" : "node()";
		int pos=1;
		for(Node s=node.getPreviousSibling();s!=null;s=s.getPreviousSibling())
		{
			if(s.getNodeType()==node.getNodeType()&&s.getNodeName().equals(node.getNodeName())) pos++;
		}
		return calcNodeLocationInfo(node.getParentNode())+"/"+name+"["+pos+"]";
	}// calcNodeLocationInfo()

	// --------------------------------------------------------------------------------------------------------------
	// names and escaping

	/**
	 * turn the text into a valid XML name: characters that may not stand in a name become '_', and a name that
	 * can't start with its first character gets a leading '_'
	 */
	public static String makeValidXMLName(String text)
	{
		return makeName(text,true);
	}// makeValidXMLName()

	/**
	 * like makeValidXMLName, without colons (an ID is a NCName)
	 */
	public static String makeValidXML_ID(String text)
	{
		return makeName(text,false);
	}// makeValidXML_ID()

	static String makeName(String text, boolean colonAllowed)
	{
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<text.length();i++)
		{
			char c=text.charAt(i);
			boolean ok=Character.isLetterOrDigit(c)||c=='_'||c=='-'||c=='.'||(colonAllowed&&c==':');
			sb.append(ok ? c : '_');
		}
		if(sb.length()==0||!(Character.isLetter(sb.charAt(0))||sb.charAt(0)=='_'||(colonAllowed&&sb.charAt(0)==':')))
			sb.insert(0,'_');
		return sb.toString();
	}// makeName()

	/**
	 * escape text for element content
	 */
	public static String makePCDATA_XML(String text)
	{
		return text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
	}// makePCDATA_XML()

	/**
	 * escape text for an attribute value in either kind of quotes
	 */
	public static String makePCDATAAttr_XML(String text)
	{
		return makePCDATA_XML(text).replace("\"","&quot;").replace("'","&apos;");
	}// makePCDATAAttr_XML()

	// --------------------------------------------------------------------------------------------------------------
	// serialising

	/**
	 * write the node as XML, without XML declaration
	 */
	public static void serializeNode(Node node, boolean indent, Writer writer) throws Exception
	{
		Transformer t=TransformerFactory.newDefaultInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");
		t.setOutputProperty(OutputKeys.INDENT,indent ? "yes" : "no");
		t.transform(new DOMSource(node),new StreamResult(writer));
	}// serializeNode()

	/**
	 * the node as XML text (for messages); a node that can't be serialised gives its name
	 */
	public static String serializeNodeToString(Node node, boolean indent)
	{
		StringWriter sw=new StringWriter();
		try
		{
			serializeNode(node,indent,sw);
		}
		catch(Exception e)
		{
			return String.valueOf(node);
		}
		return sw.toString();
	}// serializeNodeToString()

	/**
	 * write the internal document as indented UTF-8 XML to the output and close it
	 */
	public static void serializeInternalDOM(Node document, OutputProxy output) throws Exception
	{
		Transformer t=TransformerFactory.newDefaultInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
		t.setOutputProperty(OutputKeys.INDENT,"yes");
		try
		{
			t.transform(new DOMSource(document),new StreamResult(output.getCharacterStream("UTF-8")));
		}
		finally
		{
			output.close();
		}
	}// serializeInternalDOM()

	// --------------------------------------------------------------------------------------------------------------
}// XMLTools
