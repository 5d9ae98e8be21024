/*
 * Turns a TokenSource stream into a ParseResult that holds a RuleSet of rules and the Definitions
 * table of constants, variables, fields and functions. parseProgram leads to parseRuleGroup, which
 * mixes top-level definitions with rules; a rule is a set of labels, a rule body of declaration
 * lists, and then either a nested rule group or a block of statements. Expressions are parsed by
 * recursive descent, one method per precedence level, from parseExpression down to parsePrimary,
 * and control statements are parsed as primary expressions. The methods share mutable state (the
 * scope, the loop depths, the function flags, the call depth and the flag stack), which each one
 * sets before a nested construct and restores after it. Every method starts with the cursor on its
 * leading token. Function calls are only collected while parsing and are checked once the whole
 * input has been read, and the reference index is finished after that check.
 */
package de.lanrovia.upcast.upl.runtime;

import de.lanrovia.common.Constants;
import de.lanrovia.upcast.upl.prg.AdditiveExpr2;
import de.lanrovia.upcast.upl.prg.Arguments;
import de.lanrovia.upcast.upl.prg.AssignmentStatement;
import de.lanrovia.upcast.upl.prg.BinaryOperation;
import de.lanrovia.upcast.upl.prg.BitwiseOrOperation;
import de.lanrovia.upcast.upl.prg.BlockExpression;
import de.lanrovia.upcast.upl.prg.BreakStatement;
import de.lanrovia.upcast.upl.prg.BuiltinFunction;
import de.lanrovia.upcast.upl.prg.ComparisonOperation;
import de.lanrovia.upcast.upl.prg.ConditionalExpression;
import de.lanrovia.upcast.upl.prg.ContinueStatement;
import de.lanrovia.upcast.upl.prg.ConstantDefinition;
import de.lanrovia.upcast.upl.prg.Definitions;
import de.lanrovia.upcast.upl.prg.DoWhileStatement;
import de.lanrovia.upcast.upl.prg.EmptyStatement;
import de.lanrovia.upcast.upl.prg.EvalState;
import de.lanrovia.upcast.upl.prg.EvaluationException;
import de.lanrovia.upcast.upl.prg.FieldDefinition;
import de.lanrovia.upcast.upl.prg.ForEachStatement;
import de.lanrovia.upcast.upl.prg.ForStatement;
import de.lanrovia.upcast.upl.prg.IfStatement;
import de.lanrovia.upcast.upl.prg.LambdaExpr;
import de.lanrovia.upcast.upl.prg.LogicalAndOperation;
import de.lanrovia.upcast.upl.prg.LogicalOrOperation;
import de.lanrovia.upcast.upl.prg.NameReference;
import de.lanrovia.upcast.upl.prg.NamespaceDeclaration;
import de.lanrovia.upcast.upl.prg.ParseResult;
import de.lanrovia.upcast.upl.prg.PostfixOperation;
import de.lanrovia.upcast.upl.prg.PostfixOperation2;
import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.prg.ReturnStatement;
import de.lanrovia.upcast.upl.prg.RuleBody;
import de.lanrovia.upcast.upl.prg.RuleNode;
import de.lanrovia.upcast.upl.prg.RuleSet;
import de.lanrovia.upcast.upl.prg.Statements2;
import de.lanrovia.upcast.upl.prg.TryCatchStatement;
import de.lanrovia.upcast.upl.prg.TypeConversion;
import de.lanrovia.upcast.upl.prg.UnaryOperation;
import de.lanrovia.upcast.upl.prg.ValueRule;
import de.lanrovia.upcast.upl.prg.VariableDefinition;
import de.lanrovia.upcast.upl.prg.VariableReference;
import de.lanrovia.upcast.upl.prg.WhileStatement;
import de.lanrovia.upcast.upl.prg.ArgumentValue;
import de.lanrovia.upcast.upl.prg.DeclarationList;
import de.lanrovia.upcast.upl.prg.NamedRule;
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

public class UplParser {

	/**
	 * Token cursor shared by every parse method; each one reads the current token and advances
	 * past what it consumes.
	 */
	private TokenSource tokens = null;
	/**
	 * Collects the parsed nodes and qualified names through recordNode and recordName;
	 * buildProgram finishes it after parsing.
	 */
	private ReferenceIndex references = null;
	/**
	 * Maps every rule label in the whole program to the token that defined it, so a label used
	 * twice in any group is rejected with the location of its first use.
	 */
	private Hashtable<String, ActionContext> labels = null;
	/**
	 * Table that receives constants, fields, top-level variables and functions; each
	 * BuiltinFunction is given this table to resolve its call against.
	 */
	private Definitions definitions = null;
	/**
	 * Every parsed call, kept so that it can be checked after all definitions have been read
	 * instead of at the call site.
	 */
	private Vector<BuiltinFunction> functionCalls = new Vector<BuiltinFunction>();
	
	/**
	 * Count of loop bodies currently open; parseBlock accepts break only while it is above zero,
	 * and each loop parser raises it for its body and lowers it afterwards.
	 */
	private int breakDepth = 0;
	private int continueDepth = 0;
	/**
	 * parseProgram pushes true for the whole program, and nested expression contexts push false;
	 * each push is followed by a pop in the same method once the inner parse returns.
	 */
	BooleanStack flagStack = null;
	
	/**
	 * True while the body of a function or lambda with a non-Void return type is parsed;
	 * parseBlock then requires a value after return, and the body must end with a return.
	 */
	private boolean inFunction = false;	
	/**
	 * True while the body of a Void function or lambda is parsed; parseBlock then requires that a
	 * return is followed directly by token 15.
	 */
	private boolean inVoidFunction = false;
	// nesting depth of the function calls currently being parsed
	private int callDepth = 0;
	/**
	 * Counter for the generated names of anonymous lambdas; it is pre-incremented, so the first
	 * lambda of this parser is named __lambdaFunction_1__.
	 */
	private int lambdaCount = 0;
	
	// We need a stack to handle lambda functions correctly.
	private Scope          scope      = new Scope();
	/**
	 * Holds the enclosing scopes while the scope of an anonymous lambda is active; parseLambda
	 * pops it to reinstate the outer scope.
	 */
	private Stack<Scope>   scopeStack = new Stack<Scope>();
	
	/**
	 * Starts with empty reference, label and definition tables and zero loop depths; the flag
	 * stack starts empty until parseProgram pushes its first value.
	 */
	public UplParser (TokenSource source)
	{
		tokens = source;
		references = new ReferenceIndex();
		labels = new Hashtable<String, ActionContext>();
		definitions = new Definitions();

		breakDepth = 0;
		continueDepth = 0;
		flagStack = new BooleanStack();
	}
	
	/**
	 * Replaces the table that definitions are added to; calls parsed before the swap keep the
	 * table they were built with, and buildProgram puts whichever table is current into the
	 * result.
	 */
	public void setDefinitions (Definitions definitions)
	{
		this.definitions = definitions;
	}
	
	public ReferenceIndex getReferences ()
	{
		return references;
	}

	/**
	 * Requires token type 32, which parseRule treats as the end of the rules at nesting level 0
	 * and parseBlock reports as an unexpected EOF.
	 */
	public void expectEndOfInput () throws ExecutionException
	{
		tokens.expect(32);
	}
	
	/**
	 * Rejects the given construct while a function call is being parsed.
	 * 
	 * @throws ExecutionException if called inside a function call
	 */
	public void checkNotInFunctionCall (String construct)
		throws ExecutionException
	{
		// callDepth is above zero only while parseFunctionCall is reading arguments, so control
		// statements inside call arguments are rejected; parseLambda sets it to zero for a lambda
		// body.
		if (callDepth > 0) {
			throw (new ExecutionException(5, tokens.current(), "No '"+construct+"' in function call allowed."));
		}
	}
	
	/**
	 * Add a node to the reference index 
	 */
	private void recordNode (ActionContext token, Prg prg)
	{
		NodeReference nodeRef = new NodeReference(token, prg);
		references.addNode(nodeRef);
	}
	
	/**
	 * Add a qualified name reference to the reference index
	 */
	private void recordName (QualifiedName name, Prg prg)
	{
		NameEntry nameEntry = new NameEntry(name, prg);
		references.addName(nameEntry);
	}
	
	/**
	 * The true pushed here sits at the bottom of the flag stack for the whole parse, below every
	 * false pushed by nested contexts.
	 */
	public ParseResult parseProgram ()
		throws ExecutionException
	{
		flagStack.push(true);
				
		ParseResult parseResult = buildProgram();
		
		flagStack.pop();
		
		return parseResult;
	}
	
