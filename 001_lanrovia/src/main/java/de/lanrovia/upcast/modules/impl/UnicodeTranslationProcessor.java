/*
 * Copies a source XML file to a destination file and runs its text and attribute values through a
 * Unicode translation map. performAction resolves source and destination, loads the map and starts
 * a SAX parse. Its handler writes markup straight to the destination writer as events arrive. Text
 * and most attribute values pass through translateCDATA and translateAttr, which translate one
 * code point at a time and escape results that still begin with the original character. ID and
 * IDREF attributes and CDATA section contents are copied unchanged. The DOCTYPE is either
 * reproduced from the source or replaced by the DOCTYPEDeclaration parameter, and XMLVersion
 * controls the XML declaration.
 */
package de.lanrovia.upcast.modules.impl;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.ui.UnicodeTranslationProcessorUI;
import de.lanrovia.util.IntegerFactory;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.sys.HostProperties;

import java.awt.Frame;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

public class UnicodeTranslationProcessor extends Module {

    private static final int kVersion = 0x0100;

    /**
     * SAX content, lexical and error handler that writes each event as markup to the destination
     * writer in document order. Flags track whether the parser is inside a CDATA section or the
     * DTD, and whether the first element has been written yet.
     */
    private class UnicodeMapperHandler extends DefaultHandler implements LexicalHandler {
        /**
         * Severity codes passed to issueError; they pick the log message and decide whether
         * errorsSeen is set.
         */
        private static final int kWarningType = 0;
        private static final int kErrorType = 1;
        private static final int kFatalErrorType = 2;
        private static final int kMessageType = 3;

        private OutputProxy op;
        private InputProxy ip;
        private Locator loc;
        Writer w = null;
        UnicodeTranslationProcessor parentFilter;
        boolean inCDATA = false;
        /**
         * True between startDTD and endDTD, so comments reported inside the DTD are not written.
         */
        boolean suppressOutput = false;

        /**
         * Set by the first error or fatal error; until then, reports from message() are dropped.
         */
        private boolean errorsSeen = false;
        private boolean startSeen = false;
        /**
         * Namespace declarations announced since the last start tag; they are written as xmlns
         * attributes on the next element and then cleared.
         */
        private HashMap<String, String> pendingNsPrefixMappings = new HashMap<String, String>();

        public UnicodeMapperHandler(UnicodeTranslationProcessor parentFilter, InputProxy ip, OutputProxy op)
                throws Exception {
            super();
            this.op = op;
            this.ip = ip;
            this.parentFilter = parentFilter;

            this.pendingNsPrefixMappings.clear();

            // A blank OutputEncoding falls back to UTF-8. The chosen name is used for both the
            // writer and the XML declaration, so the two always agree.
            String outEncoding =
                this.parentFilter.getParameterString("OutputEncoding", "").trim().length() == 0 ? "UTF-8"
                    : this.parentFilter.getParameterString("OutputEncoding", "").trim();

            this.w = op.getCharacterStream(outEncoding);

            // output the XML declaration if desired
            if (this.parentFilter.getParameterString("XMLVersion", "").trim().length() > 0) {
                this.w.write("<?xml version=\""
                    + this.parentFilter.getParameterString("XMLVersion", "").trim() + "\" encoding=\"" + outEncoding
                    + "\" ?>" + HostProperties.getLineSep());
            }
        }

