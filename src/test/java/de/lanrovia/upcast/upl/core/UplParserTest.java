/*
 * Tests the UPL lexer and parser directly. TokenStream is walked with getToken and advance to
 * check token kinds and images, and parse builds a sheet from program text. Syntax errors are
 * checked through the file:line:column prefix of ParseException.toString, where the file is the
 * name given to TokenStream.
 */
package de.lanrovia.upcast.upl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.upcast.upl.ast.UPLSheet;
import org.junit.jupiter.api.Test;

class UplParserTest {

    /**
     * test.upl is the source name that error messages begin with.
     */
    private static UPLSheet parse(String source) throws ParseException {
        return new UplParser(new TokenStream(source, "test.upl")).parseProgram();
    }

    @Test
    void lexerTokens() throws Exception {
        TokenStream tokens = new TokenStream("#namespace css \"u\"; set-attr(@css:font-size, 12pt) $x := #f00; 'a\\41 b' instance of String", "t");
        // set-attr( is one FUNCTION token, since no LPAREN follows it in the list; 12pt reads as
        // ABSOLUT, #f00 as COLOR, and instance of as one INSTANCEOF.
        int[] kinds = { Token.NAMESPACE, Token.ENUMERATIONTOKEN, Token.STRING, Token.SEMICOLON, Token.FUNCTION, Token.ATTRIBUTE,
                Token.COMMA, Token.ABSOLUT, Token.RPAREN, Token.VARIABLE, Token.ASSIGN, Token.COLOR, Token.SEMICOLON,
                Token.STRING, Token.INSTANCEOF, Token.ENUMERATIONTOKEN, Token.EOF };
        for (int kind : kinds) {
            assertEquals(Token.kindName(kind), tokens.getToken().getKindName());
            // There is no advance after EOF, the last expected kind.
            if (kind != Token.EOF) {
                tokens.advance();
            }
        }
        TokenStream strings = new TokenStream("'a\\41 b' @css:font-size", "t");
        // \41 is a hex escape ended by the space, which is dropped, so 'a\41 b' gives aAb.
        assertEquals("aAb", strings.getToken().getImage());
        // advance returns the new current token, and an attribute's image leaves out the @.
        assertEquals("css:font-size", strings.advance().getImage());
        // wildcard names (as in filter-attrs lists) are one name token; any other '*' is TIMES
        TokenStream patterns = new TokenStream("*:* uci:* 2*3", "t");
        assertEquals("*:*", patterns.getToken().getImage());
        assertEquals("uci:*", patterns.advance().getImage());
        // uci:* has the ENUMERATIONTOKEN kind, like other names; the next advance lands on 2 and
        // the one after on the *.
        assertEquals(Token.ENUMERATIONTOKEN, patterns.getToken().getKind());
        patterns.advance();
        assertEquals("TIMES", patterns.advance().getKindName());
    }

    @Test
    void sheetWithRulesFunctionsAndStatements() throws Exception {
        UPLSheet sheet = parse("#namespace uci \"http://www.infinity-loop.de/namespace/2006/upcast-internal\";\n"
                + "function twice( $x as Numeric ) as Numeric { return $x * 2; }\n"
                + "[element(uci:par) and (get-outline-level() = 1)] { set-heading-level(1); }\n"
                + "[element(uci:par)] {\n"
                + "  variable $n as Numeric := 0;\n"
                + "  while ($n < 3) { $n := $n + 1; }\n"
                + "  if ($n = 3) { set-attr(class, \"three\"); } else { set-attr(class, \"other\"); }\n"
                + "  set-attr(size, twice(6));\n"
                + "}\n");
        // Two rules: the function definition is not counted as one.
        assertEquals(2, sheet.getBody().getRuleCount());
        // describe prints numbers as doubles, so 3 appears as Numeric(3.0), and the variable $n
        // shows as PARAMETER(n).
        String tree = sheet.describe();
        assertTrue(tree.contains("FUNCTIONDEF(name:'twice'"), tree);
        assertTrue(tree.contains("WHILE(LT(PARAMETER(n),Numeric(3.0))"), tree);
        assertTrue(tree.contains("IFTHENELSE(EQ(PARAMETER(n),Numeric(3.0))"), tree);
    }

    @Test
    void syntaxErrorsReportTheirLine() {
        ParseException missingSemicolon = assertThrows(ParseException.class,
                () -> parse("[true] {\n  set-attr(a, \"1\")\n  set-attr(b, \"2\");\n}\n"));
        assertTrue(missingSemicolon.toString().startsWith("test.upl:3:3: expected a token of type SEMICOLON"),
                missingSemicolon.toString());
        ParseException badCharacter = assertThrows(ParseException.class, () -> parse("[true] {\n\n  $x := 1 ? 2;\n}\n"));
        // Columns count from 1, so the ? in "  $x := 1 ? 2;" is at column 11.
        assertTrue(badCharacter.toString().startsWith("test.upl:3:11:"), badCharacter.toString());
        ParseException unknownFunction = assertThrows(ParseException.class, () -> parse("[true] {\n  no-such-function(1);\n}\n"));
        assertTrue(unknownFunction.toString().startsWith("test.upl:2:3:"), unknownFunction.toString());
    }
}
