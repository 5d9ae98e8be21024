package de.lanrovia.upcast.upl.parser;

import de.lanrovia.common.Constants;
import de.lanrovia.upcast.upl.prg.AdditiveExpr;
import de.lanrovia.upcast.upl.prg.AndExpr;
import de.lanrovia.upcast.upl.prg.Arguments;
import de.lanrovia.upcast.upl.prg.AssignExpr;
import de.lanrovia.upcast.upl.prg.AttributeCall;
import de.lanrovia.upcast.upl.prg.BlockExpr;
import de.lanrovia.upcast.upl.prg.BreakExpr;
import de.lanrovia.upcast.upl.prg.CastableasExpr;
import de.lanrovia.upcast.upl.prg.CastasExpr;
import de.lanrovia.upcast.upl.prg.ConditionalExpr;
import de.lanrovia.upcast.upl.prg.ContinueExpr;
import de.lanrovia.upcast.upl.prg.Definitions;
import de.lanrovia.upcast.upl.prg.DoWhileExpr;
import de.lanrovia.upcast.upl.prg.EmptyExpr;
import de.lanrovia.upcast.upl.prg.ForEachExpr;
import de.lanrovia.upcast.upl.prg.ForExpr;
import de.lanrovia.upcast.upl.prg.FunctionCall;
import de.lanrovia.upcast.upl.prg.FunctionDef;
import de.lanrovia.upcast.upl.prg.IfThenElseExpr;
import de.lanrovia.upcast.upl.prg.InstanceofExpr;
import de.lanrovia.upcast.upl.prg.LambdaExpr;
import de.lanrovia.upcast.upl.prg.MultiplicativeExpr;
import de.lanrovia.upcast.upl.prg.NamespaceExpr;
import de.lanrovia.upcast.upl.prg.OrExpr;
import de.lanrovia.upcast.upl.prg.ParameterCall;
import de.lanrovia.upcast.upl.prg.ParameterDefinition;
import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.prg.RelationalExpr;
import de.lanrovia.upcast.upl.prg.ReturnExpr;
import de.lanrovia.upcast.upl.prg.Rule;
import de.lanrovia.upcast.upl.prg.Rules;
import de.lanrovia.upcast.upl.prg.Selector;
import de.lanrovia.upcast.upl.prg.SelectorExpression;
import de.lanrovia.upcast.upl.prg.Selectors;
import de.lanrovia.upcast.upl.prg.SelectorsList;
import de.lanrovia.upcast.upl.prg.SetExpr;
import de.lanrovia.upcast.upl.prg.Statements;
import de.lanrovia.upcast.upl.prg.TryCatchExpr;
import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.upl.prg.UPLSheet;
import de.lanrovia.upcast.upl.prg.UnaryExpr;
import de.lanrovia.upcast.upl.prg.ValueExpr;
import de.lanrovia.upcast.upl.prg.VariableDefinition;
import de.lanrovia.upcast.upl.prg.WhileDoExpr;
import de.lanrovia.upcast.upl.prg.XorExpr;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLColor;
import de.lanrovia.upcast.upl.val.UPLId;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLNull;
import de.lanrovia.upcast.upl.val.UPLNumeric;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;
import de.lanrovia.upcast.util.namespace.QualifiedName;

import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Stack;
import java.util.Vector;

/**
 *
 * This class parses UPL Sources Files. Method names reference the non-terminals
 * of the UPL grammar.
 *
 * Expressions with binary operators are parsed iteratively (left associative)
 * instead of using the left recursive grammar form, e.g. additive_expr :
 * additive_expr PLUS multiplicative_expr | multiplicative_expr;
 * 
 */
public class UPLParser {

	// ===============================
	// attributes
	// ===============================
	private UPLTokenManager tokenManager = null;
	private PotentialBreakpointManager potentialBreakpointManager = null;
	/**
	 * Maps each label name to the symbol of its first definition, for duplicate reporting across
	 * the whole sheet.
	 */
	private Hashtable<String, UPLSymbol> allLabels = null;
	private Definitions definitions = null;
	/**
	 * Every parsed call, checked against the definitions once the whole sheet has been read.
	 */
	private Vector<FunctionCall> allFunctionCalls = new Vector<FunctionCall>();
	/**
	 * Counts the loop bodies around the current position; break is legal only while it is above
	 * zero.
	 */
	private int breakMayOccur = 0;
	private int continueMayOccur = 0;
	StackedBoolean warningForEqual = null;
	private boolean inFunctionDef = false;
	private boolean inVoidFunctionDef = false;
	/**
	 * Depth of nested function-call argument lists; statement forms are rejected while it is above
	 * zero.
	 */
	private int inFunctionCall = 0;
	/**
	 * Only grows during a parse, so generated lambda names never repeat within one parser.
	 */
	private int lambdaFunctionCounter = 0;

	// scoping for variables and parameters
	private SymbolStack symbolStack = new SymbolStack();
	/**
	 * Holds the enclosing symbol stacks while a lambda is parsed with its own stack.
	 */
	private Stack<SymbolStack> symbolStackStack = new Stack<SymbolStack>();

	// ===============================
	// methods
	// ===============================

	/**
	 * constructor
	 */
	public UPLParser(UPLTokenManager aTokenManager) {
		tokenManager = aTokenManager;
		potentialBreakpointManager = new PotentialBreakpointManager();
		allLabels = new Hashtable<String, UPLSymbol>();
		definitions = new Definitions();
		breakMayOccur = 0;
		continueMayOccur = 0;
		warningForEqual = new StackedBoolean();
	}

	/**
	 * Takes effect only if called before parse(). The sheet and every FunctionCall receive the
	 * object held while parsing.
	 */
	public void setDefinitions(Definitions aDefinitions) throws UPLParsingException {
		definitions = aDefinitions;
		// the sheet's global parameters and variables are visible to what is parsed with them
		for (ParameterDefinition pd : aDefinitions.getParameterDefinitionsSequence()) {
			if (pd instanceof VariableDefinition) {
				symbolStack.addVariableDefinition((VariableDefinition) pd);
			} else {
				symbolStack.addParameterDefinition(pd);
			}
		}
	}

	/**
	 * tokenManager API
	 */
	public UPLTokenManager getTokenManager() {
		return tokenManager;
	}

	public PotentialBreakpointManager getPotentialBreakpointManager() {
		return potentialBreakpointManager;
	}

	/**
	 * check for EOF not implemented as wrapper in UPLTokenManager but as
	 * function in parser, because EOF is used quite often.
	 */
	public void assertEOF() throws UPLParsingException {
		// The EOF token ends the input here, in parseRuleOrRuleGroup and in
		// parseStatementsGroup.
		tokenManager.assertType(UPLSymbol.EOF);
	}

	// ===============================
	// expression position detection
	// ===============================

