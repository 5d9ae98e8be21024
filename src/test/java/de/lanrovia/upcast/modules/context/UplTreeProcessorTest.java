/*
 * Builds a small internal tree (a doc holding a par and a span) in a fresh pipeline, runs an
 * UplTreeProcessor with a rule sheet over it, and checks the attributes, renames, insertions and
 * groupings the rules leave. run() prefixes every sheet with the uci and csso namespace
 * declarations and calls initializeConfiguration, setParameter, updateConfiguration, reset and
 * performAction in that order. The root, par and other fields are replaced on each run so tests
 * can inspect the resulting tree. The last test instead takes its tree from an RTF import and runs
 * the module in the importer's pipeline.
 */
package de.lanrovia.upcast.modules.context;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.modules.Module;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** The upl module's work behind its licence check (updateConfiguration, reset, performAction) on a small tree. */
class UplTreeProcessorTest {

    private static final String UCI = "http://www.infinity-loop.de/namespace/2006/upcast-internal";

    private Element root;
    private Element par;
    private Element other;

    /**
     * Leaves the grouper off; only the painted-range test turns it on.
     */
    private void run(String code) throws Exception {
        run(code, false);
    }

    private void run(String code, boolean runGrouper) throws Exception {
        UpcastApplication app = new UpcastApplication();
        app.initialize();
        Pipeline pipeline = new Pipeline(app, null, Module.ClientType.API, "upl-test", null);
        DomHelper doc = pipeline.getPipelineState();
        root = doc.createInternalElement("doc");
        doc.getDocument().appendChild(root);
        par = doc.createInternalElement("par");
        root.appendChild(par);
        other = doc.createInternalElement("span");
        root.appendChild(other);

        UplTreeProcessor upl = new UplTreeProcessor(pipeline);
        upl.initializeConfiguration();
        upl.setParameter("UPLCode", "#namespace uci \"" + UCI + "\";\n"
                + "#namespace csso \"http://www.infinity-loop.de/namespace/2006/upcast-cssoverride\";\n" + code);
        // With RunGrouper on, the range marked by mark-start and mark-end is wrapped in a block
        // element; see paintedRangeIsGrouped.
        upl.setParameter("RunGrouper", runGrouper);
        upl.updateConfiguration();
        upl.reset();
        upl.performAction();
    }

    @Test
    void sheetChangesTheTree() throws Exception {
        // The par rule counts $n up to 3 and so takes the then branch; label is upper-case "hello"
        // plus "!", and len adds string-length 4 to the count of the three-item list, giving 7.
        run("function shout( $s as String ) as String { return upper-case($s) + \"!\"; }\n"
                + "[element(uci:par)] {\n"
                + "  variable $n as Numeric := 0;\n"
                + "  while ($n < 3) { $n := $n + 1; }\n"
                + "  if ($n = 3) { set-attr(n, $n); } else { set-attr(n, \"other\"); }\n"
                + "  set-attr(label, shout(substring-before(\"hello world\", \" \")));\n"
                + "  set-attr(len, string-length(\"abcd\") + count(append({1, 2}, 3)));\n"
                + "}\n");

        assertEquals("3", par.getAttribute("n"));
        assertEquals("HELLO!", par.getAttribute("label"));
        assertEquals("7", par.getAttribute("len"));
        // The span matches no rule in this sheet, so it keeps no attributes.
        assertEquals(0, other.getAttributes().getLength());
    }

    @Test
    void loopsBuiltinsStylesAndNodeChanges() throws Exception {
        // mark() runs with the matched par as its context: it appends c to order and returns
        // false, so the do-while ends after one pass.
        run("function mark() as Bool { set-attr(order, get-attr(order) + \"c\"); return false; }\n"
                + "[element(uci:par)] {\n"
                + "  variable $l as List := {3, 1, 2};\n"
                + "  variable $sum as Numeric := 0;\n"
                + "  variable $x as Numeric := 0;\n"
                + "  variable $i as Numeric := 0;\n"
                + "  for-each ($x in $l) { $sum := $sum + $x; }\n"
                + "  for ($i := 0; $i < 2; $i := $i + 1) { $sum := $sum + 10; }\n"
                + "  do { $sum := $sum + 100; } while ($sum < 100);\n"
                + "  set-attr(order, \"\"); do { set-attr(order, get-attr(order) + \"b\"); } while (mark());\n"
                + "  set-attr(sum, $sum);\n"
                + "  set-attr(numbers, string-join({min(4, 2), max(4, 2), abs(-5)}, \" \"));\n"
                + "  set-attr(list, to-string(value-at($l, 2)) + \"/\" + string-join(remove(append($l, 9), 1), \",\"));\n"
                + "  set-attr(text, replace(normalize-space(\"  a  b \"), \"b\", \"c\") + substring(\"hello\", 2, 3) + index-of(\"abc\", \"c\"));\n"
                + "  set-attr(csso:color, \"red\");\n"
                + "  try { throw(UserDefinedException); } catch ($e as UserDefinedException) { set-attr(caught, \"yes\"); }\n"
                + "  insert-nodes(\".\", first-child, \"<uci:note/>\");\n"
                + "  set-attr(copy, get-attr(sum) + 1);\n"
                + "  rename-element(uci:para);\n"
                + "}\n"
                + "[element(uci:span)] { replace-with-text(upper-case(\"t\")); }\n");

        // rename-element keeps the par in place, so it is still the root's first child. Sum worked
        // through: the for-each adds 3+1+2 = 6, the for loop adds 10 twice to reach 26, and the
        // do-while body adds 100 once to reach 126, after which 126 < 100 is false.
        Element renamed = (Element) root.getFirstChild();
        assertEquals("para", renamed.getLocalName());
        assertEquals("126", renamed.getAttribute("sum"));
        // the do-while body runs before its condition is first tested
        assertEquals("bc", renamed.getAttribute("order"));
        // min gives 2, max gives 4 and abs(-5) gives 5.
        assertEquals("2 4 5", renamed.getAttribute("numbers"));
        // value-at counts from 1, so position 2 of {3, 1, 2} is 1; removing position 1 from {3, 1,
        // 2, 9} leaves 1,2,9.
        assertEquals("1/1,2,9", renamed.getAttribute("list"));
        // get-attr returns the string "126", so adding 1 concatenates to 1261 instead of summing
        // to 127.
        assertEquals("1261", renamed.getAttribute("copy"));
        // normalize-space gives "a b", the replace makes "a c", substring from 2 for 3 characters
        // adds "ell", and index-of adds 3, the 1-based position of c.
        assertEquals("a cell3", renamed.getAttribute("text"));
        assertEquals("red", renamed.getAttributeNS("http://www.infinity-loop.de/namespace/2006/upcast-cssoverride", "color"));
        assertEquals("yes", renamed.getAttribute("caught"));
        // first-child placed the inserted note before the par's other children.
        assertEquals("note", renamed.getFirstChild().getLocalName());
        // The span rule replaces the whole element with the text T, which becomes the root's last
        // child.
        assertEquals("T", root.getLastChild().getTextContent());
    }