	private ParseResult buildProgram ()
		throws ExecutionException
	{
		ParseResult parseResult = new ParseResult();
		RuleSet ruleSet = new RuleSet();
		parseResult.setDefinitions(definitions);
		parseResult.setRuleSet(ruleSet);
		
		// Level 0 with an empty label list and no parent body makes parseRuleGroup read top-level
		// definitions as well and run until parseRule reports the end of input.
		parseRuleGroup(ruleSet, new Vector<String>(), 0, null);

		// every call must resolve to a function with the given parameter count
		ListIterator iterator = functionCalls.listIterator();
		// A call passes if either its match against user definitions or its builtin match equals
		// 2; the first call that fails both aborts the parse with an error at its name token.
		while (iterator.hasNext()) {
			BuiltinFunction function = (BuiltinFunction)iterator.next();
		
			if (function.getDefinitionMatch() != 2 && function.getBuiltinMatch() != 2) {
				throw (new ExecutionException(5, function.getNameContext(), "Called function '" + function.getName() + "' with given parameter count does not exist."));
			}
		}
		

		// finish the reference index
		references.finish();
		// The result keeps this parser, whose reference index is filled in by now.
		parseResult.setParser(this);
		
		return parseResult;
	}
	
	public void parseTopLevel ()
		throws ExecutionException
	{
		// Runs while the current token is one of the seven definition or separator types; any
		// other token ends the loop so that parseRuleGroup can go on with a rule.
		while (tokens.matchesOneOf(new int[] { 65, 70, 63, 73, 62, 61, 15 }))
		{
				switch (tokens.currentType()) {
				// A stray token 15 between definitions is skipped on its own.
				case 15:
					tokens.advance();
					break;
		
				case 61:
					parseJavaFunctionDefinition();
					break;
			
				case 62:
					parseFunctionDefinition();
					break;
			
				case 65:
					parseConstantDefinition();
					break;
			
				case 70:
					parseNamespaceDeclaration();
					break;
					
				case 73:
					// Top-level variables are put into the definitions table here; variables
					// defined at the start of a block go into that block's Statements2 instead.
					VariableDefinition bat = parseVariableDefinition();
					definitions.addVariable(bat);
					break;
					
				case 63:
					parseFieldDefinition();
					break;
						
				}
		}
	}
	
	/**
	 * Parses a top-level constant definition: name, assigned conditional expression
	 * and the terminating token.
	 */
	public ConstantDefinition parseConstantDefinition ()
		throws ExecutionException
	{
		// The initializer is parsed by parseConditional rather than parseExpression, so at its top
		// level it cannot be a lambda or an assignment, although a parenthesized part can be.
		ActionContext start = null;
		
		start = tokens.current();
		tokens.expect(65);
		tokens.advance();

		
		tokens.expect(10);
		String name = tokens.current().getText();
		tokens.advance();
		tokens.expect(52);
		tokens.advance();
		
		ActionContext initValueStart = tokens.current();
		Prg expr = parseConditional();
		ConstantDefinition def = new ConstantDefinition (start, initValueStart, name, expr);
		tokens.expect(15);
		tokens.advance();
		// The constant is registered only after its terminator is consumed, so a syntax error
		// leaves the table unchanged.
		definitions.addConstant(def);
		return (def);
	}
	
	/**
	 * Declares a namespace from an identifier prefix (token 10) and a name given as token 24, the
	 * same token type parsePrimary reads as a string literal.
	 */
	public NamespaceDeclaration parseNamespaceDeclaration ()
		throws ExecutionException
	{
		ActionContext start = null;
		
		start = tokens.current();
		tokens.expect(70);
		tokens.advance();
		
		tokens.expect(10);
		ActionContext idStart = tokens.current();
		String prefix = tokens.current().getText();
		tokens.advance();
		
		tokens.expect(24);
		String name = tokens.current().getText();
		tokens.advance();
		
		ActionContext definingContext = null;
		// A prefix already bound to a different namespace name is rejected; binding it again to
		// the same name passes.
		if ((start.getNamespaces().getNamespaceName(prefix) != null) && !(start.getNamespaces().getNamespaceName(prefix).equals(name))) {
			definingContext = start.getNamespaces().getDefiningContext(prefix);
			// A defining context exists only for a prefix declared in the source; without one the
			// prefix is reported as pre-defined.
			if (definingContext != null) {
				throw (new ExecutionException(5, idStart, "namespace prefix '" + prefix + "' already defined at " + definingContext.getLocation() + "with namespace name '" + definingContext.getNamespaces().getNamespaceName(prefix) + "'."));
			} else {
				throw (new ExecutionException(5, idStart, "namespace prefix '" + prefix + "' already pre-defined with namespace name '" + start.getNamespaces().getNamespaceName(prefix) + "'."));
			}
		}
		
		NamespaceDeclaration decl = new NamespaceDeclaration(start, prefix, name, idStart);
		
		tokens.expect(15);
		tokens.advance();
		
		return (decl);
	}
	
	/**
	 * Parses a field definition: name, type and an optional default value.
	 */
	public FieldDefinition parseFieldDefinition ()
		throws ExecutionException
	{
		// Reads the field keyword, a variable-style name (token 51), token 71, a type name, an
		// optional default after token 74, and the terminator; the field is then registered in
		// both definitions and the current scope.
		ActionContext start = null;		
		start = tokens.current();
		tokens.expect(63);
		tokens.advance();
		
		// field name
		tokens.expect(51);
		ActionContext nameContext = tokens.current();
		QualifiedName name = null;
		try {
				name = new QualifiedName(start.getNamespaces(), tokens.current().getText());
		} catch (Exception e) {
				throw (new ExecutionException(5, nameContext, e.getMessage()));
		}
		tokens.advance();

		tokens.expect(71); 
		tokens.advance();

		// type
		tokens.expect(10);
		String typeName =  tokens.current().getText();
		int typeVal = UPLValue.getType(tokens.current().getText());
		// getType returns 1 for a type name it does not know, which this parser reports as an
		// unknown type everywhere a type is read.
		if (typeVal == 1) {
			throw new ExecutionException(5, tokens.current(), "Unkown type '"+typeName+"' specified."); 
		}
		tokens.advance();
		
		Prg dflt = null;
		
		// optional default value
		if (tokens.isNext(74)) {
				tokens.expect(74);
				tokens.advance();
				// The default is parsed with the flag false and by parseConditional, so it cannot
				// be a lambda or an assignment at its top level.
				flagStack.push(false);
				dflt = parseConditional();
				flagStack.pop();
		}
		
			
		tokens.expect(15);
		tokens.advance();
		
		FieldDefinition field = new FieldDefinition(start, nameContext, name, typeVal, dflt);
		definitions.addField(field);
		scope.defineField(field);
		
		return (field);
	}
	
	/**
	 * Reads an optional const marker (token 84), a name, a type other than Void, an optional
	 * storage mode after token 68, and an initial or default value that depends on the storage
	 * mode.
	 */
	public VariableDefinition parseVariableDefinition ()
		throws ExecutionException
	{
		ActionContext start = null;
		
		start = tokens.current();
		tokens.expect(73);
		tokens.advance();
		
		boolean constflag = false;
		if (tokens.isNext(84)) {
			tokens.advance();
			constflag = true;
		}

		// A variable without a storage clause is LOCAL.
		VariableDefinition.StorageType storageType = VariableDefinition.StorageType.LOCAL;

		tokens.expect(51);
		ActionContext nameContext = tokens.current();
		QualifiedName name = null;
		try {
			name = new QualifiedName(start.getNamespaces(), tokens.current().getText());
		} catch (Exception e) {
			throw (new ExecutionException(5, nameContext, e.getMessage()));
		}
		tokens.advance();

		// A name whose namespace is one of the predefined realm namespaces is rejected, while a
		// name with no namespace passes this check.
		if ((name.getNamespaceName() != null) && (Constants.kVarRealmNamespaceNames.contains(name.getNamespaceName()))) {
			throw new ExecutionException(5, nameContext, "Variable name '"+name.getName()+"': a variable may not be defined in one of the predefined upCast namespaces.");
		}

		tokens.expect(71);
		tokens.advance();

		tokens.expect(10);
		String typeName = tokens.current().getText();
		int typeVal = UPLValue.getType(tokens.current().getText());
		if (typeVal == 1) {
			throw new ExecutionException(5, tokens.current(), "Unkown type '"+typeName+"' specified.");
		}
		else if (typeVal == 0) {
			throw new ExecutionException(5, tokens.current(), "Type 'Void' not allowed.");
		}
		tokens.advance();


		// optional storage type
		String storageMode;
		if (tokens.isNext(68)) {
			tokens.advance();
			tokens.require(10, "Expected a storage type.");
			storageMode = tokens.current().getText();
			tokens.advance();
			try {
				// The mode is matched case-insensitively against the enum constants, so both local
				// and LOCAL give LOCAL; any other text throws IllegalArgumentException and becomes
				// a parse error.
				storageType = VariableDefinition.StorageType.valueOf(storageMode.toUpperCase());
			} catch (IllegalArgumentException e) {
				throw (new ExecutionException(5, tokens.current(), "unkown storage type '" + storageMode + "' for variable"));
			}
		}
		
				
		Prg initValue = null;
		// local variables take an initial value, all other storage types a default value
		if (storageType == VariableDefinition.StorageType.LOCAL) {
			// A LOCAL variable takes its value after token 52 and rejects token 74, while other
			// storage types do the opposite, and each wrong form gets a message that names the
			// right one.
			if (tokens.isNext(52)) {
				tokens.expect(52);
				tokens.advance();
				flagStack.push(false);
				initValue = parseExpression();
				flagStack.pop();
			} 
			else if (tokens.isNext(74)) {
				throw new ExecutionException(5, tokens.current(), "'default' not allowed for storage type 'local'. To set the initial value, use ':=' instead.");
			}

		}
		else {
			if (tokens.isNext(74)) {
				tokens.expect(74);
				tokens.advance();
				flagStack.push(false);
				initValue = parseExpression();
				flagStack.pop();
			} 
			else if (tokens.isNext(52)) {
				throw new ExecutionException(5, tokens.current(), "':=' not allowed for storage types other than 'local'. To set the default value, use 'default' instead.");
			}
		}
		
		
		tokens.expect(15);
		tokens.advance();

		
		
		// The variable is bound in scope only after its initializer has been parsed, so any name
		// used inside the initializer resolves only through bindings that already exist.
		VariableDefinition var = new VariableDefinition(start, nameContext, name, constflag, storageType, typeVal, initValue);
		recordNode(start, var);
		recordName(name, var);
		scope.defineVariable(var);
		return (var);
	}

