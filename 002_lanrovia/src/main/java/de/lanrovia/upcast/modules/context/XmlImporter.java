/*
 * Parses an XML source file with SAX and builds the result into the pipeline's shared DOM state.
 * performAction resolves "SourceFile", creates a parsing configuration whose handler is an
 * XmlImportHandler, points entity and URI resolution at the pipeline catalogs, and copies SAX
 * features from the preferences. Validation is then forced off, and the parse runs. The handler
 * keeps a cursor node: startElement appends an element and moves into it, endElement moves back to
 * the parent, and text, CDATA, comments and processing instructions are appended at the cursor.
 * After a successful parse, the importer object is stored as a pipeline variable. Errors are
 * logged, and the pipeline continues.
 */
package de.lanrovia.upcast.modules.context;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.license.UpcastLicense.LicenseStatus;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.c.d.namespace.QualifiedName;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.app.AbstractComponent.ExecutionResult;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.Module.ClientType;
import de.lanrovia.upcast.modules.editor.XmlImportPanel;
import de.lanrovia.upcast.upl.compile.UPLRunner;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;

import java.awt.Frame;
import java.util.List;

import javax.swing.JComponent;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class XmlImporter extends Module implements de.lanrovia.upcast.modules.impl.ImportModule
{

    public XmlImporter(Pipeline pipe)
    {
        super(pipe);
    }

    public XmlImporter()
    {
        super();
    }

    @Override
    public int getVersion()
    {
        return 256;
    }

    @Override
    public String getDisplayedComponentClassName()
    {
        return "XML Importer";
    }

    @Override
    public String getModuleUIShorthand()
    {
        return "XMLI";
    }

    @Override
    public String getInternalComponentClassName()
    {
        return "xmlimport";
    }

    // method for running the module
    @Override
    protected ExecutionResult performAction()
    {
        // A null proxy means the "SourceFile" expression could not be resolved to an input.
        InputProxy dasteiProxy = this.toInputProxy(this.getParameterObjectResolve("SourceFile", null));

        if (dasteiProxy == null)
        {
            this.issueError("cannot resolve the SourceFile expression >" + this.getParameterObject("SourceFile", "[not specified]")
                            + "<.");
            // Returns before any configuration or parsing happens, so the pipeline document is
            // left untouched.
            return ExecutionResult.CONTINUE;
        }

        try
        {
            XMLProcessingConfiguration localConfig = new XMLProcessingConfiguration();

            // Building the handler here already calls initDocument on the pipeline state, before
            // any SAX event arrives.
            localConfig.setImplementedHandlers(new XmlImporter.XmlImportHandler(this));

            // The pipeline catalogs resolve both external entities and URIs referenced during the
            // parse.
            localConfig.setEntityResolver(this.getPipeline().getCatalogs());
            localConfig.setUriResolver(this.getPipeline().getCatalogs());

            // read the features from the preferences, copy them to the local configuration
            List features = this.getPreferences().findPreferences("http://");

            for (int i = 0; i < features.size(); i++)
            {
                String fqn = features.get(i).toString();
                // the feature URI follows the last '\u00a7' in the preference key
                String featureUri = fqn.substring(fqn.lastIndexOf(167) + 1);
                // The stored value is parsed with Boolean: "true" in any case enables the feature,
                // any other text disables it, and a missing value defaults to "true".
                localConfig.setFeature(featureUri, new Boolean(this.getParameterString(fqn, "true")));
            }

            // Set after the loop, so a validation preference is always overridden to off.
            localConfig.setFeature("http://xml.org/sax/features/validation", Boolean.FALSE);

            // This call drives every handler callback below; an exception thrown inside a callback
            // ends the parse and lands in the catch blocks.
            XMLTools.parseSAX(localConfig, dasteiProxy);

            // Reached only when parsing succeeded; the variable holds the importer object from
            // UPLRunner for later pipeline steps.
            this.setPipelineVariable("rtfimport:ImporterObject", UPLRunner.getOrCreateImporter(this));

        }
        catch (UpcastException ue)
        {
            ue.flushToLogger(this.getLogger());
        }
        catch (Exception e)
        {
            // Any non-Upcast exception, including the SAXException wrapper from startElement, is
            // reported with the exception as its argument.
            this.issueMessage(- 1, new Object[] {e});
        }
        finally
        {
            // The source proxy is closed on every path once it has been resolved.
            dasteiProxy.close();
        }
        return ExecutionResult.CONTINUE;
    }

    /**
     * SAX content and lexical handler that turns parse events into nodes built by the pipeline's
     * DomHelper.
     */
    private class XmlImportHandler extends DefaultHandler2
    {
        /**
         * Supplied by the parser through setDocumentLocator.
         */
        private Locator locator;

        XmlImporter xmlImporter;

        DomHelper builder = null;
        /**
         * Cursor for where new nodes are appended; it starts at the document node and always
         * points at the innermost open element.
         */
        Node currentNode = null;
        /**
         * True between startCDATA and endCDATA; it decides whether characters become CDATA or text
         * nodes.
         */
        boolean inCdata = false;

        public XmlImportHandler(XmlImporter importer) throws Exception
        {
            this.xmlImporter = importer;
            this.builder = importer.getPipeline().getPipelineState();
            // initDocument has to come before getDocument, so the cursor starts at the freshly
            // initialised document.
            this.builder.initDocument();
            this.currentNode = this.builder.getDocument();
        }

        //-- Document Handler
        @Override
        public void setDocumentLocator(Locator l)
        {
            this.locator = l;
        }

        //-- SAX Extension handler
        //-- CONTENT HANDLER
        @Override
        public void startElement(String uri, String localname, String qname, Attributes attributes) throws SAXException
        {
            try
            {

                // The namespace URI and local name are resolved against the builder's namespace
                // context from the SAX uri, qname and localname, and the element is created from
                // that result.
                QualifiedName qName = new QualifiedName(this.builder.getNamespaceContext(),
                                                        uri, qname, localname);
                Node newChild = this.builder.createElement(qName.getNamespaceUri(), qName.getLocalName());

                // appendChild returns the appended node, so the cursor moves into the new element
                // and following content nests inside it.
                this.currentNode = this.currentNode.appendChild(newChild);
                Element element = (Element) this.currentNode;

                // Each attribute's name is resolved the same way as the element name before its
                // value is set through the builder.
                for (int i = 0; i < attributes.getLength(); i++)
                {
                    QualifiedName attrQName = new QualifiedName(this.builder.getNamespaceContext(), attributes
                                                                .getURI(i), attributes.getQName(i), attributes.getLocalName(i));
                    String temp = attributes.getValue(i);

                    this.builder.setAttribute(element, attrQName.getNamespaceUri(), attrQName.getLocalName(), temp);
                }
            }
            catch (Exception e)
            {
                // Wrapping in SAXException lets the failure pass through the SAX interface and
                // abort the parse.
                throw new SAXException(e);
            }
        }

        @Override
        public void endElement(String uri, String localname, String qname) throws SAXException
        {
            // Moves the cursor back up one level; this matches startElement only because SAX
            // delivers start and end events in nested order.
            this.currentNode = this.currentNode.getParentNode();
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
        {
            // The parameter is read on each call and defaults to true, so ignorable whitespace is
            // kept only when "DiscardIgnorableWhitespace" resolves to false.
            if (! this.xmlImporter.getParameterBooleanResolve("DiscardIgnorableWhitespace", true))
            {
                this.currentNode.appendChild(this.builder.createTextNode(new String(ch, start, length).toString().intern()));
            }
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException
        {
            this.currentNode.appendChild(this.builder.createProcessingInstruction(target, data));
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            if (! this.inCdata)
            {
                // A parser may deliver one run of text in several calls; each call appends its own
                // node here, and adjacent nodes are not merged.
                this.currentNode.appendChild(this.builder.createTextNode(new String(ch, start, length).toString().intern()));
            }
            else
            {
                // Inside a CDATA section, the characters become a CDATA node, which keeps the
                // section in the built tree.
                this.currentNode.appendChild(this.builder.createCDataNode(new String(ch, start, length).toString().intern()));
            }
        }

        //-- LEXICAL HANDLER
        @Override
        public void startEntity(String name) throws SAXException
        {
            // currently not used.
        }

        @Override
        public void endEntity(String name) throws SAXException
        {
            // currently not used
        }

        @Override
        public void comment(char[] ch, int start, int length) throws SAXException
        {
            // Comments are kept as comment nodes at the cursor position.
            this.currentNode.appendChild(this.builder.createComment(new String(ch, start, length).toString().intern()));
        }

        @Override
        public void startCDATA() throws SAXException
        {
            this.inCdata = true;
        }

        @Override
        public void endCDATA() throws SAXException
        {
            this.inCdata = false;
        }
    }

    // BEGIN UI-Stuff

    // This method should initialize any parameters expected
    @Override
    public void initializeConfiguration()
    {
        super.initializeConfiguration();
        // The only thing to store is the filename
        this.setParameter("SourceFile", "");
    }

    private XmlImportPanel editorUI = null;

    @Override
    public JComponent getEditorUI(Frame parent)
    {
        // Created lazily on first request and reused afterwards; the load and save methods below
        // use this field directly.
        if (this.editorUI == null)
            this.editorUI = new XmlImportPanel(parent, this);
        return this.editorUI;
    }

    // This method should make sure that the component's parameter settings
    // are consistent with the visible UI components
    @Override
    public void readCurrentUIValues()
    {
        super.readCurrentUIValues();
        this.editorUI.loadSettings();
    }

    // This method should make sure that the visible UI components take
    // over the values from the component parameter
    @Override
    public void storeCurrentUIValues()
    {
        super.storeCurrentUIValues();
        this.editorUI.saveSettings();
    }

    @Override
    public LicenseStatus getLicensingState(UpcastLicense license, ClientType clientType)
    {
        // Reports full licensing whatever license and client type are passed.
        return LicenseStatus.FullyLicensed;
    }
}
