/*
 * Turns a token stream into a UPLSheet by recursive descent: parseProgram starts parseModule,
 * which reads rule groups whose outermost level may interleave settings, namespace declarations,
 * global and local variables and function definitions, then checks every recorded function call
 * against the registry. Expressions descend from parseAssignmentExpression through one method per
 * binding level down to parseUnary and parsePrimary, and structured statements and blocks recurse
 * back into them. Each node is registered with the BreakpointManager by its source token, and
 * variable uses also by name. Mutable fields (local and parameter tables, return flags, loop and
 * call depth counters) record which function, loop or call argument is being parsed.
 */
package de.lanrovia.upcast.upl.core;

import de.lanrovia.common.Constants;
import de.lanrovia.upcast.upl.ast.AddSubExpression;
import de.lanrovia.upcast.upl.ast.AndExpression;
import de.lanrovia.upcast.upl.ast.ArgumentList;
import de.lanrovia.upcast.upl.ast.ArithmeticExpression;
import de.lanrovia.upcast.upl.ast.AssignExpression;
import de.lanrovia.upcast.upl.ast.AttributeExpression;
import de.lanrovia.upcast.upl.ast.BreakStatement;
import de.lanrovia.upcast.upl.ast.CastAsExpression;
import de.lanrovia.upcast.upl.ast.CastableAsExpression;
import de.lanrovia.upcast.upl.ast.ComparisonExpression;
import de.lanrovia.upcast.upl.ast.DoWhileLoop;
import de.lanrovia.upcast.upl.ast.EmptyStatement;
import de.lanrovia.upcast.upl.ast.ForEachLoop;
import de.lanrovia.upcast.upl.ast.ForExpression;
import de.lanrovia.upcast.upl.ast.FunctionDefinition;
import de.lanrovia.upcast.upl.ast.FunctionRegistry;
import de.lanrovia.upcast.upl.ast.IfThenElse;
import de.lanrovia.upcast.upl.ast.InstanceOfExpression;
import de.lanrovia.upcast.upl.ast.NamespaceDeclaration;
import de.lanrovia.upcast.upl.ast.OrExpression;
import de.lanrovia.upcast.upl.ast.ParameterDef;
import de.lanrovia.upcast.upl.ast.ReturnStatement;
import de.lanrovia.upcast.upl.ast.Rule;
import de.lanrovia.upcast.upl.ast.RuleSet;
import de.lanrovia.upcast.upl.ast.Selector;
import de.lanrovia.upcast.upl.ast.SelectorExpression;
import de.lanrovia.upcast.upl.ast.SelectorList;
import de.lanrovia.upcast.upl.ast.SelectorList2;
import de.lanrovia.upcast.upl.ast.Setting;
import de.lanrovia.upcast.upl.ast.Statement;
import de.lanrovia.upcast.upl.ast.StatementList;
import de.lanrovia.upcast.upl.ast.TryCatch;
import de.lanrovia.upcast.upl.ast.UPLExecutionException;
import de.lanrovia.upcast.upl.ast.UPLFunctionCall;
import de.lanrovia.upcast.upl.ast.UPLSheet;
import de.lanrovia.upcast.upl.ast.UnaryOperation;
import de.lanrovia.upcast.upl.ast.ValueStatement;
import de.lanrovia.upcast.upl.ast.VariableDeclaration;
import de.lanrovia.upcast.upl.ast.VariableReference;
import de.lanrovia.upcast.upl.ast.WhileStatement;
import de.lanrovia.upcast.upl.ast.XorExpression;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLColor;
import de.lanrovia.upcast.upl.val.UPLId;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLNull;
import de.lanrovia.upcast.upl.val.UPLNumeric;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;
import de.lanrovia.upcast.c.d.namespace.QualifiedName;

import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Stack;
import java.util.Vector;

public class UplParser
{

	/**
	 * Token source; every parse method reads the current token and advances past what it consumes,
	 * so the stream position is the only cursor shared between methods.
	 */
	private TokenStream tokens = null;


	/**
	 * Collects one location breakpoint per registered node and one variable breakpoint per bound
	 * name; it is sorted and handed to the sheet at the end of parseModule.
	 */
	private BreakpointManager rules = null;
	/**
	 * Every rule label seen so far in the document, mapped to its token so a repeated label can
	 * report where it was first defined; entries are never removed, so uniqueness holds across all
	 * nesting levels.
	 */
	private Hashtable<String, Token> labels = null;
	/**
	 * Registry shared with the resulting sheet and with every UPLFunctionCall; it receives
	 * functions, settings and global or top-level variables as they are parsed.
	 */
	private FunctionRegistry declarations = null;
	/**
	 * Every function call in the document, kept until parseModule can check it after all
	 * definitions have been read.
	 */
	private Vector<UPLFunctionCall> functionCalls = new Vector<UPLFunctionCall>();

	//loop depth counter for 'break' statements
	private int loopDepth = 0;

	/**
	 * Stack of booleans: parseProgram starts it with true, and the parsers for initial values,
	 * conditions, selectors and call arguments push false before the nested parse and pop it right
	 * after.
	 */
	BoolStack flagStack = null;

	/**
	 * True while the body of a function with a non-Void return type is parsed; parseBlock then
	 * rejects a return followed directly by its terminator.
	 */
	private boolean returnsValue = false;
	/**
	 * True while the body of a Void function is parsed; parseBlock then demands that return is
	 * followed directly by its terminator.
	 */
	private boolean inVoidFunction = false;
	/**
	 * Number of function calls whose argument lists are being parsed; nested calls raise it
	 * further, and assertNotInCall rejects structured statements while it is above zero.
	 */
	private int functionCallDepth = 0;
	/**
	 * Non-null only while a function or java function definition is parsed; it maps expanded names
	 * to declarations, so a name can be declared once per function, whatever block it sits in.
	 */
	private Hashtable<String, VariableDeclaration> localVariables = null;
	/**
	 * Formal parameter names of the function being parsed, keyed by expanded name; created and
	 * cleared together with localVariables, so it is non-null whenever localVariables is.
	 */
	private Hashtable<String, QualifiedName> parameters = null;

	/**
	 * Wraps the given stream and starts with empty registries, label table and flag stack; nothing
	 * is read until parseProgram or another parse method is called.
	 */
	public UplParser(TokenStream source)
	{
		tokens = source;
		rules = new BreakpointManager();
		labels = new Hashtable<String, Token>();
		declarations = new FunctionRegistry();

		loopDepth = 0;
		flagStack = new BoolStack();
	}

	public BreakpointManager getRules()
	{
		return rules;
	}

	// structured statements are not allowed inside the arguments of a function call
	public void assertNotInCall(String statement) throws ParseException
	{
		// A call's arguments are parsed with the counter raised, so for example f(if (...) {...})
		// fails here, reported at the current token, before the IF is consumed.
		if(functionCallDepth > 0)
		{
			throw new ParseException(ParseException.MESSAGE, tokens.getToken(),
					"No " + "'" + statement + "'" + " in function call allowed.");
		}
	}

	//
	// addSourceNode()
	// Registers a statement for the position of the given token.
	//
	private void addSourceNode(Token t, Statement ev)
	{
		// The breakpoint pairs the token's position with the node; locations are added in parse
		// order and are sorted only once, in parseModule.
		LocationBreakpoint bp = new LocationBreakpoint(t, ev);
		rules.addLocation(bp);
	}

	private void addBindingNode(QualifiedName qname, Statement ev)
	{
		// Binding breakpoints are recorded for assignments, local declarations and variable
		// references, keyed by the qualified name.
		VariableBreakpoint bp = new VariableBreakpoint(qname, ev);
		rules.addVariable(bp);
	}

	public UPLSheet parseProgram() throws ParseException
	{
		UPLSheet uplsheet = null;
		// The initial true entry stays at the bottom of flagStack while parseModule runs, because
		// every later push in this class is popped again right after its nested parse.
		flagStack.push(true);
		uplsheet = parseModule();
		flagStack.pop();
		return uplsheet;
	}

	private UPLSheet parseModule() throws ParseException
	{
		UPLSheet module = new UPLSheet();
		RuleSet ruleBody = new RuleSet();
		// The registry and rule set are attached before parsing starts, so the sheet holds the
		// very objects the parse then fills.
		module.setFunctions(declarations);
		module.setBody(ruleBody);
		// Level 0 with no parent selectors and an empty label list: the outermost group, which
		// alone may contain top-level definitions and may end at EOF.
		parseRuleGroup(ruleBody, new Vector<String>(), 0, null);

		//
		// Check that every called function exists with the given number of arguments.
		//
		ListIterator<UPLFunctionCall> iter = functionCalls.listIterator();
		while (iter.hasNext())
		{
			UPLFunctionCall f = iter.next();
			// A call passes when the built-in lookup returns 2, or, only if it does not, when the
			// user-function check returns 2; otherwise the whole parse fails at the call. The
			// check runs after the whole document is read, so a call may precede the function's
			// definition.
			if((f.selectFunctionCode() != 2)
					&& (f.checkUserFunction() != 2) )
			{
				throw new ParseException(ParseException.MESSAGE, f.getPosition(),
						"Called function '" + f.getName() + "' with given parameter count does not exist.");
			}
		}
		// Sorted once here, after every node has been added in parse order.
		rules.sortLocations();
		module.setHandler(rules);
		// The sheet keeps a reference back to this parser.
		module.setDefinition(this);
		return module;
	}

