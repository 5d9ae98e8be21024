/*
 * Builds a pipeline preferences document on disk from module class names and String preferences,
 * loads it through the faceless application layer, and then runs the modules in list order by
 * calling AbstractComponent.execute on each directly. load and runAll are also used by
 * ImportModulesTest, and load has to come first because it writes p.ucdoc and resets the pipeline.
 * runAll fails the test as soon as a module answers anything but CONTINUE. Results are read from
 * files in the temporary directory, from pipeline variables, or from the internal DOM held as
 * pipeline state, which some tests fill before running.
 */
package de.lanrovia.upcast.modules.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.w3c.dom.Element;

import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.app.AbstractComponent.ExecutionResult;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.core.AppFacelessLayer;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.params.ParameterizedPipeline;
import de.lanrovia.util.inout.DiskFile;

/**
 * Pipeline documents naming the application layer's modules (modules.impl), loaded through
 * AppFacelessLayer and run from behind the licence check (each module's AbstractComponent.execute,
 * as Module.execute does once its check has passed): variables, two XSLT runs with a parameter, a
 * character map with an output encoding, an internal command, sections from headings, grouping.
 */
class ImplModulesTest {
    /**
     * JUnit gives each test method a fresh temporary directory, so inputs, outputs and p.ucdoc are
     * not shared between tests.
     */
    @TempDir
    Path dir;

