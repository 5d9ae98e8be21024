/*
 * Represents one lexeme from the lexer: its kind code, line, column, source index, offset, image
 * and optional text, plus the namespace context the lexer held when the token was made. Kind codes
 * are plain ints that double as indices into the static KIND_NAMES and KIND_IMAGES tables, which
 * ParseException uses to spell expected and found kinds. getPosition turns the source index back
 * into a name through the creating lexer, so a token stays tied to that lexer. Offset, line and
 * column are the keys by which location breakpoints order and match tokens.
 */
package de.lanrovia.upcast.upl.core;

import de.lanrovia.upcast.c.d.namespace.UpcastNamespaceContext;

public class Token {
	/**
	 * Kept so getPosition can ask it for the source name; both constructors dereference caller, so
	 * a null lexer throws a NullPointerException.
	 */
	private Lexer lexer = null;
	/**
	 * The reference is taken at construction; reassigning the lexer's field later does not change
	 * this token.
	 */
	private UpcastNamespaceContext context = null;
	private int kind;
	private int line;
	private int column;
	/**
	 * Index of the source within the lexer, turned into a name only when getPosition runs.
	 */
	private int sourceIndex;
	/**
	 * LocationBreakpoint compares this before line and column, so it is the primary ordering key
	 * for breakpoints.
	 */
	private int offset;
	private String image;
	/**
	 * Set only by the eight-argument constructor and null otherwise; ParseException checks for
	 * null before adding its 'with message' clause.
	 */
	private String text;
	public UpcastNamespaceContext getContext() {
		return context;
	}
	/**
	* A kind reference.
	*/
	public int getKind() {
		return kind;
	}
	/**
	 * Kinds with no table entry give null here, and ParseException then prints the number.
	 */
	public String getKindName() {
		return Token.kindName(getKind());
	}
	/**
	 * Valid only for 0 to 99; any other value throws ArrayIndexOutOfBoundsException. Slots 0 to 9
	 * and 83 to 98 are never filled and return null.
	 */
	public static String kindName(int kind) {
		return KIND_NAMES[kind];
	}
	/**
	 * Gives the fixed spelling of a kind, or null for kinds with variable text such as STRING or
	 * NUMBER, for UNKNOWN and for unfilled slots; same index range as kindName.
	 */
	public static String kindImage(int kind) {
		return KIND_IMAGES[kind];
	}
	/**
	* Creates a new Token, with a certain line and column.
	* @param line    The line within the current io.
	* @param column  The column within the current line.
	* @param kind    The Syntax type id of the token.
	* @param image   The String containing the token.
	*/ 
	public Token(Lexer caller, final int kind, final int line, final int column, final int fileindex, final int offset, final String image) {
		this.lexer = caller;
		this.context = caller.context;
		this.kind = kind;
		this.line = line;
		this.column = column;
		this.sourceIndex = fileindex;
		this.offset = offset;
		this.image = image;
	}
	/**
	 * Same as the constructor above, but also stores text.
	 */
	public Token(Lexer caller, final int kind, final int line, final int column, final int fileindex, final int offset, final String image, final String text) {
		this.lexer = caller;
		this.context = caller.context;
		this.kind = kind;
		this.line = line;
		this.column = column;
		this.sourceIndex = fileindex;
		this.offset = offset;
		this.image = image;
		this.text = text;
	}
	public String toString() {
		return getKindName() + " at " + getPosition() + ": " + image;
	}
	public String getPosition() {
		// Produces source:line:column, the form ParseException.getPosition passes on unchanged.
		return lexer.getSourceName(sourceIndex) + ":" + getLine() + ":" + getColumn();
	}
	public int getOffset() {
		return offset;
	}
	public int getColumn() {
		return column;
	}
	public int getLine() {
		return line;
	}
	public String getImage() {
		return image;
	}
	public String getText() {
		return text;
	}
	/**
	 * Kind codes run without gaps from 10 to 82, with UNKNOWN at 99; each must stay below 100, the
	 * length of both tables, or kindName and kindImage fail.
	 */
	public static final int ENUMERATIONTOKEN = 10;
	public static final int TIMES = 11;
	public static final int MOD = 12;
	public static final int AND = 13;
	public static final int LT = 14;
	public static final int SEMICOLON = 15;
	public static final int PLUS = 16;
	public static final int OR = 17;
	public static final int RPAREN = 18;
	public static final int ATTRIBUTE = 19;
	public static final int NOT = 20;
	public static final int COLOR = 21;
	public static final int FUNCTION = 22;
	public static final int TRUE = 23;
	public static final int STRING = 24;
	public static final int LPAREN = 25;
	public static final int GT = 26;
	public static final int LSBRACKET = 27;
	public static final int RCBRACE = 28;
	public static final int COMMA = 29;
	public static final int LTEQ = 30;
	public static final int NUMBER = 31;
	public static final int EOF = 32;
	public static final int DIV = 33;
	public static final int FALSE = 34;
	public static final int MINUS = 35;
	public static final int ERROR = 36;
	public static final int EQ = 37;
	public static final int GTEQ = 38;
	public static final int XOR = 39;
	public static final int RSBRACKET = 40;
	public static final int LCBRACE = 41;
	public static final int ABSOLUT = 42;
	public static final int NEQ = 43;
	public static final int NULL = 44;
	public static final int IF = 45;
	public static final int THEN = 46;
	public static final int ELSE = 47;
	public static final int DO = 48;
	public static final int WHILE = 49;
	public static final int COLON = 50;
	public static final int VARIABLE = 51;
	public static final int ASSIGN = 52;
	public static final int PLUSPLUS = 53;
	public static final int MINUSMINUS = 54;
	public static final int FOR = 55;
	public static final int BREAK = 56;
	public static final int SWITCH = 57;
	public static final int CASE = 58;
	public static final int GOTO = 59;
	public static final int CONTINUE = 60;
	public static final int JAVAFUNCTIONDEF = 61;
	public static final int FUNCTIONDEF = 62;
	public static final int PARAMETERDEF = 63;
	public static final int RETURN = 64;
	public static final int SET = 65;
	public static final int ELSEIF = 66;
	public static final int FOREACH = 67;
	public static final int IN = 68;
	public static final int JAVACLASS = 69;
	public static final int NAMESPACE = 70;
	public static final int AS = 71;
	public static final int TYPE = 72;
	public static final int VARIABLEDEF = 73;
	public static final int DEFAULT = 74;
	public static final int TRY = 75;
	public static final int CATCH = 76;
	public static final int FINALLY = 77;
	public static final int STOP = 78;
	public static final int VOID = 79;
	public static final int INSTANCEOF = 80;
	public static final int CASTABLEAS = 81;
	public static final int CASTAS = 82;
	public static final int UNKNOWN = 99;
	/**
	 * Filled only in the static block below; slots not assigned there stay null.
	 */
	public static String[] KIND_NAMES = new String[100];
	public static String[] KIND_IMAGES = new String[100];
	static {
		// Each code from 10 to 82 and UNKNOWN gets a name equal to its constant's identifier;
		// images are assigned only for 10 to 82, so kindImage(UNKNOWN) is null.
		KIND_NAMES[Token.ENUMERATIONTOKEN] = "ENUMERATIONTOKEN";
		KIND_NAMES[Token.TIMES] = "TIMES";
		KIND_NAMES[Token.MOD] = "MOD";
		KIND_NAMES[Token.AND] = "AND";
		KIND_NAMES[Token.LT] = "LT";
		KIND_NAMES[Token.SEMICOLON] = "SEMICOLON";
		KIND_NAMES[Token.PLUS] = "PLUS";
		KIND_NAMES[Token.OR] = "OR";
		KIND_NAMES[Token.RPAREN] = "RPAREN";
		KIND_NAMES[Token.ATTRIBUTE] = "ATTRIBUTE";
		KIND_NAMES[Token.NOT] = "NOT";
		KIND_NAMES[Token.COLOR] = "COLOR";
		KIND_NAMES[Token.FUNCTION] = "FUNCTION";
		KIND_NAMES[Token.TRUE] = "TRUE";
		KIND_NAMES[Token.STRING] = "STRING";
		KIND_NAMES[Token.LPAREN] = "LPAREN";
		KIND_NAMES[Token.GT] = "GT";
		KIND_NAMES[Token.LSBRACKET] = "LSBRACKET";
		KIND_NAMES[Token.RCBRACE] = "RCBRACE";
		KIND_NAMES[Token.COMMA] = "COMMA";
		KIND_NAMES[Token.LTEQ] = "LTEQ";
		KIND_NAMES[Token.NUMBER] = "NUMBER";
		KIND_NAMES[Token.EOF] = "EOF";
		KIND_NAMES[Token.DIV] = "DIV";
		KIND_NAMES[Token.FALSE] = "FALSE";
		KIND_NAMES[Token.MINUS] = "MINUS";
		KIND_NAMES[Token.ERROR] = "ERROR";
		KIND_NAMES[Token.EQ] = "EQ";
		KIND_NAMES[Token.GTEQ] = "GTEQ";
		KIND_NAMES[Token.XOR] = "XOR";
		KIND_NAMES[Token.RSBRACKET] = "RSBRACKET";
		KIND_NAMES[Token.LCBRACE] = "LCBRACE";
		KIND_NAMES[Token.ABSOLUT] = "ABSOLUT";
		KIND_NAMES[Token.NEQ] = "NEQ";
		KIND_NAMES[Token.NULL] = "NULL";
		KIND_NAMES[Token.IF] = "IF";
		KIND_NAMES[Token.THEN] = "THEN";
		KIND_NAMES[Token.ELSE] = "ELSE";
		KIND_NAMES[Token.DO] = "DO";
		KIND_NAMES[Token.WHILE] = "WHILE";
		KIND_NAMES[Token.COLON] = "COLON";
		KIND_NAMES[Token.VARIABLE] = "VARIABLE";
		KIND_NAMES[Token.ASSIGN] = "ASSIGN";
		KIND_NAMES[Token.PLUSPLUS] = "PLUSPLUS";
		KIND_NAMES[Token.MINUSMINUS] = "MINUSMINUS";
		KIND_NAMES[Token.FOR] = "FOR";
		KIND_NAMES[Token.BREAK] = "BREAK";
		KIND_NAMES[Token.SWITCH] = "SWITCH";
		KIND_NAMES[Token.CASE] = "CASE";
		KIND_NAMES[Token.GOTO] = "GOTO";
		KIND_NAMES[Token.CONTINUE] = "CONTINUE";
		KIND_NAMES[Token.JAVAFUNCTIONDEF] = "JAVAFUNCTIONDEF";
		KIND_NAMES[Token.FUNCTIONDEF] = "FUNCTIONDEF";
		KIND_NAMES[Token.PARAMETERDEF] = "PARAMETERDEF";
		KIND_NAMES[Token.RETURN] = "RETURN";
		KIND_NAMES[Token.SET] = "SET";
		KIND_NAMES[Token.ELSEIF] = "ELSEIF";
		KIND_NAMES[Token.FOREACH] = "FOREACH";
		KIND_NAMES[Token.IN] = "IN";
		KIND_NAMES[Token.JAVACLASS] = "JAVACLASS";
		KIND_NAMES[Token.NAMESPACE] = "NAMESPACE";
		KIND_NAMES[Token.AS] = "AS";
		KIND_NAMES[Token.TYPE] = "TYPE";
		KIND_NAMES[Token.VARIABLEDEF] = "VARIABLEDEF";
		KIND_NAMES[Token.DEFAULT] = "DEFAULT";
		KIND_NAMES[Token.TRY] = "TRY";
		KIND_NAMES[Token.CATCH] = "CATCH";
		KIND_NAMES[Token.FINALLY] = "FINALLY";
		KIND_NAMES[Token.STOP] = "STOP";
		KIND_NAMES[Token.VOID] = "VOID";
		KIND_NAMES[Token.INSTANCEOF] = "INSTANCEOF";
		KIND_NAMES[Token.CASTABLEAS] = "CASTABLEAS";
		KIND_NAMES[Token.CASTAS] = "CASTAS";
		KIND_NAMES[Token.UNKNOWN] = "UNKNOWN";
		// A null image means the kind has no single fixed spelling, and ParseException then leaves
		// out the "(that is ...)" clause.
		KIND_IMAGES[Token.ENUMERATIONTOKEN] = null;
		KIND_IMAGES[Token.TIMES] = "*";
		KIND_IMAGES[Token.MOD] = "mod";
		KIND_IMAGES[Token.AND] = "&";
		KIND_IMAGES[Token.LT] = "<";
		KIND_IMAGES[Token.SEMICOLON] = ";";
		KIND_IMAGES[Token.PLUS] = "+";
		KIND_IMAGES[Token.OR] = "|";
		KIND_IMAGES[Token.RPAREN] = ")";
		KIND_IMAGES[Token.ATTRIBUTE] = "ATTTRIBUTE";
		KIND_IMAGES[Token.NOT] = "!";
		KIND_IMAGES[Token.COLOR] = null;
		KIND_IMAGES[Token.FUNCTION] = null;
		KIND_IMAGES[Token.TRUE] = "true";
		KIND_IMAGES[Token.STRING] = null;
		KIND_IMAGES[Token.LPAREN] = "(";
		KIND_IMAGES[Token.GT] = ">";
		KIND_IMAGES[Token.LSBRACKET] = "[";
		KIND_IMAGES[Token.RCBRACE] = "}";
		KIND_IMAGES[Token.COMMA] = ",";
		KIND_IMAGES[Token.LTEQ] = "<=";
		KIND_IMAGES[Token.NUMBER] = null;
		KIND_IMAGES[Token.EOF] = null;
		KIND_IMAGES[Token.DIV] = "div";
		KIND_IMAGES[Token.FALSE] = "false";
		KIND_IMAGES[Token.MINUS] = "-";
		KIND_IMAGES[Token.ERROR] = "ERROR";
		KIND_IMAGES[Token.EQ] = "=";
		KIND_IMAGES[Token.GTEQ] = ">=";
		KIND_IMAGES[Token.XOR] = "^";
		KIND_IMAGES[Token.RSBRACKET] = "]";
		KIND_IMAGES[Token.LCBRACE] = "{";
		KIND_IMAGES[Token.ABSOLUT] = null;
		KIND_IMAGES[Token.NEQ] = "!=";
		KIND_IMAGES[Token.NULL] = "null";
		KIND_IMAGES[Token.IF] = "if";
		KIND_IMAGES[Token.THEN] = "then";
		KIND_IMAGES[Token.ELSE] = "else";
		KIND_IMAGES[Token.DO] = "do";
		KIND_IMAGES[Token.WHILE] = "while";
		KIND_IMAGES[Token.COLON] = ":";
		KIND_IMAGES[Token.VARIABLE] = "VARIABLE";
		// Assignment is spelled := while EQ is a single =, so the two stay separate kinds.
		KIND_IMAGES[Token.ASSIGN] = ":=";
		KIND_IMAGES[Token.PLUSPLUS] = "++";
		KIND_IMAGES[Token.MINUSMINUS] = "--";
		KIND_IMAGES[Token.FOR] = "for";
		KIND_IMAGES[Token.BREAK] = "break";
		KIND_IMAGES[Token.SWITCH] = "switch";
		KIND_IMAGES[Token.CASE] = "case";
		KIND_IMAGES[Token.GOTO] = "goto";
		KIND_IMAGES[Token.CONTINUE] = "continue";
		KIND_IMAGES[Token.JAVAFUNCTIONDEF] = "JAVAFUNCTIONDEF";
		KIND_IMAGES[Token.FUNCTIONDEF] = "FUNCTIONDEF";
		KIND_IMAGES[Token.PARAMETERDEF] = "parameter";
		KIND_IMAGES[Token.RETURN] = "return";
		KIND_IMAGES[Token.SET] = "set";
		KIND_IMAGES[Token.ELSEIF] = "elseif";
		// Some images contain a hyphen or a space, such as 'for-each' or 'instance of', and appear
		// as written in error messages.
		KIND_IMAGES[Token.FOREACH] = "for-each";
		KIND_IMAGES[Token.IN] = "in";
		KIND_IMAGES[Token.JAVACLASS] = "javaclass";
		KIND_IMAGES[Token.NAMESPACE] = "NAMESPACE";
		KIND_IMAGES[Token.AS] = "as";
		KIND_IMAGES[Token.TYPE] = null;
		KIND_IMAGES[Token.VARIABLEDEF] = "variable";
		KIND_IMAGES[Token.DEFAULT] = "default";
		KIND_IMAGES[Token.TRY] = "try";
		KIND_IMAGES[Token.CATCH] = "catch";
		KIND_IMAGES[Token.FINALLY] = "finally";
		KIND_IMAGES[Token.STOP] = "stop";
		KIND_IMAGES[Token.VOID] = "void";
		KIND_IMAGES[Token.INSTANCEOF] = "instance of";
		KIND_IMAGES[Token.CASTABLEAS] = "castable as";
		KIND_IMAGES[Token.CASTAS] = "cast as";
	}
}
