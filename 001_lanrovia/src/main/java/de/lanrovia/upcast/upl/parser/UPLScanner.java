package de.lanrovia.upcast.upl.parser;

import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.DefinedBreakpointManager;
import de.lanrovia.upcast.util.namespace.NamespaceManager;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

import javax.xml.transform.URIResolver;

/**
 * Splits UPL source text into tokens. Names may hold letters, digits, '_', '.', '-' (before a
 * letter) and one ':' for a namespace prefix. A name directly followed by '(' is a FUNCTION token
 * (the '(' is part of it), '$name' a VARIABLE, '@name' an ATTRIBUTE, '#rgb' or '#rrggbb' a COLOR and
 * a number with a unit or '%' an ABSOLUT, '#namespace' and '#set' directives. Comments are
 * '/* ... *&#47;' and '// ...'. The text is the one source "#direct_source#", based at baseUrl.
 */
public class UPLScanner {
	NamespaceManager namespaceManager = new NamespaceManager();
	String baseUrl = null;
	private Reader in;
	private Context context = null;
	private URIResolver uriResolver = null;
	private DefinedBreakpointManager definedBreakpointManager = null;
	private String text = null;
	private int pos = 0;
	private int line = 1;
	private int column = 0;

	private static final HashMap<String, Integer> KEYWORDS = new HashMap<String, Integer>();
	static {
		// Word operators and keywords; the remaining kinds get their spelling from the token table.
		int[] kinds = { UPLSymbol.MOD, UPLSymbol.DIV, UPLSymbol.TRUE, UPLSymbol.FALSE, UPLSymbol.NULL, UPLSymbol.IF, UPLSymbol.THEN, UPLSymbol.ELSE,
				UPLSymbol.DO, UPLSymbol.WHILE, UPLSymbol.FOR, UPLSymbol.BREAK, UPLSymbol.SWITCH, UPLSymbol.CASE, UPLSymbol.GOTO, UPLSymbol.CONTINUE,
				UPLSymbol.PARAMETERDEF, UPLSymbol.RETURN, UPLSymbol.ELSEIF, UPLSymbol.FOREACH, UPLSymbol.IN, UPLSymbol.JAVACLASS,
				UPLSymbol.AS, UPLSymbol.VARIABLEDEF, UPLSymbol.DEFAULT, UPLSymbol.TRY, UPLSymbol.CATCH, UPLSymbol.FINALLY, UPLSymbol.VOID };
		for (int i = 0; i < kinds.length; i++) {
			KEYWORDS.put(UPLSymbol.getToken(kinds[i]), kinds[i]);
		}
		KEYWORDS.put("function", UPLSymbol.FUNCTIONDEF);
		KEYWORDS.put("javafunction", UPLSymbol.JAVAFUNCTIONDEF);
		KEYWORDS.put("and", UPLSymbol.AND);
		KEYWORDS.put("or", UPLSymbol.OR);
		KEYWORDS.put("xor", UPLSymbol.XOR);
		KEYWORDS.put("not", UPLSymbol.NOT);
		KEYWORDS.put("final", UPLSymbol.FINAL);
		KEYWORDS.put("block", UPLSymbol.BLOCK);
	}

	/** keywords that stay keywords before '('; any other word before '(' names a function */
	private static final java.util.List<String> BEFORE_PAREN = java.util.Arrays.asList("if", "elseif", "while", "for",
			"for-each", "catch", "switch", "return", "and", "or", "xor", "not", "mod", "div", "in");

	public UPLScanner(Reader in) {
		this.in = in;
	}

