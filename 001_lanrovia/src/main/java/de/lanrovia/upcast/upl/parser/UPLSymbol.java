/*
 * Represents one lexical symbol made by a UPLScanner: its type code, its start line and column,
 * the number of the input source it came from, its input source block, its text value and an
 * optional error message. The type code indexes two shared static tables, names for readable
 * labels and tokens for the source spelling, and both the instance and static getName/getToken
 * methods read them. The position and document methods pass the stored source number back to the
 * scanner kept by the constructor, so a symbol stays tied to the scanner that made it. The
 * namespace manager is copied from that scanner at construction.
 */
package de.lanrovia.upcast.upl.parser;

import de.lanrovia.upcast.upl.binding.NamespaceBinding;
import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.util.inout.DiskFile;

public class UPLSymbol implements NamespaceBinding
{

    /**
     * Kept so that getPosition, getFunctionAndPosition and getDocumentURI can turn
     * inputSourceNumber back into a source name.
     */
    private UPLScanner scanner = null;
    /**
     * Copied once from scanner.namespaceManager in the constructor, so if the scanner later
     * reassigns that field, this symbol keeps the earlier manager.
     */
    private NamespaceManager namespaceManager = null;
    /**
     * type holds one of the constants below; inputSourceNumber is the key passed to
     * scanner.getSource.
     */
    private int type, line, column, inputSourceNumber, inputSourceBlock;
    /**
     * errorMessage is set only by the eight-argument constructor and stays null otherwise.
     */
    private String value, errorMessage;
    /**
     * Type codes run from 10 to 86, plus 99 for UNKNOWN; they are used directly as array indexes
     * into names and tokens, so each new code must stay below 100.
     */
    public final static int ENUMERATIONTOKEN = 10, TIMES = 11, MOD = 12, AND = 13, LT = 14, SEMICOLON = 15, PLUS = 16;
    public final static int OR = 17, RPAREN = 18, ATTRIBUTE = 19, NOT = 20, COLOR = 21, FUNCTION = 22, TRUE = 23;
    public final static int STRING = 24, LPAREN = 25, GT = 26, LSBRACKET = 27, RCBRACE = 28, COMMA = 29, LTEQ = 30;
    public final static int NUMBER = 31, EOF = 32, DIV = 33, FALSE = 34, MINUS = 35, ERROR = 36, EQ = 37;
    public final static int GTEQ = 38, XOR = 39, RSBRACKET = 40, LCBRACE = 41, ABSOLUT = 42, NEQ = 43, NULL = 44;
    public final static int IF = 45, THEN = 46, ELSE = 47, DO = 48, WHILE = 49, COLON = 50, VARIABLE = 51, ASSIGN = 52;
    public final static int PLUSPLUS = 53, MINUSMINUS = 54, FOR = 55, BREAK = 56, SWITCH = 57, CASE = 58, GOTO = 59;
    public final static int CONTINUE = 60, JAVAFUNCTIONDEF = 61, FUNCTIONDEF = 62, PARAMETERDEF = 63, RETURN = 64;
    public final static int SET = 65, ELSEIF = 66, FOREACH = 67, IN = 68, JAVACLASS = 69, NAMESPACE = 70, AS = 71, TYPE = 72;
    public final static int VARIABLEDEF = 73, DEFAULT = 74, TRY = 75, CATCH = 76, FINALLY = 77, STOP = 78, VOID = 79;
    public final static int INSTANCEOF = 80, CASTABLEAS = 81, CASTAS = 82, BLOCK = 83, FINAL = 84, DOUBLECOLON = 85, QUESTIONMARK = 86, UNKNOWN = 99;
    /**
     * Both tables have 100 slots so every code fits; slots 0 to 9 and 87 to 98 are never filled
     * and read as null.
     */
    public static String[] names = new String[100];
    public static String[] tokens = new String[100];

