/*
 * Turns CSS text into CssTokens, one per call of yylex. The first call reads the whole Reader into
 * a buffer. Later calls walk that buffer with pos, while line and column follow pos through
 * advance, so each token records where it began. Closed comments in front of a token go to
 * cssTokenManager and are skipped. The next character picks one branch of a chain, and the helper
 * readers move pos and decode escapes. Bad input does not throw: the token comes back with its
 * error text set.
 */
package de.lanrovia.util.css;

import java.io.IOException;
import java.io.Reader;

/**
 * The css lexer (CSS 2.1 / CSS 3 selector tokens). Each call of yylex returns the next CssToken;
 * comments are not returned but passed to the cssTokenManager. Lines and columns start at 1.
 *
 * Values: IDENT, HASH (without '#'), ATKEYWORD (without '@'), FUNCTION (name without '('),
 * STRING (without quotes) and URI (the address) carry their text in value1; NUMBER, PERCENTAGE,
 * EMS and EXS carry the number; LENGTH, ANGLE, TIME and FREQ carry the number and the index of
 * the unit; DIMEN carries the number and the unit; UNICODERANGE carries from and to (to is null
 * for a single value or pattern). All other tokens carry their text.
 */
public class CssTokenizer {

  /**
   * Receives the text of each closed comment through setComment; it starts as null, so it must be
   * assigned before lexing input that contains a comment.
   */
  CssTokenManager cssTokenManager = null;

  private Reader reader = null;
  /**
   * The whole input, filled on the first yylex; null until then.
   */
  private StringBuffer input = null;
  /**
   * Index of the next unread character in input.
   */
  private int pos = 0;
  /**
   * Line and column of input[pos], both counting from 1; only advance changes them.
   */
  private int line = 1;
  private int column = 1;

  /**
   * Unit tables: a match gives its 1-based index, ignoring case, stored as the value2 string; e.g.
   * "cm" gives "2".
   */
  private static final String[] LENGTH_UNITS = {"px", "cm", "mm", "in", "pt", "pc"};
  private static final String[] ANGLE_UNITS  = {"deg", "rad", "grad"};
  private static final String[] TIME_UNITS   = {"ms", "s"};
  private static final String[] FREQ_UNITS   = {"hz", "khz"};

  public CssTokenizer(Reader reader) {
    this.reader = reader;
  }

  /**
   * Looks i characters ahead and yields char 0 past the end, so tests like at(1) == '=' simply
   * fail at end of input with no bounds check.
   */
  private char at(int i) {
    return pos + i < input.length() ? input.charAt(pos + i) : (char)0;
  }

  private boolean more(int i) {
    return pos + i < input.length();
  }

  /**
   * Compares the next s.length() characters with s, folding case when ignoreCase is set; false if
   * fewer characters remain.
   */
  private boolean startsWith(String s, boolean ignoreCase) {
    return input.length() - pos >= s.length()
      && input.substring(pos, pos + s.length()).regionMatches(ignoreCase, 0, s, 0, s.length());
  }

  /**
   * Every char above 127 counts as a name start.
   */
  private static boolean isNameStart(char c) {
    return Character.isLetter(c) || c == '_' || c > 127;
  }

  private static boolean isNameChar(char c) {
    return isNameStart(c) || Character.isDigit(c) || c == '-';
  }

  private static boolean isSpace(char c) {
    return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f';
  }

  /**
   * True if an identifier starts at pos + i: one optional '-', then a name start or a backslash.
   * E.g. "-moz" yes, "-1" no, "--x" no.
   */
  private boolean identAhead(int i) {
    if (at(i) == '-') i++;
    return more(i) && (isNameStart(at(i)) || at(i) == '\\');
  }

  /**
   * Reads a name (nmchar*) from the current position, resolving escapes.
   */
  private String readName() {
    StringBuffer sb = new StringBuffer();
    // Stops at the first char that is neither a name char nor a backslash; the result is empty if
    // none matches.
    while (more(0) && (isNameChar(at(0)) || at(0) == '\\')) {
      if (at(0) == '\\') {
        // Skips the backslash and lets readEscape consume and decode what follows it.
        pos++;
        sb.append(readEscape());
      } else {
        sb.append(at(0));
        pos++;
      }
    }
    return sb.toString();
  }

