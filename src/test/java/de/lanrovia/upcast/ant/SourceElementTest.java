package de.lanrovia.upcast.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The <source> element of both Ant tasks: the files it hands to the pipeline runs.
 */
class SourceElementTest {
    @Test
    void patternsPickFilesBelowTheBaseDirAndAFileWins(@TempDir Path base) throws Exception {
        Files.createDirectories(base.resolve("in"));
        for (String n : List.of("a.rtf", "b.rtf", "c.txt"))
            Files.writeString(base.resolve("in").resolve(n), "x");
        Project project = new Project();
        project.setBaseDir(base.toFile());

        SourceElement source = new SourceElement();
        source.setProject(project);
        source.setDir("in");
        source.createInclude().setName("*.rtf");
        source.build();
        assertEquals(List.of(new File(base.toFile(), "in/a.rtf").getAbsolutePath(), new File(base.toFile(), "in/b.rtf").getAbsolutePath()),
            source.getSourceFiles().stream().sorted().toList());

        source.setFile("in/c.txt");
        source.build();
        assertEquals(List.of(new File(base.toFile(), "in/c.txt").getAbsolutePath()), source.getSourceFiles());
    }
}