	public void parseTopLevel() throws ParseException
	{
		// Consumes definitions until a token that cannot start one, and leaves that token for
		// parseRule. Stray SEMICOLON terminators are skipped.
		while(true)
		{
			// Each definition parser consumes its own keyword and terminator, so this loop only
			// dispatches on the first token of each definition.
			switch (tokens.getKind())
			{
				case Token.SEMICOLON:
					tokens.advance();
					break;
				case Token.SET:
					parseAssignment();
					break;
				case Token.FUNCTIONDEF:
					parseFunctionDefinition();
					break;
				case Token.JAVAFUNCTIONDEF:
					parseJavaFunction();
					break;
				case Token.NAMESPACE:
					parseNamespaceDeclaration();
					break;
				case Token.PARAMETERDEF:
					parseVariableDeclaration();
					break;
				case Token.VARIABLEDEF:
					// At top level localVariables is null, so no duplicate check runs; the
					// declaration is stored through addParameter alongside the globals.
					declarations.addParameter(parseLocalVariable());
					break;
				default:
					return;
			} // switch(...)
		} // while

	} // parseTopLevel


	// top-level setting: name, value expression and terminator
	public Setting parseAssignment() throws ParseException
	{
		String name = null;
		Setting set = null;
		// tok marks the SET keyword and tok1 the first token of the value; both go into the
		// Setting as positions.
		Token tok = tokens.getToken();
		// A setting reads SET, an identifier name, ASSIGN, a value and a terminator in that order;
		// each expectKind fails at the first token out of place.
		tokens.expectKind(Token.SET);
		tokens.advance();

		tokens.expectKind(Token.ENUMERATIONTOKEN);
		name = tokens.getToken().getImage();
		tokens.advance();

		tokens.expectKind(Token.ASSIGN);
		tokens.advance();
		Token tok1 = tokens.getToken();
		Statement val = parseLogicalOr(); // may have side effects
		set = new Setting(tok, tok1, name, val);
		tokens.expectKind(Token.SEMICOLON);
		tokens.advance();
		// The setting is only registered in the function registry; its value expression registers
		// its own nodes while being parsed.
		declarations.addSet(set);
		return set;

	} // parseAssignment


	// namespace declaration: prefix and namespace name
	public NamespaceDeclaration parseNamespaceDeclaration() throws ParseException
	{
		NamespaceDeclaration namespaceDecl = null;

		// tok is the NAMESPACE keyword; its context is used to look up any binding the prefix
		// already has.
		Token tok = tokens.getToken();
		// -- consume the namespace keyword
		tokens.expectKind(Token.NAMESPACE);
		tokens.advance();

		// -- consume the prefix
		tokens.expectKind(Token.ENUMERATIONTOKEN);
		Token tokPrefix = tokens.getToken();
		String prefix = tokens.getToken().getImage();
		tokens.advance();

		tokens.expectKind(Token.STRING);
		String namespace_uri = tokens.getToken().getImage();
		tokens.advance();

		//
		// a prefix that is already known must keep its namespace name,
		// otherwise throw exception.
		//
		if (((tok.getContext().getUriForPrefix(prefix) == null))
				|| (tok.getContext().getUriForPrefix(prefix).equals((namespace_uri)))           )
		{
			// Reached when the prefix is unbound or already bound to this same namespace name, so
			// repeating an identical declaration is accepted while a second, different name fails.
			namespaceDecl = new NamespaceDeclaration(tok, prefix, namespace_uri, tokPrefix);
		}
		else
		{
			// A non-null definition token means the prefix was declared earlier in the document,
			// so its position is reported; null means the existing binding did not come from such
			// a declaration.
			Token tok_i = tok.getContext().getDefinition(prefix);
			if (tok_i != null)
			{
				throw new ParseException(ParseException.MESSAGE,
						tokPrefix,
						"namespace prefix '" + prefix + "' already defined at "
						+ tok_i.getPosition() + "with namespace name '"
						+ tok_i.getContext().getUriForPrefix(prefix) + "'."
						);
			}
			else
			{
				throw new ParseException(ParseException.MESSAGE,
						tokPrefix,
						"namespace prefix '" + prefix + "' already pre-defined with "
						+ "namespace name '" + tok.getContext().getUriForPrefix(prefix)
						+ "'."
						);
			}
		}

		// The terminator is checked only after the prefix test, so a clashing prefix is reported
		// before a missing semicolon.
		tokens.expectKind(Token.SEMICOLON);
		tokens.advance();

		// Never null here, since every other path above throws.
		return namespaceDecl;

	} // parseNamespaceDeclaration


	// global variable: name, type and optional initial value
	public ParameterDef parseVariableDeclaration() throws ParseException
	{
		QualifiedName qname = null;
		ParameterDef parameter = null;
		int type = UPLValue.kTYPE_UNKNOWN;
		Token tok = tokens.getToken();
		Statement val = null;
		Token tok1 = null;

		tokens.expectKind(Token.PARAMETERDEF);
		tokens.advance();

		// Global names are VARIABLE tokens like locals; the keyword and the DEFAULT form for the
		// initial value are what differ.
		tokens.expectKind(Token.VARIABLE);
		tok1 = tokens.getToken();
		// The name is qualified against the context of the PARAMETERDEF keyword token.
		qname = new QualifiedName(tok.getContext(), tokens.getToken().getImage());
		tokens.advance();

		tokens.expectKind(Token.AS);
		tokens.advance();

		tokens.expectKind(Token.ENUMERATIONTOKEN);
		String tname = tokens.getToken().getImage();
		type = UPLValue.getType(tokens.getToken().getImage());
		// Only an unknown type name (kTYPE_UNKNOWN) is rejected here.
		if (type == UPLValue.kTYPE_UNKNOWN)
		{
			throw new ParseException(ParseException.MESSAGE,
					tokens.getToken(),
					"Unkown type '" + tname + "' specified.");
		}
		tokens.advance();

		// A global's initial value follows DEFAULT, while a local's follows ASSIGN.
		if (tokens.isKind(Token.DEFAULT))
		{
			tokens.expectKind(Token.DEFAULT);
			tokens.advance();

			flagStack.push(false);
			// The initial value is a full or-expression, so an assignment cannot appear here
			// without parentheses.
			val = parseLogicalOr(); // may have side effects
			flagStack.pop();

		}
		else
		{
			val = null;
		}

		tokens.expectKind(Token.SEMICOLON);
		tokens.advance();

		// Unlike locals, a global is only registered in the function registry, with no location or
		// binding breakpoint of its own.
		parameter = new ParameterDef(tok, tok1, qname, type, val);
		declarations.addParameter(parameter);
		return parameter;

	} // parseVariableDeclaration()


	// local variable: name, type and optional initial value
	public VariableDeclaration parseLocalVariable() throws ParseException
	{
		QualifiedName qname = null;
		VariableDeclaration local = null;
		int type = UPLValue.kTYPE_UNKNOWN;
		Token tok = tokens.getToken();
		Statement val = null;
		Token tok1 = null;

		tokens.expectKind(Token.VARIABLEDEF);
		tokens.advance();
		tokens.expectKind(Token.VARIABLE);

		tok1 = tokens.getToken();
		try
		{
			// Any exception from building the qualified name is turned into a ParseException
			// reported at the variable token.
			qname = new QualifiedName(tok.getContext(), tokens.getToken().getImage());
		}
		catch(Exception ex)
		{
			throw new ParseException(ParseException.MESSAGE, tok1, ex.getMessage());
		}
		tokens.advance();

		// Only names with a namespace are checked against the reserved namespace names; a name
		// without one skips this test.
		if (qname.getNamespaceUri() != null)
		{
			if (Constants.kVarRealmNamespaceNames.contains(qname.getNamespaceUri()))
			{
				throw new ParseException(ParseException.MESSAGE, tok1,
						"Variable name '" + qname.getExpandedName() +"': "
					  + "a variable may not be defined in one of the predefined upCast namespaces.");
			}
		}

		// Outside a function definition localVariables is null, so top-level and rule-block
		// declarations are never checked for duplicates.
		if(localVariables != null)
		{
			if ( parameters.containsKey(qname.getExpandedName()) )
			{
				throw new ParseException(ParseException.MESSAGE, tok1, "Variable name '"
						+ qname.getExpandedName() + "' already used for a parameter.");
			}
			else if ( localVariables.containsKey(qname.getExpandedName()))
			{
				// The table is per function, not per block, so declaring the same variable in both
				// branches of an if inside one function fails on the second declaration.
				VariableDeclaration decl = (VariableDeclaration)localVariables.get(qname.getExpandedName());
				throw new ParseException(ParseException.MESSAGE, tok1, "Variable '"
						+ qname.getExpandedName() + "' already defined at " + decl.getLocation().getPosition() + ".");
			}
		}

		tokens.expectKind(Token.AS);
		tokens.advance();

		tokens.expectKind(Token.ENUMERATIONTOKEN);
		String tname = tokens.getToken().getImage();
		type = UPLValue.getType(tokens.getToken().getImage());
		if (type == UPLValue.kTYPE_UNKNOWN)
		{
			throw new ParseException(ParseException.MESSAGE,
					tokens.getToken(),
					"Unkown type '" + tname + "' specified.");
		}
		else if (type == UPLValue.kTYPE_VOID)
		{
			// Locals, unlike globals, may not be typed Void.
			throw new ParseException(ParseException.MESSAGE,
					tokens.getToken(),
					"Type 'Void' not allowed.");
		}
		tokens.advance();

		// The initial value follows ASSIGN; without it val stays null and the declaration carries
		// no initializer.
		if (tokens.isKind(Token.ASSIGN))
		{
			tokens.expectKind(Token.ASSIGN);
			tokens.advance();

			flagStack.push(false);
			val = parseLogicalOr(); // may have side effects
			flagStack.pop();

		}
		else
		{
			val = null;
		}

		tokens.expectKind(Token.SEMICOLON);
		tokens.advance();

		// Every local, in or out of a function, becomes a source node at its VARIABLEDEF token and
		// a binding for its name.
		local = new VariableDeclaration(tok, tok1, qname, type, val);
		if(localVariables != null)
		{
			// The name enters the table only after its initializer is parsed, so the initializer
			// itself is read while the name is still free.
			localVariables.put(qname.getExpandedName(), local);
		}
		addSourceNode(tok, local);
		addBindingNode(qname, local);
		return local;

	} // parseLocalVariable()