  /**
   * Reads the escape after a backslash: up to six hex digits and one optional space, or a single
   * character.
   */
  private String readEscape() {
    int start = pos;
    while (pos - start < 6 && more(0) && Character.digit(at(0), 16) >= 0) pos++;
    // At least one hex digit was read: e.g. "41 b" reads 41, eats the one space and returns "A".
    if (pos > start) {
      int cp = Integer.parseInt(input.substring(start, pos), 16);
      if (more(0) && isSpace(at(0))) pos++;
      // Values beyond the Unicode range become U+FFFD; toChars gives a surrogate pair above FFFF.
      return new String(Character.toChars(Character.isValidCodePoint(cp) ? cp : 0xFFFD));
    }
    // A backslash at the end of input yields an empty string.
    if (!more(0)) return "";
    // Any other char is taken literally, e.g. "\;" gives ";".
    return String.valueOf(input.charAt(pos++));
  }

  /**
   * Reads a quoted string; returns null if it ends at a line end or the end of input.
   */
  private String readString() {
    // at(0) is the opening quote; only the same char closes the string.
    char quote = at(0);
    pos++;
    StringBuffer sb = new StringBuffer();
    while (more(0) && at(0) != quote) {
      char c = at(0);
      // A raw line break makes the string unterminated; pos stays on the break, so the next token
      // begins there.
      if (c == '\n' || c == '\r' || c == '\f') return null;
      if (c == '\\') {
        pos++;
        // A backslash before "\n", "\r" or "\r\n" continues the line and adds nothing.
        if (at(0) == '\n') {
          pos++;
        } else if (at(0) == '\r') {
          pos += at(1) == '\n' ? 2 : 1;
        } else {
          sb.append(readEscape());
        }
      } else {
        sb.append(c);
        pos++;
      }
    }
    // Input ran out before the closing quote.
    if (!more(0)) return null;
    pos++;
    return sb.toString();
  }

  /**
   * Returns the 1-based position of unit, ignoring case, or 0 when absent, so callers test for
   * membership with > 0.
   */
  private static int indexOf(String[] units, String unit) {
    for (int i = 0; i < units.length; i++) {
      if (units[i].equalsIgnoreCase(unit)) return i + 1;
    }
    return 0;
  }

