/*
 * Parser error carrying a kind code, the offending UPL symbol, and either a message text or the
 * token types that were expected. getMessage builds the text from the kind, and toString puts the
 * symbol's position in front of it.
 */
package de.lanrovia.upcast.upl.parser;

import de.lanrovia.upcast.upl.prg.UPLException;

public class UPLParsingException extends UPLException {
    /**
     * Kind codes read by getMessage; any other value goes to its default branch.
     */
    public final static int k_UNEXPECTED_TOKEN = 4;
    public final static int k_KNOWN_ERROR = 5;
    public final static int k_UNKNOWN_TOKEN = 6;
    
    private int errorKind;
    private UPLSymbol pplSymbol = null;
    /**
     * Null when built with the text constructor; text is null when built with either type
     * constructor.
     */
    private int[] expectedSymbolType;
    private String text = null;
    
    public UPLParsingException(int errorCode, UPLSymbol symbol, String text) {
        this.errorKind = errorCode;
        this.pplSymbol = symbol;
        this.text = text;
    }
    
    /**
     * Wraps the one expected type in a single-element array so getMessage can treat both cases
     * alike.
     */
    public UPLParsingException(int errorCode, UPLSymbol symbol, int expectedSymbolType) {
        this.errorKind = errorCode;
        this.pplSymbol = symbol;
        this.expectedSymbolType = new int[] {expectedSymbolType};
    }
    
    public UPLParsingException(int kind, UPLSymbol symbol, int[] expectedSymbolType) {
        this.errorKind = kind;
        this.pplSymbol = symbol;
        this.expectedSymbolType = expectedSymbolType;
    }
    
    public int getErrorKind() {
        return this.errorKind;
    }
    
    public void debug() {
        System.out.println(this.toString());
    }
    
    public String toString() {
        return this.getPositionText() + ": " + this.getMessage();
    }
    
    public UPLSymbol getUPLSymbol() {
        return this.pplSymbol;
    }
    
    public String getMessage() {
        StringBuffer message = new StringBuffer();
        switch (this.errorKind) {
        // Needs both the expected types and the symbol set. With types A and B this reads
        // "expected a token of types A or B, found a token of type ... instead.", and each type
        // adds its token text when UPLSymbol has one.
        case k_UNEXPECTED_TOKEN : {
            if (expectedSymbolType.length == 1)
                message.append ("expected a token of type ");
            else
                message.append ("expected a token of types ");
            for (int i = 0; i < expectedSymbolType.length; i++) {
                if (i > 0)
                    message.append (" or ");
                message.append (UPLSymbol.getName(expectedSymbolType[i]));
                if (UPLSymbol.getToken(expectedSymbolType[i]) != null)
                    message.append (" (that is '" + UPLSymbol.getToken(expectedSymbolType[i]) + "')");
            }
            message.append (", found a token of type ");
            // Falls back to the numeric type when the symbol has no name.
            if (pplSymbol.getName() == null)
                message.append(pplSymbol.getType());
            else
                message.append (pplSymbol.getName());
            if (pplSymbol.getValue() != null)
                message.append (" (that was '" + pplSymbol.getValue() + "')");
            if (pplSymbol.getErrorMessage() != null) {
                message.append(" with message '" + pplSymbol.getErrorMessage() + "' ");
            }
            message.append (" instead.");
            break;
        }
        case k_KNOWN_ERROR : {
            message.append(this.text);
            break;
        }
        case k_UNKNOWN_TOKEN : {
            // Puts the position in front of the text, and toString adds the position once more in
            // front.
            message.append(this.getPositionText() + ": " + this.text);
            break;
        }
        default :
            message.append("UPLParsingException kind " + this.errorKind);
            // Lists only expected types above -1.
            if (this.expectedSymbolType != null) {
                for (int i = 0; i < expectedSymbolType.length; i++)
                    if (expectedSymbolType[i] > -1)
                        message.append(" (expectedSymbolType " + expectedSymbolType[i] + ")");
            }
            message.append(" at " + this.getPositionText());
            break;
        }
        return message.toString();
    }
    
    public String getPositionText() {
        StringBuffer pos = new StringBuffer();
        // Without a symbol the position reads "???:-1:-1".
        if (this.pplSymbol != null)
            pos.append(this.pplSymbol.getPosition());
        else
            pos.append("???:-1:-1");
        return pos.toString();
    }
}
