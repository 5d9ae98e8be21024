/*
 * Turns UPL source text into program objects: a whole sheet, a single function call, or a group of
 * statements. Each translate call builds a new UPLTokenManager over the text and throws
 * UPLParsingException if scanning already produced an error symbol. Otherwise it hands that token
 * manager to a new UPLParser. The token manager and parser of the latest call stay in fields, and
 * the two breakpoint-manager getters read from them, so the getters reflect only the most recent
 * translation.
 */
package de.lanrovia.upcast.upl.util;

import de.lanrovia.upcast.upl.parser.PotentialBreakpointManager;
import de.lanrovia.upcast.upl.parser.UPLParser;
import de.lanrovia.upcast.upl.parser.UPLParsingException;
import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.parser.UPLTokenManager;
import de.lanrovia.upcast.upl.prg.Definitions;
import de.lanrovia.upcast.upl.prg.FunctionCall;
import de.lanrovia.upcast.upl.prg.Statements;
import de.lanrovia.upcast.upl.prg.UPLSheet;

import javax.xml.transform.URIResolver;

public class UPLTranslator {

	UPLTokenManager tokenManager = null;
	UPLParser uplParser = null;
	
	public UPLSheet translateSheet(String uplSource, String sourceUrl, URIResolver resolver, Context context) throws UPLParsingException {
		UPLSheet result = null;
		tokenManager = new UPLTokenManager(uplSource, sourceUrl, resolver, context);
		// Scanning errors are reported here, before any parsing starts, with the error symbol's
		// own message.
		if (tokenManager.isErrorSymbolFound()) {
			UPLSymbol errorSymbol = tokenManager.getFoundErrorSymbol();
			throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, errorSymbol, errorSymbol.getErrorMessage());
		}
		uplParser = new UPLParser(tokenManager); // hand over initialized token manager
		result = uplParser.parse();
		// The breakpoint managers come from this call's scanner and parser and are stored on the
		// sheet, so they remain attached after a later translation replaces the fields.
		result.setDefinedBreakpointManager(getDefinedBreakpointManager());
		result.setPotentialBreakpointManager(getPotentialBreakpointManager());
		return result;
	}

	public FunctionCall translateFunctionCall(String uplFunctionCallSource, Definitions definitions, String sourceUrl, URIResolver resolver, Context context) throws UPLParsingException {
		FunctionCall result = null;
		tokenManager = new UPLTokenManager(uplFunctionCallSource, sourceUrl, resolver, context);
		if (tokenManager.isErrorSymbolFound()) {
			UPLSymbol errorSymbol = tokenManager.getFoundErrorSymbol();
			throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, errorSymbol, errorSymbol.getErrorMessage());
		}
		uplParser = new UPLParser(tokenManager);
		// Unlike a sheet, a fragment is parsed with definitions supplied by the caller, and these
		// are set before the parse begins.
		uplParser.setDefinitions(definitions);
		result = uplParser.parseFunctionCall();
		// After the single function call is parsed, the parser is asked to confirm it has reached
		// the end of the input.
		uplParser.assertEOF();
		return result;
	}

	public Statements translateStatementsGroup(String uplStatementsGroupSource, Definitions definitions, String sourceUrl, URIResolver resolver, Context context) throws UPLParsingException {
		Statements result = null;
		tokenManager = new UPLTokenManager(uplStatementsGroupSource, sourceUrl, resolver, context);
		if (tokenManager.isErrorSymbolFound()) {
			UPLSymbol errorSymbol = tokenManager.getFoundErrorSymbol();
			throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, errorSymbol, errorSymbol.getErrorMessage());
		}
		uplParser = new UPLParser(tokenManager);
		uplParser.setDefinitions(definitions);
		result = uplParser.parseStatementsGroup();
		// Applies the same end-of-input check after the statements group.
		uplParser.assertEOF();
		return result;
	}
	

	
	public DefinedBreakpointManager getDefinedBreakpointManager() {
		// Usable only after one of the translate methods has run, because tokenManager starts as
		// null.
		return tokenManager.getScanner().getDefinedBreakpointManager();
	}

	public PotentialBreakpointManager getPotentialBreakpointManager() {
		// Likewise reads the parser from the most recent translate call.
		return uplParser.getPotentialBreakpointManager();
	}

	public static void main(String[] args) {
		
		String src = "";
		src = "[]{ variable $a as Numeric; $a := 1; }";
		UPLSheet uplSheet = null;
		UPLTranslator uplTranslator = new UPLTranslator();
		try {
			// The source URL, resolver and context are all passed as null for this sample sheet.
			uplSheet = uplTranslator.translateSheet(src, null, null, null);
		} catch (UPLParsingException e) {
			e.printStackTrace();
		}
		System.out.println("");
		System.out.println(uplSheet.toString());


	}

}