  /**
   * Returns the next token, EOF at the end of input.
   */
  public CssToken yylex() throws IOException {
    // Reads the whole Reader once, in 4096-char chunks; later calls use only the buffer.
    if (input == null) {
      input = new StringBuffer();
      char[] buffer = new char[4096];
      int n;
      while ((n = reader.read(buffer)) != -1) {
        input.append(buffer, 0, n);
      }
    }

    // comments go to the token manager
    while (startsWith("/*", false)) {
      int end = input.indexOf("*/", pos + 2);
      int startPos = pos;
      int startLine = line;
      int startColumn = column;
      if (end < 0) {
        pos = input.length();
        advance(startPos);
        return new CssToken(CssToken.ILLEGAL, startLine, startColumn, pos - startPos,
                            input.substring(startPos, pos), true, "unterminated comment");
      }
      // setComment gets only the text between the markers. The loop goes on for comments that
      // follow each other directly.
      pos = end + 2;
      cssTokenManager.setComment(input.substring(startPos + 2, end));
      advance(startPos);
    }

    // Line and column are saved here because advance moves them at the end.
    int startPos = pos;
    int startLine = line;
    int startColumn = column;
    // kind stays ILLEGAL and errorText is set when no branch accepts the input.
    int kind = CssToken.ILLEGAL;
    Object value1 = null;
    Object value2 = null;
    String errorText = null;

    // EOF has length 0 and no text, and every later call returns it again.
    if (!more(0)) {
      return new CssToken(CssToken.EOF, startLine, startColumn, 0, null, false, null);
    }

    char c = at(0);

    // Order matters: "<!--" and "-->" come before identifiers and '-', and "url(" before
    // identifiers, so url is not read as a FUNCTION.
    if (isSpace(c)) {
      while (more(0) && isSpace(at(0))) pos++;
      kind = CssToken.S;

    } else if (startsWith("<!--", false)) {
      pos += 4;
      kind = CssToken.CDO;

    } else if (startsWith("-->", false)) {
      pos += 3;
      kind = CssToken.CDC;

    } else if (c == '"' || c == '\'') {
      String s = readString();
      kind = CssToken.STRING;
      value1 = s;
      // An unterminated string keeps as value1 the text after the quote up to where reading
      // stopped.
      if (s == null) {
        value1 = input.substring(startPos + 1, pos);
        errorText = "unterminated string";
      }

    } else if ((c == 'u' || c == 'U') && at(1) == '+'
               && (Character.digit(at(2), 16) >= 0 || at(2) == '?')) {
      // "U+" counts only if a hex digit or '?' follows it.
      pos += 2;
      int from = pos;
      while (pos - from < 6 && more(0) && (Character.digit(at(0), 16) >= 0 || at(0) == '?')) pos++;
      kind = CssToken.UNICODERANGE;
      // E.g. "U+00A0-00FF" gives "00A0" and value2 "00FF"; "U+4??" leaves value2 null.
      value1 = input.substring(from, pos);
      // An end needs '-' and then a hex digit; '?' is not read after '-'.
      if (at(0) == '-' && Character.digit(at(1), 16) >= 0) {
        pos++;
        int to = pos;
        while (pos - to < 6 && more(0) && Character.digit(at(0), 16) >= 0) pos++;
        value2 = input.substring(to, pos);
      }

    } else if (startsWith("url(", true)) {
      pos += 4;
      while (more(0) && isSpace(at(0))) pos++;
      String uri;
      // The quoted form uses readString, which yields null when the string is unterminated.
      if (at(0) == '"' || at(0) == '\'') {
        uri = readString();
      } else {
        // The unquoted form ends at ')' or at whitespace, and escapes are decoded.
        StringBuffer sb = new StringBuffer();
        while (more(0) && at(0) != ')' && !isSpace(at(0))) {
          if (at(0) == '\\') {
            pos++;
            sb.append(readEscape());
          } else {
            sb.append(at(0));
            pos++;
          }
        }
        uri = sb.toString();
      }
      while (more(0) && isSpace(at(0))) pos++;
      kind = CssToken.URI;
      value1 = uri;
      // A ')' must follow after optional blanks. Otherwise the token is an error that keeps the
      // address, or the raw text from "url(" if the quoted string broke.
      if (uri == null || at(0) != ')') {
        if (uri == null) value1 = input.substring(startPos, pos);
        errorText = "unterminated url";
      } else {
        pos++;
      }

    } else if (identAhead(0)) {
      // A leading '-' stays in the name: "-webkit-box" gives IDENT "-webkit-box", and "rgb(" gives
      // FUNCTION "rgb" with the '(' consumed.
      String name = (c == '-' ? "-" : "");
      if (c == '-') pos++;
      name += readName();
      if (at(0) == '(') {
        pos++;
        kind = CssToken.FUNCTION;
      } else {
        kind = CssToken.IDENT;
      }
      value1 = name;

    } else if (Character.isDigit(c) || (c == '.' && Character.isDigit(at(1)))) {
      while (more(0) && Character.isDigit(at(0))) pos++;
      // A fraction needs a digit after the dot, so "1." yields NUMBER "1" and leaves '.' for a DOT
      // token.
      if (at(0) == '.' && Character.isDigit(at(1))) {
        pos++;
        while (more(0) && Character.isDigit(at(0))) pos++;
      }
      // No sign is read, so "-2" lexes as MINUS, then NUMBER.
      String number = input.substring(startPos, pos);
      value1 = number;
      if (at(0) == '%') {
        pos++;
        kind = CssToken.PERCENTAGE;
      } else if (identAhead(0)) {
        String unit = (at(0) == '-' ? "-" : "");
        if (at(0) == '-') pos++;
        unit += readName();
        int index;
        if (unit.equalsIgnoreCase("em")) {
          kind = CssToken.EMS;
        } else if (unit.equalsIgnoreCase("ex")) {
          kind = CssToken.EXS;
        } else if ((index = indexOf(LENGTH_UNITS, unit)) > 0) {
          kind = CssToken.LENGTH;
          value2 = String.valueOf(index);
        } else if ((index = indexOf(ANGLE_UNITS, unit)) > 0) {
          kind = CssToken.ANGLE;
          value2 = String.valueOf(index);
        } else if ((index = indexOf(TIME_UNITS, unit)) > 0) {
          kind = CssToken.TIME;
          value2 = String.valueOf(index);
        } else if ((index = indexOf(FREQ_UNITS, unit)) > 0) {
          kind = CssToken.FREQ;
          value2 = String.valueOf(index);
        } else {
          kind = CssToken.DIMEN;
          value2 = unit;
        }
      } else {
        kind = CssToken.NUMBER;
      }

    } else if (c == '#' && more(1) && (isNameChar(at(1)) || at(1) == '\\')) {
      // "#fff" and "#1a" both give HASH, with value1 the decoded name without '#'.
      pos++;
      kind = CssToken.HASH;
      value1 = readName();

    } else if (c == '@' && identAhead(1)) {
      // The name is compared in lowercase to pick a known at-rule kind, else ATKEYWORD; value1
      // keeps the original case.
      pos++;
      String name = (at(0) == '-' ? "-" : "");
      if (at(0) == '-') pos++;
      name += readName();
      String lower = name.toLowerCase();
      if (lower.equals("import")) {
        kind = CssToken.IMPORT_SYM;
      } else if (lower.equals("page")) {
        kind = CssToken.PAGE_SYM;
      } else if (lower.equals("media")) {
        kind = CssToken.MEDIA_SYM;
      } else if (lower.equals("font-face")) {
        kind = CssToken.FONT_FACE_SYM;
      } else if (lower.equals("charset")) {
        kind = CssToken.CHARSET_SYM;
      } else if (lower.equals("namespace")) {
        kind = CssToken.NAMESPACE_SYM;
      } else {
        kind = CssToken.ATKEYWORD;
      }
      value1 = name;

    } else if (c == '!') {
      // Blanks after '!' are skipped, so "! IMPORTANT" is IMPORTANT_SYM. Without the word, the
      // token covers '!' and the blanks and is marked as an illegal character.
      int i = 1;
      while (more(i) && isSpace(at(i))) i++;
      pos += i;
      if (startsWith("important", true)) {
        pos += 9;
        kind = CssToken.IMPORTANT_SYM;
      } else {
        errorText = "illegal character";
      }

    } else if (at(1) == '=' && "~|^$*".indexOf(c) >= 0) {
      // E.g. "^=" gives PREFIXMATCH. This test runs before the one-char switch, which would read
      // '~' as TILDE.
      pos += 2;
      switch (c) {
        case '~': kind = CssToken.INCLUDES;       break;
        case '|': kind = CssToken.DASHMATCH;      break;
        case '^': kind = CssToken.PREFIXMATCH;    break;
        case '$': kind = CssToken.SUFFIXMATCH;    break;
        default : kind = CssToken.SUBSTRINGMATCH; break;
      }

    } else {
      // Unknown chars become one-char ILLEGAL tokens, and scanning goes on.
      pos++;
      switch (c) {
        case ';': kind = CssToken.SEMICOLON; break;
        case ':': kind = CssToken.COLON;     break;
        case ',': kind = CssToken.COMMA;     break;
        case '{': kind = CssToken.LCBRACE;   break;
        case '}': kind = CssToken.RCBRACE;   break;
        case '(': kind = CssToken.LBRACKET;  break;
        case ')': kind = CssToken.RBRACKET;  break;
        case '[': kind = CssToken.LSBRACKET; break;
        case ']': kind = CssToken.RSBRACKET; break;
        case '.': kind = CssToken.DOT;       break;
        case '*': kind = CssToken.STAR;      break;
        case '|': kind = CssToken.OR;        break;
        case '~': kind = CssToken.TILDE;     break;
        case '+': kind = CssToken.PLUS;      break;
        case '>': kind = CssToken.GREATER;   break;
        case '-': kind = CssToken.MINUS;     break;
        case '/': kind = CssToken.SLASH;     break;
        case '=': kind = CssToken.EQUALS;    break;
        default : errorText = "illegal character";
      }
    }

    // Tokens with no decoded value carry the raw consumed text, e.g. ";" or "~=".
    if (value1 == null) {
      value1 = input.substring(startPos, pos);
    }
    // Runs after pos has moved, so the saved start describes this token and the fields describe
    // the next one.
    advance(startPos);
    return new CssToken(kind, startLine, startColumn, pos - startPos, value1, value2,
                        errorText != null, errorText);
  }

  /**
   * Moves line and column over the characters from 'from' to the current position.
   */
  private void advance(int from) {
    for (int i = from; i < pos; i++) {
      char c = input.charAt(i);
      if (c == '\n' || (c == '\r' && (i + 1 >= input.length() || input.charAt(i + 1) != '\n'))
          || c == '\f') {
        line++;
        column = 1;
      } else {
        column++;
      }
    }
  }
}
