package de.lanrovia.upcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tools from its main, in a JVM of its own, since main ends with System.exit. */
class ToolsTest {
    @TempDir
    Path dir;

    private String out;

    private int run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), "de.lanrovia.upcast.Tools"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        out = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    @Test
    void exportsOfAPipelineDocument() throws Exception {
        // with the text of the pipeline settings' Documentation tab
        Files.writeString(dir.resolve("example.ucdoc"), Files.readString(Path.of("src/test/resources/de/lanrovia/upcast/example.ucdoc"))
            .replace("</preferences>", "<pref name=\"pipeline\u00a71\u00a7ModuleDocumentation\" type=\"String\">Converts the test files.</pref></preferences>"));
        assertEquals(0, run("exportdocs", "example.ucdoc", "example.html"), out);
        assertTrue(Files.readString(dir.resolve("example.html")).contains("<td>Converts the test files.</td>"));
        assertEquals(0, run("exportxml", "example.ucdoc", "example.xml"), out);
        assertTrue(Files.readString(dir.resolve("example.xml")).contains("<module type=\"xmlimport\" name=\"XML Importer\""));
        assertEquals(0, run("exportant", "example.ucdoc", "build.xml"), out);
        assertTrue(Files.readString(dir.resolve("build.xml")).contains("de.lanrovia.upcast.ant.UpcastAntTask"));
        assertEquals(0, run("exportbuildnumber", "build.number"), out);
        assertEquals("upcast.build.number=1752", Files.readString(dir.resolve("build.number")));

        // the Java source compiles against the project
        assertEquals(0, run("exportjava", "example.ucdoc", "src"), out);
        Path java = dir.resolve("src/UpcastPipeline.java");
        assertTrue(Files.readString(java).contains("engine.setModuleType(\"xmlexport\")"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-d", dir.toString(),
            "-cp", System.getProperty("java.class.path"), java.toString()));

        assertEquals(1, run("nosuchtool"));
        assertTrue(out.contains("unknown tool: nosuchtool"), out);
    }

    @Test
    void exportedAntFileRunsOnItsSourcesAndTheRunnerSourceGoesIntoTheFolder() throws Exception {
        Files.writeString(dir.resolve("demo.ucdoc"), Files.readString(Path.of("src/test/resources/de/lanrovia/upcast/example.ucdoc"))
            .replace("</preferences>", "<pref name=\"pipeline§1§ExportAntSourceCode\" type=\"String\">"
                + "&lt;source dir=\"${taskbase}/in\" includes=\"*.xml\"/&gt;</pref></preferences>"));
        Files.createDirectories(dir.resolve("in"));
        Files.writeString(dir.resolve("in/a.xml"), "<doc/>");
        assertEquals(0, run("exportant", "demo.ucdoc", "build.xml"), out);
        Project project = new Project();
        project.init();
        project.setBaseDir(dir.toFile());
        ProjectHelper.configureProject(project, dir.resolve("build.xml").toFile());
        BuildException e = assertThrows(BuildException.class, () -> project.executeTarget(project.getDefaultTarget()));
        assertTrue(e.getMessage().contains("licence refused"), e.getMessage());

        assertEquals(0, run("exportjavarunner", "demo.ucdoc", "runner"), out);
        assertTrue(Files.exists(dir.resolve("runner/UpcastPipeline.java")), out);
    }
}
