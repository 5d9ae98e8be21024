package de.lanrovia.upcast.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import de.lanrovia.upcast.app.UpcastApplication;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The <upcast> task run by Ant from a build file, up to the licence check. */
class UpcastAntTaskTest {
    @Test
    void inlinePipelineRunsPerSourceUpToTheLicenceCheck(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("in"));
        Files.writeString(dir.resolve("in/a.xml"), "<doc/>");
        Files.writeString(dir.resolve("build.xml"), """
            <project name="t" default="run" basedir=".">
              <taskdef name="upcast" classname="de.lanrovia.upcast.ant.UpcastAntTask"/>
              <target name="run">
                <upcast name="demo">
                  <settings><parameters><param name="DestinationFolder" value="out"/></parameters></settings>
                  <pipeline>
                    <module type="xmlimport" name="Import"><param name="SourceFile" value="$${pipeline:SourceFile}"/></module>
                    <module type="xmlexport" name="Export"><param name="DestinationFile" value="out/a.xml"/></module>
                  </pipeline>
                  <source dir="in" includes="*.xml"/>
                </upcast>
              </target>
            </project>""");
        Project project = new Project();
        project.init();
        project.setBaseDir(dir.toFile()); // Maven's "basedir" system property would win otherwise
        ProjectHelper.configureProject(project, dir.resolve("build.xml").toFile());
        BuildException e = assertThrows(BuildException.class, () -> project.executeTarget("run"));
        assertTrue(e.getMessage().contains("licence refused") && e.getMessage().contains("XML Exporter"), e.getMessage());
    }

    @Test
    void aParameterValueOutsideAsciiReachesTheModule(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("build.xml"), """
            <project name="t" default="run" basedir=".">
              <taskdef name="upcast" classname="de.lanrovia.upcast.ant.UpcastAntTask"/>
              <target name="run">
                <upcast name="demo"><settings/><pipeline><module type="commandline" name="Say">
                  <param name="Commandline" value="sh -c &quot;echo Grüße &gt; %s&quot;"/>
                </module></pipeline></upcast>
              </target>
            </project>""".formatted(dir.resolve("said.txt")));
        Project project = new Project();
        project.init();
        project.setBaseDir(dir.toFile());
        ProjectHelper.configureProject(project, dir.resolve("build.xml").toFile());
        project.executeTarget("run");
        assertEquals("Grüße", Files.readString(dir.resolve("said.txt")).trim());
    }

    @Test
    void encodingsTakeTheFilesOfAnIncludePattern(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("a.encoding"), "");
        Project project = new Project();
        project.setBaseDir(dir.toFile());
        EncodingsElement encodings = new EncodingsElement();
        encodings.setProject(project);
        encodings.createInclude().setName("*.encoding");
        assertEquals(1, encodings.getEncodings().size());
    }

    @Test
    void runnerReadsACatalogGivenByARelativePath(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("catalog.xml"),
            "<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\"><uri name=\"urn:t\" uri=\"t.xsl\"/></catalog>");
        Files.writeString(dir.resolve("build.xml"), """
            <project name="t" default="run" basedir=".">
              <taskdef name="upcast-runner" classname="de.lanrovia.upcast.ant.UpcastRunnerAntTask"/>
              <target name="run">
                <upcast-runner file="%s"><catalogs><catalog file="%s"/></catalogs></upcast-runner>
              </target>
            </project>""".formatted(Path.of("src/test/resources/de/lanrovia/upcast/example.ucdoc").toAbsolutePath(),
                Path.of("").toAbsolutePath().relativize(dir.resolve("catalog.xml"))));
        Project project = new Project();
        project.init();
        project.setBaseDir(dir.toFile());
        ProjectHelper.configureProject(project, dir.resolve("build.xml").toFile());
        assertThrows(BuildException.class, () -> project.executeTarget("run"));   // the licence check
        assertEquals(dir.resolve("t.xsl").toFile().toURI().toString(),
            UpcastApplication.getGlobalEntityResolver().resolve("urn:t", null).getSystemId());
    }
}