	public EvalState parseFunctionDefinition ()
		throws ExecutionException
	{
		// This scope is entered before the parameters are read, so they are bound in it, and
		// parseBlock opens a further nested scope for the body's own variables.
		scope.enter();
		Vector parameters = new Vector();
		ActionContext start = null;
		
		start = tokens.current();
		tokens.expect(62);
		tokens.advance();
		
		tokens.expect(22);
		ActionContext nameContext = tokens.current();
		QualifiedName name = null;
		try {
				name = new QualifiedName(start.getNamespaces(), tokens.current().getText());
		} catch (Exception e) {
				throw (new ExecutionException(5, nameContext, e.getMessage()));
		}
		tokens.advance();

		// With no parameters the next token is already the closing token 18.
		if (!tokens.isNext(18)) {
			parameters = parseParameterList();
		}
		
		tokens.expect(18);
		tokens.advance();
		tokens.expect(71);
		tokens.advance();
		
		tokens.expect(10);
		String typeName =  tokens.current().getText();
		int typeVal = UPLValue.getType(tokens.current().getText());
		if (typeVal == 1) {
			throw new ExecutionException(5, tokens.current(), "Unkown type '"+typeName+"' specified."); 
		}
		tokens.advance();
		
		// Exactly one of the two function flags is set from the return type; parseBlock reads them
		// for every return in the body, including returns inside nested blocks.
		if (typeVal == 0) {
			this.inVoidFunction = true;
		}
		else {
			this.inFunction = true;
		}	
		
		EvalState function = new EvalState(start, nameContext, name, typeVal,parameters);
		// add the function to the Definitions table
		this.definitions.addFunction(function);
		
		tokens.expect(41);
		Statements2 bod = parseBlock();
		// A non-Void function whose block does not end with a return is rejected, reported at the
		// start of the definition.
		if (this.inFunction && !bod.endsWithReturn()) {
				throw new ExecutionException(5, start, "Function '" + name.getName () + "' not terminated with a return statement.");
		}		

		function.setBody(bod);
		
		// Both flags are cleared rather than restored, so a named function definition is not
		// expected to sit inside another function body.
		this.inFunction = false;
		this.inVoidFunction = false;
		scope.exit();
		return (function);
	}

	/**
	 * Declares an external function with no body: a name with a java: namespace, a parameter list
	 * and a return type, followed by a terminator.
	 */
	public EvalState parseJavaFunctionDefinition ()
		throws ExecutionException
	{
		scope.enter();
		Vector parameters = new Vector();
		ActionContext start = null;
		
		start = tokens.current();
		tokens.expect(61);
		tokens.advance();
		
		tokens.expect(22); 
		ActionContext nameContext = tokens.current();
		QualifiedName name = null;
		try {
			name = new QualifiedName(start.getNamespaces(), tokens.current().getText());
		} catch (Exception e) {
				throw (new ExecutionException(5, nameContext, e.getMessage()));
		}
		
		// The namespace name, not the local name, carries the Java location and must be present
		// and start with java:.
		String javaname = name.getNamespaceName();
		if (javaname == null) {
			throw (new ExecutionException(5, tokens.current(), "javafunction definitions must provide functionnames with a namespace prefix."));
		}
		
		if (!javaname.startsWith("java:")) {
			throw (new ExecutionException(5, tokens.current(), "javafunction definitions must provide functionnames with a namespace name starting with 'java:'."));
		}
		
		tokens.advance();

		if (!tokens.isNext(18)) {
			parameters = parseParameterList();
		}
		

		tokens.expect(18);
		tokens.advance();
		tokens.expect(71);
		tokens.advance();
		
		tokens.expect(10); 
		String typeName =  tokens.current().getText();
		int typeVal = UPLValue.getType(tokens.current().getText());
		if (typeVal == 1) {
			throw new ExecutionException(5, tokens.current(), "Unkown type '"+typeName+"' specified."); 
		}
		tokens.advance();
				
		EvalState function = new EvalState(start, nameContext, name, typeVal,parameters);
	
		// add the method to the Definitions table
		this.definitions.addFunction(function);
		
		// Strips the five-character java: prefix and turns slashes into dots; a namespace name
		// java:org/foo/Bar is stored as org.foo.Bar.
		function.setJavaName(javaname.substring(5).replace('/', '.'));
		
		tokens.expect(15);
		tokens.advance();
		// The scope entered at the start held only the parameter bindings, since there is no body.
		scope.exit();
		return (function);
	}
	
	/**
	 * Returns a flat Vector that alternates each parameter's QualifiedName and its Integer type
	 * code, so two parameters give four entries; each parameter is also bound in the current
	 * scope.
	 */
	public Vector parseParameterList ()
		throws ExecutionException
	{
		Vector itemlist = new Vector();

		boolean first = true;
		
		while (true) {
			if (first) {
				first = false;
			} 
			else {
				// Later iterations expect a separator token 29; the check at the bottom of the
				// loop has already ended the list if none follows.
				if (tokens.isNext(29)) {
					tokens.advance();
				} 
				else {
					break;
				}
			}
			
					
			tokens.expect(51);
			ActionContext nameContext = tokens.current();
			QualifiedName name = null;
			try {
					// Parameter names take their namespaces from their own token, not from the
					// start of the definition.
					name = new QualifiedName(tokens.current().getNamespaces(), tokens.current().getText());
			} catch (Exception e) {
					throw (new ExecutionException(5, nameContext, e.getMessage()));
			}
			// save parameter name
			itemlist.add (name);
			tokens.advance();

			tokens.expect(71);
			tokens.advance();

			tokens.expect(10);
			String typeName =  tokens.current().getText();
			int typeVal = UPLValue.getType(tokens.current().getText());
			if (typeVal == 1) {
				throw new ExecutionException(5, tokens.current(), "Unkown type '"+typeName+"' specified."); 
			}
			// A formal parameter of type Void is rejected, as is an unknown type.
			if (typeVal == 0) {
				throw new ExecutionException(5, tokens.current(), "Formal parameter may not be of type Void."); 
			}
			// save type to parameter list
			itemlist.add (new Integer(typeVal));
			tokens.advance();

			scope.defineParameter(nameContext, name, typeVal);

			if (!tokens.isNext(29)) {
				break;
			}
		}
		
		return (itemlist);
	}
	
	
	/**
	 * Reads rules into one group until parseRule returns false; only the first rule receives the
	 * labels passed in, and each later rule starts from an empty label list.
	 */
	public void parseRuleGroup (RuleSet group, Vector<String> labels, final int nestingLevel, final RuleBody parentBody)
		throws ExecutionException
	{
		boolean continueFlag = false;

		// Only level 0 allows top-level definitions, and they are read before every rule of that
		// level.
		if (nestingLevel == 0) {
			parseTopLevel();
		}
		continueFlag = parseRule(group, labels, nestingLevel, parentBody);
		
		while (continueFlag) {
			if (nestingLevel == 0) {
				parseTopLevel();
			}
			continueFlag = parseRule(group, new Vector<String>(), nestingLevel, parentBody);
		}
	}
	
