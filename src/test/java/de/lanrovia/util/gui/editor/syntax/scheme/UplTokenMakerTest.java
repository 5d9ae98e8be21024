/*
 * Checks UplTokenMaker by tokenising single lines and comparing each token's type and lexeme, with
 * whitespace left out. The start type passed in lets a line continue a block comment from the line
 * before.
 */
package de.lanrovia.util.gui.editor.syntax.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.Segment;

import org.fife.ui.rsyntaxtextarea.Token;
import org.junit.jupiter.api.Test;

class UplTokenMakerTest {
    private static List<String> tokens(String line, int startType) {
        List<String> out = new ArrayList<>();
        Segment s = new Segment(line.toCharArray(), 0, line.length());
        // The tokens form a linked list, and the walk stops at null or at the first token that is
        // not paintable, which ends the line.
        for (Token t = new UplTokenMaker().getTokenList(s, startType, 0); t != null && t.isPaintable(); t = t.getNextToken()) {
            if (t.getType() != Token.WHITESPACE)
                out.add(t.getType() + ":" + t.getLexeme());
        }
        return out;
    }

    @Test
    void keywordsNamesStringsAndDirectives() {
        // Hyphenated words stay one token, as do the prefixed name uci:par and the variable $x.
        assertEquals(List.of(Token.RESERVED_WORD + ":for-each", Token.VARIABLE + ":$x", Token.RESERVED_WORD + ":in",
                Token.IDENTIFIER + ":filter-attrs", Token.SEPARATOR + ":(", Token.IDENTIFIER + ":uci:par",
                Token.SEPARATOR + ":)", Token.LITERAL_BOOLEAN + ":true"),
                tokens("for-each $x in filter-attrs(uci:par) true", Token.NULL));
        assertEquals(List.of(Token.PREPROCESSOR + ":#namespace", Token.IDENTIFIER + ":css",
                Token.LITERAL_STRING_DOUBLE_QUOTE + ":\"a \\\" b\"", Token.SEPARATOR + ":;"),
                tokens("#namespace css \"a \\\" b\";", Token.NULL));
    }

    @Test
    void blockCommentCarriesOverLines() {
        Segment s = new Segment("x /* open".toCharArray(), 0, 9);
        // The last paintable token of an unclosed comment is COMMENT_MULTILINE, which is the start
        // type that the next line is given.
        Token last = new UplTokenMaker().getTokenList(s, Token.NULL, 0).getLastPaintableToken();
        assertEquals(Token.COMMENT_MULTILINE, last.getType());
        assertEquals(List.of(Token.COMMENT_MULTILINE + ":still */", Token.IDENTIFIER + ":y", Token.COMMENT_EOL + ":// end"),
                tokens("still */ y // end", Token.COMMENT_MULTILINE));
    }
}
