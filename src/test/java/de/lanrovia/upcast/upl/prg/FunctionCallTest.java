/*
 * Runs script programs through one runner and one evaluation context and checks each result as a
 * string: statements, user functions, lambdas, exceptions and many builtins. setUp builds a fresh
 * application, pipeline, runner and context before each test. The main helper wraps a body in a
 * main function placed beside a numeric twice function, runs that program, then evaluates it with
 * runPreamble. Tests that need nodes call tree first; it replaces the context with one rooted at a
 * new doc element, so later main calls in the same test see that tree. File tests paste absolute
 * paths under a JUnit temporary folder into the sheet text.
 */
package de.lanrovia.upcast.upl.prg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.upl.parser.UPLParsingException;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.UPLRunner;
import de.lanrovia.upcast.upl.util.UPLTranslator;
import de.lanrovia.util.inout.DiskFile;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Sheets of the 001/003 dialect parsed by UPLParser and run through UPLRunner and Context. */
class FunctionCallTest {

    private UPLRunner runner;
    private Context context;
    private Pipeline pipeline;

    @BeforeEach
    void setUp() throws Exception {
        UpcastApplication app = new UpcastApplication();
        app.initialize();
        // The context node is null here, so sheets see no tree until tree supplies one; the runner
        // writes its messages to this pipeline's logger.
        pipeline = new Pipeline(app, null, Module.ClientType.API, "t", null);
        runner = new UPLRunner(new DiskFile("sheet.upl"), null, null, pipeline.getLogger());
        context = new Context(null, pipeline, runner, true);
    }

    /**
     * Each call runs a new program made of twice plus this main, so every body can call twice; the
     * value that main returns is what runPreamble gives back here.
     */
    private String main(String body) throws Exception {
        runner.runProgram("function twice($x as Numeric) as Numeric { return $x * 2; }\n"
            + "function main() as Value { " + body + " }", context);
        return runner.runPreamble(context).getAsString();
    }

    @Test
    void statementsAndUserFunctions() throws Exception {
        // The for loop adds 0, 1, 2 and 4, with 3 skipped by continue, giving 7. The while loop
        // then doubles 7 to 14, 28 and 56, and breaks once 56 exceeds 50, so the result is 56.
        assertEquals("56", main("variable $s as Numeric := 0; variable $i as Numeric := 0;"
            + " for ($i := 0; $i < 5; $i++) { if ($i = 3) { continue; } $s := $s + $i; }"
            + " while ($s < 100) { $s := $s * 2; if ($s > 50) { break; } } return $s;"));
        // Starting with '' turns each operand into text: twice(21) gives 42, the castable test on
        // '5' gives true, and the cast of '7' gives 7.
        assertEquals("42 true 7", main("return '' + twice(21) + ' ' + ('5' castable as Numeric) + ' ' + ('7' cast as Numeric);"));
        // :: twice passes the named function as a lambda, and eval-lambda applies it, or the
        // anonymous lambda in $g, to an argument list: 21 becomes 42 and 1 becomes 2.
        assertEquals("42 2", main("variable $g as Lambda := ::($y as Numeric) as Numeric { return $y + 1; };"
            + " return '' + eval-lambda(:: twice, {21}) + ' ' + eval-lambda($g, {1});"));
        // The thrown exception is caught by its type, so the return in the catch block wins and
        // 'no' is never reached.
        assertEquals("caught", main("try { throw(oops, 'bad'); } catch ($e as Exception) { return 'caught'; } return 'no';"));
    }

