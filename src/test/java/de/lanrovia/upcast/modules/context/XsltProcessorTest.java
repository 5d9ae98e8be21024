/*
 * Runs one XSLT 1.0 stylesheet with a greeting parameter over a small source file, once for each
 * engine name (saxon, saxon6 and xalan), and checks that every output holds both the parameter
 * value and the source text. Each engine gets its own pipeline and XsltProcessor, set up with
 * initializeConfiguration, setParameter, updateConfiguration and reset before performAction.
 */
package de.lanrovia.upcast.modules.context;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.modules.Module;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The xslt module's work behind its licence check: one stylesheet with a parameter, run by each engine the setting names. */
class XsltProcessorTest {

    @Test
    void stylesheetParameterReachesTheOutput(@TempDir Path dir) throws Exception {
        Path src = Files.write(dir.resolve("in.xml"), "<doc><p>text</p></doc>".getBytes(StandardCharsets.UTF_8));
        // The default 'none' would show in the output only if the parameter did not reach the
        // stylesheet.
        Path xsl = Files.write(dir.resolve("s.xsl"), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:param name=\"greeting\" select=\"'none'\"/>"
                + "<xsl:template match=\"/\"><out g=\"{$greeting}\"><xsl:value-of select=\"doc/p\"/></out></xsl:template>"
                + "</xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
        UpcastApplication app = new UpcastApplication();
        app.initialize();
        for (String engine : new String[] {"saxon", "saxon6", "xalan"}) {
            Pipeline pipeline = new Pipeline(app, null, Module.ClientType.API, "xslt-test", null);
            // Each engine writes its own file, so no run can pass on another engine's output.
            Path out = dir.resolve("out-" + engine + ".xml");
            XsltProcessor xslt = new XsltProcessor(pipeline);
            xslt.initializeConfiguration();
            xslt.setParameter("SourceFile", src.toString());
            xslt.setParameter("Stylesheet", xsl.toString());
            xslt.setParameter("DestinationFile", out.toString());
            // The value is quoted so that the space stays inside it; the output must read g="hi
            // there".
            xslt.setParameter("StylesheetParameters", "greeting=\"hi there\"");
            xslt.setParameter("XSLTProcessor", engine);
            xslt.updateConfiguration();
            xslt.reset();
            xslt.performAction();

            String result = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
            assertTrue(result.contains("<out g=\"hi there\">text</out>"), engine + ": " + result);
        }
    }
}
