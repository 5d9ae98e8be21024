package de.lanrovia.upcast.upl.core;

import de.lanrovia.upcast.upl.compile.BreakpointManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

/**
 * Hint: allows unlimited lookahead.
 */
public class TokenStream {
	private Lexer lexer = null;
	private Token token = null;
	private int index = 0;
	private Vector tokens = null;
	private String errorMessage = null;
	private boolean stopFound = false;
	private Token stopToken = null;
	/**
	 * Lexes the whole source up front with a fresh compile BreakpointManager; parsing then only
	 * moves an index.
	 */
	public TokenStream(final String source, final String name) throws ParseException {
		BreakpointManager manager = new BreakpointManager();
		initialize(source, name, manager);
	}
	private void initialize(String source, final String sourceName, final BreakpointManager sourceSupport) throws ParseException {
		lexer = new Lexer(new StringReader(source));
		lexer.setSourceName(sourceName);
		lexer.setBreakpointManager(sourceSupport);
		this.tokens = new Vector();
		Token tmp = null;
		// The list ends with the EOF token or with the first ERROR token, which also sets
		// stopFound so the caller can report it instead of parsing on. A null from the lexer is
		// stored and also ends the loop.
		do {
			tmp = readToken();
			tokens.add(tmp);
			if (tmp != null && 
				tmp.getKind() == Token.ERROR) {
				this.stopFound = true;
				stopToken = tmp;
				break;
			}		
		} while(tmp != null && tmp.getKind() != Token.EOF);
		index = 0;
		// The list always holds at least one entry. The current token is null if the lexer
		// returned null first.
		token = (Token)tokens.elementAt(index);
	}
	public Lexer getLexer() {
		return lexer;
	}
	public Token getToken() {
		return token;
	}
	/**
	 * Get the kind of the Token in current position.
	 * @return kind of the token.
	 */
	public int getKind() {
		return token.getKind();
	}
	/**
	 * @param kind Is the kind of a token.
	 * @return True if token.kind equals the param.
	 */
	public boolean isKind(final int kind) {
		return kind == getKind();
	}
	/**
	 * Looks ahead from the current token without moving. If kinds is longer than the remaining
	 * tokens, elementAt throws ArrayIndexOutOfBoundsException.
	 */
	public boolean matchesKinds(int[] kinds) {
		Token current = null;
		for (int i = 0; i < kinds.length; i++) {
			current = (Token)tokens.elementAt(index + i);
			if (current.getKind() == kinds[i] ) {
			} else {
				return false;
			}
		}
		return true;
	}
	public boolean isAnyKind(final int[]kinds) { 
		int kind = getKind();
		for (int i = 0; i < kinds.length; i++) {
			if (kinds[i] == kind) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Make a token expectation. When the current token has not the specified type,
	 * a ParseException is thrown.
	 * @param kind  which kind is expected.
	 * @throws ParseException when token kind is not as expected.
	 */
	public void expectKind(final int kind) throws ParseException {
		if (!isKind(kind)) {
			throw new ParseException(ParseException.UNEXPECTEDTOKEN, this.getToken(), kind);
		}
	}
	/**
	 * @param kind
	 * @param errorMsg
	 * @throws ParseException  when token kind is not as expected.
	 */
	public void expectKindMsg(int kind, String errorMsg) throws ParseException {
		if (!isKind(kind) ) {
			throw new ParseException(ParseException.MESSAGE, this.getToken(), errorMsg);
		}
	}
	/**
	 * 
	 * @param kind
	 * @param errorMsg
	 * @throws ParseException when token kind is the rejected one.
	 */
	public void rejectKindMsg(int kind, String errorMsg) throws ParseException {
		if (isKind(kind) ) {
			throw new ParseException(ParseException.MESSAGE, this.getToken(), errorMsg);
		}
	}
	/**
	 * Make a token expectation. When the current token has not the specified type,
	 * a ParseException is thrown.
	 * @param kinds  which kinds are expected.
	 * @throws ParseException when token kind is not as expected.
	 */
	public void expectAnyKind(final int[] kinds) throws ParseException {
		if (!isAnyKind(kinds)) {
			throw new ParseException(ParseException.UNEXPECTEDTOKEN, this.getToken(), kinds);
		}
	}
	/**
	 * Makes an advance on the token stream.
	 */
	public Token advance() throws ParseException {
		// There is no bound check: advancing past the last (EOF or ERROR) token throws
		// ArrayIndexOutOfBoundsException, so callers must stop at EOF.
		this.index++;
		this.token = (Token)tokens.elementAt(index);
		return this.token;
	}
	/**
	 * gets the next Token from the lexer.
	 * @return the next Token object.
	 * @throws ParseException
	 */
	private Token readToken() throws ParseException {
		Token result = null;
		try {
			result = lexer.nextToken();
		} catch (IOException e) {
			// No token exists here, so the reported position reads "???:-1:-1".
			throw new ParseException(ParseException.MESSAGE, null, e.toString());
		}
		return result;
	}
	public String toString() {
		return token.toString();
	}
	/** True when reading stopped at an error token */
	public boolean hasStop() {
		return stopFound;
	}
	public Token getStopToken() {
		return stopToken;
	}
}
