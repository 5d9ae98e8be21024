/*
 * Feeds a batch document to a SAX parser with BCFRunner as the handler, so the batch runs while it
 * is being parsed. The settings define Greeting and Dir, which the xslt module reads through
 * ${pipeline:...} references for its output path and its stylesheet parameter. The uplcode module
 * that follows makes the parse throw. The test checks both the written output and the refusal
 * message.
 */
package de.lanrovia.upcast.util.bcf;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

import de.lanrovia.util.UpcastException;

/**
 * A batch file run by the batch runner through the engine: its settings become pipeline variables,
 * the free XSLT module runs with a parameter taken from them, and the licensed UPL module is refused.
 */
class BCFRunnerTest {
    @TempDir
    Path dir;

    @Test
    void batchFileRunsItsModulesUpToTheLicenceRefusal() throws Exception {
        Path in = Files.writeString(dir.resolve("in.xml"), "<doc><p>text</p></doc>");
        Path xsl = Files.writeString(dir.resolve("s.xsl"), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:param name=\"greeting\"/><xsl:template match=\"/\"><out g=\"{$greeting}\"><xsl:value-of select=\"doc/p\"/></out></xsl:template></xsl:stylesheet>");
        // &quot; puts double quotes around the substituted greeting inside the parameter value, so
        // the stylesheet receives the string hi batch.
        String batch = "<ucdoc><settings><param name=\"Greeting\" value=\"hi batch\"/><param name=\"Dir\" value=\"" + dir + "\"/></settings><pipeline>"
                + "<module type=\"xslt\" name=\"transform\"><param name=\"SourceFile\" value=\"" + in + "\"/>"
                + "<param name=\"Stylesheet\" value=\"" + xsl + "\"/><param name=\"DestinationFile\" value=\"${pipeline:Dir}/out.xml\"/>"
                + "<param name=\"StylesheetParameters\" value=\"greeting=&quot;${pipeline:Greeting}&quot;\"/></module>"
                + "<module type=\"uplcode\" name=\"upl\"/></pipeline></ucdoc>";

        UpcastException refusal = assertThrows(UpcastException.class, () -> SAXParserFactory.newInstance().newSAXParser()
                .parse(new InputSource(new StringReader(batch)), new BCFRunner(null, "test")));

        // out.xml exists after the exception, so the xslt module finished before the uplcode
        // module was refused.
        assertTrue(Files.readString(dir.resolve("out.xml")).contains("<out g=\"hi batch\">text</out>"));
        assertTrue(refusal.getMessage().contains("does not include the required (API-) feature(s) for the module"), refusal.getMessage());
    }
}
