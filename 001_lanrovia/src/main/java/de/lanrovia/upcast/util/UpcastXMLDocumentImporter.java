/*
 * Builds the DOM of an UpcastDocument from a well-formed XML input by SAX parsing. The constructor
 * routes each importer parameter into a flag, the external subset location or a parser feature.
 * performImport sets an external subset override on the pipeline's shared CatalogEntityResolver,
 * parses with the SAXImporter handler and then puts the resolver's previous override back.
 * SAXImporter keeps a current node as its insertion point and can record tag source positions as
 * attributes. It also reads a special internal "text" element whose node-id is attached to the
 * text node that comes next.
 */
package de.lanrovia.upcast.util;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.upl.compile.UPLRunner;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;
import de.lanrovia.util.markup.CatalogEntityResolver;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Imports a wellformed XML document into Upcast.
 */
public class UpcastXMLDocumentImporter extends UpcastDocumentImporter
{
    /**
     * Read by performImport and closed in its finally block, whether the parse succeeds or fails.
     */
    private InputProxy infile = null;
    /**
     * Starts as the static logger; the constructor replaces it with the pipeline's logger when a
     * pipeline is available.
     */
    private LogSource logger = StaticLogger.getLogger();
    
    private boolean discardIgnorableWhitespace = false;
    private boolean attachLocatorInfo = false;
    /**
     * An empty value clears any override for the parse; a leading "!" requests a forced override
     * and is stripped before use.
     */
    private String externalSubsetLocation = "";
    
    /**
     * Holds only keys with an http scheme prefix; each one is handed to the parser configuration
     * as a feature before parsing.
     */
    private Map<String, Object> parserFeatures = new HashMap<String, Object>();
    
    public UpcastXMLDocumentImporter(InputProxy infile, UpcastDocument doc, Map<String, Object> parameters)
    {
        super(doc);
        this.infile = infile;
        parserFeatures.clear();
        // Each entry goes through setImporterParameter, so unknown keys without the prefix are
        // dropped without any message.
        for (String p : parameters.keySet())
            setImporterParameter(p, parameters.get(p));
        
        // Checked after super(doc), which supplies the pipeline; with no pipeline the static
        // logger stays in use.
        if (getPipeline() != null)
            logger = getPipeline().getLogger();
    }
    
    public void setImporterParameter(String key, Object value)
    {
        // A null key or null value throws NullPointerException here. Boolean.valueOf is true only
        // for "true" in any case, so "yes" or "1" yields false.
        switch (key)
        {
            case "DiscardIgnorableWhitespace":
                setDiscardIgnorableWhitespace(Boolean.valueOf(value.toString()));
                break;
            case "AttachLocatorInfo":
                setAttachLocatorInfo(Boolean.valueOf(value.toString()));
                break;
            case "ExternalSubsetLocation":
                setExternalSubsetLocation(value.toString());
                break;
            default:
                // A prefixed key is stored even if it is the validation feature, but performImport
                // sets that one to false after all stored features are applied.
                if (key.startsWith("http://"))
                    parserFeatures.put(key, value);
                break;
        }
    }

    protected boolean isDiscardIgnorableWhitespace()
    {
        return discardIgnorableWhitespace;
    }

    protected void setDiscardIgnorableWhitespace(boolean discardIgnorableWhitespace)
    {
        this.discardIgnorableWhitespace = discardIgnorableWhitespace;
    }

    protected boolean isAttachLocatorInfo()
    {
        return attachLocatorInfo;
    }

    protected void setAttachLocatorInfo(boolean attachLocatorInfo)
    {
        this.attachLocatorInfo = attachLocatorInfo;
    }

    protected String getExternalSubsetLocation()
    {
        return externalSubsetLocation;
    }

    protected void setExternalSubsetLocation(String externalSubsetLocation)
    {
        this.externalSubsetLocation = externalSubsetLocation;
    }