	public String getSource(int index) {
		return "#direct_source#";
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setbaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void setUriResolver(URIResolver uriResolver) {
		this.uriResolver = uriResolver;
	}

	public void setDefinedBreakpointManager(DefinedBreakpointManager manager) {
		this.definedBreakpointManager = manager;
	}

	public DefinedBreakpointManager getDefinedBreakpointManager() {
		return definedBreakpointManager;
	}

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

	private int next() throws IOException {
		int c = peek();
		if (c != -1) {
			pos++;
			if (c == '\n') {
				line++;
				column = 0;
			} else {
				column++;
			}
		}
		return c;
	}

	private int peek2() throws IOException {
		peek();
		return pos + 1 < text.length() ? text.charAt(pos + 1) : -1;
	}

	private static boolean isNameStart(int c) {
		return c >= 0 && (Character.isLetter(c) || c == '_');
	}

	private static boolean isNamePart(int c) {
		return c >= 0 && (Character.isLetterOrDigit(c) || c == '_' || c == '.');
	}

	private String readName() throws IOException {
		StringBuilder sb = new StringBuilder();
		boolean prefixed = false;
		while (true) {
			int c = peek();
			if (isNamePart(c) || c == '*' && sb.length() == 0) {
				sb.append((char) next());
			} else if ((c == '-' && isNameStart(peek2())) || (c == ':' && !prefixed && sb.length() > 0 && isNameStart(peek2()))) {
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

	private UPLSymbol token(int kind, int l, int c, String image) {
		return new UPLSymbol(this, kind, l, c, 0, 0, image);
	}

	/**
	 * Reads the next token; at the end of the input an EOF token, on a character that starts no
	 * token (or an unterminated string or comment) an ERROR token whose text says why.
	 */
	public UPLSymbol yylex() throws IOException {
		// blanks and comments
		while (true) {
			skipBlanks();
			if (peek() == '/' && peek2() == '*') {
				int l = line, c = column + 1;
				next();
				next();
				int prev = 0;
				while (true) {
					int x = next();
					if (x == -1) {
						return new UPLSymbol(this, UPLSymbol.ERROR, l, c, 0, 0, "/*", "Comment not terminated.");
					}
					if (prev == '*' && x == '/') {
						break;
					}
					prev = x;
				}
			} else if (peek() == '/' && peek2() == '/') {
				while (peek() != -1 && peek() != '\n') {
					next();
				}
			} else {
				break;
			}
		}
		int l = line, c = column + 1;
		int x = peek();
		if (x == -1) {
			return token(UPLSymbol.EOF, l, c, "");
		}
		if (isNameStart(x)) {
			String name = readName();
			Integer kw = KEYWORDS.get(name);
			if (peek() == '(' && (kw == null || !BEFORE_PAREN.contains(name))) {
				next();
				return token(UPLSymbol.FUNCTION, l, c, name);
			}
			if (name.equals("instance") || name.equals("castable") || name.equals("cast")) {
				int savePos = pos, saveLine = line, saveCol = column;
				skipBlanks();
				String word = isNameStart(peek()) ? readName() : "";
				String expect = name.equals("instance") ? "of" : "as";
				if (word.equals(expect)) {
					return token(name.equals("instance") ? UPLSymbol.INSTANCEOF : name.equals("cast") ? UPLSymbol.CASTAS : UPLSymbol.CASTABLEAS,
							l, c, name + " " + word);
				}
				pos = savePos;
				line = saveLine;
				column = saveCol;
			}
			return token(kw != null ? kw : UPLSymbol.ENUMERATIONTOKEN, l, c, name);
		}
		if (Character.isDigit(x) || (x == '.' && Character.isDigit(peek2()))) {
			StringBuilder sb = new StringBuilder();
			while (Character.isDigit(peek()) || (peek() == '.' && Character.isDigit(peek2()))) {
				sb.append((char) next());
			}
			if (peek() == '%') {
				sb.append((char) next());
				return token(UPLSymbol.ABSOLUT, l, c, sb.toString());
			}
			if (Character.isLetter(peek())) {
				while (Character.isLetter(peek())) {
					sb.append((char) next());
				}
				return token(UPLSymbol.ABSOLUT, l, c, sb.toString());
			}
			return token(UPLSymbol.NUMBER, l, c, sb.toString());
		}
		next();
		switch (x) {
			case '"':
			case '\'': {
				StringBuilder sb = new StringBuilder();
				while (true) {
					int y = next();
					if (y == -1) {
						return new UPLSymbol(this, UPLSymbol.ERROR, l, c, 0, 0, sb.toString(), "String not terminated.");
					}
					if (y == x) {
						return token(UPLSymbol.STRING, l, c, sb.toString());
					}
					if (y == '\\') {
						// CSS escapes: up to six hex digits (one blank after them is dropped), a
						// line break is skipped, any other character stands for itself
						StringBuilder hex = new StringBuilder();
						while (hex.length() < 6 && Character.digit(peek(), 16) >= 0) {
							hex.append((char) next());
						}
						if (hex.length() > 0) {
							sb.appendCodePoint(Integer.parseInt(hex.toString(), 16));
							if (peek() == ' ') {
								next();
							}
						} else if (peek() == '\n') {
							next();
						} else if (peek() != -1) {
							sb.append((char) next());
						}
					} else {
						sb.append((char) y);
					}
				}
			}
			case '$':
				if (isNameStart(peek())) {
					return token(UPLSymbol.VARIABLE, l, c, readName());
				}
				break;
			case '@':
				if (isNameStart(peek()) || peek() == '*') {
					return token(UPLSymbol.ATTRIBUTE, l, c, readName());
				}
				break;
			case '#': {
				StringBuilder sb = new StringBuilder();
				while (Character.isLetterOrDigit(peek())) {
					sb.append((char) next());
				}
				if (sb.toString().equals("namespace")) {
					return token(UPLSymbol.NAMESPACE, l, c, "#namespace");
				}
				if (sb.toString().equals("set")) {
					return token(UPLSymbol.SET, l, c, "#set");
				}
				return token(UPLSymbol.COLOR, l, c, "#" + sb);
			}
			case '*':
				return token(UPLSymbol.TIMES, l, c, "*");
			case '&':
				return token(UPLSymbol.AND, l, c, "&");
			case '|':
				return token(UPLSymbol.OR, l, c, "|");
			case '^':
				return token(UPLSymbol.XOR, l, c, "^");
			case ';':
				return token(UPLSymbol.SEMICOLON, l, c, ";");
			case ',':
				return token(UPLSymbol.COMMA, l, c, ",");
			case '(':
				return token(UPLSymbol.LPAREN, l, c, "(");
			case ')':
				return token(UPLSymbol.RPAREN, l, c, ")");
			case '[':
				return token(UPLSymbol.LSBRACKET, l, c, "[");
			case ']':
				return token(UPLSymbol.RSBRACKET, l, c, "]");
			case '{':
				return token(UPLSymbol.LCBRACE, l, c, "{");
			case '}':
				return token(UPLSymbol.RCBRACE, l, c, "}");
			case '=':
				return token(UPLSymbol.EQ, l, c, "=");
			case '+':
				if (peek() == '+') {
					next();
					return token(UPLSymbol.PLUSPLUS, l, c, "++");
				}
				return token(UPLSymbol.PLUS, l, c, "+");
			case '-':
				if (peek() == '-') {
					next();
					return token(UPLSymbol.MINUSMINUS, l, c, "--");
				}
				return token(UPLSymbol.MINUS, l, c, "-");
			case '<':
				if (peek() == '=') {
					next();
					return token(UPLSymbol.LTEQ, l, c, "<=");
				}
				return token(UPLSymbol.LT, l, c, "<");
			case '>':
				if (peek() == '=') {
					next();
					return token(UPLSymbol.GTEQ, l, c, ">=");
				}
				return token(UPLSymbol.GT, l, c, ">");
			case '!':
				if (peek() == '=') {
					next();
					return token(UPLSymbol.NEQ, l, c, "!=");
				}
				return token(UPLSymbol.NOT, l, c, "!");
			case '?':
				return token(UPLSymbol.QUESTIONMARK, l, c, "?");
			case ':':
				if (peek() == '=') {
					next();
					return token(UPLSymbol.ASSIGN, l, c, ":=");
				}
				if (peek() == ':') {
					next();
					return token(UPLSymbol.DOUBLECOLON, l, c, "::");
				}
				return token(UPLSymbol.COLON, l, c, ":");
			default:
				break;
		}
		return new UPLSymbol(this, UPLSymbol.ERROR, l, c, 0, 0, String.valueOf((char) x),
				"Unexpected character '" + (char) x + "'.");
	}
}