	// function definition: name, parameter list, return type and body block
	public FunctionDefinition parseFunctionDefinition()
	throws ParseException
	{
		// new, empty hashtables to keep track of parameters and local variables
		localVariables = new Hashtable<String, VariableDeclaration>();
		// Both tables are replaced here and set back to null at the end, which ties their lifetime
		// to one definition.
		parameters = new Hashtable<String, QualifiedName>();

		FunctionDefinition decl = null;
		StatementList body = null;
		QualifiedName qname = null;
		Token t = tokens.getToken();
		Token t1 = null;
		// Raw vector; stays empty for a function with no parameters, otherwise holds name and type
		// entries from parseParameterList.
		Vector p = new Vector();
		int type = UPLValue.kTYPE_UNKNOWN;

		tokens.expectKind(Token.FUNCTIONDEF);
		tokens.advance();

		tokens.expectKind(Token.FUNCTION);
		t1 = tokens.getToken();
		qname = new QualifiedName(t.getContext(), tokens.getToken().getImage());
		tokens.advance();

		// No LPAREN is read after the FUNCTION token: the next token is either RPAREN or the first
		// parameter.
		if (!tokens.isKind(Token.RPAREN))
		{
			p = parseParameterList();
		}
		tokens.expectKind(Token.RPAREN);
		tokens.advance();

		tokens.expectKind(Token.AS);
		tokens.advance();

		tokens.expectKind(Token.ENUMERATIONTOKEN);
		String tname = tokens.getToken().getImage();
		type = UPLValue.getType(tokens.getToken().getImage());
		if (type == UPLValue.kTYPE_UNKNOWN)
		{
			throw new ParseException(ParseException.MESSAGE, tokens.getToken(),
					"Unkown type '" + tname + "' specified.");
		}
		tokens.advance();
		// These flags steer parseBlock's return checks for the whole body, nested blocks included;
		// both are reset once the body is done.
		if (type == UPLValue.kTYPE_VOID)
		{
			inVoidFunction = true;
		}
		else
		{
			returnsValue = true;
		}

		decl = new FunctionDefinition(t, t1, qname, type, p);
		// The function is registered before its body is parsed.
		declarations.addFunction(decl);

		tokens.expectKind(Token.LCBRACE);
		body = parseBlock();
		// A non-Void function whose body reports isStepping() false is rejected, with the
		// FUNCTIONDEF token as position.
		if(returnsValue && body.isStepping() == false)
		{
			throw new ParseException(ParseException.MESSAGE, t,
					"Function '" + qname.getExpandedName() + "' " + "not terminated with a return statement.");
		}

		// The body is attached to the definition through addEventListener.
		decl.addEventListener(body);
		returnsValue = false;
		inVoidFunction = false;

		//entferne hashtables
		localVariables = null;
		parameters = null;

		return decl;
	}


	// java function definition: name with a 'java:' namespace, parameter list and return type
	public FunctionDefinition parseJavaFunction()
	throws ParseException
	{
		// new, empty hashtables to keep track of parameters and local variables
		localVariables = new Hashtable<String, VariableDeclaration>();
		parameters = new Hashtable<String, QualifiedName>();

		FunctionDefinition decl = null;
		QualifiedName qname = null;
		Token t = tokens.getToken();
		Token t1 = null;
		Vector p = new Vector();
		int type = UPLValue.kTYPE_UNKNOWN;

		tokens.expectKind(Token.JAVAFUNCTIONDEF);
		tokens.advance();

		tokens.expectKind(Token.FUNCTION);
		t1 = tokens.getToken();
		qname = new QualifiedName(t.getContext(), tokens.getToken().getImage());
		// namespace uri must be set. 
		String runtimePackage = qname.getNamespaceUri();
		// Both namespace rules are checked before the name token is consumed, so either error
		// points at the name.
		if(runtimePackage == null)
		{
			throw new ParseException(ParseException.MESSAGE, tokens.getToken(),
					"javafunction definitions must provide functionnames with a namespace prefix.");
		}
		else if(! runtimePackage.startsWith("java:"))
		{
			throw new ParseException(ParseException.MESSAGE, tokens.getToken(),
					"javafunction definitions must provide functionnames with a namespace name starting with 'java:'.");
		}
		tokens.advance();

		if (!tokens.isKind(Token.RPAREN))
		{
			p = parseParameterList();
		}
		tokens.expectKind(Token.RPAREN);
		tokens.advance();

		tokens.expectKind(Token.AS);
		tokens.advance();

		tokens.expectKind(Token.ENUMERATIONTOKEN);
		String tname = tokens.getToken().getImage();
		type = UPLValue.getType(tokens.getToken().getImage());
		if (type == UPLValue.kTYPE_UNKNOWN)
		{
			throw new ParseException(ParseException.MESSAGE, tokens.getToken(),
					"Unkown type '" + tname + "' specified.");
		}
		tokens.advance();

		// A java function has no body: after its return type only the terminator follows, and
		// returnsValue and inVoidFunction are left untouched.
		decl = new FunctionDefinition(t, t1, qname, type, p);
		declarations.addFunction(decl);
		// The five characters of 'java:' are dropped and slashes become dots; for example the
		// namespace name 'java:a/b/Util' yields the class name 'a.b.Util'.
		decl.setJavaClass(runtimePackage.substring(5).replace('/','.'));

		tokens.expectKind(Token.SEMICOLON);
		tokens.advance();

		//entferne hashtables
		localVariables = null;
		parameters = null;

		return decl;
	}

	// parameter list: name and type pairs; the result holds each name followed by its type number
	public Vector parseParameterList() throws ParseException
	{
		// Example: '$a as T1, $b as T2' gives four entries in order: the name a, T1's type number,
		// the name b, T2's type number.
		Vector p = new Vector();
		QualifiedName qname = null;
		int type = UPLValue.kTYPE_UNKNOWN;
		// onceOnly skips the comma check on the first pass; every later pass starts at the COMMA
		// the loop condition has just seen.
		boolean onceOnly = true;

		do
		{
			//jetzt ist schon FUNCTION und IDENTIFIER geparst
			if(onceOnly)
			{
				onceOnly = false;
			}
			else
			{
				// The loop condition has already seen COMMA, so this consumes the separating
				// comma.
				if(tokens.isKind(Token.COMMA))
				{
					tokens.advance();
				}
			}

			tokens.expectKind(Token.VARIABLE);
			qname = new QualifiedName(tokens.getToken().getContext(), tokens.getToken().getImage());

			// parameters must already exist here; the two function-definition parsers create it
			// before they call this method.
			if ( parameters.containsKey(qname.getExpandedName()) )
			{
				throw new ParseException(ParseException.MESSAGE, tokens.getToken(), "Formal parameter '"
						+ qname.toString() + "' already specified.");
			}
			else
			{
				parameters.put(qname.getExpandedName(), qname);
				p.add(qname);
			}

			tokens.advance();

			tokens.expectKind(Token.AS);
			tokens.advance();

			tokens.expectKind(Token.ENUMERATIONTOKEN);
			String tname = tokens.getToken().getImage();
			type = UPLValue.getType(tokens.getToken().getImage());
			if (type == UPLValue.kTYPE_UNKNOWN)
			{
				throw new ParseException(ParseException.MESSAGE, tokens.getToken(),
						"Unkown type '" + tname + "' specified.");
			}
			else if (type == UPLValue.kTYPE_VOID)
			{
				throw new ParseException(ParseException.MESSAGE, tokens.getToken(),
						"Formal parameter may not be of type Void.");
			}
			// The type is stored boxed, directly after its name.
			p.add(new Integer(type));
			tokens.advance();

		}
		while (tokens.isKind(Token.COMMA));
		return p;

	} // parseParameterList ()