    @Test
    void builtins() throws Exception {
        // ascending keeps duplicates, so both 3s stay; descendingRemoveDuplicates below reverses
        // the order and keeps a single 3.
        assertEquals("1 2 3 3", main("return sort({3, 1, 2, 3}, ascending);"));
        assertEquals("3 2 1", main("return sort({3, 1, 2, 3}, descendingRemoveDuplicates);"));
        // list-pop returns the 9 just pushed and leaves two items, so count($l) + 1 is 3.
        assertEquals("9 3", main("variable $l as List := {1, 2}; list-push($l, 9); return '' + list-pop($l) + ' ' + (count($l) + 1);"));
        // In binary 12 is 1100 and 10 is 1010, so AND gives 1000, which is 8, and XOR gives 0110,
        // which is 6.
        assertEquals("Hello Big World 8 6", main("return title-case('hello BIG world') + ' ' + bitwise-and(12, 10) + ' ' + bitwise-xor(12, 10);"));
        // a name with '-<digit>-' is one function name
        assertEquals("YWJj abc", main("return string-2-base64('abc') + ' ' + base64-2-string('YWJj');"));
        // these run through the engine's implementation of the same builtin
        assertEquals("def 3.14 Hi", main("return substring-tail('abcdef', 3) + ' ' + format-numeric(3.14159, decimal, 2)"
            + " + ' ' + codepoints-to-string({72, 105});"));
    }

    @Test
    void finallyRunsWhenTheCatchFails() throws Exception {
        // The inner catch throws a second exception, but finally still pushes 1 before that
        // exception leaves the block; the outer catch swallows it, so count($l) is 1.
        assertEquals("1", main("variable $l as List := {};"
            + " try { try { throw(oops, 'bad'); } catch ($e as Exception) { throw(oops, 'again'); } finally { list-push($l, 1); } }"
            + " catch ($e as Exception) { } return count($l);"));
    }

    @Test
    void indexOfStartsAtTheGivenPosition() throws Exception {
        // With start position 1 the expected result is 1, so a match right at the given position
        // is found, not skipped.
        assertEquals("1", main("return index-of('abcabc', 'a', 1);"));
    }

    @Test
    void callsBuiltInCodeResolveThemselves() throws Exception {
        // This program has no main, and its twice takes and returns a String; $p keeps its default
        // 'x' because nothing provides a value.
        runner.runProgram("parameter $p as String default 'x'; function twice($s as String) as String { return $s + $s; }", context);
        // no initialize() in the sheet: the entry point yields 0
        assertEquals("0", runner.runMain(context).getAsString());
        // Names resolve against this program's definitions, so twice is the string version and
        // upper-case is a builtin: 'x' becomes 'X', then 'XX'.
        FunctionCall call = new UPLTranslator().translateFunctionCall("twice(upper-case($p))", runner.getProgram().getDefinitions(), null, null, context);
        assertEquals("XX", call.eval(context).getAsString());
        // The sheet defines no message-text function, so evaluation fails with a message that
        // names it.
        UPLEvalException e = assertThrows(UPLEvalException.class, () -> runner.evaluateOptionalString(context));
        assertTrue(e.toString().contains("No function 'message-text'"), e.toString());
    }


    /** The sheet's context node becomes doc, holding one par per text. */
    private void tree(String... texts) {
        // A DOM document accepts only one root element, so tree can be called at most once per
        // test.
        Document doc = pipeline.getDocument();
        Element root = doc.createElement("doc");
        doc.appendChild(root);
        for (String text : texts) {
            root.appendChild(doc.createElement("par")).appendChild(doc.createTextNode(text));
        }
        // Later main calls evaluate against this context, so paths such as par[1] resolve from
        // doc.
        context = new Context(root, pipeline, runner, true);
    }