    @Override
    protected void performImport()
    {
        // The override is state on the resolver that the pipeline shares, so the lock keeps
        // concurrent imports from seeing each other's override between setting it and restoring
        // it.
        synchronized (getPipeline().getResolver())
        {
            try 
            { 
                XMLProcessingConfiguration config = new XMLProcessingConfiguration();
                Object varres = null;
                boolean force = false;
                InputProxy saveTargetProxy;
                String targetExternalSubset = getExternalSubsetLocation();
                // Example: "!dtd/book.dtd" gives bForceOverride true and a location of
                // "dtd/book.dtd"; "dtd/book.dtd" gives false and the same location.
                boolean bForceOverride = targetExternalSubset.startsWith("!");
                if (bForceOverride)
                    targetExternalSubset = targetExternalSubset.substring(1);
                
                // With no location, any override is cleared for this parse. The force flag is read
                // first, so the later restore passes it back.
                if (targetExternalSubset.equals(""))
                {
                    force = ((CatalogEntityResolver) getPipeline().getResolver()).isExternalSubsetEnabled();
                    saveTargetProxy = ((CatalogEntityResolver) getPipeline().getResolver()).setExternalSubsetOverride(null, false); 
                }
                else
                {
                    force = ((CatalogEntityResolver) getPipeline().getResolver()).isExternalSubsetEnabled();
                    // The returned value is the resolver's previous override, kept so the finally
                    // block can restore it together with the enabled state read just before.
                    saveTargetProxy = ((CatalogEntityResolver) getPipeline().getResolver()).setExternalSubsetOverride(new InputProxy(targetExternalSubset), bForceOverride);
                }
                
                // The inner try/finally restores the resolver even when parsing throws; the outer
                // catches then log the failure.
                try
                {
                // The SAXImporter constructor creates a fresh DOM in the document and may throw;
                // that exception reaches the generic catch below.
                config.setImplementedHandlers(new SAXImporter(getDoc(), isAttachLocatorInfo()));
                config.setEntityResolver(getPipeline().getResolver());
                config.setUriResolver(getPipeline().getResolver());

                // User features go in first so that the fixed validation setting after the loop
                // always wins over a user value for the same key.
                for (String p : parserFeatures.keySet())
                    config.setFeature(p, parserFeatures.get(p));

                config.setFeature("http://xml.org/sax/features/validation", Boolean.FALSE);
                
                // Drives the SAXImporter callbacks, which fill the document's DOM.
                XMLTools.parseSAX(config, infile);
                
                // Reached only after a parse without exceptions; a failed parse leaves this
                // pipeline variable unset.
                getPipeline().setPipelineVariable("rtfimport:ImporterObject", UPLRunner.getOrCreateImporter(getPipeline()));
                
                }
                finally
                {
                ((CatalogEntityResolver) getPipeline().getResolver()).setExternalSubsetOverride(saveTargetProxy, force);                            
                }
            }
            catch (UpcastException ude)
            {
                // Upcast exceptions go to getLogger(), while the generic catch below writes to the
                // logger field.
                ude.flushToLogger(getLogger());
            }
            catch(Exception e) 
            { 
                logger.message(-1, new Object[]{e});
            }
            finally
            {
                infile.close();
            }
        }        
    }
    
    /**
     * curNode is the insertion point: startElement moves down into each new element and endElement
     * moves back to its parent. prevLocLine and prevLocColumn hold where the previous event ended,
     * so each tag's span runs from there to the locator's current position.
     */
    private class SAXImporter extends DefaultHandler2
    {
        private Locator loc = null;
        UpcastDocument udoc = null;
        Node curNode = null;            
        boolean inCDATA = false;
        String savedNodeIdFromTextElement = null;
        private boolean attachLocatorInfo = false;
        /**
         * Copied from the importer when the handler is created, so later changes to the importer
         * do not affect a running parse.
         */
        private boolean discardIgnorableWhitespace = isDiscardIgnorableWhitespace();
        
        
        
        int prevLocLine = 0;
        int prevLocColumn = 0;
        
        public SAXImporter(UpcastDocument _udoc, boolean _attachLocatorInfo) throws Exception
        {
            udoc = _udoc;
            // Must run before getDOMDoc, so that the insertion point starts at the new document
            // node.
            udoc.createDocument();
            
            curNode = udoc.getDOMDoc();
            attachLocatorInfo = _attachLocatorInfo;
        }
        
        public void setDocumentLocator(Locator _loc) 
        { 
            loc = _loc;
        } 
         
        public void endDocument() throws SAXException 
        {
            super.endDocument();
            
            if (loc != null && attachLocatorInfo)
            {
                prevLocLine = loc.getLineNumber();
                prevLocColumn = loc.getColumnNumber();
            }
        }
                
