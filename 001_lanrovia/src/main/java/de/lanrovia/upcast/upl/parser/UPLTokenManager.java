/*
 * Tokenizes the whole UPL source in the constructor, storing every symbol from a UPLScanner in a
 * Vector, and then serves as a cursor over that list for a parser. Reading stops at the EOF
 * symbol, at the first ERROR symbol (recorded for isErrorSymbolFound and getFoundErrorSymbol), or
 * when the scanner returns null. peek, getType and the testType methods inspect the symbol at
 * currentPosition without moving; advance moves one step; the assert methods turn a mismatch into
 * a UPLParsingException. The list ends at the symbol that stopped reading, and indexing past it
 * throws.
 */
package de.lanrovia.upcast.upl.parser;

import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.DefinedBreakpointManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.transform.URIResolver;

public class UPLTokenManager
{

    private UPLScanner uplScanner = null;
    private UPLSymbol currentSymbol = null;
    /**
     * Index into symbols. After readSymbols and after each advance, currentSymbol is
     * symbols.elementAt(currentPosition).
     */
    private int currentPosition = 0;
    /**
     * Holds every scanned symbol in order, including the final EOF, ERROR or null entry.
     */
    private Vector symbols = null;
    private String alsoExpectedMessage = null;
    private boolean errorSymbolFound = false;
    private UPLSymbol foundErrorSymbol = null;

    /**
     * Each token manager gets a fresh breakpoint manager, which is handed to the scanner before
     * scanning. An IOException from the lexer surfaces as a UPLParsingException from here.
     */
    public UPLTokenManager(String source, String baseUrl, URIResolver uriResolver, Context contextParam) throws UPLParsingException
    {
        DefinedBreakpointManager breakpointManager = new DefinedBreakpointManager();
        readSymbols(source, baseUrl, uriResolver, breakpointManager, contextParam);
    }

    private void readSymbols(String source, String baseUrl, URIResolver uriResolver, DefinedBreakpointManager breakpointManager,
            Context contextParam) throws UPLParsingException
    {
        UPLSymbol actSymbol = null;
        // The scanner is configured with context, base URL, resolver and breakpoint manager before
        // the first yylex call, so every symbol is scanned with them in place.
        uplScanner = new UPLScanner(new StringReader(source));
        uplScanner.setContext(contextParam);
        uplScanner.setbaseUrl(baseUrl);
        uplScanner.setUriResolver(uriResolver);
        uplScanner.setDefinedBreakpointManager(breakpointManager);
        symbols = new Vector();
        // The symbol is added before the checks, so the list always ends with the symbol that
        // stopped the loop: EOF, ERROR, or a null the scanner returned.
        do
        {
            actSymbol = advanceIntern();
            symbols.add(actSymbol);
            if ((actSymbol != null) && (actSymbol.getType() == UPLSymbol.ERROR))
            {
                errorSymbolFound = true;
                foundErrorSymbol = actSymbol;
                break;
            }
        }
        while ((actSymbol != null) && (actSymbol.getType() != UPLSymbol.EOF));
        // Resets the cursor to the first symbol. If that first entry is null, currentSymbol is
        // null and getType will throw NullPointerException.
        currentPosition = 0;
        currentSymbol = (UPLSymbol)symbols.elementAt(currentPosition);
    }

    public DefinedBreakpointManager getDefinedBreakpointManager()
    {
        return uplScanner.getDefinedBreakpointManager();
    }

    public UPLScanner getScanner()
    {
        return uplScanner;
    }

    public UPLSymbol peek()
    {
        return currentSymbol;
    }

    public int getType()
    {
        return currentSymbol.getType();
    }

    public boolean testType(int type)
    {
        return (type == getType());
    }

    /**
     * Looks ahead without moving. For example, {IF, LPAREN} is true when the current symbol is IF
     * and the next is LPAREN. An empty array returns true, and a sequence reaching past the list
     * end throws ArrayIndexOutOfBoundsException instead of returning false.
     */
    public boolean testTypeSequence(int types[])
    {
        UPLSymbol actSymbol = null;
        int type;
        for (int a = 0; a < types.length; a++)
        {
            actSymbol = (UPLSymbol)symbols.elementAt(currentPosition + a);
            type = actSymbol.getType();
            if (type != types[a])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True if the current type matches any entry; an empty array returns false.
     */
    public boolean testType(int types[])
    {
        int type = getType();
        for (int a = 0; a < types.length; a++)
        {
            if (types[a] == type)
            {
                return true;
            }
        }
        return false;
    }

    public void setAlsoExpectedMessage(String message)
    {
        this.alsoExpectedMessage = message;
    }

    /**
     * Passes the expected type into the exception so its message can name what was wanted.
     */
    public void assertType(int type) throws UPLParsingException
    {
        if (!testType(type))
        {
            throw new UPLParsingException(UPLParsingException.k_UNEXPECTED_TOKEN, peek(), type);
        }
    }

    /**
     * Reports the caller's info text instead of the expected type.
     */
    public void assertType(int type1, String info) throws UPLParsingException
    {
        if (!testType(type1))
        {
            throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, peek(), info);
        }
    }

    /**
     * Inverse check: it fails when the current symbol has the given type.
     */
    public void assertNotType(int type1, String info) throws UPLParsingException
    {
        if (testType(type1))
        {
            throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, peek(), info);
        }
    }

    public void assertType(int types[]) throws UPLParsingException
    {
        if (!testType(types))
        {
            throw new UPLParsingException(UPLParsingException.k_UNEXPECTED_TOKEN, peek(), types);
        }
    }

    /**
     * Has no bounds check, so calling this while on the last stored symbol throws
     * ArrayIndexOutOfBoundsException.
     */
    public UPLSymbol advance() throws UPLParsingException
    {
        currentPosition++;
        currentSymbol = (UPLSymbol)symbols.elementAt(currentPosition);
        return currentSymbol;
    }

    /**
     * An IOException carries no symbol, so the exception is built with a null symbol and the
     * exception's text.
     */
    private UPLSymbol advanceIntern() throws UPLParsingException
    {
        UPLSymbol returnValue = null;
        try
        {
            returnValue = uplScanner.yylex();
            return returnValue;
        }
        catch (IOException e)
        {
            throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, null, e.toString());
        }
    }

    public String toString()
    {
        return currentSymbol.toString();
    }

    /**
     * Prints one line per stored symbol to standard output, e.g. "symbol name:NUMBER  value: '42'
     * position: a.upl:3:7". A null value prints as empty, and the error text is appended only when
     * present.
     */
    public void debug()
    {
        String info;
        UPLSymbol actSymbol;
        String name, value, position, errorMessage;
        for (int a = 0; a < symbols.size(); a++)
        {
            actSymbol = (UPLSymbol)symbols.elementAt(a);
            name = actSymbol.getName();
            value = actSymbol.getValue();
            position = actSymbol.getPosition();
            errorMessage = actSymbol.getErrorMessage();
            if (value == null)
            {
                value = "";
            }
            if (errorMessage == null)
            {
                errorMessage = "";
            }
            else
            {
                errorMessage = "  errorMessage: " + errorMessage;
            }
            info = "symbol name:" + name + "  value: '" + value + "'  position: " + position + errorMessage;
            System.out.println(info);
        }
    }

    public boolean isErrorSymbolFound()
    {
        return errorSymbolFound;
    }

    public UPLSymbol getFoundErrorSymbol()
    {
        return foundErrorSymbol;
    }

}