    @Test
    void fileAndArchiveBuiltins(@TempDir Path dir) throws Exception {
        String d = dir.toString();
        Files.createDirectories(dir.resolve("src/sub"));
        Files.writeString(dir.resolve("src/sub/a.txt"), "alpha");
        // fs-create gives true for the new folder, fs-info reports its type as folder, and a.txt
        // has size 5, the byte count of alpha.
        assertEquals("true folder 5", main("return '' + fs-create(FOLDER, '" + d + "/new') + ' ' + fs-info('" + d + "/new', type)"
            + " + ' ' + fs-info('" + d + "/src/sub/a.txt', size);"));
        // The archive uses src as its base folder and takes its entries from the list naming
        // src/sub; extraction into out reports true.
        assertEquals("true", main("create-zip-archive('" + d + "/x.zip', '" + d + "/src', {{'" + d + "/src/sub', {}}});"
            + " return extract-zip-archive('" + d + "/x.zip', '" + d + "/out');"));
        // The file lands at out/sub, not at out/src/sub, so entries are stored relative to the
        // base folder.
        assertEquals("alpha", Files.readString(dir.resolve("out/sub/a.txt")));
        // folders are compared by the paths below their roots
        String compare = "fs-compare(FOLDER, '" + d + "/src', '" + d + "/out', {})";
        assertEquals("0", main("return count(" + compare + ");"));
        // The empty b.txt exists only under src, the first folder, so the first difference reports
        // it as missing from the control, which is the second folder.
        Files.writeString(dir.resolve("src/b.txt"), "");
        assertEquals("missing from CONTROL", main("return value-at(value-at(" + compare + ", 1), 1);"));
        // For this 3 by 2 PNG, the second field of the first entry is png, and the second field of
        // the second entry is 3, matching the width.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("i.png").toFile());
        assertEquals("png 3", main("variable $i as List := get-image-information('" + d + "/i.png');"
            + " return value-at(value-at($i, 1), 2) + ' ' + value-at(value-at($i, 2), 2);"));
    }

    @Test
    void aFileOutsideTheBaseFolderLeavesTheZipArchiveAsItWas(@TempDir Path dir) throws Exception {
        String d = dir.toString();
        Files.createDirectories(dir.resolve("src/sub"));
        Files.writeString(dir.resolve("src/sub/a.txt"), "alpha");
        Files.writeString(dir.resolve("b.txt"), "beta");
        main("create-zip-archive('" + d + "/x.zip', '" + d + "/src', {{'" + d + "/src/sub', {}}}); return 0;");
        // b.txt lies beside src and not under it. After this call, extraction still succeeds and
        // still yields the file stored first.
        main("add-to-zip-archive('" + d + "/x.zip', '" + d + "/src', {{'" + d + "/b.txt', {}}}); return 0;");
        assertEquals("true", main("return extract-zip-archive('" + d + "/x.zip', '" + d + "/out');"));
        assertEquals("alpha", Files.readString(dir.resolve("out/sub/a.txt")));
    }

    @Test
    void anElementMissingFromTheControlIsReported(@TempDir Path dir) throws Exception {
        String d = dir.toString();
        // The two files differ only in the c element, and the difference checked is the second one
        // in the list, with 'different' in its first field.
        Files.writeString(dir.resolve("test.xml"), "<a><b/><c/></a>");
        Files.writeString(dir.resolve("control.xml"), "<a><b/></a>");
        // the extra element has no node on the control side
        assertEquals("different", main("return value-at(value-at(fs-compare(XML, '" + d + "/test.xml', '" + d + "/control.xml', {}), 2), 1);"));
    }

    @Test
    void xmlBuiltins(@TempDir Path dir) throws Exception {
        String d = dir.toString();
        Files.writeString(dir.resolve("in.xml"), "<a><b>x</b></a>");
        Files.writeString(dir.resolve("in2.xml"), "<a><b>z</b></a>");
        Files.writeString(dir.resolve("imp.xml"), "<?xml version='1.0'?><imp>i</imp>");
        // The stylesheet writes text: the content of a/b followed by parameter p. With x in the
        // input and y passed for p, the output is xy.
        Files.writeString(dir.resolve("t.xsl"), "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:param name='p'/><xsl:output method='text'/><xsl:template match='/'><xsl:value-of select='concat(a/b, $p)'/></xsl:template></xsl:stylesheet>");
        assertEquals("xy", main("return xslt('" + d + "/in.xml', '" + d + "/t.xsl', {{'p', 'y'}}, string, xalan);"));
        // The files differ only in the text of b, so the first difference is 'different', and its
        // fourth field is the path of that text node.
        assertEquals("different /a[1]/b[1]/text()[1]", main("variable $d as List := value-at(fs-compare(XML, '" + d + "/in.xml', '" + d + "/in2.xml', {}), 1);"
            + " return value-at($d, 1) + ' ' + value-at($d, 4);"));
        tree("abc", "def");
        // Without a mode, eval-xpath serializes the matched second par; in text mode it gives the
        // texts of both pars separated by a space.
        assertEquals("<par>def</par> abc def", main("return '' + eval-xpath('par[2]') + ' ' + eval-xpath('par', text);"));
        // last-child appends the imported root after the two par elements, and the file's XML
        // declaration does not show in the serialized doc.
        assertEquals("<doc><par>abc</par><par>def</par><imp>i</imp></doc>", main("import-document(last-child, '" + d + "/imp.xml', {}); return serialize-node({});"));
    }

