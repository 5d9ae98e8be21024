/*
 * Reads the whole expression into memory in the constructor, then hands out one CUP symbol per
 * next_token call. Each call skips whitespace and picks a token kind from the first character:
 * digit, letter or underscore, '#', a quote, or a single operator character. Every token passes
 * through token(), which records its kind in last. That kind later decides whether the words div
 * and mod are operators or plain names. Lines and line starts advance only in skipWhitespace;
 * symbols carry 0-based positions, while error messages add one to each.
 */
package de.lanrovia.xsl.calculator;

import de.lanrovia.xsl.Literal;
import de.lanrovia.xsl.Numeric;
import de.lanrovia.xsl.Percentage;
import de.lanrovia.xsl.Relative;

import java.io.IOException;
import java.io.Reader;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;

/**
 * Lexer of the XSL expressions (XSL 1.0, 5.9.2) for the XslParser. The token numbers are the
 * terminals of src/main/cup/XslParser.cup in their declared order. A token's left is its line
 * and its right its column, both 0-based.
 */
public class XSLScanner implements Scanner
{
    public static final int EOF = 0;
    public static final int EVAL = 2;
    public static final int LPAREN = 3;
    public static final int RPAREN = 4;
    public static final int COMMA = 5;
    public static final int PLUS = 6;
    public static final int MINUS = 7;
    public static final int TIMES = 8;
    public static final int DIV = 9;
    public static final int MOD = 10;
    public static final int INHERIT = 11;
    public static final int FUNCTION = 12;
    public static final int COLOR = 13;
    public static final int ENUMTOKEN = 14;
    public static final int NUMERIC = 15;
    public static final int PERCENT = 16;
    public static final int RELATIVE = 17;
    public static final int LITERAL = 18;

    /**
     * The complete input text; pos is the index of the next unread character.
     */
    private final String text;
    private int pos = 0;
    private int line = 0;
    /**
     * Index of the first character of the current line; a column is an index minus this value.
     */
    private int lineStart = 0;
    // The token before, so that "div" and "mod" after an operand are operators
    private int last = -1;

    public XSLScanner(Reader reader) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1)
            sb.append((char) c);
        text = sb.toString();
    }

    public Symbol next_token() throws Exception
    {
        skipWhitespace();
        int start = pos;
        // Once the end is reached pos no longer moves, so every further call returns EOF again.
        if (pos >= text.length())
            return token(EOF, start, null);

        char c = text.charAt(pos);
        // A leading '.' starts a number only when a digit follows, so '.5' is a number while a
        // lone '.' reaches the switch below and throws.
        if (Character.isDigit(c) || (c == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1))))
        {
            // Number, then "%", a unit name or nothing: 50%, 2em, 3pt, 2
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
                pos++;
            // Several dots are accepted here, so for a unitless text like '1.2.3' parseDouble
            // throws NumberFormatException.
            String number = text.substring(start, pos);
            if (pos < text.length() && text.charAt(pos) == '%')
            {
                pos++;
                return token(PERCENT, start, new Percentage(text.substring(start, pos)));
            }
            // Letters directly after the digits form the unit: '2em' gives em. A space ends the
            // number, so '3 pt' is a number followed by a name.
            while (pos < text.length() && Character.isLetter(text.charAt(pos)))
                pos++;
            String unit = text.substring(start + number.length(), pos);
            if (unit.length() == 0)
                return token(NUMERIC, start, new Numeric(Double.parseDouble(number), 0));
            // Only em becomes a relative token; any other unit text, such as '3pt', goes to
            // Numeric as the full text.
            if (unit.equals("em"))
                return token(RELATIVE, start, new Relative(text.substring(start, pos)));
            return token(NUMERIC, start, new Numeric(text.substring(start, pos)));
        }
        if (Character.isLetter(c) || c == '_')
        {
            while (pos < text.length() && isNameChar(text.charAt(pos)))
                pos++;
            String name = text.substring(start, pos);
            // Saves the position after the name, because the look-ahead for '(' may skip spaces
            // and newlines that must be undone when no '(' follows.
            int end = pos;
            int endLine = line;
            int endLineStart = lineStart;
            skipWhitespace();
            if (pos < text.length() && text.charAt(pos) == '(')
            {
                // A name before "(" is a function name; the token takes the "(" with it
                pos++;
                // The '(' is consumed with the name, so no LPAREN token follows a function or eval
                // token.
                return token(name.equals("eval") ? EVAL : FUNCTION, start, name);
            }
            pos = end;
            line = endLine;
            lineStart = endLineStart;
            // '2 div 3' gives NUMERIC then DIV, while 'div' at the start or after '(' stays an
            // ENUMTOKEN.
            if (afterOperand() && name.equals("div"))
                return token(DIV, start, null);
            if (afterOperand() && name.equals("mod"))
                return token(MOD, start, null);
            if (name.equals("inherit"))
                return token(INHERIT, start, null);
            return token(ENUMTOKEN, start, name);
        }
        if (c == '#')
        {
            pos++;
            // The colour takes every letter and digit after '#', so '#ff0000' is one token that
            // includes the '#'.
            while (pos < text.length() && Character.isLetterOrDigit(text.charAt(pos)))
                pos++;
            return token(COLOR, start, text.substring(start, pos));
        }
        if (c == '"' || c == '\'')
        {
            // Literals have no escapes: the next identical quote ends them. A newline inside does
            // not advance line, since pos jumps straight past the closing quote.
            int close = text.indexOf(c, pos + 1);
            if (close < 0)
                throw new Exception("Unterminated literal at " + (line + 1) + ":" + (start - lineStart + 1));
            pos = close + 1;
            return token(LITERAL, start, new Literal(text.substring(start + 1, close)));
        }
        // Consumes the single character before choosing its kind; any character not listed, such
        // as '/', throws with a 1-based line:column.
        pos++;
        switch (c)
        {
            case '(':
                return token(LPAREN, start, null);
            case ')':
                return token(RPAREN, start, null);
            case ',':
                return token(COMMA, start, null);
            case '+':
                return token(PLUS, start, null);
            case '-':
                return token(MINUS, start, null);
            case '*':
                return token(TIMES, start, null);
            default:
                throw new Exception("Unexpected character '" + c + "' at " + (line + 1) + ":" + (start - lineStart + 1));
        }
    }

    private void skipWhitespace()
    {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
        {
            // Only '\n' starts a new line; a lone '\r' is skipped as ordinary whitespace.
            if (text.charAt(pos) == '\n')
            {
                line++;
                lineStart = pos + 1;
            }
            pos++;
        }
    }

    private static boolean isNameChar(char c)
    {
        // Dots and hyphens belong to names, so 'a-b' is one name, and a minus between two names
        // needs spaces around it.
        return Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_';
    }

    /**
     * True when the token before ends an operand: then "div" and "mod" are operators, else names.
     */
    private boolean afterOperand()
    {
        // Numbers, names, literals, colours, inherit and ')' end an operand and fall to the
        // default case.
        switch (last)
        {
            case -1:
            case EVAL:
            case FUNCTION:
            case LPAREN:
            case COMMA:
            case PLUS:
            case MINUS:
            case TIMES:
            case DIV:
            case MOD:
                return false;
            default:
                return true;
        }
    }

    private Symbol token(int sym, int start, Object value)
    {
        last = sym;
        // The column is the token's start index minus lineStart, which is taken after any
        // whitespace skipped before the token.
        return new Symbol(sym, line, start - lineStart, value);
    }
}