    /**
     * Runs once when the class loads, before any symbol can call getName or getToken.
     */
    static
    {
        names[ENUMERATIONTOKEN] = "ENUMERATIONTOKEN";
        names[TIMES] = "TIMES";
        names[MOD] = "MOD";
        names[AND] = "AND";
        names[LT] = "LT";
        names[SEMICOLON] = "SEMICOLON";
        names[PLUS] = "PLUS";
        names[OR] = "OR";
        names[RPAREN] = "RPAREN";
        names[ATTRIBUTE] = "ATTRIBUTE";
        names[NOT] = "NOT";
        names[COLOR] = "COLOR";
        names[FUNCTION] = "FUNCTION";
        names[TRUE] = "TRUE";
        names[STRING] = "STRING";
        names[LPAREN] = "LPAREN";
        names[GT] = "GT";
        names[LSBRACKET] = "LSBRACKET";
        names[RCBRACE] = "RCBRACE";
        names[COMMA] = "COMMA";
        names[LTEQ] = "LTEQ";
        names[NUMBER] = "NUMBER";
        names[EOF] = "EOF";
        names[DIV] = "DIV";
        names[FALSE] = "FALSE";
        names[MINUS] = "MINUS";
        names[ERROR] = "ERROR";
        names[EQ] = "EQ";
        names[GTEQ] = "GTEQ";
        names[XOR] = "XOR";
        names[RSBRACKET] = "RSBRACKET";
        names[LCBRACE] = "LCBRACE";
        names[ABSOLUT] = "ABSOLUT";
        names[NEQ] = "NEQ";
        names[NULL] = "NULL";
        names[IF] = "IF";
        names[THEN] = "THEN";
        names[ELSE] = "ELSE";
        names[DO] = "DO";
        names[WHILE] = "WHILE";
        names[COLON] = "COLON";
        names[VARIABLE] = "VARIABLE";
        names[ASSIGN] = "ASSIGN";
        names[PLUSPLUS] = "PLUSPLUS";
        names[MINUSMINUS] = "MINUSMINUS";
        names[FOR] = "FOR";
        names[BREAK] = "BREAK";
        names[SWITCH] = "SWITCH";
        names[CASE] = "CASE";
        names[GOTO] = "GOTO";
        names[CONTINUE] = "CONTINUE";
        names[JAVAFUNCTIONDEF] = "JAVAFUNCTIONDEF";
        names[FUNCTIONDEF] = "FUNCTIONDEF";
        names[PARAMETERDEF] = "PARAMETERDEF";
        names[RETURN] = "RETURN";
        names[SET] = "SET";
        names[ELSEIF] = "ELSEIF";
        names[FOREACH] = "FOREACH";
        names[IN] = "IN";
        names[JAVACLASS] = "JAVACLASS";
        names[NAMESPACE] = "NAMESPACE";
        names[AS] = "AS";
        names[TYPE] = "TYPE";
        names[VARIABLEDEF] = "VARIABLEDEF";
        names[DEFAULT] = "DEFAULT";
        names[TRY] = "TRY";
        names[CATCH] = "CATCH";
        names[FINALLY] = "FINALLY";
        names[STOP] = "STOP";
        names[VOID] = "VOID";
        names[INSTANCEOF] = "INSTANCEOF";
        names[CASTABLEAS] = "CASTABLEAS";
        names[CASTAS] = "CASTAS";
        names[BLOCK] = "BLOCK";
        names[FINAL] = "FINAL";
        names[DOUBLECOLON] = "DOUBLECOLON";
        names[QUESTIONMARK] = "QUESTIONMARK";
        names[UNKNOWN] = "UNKNOWN";

        // Types with no fixed spelling, such as strings, numbers, colors and EOF, get null.
        // UNKNOWN is never assigned here, so its entry is null too. A few entries hold an
        // uppercase label instead of source text.
        tokens[ENUMERATIONTOKEN] = null;
        tokens[TIMES] = "*";
        tokens[MOD] = "mod";
        tokens[AND] = "&";
        tokens[LT] = "<";
        tokens[SEMICOLON] = ";";
        tokens[PLUS] = "+";
        tokens[OR] = "|";
        tokens[RPAREN] = ")";
        tokens[ATTRIBUTE] = "ATTTRIBUTE";
        tokens[NOT] = "!";
        tokens[COLOR] = null;
        tokens[FUNCTION] = null;
        tokens[TRUE] = "true";
        tokens[STRING] = null;
        tokens[LPAREN] = "(";
        tokens[GT] = ">";
        tokens[LSBRACKET] = "[";
        tokens[RCBRACE] = "}";
        tokens[COMMA] = ",";
        tokens[LTEQ] = "<=";
        tokens[NUMBER] = null;
        tokens[EOF] = null;
        tokens[DIV] = "div";
        tokens[FALSE] = "false";
        tokens[MINUS] = "-";
        tokens[ERROR] = "ERROR";
        tokens[EQ] = "=";
        tokens[GTEQ] = ">=";
        tokens[XOR] = "^";
        tokens[RSBRACKET] = "]";
        tokens[LCBRACE] = "{";
        tokens[ABSOLUT] = null;
        tokens[NEQ] = "!=";
        tokens[NULL] = "null";
        tokens[IF] = "if";
        tokens[THEN] = "then";
        tokens[ELSE] = "else";
        tokens[DO] = "do";
        tokens[WHILE] = "while";
        tokens[COLON] = ":";
        tokens[VARIABLE] = "VARIABLE";
        tokens[ASSIGN] = ":=";
        tokens[PLUSPLUS] = "++";
        tokens[MINUSMINUS] = "--";
        tokens[FOR] = "for";
        tokens[BREAK] = "break";
        tokens[SWITCH] = "switch";
        tokens[CASE] = "case";
        tokens[GOTO] = "goto";
        tokens[CONTINUE] = "continue";
        tokens[JAVAFUNCTIONDEF] = "JAVAFUNCTIONDEF";
        tokens[FUNCTIONDEF] = "FUNCTIONDEF";
        tokens[PARAMETERDEF] = "parameter";
        tokens[RETURN] = "return";
        tokens[SET] = "set";
        tokens[ELSEIF] = "elseif";
        tokens[FOREACH] = "for-each";
        tokens[IN] = "in";
        tokens[JAVACLASS] = "javaclass";
        tokens[NAMESPACE] = "NAMESPACE";
        tokens[AS] = "as";
        tokens[TYPE] = null;
        tokens[VARIABLEDEF] = "variable";
        tokens[DEFAULT] = "default";
        tokens[TRY] = "try";
        tokens[CATCH] = "catch";
        tokens[FINALLY] = "finally";
        tokens[STOP] = "stop";
        tokens[VOID] = "void";
        tokens[INSTANCEOF] = "instance of";
        tokens[CASTABLEAS] = "castable as";
        tokens[CASTAS] = "cast as";
        tokens[BLOCK] = "block";
        tokens[FINAL] = "final";
        tokens[DOUBLECOLON] = "::";
        tokens[QUESTIONMARK] = "?";
    }