    /** A pipeline document in dir with the given module classes (instance ids 2, 3...) and String prefs. */
    static ParameterizedPipeline load(Path dir, String[] classes, String... prefs) throws Exception {
        // Pipeline-level prefs use the pipeline§1§ prefix, while module prefs given by callers
        // carry a module prefix and an instance id, e.g. xslt§3§SourceFile for the second module.
        StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<preferences type=\"upcast-pipeline\" version=\"4\">\n");
        doc.append("<pref name=\"pipeline§1§ModuleClasses\" type=\"List\">");
        for (String c : classes)
            doc.append("<item type=\"String\">de.lanrovia.upcast.modules.").append(c).append("</item>");
        // Ids start at 2, after the 1 in the pipeline§1§ keys, so three classes get ids 2, 3 and
        // 4, and callers must use the same numbers in their pref names.
        doc.append("</pref>\n<pref name=\"pipeline§1§ModuleInstanceIDs\" type=\"List\">");
        for (int i = 0; i < classes.length; i++)
            doc.append("<item type=\"String\">").append(i + 2).append("</item>");
        // ModuleCount equals the number of list items, and load checks below that the same number
        // of modules comes back.
        doc.append("</pref>\n<pref name=\"pipeline§1§ModuleCount\" type=\"Integer\">").append(classes.length).append("</pref>\n");
        // prefs is read as name/value pairs, so its length must be even, or prefs[i + 1] throws
        // ArrayIndexOutOfBoundsException; & is escaped before < and ", so no entity is escaped
        // twice, and names are written as they are.
        for (int i = 0; i < prefs.length; i += 2)
            doc.append("<pref name=\"").append(prefs[i]).append("\" type=\"String\">")
                    .append(prefs[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append("</pref>\n");
        Path ucdoc = Files.writeString(dir.resolve("p.ucdoc"), doc.append("</preferences>\n"));
        // Each call creates its own application layer, and initialize runs before
        // gAppLogAggregator is read for the pipeline.
        AppFacelessLayer app = new AppFacelessLayer();
        app.initialize();
        ParameterizedPipeline pipeline = new ParameterizedPipeline(app, null, new DiskFile(ucdoc.toString()), null, app.gAppLogAggregator);
        // The pipeline is initialised, configured from the document and reset, in this order,
        // before getModules is read.
        pipeline.init();
        pipeline.updateConfiguration();
        pipeline.reset();
        assertEquals(classes.length, pipeline.getModules().size());
        return pipeline;
    }

    /**
     * Modules run one at a time, each between init and cleanup, so a later module sees the files
     * and variables an earlier one left.
     */
    static void runAll(ParameterizedPipeline pipeline) throws Throwable {
        // With Module as the special caller, findSpecial binds to AbstractComponent.execute rather
        // than Module's override, so the check in Module.execute is skipped; privateLookupIn gives
        // the lookup the private access findSpecial needs.
        MethodHandle run = MethodHandles.privateLookupIn(Module.class, MethodHandles.lookup()).findSpecial(
                AbstractComponent.class, "execute", MethodType.methodType(ExecutionResult.class), Module.class);
        for (Object o : pipeline.getModules()) {
            Module module = (Module) o;
            module.init();
            // A module that does not return CONTINUE fails the test with its toString as message,
            // and neither its cleanup nor any later module runs.
            assertEquals(ExecutionResult.CONTINUE, (ExecutionResult) run.invoke(module), module.toString());
            module.cleanup();
        }
    }

    @Test
    void variablesTransformsCharacterMapAndCommand() throws Throwable {
        Path in = Files.writeString(dir.resolve("in.xml"), "<doc><p>text</p></doc>");
        Path gone = Files.writeString(dir.resolve("gone.txt"), "x");
        // The stylesheet copies doc/p and appends three non-ASCII characters for the character map
        // to work on; g defaults to 'none', so a parameter that never arrived shows in the output.
        String xsl = Files.writeString(dir.resolve("s.xsl"), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:param name=\"g\" select=\"'none'\"/><xsl:template match=\"/\"><out g=\"{$g}\"><xsl:value-of select=\"doc/p\"/>\u00a9\u20ac\u00fc</out></xsl:template></xsl:stylesheet>").toString();
        // Module 2 sets Out to the temp directory and G to layer; module 3 passes g from G, module
        // 4 passes a literal and picks the other processor, module 5 maps 0xA9 to (c) and writes
        // 8364 as a hex reference, and module 6 deletes gone.txt.
        runAll(load(dir, new String[] {"impl.PipelineVariablesProcessor", "impl.XSLTProcessor", "impl.XsltModule", "impl.UnicodeTranslationProcessor", "impl.CommandlineProcessor"},
                "pipelinevars§2§PipelineVariables", "Out=\"" + dir + "\" G=\"layer\"",
                "xslt§3§SourceFile", in.toString(), "xslt§3§Stylesheet", xsl, "xslt§3§DestinationFile", "${pipeline:Out}/a.xml",
                "xslt§3§StylesheetParameters", "g=\"${pipeline:G}\"",
                "xslt§4§SourceFile", in.toString(), "xslt§4§Stylesheet", xsl, "xslt§4§DestinationFile", "${pipeline:Out}/b.xml",
                "xslt§4§StylesheetParameters", "g=\"saxon\"", "xslt§4§XSLTProcessor", "saxon",
                "unicodetranslator§5§SourceFile", "${pipeline:Out}/a.xml", "unicodetranslator§5§DestinationFile", "${pipeline:Out}/c.xml",
                "unicodetranslator§5§OutputEncoding", "ISO-8859-1", "unicodetranslator§5§XMLVersion", "1.0",
                "unicodetranslator§5§UnicodeTranslationMap", "0xA9=\"(c)\"\n@charref 8364 8364 hex\n",
                "commandline§6§Commandline", "upcast:delete-file \"" + gone + "\""));

        // g is layer, not none, so the variable reached the stylesheet parameter.
        assertTrue(Files.readString(dir.resolve("a.xml")).contains("<out g=\"layer\">text\u00a9\u20ac\u00fc</out>"));
        assertTrue(Files.readString(dir.resolve("b.xml")).contains("<out g=\"saxon\">text"));
        // c.xml is decoded as ISO-8859-1, its output encoding: © became (c), the euro sign became
        // &#x20AC;, and ü stayed a literal character.
        String c = new String(Files.readAllBytes(dir.resolve("c.xml")), StandardCharsets.ISO_8859_1);
        assertTrue(c.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>") && c.contains("text(c)&#x20AC;\u00fc</out>"), c);
        assertFalse(Files.exists(gone));
    }

    @Test
    void aSupplementedVariableKeepsTheHostValueAfterAnOverrideLine() throws Throwable {
        // The supplemented HOME=/x leaves the host's HOME in place, and the later @mode override
        // line does not undo that; RedirectStdout upcast:said stores what echo prints in the
        // pipeline variable said.
        ParameterizedPipeline pipeline = load(dir, new String[] {"impl.CommandlineProcessor"},
                "commandline§2§Commandline", "sh -c \"echo $HOME\"", "commandline§2§RedirectStdout", "upcast:said",
                "commandline§2§CommandlineEnvvars", "@mode supplement\nHOME=\"/x\"\n@mode override\nWHO=\"y\"\n");
        runAll(pipeline);
        // trim drops the newline echo ends with.
        assertEquals(System.getenv("HOME"), pipeline.getPipelineVariable("said", "").toString().trim());
    }

    @Test
    void sectionsNestByHeadingLevel() throws Throwable {
        ParameterizedPipeline pipeline = load(dir, new String[] {"impl.SectioningProcessor"});
        DomHelper doc = pipeline.getPipelineState();
        Element body = doc.createInternalElement("body");
        doc.getDocument().appendChild(body);
        // Levels none, 1, none, 2, 1: the plain par before any heading stays in body, each level-1
        // par starts a section in body, and the level-2 par starts a section inside the first one.
        for (String level : new String[] {"", "1", "", "2", "1"}) {
            Element par = doc.createInternalElement("par");
            if (!level.isEmpty()) doc.setInternalAttribute(par, "heading-level", level);
            body.appendChild(par);
        }
        runAll(pipeline);
        assertEquals("par section section", names(body));
        Element first = (Element) body.getChildNodes().item(1);
        // The first section holds its heading par, the plain par after it, and the nested level-2
        // section as its third child.
        assertEquals("par par section", names(first));
        assertEquals("2", DomHelper.getInternalAttribute((Element) first.getChildNodes().item(2), "level"));
    }

    /** Items painted by a UPL tree processor of either dialect (002's context, 001's impl) are grouped into blocks. */
    @ParameterizedTest
    @ValueSource(strings = {"context.UplTreeProcessor", "impl.UPLTreeProcessor"})
    void paintedSiblingsAreGrouped(String uplTreeProcessor) throws Throwable {
        // The rule paints each uci:item with the list painter, and the grouper wraps each run of
        // adjacent painted siblings in one block, including the single trailing item.
        ParameterizedPipeline pipeline = load(dir, new String[] {uplTreeProcessor, "impl.GrouperProcessor"},
                "upl§2§UPLCode", "#namespace uci \"http://www.infinity-loop.de/namespace/2006/upcast-internal\";\n"
                        + "[element(uci:item)] { set-painter(list, {this}); }\n");
        DomHelper doc = pipeline.getPipelineState();
        Element root = doc.createInternalElement("doc");
        doc.getDocument().appendChild(root);
        for (String name : new String[] {"par", "item", "item", "par", "item"}) root.appendChild(doc.createInternalElement(name));
        runAll(pipeline);
        assertEquals("par block par block", names(root));
        assertEquals("item item", names((Element) root.getChildNodes().item(1)));
    }

    @Test
    void dtdValidationReportsOnlyTheInvalidFile() throws Throwable {
        // The internal DTD requires doc to hold exactly one p with text, so good.xml is valid and
        // bad.xml, with a q child, is not.
        String dtd = "<!DOCTYPE doc [<!ELEMENT doc (p)><!ELEMENT p (#PCDATA)>]>";
        Path good = Files.writeString(dir.resolve("good.xml"), dtd + "<doc><p>x</p></doc>");
        Path bad = Files.writeString(dir.resolve("bad.xml"), dtd + "<doc><q/></doc>");
        // Each instance writes its report to its own pipeline variable; with signal-fatal the
        // invalid file still lets runAll see CONTINUE.
        ParameterizedPipeline pipeline = load(dir, new String[] {"impl.ValidationProcessor", "impl.ValidationProcessor"},
                "validator§2§SourceFile", good.toString(), "validator§2§ReportDestination", "upcast:good",
                "validator§3§SourceFile", bad.toString(), "validator§3§ReportDestination", "upcast:bad",
                "validator§3§FinalizationMode", "signal-fatal"); // by default an invalid file ends the run
        runAll(pipeline);
        // A valid file gives an XML report whose validation-report element holds only whitespace.
        assertTrue(pipeline.getPipelineVariableString("good", "").matches("(?s)<\\?xml.*<validation-report>\\s*</validation-report>"));
        assertTrue(pipeline.getPipelineVariableString("bad", "").contains("<msg system-id=\"file:"), pipeline.getPipelineVariableString("bad", ""));
    }

    @Test
    void translatedCopyKeepsDefaultNamespaceCdataAndSystemDoctype() throws Throwable {
        // The DTD declares xmlns as a fixed attribute that the document also writes out, and the
        // copy must keep that declaration, the CDATA section as written, and a SYSTEM doctype.
        Files.writeString(dir.resolve("doc.dtd"), "<!ELEMENT doc (#PCDATA)><!ATTLIST doc xmlns CDATA #FIXED \"urn:d\">");
        Path in = Files.writeString(dir.resolve("in.xml"), "<!DOCTYPE doc SYSTEM \"doc.dtd\"><doc xmlns=\"urn:d\"><![CDATA[a<b]]></doc>");
        runAll(load(dir, new String[] {"impl.UnicodeTranslationProcessor"},
                "unicodetranslator§2§SourceFile", in.toString(), "unicodetranslator§2§DestinationFile", dir.resolve("out.xml").toString()));
        String out = Files.readString(dir.resolve("out.xml"), StandardCharsets.UTF_8);
        // Only the SYSTEM keyword of the doctype is checked, not the system id after it.
        assertTrue(out.contains("<!DOCTYPE doc SYSTEM \"") && out.contains("<doc xmlns=\"urn:d\"><![CDATA[a<b]]></doc>"), out);
    }

    @Test
    void reportOfAMalformedFileIsClosed() throws Throwable {
        // p is never closed, so the file is not well-formed.
        Path bad = Files.writeString(dir.resolve("bad.xml"), "<doc><p></doc>");
        ParameterizedPipeline pipeline = load(dir, new String[] {"impl.ValidationProcessor"},
                "validator§2§SourceFile", bad.toString(), "validator§2§ReportDestination", "upcast:bad",
                "validator§2§FinalizationMode", "signal-fatal");
        runAll(pipeline);
        String report = pipeline.getPipelineVariableString("bad", "");
        // Even after the parse error, the report names the file in a msg and ends with its closing
        // tag.
        assertTrue(report.contains("<msg system-id=\"file:") && report.endsWith("</validation-report>"), report);
    }

    /**
     * Joins the internal names of e's direct children with single spaces, in document order; an
     * element without children gives the empty string.
     */
    private static String names(Element e) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < e.getChildNodes().getLength(); i++)
            b.append(i > 0 ? " " : "").append(DomHelper.getInternalName(e.getChildNodes().item(i)));
        return b.toString();
    }
}
