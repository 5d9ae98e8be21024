/*
 * Runs importer, UPL and nested pipeline modules through ImplModulesTest.load and runAll, then
 * checks the DOM the importer leaves as the pipeline document, or runs the modules by hand where
 * one must not continue. Inputs are written to the temporary directory before loading, because the
 * module prefs carry their paths.
 */
package de.lanrovia.upcast.modules.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.app.AbstractComponent.ExecutionResult;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.params.ParameterizedPipeline;

/**
 * The application layer's XML importer, UPL and nested pipeline modules in pipeline documents
 * loaded through AppFacelessLayer (ImplModulesTest.load), run from behind their licence check.
 */
class ImportModulesTest {
    @TempDir
    Path dir;

    @Test
    void xmlFileBecomesThePipelineDocument() throws Throwable {
        // x:p starts on the second line, its text ends in a CDATA section, and a comment follows
        // it as the last child of book.
        Path in = Files.writeString(dir.resolve("in.xml"), "<book xmlns:x=\"urn:x\">\n  <x:p id=\"a\">text<![CDATA[<raw>]]></x:p><!--c--></book>");
        // AttachLocatorInfo adds internal attributes holding source positions, checked at the end.
        ParameterizedPipeline pipeline = ImplModulesTest.load(dir, new String[] {"impl.XMLImporter"},
                "xmlimport§2§SourceFile", in.toString(), "xmlimport§2§AttachLocatorInfo", "true");
        ImplModulesTest.runAll(pipeline);
        Element book = pipeline.getDocument().getDocumentElement();
        assertEquals("book", book.getLocalName());
        Element p = (Element) book.getElementsByTagNameNS("urn:x", "p").item(0);
        assertEquals("a", p.getAttribute("id"));
        // The CDATA content joins the text node, giving text<raw>.
        assertEquals("text<raw>", p.getTextContent());
        assertEquals("c", book.getLastChild().getNodeValue());
        assertEquals("2", p.getAttributeNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", "starttag-end-line"));
    }

    @Test
    void uplRulesGroupingAndMain() throws Throwable {
        Path in = Files.writeString(dir.resolve("in.xml"), "<doc><p>a</p><item>b</item><item>c</item><p>d</p></doc>");
        // With RunGrouper, UPLTreeProcessor both applies the rule and groups the painted items;
        // UPLProcessor then runs main, whose return value lands in ModuleResult.
        ParameterizedPipeline pipeline = ImplModulesTest.load(dir, new String[] {"impl.XMLImporter", "impl.UPLTreeProcessor", "impl.UPLProcessor"},
                "xmlimport§2§SourceFile", in.toString(), "upl§3§RunGrouper", "true",
                "upl§3§UPLCode", "[element(item)] { set-attr(n, \"1\"); set-painter(list, {this}); }\n",
                "uplcode§4§UPLCode", "function main() as Value { return \"done\"; }\n");
        ImplModulesTest.runAll(pipeline);
        Element doc = pipeline.getDocument().getDocumentElement();
        // Child 1 is the block that took the two items' place after the first p.
        Element group = (Element) doc.getChildNodes().item(1);
        assertEquals("block", group.getLocalName());
        assertEquals(2, group.getChildNodes().getLength());
        assertEquals("1", ((Element) group.getFirstChild()).getAttribute("n"));
        assertEquals("done", pipeline.getPipelineVariableString("ModuleResult", ""));
    }

    @Test
    void nestedPipelineLoadsAndStopsAtItsOwnLicenceCheck() throws Throwable {
        // The path is relative to the working directory, so the test must run from the project
        // root.
        Path doc = Files.copy(Path.of("src/test/resources/de/lanrovia/upcast/example.ucdoc"), dir.resolve("inner.ucdoc"));
        Path in = Files.writeString(dir.resolve("in.xml"), "<book/>");
        String vars = "SourceFile=\"" + in + "\" DestinationFolder=\"" + dir + "\"";
        // Only module 2 sets RequiredComponentVersion 0.1; module 3 goes on to the inner
        // pipeline's own licence check.
        ParameterizedPipeline pipeline = ImplModulesTest.load(dir, new String[] {"impl.ExternalPipelineProcessor", "impl.ExternalPipelineProcessor"},
                "extpipeline§2§SourceFile", doc.toString(), "extpipeline§2§RequiredComponentVersion", "0.1", "extpipeline§2§PipelineVariables", vars,
                "extpipeline§2§FinalizationMode", "signal-fatal", // the refusal (-211) is an error, which would end the run
                "extpipeline§3§SourceFile", doc.toString(), "extpipeline§3§PipelineVariables", vars);
        // runAll is not used because module 3 has to return TERMINATE, and neither module's
        // cleanup is called.
        MethodHandle execute = MethodHandles.privateLookupIn(Module.class, MethodHandles.lookup()).findSpecial(
                AbstractComponent.class, "execute", MethodType.methodType(ExecutionResult.class), Module.class);
        ExecutionResult[] expected = {ExecutionResult.CONTINUE, ExecutionResult.TERMINATE}; // version refused, licence refused
        for (int i = 0; i < 2; i++) {
            Module module = (Module) pipeline.getModules().get(i);
            module.init();
            assertEquals(expected[i], (ExecutionResult) execute.invoke(module));
        }
        // No in.xml.xml was written to the destination folder.
        assertFalse(Files.exists(dir.resolve("in.xml.xml")));
    }
}