    @Test
    void markupStyleWithANonMatchAction() throws Exception {
        // The inserted span's string value "long text" has 9 characters, more than 5, so the group
        // action is chosen and markup-style returns true; ignore() would apply only if the test
        // failed.
        run("[element(uci:par)] { insert-nodes(\".\", first-child, \"<uci:span>long text</uci:span>\");\n"
                + "  set-attr(r, markup-style(string-length(string()) > 5, \"group(long)\", \"ignore()\")); }\n");

        assertEquals("true", par.getAttribute("r"));
        // The group wrapping the text is expected as the first child of the inserted span.
        Element group = (Element) par.getFirstChild().getFirstChild();
        assertEquals("long", group.getAttributeNS(UCI, "type"));
        assertEquals("long text", group.getTextContent());
    }

    @Test
    void paintedRangeIsGrouped() throws Exception {
        // mark-start on the par and mark-end on the span bound range g; with the grouper on, both
        // end up inside one block element typed g.
        run("[element(uci:par)] { mark-start(g); set-painter(g, {'start*end'}); set-paint-attr(g, role, \"x\");\n"
                + "  attach-value(k, \"w\"); set-attr(got, get-value(k)); set-attr(n, count(detach-values())); }\n"
                + "[element(uci:span)] { mark-end(g); }\n", true);

        Element block = (Element) root.getFirstChild();
        assertEquals("block", block.getLocalName());
        assertEquals("g", block.getAttributeNS(UCI, "type"));
        assertEquals(par, block.getFirstChild());
        assertEquals(other, block.getLastChild());
        // the paint attribute and the attached value are kept in the node's XNode
        assertEquals("x", block.getAttribute("role"));
        assertEquals("w", par.getAttribute("got"));
        // detach-values returns the one value attached under k, hence a count of 1.
        assertEquals("1", par.getAttribute("n"));
    }

    @Test
    void classAttributeSetsTheParagraphStyle(@TempDir File dir) throws Exception {
        // The stylesheet makes style 1 bold; Title uses style 1 and Body uses the default
        // paragraph settings.
        RtfImporter importer = RtfImporterTest.rtfImporter(dir, RtfImporterTest.HEAD
                + "{\\stylesheet{\\s0 Normal;}{\\s1\\b Heading 1;}}{\\s1\\b Title\\par}\\pard Body\\par}");
        importer.performAction();
        Pipeline pipeline = importer.getPipeline();
        UplTreeProcessor upl = new UplTreeProcessor(pipeline);
        upl.initializeConfiguration();
        upl.setParameter("UPLCode", "#namespace uci \"" + UCI + "\";\n"
                + "#namespace css \"http://www.infinity-loop.de/namespace/2006/upcast-css\";\n"
                + "[element(uci:par)] { set-attr(weight, string-join(eval-xpath('@css:font-weight'), '')); set-attr(uci:rawclass, \"Heading 1\"); }\n");
        upl.updateConfiguration();
        upl.reset();
        upl.performAction();

        // item(1) is the Body paragraph, whose raw class the rule overwrote.
        Element body = (Element) pipeline.getDocument().getElementsByTagNameNS(UCI, "par").item(1);
        assertEquals("Heading 1", body.getAttributeNS(UCI, "rawclass"));
        // an XPath step in the css namespace reads the paragraph's style property
        assertEquals("bold", ((Element) body.getPreviousSibling()).getAttribute("weight"));
        // Setting uci:rawclass also switched Body's paragraph style to id 1, the style named
        // Heading 1.
        assertEquals(1, pipeline.getDomHelper().getUserInfo(body).getParagraphStyle().readParagraphId(false));
    }
}
