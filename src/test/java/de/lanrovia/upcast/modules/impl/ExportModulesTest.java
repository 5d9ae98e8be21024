package de.lanrovia.upcast.modules.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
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
 * The application layer's export modules in a pipeline document loaded through AppFacelessLayer,
 * after the RTF importer, each run from behind the licence check (AbstractComponent.execute, as
 * Module.execute does once its check has passed).
 */
class ExportModulesTest {
    @TempDir
    Path dir;

    private ParameterizedPipeline run(String[] classes, String... prefs) throws Throwable {
        StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<preferences type=\"upcast-pipeline\" version=\"4\">\n");
        StringBuilder ids = new StringBuilder();
        doc.append("<pref name=\"pipeline§1§ModuleClasses\" type=\"List\">");
        for (int i = 0; i < classes.length; i++) {
            doc.append("<item type=\"String\">de.lanrovia.upcast.modules.").append(classes[i]).append("</item>");
            ids.append("<item type=\"String\">").append(i + 2).append("</item>");
        }
        doc.append("</pref>\n<pref name=\"pipeline§1§ModuleInstanceIDs\" type=\"List\">").append(ids)
                .append("</pref>\n<pref name=\"pipeline§1§ModuleCount\" type=\"Integer\">").append(classes.length).append("</pref>\n");
        for (int i = 0; i < prefs.length; i += 2)
            doc.append("<pref name=\"").append(prefs[i]).append("\" type=\"String\">").append(prefs[i + 1]).append("</pref>\n");
        Path ucdoc = Files.writeString(dir.resolve("p.ucdoc"), doc.append("</preferences>\n"));
        AppFacelessLayer app = new AppFacelessLayer();
        app.initialize();
        ParameterizedPipeline pipeline = new ParameterizedPipeline(app, null, new DiskFile(ucdoc.toString()), null, app.gAppLogAggregator);
        pipeline.init();
        pipeline.updateConfiguration();
        pipeline.reset();
        pipeline.setPipelineVariable("TemporaryItemsFolder", dir.toString());
        MethodHandle execute = MethodHandles.privateLookupIn(Module.class, MethodHandles.lookup()).findSpecial(
                AbstractComponent.class, "execute", MethodType.methodType(ExecutionResult.class), Module.class);
        for (Object o : pipeline.getModules()) {
            Module module = (Module) o;
            module.init();
            assertEquals(ExecutionResult.CONTINUE, (ExecutionResult) execute.invoke(module), module.toString());
            module.cleanup();
        }
        return pipeline;
    }

    private Path rtf() throws Exception {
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
}
