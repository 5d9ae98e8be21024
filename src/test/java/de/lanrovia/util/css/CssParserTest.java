/*
 * Checks the CSS parser by matching fragments of the text of the tree that evaluate returns, such
 * as selectors, specificity and term values. It also checks the tokenizer directly by listing its
 * tokens up to the end of input. The two helpers are independent, and each reads the given text
 * through a StringReader.
 */
package de.lanrovia.util.css;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.css.sac.InputSource;

class CssParserTest {

    private static String parse(String css) {
        return new CssParser(new InputSource(new StringReader(css))).evaluate().toString();
    }

    private static List<CssToken> tokens(String css) throws Exception {
        CssTokenizer tokenizer = new CssTokenizer(new StringReader(css));
        // The token manager is set on the field before the first yylex call.
        tokenizer.cssTokenManager = new CssTokenManagerA();
        List<CssToken> list = new ArrayList<CssToken>();
        CssToken token;
        // The EOF token ends the loop and is not added, so the list holds only the tokens of the
        // text.
        while ((token = tokenizer.yylex()).getKind() != CssToken.EOF) {
            list.add(token);
        }
        return list;
    }

    @Test
    void styleSheetWithSelectorsAndTerms() {
        String tree = parse("p.note > em, #top { color: #f00; margin: -1.5em 2px 10%; font-family: \"Times\", serif !important }");
        assertTrue(tree.contains("<ClassSelector class=\"note\"/>"), tree);
        assertTrue(tree.contains("kind=\"CHILD\""), tree);
        // p.note > em has one class and two element names, giving 0,1,2, and #top has one id,
        // giving 1,0,0.
        assertTrue(tree.contains("<Selector specificity=\"0,1,2\">"), tree);
        assertTrue(tree.contains("<Selector specificity=\"1,0,0\">"), tree);
        assertTrue(tree.contains("<Hash value=\"f00\"/>"), tree);
        // Numbers come back as floats, so 2px gives 2.0 and 10% gives 10.0, while the em value
        // keeps its sign as -1.5.
        assertTrue(tree.contains("<Ems value=\"-1.5\"/><Length value=\"2.0\" dimension=\"px\"/><Percentage value=\"10.0\"/>"), tree);
        assertTrue(tree.contains("propertyName=\"font-family\" important=\"true\"><Expression><Str value=\"Times\"/><Comma/><Ident value=\"serif\"/>"), tree);
    }

    @Test
    void atRulesUrisAndFunctions() {
        String tree = parse("@namespace svg url(http://www.w3.org/2000/svg);\n"
                + "@media print { a:not(.x) { background: url( 'bg.png' ) } }");
        assertTrue(tree.contains("<Namespace prefix=\"svg\" uri=\"http://www.w3.org/2000/svg\"/>"), tree);
        assertTrue(tree.contains("<MediaRule medias=\"print\">"), tree);
        assertTrue(tree.contains("<PseudoClassNegation><ClassSelector class=\"x\"/></PseudoClassNegation>"), tree);
        assertTrue(tree.contains("<Uri value=\"bg.png\"/>"), tree);
    }

    @Test
    void descendantSelectorAfterANamespaceRule() {
        String tree = parse("@namespace svg url(http://www.w3.org/2000/svg);\np em { color: red }");
        assertTrue(tree.contains("<Ident value=\"red\"/>"), tree);
        assertTrue(tree.contains("kind=\"DESCENDANT\""), tree);
    }

    @Test
    void tokenKindsValuesAndPositions() throws Exception {
        // Counting from 0, the tokens run a, {, width, :, then 3pt at 4, ;, top, :, the minus at 8
        // and 2DEG at 9, so the sign is a token of its own.
        List<CssToken> list = tokens("a{width:3pt;top:-2DEG}\n/*c*/@page U+00-FF 2x");
        assertEquals(CssToken.IDENT, list.get(0).getKind());
        CssToken length = list.get(4);
        assertEquals(CssToken.LENGTH, length.getKind());
        assertEquals("3", length.getValue1());
        assertEquals("5", length.getValue2());  // index of pt in Length
        assertEquals(CssToken.MINUS, list.get(8).getKind());
        assertEquals(CssToken.ANGLE, list.get(9).getKind());
        assertEquals("1", list.get(9).getValue2());
        CssToken page = list.get(12);
        assertEquals(CssToken.PAGE_SYM, page.getKind());
        assertEquals(2, page.getLine());
        assertEquals(6, page.getColumn());
        CssToken range = list.get(14);
        assertEquals(CssToken.UNICODERANGE, range.getKind());
        assertEquals("00", range.getValue1());
        assertEquals("FF", range.getValue2());
        CssToken dimen = list.get(16);
        assertEquals(CssToken.DIMEN, dimen.getKind());
        // 2x has no known unit, so it becomes a DIMEN whose second value is the unit text.
        assertEquals("x", dimen.getValue2());
    }

    @Test
    void brokenInputGivesErrorTokens() throws Exception {
        // The quote opens a string that reaches the newline without closing, so the result is
        // still a STRING token but carries the error flag. The ? is reported as ILLEGAL.
        List<CssToken> list = tokens("\"open\n ?");
        assertEquals(CssToken.STRING, list.get(0).getKind());
        assertTrue(list.get(0).getErrorFlag());
        CssToken illegal = list.get(list.size() - 1);
        assertEquals(CssToken.ILLEGAL, illegal.getKind());
        assertEquals("illegal character", illegal.getErrorText());
        assertNull(illegal.getValue2());
    }
}