    @Test
    void textMarkupAndLogBuiltins() throws Exception {
        tree("abc", "def");
        // With no bound modes, is-in-range counts 5 as inside 1 to 5, but not once the upper bound
        // is excluded. unescape-characters in double mode turns the doubled '.' into one, and in
        // xml mode resolves the entity and the character reference.
        assertEquals("50 true false a.b <xA", main("return '' + percentage(starts-with(string(), 'a')) + ' ' + is-in-range(5, 1, 5) + ' '"
            + " + is-in-range(5, 1, included, 5, excluded) + ' ' + unescape-characters('a..b', double, '.') + ' ' + unescape-characters('&lt;x&#65;', xml);"));
        // the text from position 2 on, over the end of the first text node
        assertEquals("<doc><par>aXYZ</par><par>ef</par></doc> new", main("variable $s as String := ''; overtype-text(2, 3, 'XYZ', {}); $s := serialize-node({});"
            + " set-node-value('par[1]', 'new'); return $s + ' ' + get-node-value('par[1]');"));
        // par[1] still holds 'new' from the previous call, since the tree persists across main
        // calls; markup-range wraps par[1] through par[2] in one uci:inline of type r.
        assertTrue(main("markup-range('par[1]', 'par[2]', 'group(r)'); return serialize-node({});").contains("uci:type=\"r\"><par>new</par><par>ef</par></uci:inline>"));
        // The warning logged to w2 comes back as the first message, and its level component reads
        // WARN.
        assertEquals("WARN", main("start-logger(w2, info); log-custom(w2, warning, 5, 'he', 'llo');"
            + " return get-log-message-component(value-at(get-log-messages(w2, {}, {}, {}), 1), level);"));
    }

    @Test
    void idAttributesSettingNamesTheFilteredAttributes() throws Exception {
        tree("abc");
        // The first child of doc is the single par that tree created.
        Element par = (Element) pipeline.getDocument().getDocumentElement().getFirstChild();
        par.setAttribute("key", "k1");
        par.setAttribute("lang", "en");
        // The setting makes key on par an ID attribute, so removeFilteredAttributes strips it
        // while lang, which is not named, stays.
        runner.runProgram("#set IDAttributes := 'par/@key';\nfunction main() as Value { return 0; }", context);
        runner.removeFilteredAttributes(par);
        assertEquals("false en", par.hasAttribute("key") + " " + par.getAttribute("lang"));
    }

    @Test
    void parseErrors() {
        // A bare name on the left of := is an Id, not a variable, and translating the sheet
        // rejects it; the unknown function nosuch is likewise refused during translation, before
        // anything runs.
        UPLParsingException e = assertThrows(UPLParsingException.class, () -> new UPLTranslator().translateSheet("[]{ a := 1; }", null, null, null));
        assertTrue(e.toString().contains("You may not assign a value to an Id."), e.toString());
        assertThrows(UPLParsingException.class, () -> new UPLTranslator().translateSheet("[]{ nosuch(1); }", null, null, null));
    }
}