	// rule group: one or more rules; on level 0 top-level definitions may appear between them
	public void parseRuleGroup(RuleSet body, Vector<String> labels, int level, SelectorList parent)
	throws ParseException
	{
		if (level == 0)
		{
			// At level 0 definitions may precede the first rule and follow each later rule; nested
			// levels go straight to rules.
			parseTopLevel();
		}
		boolean mustRescan = parseRule(body, labels, level, parent);
		while (mustRescan)
		{
			if (level == 0)
			{
				parseTopLevel();
			}
			// Later rules start from an empty vector, so inherited labels reach only the first
			// rule of a group: in A: [x] { [y] {...} [z] {...} } the rule [y] carries A and [z]
			// carries none.
			mustRescan = parseRule(body, new Vector<String>(), level, parent);
		}

	} // parseRuleGroup



	// rule: optional labels, selector block and either a nested rule group or a statement block;
	// returns false at the end of the document or of a nested rule group
	public boolean parseRule(RuleSet body, Vector<String> labelsRef, int level, SelectorList parent)
	throws ParseException
	{
		String firstId = null;
		SelectorList rule = null;

		// End of input (EOF) is valid only for the outermost group.
		if (tokens.isKind(Token.EOF))
		{
			if (level > 0)
			{
				throw new ParseException(ParseException.MESSAGE, tokens.getToken(),
						"Still in a rule group of level " + level + " but no more contents found.");
			}
			return false;
		}
		else if (tokens.isKind(Token.RCBRACE))
		{
			// RCBRACE closes a nested group and is consumed. At level 0 there is no group to
			// close.
			if (level > 0)
			{
				tokens.advance();
				return false; // -- signal end-of-rule-group
			}
			else
			{
				throw new ParseException(ParseException.MESSAGE, tokens.getToken(),
						"No open nesting for a rule group.");
			}
		}

		// Labels read for this rule only; they are merged into labelsRef only when at least one
		// was read.
		Vector<String> labels = new Vector<String>();
		Token tok;

		while (tokens.isKind(Token.ENUMERATIONTOKEN))
		{
			tok = tokens.getToken();
			firstId = tok.getImage();
			tokens.advance(); // consume label
			tokens.expectKind(Token.COLON);
			tokens.advance();

			// --Must be unique within document context.
			if (this.labels.containsKey(firstId))
			{
				Token previous = this.labels.get(firstId);
				throw new ParseException(ParseException.MESSAGE, tok,
						"Label '" + firstId + "' already defined at " + previous.getPosition() + ".");
			}
			// The label is recorded document-wide before the rule body is parsed, so the same
			// label inside a nested group also fails.
			this.labels.put(firstId, tok);
			labels.add(firstId);

		} // while

		// The new selector list is chained to the enclosing group's selectors through parent.
		rule = parseRuleBlock(parent);

		// A nested rule group starts when LCBRACE is followed by another selector (LSBRACKET) or by a
		// label (ENUMERATIONTOKEN then COLON). Any other LCBRACE starts the statement block of this rule.
		if (tokens.matchesKinds(new int[] {Token.LCBRACE, Token.LSBRACKET}) | tokens.matchesKinds(new int[] {Token.LCBRACE, Token.ENUMERATIONTOKEN, Token.COLON}) )
		{
			// Only the LCBRACE is consumed; the nested group then starts at the selector or label.
			tokens.advance();
			// -- nested rule-group
			if (firstId != null)
			{
				// The caller's vector is extended in place, so the nested group's first rule
				// receives these labels plus any the caller passed in.
				labelsRef.addAll(labels);
			}
			parseRuleGroup(body, labelsRef, level + 1, rule);
		}
		else
		{
			Rule block = new Rule();
			if (firstId != null)
			{
				labelsRef.addAll(labels);
			}
			// The rule keeps the labelsRef object itself; any later change to that vector also
			// reaches this rule.
			block.setLabels(labelsRef);
			StatementList ruleBody = parseBlock();
			block.setCondition(rule);
			block.setAction(ruleBody);
			body.addRule(block);
		}

		// true asks parseRuleGroup for another rule at the same level.
		return true;
	} // parseRule


	// selector block: one or more selector groups, separated by commas
	public SelectorList parseRuleBlock(SelectorList parent)
	throws ParseException
	{
		SelectorList list = new SelectorList(parent);
		// FUNCTIONDEF is let through only to report the clearer message below.
		tokens.expectAnyKind(new int[] {Token.LSBRACKET, Token.FUNCTIONDEF});
		int tok = tokens.getKind();
		switch (tok)
		{
			case Token.FUNCTIONDEF:
				throw new ParseException(ParseException.MESSAGE, tokens.getToken(),
						"No definitions are allowed inside a block.");
			default:
				{
					// Example: [a][b], [c] gives two groups, one holding [a] and [b], the other
					// holding [c].
					do
					{
						// Skips the separating comma on every pass after the first; on the first
						// pass the current token is LSBRACKET.
						if (tokens.isKind(Token.COMMA))
						{
							tokens.advance();
						}
						list.addSelector(parseStatementList());
					}
					while (tokens.isKind(Token.COMMA));
				}
				break;
		}

		return list;
	} // parseRuleBlock


	public SelectorList2 parseStatementList()
	throws ParseException
	{
		SelectorList2 list = new SelectorList2();
		tokens.expectKind(Token.LSBRACKET);
		// A group is a run of adjacent LSBRACKET selectors with no separator between them.
		while (tokens.isKind(Token.LSBRACKET))
		{
			list.addSelector(parseStatement());
		}
		return list;
	} // parseStatementList


	// single selector; an empty one is always true
	public Selector parseStatement()
	throws ParseException
	{
		Token t;
		SelectorExpression expr = null;
		t = tokens.getToken();
		tokens.expectKind(Token.LSBRACKET);
		tokens.advance();
		Selector comp = new Selector(t);

		if (tokens.isKind(Token.RSBRACKET))
		{
			// The always-true value takes the position of the RSBRACKET token, which is left in
			// place for the check below.
			expr = new SelectorExpression(new ValueStatement(tokens.getToken(), new UPLBool( true )));
		}
		else
		{
			// try to parse selector-expression - this may have side-effects !
			expr = parseExpressionStatement();
		}

		comp.setSelector(expr);

		tokens.expectKind(Token.RSBRACKET);
		tokens.advance();

		return comp;

	} // parseStatement


	public SelectorExpression parseExpressionStatement()
	throws ParseException
	{
		Statement ev;

		flagStack.push(false);
		// Selector expressions go through parseExpression, so an assignment is accepted inside
		// brackets.
		ev = parseExpression();
		flagStack.pop();

		return new SelectorExpression(ev);

	} // parseExpressionStatement


	public Statement parseExpression()
	throws ParseException
	{
		// Single entry for a full expression, assignments included; list items, conditions, for
		// clauses and block statements all come through here.
		return parseAssignmentExpression();

	} // parseExpression


	// assignment to a variable, or a plain expression
	public Statement parseAssignmentExpression()
	throws ParseException
	{
		Statement assignment = null;
		QualifiedName qname = null;

		// Two-token lookahead: only a VARIABLE directly followed by ASSIGN is an assignment. The
		// value is parsed by recursion into this method, so v1 ASSIGN v2 ASSIGN e is read
		// as v1 ASSIGN (v2 ASSIGN e).
		if (tokens.matchesKinds(new int[] {Token.VARIABLE, Token.ASSIGN}))
		{
			tokens.expectKind(Token.VARIABLE);
			Token tok2 = tokens.getToken();
			qname = new QualifiedName(tokens.getToken().getContext(), tokens.getToken().getImage());
			tokens.advance();
			Token tok1 = tokens.getToken();
			tokens.expectKind(Token.ASSIGN);
			tokens.advance();

			flagStack.push(false);
			Statement val = parseAssignmentExpression(); // may have side effects
			flagStack.pop();

			// The node is registered at the variable token, both by position and as a binding of
			// the assigned name.
			assignment = new AssignExpression(qname, val, tok2);
			addSourceNode(tok2, assignment);
			addBindingNode(qname, assignment);
		}
		else if (tokens.matchesKinds(new int[] {Token.ENUMERATIONTOKEN, Token.ASSIGN}))
		{
			// The identifier is consumed first, so the error is reported at the ASSIGN token.
			tokens.advance();
			throw new ParseException (ParseException.MESSAGE, tokens.getToken(), "You may not assign a value to an Id.");
		}
		else
		{
			assignment = parseLogicalOr();
		}
		return assignment;

	} // parseAssignmentExpression


