/*
 * Runs export modules in pipelines that ImplModulesTest.load builds from a list of module class
 * names and parameter settings, then reads the files they write back from the temporary folder.
 * Most tests put the RTF importer before the exporter so it works on a tree built from in.rtf; the
 * last one builds a paragraph directly in the pipeline state. load points TemporaryItemsFolder at
 * the test folder, run executes every module through ImplModulesTest.runAll, and parse reads an
 * output file with namespace support so elements can be found by namespace.
 */
package de.lanrovia.upcast.modules.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.params.ParameterizedPipeline;

/**
 * The application layer's export modules in a pipeline document loaded through AppFacelessLayer
 * (after the RTF importer, or on a tree built in the pipeline state), each run from behind the
 * licence check (AbstractComponent.execute, as Module.execute does once its check has passed).
 */
class ExportModulesTest {
    private static final String NS = "http://www.infinity-loop.de/namespace/2006/upcast-internal";
    private static final String CSS = "http://www.infinity-loop.de/namespace/2006/upcast-css";

    /**
     * JUnit supplies a fresh folder for each test, so inputs and outputs of different tests do not
     * mix.
     */
    @TempDir
    Path dir;

    /**
     * prefs holds keys and values in alternating order; each key joins a module name, a number and
     * a parameter name with §, and the number follows the module's place in classes, starting at 2
     * for the first.
     */
    private ParameterizedPipeline load(String[] classes, String... prefs) throws Exception {
        ParameterizedPipeline pipeline = ImplModulesTest.load(dir, classes, prefs);
        pipeline.setPipelineVariable("TemporaryItemsFolder", dir.toString());
        return pipeline;
    }

    private ParameterizedPipeline run(String[] classes, String... prefs) throws Throwable {
        ParameterizedPipeline pipeline = load(classes, prefs);
        ImplModulesTest.runAll(pipeline);
        return pipeline;
    }

    private Document parse(String name) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getElementsByTagNameNS and getAttributeNS would not find
        // the internal and css names.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(dir.resolve(name).toFile());
    }

    private Path rtf() throws Exception {
        // paperw 11906 by paperh 16838 twips, at 1440 twips per inch, is 210mm by 297mm, and margl
        // 1440 is one inch (25.4mm), which the stylesheet shows as 25mm. Title uses the bold style
        // 1, and the second paragraph holds an italic run.
        return Files.writeString(dir.resolve("in.rtf"), "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\froman Times;}}"
                + "{\\stylesheet{\\s0 Normal;}{\\s1\\b\\fs32 Heading 1;}}\\paperw11906\\paperh16838\\margl1440"
                + "{\\s1\\b\\fs32 Title\\par}\\pard Some {\\i italic} text.\\par}");
    }

    @Test
    void styleSheetOfTheImportedDocument() throws Throwable {
        run(new String[] {"context.RtfImporter", "impl.CSSExporter"},
                "rtfimport§2§SourceFile", rtf().toString(), "css§3§DestinationFile", dir.resolve("out.css").toString(),
                "css§3§SelectorSyntax", "all");
        String css = Files.readString(dir.resolve("out.css"));
        assertTrue(css.startsWith("@charset \"UTF-8\";"), css);
        assertTrue(css.contains("@page { size: 210mm 297mm"), css);
        assertTrue(css.contains("par, toc { display: block; }"), css);
        assertTrue(css.contains(".Heading\\A0 1 {") && css.contains("*[class~=Heading\\A0 1] {"), css);
        assertTrue(css.contains("font-weight: bold;"), css);
    }

    @Test
    void pageMarginAndHtmlSelectorsOfTheStyleSheet() throws Throwable {
        run(new String[] {"context.RtfImporter", "impl.CSSExporter"},
                "rtfimport§2§SourceFile", rtf().toString(), "css§3§DestinationFile", dir.resolve("out.css").toString());
        String css = Files.readString(dir.resolve("out.css"));
        assertTrue(css.contains("; margin-left: 25mm;"), css);
        // Without the SelectorSyntax setting, the table rule is written with the escaped html:
        // prefix.
        assertTrue(css.contains("html\\:table { display: table; }"), css);
    }

    @Test
    void importedTreeWrittenAsXmlAfterAUplRuleThroughTheSerializationFilter() throws Throwable {
        String uci = "#namespace uci \"" + NS + "\";\n";
        // Modules run in list order: the importer builds the tree, the UPL rule sets uci:seen on
        // every par, and the exporter writes the file. The filter acts only while the file is
        // written.
        run(new String[] {"context.RtfImporter", "impl.UPLTreeProcessor", "impl.XMLExporter"},
                "rtfimport§2§SourceFile", rtf().toString(), "upl§3§UPLCode", uci + "[element(uci:par)] { set-attr(uci:seen, \"1\"); }",
                "xmlexport§4§DestinationFile", dir.resolve("out.xml").toString(),
                "xmlexport§4§SerializationFilter", uci + "#namespace css \"" + CSS + "\";\n"
                        + "[element(uci:inline)] { filter-attrs({ { EXCLUDE, *:* }, { INCLUDE, css:font-style } }); }\n");
        Document xml = parse("out.xml");
        NodeList pars = xml.getElementsByTagNameNS(NS, "par");
        Element title = (Element) pars.item(0), second = (Element) pars.item(1);
        assertEquals("Title", title.getTextContent());
        // The raw class and the bold weight come from the imported style 1.
        assertEquals("Heading 1", title.getAttributeNS(NS, "rawclass"));
        assertEquals("bold", title.getAttributeNS(CSS, "font-weight"));
        assertEquals("1", title.getAttributeNS(NS, "seen"));
        assertEquals("Some italic text.", second.getTextContent());
        Element inline = (Element) xml.getElementsByTagNameNS(NS, "inline").item(0);
        assertEquals("italic", inline.getAttributeNS(CSS, "font-style"));
        // the filter's rule left the inline only its font style; paragraphs keep all attributes
        assertEquals(1, inline.getAttributes().getLength());
        assertTrue(second.hasAttributeNS(CSS, "font-size") && second.hasAttributeNS(NS, "fullStyle"));
    }

    @Test
    void textIsScrambledWithoutAFullLicence() throws Throwable {
        ParameterizedPipeline pipeline = load(new String[] {"impl.XMLExporter"}, "xmlexport§2§DestinationFile", dir.resolve("out.xml").toString());
        DomHelper doc = pipeline.getPipelineState();
        Element par = doc.createInternalElement("par");
        doc.getDocument().appendChild(par);
        // 300 repeats give 3000 characters, each one a letter from a to j.
        String text = "abcdefghij".repeat(300);
        par.appendChild(doc.getDocument().createTextNode(text));
        // Only the exporter runs here, so the hand-built par is both the document element and the
        // only paragraph written.
        ImplModulesTest.runAll(pipeline);
        String written = parse("out.xml").getDocumentElement().getTextContent();
        // no licence: the trial filter swaps now and then a character for one seen shortly before
        assertEquals(text.length(), written.length());
        assertFalse(text.equals(written));
        assertTrue(written.matches("[a-j]+"), written);
    }
}
