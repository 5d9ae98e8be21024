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

import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.app.AbstractComponent.ExecutionResult;
import de.lanrovia.upcast.core.AppFacelessLayer;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.params.ParameterizedPipeline;
import de.lanrovia.util.inout.DiskFile;

/**
 * A pipeline document naming the application layer's modules (modules.impl), loaded through
 * AppFacelessLayer and run from behind the licence check (each module's AbstractComponent.execute,
 * as Module.execute does once its check has passed): variables, two XSLT runs with a parameter, a
 * character map with an output encoding, and an internal command.
 */
class ImplModulesTest {
    @TempDir
    Path dir;

    private static String pref(String name, String value) {
        return "<pref name=\"" + name + "\" type=\"String\">" + value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "</pref>\n";
    }

    @Test
    void layerRunsTheApplicationModules() throws Throwable {
        Path in = Files.writeString(dir.resolve("in.xml"), "<doc><p>text</p></doc>");
        Path gone = Files.writeString(dir.resolve("gone.txt"), "x");
        Path xsl = Files.writeString(dir.resolve("s.xsl"), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:param name=\"g\" select=\"'none'\"/><xsl:template match=\"/\"><out g=\"{$g}\"><xsl:value-of select=\"doc/p\"/>\u00a9\u20ac\u00fc</out></xsl:template></xsl:stylesheet>");
        String[] modules = {"PipelineVariablesProcessor", "XSLTProcessor", "XsltModule", "UnicodeTranslationProcessor", "CommandlineProcessor"};
        StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<preferences type=\"upcast-pipeline\" version=\"4\">\n");
        doc.append("<pref name=\"pipeline§1§ModuleClasses\" type=\"List\">");
        for (String m : modules)
            doc.append("<item type=\"String\">de.lanrovia.upcast.modules.impl.").append(m).append("</item>");
        doc.append("</pref>\n<pref name=\"pipeline§1§ModuleInstanceIDs\" type=\"List\">");
        for (int i = 0; i < modules.length; i++)
            doc.append("<item type=\"String\">").append(i + 2).append("</item>");
        doc.append("</pref>\n<pref name=\"pipeline§1§ModuleCount\" type=\"Integer\">5</pref>\n")
                .append(pref("pipelinevars§2§PipelineVariables", "Out=\"" + dir + "\" G=\"layer\""))
                .append(pref("xslt§3§SourceFile", in.toString()))
                .append(pref("xslt§3§Stylesheet", xsl.toString()))
                .append(pref("xslt§3§DestinationFile", "${pipeline:Out}/a.xml"))
                .append(pref("xslt§3§StylesheetParameters", "g=\"${pipeline:G}\""))
                .append(pref("xslt§4§SourceFile", in.toString()))
                .append(pref("xslt§4§Stylesheet", xsl.toString()))
                .append(pref("xslt§4§DestinationFile", "${pipeline:Out}/b.xml"))
                .append(pref("xslt§4§StylesheetParameters", "g=\"saxon\""))
                .append(pref("xslt§4§XSLTProcessor", "saxon"))
                .append(pref("unicodetranslator§5§SourceFile", "${pipeline:Out}/a.xml"))
                .append(pref("unicodetranslator§5§DestinationFile", "${pipeline:Out}/c.xml"))
                .append(pref("unicodetranslator§5§OutputEncoding", "ISO-8859-1"))
                .append(pref("unicodetranslator§5§XMLVersion", "1.0"))
                .append(pref("unicodetranslator§5§UnicodeTranslationMap", "0xA9=\"(c)\"\n@charref 8364 8364 hex\n"))
                .append(pref("commandline§6§Commandline", "upcast:delete-file \"" + gone + "\""))
                .append("</preferences>\n");
        Path ucdoc = Files.writeString(dir.resolve("p.ucdoc"), doc);

        AppFacelessLayer app = new AppFacelessLayer();
        app.initialize();
        ParameterizedPipeline pipeline = new ParameterizedPipeline(app, null, new DiskFile(ucdoc.toString()), null, app.gAppLogAggregator);
        MethodHandle run = MethodHandles.privateLookupIn(Module.class, MethodHandles.lookup()).findSpecial(
                AbstractComponent.class, "execute", MethodType.methodType(ExecutionResult.class), Module.class);
        pipeline.init();
        pipeline.updateConfiguration();
        pipeline.reset();
        assertEquals(5, pipeline.getModules().size());
        for (Object o : pipeline.getModules()) {
            Module module = (Module) o;
            assertTrue(module.getClass().getName().startsWith("de.lanrovia.upcast.modules.impl."));
            module.init();
            assertEquals(ExecutionResult.CONTINUE, (ExecutionResult) run.invoke(module), module.toString());
            module.cleanup();
        }

        assertTrue(Files.readString(dir.resolve("a.xml")).contains("<out g=\"layer\">text\u00a9\u20ac\u00fc</out>"));
        assertTrue(Files.readString(dir.resolve("b.xml")).contains("<out g=\"saxon\">text"));
        String c = new String(Files.readAllBytes(dir.resolve("c.xml")), StandardCharsets.ISO_8859_1);
        assertTrue(c.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>") && c.contains("text(c)&#x20AC;\u00fc</out>"), c);
        assertFalse(Files.exists(gone));
    }
}