	/**
	 * Returns false at the end of input on level 0 or after consuming the closing token 28 of a
	 * nested group; a mismatch between either token and the nesting level is an error.
	 */
	public boolean parseRule (RuleSet group, Vector<String> labels, final int nestingLevel, final RuleBody parentBody)
		throws ExecutionException
	{
		String prevLabel = null;
		if (tokens.isNext(32)) {
			if (nestingLevel > 0) {
				throw (new ExecutionException(5, tokens.current(), "Still in a rule group of level " + nestingLevel + " but no more contents found."));
			} 
			else {
				return (false);
			}
		}
		
		if (tokens.isNext(28)) {
			if (nestingLevel <= 0) {
				throw (new ExecutionException(5, tokens.current(), "No open nesting for a rule group."));
			} 
			else {
				tokens.advance();
				return (false);
			}
		}
		
		ActionContext labelContext = null;
				
		Vector<String> labelNames = new Vector<String>();
		// Each label is an identifier followed by token 50; several labels may precede one rule
		// body.
		while (tokens.isNext(10)) {
			labelContext = tokens.current();
			prevLabel = labelContext.getText();
			tokens.advance();

			tokens.expect(50);
			tokens.advance();
			// Labels must be unique across the whole program, not only within their group.
			if (this.labels.containsKey(prevLabel)) {
				ActionContext definer = this.labels.get(prevLabel);
				throw (new ExecutionException(5, labelContext, "Label '" + prevLabel + "' already defined at " + definer.getLocation() + "."));
			}
			
			this.labels.put(prevLabel, labelContext);
			labelNames.add(prevLabel);
		}

		RuleBody body = this.parseRuleBody(parentBody);
		
		// a block start followed by a condition or a label opens a nested rule group
		if (tokens.isNextOneOf(new int[] { 41, 27 }) |
			tokens.isNextOneOf(new int[] { 41, 10, 50 }))
		{
			// Consumes the opening token 41 of the nested group; parseBlock consumes it itself in
			// the other branch.
			tokens.advance();
			
			if (prevLabel != null) {
				// The rule's own labels are appended to the vector the caller passed, so the first
				// rule of the nested group carries these labels too.
				labels.addAll(labelNames);
			}
			
			// Rules of the nested group get this body as their parent body, and their closing
			// token 28 ends the recursive call.
			parseRuleGroup(group, labels, nestingLevel + 1, body);
		}
		else {	
			RuleNode node = new RuleNode();
			
			if (prevLabel != null) {
				labels.addAll(labelNames);
			}
			// The node keeps the very vector it was given, including any labels appended to it
			// above.
			node.setLabels(labels);
			Statements2 statements = parseBlock();
			node.setRuleBody(body);
			node.setStatements(statements);
			
			group.addRule(node);
		}
		
		return (true);
	}
	
	/**
	 * The body must begin with token 27; token 62, which starts a function definition elsewhere,
	 * is rejected here with its own message.
	 */
	public RuleBody parseRuleBody (final RuleBody parentBody)
		throws ExecutionException
	{
		RuleBody body = new RuleBody(parentBody);

		tokens.expectAny(new int[] { 27, 62 });
		
		switch (tokens.currentType()) {
		case 62:
			throw (new ExecutionException(5, tokens.current(), "No definitions are allowed inside a block."));
			
		default:
			// One or more declaration lists separated by token 29; the separator that ends one
			// pass is consumed at the top of the next pass.
			do {
				if (tokens.isNext(29)) {
					tokens.advance();
				}
				
				DeclarationList declarations = parseDeclarationList();
				body.add(declarations);
			
			} 
			while (tokens.isNext(29));
		}
		
		return (body);
	}

	public DeclarationList parseDeclarationList ()
		throws ExecutionException
	{
		DeclarationList decllist = new DeclarationList();

		// At least one declaration is required, and the list takes every 27-led declaration that
		// follows in a row.
		tokens.expect(27);
		
		while (tokens.isNext(27)) {
			NamedRule declaration = parseNamedDeclaration();
			decllist.add(declaration);
		}
		
		return (decllist);
	}
	
	public NamedRule parseNamedDeclaration ()
		throws ExecutionException
	{
		NamedRule namedRule;
		ValueRule valueRule;

		ActionContext start = tokens.current();
		tokens.expect(27);
		tokens.advance();
		
		namedRule = new NamedRule(start);

		// A declaration followed at once by token 40 gets a constant true value rule, tied to the
		// token 40 context.
		if (tokens.isNext(40)) {
			valueRule = new ValueRule(new ArgumentValue(tokens.current(), new UPLBool(true)));
		} 
		else {
			valueRule = parseValueRule();
		} 
		
		namedRule.setRule(valueRule);

		// Token 40 closes every named declaration, whether or not a value was given.
		tokens.expect(40);
		tokens.advance();
		
		return (namedRule);
	}
	
	public ValueRule parseValueRule ()
		throws ExecutionException
	{
		// Value rules are parsed with the flag false, like every other nested expression.
		flagStack.push(false);
		ValueRule rule = new ValueRule(parseExpression());
		flagStack.pop();
		return (rule);
	}
	
	public Prg parseExpression ()
		throws ExecutionException
	{
		// expression -> lambda | assignment
		if (tokens.isNext(85)) {
			return(this.parseLambda());
		}
		else {
			return(this.parseAssignment());
		}
	}
		
	/**
	 * Parses a lambda expression: either the name of a function or an anonymous
	 * function with parameter list, return type and body.
	 */
	public Prg parseLambda() throws ExecutionException
	{
		QualifiedName name = null;
		ActionContext start = null;
		ActionContext nameContext = null;
		
		// save old state variables
		boolean oldVoid   = this.inVoidFunction;
		boolean oldFunc   = this.inFunction;
		int     oldDepth  = this.callDepth; 
		
		this.inVoidFunction = false;
		this.inFunction     = false;
		this.callDepth      = 0;
		
		// lambda   -> lambda        paramlist returnType functionBody
		// lambda   -> lambda   ident
		tokens.expect(85);
		start = tokens.current();
		tokens.advance();
		
		LambdaExpr expression = null;
		// An identifier after the lambda token refers to an existing function by name; no
		// definition or body is parsed in this form.
		if (tokens.isNext(10)) {
			// lambda   -> lambda   ident
			nameContext = tokens.current();
			try {
				name = new QualifiedName(tokens.current().getNamespaces(), tokens.current().getText());
			} 
			catch (Exception e) {
				throw (new ExecutionException(5, nameContext, e.getMessage()));
			}
			tokens.advance();
			expression = new LambdaExpr(start,name);
		}
		else if (tokens.isNext(25)) {
			// lambda   -> lambda        paramlist returntype functionBody
			// enter a nested scope, leave it only after the complete function is parsed
			this.scopeStack.push(this.scope);
			Scope old = this.scope;
			// The lambda's scope is built from the enclosing one, which stays on the stack until
			// the whole lambda has been parsed.
			this.scope = new Scope(old);
			this.scope.enter();
			
			tokens.advance();
			
			Vector parameters = new Vector();
	
			// paramslist
			if (!tokens.isNext(18)) {
				parameters = this.parseParameterList();
			}
			
			tokens.expect(18);
			tokens.advance();
			
			// returnType
			tokens.expect(71);
			tokens.advance();
			// A return type is required; a non-identifier after token 71 is an error.
			if (tokens.isNext(10)) {
				String typeName =  tokens.current().getText();
				int typeVal = UPLValue.getType(tokens.current().getText());
				if (typeVal == 1) {
					throw new ExecutionException(5, tokens.current(), "Unkown type '"+typeName+"' specified."); 
				}
				tokens.advance();
				
				if (typeVal == 0) {
					this.inVoidFunction = true;
				}
				else {
					this.inFunction = true;
				}	
	
				// the anonymous function is registered under a generated name
				name = new QualifiedName("__lambdaFunction_"+(++this.lambdaCount)+"__");
				EvalState func = new EvalState(start, start, name, typeVal, parameters);
				this.definitions.addFunction(func);
				
				tokens.expect(41);
				ActionContext bodyStart = tokens.current();
				Statements2 bod = parseBlock();
				// As for named functions, a non-Void lambda body must end with a return, but the
				// error points at the opening of the body.
				if (this.inFunction && !bod.endsWithReturn()) {
					throw new ExecutionException(5, bodyStart, "Lambda Expression not terminated with a return statement.");
				}
				func.setBody(bod);
				
				this.inFunction = false;
				this.inVoidFunction = false;
				
			}
			else  {
				throw (new ExecutionException(5, tokens.current(), "Expected a return type."));
			}
			
			// we have parsed the complete lambda expression
			// leave this nested scope
			this.scope.exit();
			this.scope = this.scopeStack.pop();
			
			expression = new LambdaExpr(start, name);
		}
		else {
			throw (new ExecutionException(5, tokens.current(), "Either a method name or lambda parameters expected."));
		}
		// restore variables
		this.inVoidFunction = oldVoid;
		this.inFunction     = oldFunc;
		this.callDepth      = oldDepth;
		return expression;
	}

	
	/**
	 * Parses an assignment to a variable, which must be resolvable in the current
	 * scope, or else a conditional expression.
	 */
	public Prg parseAssignment ()
		throws ExecutionException
	{
		Prg prg;
				
		if (tokens.isNextOneOf(new int[] { 51, 52 })) 
		{
			tokens.expect(51);
			QualifiedName name = null;
			ActionContext nameContext = tokens.current();
			try {
				name = new QualifiedName(tokens.current().getNamespaces(), tokens.current().getText());
			} 
			catch (Exception e) {
				throw (new ExecutionException(5, nameContext, e.getMessage()));
			}

			Binding variableBinding = scope.lookup(name);
			if (variableBinding == null) {
	  			throw (new ExecutionException(5, tokens.current(), "The referenced variable '" + name + "' does not exist."));
			}
			tokens.advance();
			
			ActionContext assignmentStart = tokens.current();
			tokens.expect(52);
			tokens.advance();
			
			
			flagStack.push(false);
			// The right-hand side goes back through parseExpression, so assignments chain to the
			// right: a := b := 1 parses as a := (b := 1), and the right side may also be a lambda.
			Prg rhs = parseExpression();
			flagStack.pop();
			
			AssignmentStatement assignment = new AssignmentStatement(variableBinding, rhs, nameContext);
			prg = assignment;
			
			recordNode(nameContext, assignment);
			recordName(name, assignment);
			
			
		}
		else if (tokens.isNextOneOf(new int[] { 10, 52 })) {
			// An identifier followed by the assignment token is rejected, and the cursor is moved
			// first so that the error points at the assignment token.
			tokens.advance();
			throw new ExecutionException(5, tokens.current(), "You may not assign a value to an Id."); 
		}
		else {
			prg = parseConditional();
		}
		return (prg);
	}
	
