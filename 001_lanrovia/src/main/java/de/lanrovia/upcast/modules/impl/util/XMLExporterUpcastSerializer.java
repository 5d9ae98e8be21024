/*
 * Writes an Upcast document as XML through an XMLSerializer, starting with optional generator
 * comments and an optional stylesheet processing instruction. Text given to writeText is filtered
 * one code point at a time according to the current licence status, escaped by encodeText and held
 * in pending. Element starts that pass a node, element ends, processing instructions, comments and
 * the document end flush that buffer first, so it goes out as one unescaped run. Internal style
 * elements push FullyLicensed when they start and pop it when they end, and startDocument must run
 * first because it creates the serializer the write methods use.
 */
package de.lanrovia.upcast.modules.impl.util;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.util.CharExchanger;
import de.lanrovia.upcast.util.WriterUpcastXMLSerializer;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.enc.UnicodeEncodingConverter;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.markup.XMLSerializer;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.sys.HostProperties;

import java.io.IOException;
import java.io.Writer;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Stack;

import javax.xml.transform.ErrorListener;

import org.apache.xml.serialize.OutputFormat;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XMLExporterUpcastSerializer extends WriterUpcastXMLSerializer implements ErrorListener {

    private Module owner = null;
    private CharExchanger charFilter = new CharExchanger(1056598161L, 135.0);
    /**
     * The top of this stack is the status used to filter text, so nested internal style elements
     * each add and later remove one entry.
     */
    private Stack<UpcastLicense.LicenseStatus> licensingStates = new Stack<UpcastLicense.LicenseStatus>();
    /**
     * Holds text that is already escaped and translated but not yet written, and is emptied by
     * flushPending.
     */
    private StringBuilder pending = new StringBuilder();

    public XMLExporterUpcastSerializer(Module owner, UpcastLicense.LicenseStatus parent, UpcastDocument srcDoc, UnicodeEncodingConverter utcfilter, Map<String, Object> cfg) {
        super(parent, srcDoc, utcfilter, cfg);
        this.owner = owner;
        // Seeding the stack with the constructor's status gives writeText a value to peek at
        // outside any internal style element.
        licensingStates.push(parent);
    }

    @Override
    protected XMLSerializer createXMLSerializer(Writer writer) {

        // output format
        OutputFormat outputFormat = new OutputFormat("xml", getOutputEncoding(), true);

        // indentation
        outputFormat.setIndent(2);
        outputFormat.setLineSeparator(HostProperties.getLineSep());
        outputFormat.setLineWidth(0);

        // others
        outputFormat.setOmitComments(false);
        outputFormat.setOmitXMLDeclaration(false);
        outputFormat.setVersion("1.0");
        // Pretty print gives an indent of 2 with indenting on, otherwise 0 with indenting off; the
        // line width is 0 in both cases.
        if (isPrettyPrint()) {
            outputFormat.setIndenting(true);
            outputFormat.setIndent(2);
            outputFormat.setLineSeparator(HostProperties.getLineSep());
            outputFormat.setLineWidth(0);
        } else {
            outputFormat.setIndent(0);
            outputFormat.setLineSeparator(HostProperties.getLineSep());
            outputFormat.setLineWidth(0);
            outputFormat.setIndenting(false);
        }

        return new XMLSerializer(owner, writer, outputFormat);
    }

    @Override
    protected void startDocument() throws UpcastException {
        try {
            // The write methods below use this serializer, so they depend on this step having run.
            super.serializer = createXMLSerializer(super.out);

            super.serializer.startDocument();

            // generator information as leading comments
            if (owner.getParameterBooleanResolve("IncludeGeneratorInfo", true)) {

                // preamble (comments from loader)
                if (((Stack) owner.getPipelineVariable("rtfimport:DocComments", new Stack())).size() > 0) {
                    Stack docCommentStack = (Stack) owner.getPipelineVariable("rtfimport:DocComments", new Stack());
                    for (int i = 0; i < docCommentStack.size(); i++) {
                        super.serializer.comment("\n" + (String) docCommentStack.elementAt(i));
                    }
                }

                super.serializer.comment("\n" + "This document was created by:\n    " + getPipeline().getAppObject().getApplicationNameFull(getPipeline().getEffectiveLicense(), 2048) + " (Build " + getPipeline().getAppObject().getBuildID() + ")" + "\n" + "    " + Utility.makeRFCDateString(new GregorianCalendar()) + "\n" + "(c) 1999-2016 " + " Example Software GmbH" + " <http://www.vendor.example>" + "\n");
            }

            // stylesheet reference or PI?
            String mode = getStylesheetMode();
            if (mode.equals("external")) {
                // In external mode the href is the expanded destination-file variable with .css
                // added, written as a text/css xml-stylesheet instruction.
                super.serializer.processingInstruction("xml-stylesheet", "href=\"" + owner.expandVariables(owner.createVariableResolutionContext(), "${module:DestinationFile#urlbasenamepath}.css") + "\" type=\"text/css\"");
            } else if (mode.equals("custom")) {
                String pi = owner.getParameterStringResolve("CustomStylesheetPI", "").trim();
                if (pi.length() > 0) {
                    // The first two and last two characters are removed as the PI delimiters, so
                    // '<?xml-stylesheet href="a.css"?>' becomes 'xml-stylesheet href="a.css"'
                    // before it is split.
                    pi = pi.substring(2);
                    pi = pi.substring(0, pi.length() - 2);
                    int idx = pi.indexOf(' ');
                    // Without a space there is no boundary between target and data, so the
                    // parameter is rejected with an UpcastException.
                    if (idx == -1) {
                        throw new UpcastException(new LogEvent(-1, new Object[]{"processing instruction fragment '" + pi + "' cannot be parsed into a target and data part (no separating space (U+0020) found)"}));
                    }

                    String piTarget = pi.substring(0, idx).trim();
                    // The data part starts at the space and is trimmed, so the example gives the
                    // target 'xml-stylesheet' and the data 'href="a.css"'.
                    String piData = pi.substring(idx).trim();
                    super.serializer.processingInstruction(piTarget, piData);
                }
            }
        } catch (SAXException e) {
            throw new UpcastException(e);
        } catch (IOException e) {
            throw new UpcastException(e);
        }
    }

    protected void flushPending() throws UpcastException {
        // Text is held back so that adjacent text pieces go out as one run of characters.
        if (pending.length() > 0) {
            String text = pending.toString();
            pending.setLength(0);
            writeCharacters(text);
        }
    }

    protected void writeEndElement(String uri, String localName, String qName) throws UpcastException {
        // Buffered text is flushed before the end tag so that it ends up inside the element being
        // closed.
        flushPending();
        try {
            super.serializer.endElement(uri, localName, qName);
        } catch (SAXException e) {
            throw new UpcastException(e);
        }
        // The end of an internal style element restores the state that was in force before it.
        if (isInternalStyle(uri, localName)) {
            // The pop comes after the end tag, so the restored status applies only to text that
            // follows the element.
            licensingStates.pop();
        }
    }

    protected void writeStartElement(String uri, String localName, String qName, Attributes attributes) throws UpcastException {
        try {
            super.serializer.startElement(uri, localName, qName, attributes);
        } catch (SAXException e) {
            throw new UpcastException(e);
        }
    }

    /**
     * This node-taking variant flushes pending text; the four-argument variant it calls does not
     * flush on its own.
     */
    protected void writeStartElement(String uri, String localName, String qName, Attributes attributes, Node node) throws UpcastException {
        flushPending();
        writeStartElement(uri, localName, qName, attributes);
        // Text inside internal style elements is written as fully licensed.
        if (isInternalStyle(uri, localName)) {
            licensingStates.push(UpcastLicense.LicenseStatus.FullyLicensed);
        }
    }

    protected void writeText(String text, Node node) throws UpcastException {
        // Each code point goes through the licence character filter, which changes characters
        // unless the state is FullyLicensed, and then through the Unicode translation.
        StringBuilder filtered = new StringBuilder(text.length());
        // Stepping by code point keeps surrogate pairs whole: for "a" followed by U+1F600, i goes
        // from 0 to 1 and then to 3, and the filter sees two values.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            filtered.appendCodePoint(charFilter.scrambleCDATA(cp, licensingStates.peek()));
        }
        // The node's location, prefixed with "@ ", is passed along with the text to encodeText.
        pending.append(encodeText(filtered.toString(), "@ " + XMLTools.calcNodeLocationInfo(node)));
    }

    protected void writeProcessingInstruction(String target, String data) throws UpcastException {
        flushPending();
        try {
            super.serializer.processingInstruction(target, data);
        } catch (SAXException e) {
            throw new UpcastException(e);
        }
    }

    protected void writeComment(String text) throws UpcastException {
        flushPending();
        try {
            super.serializer.comment(text);
        } catch (IOException e) {
            throw new UpcastException(e);
        }
    }

    protected void writeCharacters(String text) throws UpcastException {
        // The text is already escaped and translated, so the serializer must not escape it again.
        super.serializer.startNonEscaping();
        try {
            super.serializer.characters(text.toCharArray(), 0, text.length());
        } catch (SAXException e) {
            throw new UpcastException(e);
        }
        super.serializer.endNonEscaping();
    }

    protected void finishDocument() throws UpcastException {
        // Any text still buffered is written before the document is closed and the underlying
        // writer is flushed.
        flushPending();
        try {
            super.serializer.endDocument();
            super.out.flush();
        } catch (SAXException e) {
            throw new UpcastException(e);
        } catch (IOException e) {
            throw new UpcastException(e);
        }
    }

    private boolean isInternalStyle(String uri, String localName) {
        // An element counts as an internal style only when both the internal namespace URI and the
        // local name "style" match.
        return "http://www.infinity-loop.de/namespace/2006/upcast-internal".equals(uri) && "style".equals(localName);
    }
}
