/*
 * Describes a UPL parse failure by a kind code plus the offending token, and builds its text only
 * when getMessage is called. UNEXPECTEDTOKEN compares the expected kinds with the token found,
 * MESSAGE and POSITIONED_MESSAGE carry free text, and any other kind gives a generic dump.
 */
package de.lanrovia.upcast.upl.core;

import de.lanrovia.upcast.upl.ast.UPLException;

public class ParseException extends UPLException {
	public static final int UNEXPECTEDTOKEN = 4;
	public static final int MESSAGE = 5;
	public static final int POSITIONED_MESSAGE = 6;
	
	private int kind;
	private Token token = null;
	/**
	 * Set only by the two kind-list constructors and null after the message constructor; the
	 * UNEXPECTEDTOKEN branch reads its length and relies on it being non-null.
	 */
	private int[] expectedKinds;
	private String message = null;
	public ParseException(int kind, Token token, String message) {
		this.kind = kind;
		this.token = token;
		this.message = message;
	}
	public ParseException(int kind, Token token, int expectedKind) {
		this.kind = kind;
		this.token = token;
		this.expectedKinds = new int[] {expectedKind};
	}
	public ParseException(int kind, Token token, int[] expectedKinds) {
		this.kind = kind;
		this.token = token;
		this.expectedKinds = expectedKinds;
	}
	public String toString() {
		return getPosition() + ": " + getMessage();
	}
	public String getMessage() {
		StringBuffer ret = new StringBuffer();
		switch (kind) {
			case UNEXPECTEDTOKEN:
				// Example: expected {SEMICOLON}, found an RPAREN token with image ')' and no text,
				// yields "expected a token of type SEMICOLON (that is ';'), found a token of type
				// RPAREN (that was ')') instead."
				if (expectedKinds.length == 1) {
					ret.append("expected a token of type ");
				} else {
					ret.append("expected a token of types ");
				}
				for (int i = 0; i < expectedKinds.length; i++) {
					if (i > 0) {
						ret.append(" or ");
					}
					ret.append(Token.kindName(this.expectedKinds[i]));
					if (Token.kindImage(this.expectedKinds[i]) != null) {
						ret.append(" (that is '" + Token.kindImage(this.expectedKinds[i]) + "')");
					}
					
				}
				ret.append(", found a token of type ");
				// kindName returns null for kinds with no table entry, so the raw number is
				// printed instead.
				if (this.token.getKindName() == null) {
					ret.append(this.token.getKind());
				} else {
					ret.append(this.token.getKindName());
				}
				if (this.token.getImage() != null) {
					ret.append(" (that was '" + this.token.getImage() + "')");
				}
				if (this.token.getText() != null) {
					ret.append(" with message '" + this.token.getText() + "' ");
				}
				ret.append(" instead.");
				break;
			case MESSAGE :
				ret.append(this.message);
				break;
			case POSITIONED_MESSAGE :
				ret.append(getPosition() + ": " + this.message);
				break;
			default : 
				ret.append("UPLParsingException kind " + this.kind);
				if (this.expectedKinds != null) {
					for (int i = 0; i < this.expectedKinds.length; i++) {
						// Entries of -1 or less are skipped.
						if (this.expectedKinds[i] > -1) {
							ret.append(" (expectedSymbolType " + this.expectedKinds[i] + ")");
						}
					}
				}
				ret.append(" at " + getPosition());
				break;
		}
		return ret.toString();
	}
	/**
	 * @return Returns the position of the token in the following format: s:l:c (where s is the source, l the line, c the column). 
	 */
	public String getPosition() {
		StringBuffer ret = new StringBuffer();
		if (this.token != null) {
			ret.append(this.token.getPosition());
		} else {
			// A null token, as TokenStream passes for lexer I/O failures, gives this placeholder
			// in source:line:column form.
			ret.append("???:-1:-1");
		}
		return ret.toString();
	}
}
