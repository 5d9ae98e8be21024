package de.lanrovia.upcast.modules.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.treeprocess.MergeAdjacentTextNodesProcessor;
import de.lanrovia.upcast.treeprocess.SeeMover;
import de.lanrovia.util.log.LogEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class RtfImporterTest {

    static final String NS = "http://www.infinity-loop.de/namespace/2006/upcast-internal";

    static final String HEAD = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\froman Times;}}";

    @Test
    void paragraphStyleBoldAndItalicReachTheTree(@TempDir File dir) throws Exception {
        RtfImporter importer = rtfImporter(dir, "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\froman Times New Roman;}}"
            + "{\\stylesheet{\\s0 Normal;}{\\s1\\b Heading 1;}}"
            + "{\\s1\\b Title\\par}\\pard Some {\\b bold} and {\\i italic} text.\\par}");
        importer.performAction();
        Pipeline pipeline = importer.getPipeline();
        Document doc = pipeline.getDocument();
        NodeList pars = doc.getElementsByTagNameNS(NS, "par");
        assertEquals(2, pars.getLength());
        Element title = (Element) pars.item(0);
        assertEquals("Title", title.getTextContent());
        assertEquals("Heading 1", title.getAttributeNS(NS, "rawclass"));
        assertEquals("Some bold and italic text.", pars.item(1).getTextContent());
        assertTrue(inlineSets(pipeline, doc, "bold", "_CHRbold"));
        assertTrue(inlineSets(pipeline, doc, "italic", "_CHRit"));
    }

    @Test
    void paragraphsAfterAParWithoutGroupsEachGetTheirText(@TempDir File dir) throws Exception {
        Document doc = importRtf(dir, HEAD + "{\\stylesheet{\\s0 Normal;}{\\s1\\b Heading 1;}}"
            + "{\\s1\\b Title\\par}\\pard A\\par B\\par}");
        NodeList pars = doc.getElementsByTagNameNS(NS, "par");
        assertEquals(3, pars.getLength());
        assertEquals("A", pars.item(1).getTextContent());
        assertEquals("B", pars.item(2).getTextContent());
    }

    @Test
    void starredGroupInTheStyleSheetIsSkippedWhole(@TempDir File dir) throws Exception {
        Document doc = importRtf(dir, HEAD + "{\\stylesheet{\\s0 Normal;}{\\*\\ts11\\tsrowd Normal Table;}{\\s1\\b Heading 1;}}"
            + "\\pard\\s1 Title\\par\\pard Text\\par}");
        NodeList pars = doc.getElementsByTagNameNS(NS, "par");
        assertEquals(2, pars.getLength());
        assertEquals("Heading 1", ((Element) pars.item(0)).getAttributeNS(NS, "rawclass"));
        assertEquals("Text", pars.item(1).getTextContent());
    }

    /** an RTF file whose groups do not match stops the import with the importer's own message */
    @Test
    void groupClosedTwiceIsReportedWithItsPosition(@TempDir File dir) throws Exception {
        RtfImporter importer = rtfImporter(dir, "{\\rtf1\\ansi{\\fonttbl{\\f0 Times;}}\\pard A {\\b bold}\\par}} B\\par}",
            "TemporaryItemsFolder", dir.getAbsolutePath());
        importer.performAction();
        assertNotNull(importer.getLogEventCollector().getEntryByCode(-69));
        LogEvent stopped = importer.getLogEventCollector().getEntryByCode(-41);
        assertNotNull(stopped);
        String text = stopped.toString();
        assertTrue(text.contains("in.rtf:1:") && text.contains("Error during RTF symbol dispatching"), text);
    }

    /** a hex escape without two hex digits is dropped and the text after it is still read */
    @Test
    void badHexEscapeKeepsTheRestOfTheDocument(@TempDir File dir) throws Exception {
        Document doc = importRtf(dir, HEAD + "\\pard A {\\'zz}B\\par\\pard C\\par}");
        NodeList pars = doc.getElementsByTagNameNS(NS, "par");
        assertEquals(2, pars.getLength());
        assertEquals("C", pars.item(1).getTextContent());
    }

    /** a run whose character style turns bold off drops bold there, not on the bold run after it */
    @Test
    void characterStyleConflictKeepsTheNextRunBold(@TempDir File dir) throws Exception {
        RtfImporter importer = rtfImporter(dir, HEAD + "{\\stylesheet{\\s0 Normal;}{\\*\\cs10 \\additive \\b0 Plain;}}"
            + "\\pard {\\b A}{\\cs10\\b B}{\\b C}{\\i D}\\par}");
        importer.performAction();
        Pipeline pipeline = importer.getPipeline();
        Document doc = pipeline.getDocument();
        assertEquals("ABCD", doc.getElementsByTagNameNS(NS, "par").item(0).getTextContent());
        assertTrue(inlineSets(pipeline, doc, "A", "_CHRbold"));
        assertTrue(inlineSets(pipeline, doc, "C", "_CHRbold"));
    }

    /** a see element below an index target moves to the end of that index target */
    @Test
    void seeMoverMovesSeeToTheEndOfItsIndexTarget(@TempDir File dir) throws Exception {
        RtfImporter importer = rtfImporter(dir, HEAD + "\\pard A\\par}");
        importer.performAction();
        UpcastDocument udoc = importer.getPipeline().getUpcastDocument();
        Document doc = udoc.getDocument();
        Element par = (Element) doc.getElementsByTagNameNS(NS, "par").item(0);
        Element target = (Element) par.appendChild(doc.createElementNS(NS, "uc:indextarget"));
        Element see = (Element) target.appendChild(doc.createElementNS(NS, "uc:inline")).appendChild(doc.createElementNS(NS, "uc:see"));
        target.appendChild(doc.createTextNode("Orchard"));
        new SeeMover(importer.getPipeline(), importer, udoc).processNode(par);
        assertEquals(target, see.getParentNode());
        assertEquals(see, target.getLastChild());
    }

    /** a run of adjacent text nodes becomes one text node */
    @Test
    void mergeAdjacentTextNodesJoinsARunOfText() throws Exception {
        UpcastDocument udoc = new UpcastDocument(null);
        Document doc = udoc.getDocument();
        Element par = (Element) doc.appendChild(doc.createElementNS(NS, "uc:par"));
        par.appendChild(doc.createTextNode("Or"));
        par.appendChild(doc.createTextNode("chard"));
        new MergeAdjacentTextNodesProcessor(null, null, udoc).process();
        assertEquals(1, par.getChildNodes().getLength());
        assertEquals("Orchard", par.getFirstChild().getNodeValue());
    }

    /** an rtfimport module in a new pipeline that reads the RTF text from in.rtf in dir, with further parameter names and values */
    static RtfImporter rtfImporter(File dir, String text, String... params) throws Exception {
        File rtf = new File(dir, "in.rtf");
        Files.writeString(rtf.toPath(), text);
        UpcastApplication app = new UpcastApplication();
        app.initialize();
        Pipeline pipeline = new Pipeline(app, null, Module.ClientType.API, "test", null);
        RtfImporter importer = new RtfImporter(pipeline);
        pipeline.addModule(importer, "rtfimport");
        importer.setParameter("SourceFile", rtf.getAbsolutePath());
        for (int i = 0; i < params.length; i += 2)
            importer.setParameter(params[i], params[i + 1]);
        return importer;
    }

    /** the tree that rtfimport makes of the RTF text */
    static Document importRtf(File dir, String text) throws Exception {
        RtfImporter importer = rtfImporter(dir, text);
        importer.performAction();
        return importer.getPipeline().getDocument();
    }

    /** whether an inline around the text sets the character property to true */
    private static boolean inlineSets(Pipeline pipeline, Document doc, String text, String key) throws Exception {
        NodeList inlines = doc.getElementsByTagNameNS(NS, "inline");
        for (int i = 0; i < inlines.getLength(); i++) {
            Node n = inlines.item(i);
            if (n.getTextContent().equals(text)
                    && Boolean.TRUE.equals(pipeline.getDomHelper().getUserInfo(n).getCharacterStyle().getCharacterProps().get(key)))
                return true;
        }
        return false;
    }
}