	/**
	 * Parses a conditional expression: condition, then-expression and else-expression.
	 */
	public Prg parseConditional ()
		throws ExecutionException
	{
		Prg result = null;
		Prg lhs = null;		
		Prg rhs = null;
		Prg mhs = null;
		
		lhs = parseLogicalOr();
		
		if (tokens.isNext(86)) {
			ActionContext condition = tokens.current();
			tokens.advance();
			mhs = parseExpression();
			
			tokens.expect(50);
			tokens.advance();
			rhs = parseConditional();
			
			result = new ConditionalExpression(condition, lhs, mhs, rhs);
		}
		else {
			result = lhs;
		}
		
		return (result);
	}
	
	public Prg parseLogicalOr ()
		throws ExecutionException
	{
		Prg lhs = null;
		Prg rhs = null;
		
		LogicalOrOperation or = null;
		lhs = parseLogicalAnd();
		// Each pass wraps the tree built so far as the left operand, so a 17 b 17 c becomes (a 17
		// b) 17 c; with no token 17 the operand is returned unchanged.
		while (tokens.matchesOneOf(new int[] { 17 })) 
		{
			ActionContext op = tokens.current();
			switch (tokens.currentType()) {
				case 17:
					tokens.advance();
					rhs = parseLogicalAnd();
					or = new LogicalOrOperation(op, 1, lhs, rhs);
					this.recordNode(op, or);
					
					break;
			} 

			// or result
			lhs = or;
			
		}

		return (lhs);
	}
	
	public Prg parseLogicalAnd ()
		throws ExecutionException
	{
		Prg lhs = null;
		Prg rhs = null;
		
		LogicalAndOperation and = null;
		lhs = parseBitwiseOr();
		// Same left-folding loop as the logical-or level, one precedence step tighter, with token
		// 39 and no operation code.
		while (tokens.matchesOneOf(new int[] { 39 })) 
		{
			ActionContext op = tokens.current();
			switch (tokens.currentType()) {
				case 39:
					tokens.advance();
					rhs = parseBitwiseOr();
					and = new LogicalAndOperation(op, lhs, rhs);
					this.recordNode(op, and);
					
					break;
			} 

			// and result
			lhs = and;
			
		}

		return (lhs);
	}
	
	public Prg parseBitwiseOr ()
		throws ExecutionException
	{
		Prg lhs = null;
		Prg rhs = null;
		
		BitwiseOrOperation bitwiseOR = null;
		lhs = parseEquality(); 
		// Token 13 binds tighter than the logical operators and looser than equality, and it folds
		// to the left.
		while (tokens.matchesOneOf(new int[] { 13 })) 
		{
			ActionContext op = tokens.current();
			switch (tokens.currentType()) {
				case 13:
					tokens.advance();
					rhs = parseEquality();
					
					bitwiseOR = new BitwiseOrOperation(op, 1, lhs, rhs);
					this.recordNode(op, bitwiseOR);
					
					break;
			} 

			lhs = bitwiseOR;
			
		}

		return (lhs);
	}
	
	
	public Prg parseEquality()
		throws ExecutionException
	{
		Prg lhs = null;
		Prg rhs = null;
		
		BinaryOperation binaryComparison = null;
		lhs =	parseRelational(); 
		// Token 37 gives code 2 and token 43 code 3; both sit on one level and fold to the left.
		while (tokens.matchesOneOf(new int[] { 37, 43 })) 
		{
			ActionContext op = tokens.current();
			switch (tokens.currentType()) {
				case 37:
					tokens.advance();
					rhs = parseRelational();
					
					binaryComparison = new BinaryOperation(op, 2, lhs, rhs);
					this.recordNode(op, binaryComparison);
					break;
	
				case 43:
					tokens.advance();
					rhs = parseRelational();
					
					binaryComparison = new BinaryOperation(op, 3, lhs, rhs);
					this.recordNode(op, binaryComparison);
				
					break;
			}
			
			if (flagStack.peek()) {
			}
			lhs = binaryComparison;
			
		}
		
		return (lhs);
	}
	
	public Prg parseRelational()
		throws ExecutionException
	{
		Prg lhs = null;
		Prg rhs = null;
		
		BinaryOperation binaryComparison = null;
		lhs =	parseBitwiseShift(); 
		// Tokens 14, 26, 30 and 38 give codes 4 to 7; because this level is below equality, a 14 b
		// 37 c groups as (a 14 b) 37 c.
		while (tokens.matchesOneOf(new int[] { 14, 26, 30, 38 })) 
		{
			ActionContext op = tokens.current();
			switch (tokens.currentType()) {
				case 14:
					tokens.advance();
					rhs = parseBitwiseShift();
					
					binaryComparison = new BinaryOperation(op, 4, lhs, rhs);
					this.recordNode(op, binaryComparison);
				
					break;
	
				case 26:
					tokens.advance();
					rhs = parseBitwiseShift();
					
					binaryComparison = new BinaryOperation(op, 5, lhs, rhs);
					this.recordNode(op, binaryComparison);
				
					break;
	
				case 30:
					tokens.advance();
					rhs = parseBitwiseShift();
					
					binaryComparison = new BinaryOperation(op, 6, lhs, rhs);
					this.recordNode(op, binaryComparison);
				
					break;
	
				case 38:
					tokens.advance();
					rhs = parseBitwiseShift();
					
					binaryComparison = new BinaryOperation(op, 7, lhs, rhs);
					this.recordNode(op, binaryComparison);
				
					break;
	
			}
			
			lhs = binaryComparison;
		}
		
		return (lhs); 
	}
	
	public Prg parseBitwiseShift()
		throws ExecutionException
	{
		Prg lhs = null;
		Prg rhs = null;
		
		AdditiveExpr2 additive2 = null;
		lhs = parseAdditive(); 
		// Tokens 16 and 35 build AdditiveExpr2 with codes 1 and 2; the same two tokens also act as
		// prefix operators in parseUnary when they start an operand.
		while (tokens.matchesOneOf(new int[] { 16, 35 })) 
		{
			ActionContext op = tokens.current();
			switch (tokens.currentType()) {
				case 16:
					tokens.advance();
					rhs = parseAdditive();
					
					additive2 = new AdditiveExpr2(op, 1, lhs, rhs);
					this.recordNode(op, additive2);
					break;
	
				case 35:
					tokens.advance();
					rhs = parseAdditive();
					
					additive2 = new AdditiveExpr2(op, 2, lhs, rhs);
					this.recordNode(op, additive2);
					
					break;
			}
			
			lhs = additive2;
		}
		
		return (lhs);
	}


	public Prg parseAdditive()
		throws ExecutionException
	{
		Prg lhs = null;
		Prg rhs = null;
		
		ComparisonOperation comparison = null;
		lhs =	parseMultiplicative();
		
		// Tokens 11, 33 and 12 build ComparisonOperation with codes 1 to 3, binding tighter than
		// the level above.
		while (tokens.matchesOneOf(new int[] { 11, 33, 12 })) 
		{
			ActionContext op = tokens.current();
			switch (tokens.currentType()) {
				case 11:
					tokens.advance();
					rhs = parseMultiplicative();
					
					comparison = new ComparisonOperation(op, 1, lhs, rhs);
					this.recordNode(op, comparison);
					break;
	
				case 33:
					tokens.advance();
					rhs = parseMultiplicative();
					
					comparison = new ComparisonOperation(op, 2, lhs, rhs);
					this.recordNode(op, comparison);
					
					break;
				
				case 12:
					tokens.advance();
					rhs = parseMultiplicative();
					
					comparison = new ComparisonOperation(op, 3, lhs, rhs);
					this.recordNode(op, comparison);
					
					break;
			}
			
			lhs = comparison;
		}
		
		return (lhs);
	}
	
	public Prg parseMultiplicative ()
		throws ExecutionException
	{
		Prg multiplicative = null;
		
		multiplicative = parseTypeCheck();

		// Postfix token 80 and a type name wrap the operand in a TypeConversion; repeats nest
		// outward, so x 80 A 80 B converts to A and then to B.
		while (tokens.isNext(80)) {
			ActionContext op = tokens.advance();

			tokens.expect(10);
			String typeName =  tokens.current().getText();
			int typeVal = UPLValue.getType(tokens.current().getText());
			if (typeVal == 1) {
				throw new ExecutionException(5, tokens.current(), "Unkown type '"+typeName+"' specified."); 
			}
			tokens.advance();

			multiplicative = new TypeConversion(op, multiplicative, typeVal);			
			this.recordNode(op, multiplicative);	
		} 
		
		return (multiplicative);
	}

