/*
 * Tests CSS2Parser. A stylesheet is parsed into a Stack of rules, each a Pair of a CSSSelector and
 * a Stack of declarations. Each declaration is a Pair of a property name and a CSSValue. The tests
 * cover media filtering, @page and @import, selector weights, shorthand expansion, typed values
 * and collected syntax errors. The last test feeds parsed rules into the RTF exporter's stylesheet
 * to check how the cascade picks a value.
 */
package de.lanrovia.util.style;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.downcast.rtflib.RTFODocument;
import de.lanrovia.downcast.rtflib.RTFOStylesheet;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.context.RtfExporter;
import de.lanrovia.util.Pair;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.style.val.CSSValue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Stack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.helpers.AttributesImpl;

class CSS2ParserTest
{
    /**
     * Scans the declarations in order and returns the CSS text of the first one with that name, or
     * null if none has it.
     */
    private static String value(Stack declarations, String name)
    {
        for (int i = 0; i < declarations.size(); i++)
        {
            Pair p = (Pair) declarations.get(i);
            if (p.first().equals(name)) return ((CSSValue) p.second()).toStringCSS();
        }
        return null;
    }

    @Test
    void stylesheetRulesComeInOrderWithSpecificity() throws Exception
    {
        CSS2Parser parser = new CSS2Parser();
        // With the print filter, @media print rules are kept and @media screen rules are dropped.
        parser.addMediaFilter("print");
        Stack rules = parser.parseStylesheet(new InputProxy(new StringReader(
                "p { color: red; margin: 1cm 2cm }\n"
                + "p.note { color: blue }\n"
                + "#intro { color: green }\n"
                + "@media screen { p { color: gray } }\n"
                + "@media print { em { font-style: italic } }\n"
                + "@page :first { margin-top: 2in }")));
        assertNull(parser.getErrors());
        // Five rules: p, p.note, #intro, em from the print block, and the page rule. The screen
        // rule is gone.
        assertEquals(5, rules.size());

        CSSSelector p = (CSSSelector) ((Pair) rules.get(0)).first();
        CSSSelector note = (CSSSelector) ((Pair) rules.get(1)).first();
        CSSSelector intro = (CSSSelector) ((Pair) rules.get(2)).first();
        assertEquals("p", p.getElementName());
        // A class selector is held as an attribute selector on "class".
        assertEquals("class", note.getAttributeName());
        assertEquals("note", note.getAttributeValue());
        assertEquals("intro", intro.getIDValue());
        // an ID outweighs a class, a class an element name
        assertTrue(intro.getWeight() > note.getWeight() && note.getWeight() > p.getWeight());

        // the shorthand margin is split into its sides
        Stack pDecl = (Stack) ((Pair) rules.get(0)).second();
        // The two-value margin gives 1cm to top and bottom and 2cm to left and right.
        assertEquals("1cm", value(pDecl, "margin-top"));
        assertEquals("2cm", value(pDecl, "margin-left"));
        // screen rules are left out, the page rule is kept
        assertEquals("em", ((CSSSelector) ((Pair) rules.get(3)).first()).getElementName());
        // The @page rule is kept as a selector with a page rule name.
        assertNotNull(((CSSSelector) ((Pair) rules.get(4)).first()).getPageRuleName());
    }

    @Test
    void importedRulesComeBeforeTheImportingOnes(@TempDir Path dir) throws Exception
    {
        // The imported file sits next to the main sheet's URL, which is passed to InputProxy as
        // the second argument so that url(base.css) can be resolved.
        Files.write(dir.resolve("base.css"), "h1 { color: black }".getBytes("UTF-8"));
        CSS2Parser parser = new CSS2Parser();
        Stack rules = parser.parseStylesheet(new InputProxy(new StringReader("@import url(base.css);\nh1 { color: navy }"),
                dir.resolve("main.css").toUri().toString()));
        assertNull(parser.getErrors());
        // The rule from base.css comes first, so the later h1 rule from the main sheet overrides
        // it.
        assertEquals(2, rules.size());
        assertEquals("black", value((Stack) ((Pair) rules.get(0)).second(), "color"));
        assertEquals("navy", value((Stack) ((Pair) rules.get(1)).second(), "color"));
    }

