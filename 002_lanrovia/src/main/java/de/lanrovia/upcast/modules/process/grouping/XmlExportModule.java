/*
 * Serializes generated markup events to an XML file through a PreservingSerializer. performAction
 * resolves the destination file and folders, opens a buffered writer, loads the Unicode
 * translation map, output resolution and CSS units map, pushes the pipeline's licensing state, and
 * then hands control to the superclass. The protected callbacks write through the serializer that
 * startDocument builds on that writer, so the writer must be open before startDocument runs.
 * Character data goes through the Unicode translator, and first through a character scrambler
 * whenever the top of the licensing stack is not fully licensed. Errors reported through the
 * ErrorListener methods go to the logger.
 */
package de.lanrovia.upcast.modules.process.grouping;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.modules.editor.OutputOptionsPanel;
import de.lanrovia.upcast.util.CharExchanger;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.markup.PreservingSerializer;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.style.CSSUnitsMap;
import de.lanrovia.util.sys.HostProperties;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.GregorianCalendar;
import java.util.Stack;

import javax.swing.JComponent;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.apache.xml.serialize.OutputFormat;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class XmlExportModule extends AbstractSaxGenerator implements ErrorListener {
    private String destinationFolder = "";
    private String imageDestinationFolder = "";
    private Writer outputWriter = null;
    private PreservingSerializer xmlSerializer = null;
    private Stack flagStack = new Stack();
    /**
     * Replaces each code point of character data whenever the current licensing state is not
     * FullyLicensed.
     */
    private CharExchanger characterTranslator = new CharExchanger(1056598161L,135.0);
    /**
     * The top entry decides whether characters() scrambles text. performAction pushes the
     * pipeline's state, and style elements of the internal namespace push FullyLicensed for the
     * span of their content.
     */
    private Stack<UpcastLicense.LicenseStatus> licensingStack = new Stack<UpcastLicense.LicenseStatus>();
    
    public XmlExportModule(Pipeline pipeline) {
        super(pipeline);
    }
    
    public XmlExportModule() {
    }
    
    /**
     * Returns the image destination folder resolved in performAction; it is empty before the first
     * run.
     */
    protected String getDestDir() {
        return imageDestinationFolder;
    }
    
    protected String getBaseDir() {
        return destinationFolder;
    }
    
    public AbstractComponent.ExecutionResult performAction() {
        AbstractComponent.ExecutionResult result = AbstractComponent.ExecutionResult.CONTINUE;
        // The destination defaults to out.xml when the DestinationFile parameter is not set.
        OutputProxy outputProxy = this.toOutputProxy(this.getParameterObjectResolve("DestinationFile","out.xml"));
        // The label used in messages is the local path when the system id is non-empty and
        // "(streamed data)" otherwise; the condition reduces to non-null and non-empty.
        String destinationFileName = outputProxy.getSystemId() != null && (outputProxy.getSystemId()==null || !outputProxy.getSystemId().equals("")) ? new DiskFile(outputProxy.getSystemId()).toLocalPathString() : "(streamed data)";
        try {
            // For a file destination the folder is the file's own directory. For streamed output
            // it is the directory part of the DestinationFolder parameter, which defaults to the
            // current directory.
            destinationFolder = outputProxy.getSystemId() != null && (outputProxy.getSystemId()==null || !outputProxy.getSystemId().equals("")) ? new DiskFile(outputProxy.getSystemId()).getPathOnly().toLocalPathString() : new DiskFile(this.getParameterStringResolve("DestinationFolder",HostProperties.getCurrentDir())).getPathOnly().toLocalPathString();
            new DiskFile(destinationFolder,true).ensurePath();
            // The folder is created if needed and written back as a URL string, so later parameter
            // lookups see the resolved value.
            this.setParameter("DestinationFolder",new DiskFile(destinationFolder,true).toURLString());
            // A blank ImageDestinationFolder is removed so that the lookup below falls back to the
            // destination folder.
            if (this.getParameterString("ImageDestinationFolder","").trim().length() == 0)
                this.removeParameter("ImageDestinationFolder");
            imageDestinationFolder = this.getParameterStringResolve("ImageDestinationFolder",destinationFolder);
            // The writer buffers 0x40000 (262144) characters and encodes with OutputEncoding,
            // which defaults to UTF-8.
            outputWriter = new BufferedWriter(new OutputStreamWriter(outputProxy.getByteStream(true),this.getParameterString("OutputEncoding","UTF-8")),0x40000);
            this.issueInfo("exporting to " + destinationFileName);
            this.reportProgress("processing...");
            // Progress is measured against the pipeline's state counter.
            this.getProgressMeter().setSubMax(this.getPipeline().getStateCounter());
            this.getUnicodeTranslator().loadMap(this.getParameterStringResolve("UnicodeTranslationMap",""));
            this.getPipeline().getUnitConverter().setDPI(this.getParameterDouble("OutputResolution",96.0));
            this.getPipeline().setCssUnitsMap(new CSSUnitsMap(new InputProxy(new StringReader(this.getParameterStringResolve("CSSPropertyUnitMap","")))));
            // This entry is the base licensing state for all character data outside internal style
            // elements during the run.
            licensingStack.push(getLicensingState(this.getPipeline().getEffectiveLicense(),this.getPipeline().getRunMode()));
            result = super.performAction();
            // The writer is closed before the proxy so that its buffered text is flushed into the
            // byte stream first.
            outputWriter.close();
            outputWriter = null;
            outputProxy.close();
        } catch(Exception exc) {
            new UpcastException(exc).flushToLogger(this.getLogger());
            outputProxy.close();
            if (!this.getLogger().isDebugEnabled()) {
                try {
                    new DiskFile(outputProxy.getSystemId()).getFile().delete();
                } catch(Exception exct) {
                    this.issueWarning("could not delete " + destinationFileName + ": handle with care, it is probably corrupt or incomplete [" + exct.getMessage() + "]");
                }
            }
        }
        return result;
    }
    
    public void reset() {
        super.reset();
        flagStack = new Stack();
        flagStack.push(Boolean.FALSE);
    }
    
    public void updateConfiguration() {
        super.updateConfiguration();
    }
    
    public void initializeConfiguration() {
        super.initializeConfiguration();
    }
    
    
    
    protected void startDocument() throws UpcastException {
        try {
            // A line width of 0 turns off line wrapping in the Xerces OutputFormat. The indent set
            // here is overwritten by the PrettyPrint branch below, which chooses between two-space
            // indenting and none.
            OutputFormat format = new OutputFormat("xml",this.getParameterString("OutputEncoding","UTF-8"),true);
            format.setIndent(2);
            format.setLineSeparator(HostProperties.getLineSep());
            format.setLineWidth(0);
            format.setOmitComments(false);
            format.setOmitXMLDeclaration(false);
            format.setVersion("1.0");
            if (this.getParameterBoolean("PrettyPrint",false)) {
                format.setIndenting(true);
                format.setIndent(2);
                format.setLineSeparator(HostProperties.getLineSep());
                format.setLineWidth(0);
            } else {
                format.setIndent(0);
                format.setLineSeparator(HostProperties.getLineSep());
                format.setLineWidth(0);
                format.setIndenting(false);
            }
            xmlSerializer = new PreservingSerializer(this,outputWriter,format);
            xmlSerializer.startDocument();
            if (this.getParameterBooleanResolve("IncludeGeneratorInfo",true)) {
            	if (((Stack)this.getPipelineVariable("rtfimport:DocComments", new Stack())).size()>0) {
            		Stack comments = (Stack)this.getPipelineVariable("rtfimport:DocComments",new Stack());
            		for (int i=0;i<comments.size();i++) {
            			xmlSerializer.comment("\n" + (String)comments.elementAt(i));
            		}
            	}
                xmlSerializer.comment(
                		"\n" +
                		"This document was created by:\n" +
                        "    " + this.getPipeline().getAppObject().getApplicationNameFull(this.getPipeline().getEffectiveLicense(),1895) + " (Build " + this.getPipeline().getAppObject().getBuildID() + ")\n" +
                        "    " + Utility.makeRFCDateString(new GregorianCalendar()) + "\n" +
                        "(c) 1999-2014  Sample Software GmbH" + " <http://www.sample-software.example>\n");
            }
            // external writes an xml-stylesheet instruction pointing at a .css file beside the
            // destination file; custom parses CustomStylesheetPI; any other value, including the
            // default none, writes no instruction.
            String styleSheetMode = this.getParameterString("StylesheetMode","none");
            if (styleSheetMode.equals("external"))
                xmlSerializer.processingInstruction("xml-stylesheet","href=\"" + this.expandVariables(this.createVariableResolutionContext(),"${module:DestinationFile#urlbasenamepath}.css") + "\" type=\"text/css\"");
            else if (styleSheetMode.equals("custom")) {
                final String customPIText = this.getParameterStringResolve("CustomStylesheetPI","").trim();
                if (customPIText.length()>0) {
                    // The custom text is expected with two-character delimiters at both ends,
                    // which are stripped. Example: <?xml-stylesheet href="a.css"?> yields target
                    // xml-stylesheet and data href="a.css", split at the first space.
                    String piContent = customPIText.substring(2);
                    piContent = piContent.substring(0,piContent.length()-2);
                    // The byte cast widens back to the space character's code, so this finds the
                    // first space.
                    int spcPos = piContent.indexOf((byte)' ');
                    if (spcPos==-1)
                        throw new UpcastException(new LogEvent(-1, new Object[]{"processing instruction fragment '" + piContent + "' cannot be parsed into a target and data part (no separating space (U+0020) found)"}));
                    else {
                        String target = piContent.substring(0,spcPos).trim();
                        String data = piContent.substring(spcPos).trim();
                        xmlSerializer.processingInstruction(target,data);
                    }
                }
            }
        } catch(SAXException exc) {
            throw new UpcastException(exc);
        } catch(IOException exc) {
            throw new UpcastException(exc);
        }
    }
    
    protected void endDocument() throws UpcastException {
        try {
            xmlSerializer.endDocument();
        } catch(SAXException exc) {
            throw new UpcastException(exc);
        }
    }
    
    protected void startElement(String namespaceUri, String localName, String qualifiedName, Attributes atts) throws UpcastException {
        try {
            xmlSerializer.startElement(namespaceUri,localName,qualifiedName,atts);
            // The start tag is written before the push, and endElement pops before writing the end
            // tag, so the FullyLicensed entry covers exactly the element's content and pushes and
            // pops stay paired.
            if (namespaceUri!=null && namespaceUri.equals("http://www.infinity-loop.de/namespace/2006/upcast-internal"))
            	if (localName.equals("style"))
            		licensingStack.push(UpcastLicense.LicenseStatus.FullyLicensed);
        } catch(SAXException exc) {
            throw new UpcastException(exc);
        }
    }
    
    protected void endElement(String namespaceUri, String localName, String qualifiedName, Attributes atts) throws UpcastException {
        try {
            if (namespaceUri!=null && namespaceUri.equals("http://www.infinity-loop.de/namespace/2006/upcast-internal"))
            	if (localName.equals("style"))
            		licensingStack.pop();
            xmlSerializer.endElement(namespaceUri,localName,qualifiedName);
        } catch(SAXException exc) {
            throw new UpcastException(exc);
        }
    }
    
    protected void characters(String text) throws UpcastException {
        StringBuffer charBuffer = new StringBuffer(text.length());
        // The serializer stays in non-escaping mode for the whole call, so escaping is done here
        // per character instead.
        xmlSerializer.startNonEscaping();
        try {
            int stringPos = 0;
            while(stringPos<text.length()) {
            	// The loop advances by code point: a supplementary character such as U+1F600 spans
            	// two chars, so stringPos moves by 2.
            	int currentCodePoint = text.codePointAt(stringPos);
            	int charCount = Character.toChars(currentCodePoint).length;
            	stringPos += charCount;
                if (licensingStack.peek() != UpcastLicense.LicenseStatus.FullyLicensed)
                    currentCodePoint = characterTranslator.scrambleCDATA(currentCodePoint);
                // An empty translation drops the character. A translation that starts with the
                // input code point is escaped with makePCDATA_XML; any other translation is
                // written as is, so markup characters in it reach the output unescaped.
                String u = this.getUnicodeTranslator().translate(currentCodePoint,false);
                if (u.length()==0)
                    continue;
                else if (u.codePointAt(0)==currentCodePoint) {
                    u = XMLTools.makePCDATA_XML(u);
                    final char[] chars = u.toCharArray();
                    xmlSerializer.characters(chars,0,chars.length);
                } else {
                    final char[] chars = u.toCharArray();
                    xmlSerializer.characters(chars,0,chars.length);
                }
            }
        } catch(SAXException exc) {
            throw new UpcastException(exc);
        }
        xmlSerializer.endNonEscaping();
    }
    
    /**
     * Content is written raw in non-escaping mode, without CDATA delimiters, Unicode translation
     * or scrambling.
     */
    protected void cdata(String content) throws UpcastException {
        xmlSerializer.startNonEscaping();
        try {
            final char chars[] = content.toCharArray();
            xmlSerializer.characters(chars,0,chars.length);
        } catch(SAXException exc) {
            throw new UpcastException(exc);
        }
        xmlSerializer.endNonEscaping();
    }
    
    protected void comment(String content) throws UpcastException {
        try {
            xmlSerializer.comment(content);
        } catch(IOException exc) {
            throw new UpcastException(exc);
        }
    }
    
    /**
     * Opening and immediately closing the DTD emits only the DOCTYPE declaration, with no internal
     * subset.
     */
    protected void doctype(String docTypeName, String publicId, String systemId) throws UpcastException {
        try {
            xmlSerializer.startDTD(docTypeName,publicId,systemId);
            xmlSerializer.endDTD();
        } catch(Exception exc) {
            throw new UpcastException(exc);
        }
    }
    
    /**
     * Writes target and piData as a processing instruction.
     */
    protected void getPreferenceString(String target, String piData) throws UpcastException {
        try {
            xmlSerializer.processingInstruction(target,piData);
        } catch(SAXException exc) {
            throw new UpcastException(exc);
        }
    }
    
    /**
     * Each ErrorListener callback logs the exception's message and location under its own logger
     * code and does not rethrow.
     */
    public void error(TransformerException p1) {
        this.getLogger().message(-22,new Object[]{p1.getMessageAndLocation()});
    }

    public void fatalError(TransformerException p1) {
        this.getLogger().message(-185,new Object[]{p1.getMessageAndLocation()});
    }

    public void warning(TransformerException p1) {
        this.getLogger().message(-80,new Object[]{p1.getMessageAndLocation()});
    }
    
    private OutputOptionsPanel editorPanel = null;
    
    /**
     * The panel is created on the first call and reused afterwards, so ownerFrame only matters the
     * first time.
     */
    public JComponent getEditorUI(java.awt.Frame ownerFrame) {
        if (editorPanel==null)
            editorPanel = new de.lanrovia.upcast.modules.editor.OutputOptionsPanel(ownerFrame,this);
        return editorPanel;
    }
    
    /**
     * Settings reach the panel only after getEditorUI has created it; before that, only the
     * superclass handles them.
     */
    public void readCurrentUIValues() {
        super.readCurrentUIValues();
        if (editorPanel!=null)
            editorPanel.loadSettings();
    }
    
    public void storeCurrentUIValues() {
        super.storeCurrentUIValues();
        if (editorPanel!=null)
            editorPanel.saveSettings();
    }
    
}
