/*
 * Tokenizes UPL source. On the first peek the whole Reader is read into one string, and pos then
 * walks through it. next() is the only call that advances, and it keeps line, column and offset in
 * step. nextToken() skips blanks and comments, records where the token starts, then branches on
 * the first character. For names it may look ahead and rewind. Each token is tagged with the most
 * recently registered source name.
 */
package de.lanrovia.upcast.upl.core;

import de.lanrovia.upcast.c.d.namespace.UpcastNamespaceContext;
import de.lanrovia.upcast.upl.compile.BreakpointManager;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Vector;

/**
 * Splits UPL source text into tokens. Names may hold letters, digits, '_', '.', '-' (before a
 * letter) and one ':' for a namespace prefix; '*' stands for any prefix or local name ('*:*',
 * 'uci:*'). A name directly followed by '(' is a FUNCTION token (the '(' is part of it), '$name'
 * a VARIABLE, '@name' an ATTRIBUTE, '#rgb' or '#rrggbb' a COLOR and a number with a unit or '%' an
 * ABSOLUT, '#namespace' and '#set' directives. Comments are '/* ... *&#47;' and '// ...'.
 */
public class Lexer {
	UpcastNamespaceContext context = new UpcastNamespaceContext();
	private Reader in;
	/**
	 * Tokens store sourceNames.size() - 1, the index of the last name added; before any
	 * setSourceName that index is -1.
	 */
	private Vector<String> sourceNames = new Vector<String>();
	private BreakpointManager breakpointManager = null;
	private String text = null;
	/**
	 * pos indexes text; offset starts at -1 and equals the index of the last consumed char, so
	 * offset + 1 and column + 1 give the next char's position.
	 */
	private int pos = 0;
	private int line = 1;
	private int column = 0;
	private int offset = -1;

	/**
	 * Maps a word's spelling to its token kind; spellings added by the loop come from
	 * Token.kindImage.
	 */
	private static final HashMap<String, Integer> KEYWORDS = new HashMap<String, Integer>();
	static {
		// Word operators and keywords; the remaining kinds get their spelling from the token table.
		int[] kinds = { Token.MOD, Token.DIV, Token.TRUE, Token.FALSE, Token.NULL, Token.IF, Token.THEN, Token.ELSE,
				Token.DO, Token.WHILE, Token.FOR, Token.BREAK, Token.SWITCH, Token.CASE, Token.GOTO, Token.CONTINUE,
				Token.PARAMETERDEF, Token.RETURN, Token.ELSEIF, Token.FOREACH, Token.IN, Token.JAVACLASS,
				Token.AS, Token.VARIABLEDEF, Token.DEFAULT, Token.TRY, Token.CATCH, Token.FINALLY, Token.VOID };
		for (int i = 0; i < kinds.length; i++) {
			KEYWORDS.put(Token.kindImage(kinds[i]), kinds[i]);
		}
		KEYWORDS.put("function", Token.FUNCTIONDEF);
		KEYWORDS.put("javafunction", Token.JAVAFUNCTIONDEF);
		KEYWORDS.put("and", Token.AND);
		KEYWORDS.put("or", Token.OR);
		KEYWORDS.put("xor", Token.XOR);
		KEYWORDS.put("not", Token.NOT);
	}

	/** keywords that stay keywords before '('; any other word before '(' names a function */
	private static final java.util.List<String> BEFORE_PAREN = java.util.Arrays.asList("if", "elseif", "while", "for",
			"for-each", "catch", "switch", "return", "and", "or", "xor", "not", "mod", "div", "in");

	public Lexer(Reader in) {
		this.in = in;
	}

	public void setSourceName(String name) {
		sourceNames.add(name);
	}

	public String getSourceName(int index) {
		// An index of -1, which tokens get when no name was set, or any other out-of-range index
		// yields "???".
		return index >= 0 && index < sourceNames.size() ? sourceNames.elementAt(index) : "???";
	}

	public void setBreakpointManager(BreakpointManager manager) {
		this.breakpointManager = manager;
	}