        public void startDocument() throws SAXException
        {
            super.startDocument();
            
            if (loc != null && attachLocatorInfo)
            {
                prevLocLine = loc.getLineNumber();
                prevLocColumn = loc.getColumnNumber();
            }
        }

        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
        {
            try
            {   
                QualifiedName qname = new QualifiedName(udoc.getNamespaceManager(), namespaceURI, qName, localName);
                // The internal text element never enters the DOM. Only its node-id attribute is
                // kept; any other attribute is logged and dropped, and its content lands in the
                // current parent through characters().
                if (qname.getNamespaceURI() != null && qname.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-internal") && qname.getLocalName().equals("text"))
                {
                    // This is an element from the new Upcast internal processing elements format.
                    for (int i = 0; i < atts.getLength(); i++)
                    {
                        // We support only attribute 'node-id':
                        QualifiedName aName = new QualifiedName(udoc.getNamespaceManager(), atts.getURI(i), atts.getQName(i), atts.getLocalName(i));
                        String aValue = atts.getValue(i);
                        if (aName.getNamespaceURI() != null && aName.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-internal") && aName.getLocalName().equals("node-id"))
                        {
                            // If several node-id attributes occur, the last one wins.
                            savedNodeIdFromTextElement = aValue;
                        }
                        else
                        {
                            getLogger().message(-226, aName.getQName(), aValue); 
                        }
                    }
                    // Got all info, it gets applied later with characters()
                    return;
                }
                
                // Actual (default) behaviour:
                curNode = curNode.appendChild(udoc.createElementNS(qname.getNamespaceURI(), qname.getLocalName()));
                // appendChild returns the newly created element, which has just become curNode, so
                // the cast holds.
                Element tempe = (Element)curNode;
                for (int i = 0; i < atts.getLength(); i++)
                {
                    QualifiedName aName = new QualifiedName(udoc.getNamespaceManager(), atts.getURI(i), atts.getQName(i), atts.getLocalName(i));
                    String aValue = atts.getValue(i);
                    udoc.setAttributeNS(tempe, aName.getNamespaceURI(), aName.getLocalName(), aValue);
                }
                
                if (loc != null && attachLocatorInfo)
                {
                    // Record the start tag position as 'upcast:starttag-...' attributes.
                    udoc.setUpcastAttribute(tempe, "starttag-start-line", prevLocLine + "");
                    udoc.setUpcastAttribute(tempe, "starttag-start-col", prevLocColumn + "");
                    udoc.setUpcastAttribute(tempe, "starttag-end-line", loc.getLineNumber() + "");
                    udoc.setUpcastAttribute(tempe, "starttag-end-col", loc.getColumnNumber() + "");
  
                    prevLocLine = loc.getLineNumber();
                    prevLocColumn = loc.getColumnNumber();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                throw new SAXException(e);
            }
        }
        
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException
        {
            QualifiedName qname = new QualifiedName(udoc.getNamespaceManager(), namespaceURI, qName, localName);
            // Returns before ascending because startElement never descended for this element, so
            // curNode stays on the real parent.
            if (qname.getNamespaceURI() != null && qname.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-internal") && qname.getLocalName().equals("text"))
            {
                // Got all info in startElement()
                return;
                
            }
            
            if (loc != null && attachLocatorInfo)
            {
                // Record the end tag position as 'upcast:endtag-...' attributes.
                udoc.setUpcastAttribute((Element)curNode, "endtag-start-line", prevLocLine + "");
                udoc.setUpcastAttribute((Element)curNode, "endtag-start-col", prevLocColumn + "");
                udoc.setUpcastAttribute((Element)curNode, "endtag-end-line", loc.getLineNumber() + "");
                udoc.setUpcastAttribute((Element)curNode, "endtag-end-col", loc.getColumnNumber() + "");
                
                prevLocLine = loc.getLineNumber();
                prevLocColumn = loc.getColumnNumber();
            }
            
            // Moves the insertion point back to the parent once the element's content is done.
            curNode = curNode.getParentNode();
        }

        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
        {
            // Parsers report this event only when a DTD marks the content as element-only. Unlike
            // characters(), the text is never merged into a previous text node.
            if (!discardIgnorableWhitespace)
                curNode.appendChild(udoc.createTextNode(new String(ch, start, length).toString().intern()));
            
            // Position tracking here and in the events below runs even when attachLocatorInfo is
            // false; the values are only written out when it is true.
            if (loc != null)
            {
                prevLocLine = loc.getLineNumber();
                prevLocColumn = loc.getColumnNumber();
            }
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException
        {
            curNode.appendChild(udoc.createProcessingInstruction(target, data));
            if (loc != null)
            {
                prevLocLine = loc.getLineNumber();
                prevLocColumn = loc.getColumnNumber();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            Node n = null;
            // With a node-id pending, a new node is always created rather than merged, so the id
            // sits on a node that starts with this chunk.
            if (savedNodeIdFromTextElement != null && savedNodeIdFromTextElement.trim().length() != 0)
            {
                if (!inCDATA) 
                {
                    curNode.appendChild(n = udoc.createTextNode(new String(ch, start, length).toString().intern())); 
                }
                else 
                {
                    curNode.appendChild(n = udoc.createCDATASection(new String(ch, start, length).toString().intern())); 
                }
            }
            else if (!inCDATA) 
            {
                // SAX may split one run of text across several calls; merging keeps it in one
                // node, for example "a" then "b" becomes a single text node "ab".
                if (curNode.getLastChild() != null && curNode.getLastChild().getNodeType() == Node.TEXT_NODE)
                    ((Text)(n = curNode.getLastChild())).appendData(new String(ch, start, length).toString().intern()); 
                else 
                    curNode.appendChild(n = udoc.createTextNode(new String(ch, start, length).toString().intern())); 
            } 
            else 
            {
                // The same merging for CDATA content, done only when the last child is already a
                // CDATA section.
                if (curNode.getLastChild() != null && curNode.getLastChild().getNodeType() == Node.CDATA_SECTION_NODE)
                    ((CDATASection)(n = curNode.getLastChild())).appendData(new String(ch, start, length).toString().intern()); 
                else
                    curNode.appendChild(n = udoc.createCDATASection(new String(ch, start, length).toString().intern())); 
            }
            
            // The id applies only to the first chunk after the internal element. It is cleared
            // right away, so later chunks take the merge branch and join that same node while it
            // is still the last child.
            if (savedNodeIdFromTextElement != null && savedNodeIdFromTextElement.trim().length() > 0)
                UpcastDocument.prepopulateNodeId(n, savedNodeIdFromTextElement);
            savedNodeIdFromTextElement = null;
            
            if (loc != null)
            {
                prevLocLine = loc.getLineNumber();
                prevLocColumn = loc.getColumnNumber();
            }
        }
        
        @Override
        public void comment(char[] ch, int start, int length) throws SAXException
        {
            curNode.appendChild(udoc.createComment(new String(ch, start, length).toString().intern()));
            if (loc != null)
            {
                prevLocLine = loc.getLineNumber();
                prevLocColumn = loc.getColumnNumber();
            }
        }

        public void startCDATA()
        {
            // The flag makes characters() create CDATA sections instead of text nodes until
            // endCDATA.
            inCDATA = true;
            if (loc != null)
            {
                prevLocLine = loc.getLineNumber();
                prevLocColumn = loc.getColumnNumber();
            }
        }

        public void endCDATA()
        {
            inCDATA = false;
            if (loc != null)
            {
                prevLocLine = loc.getLineNumber();
                prevLocColumn = loc.getColumnNumber();
            }
        }
        
        /**
         * The entity events add nothing to the DOM; they only move the position at which the next
         * tag's span starts.
         */
        @Override
        public void startEntity(String name) throws SAXException
        {
            super.startEntity(name);
            if (loc != null)
            {
                prevLocLine = loc.getLineNumber();
                prevLocColumn = loc.getColumnNumber();
            }
        }

        @Override
        public void endEntity(String name) throws SAXException
        {
            super.endEntity(name);
            if (loc != null)
            {
                prevLocLine = loc.getLineNumber();
                prevLocColumn = loc.getColumnNumber();
            }
        }

        @Override
        public void skippedEntity(String name) throws SAXException
        {
            super.skippedEntity(name);
            if (loc != null)
            {
                prevLocLine = loc.getLineNumber();
                prevLocColumn = loc.getColumnNumber();
            }
        }

        @Override
        public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException
        {
            super.unparsedEntityDecl(name, publicId, systemId, notationName);
            if (loc != null)
            {
                prevLocLine = loc.getLineNumber();
                prevLocColumn = loc.getColumnNumber();
            }
        }
    }
}
