/*
 * Writes small valid and invalid XML files and their schemas into a temporary folder, runs an
 * XmlValidator on each with a chosen schema type, and checks the messages it issues. validate()
 * wraps the module in an anonymous subclass that records each message code and, for infos, the
 * text before the first colon, then passes the call on so normal logging still happens. Tests look
 * for code -176 to tell an invalid run from a valid one, and for the recorded line where the error
 * position matters.
 */
package de.lanrovia.upcast.modules.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.core.AppFacelessLayer;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.util.log.LogEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The validator module's work behind its licence check: a valid and an invalid file, by DTD, XML Schema and RELAX NG. */
class XmlValidatorTest {

    /** Runs the module on the file and returns the message codes it issued (-32 error and its line, -176 invalid) and its infos. */
    private static List<Object> validate(Path file, String schemaType, String... more) throws Exception {
        // Builds a new application for each call, so no validator state carries over from one run
        // to the next.
        return validate(new UpcastApplication(), file, schemaType, more);
    }

    /**
     * app is initialized here, so callers pass an uninitialized instance; more holds extra
     * parameter names and values in alternating order.
     */
    private static List<Object> validate(UpcastApplication app, Path file, String schemaType, String... more) throws Exception {
        app.initialize();
        Pipeline pipeline = new Pipeline(app, null, Module.ClientType.API, "validator-test", null);
        List<Object> codes = new ArrayList<>();
        XmlValidator validator = new XmlValidator(pipeline) {
            @Override
            public LogEvent issueMessage(int msgcode, Object... params) {
                codes.add(msgcode);
                // For code -32 the second message parameter carries the line; storing it as "line
                // N" lets relaxNg check where the error was found.
                if (msgcode == -32)
                    codes.add("line " + params[1]);
                return super.issueMessage(msgcode, params);
            }

            @Override
            public LogEvent issueInfo(String message) {
                // Each info is cut at its first colon, so every info issued during a run has to
                // contain one.
                codes.add(message.substring(0, message.indexOf(':')));
                return super.issueInfo(message);
            }
        };
        validator.initializeConfiguration();
        validator.setParameter("SourceFile", file.toString());
        validator.setParameter("SchemaType", schemaType);
        // Steps by two, taking more[i] as the name and more[i + 1] as the value; all of them are
        // set before updateConfiguration.
        for (int i = 0; i < more.length; i += 2)
            validator.setParameter(more[i], more[i + 1]);
        validator.updateConfiguration();
        validator.reset();
        validator.performAction();
        return codes;
    }

    @Test
    void dtd(@TempDir Path dir) throws Exception {
        // The internal subset requires one or more p children, so the q in bad.xml breaks it.
        String dtd = "<!DOCTYPE doc [<!ELEMENT doc (p)+><!ELEMENT p (#PCDATA)>]>";
        Path good = Files.write(dir.resolve("good.xml"), (dtd + "<doc><p>a</p></doc>").getBytes(StandardCharsets.UTF_8));
        Path bad = Files.write(dir.resolve("bad.xml"), (dtd + "<doc><q>a</q></doc>").getBytes(StandardCharsets.UTF_8));
        assertFalse(validate(good, "dtd").contains(-176));
        List<Object> codes = validate(bad, "dtd");
        assertTrue(codes.contains(-32) && codes.contains(-176), codes.toString());
    }

    @Test
    void xmlSchema(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("s.xsd"), ("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
                + "<xs:element name=\"doc\"><xs:complexType><xs:sequence><xs:element name=\"p\" type=\"xs:int\"/>"
                + "</xs:sequence></xs:complexType></xs:element></xs:schema>").getBytes(StandardCharsets.UTF_8));
        // The schema is named relative to the instance, and both files are written to the same
        // folder; p is typed xs:int, so "1" passes and "x" fails.
        String head = "<doc xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"s.xsd\">";
        Path good = Files.write(dir.resolve("good.xml"), (head + "<p>1</p></doc>").getBytes(StandardCharsets.UTF_8));
        Path bad = Files.write(dir.resolve("bad.xml"), (head + "<p>x</p></doc>").getBytes(StandardCharsets.UTF_8));
        assertFalse(validate(good, "xmlschema").contains(-176));
        List<Object> codes = validate(bad, "xmlschema");
        assertTrue(codes.contains(-32) && codes.contains(-176), codes.toString());
        // the headless layer's pipelines resolve through its CatalogEntityResolver
        assertFalse(validate(new AppFacelessLayer(), good, "xmlschema").contains(-1));
        codes = validate(new AppFacelessLayer(), bad, "xmlschema");
        assertTrue(codes.contains(-32) && codes.contains(-176), codes.toString());
    }

    @Test
    void relaxNg(@TempDir Path dir) throws Exception {
        Path rng = Files.write(dir.resolve("s.rng"), ("<element name=\"doc\" xmlns=\"http://relaxng.org/ns/structure/1.0\">"
                + "<oneOrMore><element name=\"p\"><text/></element></oneOrMore></element>").getBytes(StandardCharsets.UTF_8));
        Path good = Files.write(dir.resolve("good.xml"), "<doc><p>a</p></doc>".getBytes(StandardCharsets.UTF_8));
        Path rnc = Files.write(dir.resolve("s.rnc"), "element doc { element p { text }+ }".getBytes(StandardCharsets.UTF_8));
        Path bad = Files.write(dir.resolve("bad.xml"), "<doc>\n<q>a</q></doc>".getBytes(StandardCharsets.UTF_8));
        // Each pair gives a schema path and its RelaxSyntax value, xml for the .rng file and
        // compact for the .rnc file; both describe the same grammar, so both must give the same
        // results.
        for (String[] schema : new String[][] { { rng.toString(), "xml" }, { rnc.toString(), "compact" } }) {
            List<Object> codes = validate(good, "relaxng", "RelaxSchemaLocation", schema[0], "RelaxSyntax", schema[1]);
            // A valid run must record exactly one item, the success info, and no message codes at
            // all.
            assertEquals(List.of("Validation succeeded"), codes);
            codes = validate(bad, "relaxng", "RelaxSchemaLocation", schema[0], "RelaxSyntax", schema[1]);
            assertTrue(codes.contains("line 2") && codes.contains(-176), codes.toString());
        }
    }
}
