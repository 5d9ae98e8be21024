/*
 * Writes a small XML file with two oosa property sets and runs OOSAHandler's main on it, capturing
 * standard output to check it finishes. It then parses the same file with a new handler through
 * SAX and checks how render writes one set back.
 */
package de.lanrovia.util.xslt.project.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The oosa property sets collected from a file: the main parses it, render gives one set back. */
class OOSAHandlerTest {

    @Test
    void collectsPropertySetsAndRendersOne(@TempDir Path dir) throws Exception {
        // The & in the value and the property without a value check escaping and a missing
        // attribute; set b is empty.
        Path f = Files.writeString(dir.resolve("o.xml"), "<sets><oosa oosaId=\"a\"><property name=\"w\" value=\"1&amp;2\"/>"
                + "<property name=\"h\"/></oosa><oosa oosaId=\"b\"/></sets>");
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // main prints to standard output, so the stream is swapped for a buffer and restored in
        // finally.
        System.setOut(new PrintStream(buf, true));
        try {
            OOSAHandler.main(new String[] { f.toString() });
        } finally {
            System.setOut(old);
        }
        // The captured output is passed as the message, so a failure shows what main printed.
        assertTrue(buf.toString().contains("finished!"), buf.toString());

        OOSAHandler handler = new OOSAHandler();
        // The handler collects the sets while the file is parsed through SAX.
        XMLTools.parseSAX(new XMLProcessingConfiguration(handler), new InputProxy(f.toString()));
        // render escapes & again as &amp;, writes empty elements with " />" and leaves out the
        // value attribute when it is missing.
        assertEquals("<oosa oosaId=\"a\"><property name=\"w\" value=\"1&amp;2\" /><property name=\"h\" /></oosa>", handler.render("a"));
        // An unknown id gives an empty oosa element rather than null.
        assertEquals("<oosa/>", handler.render("missing"));
    }
}
