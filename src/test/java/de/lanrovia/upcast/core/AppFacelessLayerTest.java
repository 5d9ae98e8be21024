package de.lanrovia.upcast.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.lanrovia.upcast.UpcastPipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.app.AbstractComponent.ExecutionResult;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.params.ParameterizedPipeline;
import de.lanrovia.util.inout.DiskFile;

/**
 * A pipeline document loaded through the headless application layer as the XML-RPC service loads
 * it (a parameterized pipeline with a parameter set on it), and run from behind the licence check:
 * Pipeline.execute and Module.execute refuse without a licence, so this does what they do once
 * their check has passed (the pipeline's init, configuration and reset, then each module's
 * AbstractComponent.execute in order).
 */
class AppFacelessLayerTest {
    @TempDir
    Path dir;

    private static String pref(String name, String value) {
        return "<pref name=\"" + name + "\" type=\"String\">" + value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "</pref>\n";
    }

    @Test
    void pipelineImportsTransformsValidatesAndExports() throws Throwable {
        Path in = Files.writeString(dir.resolve("in.xml"), "<doc><p>text</p></doc>");
        Path xsl = Files.writeString(dir.resolve("s.xsl"), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:param name=\"greeting\" select=\"'none'\"/>"
                + "<xsl:template match=\"/\"><out g=\"{$greeting}\"><xsl:value-of select=\"doc/p\"/></out></xsl:template></xsl:stylesheet>");
        Path rng = Files.writeString(dir.resolve("out.rng"), "<element name=\"out\" xmlns=\"http://relaxng.org/ns/structure/1.0\">"
                + "<attribute name=\"g\"/><text/></element>");
        String[] modules = {"PipelineVariablesModule", "XmlImporter", "XsltProcessor", "XmlValidator", "XmlExportModule"};
        StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<preferences type=\"upcast-pipeline\" version=\"4\">\n");
        doc.append("<pref name=\"pipeline§1§ModuleClasses\" type=\"List\">");
        for (String m : modules)
            doc.append("<item type=\"String\">de.lanrovia.upcast.modules.context.").append(m).append("</item>");
        doc.append("</pref>\n<pref name=\"pipeline§1§ModuleInstanceIDs\" type=\"List\">");
        for (int i = 0; i < modules.length; i++)
            doc.append("<item type=\"String\">").append(i + 2).append("</item>");
        doc.append("</pref>\n<pref name=\"pipeline§1§ModuleCount\" type=\"Integer\">5</pref>\n")
                .append(pref("pipelinevars§2§PipelineVariables", "Out=\"" + dir + "\""))
                .append(pref("xmlimport§3§SourceFile", in.toString()))
                .append(pref("xslt§4§SourceFile", in.toString()))
                .append(pref("xslt§4§Stylesheet", xsl.toString()))
                .append(pref("xslt§4§DestinationFile", "${pipeline:Out}/t.xml"))
                .append(pref("xslt§4§StylesheetParameters", "greeting=\"${pipeline:Greeting}\""))
                .append(pref("validator§5§SourceFile", "${pipeline:Out}/t.xml"))
                .append(pref("validator§5§SchemaType", "relaxng"))
                .append(pref("validator§5§RelaxSchemaLocation", rng.toString()))
                .append(pref("xmlexport§6§DestinationFile", "${pipeline:Out}/export.xml"))
                .append("</preferences>\n");
        Path ucdoc = Files.writeString(dir.resolve("p.ucdoc"), doc);

        AppFacelessLayer app = new AppFacelessLayer();
        app.initialize();
        ParameterizedPipeline pipeline = new ParameterizedPipeline(app, null, new DiskFile(ucdoc.toString()), null, app.gAppLogAggregator);
        new UpcastPipeline(pipeline).setPipelineParameter("Greeting", "hello layer");
        MethodHandle run = MethodHandles.privateLookupIn(Module.class, MethodHandles.lookup()).findSpecial(
                AbstractComponent.class, "execute", MethodType.methodType(ExecutionResult.class), Module.class);
        pipeline.init();
        pipeline.updateConfiguration();
        pipeline.reset();
        assertEquals(5, pipeline.getModules().size());
        for (Object o : pipeline.getModules()) {
            Module module = (Module) o;
            module.init();
            // an invalid transformation result would make the validator end the run (TERMINATE)
            assertEquals(ExecutionResult.CONTINUE, (ExecutionResult) run.invoke(module), module.toString());
            module.cleanup();
        }

        assertTrue(Files.readString(dir.resolve("t.xml")).contains("<out g=\"hello layer\">text</out>"));
        assertTrue(Files.readString(dir.resolve("export.xml")).contains("<p>text</p>"));
    }
}