	public Statement parseLogicalOr()
	throws ParseException
	{
		Statement expr = null;
		Statement lval = null;
		Statement rval = null;
		Token tok = null;

		lval = parseLogicalAnd();
		// Binding levels, loosest first, are: OR here, then XOR, AND, EQ/NEQ, LT/GT/LTEQ/GTEQ,
		// PLUS/MINUS, TIMES/DIV/MOD, INSTANCEOF, CASTABLEAS, CASTAS, then unary. Each level folds
		// left, so e1 OR e2 OR e3 becomes (e1 OR e2) OR e3.
		while (tokens.isAnyKind(new int[] {Token.OR}))
		{
			tok = tokens.getToken();
			switch (tokens.getKind())
			{
				case Token.OR:
					tokens.advance();
					rval = parseLogicalAnd();
					// OrExpression gets code 1; with no OR after the first operand the loop never
					// runs and that operand is returned unchanged.
					expr = new OrExpression(tok, 1, lval, rval);
					addSourceNode(tok, expr);
					break;
			}
			lval = expr;
		}
		return lval;

	} // parseLogicalOr


	public Statement parseLogicalAnd()
	throws ParseException
	{
		Statement expr = null;
		Statement lval = null;
		Statement rval = null;
		Token tok = null;

		lval = parseEquality();
		while (tokens.isAnyKind(new int[] {Token.XOR}))
		{
			tok = tokens.getToken();
			switch (tokens.getKind())
			{
				case Token.XOR:
					tokens.advance();
					rval = parseEquality();
					// Handles XOR only, with operands from parseEquality; tok is taken before
					// advancing so the node's position is the operator itself.
					expr = new XorExpression(tok, lval, rval);
					addSourceNode(tok, expr);
					break;
			}
			lval = expr;
		}
		return lval;

	} // parseLogicalAnd

	public Statement parseEquality()
	throws ParseException
	{
		Statement expr = null;
		Statement lval = null;
		Statement rval = null;
		Token tok = null;

		lval = parseAdditive();
		while (tokens.isAnyKind(new int[] {Token.AND}))
		{
			tok = tokens.getToken();
			switch (tokens.getKind())
			{
				case Token.AND:
					tokens.advance();
					rval = parseAdditive();
					// Handles AND only, with code 1 and operands from parseAdditive.
					expr = new AndExpression(tok, 1, lval, rval);
					addSourceNode(tok, expr);
					break;
			}
			lval = expr;
		}
		return lval;

	} // parseEquality


	public Statement parseAdditive()
	throws ParseException
	{
		Statement expr = null;
		Statement lval = null;
		Statement rval = null;
		Token tok = null;

		lval = parseMultiplicative();
		// Operands come from the tighter levels, so e1 EQ e2 PLUS e3 groups as e1 EQ (e2 PLUS e3).
		while (tokens.isAnyKind(new int[] {Token.EQ, Token.NEQ}))
		{
			tok = tokens.getToken();
			switch (tokens.getKind())
			{
				case Token.EQ:
					tokens.advance();
					rval = parseMultiplicative();
					// EQ gets comparison code 2 and NEQ code 3; codes 4 to 7 are used by the
					// relational operators one level tighter.
					expr = new ComparisonExpression(tok, 2, lval, rval);
					addSourceNode(tok, expr);
					break;
				case Token.NEQ:
					tokens.advance();
					rval = parseMultiplicative();
					expr = new ComparisonExpression(tok, 3, lval, rval);
					addSourceNode(tok, expr);
					break;
			}
			if(flagStack.peek())
			{
			}
			lval = expr;
		}
		return lval;

	} // parseAdditive


	public Statement parseMultiplicative()
	throws ParseException
	{
		Statement expr = null;
		Statement lval = null;
		Statement rval = null;
		Token tok = null;

		lval = parseBitwise();
		// Relational codes: LT 4, GT 5, LTEQ 6, GTEQ 7; a < b < c is accepted and builds (a < b) <
		// c, leaving its meaning to ComparisonExpression.
		while (tokens.isAnyKind(new int[] {Token.LT, Token.GT, Token.LTEQ, Token.GTEQ}))
		{
			tok = tokens.getToken();
			switch (tokens.getKind())
			{
				case Token.LT:
					tokens.advance();
					rval = parseBitwise();
					expr = new ComparisonExpression(tok, 4, lval, rval);
					addSourceNode(tok, expr);
					break;
				case Token.GT:
					tokens.advance();
					rval = parseBitwise();
					expr = new ComparisonExpression(tok, 5, lval, rval);
					addSourceNode(tok, expr);
					break;
				case Token.LTEQ:
					tokens.advance();
					rval = parseBitwise();
					expr = new ComparisonExpression(tok, 6, lval, rval);
					addSourceNode(tok, expr);
					break;
				case Token.GTEQ:
					tokens.advance();
					rval = parseBitwise();
					expr = new ComparisonExpression(tok, 7, lval, rval);
					addSourceNode(tok, expr);
					break;
			}
			lval = expr;
		}
		return lval;

	} // parseMultiplicative


	public Statement parseBitwise()
	throws ParseException
	{
		Statement expr = null;
		Statement lval = null;
		Statement rval = null;
		Token tok = null;

		lval = parseComparison();
		// PLUS and MINUS are also prefix operators in parseUnary. Here they are binary only
		// because a complete operand precedes them.
		while (tokens.isAnyKind(new int[] {Token.PLUS, Token.MINUS}))
		{
			tok = tokens.getToken();
			switch (tokens.getKind())
			{
				case Token.PLUS:
					tokens.advance();
					rval = parseComparison();
					// PLUS gets code 1 and MINUS code 2; a - b - c builds (a - b) - c.
					expr = new AddSubExpression(tok, 1, lval, rval);
					addSourceNode(tok, expr);
					break;
				case Token.MINUS:
					tokens.advance();
					rval = parseComparison();
					expr = new AddSubExpression(tok, 2, lval, rval);
					addSourceNode(tok, expr);
					break;
			}
			lval = expr;
		}
		return lval;

	} // parseBitwise


	public Statement parseComparison()
	throws ParseException
	{
		Statement expr = null;
		Statement lval = null;
		Statement rval = null;
		Token tok = null;

		lval = parseTypeTest();
		// TIMES gets code 1, DIV 2 and MOD 3; the codes follow the case labels, not the order of
		// the cases.
		while (tokens.isAnyKind(new int[] {Token.TIMES, Token.DIV, Token.MOD}))
		{
			tok = tokens.getToken();
			switch (tokens.getKind())
			{
				case Token.TIMES:
					tokens.advance();
					rval = parseTypeTest();
					expr = new ArithmeticExpression(tok, 1, lval, rval);
					addSourceNode(tok, expr);
					break;
				case Token.MOD:
					tokens.advance();
					rval = parseTypeTest();
					expr = new ArithmeticExpression(tok, 3, lval, rval);
					addSourceNode(tok, expr);
					break;
				case Token.DIV:
					tokens.advance();
					rval = parseTypeTest();
					expr = new ArithmeticExpression(tok, 2, lval, rval);
					addSourceNode(tok, expr);
					break;
			}
			lval = expr;
		}
		return lval;

	} // parseComparison


	public Statement parseTypeTest()
	throws ParseException
	{
		Statement expr = null;
		Statement lval = null;
		Token tok = null;

		lval = parseTypeCast();
		// Type tests can be chained, each wrapping the result so far. Only an unknown type name
		// (kTYPE_UNKNOWN) is rejected.
		while (tokens.isKind(Token.INSTANCEOF))
		{
			// tok is whatever advance returns and serves as the node's position.
			tok = tokens.advance();
			tokens.expectKind(Token.ENUMERATIONTOKEN);
			String tname = tokens.getToken().getImage();
			int type = UPLValue.getType(tokens.getToken().getImage());
			if (type == UPLValue.kTYPE_UNKNOWN)
			{
				throw new ParseException(ParseException.MESSAGE, tokens.getToken(),
						"Unkown type '" + tname + "' specified.");
			}
			tokens.advance();
			expr = new InstanceOfExpression(tok, lval, type);
			addSourceNode(tok, expr);
			lval = expr;
		}
		return lval;

	} // parseTypeTest


	public Statement parseTypeCast()
	throws ParseException
	{
		Statement expr = null;
		Statement lval = null;
		Token tok = null;

		lval = parseTypeConversion();
		while (tokens.isKind(Token.CASTABLEAS))
		{
			tok = tokens.advance();
			tokens.expectKind(Token.ENUMERATIONTOKEN);
			String tname = tokens.getToken().getImage();
			int type = UPLValue.getType(tokens.getToken().getImage());
			if (type == UPLValue.kTYPE_UNKNOWN)
			{
				throw new ParseException(ParseException.MESSAGE, tokens.getToken(),
						"Unkown type '" + tname + "' specified.");
			}
			tokens.advance();
			// Each CASTABLEAS wraps the result so far; the type name is resolved once here and
			// stored as its number.
			expr = new CastableAsExpression(tok, lval, type);
			addSourceNode(tok, expr);
			lval = expr;
		}
		return lval;

	} // parseTypeCast