	/**
	 * Returns -1 at the end of the text; that value is the end marker every other method tests
	 * for.
	 */
	private int peek() throws IOException {
		if (text == null) {
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				sb.append(buf, 0, n);
			}
			text = sb.toString();
		}
		return pos < text.length() ? text.charAt(pos) : -1;
	}

	/**
	 * At the end it returns -1 without moving, so callers may call it again safely.
	 */
	private int next() throws IOException {
		int c = peek();
		if (c != -1) {
			pos++;
			offset++;
			if (c == '\n') {
				line++;
				column = 0;
			} else {
				column++;
			}
		}
		return c;
	}

	/**
	 * Calls peek() first so that text is loaded even when peek2() is the first read.
	 */
	private int peek2() throws IOException {
		peek();
		return pos + 1 < text.length() ? text.charAt(pos + 1) : -1;
	}

	/**
	 * The c >= 0 test keeps the -1 end marker from counting as a character.
	 */
	private static boolean isNameStart(int c) {
		return c >= 0 && (Character.isLetter(c) || c == '_');
	}

	private static boolean isNamePart(int c) {
		return c >= 0 && (Character.isLetterOrDigit(c) || c == '_' || c == '.');
	}

	/**
	 * '-' is kept only before a letter, so "a-b" is one name but "a-1" stops at '-'. Only the
	 * first ':' joins a prefix, so "a:b:c" reads as "a:b". '*' is taken only at the start or right
	 * after ':', as in "uci:*".
	 */
	private String readName() throws IOException {
		StringBuilder sb = new StringBuilder();
		boolean prefixed = false;
		while (true) {
			int c = peek();
			if (isNamePart(c) || c == '*' && (sb.length() == 0 || sb.charAt(sb.length() - 1) == ':')) {
				sb.append((char) next());
			} else if ((c == '-' && isNameStart(peek2())) || (c == ':' && !prefixed && sb.length() > 0 && (isNameStart(peek2()) || peek2() == '*'))) {
				prefixed |= c == ':';
				sb.append((char) next());
			} else {
				return sb.toString();
			}
		}
	}

	private void skipBlanks() throws IOException {
		while (Character.isWhitespace(peek())) {
			next();
		}
	}

	private Token token(int kind, int l, int c, int o, String image) {
		return new Token(this, kind, l, c, sourceNames.size() - 1, o, image);
	}

	/**
	 * Reads the next token; at the end of the input an EOF token, on a character that starts no
	 * token (or an unterminated string or comment) an ERROR token whose text says why.
	 */
	public Token nextToken() throws IOException {
		// blanks and comments
		while (true) {
			// The loop repeats, so any mix of blanks and comments is skipped before a token
			// starts.
			skipBlanks();
			if (peek() == '/' && peek2() == '*') {
				// Start of the comment, kept for the ERROR token if it never closes.
				int l = line, c = column + 1, o = offset + 1;
				next();
				next();
				int prev = 0;
				while (true) {
					int x = next();
					if (x == -1) {
						return new Token(this, Token.ERROR, l, c, sourceNames.size() - 1, o, "/*", "Comment not terminated.");
					}
					if (prev == '*' && x == '/') {
						break;
					}
					prev = x;
				}
			} else if (peek() == '/' && peek2() == '/') {
				// Stops before '\n'; skipBlanks consumes it on the next pass.
				while (peek() != -1 && peek() != '\n') {
					next();
				}
			} else {
				break;
			}
		}
		// Taken after skipping, so the position points at the token's first char.
		int l = line, c = column + 1, o = offset + 1;
		int x = peek();
		if (x == -1) {
			return token(Token.EOF, l, c, o, "");
		}
		// A lone '*' is TIMES, but "*:" starts a name such as "*:*".
		if (isNameStart(x) || x == '*' && peek2() == ':') {
			String name = readName();
			Integer kw = KEYWORDS.get(name);
			// A keyword outside BEFORE_PAREN becomes a function name before '('. For example,
			// "true(" gives FUNCTION "true", while "if(" gives IF and leaves '(' for LPAREN.
			if (peek() == '(' && (kw == null || !BEFORE_PAREN.contains(name))) {
				// The '(' belongs to the FUNCTION token and is not returned again.
				next();
				return token(Token.FUNCTION, l, c, o, name);
			}
			// Looks ahead for "instance of", "cast as" or "castable as" and joins them into one
			// token with a single blank.
			if (name.equals("instance") || name.equals("castable") || name.equals("cast")) {
				int savePos = pos, saveLine = line, saveCol = column, saveOff = offset;
				skipBlanks();
				String word = isNameStart(peek()) ? readName() : "";
				String expect = name.equals("instance") ? "of" : "as";
				if (word.equals(expect)) {
					return token(name.equals("instance") ? Token.INSTANCEOF : name.equals("cast") ? Token.CASTAS : Token.CASTABLEAS,
							l, c, o, name + " " + word);
				}
				// No match, so the lookahead is undone, including line, column and offset. The
				// next word is then lexed again as its own token.
				pos = savePos;
				line = saveLine;
				column = saveCol;
				offset = saveOff;
			}
			// Any other word is an ENUMERATIONTOKEN.
			return token(kw != null ? kw : Token.ENUMERATIONTOKEN, l, c, o, name);
		}
		// A '.' is taken only before a digit, so "1.5" is one number but "1." stops before the
		// '.'. No sign is read here.
		if (Character.isDigit(x) || (x == '.' && Character.isDigit(peek2()))) {
			StringBuilder sb = new StringBuilder();
			while (Character.isDigit(peek()) || (peek() == '.' && Character.isDigit(peek2()))) {
				sb.append((char) next());
			}
			// A directly following '%' or run of letters makes an ABSOLUT, e.g. "50%" or "12pt".
			if (peek() == '%') {
				sb.append((char) next());
				return token(Token.ABSOLUT, l, c, o, sb.toString());
			}
			if (Character.isLetter(peek())) {
				while (Character.isLetter(peek())) {
					sb.append((char) next());
				}
				return token(Token.ABSOLUT, l, c, o, sb.toString());
			}
			return token(Token.NUMBER, l, c, o, sb.toString());
		}
		// Consumes the first char; in each case below, peek() already looks at the char after it.
		next();
		switch (x) {
			case '"':
			case '\'': {
				// Closes only on the same quote that opened it, so the other quote kind is literal
				// inside.
				StringBuilder sb = new StringBuilder();
				while (true) {
					int y = next();
					if (y == -1) {
						return new Token(this, Token.ERROR, l, c, sourceNames.size() - 1, o, sb.toString(), "String not terminated.");
					}
					if (y == x) {
						return token(Token.STRING, l, c, o, sb.toString());
					}
					if (y == '\\') {
						// CSS escapes: up to six hex digits (one blank after them is dropped), a
						// line break is skipped, any other character stands for itself
						StringBuilder hex = new StringBuilder();
						// The dropped blank ends a short escape. For example, "\41 b" gives "Ab",
						// while "\41b" would read 0x41b. A value above the Unicode range becomes
						// U+FFFD.
						while (hex.length() < 6 && Character.digit(peek(), 16) >= 0) {
							hex.append((char) next());
						}
						if (hex.length() > 0) {
							int cp = Integer.parseInt(hex.toString(), 16);
							sb.appendCodePoint(Character.isValidCodePoint(cp) ? cp : 0xFFFD);
							if (peek() == ' ') {
								next();
							}
						} else if (peek() == '\n') {
							next();
						} else if (peek() != -1) {
							// A backslash at the very end appends nothing; the next read returns
							// -1 and gives the unterminated error.
							sb.append((char) next());
						}
					} else {
						sb.append((char) y);
					}
				}
			}
			case '$':
				if (isNameStart(peek())) {
					return token(Token.VARIABLE, l, c, o, readName());
				}
				// A '$' not followed by a name falls through to the ERROR token.
				break;
			case '@':
				if (isNameStart(peek()) || peek() == '*') {
					return token(Token.ATTRIBUTE, l, c, o, readName());
				}
				break;
			case '#': {
				StringBuilder sb = new StringBuilder();
				while (Character.isLetterOrDigit(peek())) {
					sb.append((char) next());
				}
				// Only these two words are directives; anything else, even "#zz" or a bare "#",
				// becomes a COLOR.
				if (sb.toString().equals("namespace")) {
					return token(Token.NAMESPACE, l, c, o, "#namespace");
				}
				if (sb.toString().equals("set")) {
					return token(Token.SET, l, c, o, "#set");
				}
				return token(Token.COLOR, l, c, o, "#" + sb);
			}
			case '*':
				return token(Token.TIMES, l, c, o, "*");
			// Symbol forms give the same kinds as the words "and", "or" and "xor".
			case '&':
				return token(Token.AND, l, c, o, "&");
			case '|':
				return token(Token.OR, l, c, o, "|");
			case '^':
				return token(Token.XOR, l, c, o, "^");
			case ';':
				return token(Token.SEMICOLON, l, c, o, ";");
			case ',':
				return token(Token.COMMA, l, c, o, ",");
			case '(':
				return token(Token.LPAREN, l, c, o, "(");
			case ')':
				return token(Token.RPAREN, l, c, o, ")");
			case '[':
				return token(Token.LSBRACKET, l, c, o, "[");
			case ']':
				return token(Token.RSBRACKET, l, c, o, "]");
			case '{':
				return token(Token.LCBRACE, l, c, o, "{");
			case '}':
				return token(Token.RCBRACE, l, c, o, "}");
			case '=':
				return token(Token.EQ, l, c, o, "=");
			case '+':
				if (peek() == '+') {
					next();
					return token(Token.PLUSPLUS, l, c, o, "++");
				}
				return token(Token.PLUS, l, c, o, "+");
			case '-':
				if (peek() == '-') {
					next();
					return token(Token.MINUSMINUS, l, c, o, "--");
				}
				return token(Token.MINUS, l, c, o, "-");
			case '<':
				if (peek() == '=') {
					next();
					return token(Token.LTEQ, l, c, o, "<=");
				}
				return token(Token.LT, l, c, o, "<");
			case '>':
				if (peek() == '=') {
					next();
					return token(Token.GTEQ, l, c, o, ">=");
				}
				return token(Token.GT, l, c, o, ">");
			case '!':
				if (peek() == '=') {
					next();
					return token(Token.NEQ, l, c, o, "!=");
				}
				return token(Token.NOT, l, c, o, "!");
			case ':':
				if (peek() == '=') {
					next();
					return token(Token.ASSIGN, l, c, o, ":=");
				}
				return token(Token.COLON, l, c, o, ":");
			default:
				break;
		}
		// Reached for any char no case handled, and for '$' or '@' without a name after them.
		return new Token(this, Token.ERROR, l, c, sourceNames.size() - 1, o, String.valueOf((char) x),
				"Unexpected character '" + (char) x + "'.");
	}
}
