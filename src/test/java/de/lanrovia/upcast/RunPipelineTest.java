package de.lanrovia.upcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RunPipeline from its main, in a JVM of its own, since main ends with System.exit. */
class RunPipelineTest {
    @TempDir
    Path dir;

    private String out;

    private int run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), "de.lanrovia.upcast.RunPipeline"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        out = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    @Test
    void helpVersionAndMissingFile() throws Exception {
        assertEquals(0, run());
        assertTrue(out.contains("-p <name> <value>+"), out);
        Path doc = Files.copy(Path.of("src/test/resources/de/lanrovia/upcast/example.ucdoc"), dir.resolve("example.ucdoc"));
        assertEquals(0, run(doc.toString(), "-help"));
        assertTrue(out.contains("Standard options:"), out);
        assertEquals(0, run(doc.toString(), "-version"));
        assertTrue(out.contains("Build 1752"), out);
        assertEquals(2, run("missing.ucdoc"));
        assertTrue(out.contains("does not exist or cannot be read"), out);
    }

    @Test
    void runStopsAtTheLicenceCheck() throws Exception {
        Path doc = Files.copy(Path.of("src/test/resources/de/lanrovia/upcast/example.ucdoc"), dir.resolve("example.ucdoc"));
        assertEquals(1, run(doc.toString(), "-p", "SourceFile", "in.xml", "-debug", "2"));
        assertTrue(out.contains("NO LICENSE"), out);
        assertTrue(out.contains("Exiting with exit code 1."), out);
        assertFalse(out.contains("NullPointerException") || out.contains("\nnull\n"), out);
        // a parameter the document does not define is refused before the run
        assertEquals(1, run(doc.toString(), "-p", "Nonesuch", "x"));
        assertTrue(out.contains("'Nonesuch'"), out);
    }
}