	public Statement parseTypeConversion()
	throws ParseException
	{
		Statement expr = null;
		Statement lval = null;
		Token tok = null;

		lval = parseUnary();
		while (tokens.isKind(Token.CASTAS))
		{
			tok = tokens.advance();
			tokens.expectKind(Token.ENUMERATIONTOKEN);
			String tname = tokens.getToken().getImage();
			int type = UPLValue.getType(tokens.getToken().getImage());
			if (type == UPLValue.kTYPE_UNKNOWN)
			{
				throw new ParseException(ParseException.MESSAGE, tokens.getToken(),
						"Unkown type '" + tname + "' specified.");
			}
			tokens.advance();
			// CASTAS binds tighter than CASTABLEAS and INSTANCEOF, so x castas T instanceof U
			// tests the converted value.
			expr = new CastAsExpression(tok, lval, type);
			addSourceNode(tok, expr);
			lval = expr;
		}
		return lval;

	} // parseTypeConversion


	// prefix operators, then an optional postfix increment or decrement
	public Statement parseUnary()
	throws ParseException
	{
		Statement expr = null;
		Statement operand = null;
		Token tok = null;
		Token first = null;
		Token opTok = null;
		Token operandTok = null;

		// first and tok are the same token, the first one of this unary expression; a postfix node
		// also takes it as its first position.
		first = tokens.getToken();
		tok = tokens.getToken();
		// Prefix operators recurse, so they stack: NOT NOT x gives two nested operations.
		switch (tokens.getKind())
		{
			case Token.PLUS:
				tokens.advance();
				operand = parseUnary();
				// Prefix codes: PLUS 0, MINUS 1, NOT 2, PLUSPLUS 3, MINUSMINUS 4; postfix
				// operators use 5 and 6.
				expr = new UnaryOperation(tok, first, 0, operand);
				addSourceNode(first, expr);
				break;
			case Token.MINUS:
				// The operand comes from parseUnary, which handles a postfix itself, so a postfix
				// binds tighter: -$x++ builds MINUS over ($x post++).
				tokens.advance();
				operand = parseUnary();
				expr = new UnaryOperation(tok, first, 1, operand);
				addSourceNode(first, expr);
				break;
			case Token.NOT:
				tokens.advance();
				operand = parseUnary();
				expr = new UnaryOperation(tok, first, 2, operand);
				addSourceNode(first, expr);
				break;
			case Token.PLUSPLUS:
				tokens.advance();
				// The operand's first token is kept only for the error position. The recursive
				// parseUnary already handles a postfix, so a prefix PLUSPLUS over a postfixed variable
				// gets a UnaryOperation operand and is rejected.
				operandTok = tokens.getToken();
				operand = parseUnary();
				if ((operand instanceof VariableReference))
				{
					expr = new UnaryOperation(tok, first, 3, operand);
					addSourceNode(first, expr);
				}
				else
				{
					throw new ParseException(ParseException.MESSAGE, operandTok,
							"Invalid argument to operation pre++.");
				}
				break;
			case Token.MINUSMINUS:
				tokens.advance();
				operandTok = tokens.getToken();
				operand = parseUnary();
				if ((operand instanceof VariableReference))
				{
					expr = new UnaryOperation(tok, first, 4, operand);
					addSourceNode(first, expr);
				}
				else
				{
					throw new ParseException(ParseException.MESSAGE, operandTok,
							"Invalid argument to operation pre--.");
				}
				break;
			default:
				expr = parsePrimary();
				break;
		}

		// incremental operations needs to be post-qualified
		if (tokens.isAnyKind(new int[] {Token.PLUSPLUS, Token.MINUSMINUS}))
		{

			// At most one postfix is applied here: $x++ ++ leaves the second PLUSPLUS in the
			// stream for the caller.
			opTok = tokens.getToken();

			switch (tokens.getKind())
			{
				case Token.PLUSPLUS:
					tokens.advance();
					// only variables may be incremented
					if ((expr instanceof VariableReference))
					{
						// After any prefix operator expr is a UnaryOperation, since the inner
						// parseUnary already took the first postfix, so a postfix reaching this
						// point after a prefix fails.
						expr = new UnaryOperation(tok, opTok, 5, expr);
						addSourceNode(opTok, expr);
					}
					else
					{
						throw new ParseException(ParseException.MESSAGE, opTok,
								"Invalid argument to operation post++.");
					}
					break;
				case Token.MINUSMINUS:
					tokens.advance();
					if ((expr instanceof VariableReference))
					{
						expr = new UnaryOperation(tok, opTok, 6, expr);
						addSourceNode(opTok, expr);
					}
					else
					{
						throw new ParseException(ParseException.MESSAGE, opTok,
								"Invalid argument to operation post--.");
					}
					break;
			}
		}

		return expr;

	} // parseUnary


	// literals, references, lists, function calls, parenthesized expressions and structured statements
	public Statement parsePrimary()
	throws ParseException
	{
		Statement expr = null;
		// s is the image of the current token, read before the switch and used as literal text by
		// several cases.
		String s = tokens.getToken().getImage();
		QualifiedName qname = null;
		Token tok = tokens.getToken();
		UPLId lid = null;

		switch (tokens.getKind())
		{
			// An identifier becomes a constant UPLId value, not a lookup. Only VARIABLE produces a
			// VariableReference.
			case Token.ENUMERATIONTOKEN:
				{
					qname = new QualifiedName(tokens.getToken().getContext(), tokens.getToken().getImage());
					lid = new UPLId(qname);
					// The identifier is resolved against its token's context, so its prefix is
					// fixed at parse time.
					expr = new ValueStatement(tok, lid);
					addSourceNode(tok, expr);
					tokens.advance();
					return expr;
				}
			case Token.ATTRIBUTE:
				qname = new QualifiedName(tokens.getToken().getContext(), tokens.getToken().getImage());
				expr = new AttributeExpression(qname, tok);
				addSourceNode(tok, expr);
				tokens.advance();
				return expr;
			case Token.COLOR:
				UPLColor ucolor = new UPLColor(s);
				// A color that UPLColor reports as not ok fails at its own token with the text
				// quoted.
				if (!ucolor.isOk())
				{
					throw new ParseException(ParseException.MESSAGE, tokens.getToken(),
							"Invalid color '" + s + "'.");
				}
				expr = new ValueStatement(tok, ucolor);
				addSourceNode(tok, expr);
				tokens.advance();
				return expr;
			case Token.FUNCTION:
				// The call parser consumes the closing RPAREN and registers its own node.
				expr = parseFunctionCall();
				return expr;
			case Token.TRUE:
				expr = new ValueStatement(tok, new UPLBool(true));
				addSourceNode(tok, expr);
				tokens.advance();
				return expr;
			case Token.STRING:
				expr = new ValueStatement(tok, new UPLString(s));
				addSourceNode(tok, expr);
				tokens.advance();
				return expr;
			case Token.LPAREN:
				// parenthesized expression
				tokens.advance();
				// The inner expression is returned as is; no node stands for the parentheses, so
				// (a) and a produce the same tree.
				expr = parseExpression();
				tokens.expectKind(Token.RPAREN);
				tokens.advance();
				return expr;
			case Token.NUMBER:
				{
					// NUMBER text goes through setValue, which may reject it. ABSOLUT text is
					// handed straight to the UPLNumeric constructor.
					UPLNumeric numeric = new UPLNumeric();
					try
					{
						numeric.setValue(s);
					}
					catch (UPLValueException ex)
					{
						throw new ParseException(ParseException.MESSAGE, tokens.getToken(), ex.toString());
					}
					expr = new ValueStatement(tok, numeric);
					addSourceNode(tok, expr);
					tokens.advance();
					return expr;
				}
			case Token.FALSE:
				expr = new ValueStatement(tok, new UPLBool(false));
				addSourceNode(tok, expr);
				tokens.advance();
				return expr;
			// A list literal and a statement block both start with LCBRACE. A statement in a block
			// that starts with LCBRACE lands here and is read as a list, not as a nested block.
			case Token.LCBRACE:
				{
					// list literal
					tokens.advance();
					ArgumentList items = null;
					// Three shapes: {} and {,} both give an empty list; anything else goes to
					// parseListItems, which also accepts one trailing comma, as in {1, 2,}.
					if (tokens.isKind(Token.RCBRACE))
					{
						items = new ArgumentList();
					}
					else if (tokens.matchesKinds(new int[] {Token.COMMA, Token.RCBRACE}))
					{
						items = new ArgumentList();
						tokens.advance();
					}
					else
					{
						items = parseListItems();
					}
					// Every list literal passes true as the second UPLList argument.
					expr = new ValueStatement(tok, new UPLList(items, true));
					tokens.expectKindMsg(Token.RCBRACE, "Expected either a COMMA to separate List entries"
							+ " or a RCBRACE to terminate the List.");
					tokens.advance();
					return expr;
				}
			case Token.ABSOLUT:
				expr = new ValueStatement(tok, new UPLNumeric(s));
				addSourceNode(tok, expr);
				tokens.advance();
				return expr;
			case Token.NULL:
				expr = new ValueStatement(tok, new UPLNull("null literal"));
				addSourceNode(tok, expr);
				tokens.advance();
				return expr;
			case Token.IF:
				// Structured forms cannot appear inside call arguments; assertNotInCall throws
				// before any of their tokens is consumed.
				assertNotInCall("if");
				expr = parseIf();
				return expr;
			case Token.DO:
				assertNotInCall("do-while");
				expr = parseDoWhile();
				return expr;
			case Token.WHILE:
				assertNotInCall("while");
				expr = parseWhile();
				return expr;
			case Token.VARIABLE:
				//<variable-reference>
				qname = new QualifiedName(tokens.getToken().getContext(), tokens.getToken().getImage());
				expr = new VariableReference(qname, tokens.getToken());
				addSourceNode(tok, expr); // reference is also a source code position 
				addBindingNode(qname, expr);// reference must be watched for changes.
				tokens.advance();
				return expr;
			case Token.FOR:
				assertNotInCall("for");
				expr = parseFor();
				return expr;
			case Token.FUNCTIONDEF:
				throw new ParseException(ParseException.MESSAGE, tokens.getToken(), "No definitions are allowed at this point.");
			case Token.FOREACH:
				assertNotInCall("for-each");
				expr = parseForEach();
				return expr;
			case Token.TRY:
				assertNotInCall("try-catch");
				expr = parseTryCatch();
				return expr;
			case Token.VOID:
				throw new ParseException(ParseException.MESSAGE, tok, "Literal 'void' may not be used.");
			default:
				break;
		}

		// Any other token ends up here, with a message that names the token and lists the accepted
		// expression forms.
		String msg = "";
		msg += " Got '" + tokens.getToken() + "'." ;
		msg += " One of the following expressions is expected:" ;
		msg += " true, false" ;
		msg += ", a string (enclosed in single or double quotation marks)" ;
		msg += ", a number" ;
		msg += ", a length (e.g. 10tw, 10px, 10cm, 10mm, 10in, 10pt, 10pc)" ;
		msg += ", a color (e.g. #ff0000 or #f00)" ;
		msg += ", a reference to an attribute (e.g. @font-size)" ;
		msg += ", an id (e.g. red)" ;
		msg += ", a parenthesized expression (e.g. (@font-size = 12pt) )" ;
		msg += ", a list expression (e.g. {'hello','world'} )" ;
		msg += ", a function call (e.g. name() )" ;
		msg += "." ;

		throw new ParseException(ParseException.MESSAGE, tokens.getToken(), msg);

	} // parsePrimary