	/**
	 * Parses a chain of type-check postfix operations.
	 */
	public Prg parseTypeCheck()
		throws ExecutionException
	{
		Prg child = null;
		
		child = this.parseConversion();

		// Postfix token 81 binds tighter than token 80 and wraps its operand in a PostfixOperation
		// holding the type code.
		while (tokens.isNext(81)) {
			ActionContext op = tokens.advance();

			tokens.expect(10);
			String typeName =  tokens.current().getText();
			int typeVal = UPLValue.getType(tokens.current().getText());
			if (typeVal == 1) {
				throw new ExecutionException(5, tokens.current(), "Unkown type '"+typeName+"' specified."); 
			}
			tokens.advance();
			
			child = new PostfixOperation(op, child, typeVal);
			this.recordNode(op, child);
		} 

		return (child);
	}
	
	
	/**
	 * Parses a chain of typed postfix operations on a unary expression.
	 */
	public Prg parseConversion()
		throws ExecutionException 
	{
		Prg result = null;

		result = this.parseUnary();

		// Token 82 is the tightest of the three postfix type operators; x 82 A 81 B 80 C becomes
		// TypeConversion(PostfixOperation(PostfixOperation2(x, A), B), C).
		while (tokens.isNext(82)) {
			ActionContext op = tokens.advance();

			tokens.expect(10);
			String typeName =  tokens.current().getText();
			int typeVal = UPLValue.getType(tokens.current().getText());
			if (typeVal == 1) {
				throw new ExecutionException(5, tokens.current(), "Unkown type '"+typeName+"' specified."); 
			}
			tokens.advance();
			
			result = new PostfixOperation2(op, result, typeVal);			
			this.recordNode(op, result);	
		}
		
		return (result);
	}
		
	public Prg parseUnary()
		throws ExecutionException
	{
		Prg prg = null;
		Prg expr = null;
		ActionContext operation = null;
		ActionContext operandStart = null;
		// The token at entry is passed to every UnaryOperation as its first context, next to the
		// operator token itself.
		ActionContext currentOperation = tokens.current();
		
		switch(tokens.currentType()) {
		case 53:
			operation = tokens.current();
			tokens.advance();
			operandStart = tokens.current();
			// The operand is parsed by recursion, so prefixes stack, but the pre++ form accepts
			// only a bare variable reference as operand.
			expr = parseUnary();
			if (!(expr instanceof VariableReference)) {
				throw new ExecutionException(5, operandStart, "Invalid argument to operation pre++.");
			}
			prg = new UnaryOperation(currentOperation, operation, 3, expr);
			this.recordNode(operation, prg);
			
			break;
			
		case 54: 
			operation = tokens.current();
			tokens.advance();
			operandStart = tokens.current();
			expr = parseUnary();
			if (!(expr instanceof VariableReference)) {
				throw new ExecutionException(5, operandStart, "Invalid argument to operation pre--.");
			}
			prg = new UnaryOperation(currentOperation, operation, 4, expr);
			this.recordNode(operation, prg);
				
			break;
	
		// Tokens 35, 20 and 16 give codes 1, 2 and 0 and accept any unary operand, so they can be
		// stacked freely.
		case 35:
			operation = tokens.current();
			tokens.advance();
			expr = parseUnary();
			prg = new UnaryOperation(currentOperation, operation, 1, expr);
			this.recordNode(operation, prg);
				
			break;
					
		case 20:
			operation = tokens.current();
			tokens.advance();
			expr = parseUnary();
			prg = new UnaryOperation(currentOperation, operation, 2, expr);
			this.recordNode(operation, prg);
			
			break;
			
		case 16:
			operation = tokens.current();
			tokens.advance();
			expr = parseUnary();
			prg = new UnaryOperation(currentOperation, operation, 0, expr);
			this.recordNode(operation, prg);
			
			break;
					
		default:
			prg = parsePrimary();
			break;
		}
		
		// At most one postfix 53 or 54 is taken; it applies only to a bare variable reference, so
		// an operand that already carries a prefix 53 is rejected.
		if (tokens.matchesOneOf(new int[] { 53, 54 })) {
			operation = tokens.current();
			
			switch (tokens.currentType()) {
			case 53:
				tokens.advance();
				if (!(prg instanceof VariableReference)) {
					throw new ExecutionException(5, operation, "Invalid argument to operation post++.");
				}
				prg = new UnaryOperation(currentOperation, operation, 5, prg);
				this.recordNode(operation, prg);
					
				break;
			case 54:
				tokens.advance();
				if (!(prg instanceof VariableReference)) {
					throw new ExecutionException(5, operation, "Invalid argument to operation post--.");
				}

				prg = new UnaryOperation(currentOperation, operation, 6, prg);
				this.recordNode(operation, prg);
				
				break;
			}
		}
		return (prg);
	}
		
	/**
	 * Parses primary expressions: literals, ids, references, function calls,
	 * lists, parenthesized expressions, blocks and control statements.
	 * 
	 * @return the parsed Primary Expression
	 * @throws ExecutionException If a parse error occurs
	 */
	public Prg parsePrimary()
		throws ExecutionException
	{
		Prg prg = null;
		ActionContext start = null;
		ActionContext nameContext = null;
		String content = tokens.current().getText();
		QualifiedName name = null;
		
		start = tokens.current();

		switch (tokens.currentType()) {
		case 10:
			nameContext = tokens.current();
			try {
					name = new QualifiedName(tokens.current().getNamespaces(), tokens.current().getText());
			} catch (Exception e) {
					throw (new ExecutionException(5, nameContext, e.getMessage()));
			}
			
			// A bare identifier becomes an id value; it is not looked up in scope, unlike a
			// variable token 51.
			prg = new ArgumentValue(start, new UPLId(name));
			this.recordNode(start, prg);
			tokens.advance();
			break;
			
		case 19:
			nameContext = tokens.current();
			try {
					name = new QualifiedName(tokens.current().getNamespaces(), tokens.current().getText());
			} catch (Exception e) {
					throw (new ExecutionException(5, nameContext, e.getMessage()));
			}
			
			prg = new NameReference(name, start);
			this.recordNode(start, prg);
			tokens.advance();
			break;

		case 21:
			// Color text is validated when it is parsed, and an invalid color is reported at its
			// token.
			UPLColor color = new UPLColor(content);
			if (!color.isOk()) {
				throw (new ExecutionException(5, tokens.current(), "Invalid color '" + content + "'."));
			}
			
			prg = new ArgumentValue(start, color);
			this.recordNode(start, prg);
			tokens.advance();
			break;

		case 22:
			prg = parseFunctionCall();
			break;

		case 31:
			UPLNumeric numeric = new UPLNumeric();			
			try {
				// Token 31 text goes through setValue, whose UPLValueException becomes a parse
				// error; token 42 text is passed straight to the constructor.
				numeric.setValue(content);			
			} 
			catch (UPLValueException e) {
				throw (new ExecutionException(5, tokens.current(), e.toString()));
			}
			
			prg = new ArgumentValue(start, numeric);
			this.recordNode(start, prg);
			tokens.advance();
			break;

		case 42:
			prg = new ArgumentValue(start, new UPLNumeric(content));
			this.recordNode(start, prg);
			tokens.advance();
			break;

		case 23:
			prg = new ArgumentValue(start, new UPLBool (true));
			this.recordNode(start, prg);
			tokens.advance();
			break;

		case 24:
			prg = new ArgumentValue(start, new UPLString (content));
			this.recordNode(start, prg);
			tokens.advance();
			break;

		case 34:
			prg = new ArgumentValue(start, new UPLBool (false));
			this.recordNode(start, prg);
			tokens.advance();
			break;
		
		case 44:
			prg = new ArgumentValue(start, new UPLNull("null literal"));
			this.recordNode(start, prg);
			tokens.advance();
			break;
		
		case 79:
			throw (new ExecutionException(5, start, "Literal 'void' may not be used."));

		case 45:
			// Control statements are expressions here, but every one of them is rejected inside
			// function call arguments.
			this.checkNotInFunctionCall("if");
			prg = this.parseIf();
			break;
		
		case 48:
			this.checkNotInFunctionCall("do-while");
			prg = this.parseDoWhile();
			break;

		case 49:
			this.checkNotInFunctionCall("while");
			prg = this.parseWhile();
			break;

		case 51:
			nameContext = tokens.current();
			try {
					name = new QualifiedName(tokens.current().getNamespaces(), tokens.current().getText());
			} catch (Exception e) {
					throw (new ExecutionException(5, nameContext, e.getMessage()));
			}
			
			// A variable reference must resolve in the current scope chain at parse time, and the
			// resolved binding is stored in the node.
			Binding variableBinding = scope.lookup(name);
			if (variableBinding == null) {
				throw (new ExecutionException(5, tokens.current(), "The referenced variable '" + name + "' does not exist."));
			}
			prg = new VariableReference(variableBinding, tokens.current());
			this.recordNode(start, prg);
			this.recordName(name, prg);
			tokens.advance();
			break;

		case 55:
			this.checkNotInFunctionCall("for");
			prg =	this.parseFor();
			break;

		case 67:
			this.checkNotInFunctionCall("for-each");
			prg =	this.parseForEach();
			break;
		
		case 75:
			this.checkNotInFunctionCall("try-catch");
			prg =	this.parseTryCatch();
			break;
							
		case 62:
			throw new ExecutionException(5, tokens.current(), "No definitions are allowed at this point."); 
		
		case 25:
			tokens.advance();
	
			// Parentheses contain a full parseExpression, so an assignment or a lambda is allowed
			// in them.
			prg = parseExpression();
			tokens.expect(18);
			tokens.advance();
			break;
			
		case 83:
			this.checkNotInFunctionCall("block");
			tokens.advance();
			// A block used as an expression is wrapped in a BlockExpression, which parseBlock does
			// not require a terminator after.
			prg = new BlockExpression(parseBlock());
			break;

		case 41:
			tokens.advance();
			
			Arguments listEntries = null;
			// Check for empty list
			if (tokens.isNext(28)) {
					listEntries = new Arguments();
			}
			else if (tokens.isNextOneOf(new int[] { 29, 28 })) {
				listEntries = new Arguments();
				tokens.advance();
			}
			else {
					listEntries = parseListEntries();
			}			
			
			// The list node is not added to the reference index, while its entries are recorded by
			// their own parsers.
			UPLList list = new UPLList(listEntries, true);
			prg = new ArgumentValue(start, list);
			tokens.require(28, "Expected either a COMMA to separate List entries or a RCBRACE to terminate the List."); 
			tokens.advance();
			break;

		default:
			// The message lists the accepted kinds of expression and quotes the token that was
			// found instead.
			String message = "";
			message += " Got '" + tokens.current () + "'.";
			message += " One of the following expressions is expected:";
			message += " true, false";

			message += ", a string (enclosed in single or double quotation marks)";
			message += ", a number";
			message += ", a length (e.g. 10tw, 10px, 10cm, 10mm, 10in, 10pt, 10pc)";
			message += ", a color (e.g. #ff0000 or #f00)";
			message += ", a reference to an attribute (e.g. @font-size)";
			message += ", an id (e.g. red)";
			message += ", a parenthesized expression (e.g. (@font-size = 12pt) )";
			message += ", a list expression (e.g. {'hello','world'} )";
			message += ", a function call (e.g. name() )";
			message += ".";

			throw (new ExecutionException(5, tokens.current (), message));
		}
		
		return (prg);
	}
	