	/**
	 * checks that the given statement is not used inside a function call.
	 */
	public void assertNotInFunctionCall(String statementName)
			throws UPLParsingException {
		if (inFunctionCall > 0) {
			throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager
					.peek(), "No '" + statementName
					+ "' in function call allowed.");
		}
	}

	// ===============================
	// potential breakpoints
	// ===============================

	/**
	 * creates a potential position breakpoint from prg container
	 */
	private void addPotentialPositionalBreakpoint(UPLSymbol symbol, Prg prg) {
		PotentialLocationBreakpoint potentialLocationBreakpoint = null;
		potentialLocationBreakpoint = new PotentialLocationBreakpoint(symbol,
				prg);
		potentialBreakpointManager
				.addPotentialLocationBreakpoint(potentialLocationBreakpoint);
	}

	/**
	 * creates a potential variable breakpoint from prg container
	 */
	private void addPotentialVariableBreakpoint(QualifiedName varName, Prg prg) {
		PotentialVariableBreakpoint potentialVariableBreakpoint = null;
		potentialVariableBreakpoint = new PotentialVariableBreakpoint(varName, prg);
		potentialBreakpointManager
				.addPotentialVariableBreakpoint(potentialVariableBreakpoint);
	}

	// ===============================
	// parse
	// ===============================

	/**
	 * Go ahead and parse for UPLSheet.
	 */
	public UPLSheet parse() throws UPLParsingException {
		UPLSheet tmpUPLSheet = null;
		// This pushes the outermost entry. parseEquExpr peeks the stack, so calling the expression
		// methods without an entry throws EmptyStackException from java.util.Stack. Every later
		// push is paired with a pop around one nested parse.
		warningForEqual.push(true);
		tmpUPLSheet = parseUPLSheet();
		warningForEqual.pop();
		return tmpUPLSheet;
	}

	// ===============================
	// parse UPL sheet [ definitions && rules ]+
	// ===============================

	/**
	 * Parse a UPL sheet. Definitions can be placed anywhere between rules.
	 */
	private UPLSheet parseUPLSheet() throws UPLParsingException {
		Rules tmpRules = null;
		UPLSheet uplSheet = new UPLSheet();
		tmpRules = new Rules();
		uplSheet.setDefinitions(definitions);
		uplSheet.setRules(tmpRules);

		parseRulesAndDefinitions(tmpRules, new Vector<String>(), 0, null);

		resolveFunctionCalls();

		// sort potential breakpoints by position
		potentialBreakpointManager.sortPotentialLocationBreakpoints();

		uplSheet.setUplParser(this);
		return uplSheet;
	}

	/**
	 * Goes through all function calls parsed so far and makes sure that each called function
	 * exists (internal or user defined).
	 */
	public void resolveFunctionCalls() throws UPLParsingException {
		ListIterator<FunctionCall> allFunC = allFunctionCalls.listIterator();
		while (allFunC.hasNext()) {
			FunctionCall currFunCall = allFunC.next();
			if (currFunCall.testForInternalFunctionCall() == FunctionCall.kFUNCTION_KNOWN_PARAMCOUNT_OK) {
				// ok
				continue;
			} else if (currFunCall.testForUserDefinedFunctionCall() == FunctionCall.kFUNCTION_KNOWN_PARAMCOUNT_OK) {
				// ok
				continue;
			} else {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR,
						currFunCall.getFunctionNameSymbol(),
						"Called function '" + currFunCall.getExpandedFunctionName()
								+ "' with given parameter count does not exist.");
			}
		}
	}

	/**
	 * parse zero or more definitions (separated by optional semicolons).
	 */
	public void parseDefinitions() throws UPLParsingException {
		// Each case consumes at least its leading token, so the loop always advances. Stray
		// semicolons between definitions are skipped. The default branch is unreachable
		// because the loop condition admits only the listed types.
		while (tokenManager.testType(new int[] { UPLSymbol.SET, UPLSymbol.NAMESPACE, UPLSymbol.PARAMETERDEF, UPLSymbol.VARIABLEDEF, UPLSymbol.FUNCTIONDEF, UPLSymbol.JAVAFUNCTIONDEF, UPLSymbol.SEMICOLON })) {
			switch (tokenManager.getType()) {
			case UPLSymbol.PARAMETERDEF: {
				parseParameterDefinition();
				break;
			}
			case UPLSymbol.FUNCTIONDEF: {
				parseUPLFunctionDefinition();
				break;
			}
			case UPLSymbol.SET: {
				parseSetDefinition();
				break;
			}
			case UPLSymbol.NAMESPACE: {
				parseNamespaceDefinition();
				break;
			}
			case UPLSymbol.VARIABLEDEF: {
				// At sheet level the definition is both kept in the definitions and added to the
				// symbol stack, the latter by parseVariableDefinition itself.
				VariableDefinition ret = parseVariableDefinition();
				definitions.addVariableDefinition(ret);
				break;
			}
			case UPLSymbol.JAVAFUNCTIONDEF: {
				parseJavaFunctionDefinition();
				break;
			}
			case UPLSymbol.SEMICOLON: {
				tokenManager.advance();
				break;
			}
			default: {
				// ignore the rest
			}
			}
		}
	}

	/**
	 * parse a set definition.
	 * 
	 */
	public SetExpr parseSetDefinition() throws UPLParsingException {
		// The value is a conditional expression, so an assignment or lambda is allowed only inside
		// parentheses.
		SetExpr tmpSetExpr = null;
		UPLSymbol tmpSymbol = tokenManager.peek();
		tokenManager.assertType(UPLSymbol.SET);
		// advance
		tokenManager.advance();
		// get name of set
		tokenManager.assertType(UPLSymbol.ENUMERATIONTOKEN);
		String tmpSetName = tokenManager.peek().getValue();
		// advance
		tokenManager.advance();
		// assert for assign operator
		tokenManager.assertType(UPLSymbol.ASSIGN);
		// advance
		tokenManager.advance();
		// get the expression for the set definition
		UPLSymbol tmpSymbol2 = tokenManager.peek();
		Prg tmpValueExpr = parseConditionalExpr();
		// check if set definition's followed by a ';'
		tokenManager.assertType(UPLSymbol.SEMICOLON);
		// advance
		tokenManager.advance();
		tmpSetExpr = new SetExpr(tmpSymbol, tmpSymbol2, tmpSetName, tmpValueExpr);
		// add to definitions
		definitions.addSetDefinition(tmpSetExpr);
		return tmpSetExpr;
	}

	/**
	 * parse a namespace definition.
	 * 
	 */
	public NamespaceExpr parseNamespaceDefinition() throws UPLParsingException {
		NamespaceExpr tmpPrg = null;
		UPLSymbol tmpSymbol = tokenManager.peek();
		tokenManager.assertType(UPLSymbol.NAMESPACE);
		// advance
		tokenManager.advance();
		// get prefix of namespace
		tokenManager.assertType(UPLSymbol.ENUMERATIONTOKEN);
		UPLSymbol tmpSymbol2 = tokenManager.peek();
		String tmpPrefix = tokenManager.peek().getValue();
		// advance
		tokenManager.advance();
		// get namespace name
		tokenManager.assertType(UPLSymbol.STRING);
		String tmpURI = tokenManager.peek().getValue();
		// advance
		tokenManager.advance();

		// check if namespace prefix has been predefined or already
		// defined with another namespace name.
		if ((tmpSymbol.getNamespaceManager().getNamespaceForPrefix(tmpPrefix) != null)
				&& (!tmpSymbol.getNamespaceManager().getNamespaceForPrefix(
						tmpPrefix).equals(tmpURI))) {
			UPLSymbol prevSymbol = (UPLSymbol) tmpSymbol.getNamespaceManager()
					.getBinding(tmpPrefix);
			if (prevSymbol != null) {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tmpSymbol2,
						"namespace prefix '" + tmpPrefix
								+ "' already defined at "
								+ prevSymbol.getPosition() + "with namespace name '"
								+ prevSymbol.getNamespaceManager().getNamespaceForPrefix(tmpPrefix)
								+ "'.");
			} else {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tmpSymbol2,
						"namespace prefix '" + tmpPrefix
								+ "' already pre-defined with namespace name '"
								+ tmpSymbol.getNamespaceManager().getNamespaceForPrefix(tmpPrefix)
								+ "'.");
			}
		}
		tmpPrg = new NamespaceExpr(tmpSymbol, tmpPrefix, tmpURI, tmpSymbol2);

		// assert semicolon afterwards
		tokenManager.assertType(UPLSymbol.SEMICOLON);
		tokenManager.advance();
		return tmpPrg;
	}

	/**
	 * parse a parameter definition. new grammar: PARAMETER ID COLON TYPE be
	 * aware of already defined parameter symbols
	 * 
	 */
	public ParameterDefinition parseParameterDefinition()
			throws UPLParsingException {
		ParameterDefinition tmpPD = null;
		UPLSymbol tmpSymbol = tokenManager.peek();
		tokenManager.assertType(UPLSymbol.PARAMETERDEF);
		tokenManager.advance();
		tokenManager.assertType(UPLSymbol.VARIABLE);
		UPLSymbol tmpSymbol2 = tokenManager.peek();
		QualifiedName tmpId = null;
		// Any failure building the qualified name becomes a parse error at the name's token; the
		// same pattern recurs wherever a name is read.
		try {
			tmpId = new QualifiedName(tmpSymbol.getNamespaceManager(),
					tokenManager.peek().getValue());
		} catch (Exception e) {
			throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tmpSymbol2, e.getMessage());
		}

		tokenManager.advance();
		tokenManager.assertType(UPLSymbol.AS);
		tokenManager.advance();
		tokenManager.assertType(UPLSymbol.ENUMERATIONTOKEN);
		String tmpAttrValueTypeName = tokenManager.peek().getValue();
		int tmpAttrValueType = UPLValue.getType(tokenManager.peek().getValue());
		if (tmpAttrValueType == UPLValue.kTYPE_UNKNOWN) {
			throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager
					.peek(), "Unkown type '" + tmpAttrValueTypeName
					+ "' specified.");
		}
		tokenManager.advance();

		// iff parameter definition is followed by
		// DEFINE operator then a default value or expression
		// is parsed for the parameter.
		Prg tmpValueExpr = null;
		// The default expression is optional; without it the definition carries a null value
		// expression.
		if (tokenManager.testType(UPLSymbol.DEFAULT)) {
			tokenManager.assertType(UPLSymbol.DEFAULT);
			tokenManager.advance();
			warningForEqual.push(false);
			tmpValueExpr = parseConditionalExpr();
			warningForEqual.pop();
		}
		// check if definition's followed by a ';'
		tokenManager.assertType(UPLSymbol.SEMICOLON);
		tokenManager.advance();
		// create new definition
		tmpPD = new ParameterDefinition(tmpSymbol, tmpSymbol2, tmpId,
				tmpAttrValueType, tmpValueExpr);
		// add to definitions in sheet
		definitions.addParameterDefinition(tmpPD);
		// add to global symbol stack
		symbolStack.addParameterDefinition(tmpPD);

		return tmpPD;
	}

	/**
	 * parse a variable definition. new grammar: VARIABLE STORAGETYPE? ID COLON
	 * TYPE (DEFINE|INIT) EXPR be aware of already defined parameter symbols
	 * 
	 */
	public VariableDefinition parseVariableDefinition() 
	      throws UPLParsingException 
	{
		VariableDefinition tmpVD = null;
		UPLSymbol tmpSymbol = tokenManager.peek();
		tokenManager.assertType(UPLSymbol.VARIABLEDEF);
		tokenManager.advance();

		// check for storage type local
		boolean localStorage = false;
		if (tokenManager.testType(UPLSymbol.FINAL))
		{
			tokenManager.advance();
			localStorage = true;
		}
		
		// Without a storage clause the type stays LOCAL. The localStorage flag set by FINAL is
		// stored separately and does not change this default.
		VariableDefinition.StorageType storageType = VariableDefinition.StorageType.LOCAL;
		
		tokenManager.assertType(UPLSymbol.VARIABLE);
		UPLSymbol tmpSymbol2 = tokenManager.peek();
		QualifiedName tmpId = null;
		try
		{
			tmpId = new QualifiedName(tmpSymbol.getNamespaceManager(),
					tokenManager.peek().getValue());
		} catch (Exception e)
		{
			throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tmpSymbol2, e
					.getMessage());
		}

		tokenManager.advance();
		
		// Only names with a namespace are checked, so an unprefixed name is never rejected here.
		if ( tmpId.getNamespaceURI() != null  &&  
		     Constants.kVarRealmNamespaceNames.contains( tmpId.getNamespaceURI() )
	       )
		{
		  // tried to overshadow an internal variable. is not allowed.
		  throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tmpSymbol2, 
          "Variable name '" + tmpId.getExpandedName() + "': a variable may not be defined in one of the predefined upCast namespaces.");  
		}

		tokenManager.assertType(UPLSymbol.AS);
		tokenManager.advance();
		tokenManager.assertType(UPLSymbol.ENUMERATIONTOKEN);
		String tmpAttrValueTypeName = tokenManager.peek().getValue();
		int tmpAttrValueType = UPLValue.getType(tokenManager.peek().getValue());
		// Variables reject both an unknown type name and Void.
		if (tmpAttrValueType == UPLValue.kTYPE_UNKNOWN) {
			throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager
					.peek(), "Unkown type '" + tmpAttrValueTypeName
					+ "' specified.");
		} else if (tmpAttrValueType == UPLValue.kTYPE_VOID) {
			throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager
					.peek(), "Type 'Void' not allowed.");
		}
		tokenManager.advance();

		if (tokenManager.testType(UPLSymbol.IN))
		{
		  tokenManager.advance();
		  // parse storage type
		  tokenManager.assertType(UPLSymbol.ENUMERATIONTOKEN, "Expected a storage type.");
		  
		  String storageTypeStr = tokenManager.peek().getValue();
		  
		  tokenManager.advance();
		  
		  try
		  {
		    // The name is upper-cased before lookup, so any letter case matches the enum constant.
		    // An unknown name raises IllegalArgumentException, which is turned into a parse error.
		    storageType = VariableDefinition.StorageType.valueOf( storageTypeStr.toUpperCase() );
		  } catch ( IllegalArgumentException e )
		  {
		    throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager
		        .peek(), "unkown storage type '" + storageTypeStr + "' for variable" );
		  }
		}
		
    Prg tmpValueExpr = null;
    
    // LOCAL variables take an initial value with the assign operator; every other storage type
    // uses 'default'. Using the other operator is an error, and omitting both leaves the value
    // expression null.
    if ( storageType == VariableDefinition.StorageType.LOCAL ) 
    {
		  // check for INIT or DEFINE operator depending on storageType
	    if (tokenManager.testType(UPLSymbol.ASSIGN))
	    {
	      // only the assign operator is allowed for local variables.
	      tokenManager.assertType(UPLSymbol.ASSIGN);
	      tokenManager.advance();
	      warningForEqual.push(false);
	      // grammar differs. in proc params it's parseConditionalExpr()!
	      tmpValueExpr = parseTopExpr();
	      warningForEqual.pop();
	    } else if (tokenManager.testType( UPLSymbol.DEFAULT )) {  
	      throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager.peek(), 
	 	      "'default' not allowed for storage type 'local'. To set the initial value, use ':=' instead." );
		  }
		} else {
		  if (tokenManager.testType( UPLSymbol.DEFAULT )) 
		  {  
		    // for all other store types we have the default keyword
		    tokenManager.assertType(UPLSymbol.DEFAULT);
		    tokenManager.advance();
		    warningForEqual.push(false);
		    // grammar differs. in proc params it's parseConditionalExpr()!
		    tmpValueExpr = parseTopExpr();
		    warningForEqual.pop();
		  } else if (tokenManager.testType( UPLSymbol.ASSIGN )){
		    throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager.peek(), 
		        "':=' not allowed for storage types other than 'local'. To set the default value, use 'default' instead." );
		  }
		}
		
		// check if definition's followed by a ';'
		tokenManager.assertType(UPLSymbol.SEMICOLON);
		tokenManager.advance();

		// create new definition
		tmpVD = new VariableDefinition(tmpSymbol, tmpSymbol2, tmpId, localStorage, 
		    storageType, tmpAttrValueType, tmpValueExpr);
	
		// generate potential variable breakpoint
		addPotentialPositionalBreakpoint(tmpSymbol, tmpVD);
		addPotentialVariableBreakpoint(tmpId, tmpVD);

		// add to symbol stack
		symbolStack.addVariableDefinition(tmpVD);

		return tmpVD;
	}

	/**
	 * parse a function definition. new grammar = FUNCTION METHODID FORMALPARAMS
	 * COLON TYPE STATEMENTS
	 * 
	 */
	public FunctionDef parseUPLFunctionDefinition() 
              throws UPLParsingException {
		FunctionDef tmpFC = null;
		// create blockscope for locally defined variables.
		symbolStack.enterNestingLevel();
		Vector<Object> tmpFormalParamList = new Vector<Object>();
		UPLSymbol tmpSymbol = tokenManager.peek();
		tokenManager.assertType(UPLSymbol.FUNCTIONDEF);
		tokenManager.advance();
		tokenManager.assertType(UPLSymbol.FUNCTION);
		UPLSymbol tmpSymbol2 = tokenManager.peek();
		QualifiedName tmpId = null;
		try {
			tmpId = new QualifiedName(tmpSymbol.getNamespaceManager(),
					tokenManager.peek().getValue());
		} catch (Exception e) {
			throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tmpSymbol2, e.getMessage());
		}

		tokenManager.advance();
		if (!tokenManager.testType(UPLSymbol.RPAREN)) {
			tmpFormalParamList = parseFormalParameters();
		}
		tokenManager.assertType(UPLSymbol.RPAREN);
		tokenManager.advance();
		tokenManager.assertType(UPLSymbol.AS);
		tokenManager.advance();
		tokenManager.assertType(UPLSymbol.ENUMERATIONTOKEN);
		String tmpAttrValueTypeName = tokenManager.peek().getValue();
		int tmpAttrValueType = UPLValue.getType(tokenManager.peek().getValue());
		if (tmpAttrValueType == UPLValue.kTYPE_UNKNOWN) {
			throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager
					.peek(), "Unkown type '" + tmpAttrValueTypeName
					+ "' specified.");
		}
		tokenManager.advance();

		// if return type is void, certain checking restrictions
		// apply to check if functions return values properly.
		if ((tmpAttrValueType == UPLValue.kTYPE_VOID)) {
			// set indicator true for void functions.
			inVoidFunctionDef = true;
		} else {
			// set indicator true cause we are in the function body.
			inFunctionDef = true;
		}

		// create empty definition and add to already defined ones
		tmpFC = new FunctionDef(tmpSymbol, tmpSymbol2, tmpId, tmpAttrValueType,
				tmpFormalParamList);
		definitions.addUserDefinedFunctionDefinition(tmpFC);
		Statements tmpStatements = null;
		tokenManager.assertType(UPLSymbol.LCBRACE);
		tmpStatements = parseStatementsGroup();

		// check if non-void function definition is terminated by return prg
		if (inFunctionDef && !tmpStatements.terminatedByReturnPrg()) {
			throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tmpSymbol,
					"Function '" + tmpId.getExpandedName()
							+ "' not terminated with a return statement.");
		}
		tmpFC.setBody(tmpStatements);

		// after block reset in function indicator.
		inFunctionDef = false;
		inVoidFunctionDef = false;
		// clear this scope with leaving symbol statements
		symbolStack.leaveNestingLevel();
		return tmpFC;
	}

	/**
	 * parse a javafunction definition. new grammar = JAVA FUNCTION METHODID
	 * FORMALPARAMS COLON TYPE ; the namespace name of the function name must
	 * start with java: (optionally followed by the class name)
	 * 
	 */

	public FunctionDef parseJavaFunctionDefinition()
			throws UPLParsingException {
		FunctionDef tmpFC = null;
		// Entered only so the formal parameters have a level to go into. There is no body, and the
		// level is left again below.
		symbolStack.enterNestingLevel();
		Vector<Object> tmpFormalParamList = new Vector<Object>();
		UPLSymbol tmpSymbol = tokenManager.peek();
		tokenManager.assertType(UPLSymbol.JAVAFUNCTIONDEF);
		tokenManager.advance();
		tokenManager.assertType(UPLSymbol.FUNCTION);
		UPLSymbol tmpSymbol2 = tokenManager.peek();
		QualifiedName tmpId = null;
		try {
			tmpId = new QualifiedName(tmpSymbol.getNamespaceManager(),
					tokenManager.peek().getValue());
		} catch (Exception e) {
			throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tmpSymbol2,
					e.getMessage());
		}

		// The namespace name must start with "java:"; the remainder becomes the class name.
		String ns = tmpId.getNamespaceURI();
		// check that a namespace name starting with java: is provided
		// for the function.
		if (ns == null) {
			throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager
					.peek(),
					"javafunction definitions must provide functionnames with a namespace prefix.");
		} else if (!ns.startsWith("java:")) {
			throw new UPLParsingException(
					UPLParsingException.k_KNOWN_ERROR,
					tokenManager.peek(),
			  "javafunction definitions must provide functionnames with a namespace name starting with 'java:'.");
		}

		tokenManager.advance();
		if (!tokenManager.testType(UPLSymbol.RPAREN)) {
			tmpFormalParamList = parseFormalParameters();
		}
		tokenManager.assertType(UPLSymbol.RPAREN);
		tokenManager.advance();
		tokenManager.assertType(UPLSymbol.AS);
		tokenManager.advance();
		tokenManager.assertType(UPLSymbol.ENUMERATIONTOKEN);
		String tmpAttrValueTypeName = tokenManager.peek().getValue();
		int tmpAttrValueType = UPLValue.getType(tokenManager.peek().getValue());
		if (tmpAttrValueType == UPLValue.kTYPE_UNKNOWN) {
			throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager
					.peek(), "Unkown type '" + tmpAttrValueTypeName
					+ "' specified.");
		}
		tokenManager.advance();

		String className = null;
		// create empty definition and add to already defined ones
		tmpFC = new FunctionDef(tmpSymbol, tmpSymbol2, tmpId, tmpAttrValueType,
				tmpFormalParamList);
		definitions.addUserDefinedFunctionDefinition(tmpFC);
		// class name is the namespace name without the leading "java:"
		className = ns.substring(5).replace('/', '.');
		tmpFC.setClassName(className);
		tokenManager.assertType(UPLSymbol.SEMICOLON);
		tokenManager.advance();
		// clear this scope with leaving symbol statements
		symbolStack.leaveNestingLevel();
		return tmpFC;
	}

	/**
	 * parse formal parameter definitions. Returns a vector of form
	 * [name1, type_number1, name2, type_number2,...]
	 */
	public Vector parseFormalParameters() 
          throws UPLParsingException 
  {
		Vector<Object> tmpParams = new Vector<Object>();
		// The first parameter needs no comma. Later iterations start only because the loop
		// condition saw a COMMA, which is consumed here. Two parameters give a vector of four
		// entries: name, Integer type, name, Integer type.
		boolean tmpFirstDone = true;
		do {
			// if first param or comma followed.
			if (tmpFirstDone)
				tmpFirstDone = false;
			else if (tokenManager.testType(UPLSymbol.COMMA))
				tokenManager.advance();
			tokenManager.assertType(UPLSymbol.VARIABLE);
			UPLSymbol tmpSymbol = tokenManager.peek();
			QualifiedName tmpId = null;
			try {
				tmpId = new QualifiedName(tokenManager.peek()
						.getNamespaceManager(), tokenManager.peek().getValue());
			} catch (Exception e) {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tmpSymbol, e
						.getMessage());
			}
			tmpParams.add(tmpId);
			tokenManager.advance();
			tokenManager.assertType(UPLSymbol.AS);
			tokenManager.advance();
			tokenManager.assertType(UPLSymbol.ENUMERATIONTOKEN);
			String attrValueTypeName = tokenManager.peek().getValue();
			int tmpAttrValueType = UPLValue.getType(tokenManager.peek()
					.getValue());
			if (tmpAttrValueType == UPLValue.kTYPE_UNKNOWN) {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager
						.peek(), "Unkown type '" + attrValueTypeName
						+ "' specified.");
			}
			if (tmpAttrValueType == UPLValue.kTYPE_VOID) {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager
						.peek(), "Formal parameter may not be of type Void.");
			} else
				tmpParams.add(new Integer(tmpAttrValueType));
			tokenManager.advance();
			// Parameters are added to the symbol stack's current level, so every caller must enter
			// a nesting level first; all three callers here do.
			symbolStack.addFormalParameterDefinition(tmpSymbol, tmpId,
          tmpAttrValueType);
		} while (tokenManager.testType(UPLSymbol.COMMA));
		return tmpParams;
	}

	/**
	 * parse zero or more rules and definitions. Definitions are only parsed on
	 * the top level (rule group level 0).
	 * 
	 * This methods recognizes further rules within this rule group, rules
	 * inside subgroups, definitions and the end of the sheet.
	 * 
	 */
	public void parseRulesAndDefinitions(Rules rules,
			Vector<String> currentLabels, int rulegroupLevel,
			SelectorsList parentSelectorsList) throws UPLParsingException {
		boolean parseRuleOrRuleGroupSuccess = false;
		if (rulegroupLevel == 0) {
			parseDefinitions();
		}
		parseRuleOrRuleGroupSuccess = parseRuleOrRuleGroup(rules, currentLabels,
				rulegroupLevel, parentSelectorsList);
		// Definitions are parsed only at level 0, before and between rules. The label vector
		// passed in goes only to the first rule; each later rule gets an empty one.
		while (parseRuleOrRuleGroupSuccess) {
			if (rulegroupLevel == 0) {
				parseDefinitions();
			}
			parseRuleOrRuleGroupSuccess = parseRuleOrRuleGroup(rules,
					new Vector<String>(), rulegroupLevel, parentSelectorsList);
		}
		return;
	}

	/**
	 * parse a rule or rule group with inner rules.
	 * 
	 * <pre>
	 * returns false: no more rules expected or end of the rule group reached.
	 * returns true:  ongoing further rules parsing.
	 * </pre>
	 * 
	 */
	public boolean parseRuleOrRuleGroup(Rules rules,
			Vector<String> currentLabels, int rulegroupLevel,
			SelectorsList parentSelectorsList) throws UPLParsingException {
		Vector<String> nodeLabels = null;
		String currentLabel = null;

		// end of sheet: syntax error inside a rule group, otherwise
		// end of rules reached
		if (tokenManager.testType(UPLSymbol.EOF)) {
			// End of input inside a group is an error, while at level 0 it simply ends rule
			// parsing.
			if (rulegroupLevel > 0) {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR,
						tokenManager.peek(), "Still in a rule group of level "
								+ rulegroupLevel
								+ " but no more contents found.");
			} else {
				return false;
			}
		}
		// end of a nested rulegroup
		else if (tokenManager.testType(UPLSymbol.RCBRACE)) {
			// At level 0 a closing brace has no group to close.
			if (rulegroupLevel > 0) {
				tokenManager.advance();
				return false;
			} else {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR,
						tokenManager.peek(), "No open nesting for a rule group.");
			}
		}

		// a rule (maybe following a label)
		else {
			nodeLabels = new Vector<String>();
			while (tokenManager.testType(UPLSymbol.ENUMERATIONTOKEN)) {
				UPLSymbol tmpSymbol = tokenManager.peek();
				currentLabel = tokenManager.peek().getValue();
				tokenManager.advance();
				tokenManager.assertType(UPLSymbol.COLON);
				tokenManager.advance();
				// Labels must be unique across the whole sheet, not just within a group; nothing
				// in this class clears allLabels during a parse.
				if (allLabels.containsKey(currentLabel)) {
					UPLSymbol previousLabelSymbol = allLabels
							.get(currentLabel);
					throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR,
							tmpSymbol, "Label '" + currentLabel
									+ "' already defined at "
									+ previousLabelSymbol.getPosition() + '.');
				} else {
					allLabels.put(currentLabel, tmpSymbol);
				}
				nodeLabels.add(currentLabel);
			}

			// if rules follow get selectors
			SelectorsList tmpSL = parseSelectorsList(parentSelectorsList);

			// split rule or rule group: a rule group follows if the block
			// starts with selectors or with a label
			Boolean tmpbool = tokenManager.testTypeSequence(new int[] {
					UPLSymbol.LCBRACE, UPLSymbol.LSBRACKET });
			tmpbool = tmpbool
					| tokenManager.testTypeSequence(new int[] {
							UPLSymbol.LCBRACE, UPLSymbol.ENUMERATIONTOKEN, UPLSymbol.COLON });
			if (tmpbool) {
				tokenManager.advance();
				// Labels before a group are appended to the caller's vector, which is passed down.
				// Only the first rule inside the group receives that vector; later rules start
				// with a fresh one.
				if (currentLabel != null) {
					currentLabels.addAll(nodeLabels);
				}
				parseRulesAndDefinitions(rules, currentLabels,
						rulegroupLevel + 1, tmpSL);
			} else {
				Rule currentRule = new Rule();
				// merge labels
				if (currentLabel != null) {
					currentLabels.addAll(nodeLabels);
				}
				currentRule.setLabels(currentLabels);
				// parse the statements of the rule
				Statements tmpStmnts = parseStatementsGroup();
				currentRule.setSelectorsList(tmpSL);
				currentRule.setStatements(tmpStmnts);
				rules.addRule(currentRule);
				return true;
			}
		}
		return true;
	}

	/**
	 * parse a selector list
	 * 
	 */
	public SelectorsList parseSelectorsList(SelectorsList parentSelectorsList)
			throws UPLParsingException {
		SelectorsList tmpSelectorsList = new SelectorsList(parentSelectorsList);
		// FUNCTIONDEF passes the assert only so that a definition inside a block gets its own
		// message.
		tokenManager.assertType(
				new int[] { UPLSymbol.LSBRACKET, UPLSymbol.FUNCTIONDEF });
		switch (tokenManager.getType()) {
		case UPLSymbol.FUNCTIONDEF: {
			throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager
					.peek(), "No definitions are allowed inside a block.");
		}
		default: {
			boolean tmpNext = false;
			do {
				// Comma-separated Selectors collect into one list; the comma is consumed at the
				// start of the next iteration.
				if (tokenManager.testType(UPLSymbol.COMMA)) {
					tokenManager.advance();
				}
				tmpNext = false;
				tmpSelectorsList.addSelectors(parseSelectors());
				if (tokenManager.testType(UPLSymbol.COMMA)) {
					tmpNext = true;
				}
			} while (tmpNext);
			return tmpSelectorsList;
		}
		}
	}

	/**
	 * parse selectors
	 * 
	 */
	public Selectors parseSelectors() throws UPLParsingException {
		Selectors tmpSelectors = new Selectors();
		// At least one selector is required; consecutive selectors without a comma form one
		// Selectors entry.
		tokenManager.assertType(UPLSymbol.LSBRACKET);
		while (tokenManager.testType(UPLSymbol.LSBRACKET)) {
			tmpSelectors.addSelector(parseSelector());
		}
		return tmpSelectors;
	}

	/**
	 * parse a selector
	 * 
	 */
	public Selector parseSelector() throws UPLParsingException {
		UPLSymbol tmpSymbol = tokenManager.peek();
		tokenManager.assertType(UPLSymbol.LSBRACKET);
		tokenManager.advance();
		Selector tmpSelector = new Selector(tmpSymbol);
		SelectorExpression tmpSelectorExpression = null;
		// an empty selector always matches
		if (tokenManager.testType(UPLSymbol.RSBRACKET)) {
			tmpSelectorExpression = new SelectorExpression(new ValueExpr(
					tokenManager.peek(), new UPLBool(true)));
		} else {
			tmpSelectorExpression = parseSelectorExpression();
		}
		tmpSelector.setSelectorExpression(tmpSelectorExpression);
		tokenManager.assertType(UPLSymbol.RSBRACKET);
		tokenManager.advance();
		return tmpSelector;
	}

	/**
	 * parse a selector expression
	 * 
	 */
	public SelectorExpression parseSelectorExpression()
			throws UPLParsingException {
		SelectorExpression tmpSelectorExpression = null;
		warningForEqual.push(false);
		tmpSelectorExpression = new SelectorExpression(parseTopExpr());
		warningForEqual.pop();
		return tmpSelectorExpression;
	}

	// ===============================
	// parse TOP expressions
	// ===============================

	/**
	 * parse a lambda expression or an assign expression
	 * 
	 */
	public Prg parseTopExpr() throws UPLParsingException
	{
		Prg prg = null;
		
		// A leading LAMBDA token starts a lambda; everything else goes through assignment parsing.
		if (tokenManager.testType(UPLSymbol.DOUBLECOLON)) {
      prg = parseLambdaExpr();
		} else {
			prg = parseAssignExpr();
		}
		
		return prg;
	}
	
	/**
	 * parse function body for inner functions (lambda)
	 * 
	 */
    public Prg parseLambdaExpr() throws UPLParsingException
    {
      Prg prg = null;
    
      // save old values
      boolean old_inVoidFunctionDef = inVoidFunctionDef;
      boolean old_inFunctionDef = inFunctionDef;
    
      // disable these flags because after the lambda expression we may want to continue 
      // parsing an expression for a value.
      inVoidFunctionDef = false; 
      inFunctionDef = false;
    
      // the start token LAMBDA
      tokenManager.assertType( UPLSymbol.DOUBLECOLON );
      // begin of lambda symbol
      UPLSymbol lambdaSymbol = tokenManager.peek();
      tokenManager.advance();
      
      // a lambda expression followed by an id refers to a method by its name.
      if ( tokenManager.testType( UPLSymbol.ENUMERATIONTOKEN ) )
      {
        UPLSymbol tmpSymbol2 = tokenManager.peek();
        QualifiedName tmpId = null;
        try {
          tmpId = new QualifiedName(tokenManager.peek().getNamespaceManager(),
            tokenManager.peek().getValue());
        } catch (Exception e) {
          throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tmpSymbol2, e.getMessage());
        }
        tokenManager.advance();
        
        prg = new LambdaExpr( lambdaSymbol, tmpId );
      } 
      // in all other cases we provide a formal parameter list and the body of the function definition.
      else if ( tokenManager.testType( UPLSymbol.LPAREN ) )
      {
        // lambda closures have scoping.
        symbolStackStack.push(symbolStack);
        SymbolStack parentSymbolStack = symbolStack;
        // main parser symbolStack must survive. otherwise the lambda function def itself is not available!
        symbolStack = new SymbolStack(parentSymbolStack);
        
        // define lambda nesting level for the lambda header and body.
        symbolStack.enterNestingLevel();
      
        Vector<Object> tmpFormalParamList = new Vector<Object>();
        tokenManager.advance();
      
        if ( !tokenManager.testType( UPLSymbol.RPAREN ) ) {
          tmpFormalParamList = parseFormalParameters();
        }
      
        tokenManager.assertType( UPLSymbol.RPAREN );
        tokenManager.advance();
        tokenManager.assertType( UPLSymbol.AS );
        tokenManager.advance();
      
        if ( !tokenManager.testType( UPLSymbol.ENUMERATIONTOKEN ) ) {
          throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager.peek(), "Expected a return type.");
        }
        String tmpAttrValueTypeName = tokenManager.peek().getValue();
      
        int tmpAttrValueType = UPLValue.getType(tokenManager.peek().getValue());
        if (tmpAttrValueType == UPLValue.kTYPE_UNKNOWN) {
          throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager
            .peek(), "Unkown type '" + tmpAttrValueTypeName
            + "' specified.");
        }
      
        tokenManager.advance();
      
        // if return type is void, certain checking restrictions apply to check if functions return values properly.
        if ( (tmpAttrValueType == UPLValue.kTYPE_VOID) ) {
          // set indicator true for void functions.
          inVoidFunctionDef = true;
        } else {
          // set indicator true cause we are in the function body.
          inFunctionDef = true;
        }
      
        // create empty definition and add to already defined ones
        QualifiedName methodName = new QualifiedName("__lambdaFunction_" + (++lambdaFunctionCounter) + "__");
        FunctionDef tmpFC = new FunctionDef( lambdaSymbol, lambdaSymbol, methodName, 
              tmpAttrValueType, tmpFormalParamList );
      
        definitions.addUserDefinedFunctionDefinition( tmpFC );
      
      
        Statements tmpStatements = null;
        UPLSymbol LCBraceSymbol = tokenManager.peek();
        tokenManager.assertType(UPLSymbol.LCBRACE);
        tmpStatements = parseStatementsGroup();
      
        // check if non-void function definition is terminated by return prg
        if ( inFunctionDef && !tmpStatements.terminatedByReturnPrg() )
        {
          throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR,
          LCBraceSymbol, "Lambda Expression not terminated with a return statement.");
        }
        tmpFC.setBody(tmpStatements);

        // after block reset in function indicator.
        inFunctionDef = false;
        inVoidFunctionDef = false;
        // clear this scope with leaving symbol statements
        symbolStack.leaveNestingLevel();
      
        // reset the current symbolstack to the one before the lambda expression.
        symbolStack = symbolStackStack.pop();
      
        prg = new LambdaExpr( lambdaSymbol, methodName );   
      } else {
        throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager.peek(), 
          "Either a method name or lambda parameters expected.");
      }
      
      // restore the flags.
      inVoidFunctionDef = old_inVoidFunctionDef;
      inFunctionDef = old_inFunctionDef;
      return prg;
    }
    
	// =====================================
	// parse NON-FUNCTION-BODY TOP expressions
	// =====================================

	/**
	 * parse assign expression.
	 * 
	 */
	public Prg parseAssignExpr() throws UPLParsingException
	{
		Prg prg = null;
		// Two-token lookahead means only a variable followed by the assign operator is an
		// assignment. A lone variable falls through to parseConditionalExpr as a read.
		if ( tokenManager.testTypeSequence( new int[]{
			UPLSymbol.VARIABLE, UPLSymbol.ASSIGN }))
		{
			tokenManager.assertType(UPLSymbol.VARIABLE);
			UPLSymbol tmpSymbol = tokenManager.peek();
			QualifiedName qName = null;
			try {
				qName = new QualifiedName(tokenManager.peek()
						.getNamespaceManager(), tokenManager.peek().getValue());
			} catch (Exception e) {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tmpSymbol, e.getMessage());
			}
			
			Symbol definedParam = null;
			
			// look backwards on parameter symbol stack for symbol with this name
			definedParam = symbolStack.getSymbol(qName);
			if ( definedParam == null )
			{
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager.peek(),
						"The referenced variable '" + qName + "' does not exist.");
			}

			tokenManager.advance();
			tokenManager.assertType(UPLSymbol.ASSIGN);
			tokenManager.advance();

			warningForEqual.push(false);

			// grammar differs. in proc params it's parseConditionalExpr()!
			Prg prgRightChild = parseTopExpr();
			warningForEqual.pop();

			prg = new AssignExpr(definedParam, prgRightChild, tmpSymbol);
			addPotentialPositionalBreakpoint(tmpSymbol, prg);
			addPotentialVariableBreakpoint(qName, prg);
		} else if (tokenManager.testTypeSequence(new int[]{
			UPLSymbol.ENUMERATIONTOKEN, UPLSymbol.ASSIGN})) {
				tokenManager.advance();
			throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager
					.peek(), "You may not assign a value to an Id.");
		} else {
			prg = parseConditionalExpr();
		}
		return prg;
	}

	/**
	 * parse conditional expression. Example: @x ? 2 : 3; Grammar:
	 * cond-expr -> OrExpr '?' TopExpr ':' cond-expr | OrExpr
	 */
	public Prg parseConditionalExpr() throws UPLParsingException
	{
		Prg prg;
		Prg prgCond;
		Prg prgThen;
		Prg prgElse;
		UPLSymbol tokOp;

		prgCond = parseOrExpr();

		if (tokenManager.testType(UPLSymbol.QUESTIONMARK)) {

			tokOp = tokenManager.peek();
			tokenManager.advance();

			prgThen = parseTopExpr();
			tokenManager.assertType(UPLSymbol.COLON);
			tokenManager.advance();

			// The else branch recurses, so conditionals nest to the right: "a ? b : c ? d : e"
			// parses as a ? b : (c ? d : e). The then branch takes a full top expression,
			// including assignments and lambdas.
			prgElse = parseConditionalExpr();
			prg = new ConditionalExpr(tokOp, prgCond, prgThen, prgElse);
		} else
			prg = prgCond;

		return prg;
	}

	/**
	 * parse or expression.
	 * 
	 */
	public Prg parseOrExpr() throws UPLParsingException
	{
		OrExpr orExpr = null;
		Prg prg = null;
		Prg prgRight;
		UPLSymbol tokOp;

		prg = parseXorExpr();
		while (tokenManager.testType(new int[] { UPLSymbol.OR })) {
			tokOp = tokenManager.peek();
			switch (tokenManager.getType()) {
			case UPLSymbol.OR: {
				tokenManager.advance();
				prgRight = parseXorExpr();
				orExpr = new OrExpr(tokOp, OrExpr.kCONDITIONAL_OR, prg, prgRight);
				addPotentialPositionalBreakpoint(tokOp, orExpr);
				break;
			}
			default: {}
			}
			prg = orExpr;
		}
		return prg;
	}

	/**
	 * parse xor expression. (contains same code as add and and expression)
	 */
	public Prg parseXorExpr() throws UPLParsingException
	{
		XorExpr xorExpr = null;
		Prg prg = null;
		Prg prgRight;
		UPLSymbol tokOp;

		prg = parseAndExpr();
		while (tokenManager.testType(new int[] { UPLSymbol.XOR })) {
			tokOp = tokenManager.peek();

			switch (tokenManager.getType()) {
			case UPLSymbol.XOR: {
				tokenManager.advance();
				prgRight = parseAndExpr();
				xorExpr = new XorExpr(tokOp, prg, prgRight);
				addPotentialPositionalBreakpoint(tokOp, xorExpr);
				break;
			}
			default: {}
			}
			prg = xorExpr;
		}
		return prg;
	}

	/**
	 * parse and expression. (contains same code as add and or expression)
	 * 
	 */
	public Prg parseAndExpr() throws UPLParsingException
	{
		AndExpr andExpr = null;
		Prg prg = null;
		Prg prgRight;
		UPLSymbol tokOp;

		prg = parseEquExpr();
		while (tokenManager.testType(new int[] { UPLSymbol.AND })) {
			tokOp = tokenManager.peek();

			switch (tokenManager.getType()) {
			case UPLSymbol.AND: {
				tokenManager.advance();
				prgRight = parseEquExpr();
				andExpr = new AndExpr(tokOp, AndExpr.kCONDITIONAL_AND, prg, prgRight);
				addPotentialPositionalBreakpoint(tokOp, andExpr);
				break;
			}
			default: {}
			}
			prg = andExpr;
		}
		return prg;
	}

	/**
	 * parse equality expressions (equality and inequality operator).
	 * 
	 */
	public Prg parseEquExpr() throws UPLParsingException
	{
		RelationalExpr equExpr = null;
		Prg prg = null;
		Prg prgRight;
		UPLSymbol tokOp;

		prg = parseRelationalExpr();
		while (tokenManager.testType(new int[] { UPLSymbol.EQ,
				UPLSymbol.NEQ })) {
			tokOp = tokenManager.peek();

			switch (tokenManager.getType()) {
			case UPLSymbol.EQ: {
				tokenManager.advance();
				prgRight = parseRelationalExpr();
				equExpr = new RelationalExpr(tokOp, RelationalExpr.kEQ, prg,
						prgRight);
        addPotentialPositionalBreakpoint(tokOp, equExpr);
				break;
			}
			case UPLSymbol.NEQ: {
				tokenManager.advance();
				prgRight = parseRelationalExpr();
				equExpr = new RelationalExpr(tokOp, RelationalExpr.kNEQ,
						prg, prgRight);
        addPotentialPositionalBreakpoint(tokOp, equExpr);
				break;
			}
			default: {}
			}

			if (warningForEqual.peek()) {
				// no warning is reported
				}

			prg = equExpr;
		}
		return prg;
	}

	/**
	 * parse relational expression.
	 * 
	 */
	public Prg parseRelationalExpr() throws UPLParsingException
	{
		RelationalExpr relExpr = null;
		Prg prg = null;
		Prg prgRight;
		UPLSymbol tokOp;

		prg = parseAdditiveExpr();
		// Comparisons chain the same way: each result becomes the left operand of the next
		// comparison.
		while (tokenManager.testType(new int[] { UPLSymbol.LT,
				UPLSymbol.GT, UPLSymbol.LTEQ,
				UPLSymbol.GTEQ })) {
			tokOp = tokenManager.peek();

			switch (tokenManager.getType()) {
			case UPLSymbol.LT: {
				tokenManager.advance();
				prgRight = parseAdditiveExpr();
				relExpr = new RelationalExpr(tokOp,
						RelationalExpr.kLT, prg, prgRight);
        addPotentialPositionalBreakpoint(tokOp, relExpr);
				break;
			}
			case UPLSymbol.GT: {
				tokenManager.advance();
				prgRight = parseAdditiveExpr();
				relExpr = new RelationalExpr(tokOp,
						RelationalExpr.kGT, prg, prgRight);
        addPotentialPositionalBreakpoint(tokOp, relExpr);
				break;
			}
			case UPLSymbol.LTEQ: {
				tokenManager.advance();
				prgRight = parseAdditiveExpr();
				relExpr = new RelationalExpr(tokOp, RelationalExpr.kLTEQ, prg,
						prgRight);
        addPotentialPositionalBreakpoint(tokOp, relExpr);
				break;
			}
			case UPLSymbol.GTEQ: {
				tokenManager.advance();
				prgRight = parseAdditiveExpr();
				relExpr = new RelationalExpr(tokOp, RelationalExpr.kGTEQ,
						prg, prgRight);
        addPotentialPositionalBreakpoint(tokOp, relExpr);
				break;
			}
			default: {}
			}
			prg = relExpr;
		}
		return prg;
	}

	/**
	 * parse additive expression.
	 * 
	 */
	public Prg parseAdditiveExpr() throws UPLParsingException
	{
		AdditiveExpr additiveExpr = null;
		Prg prg = null;
		Prg prgRight;
		UPLSymbol tokOp;

		prg = parseMultiplicativeExpr();

		// Operators fold left to right. "1 - 2 - 3" becomes (1 - 2) - 3, giving -4, never 1 - (2 -
		// 3) = 2.
		while (tokenManager.testType(new int[] { UPLSymbol.PLUS,
				UPLSymbol.MINUS })) {
			tokOp = tokenManager.peek();
			switch (tokenManager.getType()) {
			case UPLSymbol.PLUS: {
				tokenManager.advance();
				prgRight = parseMultiplicativeExpr();
				additiveExpr = new AdditiveExpr(tokOp,
						AdditiveExpr.kPLUS, prg, prgRight);
				addPotentialPositionalBreakpoint(tokOp, additiveExpr);
				break;
			}
			case UPLSymbol.MINUS: {
				tokenManager.advance();
				prgRight = parseMultiplicativeExpr();
				additiveExpr = new AdditiveExpr(tokOp, AdditiveExpr.kMINUS,
						prg, prgRight);
				addPotentialPositionalBreakpoint(tokOp, additiveExpr);
				break;
			}
			default: {}
			}
			prg = additiveExpr;

		}
		return prg;
	}

	/**
	 * parse multiplicative expression.
	 * 
	 */
	public Prg parseMultiplicativeExpr() throws UPLParsingException
	{
		MultiplicativeExpr multiplicativeExpr = null;
		Prg prg = null;
		Prg prgRight;
		UPLSymbol tokOp;

		// Operands are instanceof and cast expressions, so those bind tighter than the
		// multiplicative operators.
		prg = parseInstanceofExpr();
		while (tokenManager.testType(new int[] { UPLSymbol.TIMES,
				UPLSymbol.DIV, UPLSymbol.MOD })) {
			tokOp = tokenManager.peek();

			switch (tokenManager.getType()) {
			case UPLSymbol.TIMES: {
				tokenManager.advance();
				prgRight = parseInstanceofExpr();
				// potential breakpoint creation
				multiplicativeExpr = new MultiplicativeExpr(tokOp,
						MultiplicativeExpr.kTIMES, prg, prgRight);
				addPotentialPositionalBreakpoint(tokOp, multiplicativeExpr);
				break;
			}
			case UPLSymbol.DIV: {
				tokenManager.advance();
				prgRight = parseInstanceofExpr();
				// potential breakpoint creation
				multiplicativeExpr = new MultiplicativeExpr(tokOp,
						MultiplicativeExpr.kDIV, prg, prgRight);
				addPotentialPositionalBreakpoint(tokOp, multiplicativeExpr);
				break;
			}
			case UPLSymbol.MOD: {
				tokenManager.advance();
				prgRight = parseInstanceofExpr();
				// potential breakpoint creation
				multiplicativeExpr = new MultiplicativeExpr(tokOp,
						MultiplicativeExpr.kMOD, prg, prgRight);
				addPotentialPositionalBreakpoint(tokOp, multiplicativeExpr);
				break;
			}
			default: {}
			}
			prg = multiplicativeExpr;
		}
		return prg;
	}

	/**
	 * parse instanceof expression.
	 * 
	 */
	public Prg parseInstanceofExpr() throws UPLParsingException
	{
		Prg prg = null;
		UPLSymbol tokOp;
		prg = parseCastableasExpr();
		// Repeated operators wrap the previous result, so a chain applies from left to right.
		while (tokenManager.testType(UPLSymbol.INSTANCEOF))
		{
			int tmpType;
			tokOp = tokenManager.advance();
			tokenManager.assertType(UPLSymbol.ENUMERATIONTOKEN);
			String secTypeName = tokenManager.peek().getValue();
			tmpType = UPLValue.getType(tokenManager.peek().getValue());
			if (tmpType == UPLValue.kTYPE_UNKNOWN) {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR,
					 tokenManager.peek(), "Unkown type '" + secTypeName
					+ "' specified.");
			}
			tokenManager.advance();
			prg = new InstanceofExpr(tokOp, prg, tmpType);
			addPotentialPositionalBreakpoint(tokOp, prg);
		}
		return prg;
	}

	/**
	 * parse castable expression.
	 * 
	 */
	public Prg parseCastableasExpr() throws UPLParsingException
	{
		CastableasExpr castableasExpr = null;
		Prg prg = null;
		UPLSymbol tokOp;
		prg = parseCastasExpr();
		while (tokenManager.testType(UPLSymbol.CASTABLEAS)) {
			int tmpType;
			tokOp = tokenManager.advance();
			tokenManager.assertType(UPLSymbol.ENUMERATIONTOKEN);
			String secTypeName = tokenManager.peek().getValue();
			tmpType = UPLValue.getType(tokenManager.peek().getValue());
			if (tmpType == UPLValue.kTYPE_UNKNOWN) {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR,
					 tokenManager.peek(), "Unkown type '" + secTypeName
					+ "' specified.");
			}
			tokenManager.advance();
			castableasExpr = new CastableasExpr(tokOp, prg,
					tmpType);
			addPotentialPositionalBreakpoint(tokOp, castableasExpr);
			prg = castableasExpr;
		}
		return prg;
	}

	/**
	 * parse cast expression.
	 * 
	 */
	public Prg parseCastasExpr() throws UPLParsingException
	{
		CastasExpr castasExpr = null;
		Prg prg = null;
		UPLSymbol tokOp;
		prg = parseUnaryExpr();
		while (tokenManager.testType(UPLSymbol.CASTAS)) {
			int tmpType;
			tokOp = tokenManager.advance();
			tokenManager.assertType(UPLSymbol.ENUMERATIONTOKEN);
			String secTypeName = tokenManager.peek().getValue();
			tmpType = UPLValue.getType(tokenManager.peek().getValue());
			if (tmpType == UPLValue.kTYPE_UNKNOWN) {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR,
					 tokenManager.peek(), "Unkown type '" + secTypeName
					+ "' specified.");
			}
			tokenManager.advance();
			castasExpr = new CastasExpr(tokOp, prg, tmpType);
			addPotentialPositionalBreakpoint(tokOp, castasExpr);
			prg = castasExpr;
		}
		return prg;
	}

	/**
	 * parse unary expression (prefix and postfix operators).
	 * 
	 */
	public Prg parseUnaryExpr() throws UPLParsingException
	{
		UnaryExpr unaryExpr = null;
		Prg prg = null;
		UPLSymbol tokOp = null;
		tokOp = tokenManager.peek();
		UPLSymbol unaryExprSymbol = tokenManager.peek();
		switch (tokenManager.getType()) {
		case UPLSymbol.PLUS: {
			tokenManager.advance();
			prg = parseUnaryExpr();
			unaryExpr = new UnaryExpr(unaryExprSymbol, tokOp,
					UnaryExpr.kPLUS, prg);
			prg = unaryExpr;
			addPotentialPositionalBreakpoint(tokOp, unaryExpr);
			break;
		}
		case UPLSymbol.MINUS: {
			tokenManager.advance();
			prg = parseUnaryExpr();
			unaryExpr = new UnaryExpr(unaryExprSymbol, tokOp,
					UnaryExpr.kMINUS, prg);
			prg = unaryExpr;
			addPotentialPositionalBreakpoint(tokOp, unaryExpr);
			break;
		}
		case UPLSymbol.NOT: {
			tokenManager.advance();
			prg = parseUnaryExpr();
			unaryExpr = new UnaryExpr(unaryExprSymbol, tokOp,
					UnaryExpr.kNOT, prg);
			prg = unaryExpr;
			addPotentialPositionalBreakpoint(tokOp, unaryExpr);
			break;
		}
		case UPLSymbol.PLUSPLUS: {
			tokenManager.advance();
			UPLSymbol tmpSymbol = tokenManager.peek();
			prg = parseUnaryExpr();
			// The operand must be a variable reference, i.e. a ParameterCall from case VARIABLE. A
			// literal or a function call is rejected.
			if (!(prg instanceof ParameterCall)) {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tmpSymbol,
						"Invalid argument to operation pre++.");
			}
			unaryExpr = new UnaryExpr(unaryExprSymbol, tokOp,
					UnaryExpr.kPREPLUSPLUS, prg);
			prg = unaryExpr;
			addPotentialPositionalBreakpoint(tokOp, unaryExpr);
			break;
		}
		case UPLSymbol.MINUSMINUS: {
			tokenManager.advance();
			UPLSymbol tmpSymbol = tokenManager.peek();
			prg = parseUnaryExpr();
			if (!(prg instanceof ParameterCall)) {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tmpSymbol,
						"Invalid argument to operation pre--.");
			}
			unaryExpr = new UnaryExpr(unaryExprSymbol, tokOp,
					UnaryExpr.kPREMINUSMINUS, prg);
			prg = unaryExpr;
			addPotentialPositionalBreakpoint(tokOp, unaryExpr);
			break;
		}
		default:
			prg = parsePrimaryExpr();
		}
		// postfix increment and decrement
		if (tokenManager.testType(new int[] { UPLSymbol.PLUSPLUS,
				UPLSymbol.MINUSMINUS })) {
			tokOp = tokenManager.peek();
			switch (tokenManager.getType()) {
			case UPLSymbol.PLUSPLUS: {
				tokenManager.advance();
				if (!(prg instanceof ParameterCall)) {
					throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokOp,
							"Invalid argument to operation post++.");
				}
				unaryExpr = new UnaryExpr(unaryExprSymbol, tokOp,
						UnaryExpr.kPOSTPLUSPLUS, prg);
				prg = unaryExpr;
				addPotentialPositionalBreakpoint(tokOp, unaryExpr);
				break;
			}
			case UPLSymbol.MINUSMINUS: {
				tokenManager.advance();
				if (!(prg instanceof ParameterCall)) {
					throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokOp,
							"Invalid argument to operation post--.");
				}
				unaryExpr = new UnaryExpr(unaryExprSymbol, tokOp,
						UnaryExpr.kPOSTMINUSMINUS, prg);
				prg = unaryExpr;
				addPotentialPositionalBreakpoint(tokOp, unaryExpr);
				break;
			}
			default: {}

			}
		}
		return prg;
	}

	/**
	 * parse a primary expression.
	 * 
	 */
	public Prg parsePrimaryExpr() throws UPLParsingException
	{
		Prg prg = null;
		String tmpValue = tokenManager.peek().getValue();
		UPLSymbol tokOp = tokenManager.peek();
		switch (tokenManager.getType()) {
		case UPLSymbol.NUMBER: {
			UPLNumeric uplInteger = new UPLNumeric();
			try {
				uplInteger.setValue(tmpValue);
			} catch (UPLValueException uplValueEx) {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager
						.peek(), uplValueEx.toString());
			}
			prg = new ValueExpr(tokOp, uplInteger);
			addPotentialPositionalBreakpoint(tokOp, prg);
			tokenManager.advance();
			break;
		}
		case UPLSymbol.ABSOLUT: {
			prg = new ValueExpr(tokOp, new UPLNumeric(tmpValue));
			addPotentialPositionalBreakpoint(tokOp, prg);
			tokenManager.advance();
			break;
		}
		case UPLSymbol.LCBRACE: {
			tokenManager.advance();
			Arguments tmpArguments = null;
			// "{}" and "{,}" both give an empty list. Otherwise parseCurlyArguments allows a
			// trailing comma before the closing brace.
			if (tokenManager.testType(UPLSymbol.RCBRACE))
				tmpArguments = new Arguments();
			else if (tokenManager.testTypeSequence(new int[] {
					UPLSymbol.COMMA, UPLSymbol.RCBRACE })) {
				tmpArguments = new Arguments();
				tokenManager.advance();
			} else
				tmpArguments = parseCurlyArguments();

			prg = new ValueExpr(tokOp, tmpArguments);
			tokenManager
					.assertType(
							UPLSymbol.RCBRACE,
							"Expected either a COMMA to separate List entries or a RCBRACE to terminate the List.");
			tokenManager.advance();
			break;
		}
		case UPLSymbol.STRING: {
			prg = new ValueExpr(tokOp, new UPLString(tmpValue));
			addPotentialPositionalBreakpoint(tokOp, prg);
			tokenManager.advance();
			break;
		}
		case UPLSymbol.COLOR: {
			UPLColor uplColor = new UPLColor(tmpValue);
			// Colours are validated at parse time; an invalid one is reported at its own token.
			if (!uplColor.isOk()) {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager
						.peek(), "Invalid color '" + tmpValue + "'.");
			} else {
				prg = new ValueExpr(tokOp, uplColor);
			}
			addPotentialPositionalBreakpoint(tokOp, prg);
			tokenManager.advance();
			break;
		}
		case UPLSymbol.TRUE: {
			prg = new ValueExpr(tokOp, new UPLBool(true));
			addPotentialPositionalBreakpoint(tokOp, prg);
			tokenManager.advance();
			break;
		}
		case UPLSymbol.FALSE: {
			prg = new ValueExpr(tokOp, new UPLBool(false));
			addPotentialPositionalBreakpoint(tokOp, prg);
			tokenManager.advance();
			break;
		}
		case UPLSymbol.NULL: {
			prg = new ValueExpr(tokOp, new UPLNull("null literal"));
			addPotentialPositionalBreakpoint(tokOp, prg);
			tokenManager.advance();
			break;
		}
		case UPLSymbol.ENUMERATIONTOKEN: {
			UPLSymbol tmpSymbol = tokenManager.peek();
			QualifiedName qName = null;
			try {
				qName = new QualifiedName(tokenManager.peek()
						.getNamespaceManager(), tokenManager.peek().getValue());
			} catch (Exception e) {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tmpSymbol, e.getMessage());
			}
			prg = new ValueExpr(tokOp, new UPLId(qName.toEngineName()));
			addPotentialPositionalBreakpoint(tokOp, prg);
			tokenManager.advance();
			break;
		}
		case UPLSymbol.ATTRIBUTE: {
			QualifiedName qName = null;
			UPLSymbol tmpSymbol = tokenManager.peek();
			try {
				qName = new QualifiedName(tokenManager.peek()
						.getNamespaceManager(), tokenManager.peek().getValue());
			} catch (Exception e) {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tmpSymbol, e.getMessage());
			}
			prg = new AttributeCall(qName, tokOp);
			addPotentialPositionalBreakpoint(tokOp, prg);
			tokenManager.advance();
			break;
		}
		// A variable read must resolve in the visible scopes at parse time, so use before
		// definition is a parse error.
		case UPLSymbol.VARIABLE: {
			UPLSymbol tmpSymbol = tokenManager.peek();
			QualifiedName qName = null;
			try {
				qName = new QualifiedName(tokenManager.peek()
						.getNamespaceManager(), tokenManager.peek().getValue());
			} catch (Exception e) {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tmpSymbol, e.getMessage());
			}
			Symbol definedParam = null;
			// look backwards on parameter symbol stack for symbol with this name
			definedParam = symbolStack.getSymbol(qName);
			if ( definedParam == null )
			{
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager.peek(),
						"The referenced variable '" + qName + "' does not exist.");
			}
			prg = new ParameterCall(definedParam, tokenManager.peek());
			addPotentialPositionalBreakpoint(tokOp, prg);
			addPotentialVariableBreakpoint(qName, prg);
			tokenManager.advance();
			break;
		}
		case UPLSymbol.FUNCTIONDEF: {
			throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager.peek(), 
					  "No definitions are allowed at this point.");
		}
		case UPLSymbol.FUNCTION: {
			prg = parseFunctionCall();
			break;
		}
		// The parentheses accept a full top expression, letting assignments and lambdas appear in
		// narrower contexts such as set definitions.
		case UPLSymbol.LPAREN: {
			tokenManager.advance();
			prg = parseTopExpr();
			tokenManager.assertType(UPLSymbol.RPAREN);
			tokenManager.advance();
			break;
		}
		case UPLSymbol.VOID: {
			throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokOp,
					"Literal 'void' may not be used.");
		}
		case UPLSymbol.BLOCK: {
			// Statement forms are parsed as primary expressions. Each one is rejected while
			// inFunctionCall is above zero, i.e. anywhere inside a call's argument list.
			assertNotInFunctionCall("block");
			tokenManager.advance();
			BlockExpr be = new BlockExpr(parseStatementsGroup());
			prg = be;
			break;
		}
		case UPLSymbol.IF: {
			assertNotInFunctionCall("if");
			prg = parseIfThenElseExpr();
			break;
		}
		case UPLSymbol.WHILE: {
			assertNotInFunctionCall("while");
		  prg = parseWhileDoExpr();
			break;
		}
		case UPLSymbol.DO: {
			assertNotInFunctionCall("do-while");
			prg = parseDoWhileExpr();
			break;
		}
		case UPLSymbol.FOR: {
			assertNotInFunctionCall("for");
			prg = parseForExpr();
			break;
		}
		case UPLSymbol.FOREACH: {
			assertNotInFunctionCall("for-each");
			prg = parseForEachExpr();
			break;
		}
		case UPLSymbol.TRY: {
			assertNotInFunctionCall("try-catch");
			prg = parseTryCatchExpr();
			break;
		}
		default: {
			String rightUsageList = " Got '" + tokenManager.peek() + "'.";
			rightUsageList += " One of the following expressions is expected:";
			rightUsageList += " true, false";
			rightUsageList += ", a string (enclosed in single or double quotation marks)";
			rightUsageList += ", a number";
			rightUsageList += ", a length (e.g. 10tw, 10px, 10cm, 10mm, 10in, 10pt, 10pc)";
			rightUsageList += ", a color (e.g. #ff0000 or #f00)";
			rightUsageList += ", a reference to an attribute (e.g. @font-size)";
			rightUsageList += ", an id (e.g. red)";
			rightUsageList += ", a parenthesized expression (e.g. (@font-size = 12pt) )";
			rightUsageList += ", a list expression (e.g. {'hello','world'} )";
			rightUsageList += ", a function call (e.g. name() )";
			rightUsageList += ".";
			throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager
					.peek(), rightUsageList);
		}
		}
		return prg;
	}

	/**
	 * parse try catch expression.
	 * 
	 */
	public Prg parseTryCatchExpr() throws UPLParsingException
  {
    TryCatchExpr tryCatchExpr = null;
    boolean first = true;
    UPLSymbol tmpSymbol = tokenManager.peek();
    tokenManager.assertType(UPLSymbol.TRY);
    tokenManager.advance();
    // create tryCatchExpr
    tryCatchExpr = new TryCatchExpr(tmpSymbol);
    Statements tmpStatements = null;
    // create try block
    tmpStatements = parseStatementsGroup();
    tryCatchExpr.setTry(tmpStatements);
    // create (multiple possible) catch block
    while (tokenManager.testType(UPLSymbol.CATCH)) {
      first = false;
      tokenManager.assertType(UPLSymbol.CATCH);
      tokenManager.advance();
      tokenManager.assertType(UPLSymbol.LPAREN);
      tokenManager.advance();
      // save id, type and generate local var

      UPLSymbol varSymbol = tokenManager.peek();
      tokenManager.assertType(UPLSymbol.VARIABLE);
      QualifiedName varId = null;
      try {
        varId = new QualifiedName(tokenManager.peek().getNamespaceManager(),
          tokenManager.peek().getValue());
      } catch (Exception e) {
        throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, varSymbol, e.getMessage());
      }
      tokenManager.advance();
      tokenManager.assertType(UPLSymbol.AS);
      tokenManager.advance();
      // check if type is correct and existing
      tokenManager.assertType(UPLSymbol.ENUMERATIONTOKEN);
      String exName = tokenManager.peek().getValue();

      // Exception names are mapped to numbers at parse time; unknown names fail here.
      int exNum = UPLEvalException.getExceptionTypeNumber(exName);
      if (exNum == UPLEvalException.kEXCEPTION_UNKNOWN) {
        throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager.peek(),
          "Unkown Exception '" + exName + "' specified.");
      }

      tokenManager.advance();
      tokenManager.assertType(UPLSymbol.RPAREN);
      tokenManager.advance();

      // tmpstatements
      symbolStack.enterNestingLevel();
      // set the new parameter definition for catch block variable
      symbolStack.addCatchDefinition(varSymbol, varId);

      // parse group
      tmpStatements = parseStatementsGroup();
      symbolStack.leaveNestingLevel();
      // add to tryCatchExpr
      tryCatchExpr.addCatch(tmpStatements, varId, exNum);
    }
    // test for existing catch block (even one catch required)
    if (first)
    {
      throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager.peek(),
        "At least one catch-block for try expected.");
    }
    // test for finally block
    if (tokenManager.testType(UPLSymbol.FINALLY)) {
      tokenManager.assertType(UPLSymbol.FINALLY);
      tokenManager.advance();
      // create tmpstatements
      tmpStatements = parseStatementsGroup();
      // add to tryCatchExpr
      tryCatchExpr.setFinally(tmpStatements);
    }
    addPotentialPositionalBreakpoint(tmpSymbol, tryCatchExpr);
    return tryCatchExpr;
  }

	/**
	 * parse if then else expression.
	 * 
	 */
	public Prg parseIfThenElseExpr() throws UPLParsingException
	{
		IfThenElseExpr ifThenElseExpr = null;
		Prg prg = null;
		UPLSymbol tmpSymbol = tokenManager.peek();
		tokenManager.assertType(UPLSymbol.IF);
		tokenManager.advance();
		ifThenElseExpr = new IfThenElseExpr(tmpSymbol);
		tokenManager.assertType(UPLSymbol.LPAREN);
		tokenManager.advance();
		warningForEqual.push(false);
		prg = parseTopExpr();
		ifThenElseExpr.setIf(prg);
		warningForEqual.pop();
		tokenManager.assertType(UPLSymbol.RPAREN);
		tokenManager.advance();
		// read in statements for IF-THEN
		Statements tmpStatements = parseStatementsGroup();
		ifThenElseExpr.setThen(tmpStatements);
		// read in statements for ELSE-IF (could be more than one)
		while (tokenManager.testType(UPLSymbol.ELSEIF)
				|| tokenManager.testTypeSequence(new int[] {
						UPLSymbol.ELSE, UPLSymbol.IF })) {
			if (tokenManager.testType(UPLSymbol.ELSEIF)) {
				tokenManager.assertType(UPLSymbol.ELSEIF);
				tokenManager.advance();
			} else {
				tokenManager.assertType(UPLSymbol.ELSE);
				tokenManager.advance();
				tokenManager.assertType(UPLSymbol.IF);
				tokenManager.advance();
			}

			// condition of the else-if
			tokenManager.assertType(UPLSymbol.LPAREN);
			tokenManager.advance();
			warningForEqual.push(false);
			prg = parseTopExpr();
			warningForEqual.pop();
			tokenManager.assertType(UPLSymbol.RPAREN);
			tokenManager.advance();
			// created tmpstatements
			tmpStatements = parseStatementsGroup();
			// add to if then else expression
			ifThenElseExpr.setElseIf(prg, tmpStatements);
		}
		// check for one ELSE expression
		if (tokenManager.testType(UPLSymbol.ELSE)) {
			tokenManager.assertType(UPLSymbol.ELSE);
			tokenManager.advance();
			// create tmp statements for else block expression
			tmpStatements = parseStatementsGroup();
			ifThenElseExpr.setElse(tmpStatements);
		} else
			ifThenElseExpr.setElse(null);
		addPotentialPositionalBreakpoint(tmpSymbol, ifThenElseExpr);
		return ifThenElseExpr;
	}

	/**
	 * parse for expression.
	 * 
	 */
	public Prg parseForExpr() throws UPLParsingException
	{
		Prg prg = null;
		ForExpr forExpr = null;
		UPLSymbol tmpSymbol = tokenManager.peek();
		tokenManager.assertType(UPLSymbol.FOR);
		tokenManager.advance();
		forExpr = new ForExpr(tmpSymbol);
		tokenManager.assertType(UPLSymbol.LPAREN);
		tokenManager.advance();
		// None of the three header expressions may be empty. Only the condition is parsed under a
		// warningForEqual push.
		prg = parseTopExpr();
		forExpr.setInit(prg);
		tokenManager.assertType(UPLSymbol.SEMICOLON);
		tokenManager.advance();
		// getting condition variable
		warningForEqual.push(false);
		prg = parseTopExpr();
		warningForEqual.pop();
		forExpr.setCondition(prg);
		tokenManager.assertType(UPLSymbol.SEMICOLON);
		tokenManager.advance();
		// the update expression
		prg = parseTopExpr();
		forExpr.setUpdate(prg);
		tokenManager.assertType(UPLSymbol.RPAREN);
		tokenManager.advance();
		// create statements
		breakMayOccur++;
		continueMayOccur++;
		forExpr.setBody(parseStatementsGroup());
		breakMayOccur--;
		continueMayOccur--;
		addPotentialPositionalBreakpoint(tmpSymbol, forExpr);
		return forExpr;
	}

	/**
	 * parse for each element of expression.
	 * 
	 */
	public Prg parseForEachExpr() throws UPLParsingException
	{
		UPLSymbol tmpSymbol = tokenManager.peek();
		tokenManager.assertType(UPLSymbol.FOREACH);
		tokenManager.advance();
		tokenManager.assertType(UPLSymbol.LPAREN);
		tokenManager.advance();
		UPLSymbol tmpSymbol2 = tokenManager.peek();
		tokenManager.assertType(UPLSymbol.VARIABLE);
		QualifiedName forvar = null;
		try {
			forvar = new QualifiedName(tokenManager.peek()
					.getNamespaceManager(), tokenManager.peek().getValue());
		} catch (Exception e) {
			throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tmpSymbol2, e
					.getMessage());
		}

		tokenManager.advance();
		tokenManager.assertType(UPLSymbol.IN);
		tokenManager.advance();

		// the expression to iterate over
		Prg prg = parseTopExpr();

		tokenManager.assertType(UPLSymbol.RPAREN);
		tokenManager.advance();
		Statements forEachStatements = null;
		breakMayOccur++;
		continueMayOccur++;
		forEachStatements = parseStatementsGroup();
		breakMayOccur--;
		continueMayOccur--;
		ForEachExpr feE = new ForEachExpr(tmpSymbol, tmpSymbol2, forvar, prg,
				forEachStatements);
		addPotentialPositionalBreakpoint(tmpSymbol, feE);
		return feE;
	}

	/**
	 * Parses while loop. while (COND) {STATEMENTS}
	 */
	public Prg parseWhileDoExpr() throws UPLParsingException
	{
		Prg prg = null;
		WhileDoExpr whileDoExpr = null;
		UPLSymbol tmpSymbol = tokenManager.peek();
		tokenManager.assertType(UPLSymbol.WHILE);
		tokenManager.advance();
		whileDoExpr = new WhileDoExpr(tmpSymbol);
		tokenManager.assertType(UPLSymbol.LPAREN);
		tokenManager.advance();
		// Get condition here for while
		warningForEqual.push(false);
		prg = parseTopExpr();
		warningForEqual.pop();
		whileDoExpr.setCondition(prg);
		tokenManager.assertType(UPLSymbol.RPAREN);
		tokenManager.advance();
		// Get statements for while
		breakMayOccur++;
		continueMayOccur++;
		whileDoExpr.setBody(parseStatementsGroup());
		breakMayOccur--;
		continueMayOccur--;
		addPotentialPositionalBreakpoint(tmpSymbol, whileDoExpr);
		return whileDoExpr;
	}

	/**
	 * Parses do-while loop. do {STATEMENTS} while (CONDITION)
	 * 
	 */
	public Prg parseDoWhileExpr() throws UPLParsingException
	{
		Prg prg = null;
		DoWhileExpr doWhileExpr = null;
		UPLSymbol tmpSymbol = tokenManager.peek();
		tokenManager.assertType(UPLSymbol.DO);
		tokenManager.advance();
		doWhileExpr = new DoWhileExpr(tmpSymbol);
		// read in statements for DO
		breakMayOccur++;
		continueMayOccur++;
		doWhileExpr.setBody(parseStatementsGroup());
		breakMayOccur--;
		continueMayOccur--;
		tokenManager.assertType(UPLSymbol.WHILE);
		tokenManager.advance();
		tokenManager.assertType(UPLSymbol.LPAREN);
		tokenManager.advance();
		warningForEqual.push(false);
		prg = parseTopExpr();
		warningForEqual.pop();
		doWhileExpr.setCondition(prg);
		tokenManager.assertType(UPLSymbol.RPAREN);
		tokenManager.advance();
		addPotentialPositionalBreakpoint(tmpSymbol, doWhileExpr);
		return doWhileExpr;
	}

	// ===============================
	// parse functions
	// ===============================

	/**
	 * parse a function call.
	 * 
	 */
	public FunctionCall parseFunctionCall() throws UPLParsingException
	{
		Arguments arguments = null;
		FunctionCall functionCall = null;
		// Raised before the arguments, so block, if, loop and try forms are rejected inside them,
		// including inside nested calls. It is lowered after the closing token.
		inFunctionCall++;
		// test for function code
		tokenManager.assertType(UPLSymbol.FUNCTION);
		UPLSymbol tmpSymbol = tokenManager.peek();
		QualifiedName uplName = null;
		try {
			uplName = new QualifiedName(tokenManager.peek()
					.getNamespaceManager(), tokenManager.peek().getValue());
		} catch (Exception e) {
			throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tmpSymbol, e
					.getMessage());
		}

		tokenManager.advance();
		// A call with nothing before the closing token gets an empty argument list.
		if (tokenManager.testType(UPLSymbol.RPAREN)) {
			arguments = new Arguments();
		} else {
			warningForEqual.push(false);
			arguments = parseArguments();
			warningForEqual.pop();
		}

		// create the actual function call here and register in
		// allFunctionCalls, so that the called functions can be
		// checked after parsing.
		functionCall = new FunctionCall(uplName, tmpSymbol, arguments, definitions);
		// Every call is recorded for the existence check in parseUPLSheet; the lookup uses the
		// definitions object passed here.
		allFunctionCalls.addElement(functionCall);
		tokenManager.assertType(UPLSymbol.RPAREN);
		tokenManager.advance();
		inFunctionCall--;
		// Calls are resolved only here, after the whole sheet is parsed, so a call may come before
		// the definition of the function it names. Only kFUNCTION_KNOWN_PARAMCOUNT_OK counts as a match.
		// Internal functions are tried before user-defined ones, both by name and argument count.
		addPotentialPositionalBreakpoint(tmpSymbol, functionCall);
		return functionCall;
	}

	/**
	 * parse function call arguments (arguments = {expression}, ...)
	 * 
	 */
	public Arguments parseArguments() throws UPLParsingException
	{
		Arguments arguments = new Arguments();
		Prg functionCallArgument = null;
		functionCallArgument = parseArgument();
		arguments.addArgument(functionCallArgument);
		while (tokenManager.testType(UPLSymbol.COMMA)) {
			tokenManager.advance();
			functionCallArgument = parseArgument();
			arguments.addArgument(functionCallArgument);
		}
		return arguments;
	}

	/**
	 * parse list arguments. Unlike function call arguments a trailing comma
	 * is allowed.
	 * 
	 */
	public Arguments parseCurlyArguments() throws UPLParsingException
	{
		Arguments arguments = new Arguments();
		Prg functionCallArgument = null;
		functionCallArgument = parseArgument();
		arguments.addArgument(functionCallArgument);
		// A comma directly before the closing brace adds nothing, so "{1, 2,}" gives two
		// arguments. Call arguments in parseArguments have no such allowance.
		while (tokenManager.testType(UPLSymbol.COMMA)) {
			tokenManager.advance();
			if (!tokenManager.testType(UPLSymbol.RCBRACE)) {
				functionCallArgument = parseArgument();
				arguments.addArgument(functionCallArgument);
			}
		}
		return arguments;
	}

	/**
	 * parse function call/list argument
	 * 
	 */
	public Prg parseArgument() throws UPLParsingException
	{
		Prg prg = null;
		prg = parseTopExpr();
		return prg;
	}

	// ===============================
	// statements group
	// ===============================
	/**
	 * parse a code block syntax= '{'(statement ';')*'}'
	 * 
	 */
	public Statements parseStatementsGroup() throws UPLParsingException
	{
		Statements group = new Statements();
		tokenManager.assertType(UPLSymbol.LCBRACE);
		tokenManager.advance();

		// The level opens after the opening brace and closes after the closing one. Variables
		// defined in the block are visible only inside it.
		symbolStack.enterNestingLevel();

		// parse leading definitions. they can only be variable definitions.
		while ( tokenManager.testType( UPLSymbol.VARIABLEDEF ))
		{
		  VariableDefinition vardef = parseVariableDefinition();
		  group.addVariableDefinition( vardef );
    }

		int stay = 1;
		while (stay != 0) {
			boolean paramStop = false;
			UPLSymbol StopSymbol = null;
			switch (tokenManager.getType()) {

			// Stray semicolons between statements are skipped.
			case UPLSymbol.SEMICOLON: {
				tokenManager.advance();
				continue;
			}
			// Ends the loop only; the closing token is asserted and consumed after the loop.
			case UPLSymbol.RCBRACE: {
				stay = 0;
				continue;
			}
			case UPLSymbol.EOF: {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, tokenManager
						.peek(), "unexpected EOF.");
			}
			// Whether a value may follow depends on which function flag is set. In a non-void body
			// the next token may not be a semicolon, and in a void body it must be one. In a rule
			// body both flags are false, so either form passes.
			case UPLSymbol.RETURN: {
				StopSymbol = tokenManager.peek();
				tokenManager.advance();
				paramStop = true;
				// now ensuring that stop/return is used appropriate
				if (inFunctionDef) {
					// return requires a value
					if (StopSymbol.getType() == UPLSymbol.RETURN) {
						tokenManager
								.assertNotType(UPLSymbol.SEMICOLON,
										"Functions must specify a value for return statements.");
					} else {
						// stop requires a value as well
						tokenManager
								.assertNotType(UPLSymbol.SEMICOLON,
										"Functions must specify a value for stop statements.");
					}
				} else if (inVoidFunctionDef) {
					// void functions do not accept a value
					if (StopSymbol.getType() == UPLSymbol.RETURN) {
						tokenManager
								.assertType(UPLSymbol.SEMICOLON,
										"Void functions may not specify a value for return statements.");
					} else {
						tokenManager
								.assertType(UPLSymbol.SEMICOLON,
										"Void functions may not specify a value for stop statements.");
					}
				}

				break;
			}
			// The loop counter is above zero only inside a for, for-each, while or do-while body.
			// The loop restarts without asserting a semicolon; a following semicolon is then
			// skipped as an empty statement.
			case UPLSymbol.BREAK: {
				if (breakMayOccur > 0) {
					UPLSymbol breakSymbol = tokenManager.peek();
					tokenManager.advance();
					BreakExpr breakExpr = new BreakExpr(breakSymbol);
					addPotentialPositionalBreakpoint(breakSymbol, breakExpr);
					group.addStatement(breakExpr);
					continue;
				} else {
					throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR,
							tokenManager.peek(),
							"break can not be used outside loops.");
				}
			}
			case UPLSymbol.CONTINUE: {
				if (continueMayOccur > 0) {
					tokenManager.advance();
					group.addStatement(new ContinueExpr(tokenManager.peek()));
					continue;
				} else {
					throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR,
							tokenManager.peek(),
							"continue can not be used outside loops.");
				}
			}
			default: {}
			}

			Prg prg1;
			// A semicolon right after return yields an EmptyExpr, so "return;" still becomes a
			// ReturnExpr.
			if(tokenManager.testType(UPLSymbol.SEMICOLON))
			{
				prg1 = new EmptyExpr();
			} else {
			// tmpExpression statement
		     prg1 = parseTopExpr();
			}

			// wrap the expression into a return statement
			if (paramStop) {
				prg1 = new ReturnExpr(prg1, StopSymbol);
				addPotentialPositionalBreakpoint(StopSymbol, prg1);
			}
			group.addStatement(prg1);

			// supress semicolon check after certain expressions
			boolean suppressSemiColonCheck = false;
			// Only these statement forms end in a closing brace and skip the semicolon check.
			// DoWhileExpr is not among them, so a do-while must be followed by a semicolon after
			// its condition.
			if (prg1 instanceof BlockExpr) {
				suppressSemiColonCheck = true;
			} else if (prg1 instanceof WhileDoExpr) {
				suppressSemiColonCheck = true;
			} else if (prg1 instanceof IfThenElseExpr) {
				suppressSemiColonCheck = true;
			} else if (prg1 instanceof ForExpr) {
				suppressSemiColonCheck = true;
			} else if (prg1 instanceof ForEachExpr) {
				suppressSemiColonCheck = true;
			} else if (prg1 instanceof TryCatchExpr) {
				suppressSemiColonCheck = true;
			} else
				suppressSemiColonCheck = false;

			if (!suppressSemiColonCheck) {
				tokenManager.assertType(UPLSymbol.SEMICOLON);
				tokenManager.advance();
			}
		}
		tokenManager.assertType(UPLSymbol.RCBRACE);
		tokenManager.advance();

		symbolStack.leaveNestingLevel();

		return group;
	}

	// ===============================
	// internal classes
	// ===============================
	private class StackedBoolean {
		private Stack<Boolean> stack = null;

		protected StackedBoolean() {
			stack = new Stack<Boolean>();
		}

		protected void push(boolean bool) {
			stack.push(new Boolean(bool));
		}

		protected boolean pop() {
			return stack.pop().booleanValue();
		}

		protected boolean peek() {
			return stack.peek().booleanValue();
		}
	}
}