    /**
     * The scanner must not be null, because its namespaceManager is read right away.
     */
    public UPLSymbol(UPLScanner scanner, int type, int line, int column, int inputSourceNumber, int inputSourceBlock,
            String value)
    {
        this.scanner = scanner;
        this.namespaceManager = scanner.namespaceManager;
        this.type = type;
        this.line = line;
        this.column = column;
        this.inputSourceNumber = inputSourceNumber;
        this.inputSourceBlock = inputSourceBlock;
        this.value = value;
    }

    /**
     * Same as the constructor above, but also stores an error message for getErrorMessage.
     */
    public UPLSymbol(UPLScanner scanner, int type, int line, int column, int inputSourceNumber, int inputSourceBlock,
            String value, String errorMessage)
    {
        this.scanner = scanner;
        this.namespaceManager = scanner.namespaceManager;
        this.type = type;
        this.line = line;
        this.column = column;
        this.inputSourceNumber = inputSourceNumber;
        this.inputSourceBlock = inputSourceBlock;
        this.value = value;
        this.errorMessage = errorMessage;
    }

    public int getType()
    {
        return type;
    }

    /**
     * Returns null for a code with no table entry, and throws ArrayIndexOutOfBoundsException for a
     * code outside 0 to 99.
     */
    public String getName()
    {
        return names[getType()];
    }

    public static String getName(int ofTokenType)
    {
        return names[ofTokenType];
    }

    /**
     * Returns null for types without a fixed spelling (see the tokens table), so callers building
     * messages must handle null.
     */
    public String getToken()
    {
        return tokens[getType()];
    }

    public static String getToken(int ofTokenType)
    {
        return tokens[ofTokenType];
    }

    public String toString()
    {
        return getName() + " at " + getPosition() + ": " + value;
    }

    /**
     * Builds "source:line:column" from the scanner's name for inputSourceNumber, e.g. "a.upl:3:7".
     */
    public String getPosition()
    {
        return scanner.getSource(inputSourceNumber) + ":" + getLine() + ":" + getColumn();
    }

    /**
     * Puts the value in front of the position in parentheses, e.g. value "max" gives
     * "max(a.upl:3:7)".
     */
    public String getFunctionAndPosition()
    {
        return value + "(" + scanner.getSource(inputSourceNumber) + ":" + getLine() + ":" + getColumn() + ")";
    }

    /**
     * When the source name equals the "#direct_source#" marker, the scanner's baseUrl is returned
     * as is. Any other source name is treated as a file path and converted by DiskFile.
     */
    public String getDocumentURI()
    {
        if (scanner.getSource(inputSourceNumber).equals("#direct_source#"))
        {
            return scanner.baseUrl;
        }
        else
        {
            return new DiskFile(scanner.getSource(inputSourceNumber)).toURLString();
        }
    }

    public int getInputSourceBlock()
    {
        return inputSourceBlock;
    }

    public int getColumn()
    {
        return column;
    }

    public int getLine()
    {
        return line;
    }

    public String getValue()
    {
        return value;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public NamespaceManager getNamespaceManager()
    {
        return namespaceManager;
    }

    /**
     * Calls namespaceManager.toString() explicitly, so this needs a non-null namespace manager,
     * unlike toString above.
     */
    public String getDebugString()
    {
        StringBuffer buffer;
        buffer = new StringBuffer();
        buffer.append(toString());
        buffer.append(" ; nsinfo: " + namespaceManager.toString());
        return buffer.toString();
    }

}