	public Prg parseTryCatch()
		throws ExecutionException
	{
		Statements2 tryBlock = null;
		Statements2 catchBlock = null;
		Statements2 finallyBlock = null;
		
		QualifiedName name;
		// Set true before the loop and cleared by the first catch clause, so it is still true only
		// when no catch clause followed the try block.
		boolean catchFound = true;
		ActionContext start = null;
		
		
		// try 
		start = tokens.current();
		tokens.expect(75);
		tokens.advance();
		
		TryCatchStatement tryCatch = new TryCatchStatement(start);
		
		// block
		tryBlock = parseBlock();
		tryCatch.setBody(tryBlock);
		
		// at least one catch block is required
		while (tokens.isNext(76)) { 
			catchFound = false;
			ActionContext currentToken = tokens.current();
			tokens.expect(76);
			tokens.advance();

			// A catch clause is token 76, token 25, a variable token, token 71, an exception type
			// name and token 18, followed by a block.
			tokens.expect(25);
			tokens.advance();
			
			ActionContext nameContext = tokens.current();
			tokens.expect(51);
			try {
				name = new QualifiedName(tokens.current().getNamespaces(), tokens.current().getText());
			} 
			catch (Exception e) {
				throw (new ExecutionException(5, nameContext, e.getMessage()));
			}
			
			tokens.advance();
			tokens.expect(71);
			tokens.advance();
							
			tokens.expect(10);
			String typeName =  tokens.current().getText();
			// Exception types come from EvaluationException's own table, not from the value types;
			// an unknown name is rejected.
			int typeVal = EvaluationException.getExceptionTypeNumber(typeName);
			if (typeVal == EvaluationException.kEXCEPTION_UNKNOWN) {
				throw new ExecutionException(5, tokens.current(), "Unkown Exception '"+typeName+"' specified."); 
			}
			tokens.advance();

			tokens.expect(18);
			tokens.advance();
			
			// The catch variable is bound in a scope of its own around the catch block, so it is
			// not visible after the clause.
			this.scope.enter();
			this.scope.defineName(nameContext, name);
            
			// execution block
			catchBlock = parseBlock();
			this.scope.exit();
      
			// add catch-block
			tryCatch.addCatch(catchBlock, name, typeVal);
		}
				
		if (catchFound) {
			throw (new ExecutionException(5, tokens.current(), "At least one catch-block for try expected."));		
		}
					
		// finally block is optional
		if (tokens.isNext(77)) {
			ActionContext currentToken = tokens.current();
			tokens.expect(77);
			tokens.advance();

			finallyBlock = parseBlock();
			tryCatch.setFinally(finallyBlock);
		}
		
		recordNode(start, tryCatch);
		return (tryCatch);
	}
	
	/**
	 * Parses an if statement with optional else-if blocks and an optional else block.
	 */
	public Prg parseIf ()
		throws ExecutionException
	{
		Prg conditionExpr = null;
		Statements2 ifBlock = null;
		Statements2 elseBlock = null;
		
		ActionContext start = null;
		
		start = tokens.current();
		tokens.expect(45);
		tokens.advance();
				
		IfStatement ifStatement = new IfStatement(start);
		
		tokens.expect(25);
		tokens.advance();
				
		// Each condition is parsed with the flag false, and the same is done for every else-if
		// condition.
		flagStack.push(false);
		conditionExpr = parseExpression();
		flagStack.pop();
		
		ifStatement.setCondition(conditionExpr);
		
		tokens.expect(18);
		tokens.advance();
								
		ifBlock = parseBlock();
		ifStatement.setThen(ifBlock);
			
		// this entry is optional and might be empty
		while (tokens.isNext(66) ||
			  tokens.isNextOneOf(new int[]{ 47, 45 })) { 

			if (tokens.isNext(66)) { 
				ActionContext currentToken = tokens.current();
				tokens.expect(66);

				tokens.advance();	
			}	
			else {
				ActionContext currentToken = tokens.current();
				tokens.expect(47);

				tokens.advance();	

				currentToken = tokens.current();
				tokens.expect(45);

				tokens.advance();	
			}

			tokens.expect(25);
			tokens.advance();

			flagStack.push(false);
			conditionExpr = parseExpression();
			flagStack.pop();
			
			tokens.expect(18);
			tokens.advance();

			ifBlock = parseBlock();
			ifStatement.addElseIf(conditionExpr, ifBlock);
		}
				
		// else can be optional
		if (tokens.isNext(47)) { 
			ActionContext currentToken = tokens.current();
			tokens.expect(47);
			tokens.advance();

			elseBlock = parseBlock();
			ifStatement.setElse(elseBlock);
		}
		else {	
			// The else part is set to null on purpose when it is missing.
			ifStatement.setElse(null);
		}
		
		recordNode(start, ifStatement);
		return (ifStatement);
	}
	
	/**
	 * Parses a for loop: init, condition and update expressions followed by a block.
	 */
	public Prg parseFor ()
		throws ExecutionException
	{
		Prg tmp = null;
		Statements2 forBlock = null;
		ActionContext start = null;
		
		start = tokens.current();
		tokens.expect(55);
		tokens.advance();
		
		ForStatement forStatement = new ForStatement(start);

		tokens.expect(25);
		tokens.advance();
		
		// Init and update are ordinary expressions parsed without a flag push, so the loop
		// variable must already be defined, because an assignment needs an existing binding.
		tmp = parseExpression();
		forStatement.setInit(tmp);
		
		tokens.expect(15);
		tokens.advance();
		flagStack.push(false);
		tmp = parseExpression();
		flagStack.pop();
		forStatement.setCondition(tmp);
		
		tokens.expect(15);
		tokens.advance();

		tmp = parseExpression();
		forStatement.setUpdate(tmp);

		tokens.expect(18);
		tokens.advance();
			
		// Only the body counts as a loop for break and continue; the header is parsed before the
		// depths are raised.
		breakDepth++;
		continueDepth++;
		
		// execution block
		forBlock = parseBlock();

		breakDepth--;
		continueDepth--;
		
		forStatement.setBody(forBlock);

		recordNode(start, forStatement);
		return (forStatement);
	}

	/**
	 * Parses a for-each loop over the value of an expression.
	 */
	public Prg parseForEach() throws ExecutionException
	{
		ActionContext start = null;
		QualifiedName loopVariable;
		Prg iterable = null;
		Statements2 body = null;
		
		start = tokens.current();
		tokens.expect(67);
		tokens.advance();
		
		tokens.expect(25);
		tokens.advance();
		
		ActionContext nameContext = tokens.current();
		tokens.expect(51);
		try {
			loopVariable = new QualifiedName(tokens.current().getNamespaces(), tokens.current().getText());
		} 
		catch (Exception e) {
			throw (new ExecutionException(5, nameContext, e.getMessage()));
		}
		tokens.advance();
		
		// Token 68 separates the loop variable from the iterated expression; it is the same token
		// that introduces a storage mode in variable definitions.
		tokens.expect(68);
		tokens.advance();

		// The iterated expression is parsed before the loop variable is bound, so it cannot see
		// the loop variable.
		iterable = parseExpression();
				
		tokens.expect(18);
		tokens.advance();
		
		breakDepth++;
		continueDepth++;
		
		// The loop variable lives in a scope around the body only, with no type, since it is bound
		// by defineName.
		this.scope.enter();
		this.scope.defineName(nameContext, loopVariable);
		body = parseBlock();
		this.scope.exit();

		breakDepth--;
		continueDepth--;

		ForEachStatement statement = new ForEachStatement(start, nameContext, loopVariable, iterable, body);
		recordNode(start, statement);
		
		return (statement);
	}
	