	// try block, at least one catch block and an optional final block
	public Statement parseTryCatch()
	throws ParseException
	{
		QualifiedName catchVar = null;
		Token tok = tokens.getToken();

		int catchType;

		tokens.expectKind(Token.TRY);
		tokens.advance();

		// tok, the TRY token, is the position of the whole node.
		TryCatch tryCatch = new TryCatch(tok);
		tryCatch.setTryBody(parseBlock());

		boolean onlyCatch = true;
		// Each catch names a variable and an exception type name, resolved to its number at once;
		// an unknown name fails at the type token.
		while (tokens.isKind(Token.CATCH))
		{
			Token tok1 = tokens.getToken();
			tokens.expectKind(Token.CATCH);
			tokens.advance();
			tokens.expectKind(Token.LPAREN);
			tokens.advance();
			tokens.expectKind(Token.VARIABLE);
			catchVar = new QualifiedName(tokens.getToken().getContext(), tokens.getToken().getImage());
			tokens.advance();
			tokens.expectKind(Token.AS);
			tokens.advance();
			tokens.expectKind(Token.ENUMERATIONTOKEN);
			String etname = tokens.getToken().getImage();
			catchType = UPLExecutionException.getExceptionTypeNumber(etname);
			if (catchType == UPLExecutionException.kEXCEPTION_UNKNOWN)
			{
				throw new ParseException(ParseException.MESSAGE, tokens.getToken(),
						"Unkown Exception '" + etname + "' specified.");
			}
			tokens.advance();
			tokens.expectKind(Token.RPAREN);
			tokens.advance();
			// Catches are added in source order, each with its block, variable and type number.
			tryCatch.addCatch(parseBlock(), catchVar, catchType);
			onlyCatch = false;
		}

		// A try needs at least one catch, so a try with only a FINALLY block is rejected.
		if (onlyCatch)
		{
			throw new ParseException(ParseException.MESSAGE, tokens.getToken(),
					"At least one catch-block for try expected.");
		}

		// --- the last block is optional.
		if (tokens.isKind(Token.FINALLY))
		{
			Token tok1 = tokens.getToken();
			tokens.expectKind(Token.FINALLY);
			tokens.advance();
			// The block after FINALLY is stored through setElseBody.
			tryCatch.setElseBody(parseBlock());
		}
		// As with the other structured statements, the node is registered only after its parts, so
		// nodes inside it reach the breakpoint manager first.
		addSourceNode(tok, tryCatch);
		return tryCatch;

	} // parseTryCatch


	// if with condition and block, any number of else-if parts and an optional else block
	public Statement parseIf()
	throws ParseException
	{
		Token tok = null;
		Token tok1 = null;
		Statement cond = null;

		tok = tokens.getToken();
		tokens.expectKind(Token.IF);
		tokens.advance();

		IfThenElse ifThen = new IfThenElse(tok);

		tokens.expectKind(Token.LPAREN);
		tokens.advance();
		// The condition goes through parseExpression, so an assignment inside the parentheses is
		// accepted.
		flagStack.push(false);
		ifThen.setCondition(parseExpression());
		flagStack.pop();
		tokens.expectKind(Token.RPAREN);
		tokens.advance();

		// -- then
		ifThen.setThenBranch(parseBlock());

		// -- optional "elseif" -- may show up multiple times
		while (tokens.isKind(Token.ELSEIF))
		{
			tok1 = tokens.getToken();
			tokens.expectKind(Token.ELSEIF);
			tokens.advance();

			tokens.expectKind(Token.LPAREN);
			tokens.advance();
			flagStack.push(false);
			cond = parseExpression();
			flagStack.pop();
			tokens.expectKind(Token.RPAREN);
			tokens.advance();

			// Each ELSEIF adds a condition and block pair, kept in source order.
			ifThen.addElseIf(cond, parseBlock());
		}

		// -- optional "else"
		if (tokens.isKind(Token.ELSE))
		{
			tok1 = tokens.getToken();
			tokens.expectKind(Token.ELSE);
			tokens.advance();
			ifThen.setElseBranch(parseBlock());
		}
		else
		{
			// A missing else is recorded explicitly as null.
			ifThen.setElseBranch(null);
		}

		addSourceNode(tok, ifThen);
		return ifThen;

	} // parseIf


	// for loop: init, condition and update expression, then the body block
	public Statement parseFor()
	throws ParseException
	{
		Token tok = null;

		tok = tokens.getToken();
		tokens.expectKind(Token.FOR);
		tokens.advance();

		ForExpression forExpr = new ForExpression(tok);

		tokens.expectKind(Token.LPAREN);
		tokens.advance();

		// All three clauses are required: parseExpression cannot match an empty clause, so for
		// (;;) fails in parsePrimary.
		forExpr.setInit(parseExpression());

		tokens.expectKind(Token.SEMICOLON);
		tokens.advance();

		flagStack.push(false);
		forExpr.setCondition(parseExpression());
		flagStack.pop();
		tokens.expectKind(Token.SEMICOLON);
		tokens.advance();

		forExpr.setUpdate(parseExpression());


		tokens.expectKind(Token.RPAREN);
		tokens.advance();
		// loopDepth rises only around the body, so break is accepted there and in nested blocks
		// but not in the loop header.
		loopDepth++;
		forExpr.addEventListener(parseBlock());
		loopDepth--;

		addSourceNode(tok, forExpr);
		return forExpr;

	} // parseFor


	public Statement parseForEach()
	throws ParseException
	{
		Token tok = null;
		Token tokVar = null;
		QualifiedName qnameVar = null;
		Statement enumeration = null;
		StatementList statements = null;

		tok = tokens.getToken();
		tokens.expectKind(Token.FOREACH);
		tokens.advance();

		tokens.expectKind(Token.LPAREN);
		tokens.advance();

		tokVar = tokens.getToken();
		tokens.expectKind(Token.VARIABLE);
		qnameVar = new QualifiedName(tokens.getToken().getContext(), tokens.getToken().getImage());
		tokens.advance();

		// iterator-specifier
		tokens.expectKind(Token.IN);
		tokens.advance();

		// the enumeration ( may be identifier or list itself )
		enumeration = parseExpression();

		tokens.expectKind(Token.RPAREN);
		tokens.advance();

		loopDepth++;
		statements = parseBlock();
		loopDepth--;

		// The node is built only after its body, with every part passed to the constructor.
		ForEachLoop forEachLoop = new ForEachLoop(tok, tokVar, qnameVar, enumeration, statements);

		addSourceNode(tok, forEachLoop);
		return forEachLoop;
	}