        @Override
        public void setDocumentLocator(Locator loc) {
            this.loc = loc;
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
            super.endPrefixMapping(prefix);
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            this.pendingNsPrefixMappings.put(prefix, uri);
            super.startPrefixMapping(prefix, uri);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            // Depending on parser features, SAX may leave the qualified name empty, so the local
            // name is used in that case.
            String ename = qName.length() == 0 ? localName : qName;

            // An element without a name is logged with the locator position and ends the parse by
            // throwing. This reads loc, so setDocumentLocator must have been called.
            if (ename == null || ename.length() == 0) {
                this.parentFilter.issueMessage(-26, new Object[] { this.loc.toString() });
                throw new SAXException(
                    this.parentFilter.getModuleInstanceNameUser() + ": missing element name at " + this.loc.toString());
            }

            try {
                // Before the first start tag, a DOCTYPEDeclaration other than "*" is written
                // verbatim. startDTD writes the source DOCTYPE only when the value is "*", so at
                // most one of the two paths produces a DOCTYPE.
                if (!this.startSeen) {

                    if (!this.parentFilter.getParameterStringResolve("DOCTYPEDeclaration", "*").trim().equals("*")) {
                        this.w
                            .write(this.parentFilter.getParameterStringResolve("DOCTYPEDeclaration",
                                                                               ""));
                    }
                    this.startSeen = true;
                }

                this.w.write("<" + ename);

                // write out pending namespace prefix mappings
                String curPrefix;
                // HashMap iteration order sets the order of the xmlns attributes. An empty prefix
                // gives a default namespace declaration: prefix "" with uri "urn:a" is written as
                // xmlns="urn:a".
                for (Iterator<String> ki = this.pendingNsPrefixMappings.keySet().iterator(); ki.hasNext();) {
                    curPrefix = ki.next();
                    this.w.write(" xmlns" + (curPrefix.length() == 0 ? "" : ":" + curPrefix) + "=\""
                        + this.pendingNsPrefixMappings.get(curPrefix) + "\"");
                }
                this.pendingNsPrefixMappings.clear();

                for (int i = 0; i < attributes.getLength(); i++) {
                    String aname =
                        attributes.getQName(i).length() == 0 ? attributes.getLocalName(i) : attributes
                            .getQName(i);
                    String aval = attributes.getValue(i);

                    // ID and IDREF values are written without translation or escaping, so they
                    // stay identical to the source and references still match their targets.
                    // Without a DTD, SAX reports the type CDATA, so every attribute is translated.
                    if (attributes.getType(i).equals("ID") || attributes.getType(i).equals("IDREF")) {
                        this.w.write(" " + aname + "=\"" + aval + "\"");
                    } else {
                        // All other values go through translateAttr; the second argument is a text
                        // that describes the attribute's position.
                        aval =
                            this.parentFilter.translateAttr(aval, "@ " + qName + "/@" + aname + " = '" + aname + "'");
                        this.w.write(" " + aname + "=\"" + aval + "\"");
                    }
                }
                // An empty source element is written as a start and end tag pair, because
                // endElement always writes its own end tag.
                this.w.write(">");
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            String ename = qName.length() == 0 ? localName : qName;

            if (ename == null || ename.length() == 0) {
                this.parentFilter.getLogger().message(-26, new Object[] { this.loc.toString() });
                throw new SAXException(
                    this.parentFilter.getModuleInstanceNameUser() + ": missing element name at " + this.loc.toString());
            }

            try {
                this.w.write("</" + ename + ">");
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            // Ignorable whitespace is translated like ordinary character data.
            try {
                this.w
                    .write(this.parentFilter.translateCDATA(ch, start, length));
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
            try {
                // Target and data are joined by one space, so a processing instruction with empty
                // data is written as <?target ?>.
                this.w.write("<?" + target + " " + data + "?>");
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            try {
                // Inside a CDATA section, escaping would turn into literal text, so characters are
                // copied raw; outside a section they go through translateCDATA.
                if (!this.inCDATA) {
                    this.w
                        .write(this.parentFilter.translateCDATA(ch, start, length));
                } else {
                    this.w.write(ch, start, length);
                }
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }

        @Override
        public void comment(char[] ch, int start, int length) throws SAXException {
            if (this.suppressOutput)
                return;
            try {
                // The comment body gets a space on each side, so <!--x--> in the source is written
                // as <!-- x -->.
                this.w.write("<!-- " + new String(ch, start, length).toString() + " -->");
            } catch (IOException e) {
                throw new SAXException(e);
            }

        }

        @Override
        public void startCDATA() throws SAXException {
            // The flag is set before the opening delimiter is written, so every character up to
            // endCDATA is copied raw.
            this.inCDATA = true;
            try {
                this.w.write("<![CDATA[");
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }

        @Override
        public void endCDATA() throws SAXException {
            this.inCDATA = false;
            try {
                this.w.write("]]>");
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }

        /**
         * Warnings are logged with line and column. Errors and fatal errors set errorsSeen and are
         * logged under the error message code. Plain messages are logged with "?" as position, and
         * only after an error has been seen.
         */
        private void issueError(SAXParseException exception, int msgType) {
            if (msgType == UnicodeMapperHandler.kWarningType) {
                this.parentFilter.getLogger().message(-27,
                                                      new Object[] { this.ip.getSystemId(),
                                                                    IntegerFactory.get(exception.getLineNumber()),
                                                                    IntegerFactory.get(exception.getColumnNumber()),
                                                                    exception.getMessage() });
            } else if (msgType == UnicodeMapperHandler.kMessageType) {
                // messages are only reported once errors have been seen
                if (this.errorsSeen) {
                    this.parentFilter.getLogger().message(-182,
                                                          new Object[] { this.ip.getSystemId(), "?", "?",
                                                                        exception.getMessage() });
                }
            } else {
                this.errorsSeen = true;
                this.parentFilter.getLogger().message(-182,
                                                      new Object[] { this.ip.getSystemId(),
                                                                    IntegerFactory.get(exception.getLineNumber()),
                                                                    IntegerFactory.get(exception.getColumnNumber()),
                                                                    exception.getMessage() });
            }
        }

        @Override
        public void error(SAXParseException exception) {
            this.issueError(exception, UnicodeMapperHandler.kErrorType);
        }

        @Override
        public void fatalError(SAXParseException exception) {
            this.issueError(exception, UnicodeMapperHandler.kFatalErrorType);
        }

        @Override
        public void warning(SAXParseException exception) {
            this.issueError(exception, UnicodeMapperHandler.kWarningType);
        }

        /**
         * Not a SAX callback; it reports through the kMessageType path.
         */
        public void message(SAXParseException exception) {
            this.issueError(exception, UnicodeMapperHandler.kMessageType);
        }

        /**
         * Entity boundaries produce no output; only content reported through the other callbacks
         * is written.
         */
        @Override
        public void startEntity(String name) throws SAXException {
            // do nothing
        }

        @Override
        public void endEntity(String name) throws SAXException {
            // do nothing
        }

        @Override
        public void startDTD(String name, String publicId, String systemId) throws SAXException {
            this.suppressOutput = true;

            try {
                if (UnicodeTranslationProcessor.this.getParameterStringResolve("DOCTYPEDeclaration", "*")
                    .trim()
                    .equals("*")) {
                    // With only a system id, name doc and doc.dtd give <!DOCTYPE doc SYSTEM
                    // "doc.dtd">. A public id writes PUBLIC and the quoted id before the quoted
                    // system id, and with neither id only the name is written. Internal subset
                    // declarations are never written.
                    this.w.write("<!DOCTYPE " + name + " "
                        + (publicId != null ? "PUBLIC \"" + publicId + "\" " : (systemId != null ? "SYSTEM " : ""))
                        + (systemId != null ? "\""
                                                                                                         + systemId
                                                                                                         + "\""
                            : "") + ">" + HostProperties.getLineSep());
                }
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }

        @Override
        public void endDTD() throws SAXException {
            this.suppressOutput = false;
        }

    }

    /**
     * Translates an attribute value one code point at a time. i advances by the code point's
     * UTF-16 length, so a supplementary character such as U+1F600 advances it by 2 and reaches the
     * translator whole. A translation that starts with the input code point is run through the
     * attribute escaping helper. One that starts with anything else is appended unescaped, and an
     * empty translation drops the character.
     */
    public String translateAttr(String s, String location) {
        StringBuffer ret = new StringBuffer();
        int i = 0;
        int c;
        String t;

        while (i < s.length()) {
            c = s.codePointAt(i);
            i += Character.toChars(c).length;

            t = this.getUnicodeTranslator().translate(c, true);
            if (t.length() != 0 && t.codePointAt(0) == c) {
                // translation starts with the original character; escape it for attribute output
                t = XMLTools.makePCDATAAttr_XML(t);
            }

            ret.append(t);
        }

        return ret.toString();
    }

    /**
     * Runs the same loop as translateAttr over the given char range, copied to a String first. It
     * calls the translator with false instead of true and uses the text escaping helper.
     */
    public String translateCDATA(char ch[], int start, int length) {
        StringBuffer ret = new StringBuffer();
        String buf = new String(ch, start, length);
        int i = 0;
        int c;
        String t;

        while (i < buf.length()) {
            c = buf.codePointAt(i);
            i += Character.toChars(c).length;

            t = this.getUnicodeTranslator().translate(c, false);
            if (t.length() != 0 && t.codePointAt(0) == c) {
                // translation starts with the original character; escape it for text output
                t = XMLTools.makePCDATA_XML(t);
            }

            ret.append(t);
        }

        return ret.toString();
    }

    public UnicodeTranslationProcessor(Pipeline owner) {
        super(owner);
    }

    public UnicodeTranslationProcessor() {
        super();
    }

    @Override
    public int getVersion() {
        return kVersion;
    }

    @Override
    public String getDisplayedComponentClassName() {
        return "Unicode Translation Processor";
    }

    @Override
    public String getModuleUIShorthand() {
        return "UTP";
    }

    @Override
    public String getInternalComponentClassName() {
        return "unicodetranslator";
    }

    @Override
    protected AbstractComponent.ExecutionResult performAction() {

        // Both locations are parameter expressions resolved to proxies. A null proxy means
        // resolution failed; this is logged and the module returns CONTINUE before anything is
        // opened or written.
        InputProxy isrc = this.toInputProxy(this.getParameterObjectResolve("SourceFile", null));
        OutputProxy odst = this.toOutputProxy(this.getParameterObjectResolve("DestinationFile", null));
        String utMap = this.getParameterStringResolve("UnicodeTranslationMap", "");

        if (isrc == null) {
            this.issueError("cannot resolve the SourceFile expression >"
                + this.getParameterObject("SourceFile", "[not specified]") + "<.");
            return AbstractComponent.ExecutionResult.CONTINUE;
        }
        if (odst == null) {
            this.issueError("cannot resolve the DestinationFile expression >"
                + this.getParameterObject("DestinationFile", "[not specified]")
                + "<.");
            return AbstractComponent.ExecutionResult.CONTINUE;
        }

        this.getProgressMeter().setStatusText("applying Unicode Translation Map");

        try {
            // The map is loaded before the handler exists and before the parse starts.
            this.getUnicodeTranslator(1252).loadMap(utMap);

            // get configuration of input parameters and parse XML
            XMLProcessingConfiguration parseConfig =
                new XMLProcessingConfiguration(new UnicodeMapperHandler(this, isrc, odst));

            parseConfig.setEntityResolver(this.getPipeline().getResolver());
            parseConfig.setUriResolver(this.getPipeline().getResolver());

            List sparams = this.getPreferences().findPreferences("http://");
            String ptmp;
            for (int i = 0; i < sparams.size(); i++) {
                ptmp = sparams.get(i).toString();
                parseConfig.setFeature(ptmp.substring(ptmp.lastIndexOf('§') + 1), new Boolean(this
                    .getParameterString(ptmp, "true")));
            }

            // This is set after the loop, so validation stays off even when a preference turns it
            // on.
            parseConfig.setFeature("http://xml.org/sax/features/validation", Boolean.FALSE);

            // The source is parsed through a new proxy over its byte stream that keeps the same
            // system id, so relative references still resolve against the source location.
            XMLTools.parseSAX(parseConfig, new InputProxy(isrc.getByteStream(), isrc.getSystemId()));

            odst.close();

        } catch (UpcastException ue) {
            ue.flushToLogger(this.getLogger());
        } catch (Exception e) {
            this.issueMessage(-181, new Object[] { odst.getSystemId(), e });
        } finally {
            odst.close();
            isrc.close();
        }
        return AbstractComponent.ExecutionResult.CONTINUE;
    }

    @Override
    public UpcastLicense.LicenseStatus getLicensingState(UpcastLicense ul, ClientType ce) {
        // Reports full licensing for any license and client type.
        return UpcastLicense.LicenseStatus.FullyLicensed;
    }

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        this.setParameter("OutputEncoding", "UTF-8");
        this.setParameter("UnicodeTranslationMap", "");
        this.setParameter("XMLVersion", "1.0");
        // By default the module reads the pipeline source file and writes a file named after its
        // local base name with -utmapped.xml appended. The DOCTYPEDeclaration value "*" keeps the
        // source DOCTYPE.
        this.setParameter("SourceFile", "${" + "pipeline:SourceFile#localbasename}");
        this.setParameter("DestinationFile", "${" + "pipeline:SourceFile#localbasename}-utmapped.xml");
        this.setParameter("DOCTYPEDeclaration", "*");
    }

    private UnicodeTranslationProcessorUI editorUISingleton = null;

    @Override
    public JComponent getEditorUI(Frame owner) {
        // The editor is created on the first request and reused afterwards; the owner frame passed
        // on later calls is ignored.
        if (this.editorUISingleton == null)
            this.editorUISingleton = new UnicodeTranslationProcessorUI(owner, this);
        return this.editorUISingleton;
    }

    @Override
    public void readCurrentUIValues() {
        // Expects getEditorUI to have run first, because editorUISingleton is only assigned there;
        // the same holds for storeCurrentUIValues below.
        super.readCurrentUIValues();
        this.editorUISingleton.readCurrentUIValues();
    }

    @Override
    public void storeCurrentUIValues() {
        super.storeCurrentUIValues();
        this.editorUISingleton.storeCurrentUIValues();
    }
}