	/**
	 * Parses a while loop: condition followed by a block.
	 */
	public Prg parseWhile()
		throws ExecutionException
	{
		Statements2 whileBlock = null;
		Prg conditionExpr = null;
		
		ActionContext start = null;
		
		start = tokens.current();
		tokens.expect(49);
		tokens.advance();
		
		WhileStatement whileStatement = new WhileStatement(start);
				
		tokens.expect(25);
		tokens.advance();
		
		// The condition comes first and is parsed with the flag false, and only the following
		// block raises the loop depths.
		flagStack.push(false);
		conditionExpr = parseExpression();
		flagStack.pop();
		whileStatement.setCondition(conditionExpr);
		
		tokens.expect(18);
		tokens.advance();
			
		breakDepth++;
		continueDepth++;
		
		whileBlock = parseBlock();
	
		breakDepth--;
		continueDepth--;
		
		whileStatement.setBody(whileBlock);
		
		recordNode(start, whileStatement);
		return (whileStatement);
	}	

	/**
	 * Parses a do-while loop: block followed by the condition.
	 */
	public Prg parseDoWhile()
		throws ExecutionException
	{
		Prg mhs = null;
		Statements2 doBlock = null;
		
		ActionContext start = null;
		
		start = tokens.current();
		tokens.expect(48);
		tokens.advance();
		
		DoWhileStatement dowhileStatement = new DoWhileStatement(start);
		
		// Break and continue are allowed in the block but not in the trailing condition, which is
		// parsed after the depths are lowered.
		breakDepth++;
		continueDepth++;
		
		// execution block
		doBlock = parseBlock();
		dowhileStatement.setBody(doBlock);

		breakDepth--;
		continueDepth--;
		
		// The closing condition uses the same token 49 as a while loop.
		tokens.expect(49);
		tokens.advance();
		
		tokens.expect(25);
		tokens.advance();
		
		flagStack.push(false);
		mhs = parseExpression();
		flagStack.pop();
		dowhileStatement.setCondition(mhs);
		
		tokens.expect(18);
		tokens.advance();
			
		recordNode(start, dowhileStatement);
		return (dowhileStatement);
	}	
	
	/**
	 * Parses a function call with its argument list.
	 */
	public BuiltinFunction parseFunctionCall ()
		throws ExecutionException
	{
		QualifiedName name;
		
		// when entering a function call, the depth of the call
		// is increased.
		this.callDepth ++;
		tokens.expect(22);
		ActionContext nameContext = tokens.current();
		try {
			name = new QualifiedName(tokens.current().getNamespaces(), tokens.current().getText());
		} 
		catch (Exception e) {
			throw (new ExecutionException(5, nameContext, e.getMessage()));
		}
		
		tokens.advance();		
		
		Arguments arguments = null;
		
		// no parameter ?
		if (tokens.isNext(18)) {
			arguments = new Arguments();
		}
		else  {
			flagStack.push(false);
			arguments = parseArgumentList();
			flagStack.pop();
		}
		
		// Each call gets the definitions table and joins functionCalls; whether its name and
		// argument count exist is checked only at the end of buildProgram.
		BuiltinFunction function = new BuiltinFunction(name, nameContext, arguments, definitions);
		functionCalls.add(function);
		
		tokens.expect(18);
		tokens.advance();
						
		// exit function call; depth is one above current depth.
		this.callDepth --;
		recordNode(nameContext, function);
		return (function);
	}
	
	public Arguments parseArgumentList()
		throws ExecutionException
	{
		Arguments arguments = new Arguments();
		Prg expression = null;
		
		expression = parseArgument();
		arguments.add(expression);
		
		// At least one argument is required here, separated by token 29; a trailing separator is
		// not accepted.
		while (tokens.isNext(29)) {
			tokens.advance();
			expression = parseArgument();
			arguments.add(expression);
		}
		
		return (arguments);
	}

	public Arguments parseListEntries()
		throws ExecutionException
	{
		Arguments arguments = new Arguments();
		Prg expression = null;
		
		expression = parseArgument();
		arguments.add(expression);
		
		while (tokens.isNext(29)) {
			tokens.advance();
		
			// a trailing separator before the end of the list is allowed
			if (!tokens.isNext(28)) {
				expression = parseArgument();
				arguments.add(expression);
			} 
		}
		
		return (arguments);
	}
	
	public Prg parseArgument ()
		throws ExecutionException
	{
		Prg parsedExpression = null;
		
		// Each argument or list entry is a full expression, so lambdas and assignments are
		// allowed.
		parsedExpression = parseExpression();
		return (parsedExpression);
	}	

	/**
	 * Parses a block: leading variable definitions followed by statements.
	 */
	public Statements2 parseBlock ()
		throws ExecutionException
	{
		Statements2 statements = new Statements2();
		Prg tmp = null;
		ActionContext stopToken = null;
		
		tokens.expect(41);
		tokens.advance();
		
		// enter local scope
		scope.enter();
		
		// Read leading variable definitions.
		while (tokens.isNext(73)) {
			statements.defineVariable(parseVariableDefinition());
		}
        
		boolean more = true;
		
		while (more) {
			boolean mustTerminate = false;
			stopToken = null;

			switch (tokens.currentType()) {
			// Token 15 is skipped on its own, so empty statements and surplus separators are
			// tolerated.
			case 15:
				tokens.advance();
				continue;
			// Ending the loop leaves the closing token in place for the expect call after the
			// loop.
			case 28:	
				more = false;
				continue;
			case 32:
				throw (new ExecutionException(5, tokens.current(), "unexpected EOF."));				

			case 56:
				// A break is accepted only inside a loop body; the loop then restarts, so the
				// separator after it is skipped by case 15 rather than required.
				if (breakDepth > 0) {
					tokens.advance();
					statements.add(new BreakStatement(tokens.current()));
				}
				else {
					throw (new ExecutionException(5, tokens.current(), "break can not be used outside loops."));
				}
				continue;

			case 60:
				if (continueDepth > 0) {
					tokens.advance();
					statements.add(new ContinueStatement(tokens.current()));
				}
				else {
					throw (new ExecutionException(5, tokens.current(), "continue can not be used outside loops."));
				}
				continue;

			// A return is wrapped after its value is parsed; a non-Void function requires a value,
			// a Void function forbids one, and outside functions either form passes.
			case 64:
				stopToken = tokens.current();
				tokens.advance();
				mustTerminate = true;
				if (this.inFunction) {
					if (stopToken.getType() == 64) {
						tokens.expectNot(15, "Functions must specify a value for return statements.");
					}
					else {
						tokens.expectNot(15, "Functions must specify a value for stop statements.");
					}
				}
				else if (this.inVoidFunction) {
					if (stopToken.getType() == 64) {
						tokens.require(15, "Void functions may not specify a value for return statements.");
					}
					else {
						tokens.require(15, "Void functions may not specify a value for stop statements.");
					}
				}
				
				
				break;
			}
			
			// A return with no value gets an EmptyStatement as its operand.
			if (tokens.isNext(15)) {
				tmp = new EmptyStatement();
			}
			else {
				tmp = parseExpression();
			}

			// used for returns/stops
			if (mustTerminate) {
				tmp = new ReturnStatement(tmp, stopToken);	
				this.recordNode(stopToken, tmp);
			}
			
			statements.add(tmp);
			// Statements that end with their own block need no terminator; all others, including
			// do-while loops, returns and assignments, must be followed by token 15.
			if (!((tmp instanceof BlockExpression) |
				   (tmp instanceof WhileStatement) | 
				   (tmp instanceof IfStatement) | 
				   (tmp instanceof ForStatement) |
				   (tmp instanceof ForEachStatement) |
				   (tmp instanceof TryCatchStatement)
				  )) 
			{
				tokens.expect(15);
				tokens.advance();
			}
		} 

		tokens.expect(28);
		tokens.advance();
		
		// leave local scope
		this.scope.exit();
		return (statements);
	}
	
	/**
	 * Stack of boolean flags pushed and popped around nested expression parsing.
	 */
	private class BooleanStack 
	{
		private Stack<Boolean> values = null;
		
		protected BooleanStack()
		{
			values = new Stack<Boolean>();
		}
		
		protected void push(boolean flag)
		{
			values.push(new Boolean(flag));			
		}
		
		protected boolean pop()
		{
			Boolean value = values.pop();
			return(value.booleanValue());
		}	
		
		protected boolean peek()
		{
			Boolean value = values.peek();
			return (value.booleanValue());
		}
		
	}
	
}
