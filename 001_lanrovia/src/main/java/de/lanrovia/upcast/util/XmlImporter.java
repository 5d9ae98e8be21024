package de.lanrovia.upcast.util;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.upl.util.UPLRunner;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class XmlImporter extends AbstractImporter {

        private InputProxy input = null;
        /**
         * The constructor replaces this with the document's own logger whenever a document is
         * given.
         */
        private LogSource logger = StaticLogger.getLogger();

        private boolean discardIgnorableWhitespace = false;
        private boolean attachLocatorInfo = false;
        /**
         * An empty string means no external subset. importDocument strips a leading "!" and treats
         * it as the override flag.
         */
        private String externalSubsetLocation = "";

        /**
         * Filled by setProperty and copied into the parser configuration by importDocument, where
         * validation is then forced off regardless of what was collected.
         */
        @SuppressWarnings("unused")
        private Map<String, Object> features = new HashMap<String, Object>();

        /**
         * Create a new Importer object that takes the input sequence and stores its contents in
         * the given UpCast document.
         *
         * @param inputProxy the input to import
         * @param uPDocument the document receiving the imported contents
         * @param properties the import properties
         */
        public XmlImporter(InputProxy inputProxy,
                                      UpcastDocument uPDocument,
                                      Map<String, Object> properties) {
                super(uPDocument);
                input = inputProxy;
                features.clear();

                Iterator<String> iterator = properties.keySet().iterator();
                while (iterator.hasNext()) {
                        String key = (String) iterator.next();

                        this.setProperty(key, properties.get(key));
                }

                // Without a document, the static logger stays in use.
                if (getDocument() != null) {
                        logger = getDocument().getLogger();
                }
        }

        /**
         * Boolean options are parsed from value.toString(), so any text other than "true" in any
         * letter case gives false; for example "yes" gives false and "TRUE" gives true. A null
         * value throws NullPointerException, and so does a null key in the string switch.
         */
        public void setProperty(String key, Object value) {

                switch (key) {
                        case "DiscardIgnorableWhitespace":
                                this.setDiscardIgnorableWhitespace(Boolean.valueOf(value.toString()).booleanValue());
                                break;
                        case "AttachLocatorInfo":
                                this.setAttachLocatorInfo(Boolean.valueOf(value.toString()).booleanValue());
                                break;
                        case "ExternalSubsetLocation":
                                this.setExternalSubsetLocation(value.toString());
                                break;
                        default:
                                if (key.startsWith("http://")) {
                                        features.put(key, value);

                                }
                                break;
                }
        }

        /**
         * DomBuildingHandler copies this flag when it is constructed, so it must be set before
         * importDocument builds the handler.
         */
        protected void setDiscardIgnorableWhitespace(boolean discardIgnorableWhitespace) {
                this.discardIgnorableWhitespace = discardIgnorableWhitespace;
        }

        protected boolean isAttachLocatorInfo() {
                return attachLocatorInfo;
        }

        protected void setAttachLocatorInfo(boolean attachLocatorInfo) {
                this.attachLocatorInfo = attachLocatorInfo;
        }

        protected String getExternalSubsetLocation() {
                return externalSubsetLocation;
        }

        protected void setExternalSubsetLocation(String externalSubsetLocation) {
                this.externalSubsetLocation = externalSubsetLocation;
        }

        @Override
        protected void importDocument() {
                // The lock is held because the external-subset swap below changes resolver state.
                // Imports that share a resolver therefore run one at a time, and each one sees
                // only its own subset.
                synchronized (this.getDocument().getResolver()) {
                        try {

                                XMLProcessingConfiguration parserConfig = new XMLProcessingConfiguration();

                                InputProxy contextSwitchToken = null;
                                // Holds the override flag read before the subset is replaced, so
                                // the later restore passes it back.
                                boolean nextContextResolveStrict = false;

                                // a leading "!" marks the external subset as overriding
                                String location = getExternalSubsetLocation();
                                // For example, "!dtd/base.dtd" gives location "dtd/base.dtd" with
                                // the override flag set, and "dtd/base.dtd" gives the same
                                // location without it. A lone "!" leaves an empty location and
                                // takes the null branch, where the flag is ignored.
                                boolean contextSwitchFlag = location.startsWith("!");
                                if (contextSwitchFlag) {
                                        location = location.substring(1);
                                }

                                // Both branches read the current override flag before calling
                                // replaceExternalSubset. The returned token and that flag are then
                                // passed back in the finally block to put the earlier state back.
                                if (location.equals("")) {
                                        nextContextResolveStrict = this.getDocument().getResolver().isExternalSubsetOverride();
                                        contextSwitchToken = this.getDocument().getResolver().replaceExternalSubset(null, false);
                                } else {
                                        nextContextResolveStrict = this.getDocument().getResolver().isExternalSubsetOverride();
                                        contextSwitchToken = this
                                                        .getDocument()
                                                        .getResolver()
                                                        .replaceExternalSubset(new InputProxy(location), contextSwitchFlag);
                                }

                                // The handler's constructor resets the target document, so any
                                // existing content is cleared before the parse begins.
                                parserConfig.setImplementedHandlers(new DomBuildingHandler(
                                                this.getTargetDocument(),
                                                isAttachLocatorInfo()));
                                // One resolver object serves both as the entity resolver and as
                                // the URI resolver.
                                parserConfig.setEntityResolver(this.getDocument().getResolver());
                                parserConfig.setUriResolver(this.getDocument().getResolver());
                                Iterator<String> it = this.features.keySet().iterator();

                                while (it.hasNext()) {
                                        String feature = (String) it.next();
                                        parserConfig.setFeature(feature, features.get(feature));
                                }

                                // This is set after the feature loop, so a validation feature
                                // supplied through the properties is always overridden to false.
                                parserConfig.setFeature("http://xml.org/sax/features/validation", Boolean.FALSE);

                                // The finally block restores the saved external subset and flag
                                // even when parsing throws, so the resolver never keeps this
                                // import's subset.
                                try {
                                        XMLTools.parseSAX(parserConfig, input);

                                        // Runs only after a successful parse and stores the
                                        // importer object under the "rtfimport:ImporterObject"
                                        // pipeline variable.
                                        this.getDocument().setPipelineVariable(
                                                        "rtfimport:ImporterObject",
                                                        UPLRunner.createImporterObject(getDocument()));
                                } finally {
                                        // restore the previous external subset
                                        this.getDocument().getResolver().replaceExternalSubset(contextSwitchToken, nextContextResolveStrict);
                                }
                        } catch (UpcastException ex) {
                                // UpcastExceptions go to the error logger and all other exceptions
                                // to logger. Neither is rethrown, so the caller sees no failure
                                // from importDocument.
                                ex.flushToLogger(this.getErrorLogger());
                        } catch (Exception ex) {
                                logger.message(-1, ex);
                        } finally {
                                // The input is closed on every path, including failures while the
                                // configuration is being set up.
                                input.close();
                        }
                }

        }

        /**
         * Builds DOM nodes beneath currentNode as SAX events arrive. Internal-namespace "text"
         * elements are not added to the tree: their node-id attribute is held in pendingNodeId and
         * attached to the text node made by the next characters call. lastLine and lastColumn hold
         * the locator position after the previous event, which serves as the start position of the
         * next tag.
         */
        private class DomBuildingHandler extends DefaultHandler2 {

                private Locator locator = null;

                UpcastDocument document = null;
                /**
                 * Cursor on the node that receives new children. startElement moves it down to the
                 * new element, and endElement moves it back to the parent.
                 */
                Node currentNode = null;

                /**
                 * Toggled by startCDATA and endCDATA, and decides whether characters builds CDATA
                 * sections or text nodes.
                 */
                boolean inCDATA = false;
                /**
                 * Set from a node-id attribute and cleared by the next characters call, whether or
                 * not that call used it.
                 */
                String pendingNodeId = null;

                private boolean trackLocation = false;
                @SuppressWarnings("unused")
                private boolean suppressWhitespace = discardIgnorableWhitespace;

                /**
                 * Refreshed after almost every event whenever a locator exists, but read only when
                 * trackLocation is on.
                 */
                int lastLine = 0;
                int lastColumn = 0;

                public DomBuildingHandler(UpcastDocument uPDocument, boolean trackLocation) throws Exception {
                        document = uPDocument;
                        // The document is reset before currentNode is taken, so parsing starts
                        // from an empty document node.
                        document.reset();
                        currentNode = document.getDocumentNode();
                        this.trackLocation = trackLocation;
                }

                public void setDocumentLocator(Locator locator) {
                        this.locator = locator;
                }

                public void endDocument() throws SAXException {
                        super.endDocument();

                        // startDocument and endDocument refresh the position only when tracking is
                        // on, unlike the other callbacks, which need just a locator.
                        if ((locator != null) && trackLocation) {
                                lastLine = locator.getLineNumber();
                                lastColumn = (locator.getColumnNumber());
                        }
                }

                public void startDocument() throws SAXException {
                        super.startDocument();

                        if ((locator != null) && trackLocation) {
                                lastLine = locator.getLineNumber();
                                lastColumn = (locator.getColumnNumber());
                        }
                }

                public void startElement(
                                String namespaceURI,
                                String localName,
                                String qName,
                                Attributes atts) throws SAXException {
                        try {
                                QualifiedName qualifiedName = (new QualifiedName(
                                                document.getNamespaceContext(),
                                                namespaceURI,
                                                qName,
                                                localName));

                                // internal text elements only carry the node id for the following text
                                if ((qualifiedName.getNamespaceURI() != null)
                                                && qualifiedName.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-internal")
                                                && (qualifiedName.getLocalName().equals("text"))) {

                                        // Attributes other than node-id are reported with message
                                        // -226 and then discarded. If node-id appears more than
                                        // once, the last value wins.
                                        for (int index = 0; index < atts.getLength(); index++) {
                                                QualifiedName attQName = new QualifiedName(
                                                                document.getNamespaceContext(),
                                                                atts.getURI(index),
                                                                atts.getQName(index),
                                                                atts.getLocalName(index));

                                                String attValue = atts.getValue(index);

                                                if ((attQName.getNamespaceURI() != null)
                                                                && attQName.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-internal")
                                                                && (attQName.getLocalName().equals("node-id"))) {

                                                        pendingNodeId = attValue;
                                                } else {
                                                        getErrorLogger().message(
                                                                        -226,
                                                                        new Object[] { attQName.getQualifiedName(), attValue});
                                                }
                                        }

                                        // Returns without moving currentNode, which stays balanced
                                        // because endElement also returns early for this element.
                                        return;
                                }

                                // appendChild returns the appended element, so this one step both
                                // inserts the element and moves the cursor down into it.
                                currentNode = currentNode.appendChild(document.createElement(
                                                qualifiedName.getNamespaceURI(),
                                                qualifiedName.getLocalName()));
                                Element inserted = ((Element) currentNode);

                                for (int index = 0; index < atts.getLength(); index++) {
                                        QualifiedName attQName = new QualifiedName(
                                                        document.getNamespaceContext(),
                                                        atts.getURI(index),
                                                        atts.getQName(index),
                                                        atts.getLocalName(index));

                                        String attValue = atts.getValue(index);

                                        document.addAttribute(
                                                        inserted,
                                                        attQName.getNamespaceURI(),
                                                        attQName.getLocalName(),
                                                        attValue);
                                }

                                if ((locator != null) && trackLocation) {
                                        document.addPlainAttribute(
                                                        inserted,
                                                        "starttag-start-line",
                                                        "" + lastLine);
                                        document.addPlainAttribute(
                                                        inserted,
                                                        "starttag-start-col",
                                                        "" + lastColumn);
                                        // for calculating end position, we do have to add the end of the element!
                                        document.addPlainAttribute(
                                                        inserted,
                                                        "starttag-end-line",
                                                        "" + locator.getLineNumber());
                                        document.addPlainAttribute(
                                                        inserted,
                                                        "starttag-end-col",
                                                        "" + locator.getColumnNumber());

                                        // This start tag's end becomes the start position of
                                        // whatever tag comes next.
                                        lastLine = locator.getLineNumber();
                                        lastColumn = (locator.getColumnNumber());
                                }
                        } catch (Exception ex) {
                                // Every failure is printed and wrapped in a SAXException, which
                                // ends the parse and reaches importDocument's generic catch.
                                ex.printStackTrace();
                                throw new SAXException(ex);
                        }
                }

                public void endElement(String namespaceURI, String localName, String qName)
                                throws SAXException {
                        QualifiedName qualifiedName = (new QualifiedName(
                                        document.getNamespaceContext(),
                                        namespaceURI,
                                        qName,
                                        localName));

                        // internal text elements were not added to the tree
                        if ((qualifiedName.getNamespaceURI() != null)
                                        && qualifiedName.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-internal")
                                        && (qualifiedName.getLocalName().equals("text"))) {

                                return;
                        }

                        // Here the start position is where the last child event ended, for example
                        // after the final text, and the end position is the locator's current
                        // position.
                        if ((locator != null) && trackLocation) {
                                document.addPlainAttribute(
                                                (Element) currentNode,
                                                "endtag-start-line",
                                                "" + lastLine);
                                document.addPlainAttribute(
                                                (Element) currentNode,
                                                "endtag-start-col",
                                                "" + lastColumn);
                                document.addPlainAttribute(
                                                (Element) currentNode,
                                                "endtag-end-line",
                                                "" + locator.getLineNumber());
                                document.addPlainAttribute(
                                                (Element) currentNode,
                                                "endtag-end-col",
                                                "" + locator.getColumnNumber());
                                lastLine = locator.getLineNumber();
                                lastColumn = (locator.getColumnNumber());

                        }

                        // Stepping back to the parent depends on start and end events being
                        // paired, which well-formed input gives and the matching skip of internal
                        // "text" elements keeps.
                        currentNode = currentNode.getParentNode();
                }

                /**
                 * The whitespace becomes a new text node unless DiscardIgnorableWhitespace was
                 * set. Unlike characters, it never merges into a preceding text node.
                 */
                public void ignorableWhitespace(char ch[], int start, int length) throws SAXException {
                        if (!suppressWhitespace) {
                                currentNode.appendChild(document.createText((new String(
                                        ch,
                                        start,
                                        length)).toString()
                                        .intern()));
                        }
                        // The position is refreshed whenever a locator exists, even with tracking
                        // off, because it is read only when tracking is on.
                        if (locator != null) {
                                lastLine = locator.getLineNumber();
                                lastColumn = (locator.getColumnNumber());
                        }
                }

                public void processingInstruction(String target, String data) throws SAXException {
                        currentNode.appendChild(document.createProcessingInstruction(target, data));
                        if (locator != null) {
                                lastLine = locator.getLineNumber();
                                lastColumn = (locator.getColumnNumber());
                        }
                }

                /**
                 * With a pending id, each chunk gets a fresh node so the id marks exactly that
                 * text. Otherwise the chunk is merged into a trailing node of the same kind,
                 * because parsers may split one run of text across calls. For example, "ab" then
                 * "cd" with no id gives one node "abcd". With an id before "cd", there are two
                 * nodes and the id is on "cd", and a later chunk without an id may still be
                 * appended to that marked node.
                 */
                public void characters(char ch[], int start, int length) throws SAXException {
                        Node textBuff = null;

                        // An id that is only whitespace counts as no id.
                        if ((pendingNodeId != null) && (pendingNodeId.trim().length() != 0)) {
                                if (!inCDATA) {
                                        // always create a new text node
                                        textBuff = document.createText((new String(
                                                ch,
                                                start,
                                                length)).toString()
                                                .intern());
                                        currentNode.appendChild(textBuff);
                                } else {
                                        // always create a new CDATA section
                                        textBuff = document.createCData((new String(
                                                ch,
                                                start,
                                                length)).toString()
                                                .intern());
                                        currentNode.appendChild(textBuff);
                                }
                        } else {
                                if (!inCDATA) {
                                        if ((currentNode.getLastChild() != null)
                                                        && (currentNode.getLastChild().getNodeType() == Node.TEXT_NODE)) {
                                                textBuff = currentNode.getLastChild();
                                                ((Text) textBuff).appendData((new String(
                                                        ch,
                                                        start,
                                                        length))
                                                        .toString()
                                                        .intern());
                                        } else {
                                                textBuff = document.createText((new String(
                                                        ch,
                                                        start,
                                                        length)).toString()
                                                        .intern());
                                                currentNode.appendChild(textBuff);
                                        }
                                } else {
                                        if ((currentNode.getLastChild() != null)
                                                        && (currentNode.getLastChild().getNodeType() == Node.CDATA_SECTION_NODE)) {
                                                textBuff = currentNode.getLastChild();
                                                ((CDATASection) textBuff).appendData((new String(
                                                        ch,
                                                        start,
                                                        length))
                                                        .toString()
                                                        .intern());
                                        } else {
                                                textBuff = document.createCData((new String(
                                                        ch,
                                                        start,
                                                        length)).toString()
                                                        .intern());
                                                currentNode.appendChild(textBuff);
                                        }
                                }
                        }

                        // To be able to set an unique identifier for text node segments marked
                        // with this ID. This is only possible if the segement only consists
                        // of the contents of this single text node.
                        if ((pendingNodeId != null) && (pendingNodeId.trim().length() > 0)) {
                                // Only a non-blank pending id is attached, and always to the node
                                // this call just created.
                                de.lanrovia.upcast.core.UpcastDocument.setNodeId(textBuff, pendingNodeId);
                        }
                        // the id is only valid for the text directly following the
                        // internal text element
                        pendingNodeId = null;

                        if (locator != null) {
                                lastLine = locator.getLineNumber();
                                lastColumn = (locator.getColumnNumber());
                        }

                }

                // org.xml.sax.ext.LexicalHandler
                public void comment(char ch[], int start, int length) throws SAXException {
                        // Each comment becomes its own node and is never merged with a neighbour.
                        currentNode.appendChild(document.createComment((new String(
                                ch,
                                start,
                                length)).toString()
                                .intern()));
                        if (locator != null) {
                                lastLine = locator.getLineNumber();
                                lastColumn = (locator.getColumnNumber());
                        }
                }

                public void startCDATA() throws SAXException {
                        // Only the flag changes here; the CDATA section node itself is created by
                        // the next characters call.
                        inCDATA = true;
                        if (locator != null) {
                                lastLine = locator.getLineNumber();
                                lastColumn = (locator.getColumnNumber());
                        }
                }

                public void endCDATA() throws SAXException {
                        inCDATA = false;
                        if (locator != null) {
                                lastLine = locator.getLineNumber();
                                lastColumn = (locator.getColumnNumber());
                        }
                }

                public void startEntity(String name) throws SAXException {
                        // Entity events only delegate to the default handler and refresh the last
                        // position, so the next tag's start position falls after the entity
                        // boundary.
                        super.startEntity(name);
                        if (locator != null) {
                                lastLine = locator.getLineNumber();
                                lastColumn = (locator.getColumnNumber());
                        }
                }

                public void endEntity(String name) throws SAXException {
                        super.endEntity(name);
                        if (locator != null) {
                                lastLine = locator.getLineNumber();
                                lastColumn = (locator.getColumnNumber());
                        }
                }

                public void skippedEntity(String name) throws SAXException {
                        super.skippedEntity(name);
                        if (locator != null) {
                                lastLine = locator.getLineNumber();
                                lastColumn = (locator.getColumnNumber());
                        }
                }

                public void unparsedEntityDecl(
                                String name,
                                String publicId,
                                String systemId,
                                String notationName) throws SAXException {
                        // Like the other events, this only delegates and refreshes the position;
                        // nothing is added to the tree.
                        super.unparsedEntityDecl(
                                        name,
                                        publicId,
                                        systemId,
                                        notationName);
                        if (locator != null) {
                                lastLine = locator.getLineNumber();
                                lastColumn = (locator.getColumnNumber());
                        }
                }

        }

}