	// while loop: condition, then the body block
	public Statement parseWhile()
	throws ParseException
	{
		Token tok = null;

		tok = tokens.getToken();

		tokens.expectKind(Token.WHILE);
		tokens.advance();

		WhileStatement whileStat = new WhileStatement(tok);

		tokens.expectKind(Token.LPAREN);
		tokens.advance();
		flagStack.push(false);
		whileStat.setCondition(parseExpression());
		flagStack.pop();
		tokens.expectKind(Token.RPAREN);
		tokens.advance();
		// Raising the counter around the body lets nested loops work: the inner decrement still
		// leaves the outer loop's count above zero.
		loopDepth++;
		whileStat.setBody(parseBlock());
		loopDepth--;

		addSourceNode(tok, whileStat);
		return whileStat;

	} // parseWhile


	// do loop: body block, then the condition
	public Statement parseDoWhile()
	throws ParseException
	{
		Token tok = null;

		tok = tokens.getToken();

		tokens.expectKind(Token.DO);
		tokens.advance();

		DoWhileLoop doWhileLoop = new DoWhileLoop(tok);

		loopDepth++;
		// The body is read before the condition and is handed over first. The condition follows as
		// a setCondition call.
		doWhileLoop.addEventListener(parseBlock());
		loopDepth--;

		// DoWhileLoop is not among the statements that skip the terminator in parseBlock, so
		// inside a block it needs a semicolon after its closing parenthesis.
		tokens.expectKind(Token.WHILE);
		tokens.advance();

		tokens.expectKind(Token.LPAREN);
		tokens.advance();
		flagStack.push(false);
		doWhileLoop.setCondition(parseExpression());
		flagStack.pop();
		tokens.expectKind(Token.RPAREN);
		tokens.advance();

		addSourceNode(tok, doWhileLoop);
		return doWhileLoop;

	} // parseDoWhile


	// function call: name token followed by an optional argument list
	public Statement parseFunctionCall()
	throws ParseException
	{
		UPLFunctionCall call = null;
		ArgumentList list = null;

		// Raised before the arguments and lowered after the RPAREN, so structured statements
		// anywhere in the arguments, nested calls included, are rejected.
		functionCallDepth++;

		tokens.expectKind(Token.FUNCTION);
		QualifiedName qname = new QualifiedName(tokens.getToken().getContext(), tokens.getToken().getImage());
		Token t = tokens.getToken();
		tokens.advance();
		// An immediate RPAREN means no arguments; no LPAREN is read after the FUNCTION token.
		if (tokens.isKind(Token.RPAREN))
		{
			list = new ArgumentList();
		}
		else
		{
			flagStack.push(false);
			list = parseArgumentList();
			flagStack.pop();
		}
		// The call holds the registry, so it can be resolved against definitions added later; it
		// is also queued for parseModule's existence check.
		call = new UPLFunctionCall(qname, t, list, declarations);
		functionCalls.add(call);
		tokens.expectKind(Token.RPAREN);
		tokens.advance();
		functionCallDepth--;
		addSourceNode(t, call);
		return call;

	} // parseFunctionCall


	public ArgumentList parseArgumentList()
	throws ParseException
	{
		// Unlike parseListItems, no trailing comma is accepted: after each comma another argument
		// is required.
		ArgumentList list = new ArgumentList();

		list.addArgument(parseListItem());
		while (tokens.isKind(Token.COMMA))
		{
			// -- eat the ','
			tokens.advance();
			list.addArgument(parseListItem());
		}
		return list;

	} // parseArgumentList


	public ArgumentList parseListItems()
	throws ParseException
	{
		ArgumentList list = new ArgumentList();

		list.addArgument(parseListItem());
		while (tokens.isKind(Token.COMMA))
		{
			tokens.advance();

			// a trailing comma before the end of the list is allowed
			if (!tokens.isKind(Token.RCBRACE))
				list.addArgument(parseListItem());
		} // while
		return list;

	} // parseListItems


	public Statement parseListItem()
	throws ParseException
	{
		Statement item = null;

		// Each item is a full expression, so assignments are allowed as arguments and as list
		// entries.
		item = parseExpression();

		return item;

	} // parseListItem


	// block: local variable definitions followed by statements
	public StatementList parseBlock()
	throws ParseException
	{
		StatementList body = new StatementList();

		Statement statement = null;
		Statement loop = null;
		Token operation = null;
		Token t = null;
		boolean alter = true;

		tokens.expectKind(Token.LCBRACE);
		tokens.advance();

		// Local declarations are read only at the start of a block. Once a statement has been
		// parsed, VARIABLEDEF goes to parseExpression and fails in parsePrimary.
		while(tokens.isKind(Token.VARIABLEDEF))
		{
			VariableDeclaration localDef = parseLocalVariable();
			body.defineVariable(localDef);
		}

		// The loop ends when RCBRACE is seen; setting alter to false and continuing leaves that
		// token for the check after the loop.
		while (alter)
		{
			t = null;
			operation = null;

			switch (tokens.getKind())
			{
				// Empty statements are skipped without adding anything to the body.
				case Token.SEMICOLON:
					tokens.advance();
					continue;
				case Token.RCBRACE:
					alter = false;
					continue;
				case Token.EOF:
					throw new ParseException(ParseException.MESSAGE, tokens.getToken(), "unexpected EOF.");
				case Token.BREAK:
					// break is accepted only while a loop body is being parsed. It reads no
					// expression, and a following terminator is consumed by the SEMICOLON case.
					if (loopDepth > 0)
					{
						Token brk = tokens.getToken();
						tokens.advance();
						statement = new BreakStatement(brk);
						addSourceNode(brk, statement);
						body.addStatement(statement);
					}
					else
					{
						throw new ParseException(ParseException.MESSAGE, tokens.getToken(),
								"break can not be used outside loops.");
					}
					continue;
				case Token.RETURN:
					{
						// return is consumed and remembered in operation; the value that follows
						// is parsed below like any statement and then wrapped.
						t = tokens.getToken();
						tokens.advance();
						operation = t;
						// In a non-Void function a semicolon right after return fails; in a Void
						// function it is required, so any value fails. Outside a function both
						// flags are false and either form passes.
						if (returnsValue)
						{
							if (t.getKind() == Token.RETURN)
							{
								tokens.rejectKindMsg(Token.SEMICOLON,
										"Functions must specify a value for return statements.");
							}
							else
							{
								tokens.rejectKindMsg(Token.SEMICOLON,
										"Functions must specify a value for stop statements.");
							}
						}
						else if (inVoidFunction)
						{
							if (t.getKind() == Token.RETURN)
							{
								tokens.expectKindMsg(Token.SEMICOLON,
										"Void functions may not specify a value for return statements.");
							}
							else
							{
								tokens.expectKindMsg(Token.SEMICOLON,
										"Void functions may not specify a value for stop statements.");
							}
						}
					}
					break;
				default:
					break;
			}

			if (tokens.isKind(Token.SEMICOLON))
			{
				// A bare return gets an EmptyStatement as its value; the semicolon is left for the
				// terminator check below.
				loop = new EmptyStatement();    // empty statement
			}
			else
			{
				loop = parseExpression();  // normal statements
			}

			if (operation != null)
			{
				// The ReturnStatement is registered at the RETURN token, while its value keeps its
				// own registrations.
				statement = new ReturnStatement(loop, operation);
				addSourceNode(t, statement);
			}
			else
			{
				statement = loop;
			}

			body.addStatement(statement);

			// structured statements need no terminator
			boolean flag1 = statement instanceof WhileStatement;
			flag1 |= statement instanceof IfThenElse;
			flag1 |= statement instanceof ForExpression;
			flag1 |= statement instanceof ForEachLoop;
			flag1 |= statement instanceof TryCatch;

			if (flag1)
			{
				continue;
			}
			tokens.expectKind(Token.SEMICOLON);
			tokens.advance();
		} // while

		// Reached only on RCBRACE, which closes this block and is consumed here.
		tokens.expectKind(Token.RCBRACE);
		tokens.advance();

		return body;
	} // parseBlock


	/**
	 * Thin wrapper over java.util.Stack holding boxed booleans; pop and peek on an empty stack
	 * throw Stack's EmptyStackException.
	 */
	private class BoolStack
	{
		private Stack<Boolean> stack = null;

		protected BoolStack()
		{
			stack = new Stack<Boolean>();
		}

		protected void push(boolean flag)
		{
			stack.push(new Boolean(flag));
		}

		protected boolean pop()
		{
			return ((Boolean)stack.pop()).booleanValue();
		}

		protected boolean peek()
		{
			return ((Boolean) stack.peek()).booleanValue();
		}

	} // BoolStack

} // UplParser