    @Test
    void declarationsGiveTypedValues()
    {
        // Each value is read back in its CSS text form. The keywords inherit and auto are kept,
        // and the tab-stop list is kept as written.
        Stack d = new CSS2Parser().parsePropertyList("color: #0a141e; width: 50%; font-weight: 700; text-align: inherit; height: auto; -ilx-tab-stops: left blank 0tw");
        assertEquals("#0a141e", value(d, "color"));
        assertEquals("50%", value(d, "width"));
        assertEquals("700", value(d, "font-weight"));
        assertEquals("inherit", value(d, "text-align"));
        assertEquals("auto", value(d, "height"));
        assertEquals("left blank 0tw", value(d, "-ilx-tab-stops"));
        // Only declarations whose names match the pattern "col*" are kept, each written with a
        // closing semicolon.
        assertEquals("color: #0a141e;", CSS2Parser.filterPropertyString("color: #0a141e; width: 50%", new CSSPropertyFilter(0, new String[] { "col*" })));
    }

    @Test
    void listStyleImageAndUnsupportedFunctions()
    {
        // list-style hands its url() on to list-style-image. After the unsupported rect() call,
        // parsing still goes on to margin-left.
        Stack d = new CSS2Parser().parsePropertyList("list-style: square url(dot.png); margin: rect(1pt, 2pt, 3pt, 4pt); margin-left: 2pt");
        assertEquals("url(dot.png)", value(d, "list-style-image"));
        assertEquals("2pt", value(d, "margin-left"));
    }

    @Test
    void syntaxErrorsAreCollected()
    {
        CSS2Parser parser = new CSS2Parser();
        // The empty value is recorded as an error, and the next declaration is still parsed.
        Stack d = parser.parsePropertyList("color: ; margin-left: 2pt");
        assertNotNull(parser.getErrors());
        assertEquals("2pt", value(d, "margin-left"));
    }

    /** the cascade of the RTF export: of the matching rules the heavier wins, of equal weight the later */
    @Test
    void cascadeByWeightThenOrder() throws Exception
    {
        // The stylesheet comes from the same objects the RTF export uses; the application is
        // initialized and the exporter configured before the document is built.
        UpcastApplication app = new UpcastApplication();
        app.initialize();
        RtfExporter exporter = new RtfExporter(new Pipeline(app, null, Module.ClientType.API, "css", null));
        exporter.initializeConfiguration();
        RTFOStylesheet sheet = new RTFODocument(null, exporter).getStylesheet();
        Stack rules = new CSS2Parser().parseStylesheet(new InputProxy(new StringReader(
                "#t { color: green } par.note { color: blue } par { color: red; text-align: center } par { color: gray }")));
        for (Object r : rules)
            sheet.createStyle((CSSSelector) ((Pair) r).first(), (Stack) ((Pair) r).second());

        AttributesImpl attrs = new AttributesImpl();
        // With no attributes only the two par rules match. They weigh the same, so the later gray
        // (#808080) wins.
        assertEquals("#808080", sheet.matchAndCalcStyle("par", attrs).getPropertyAsString(3));
        attrs.addAttribute("", "class", "class", "CDATA", "note");
        // With class note, par.note outweighs plain par, so blue wins.
        assertEquals("#0000ff", sheet.matchAndCalcStyle("par", attrs).getPropertyAsString(3));
        attrs.addAttribute("", "id", "id", "ID", "t");
        // With id t, the ID rule is heaviest and green wins, even though it names no element.
        assertEquals("#008000", sheet.matchAndCalcStyle("par", attrs).getPropertyAsString(3));
        // what the heavier rules leave open comes from the lighter ones
        assertEquals("center", sheet.matchAndCalcStyle("par", attrs).getPropertyAsString(26));
    }
}
