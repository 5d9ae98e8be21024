package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.ParseException;
import de.lanrovia.upcast.upl.util.IDAttributes;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;
import de.lanrovia.upcast.util.namespace.NamespaceManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Attr;

/**
 * This class is managing all globally defined elements of one transformation definition. These are all
 * global variables, global constants, functions and settings.
 * It provides functions to search for globally defined functions or variables/constants by name.
 */
public class FunctionRegistry extends Statement {

	/**
	 * This is a collection of all global variables/constants, keyed by their expanded name.
	 */
	private Hashtable<String, ParameterDef> parameters = null;
	/**
	 * All global variables/constants in the order they were added.
	 */
	private Vector<ParameterDef> parameterList = null;

	/**
	 * This is a collection of all functions.
	 */
	private Vector<FunctionDefinition> functionList = null;

	/**
	 * Maps qualified functions names to FunctionDefinition instances
	 */
	private Hashtable<String, FunctionDefinition> functionsByQualifiedName = null;

	/**
	 * For each function name, a String listing every definition as its arity enclosed in "&gt;" and "&lt;",
	 * followed by its signature enclosed in "&gt;&gt;" and "&lt;&lt;". (arity = number of parameters of a function)
	 */
	private Hashtable<String, String> functionSignatures = null;

	/**
	 * all functions by name and arity (=number of parameters), keyed by name + "_" + arity
	 */
	private Hashtable<String, Vector<FunctionDefinition>> functionsByNameAndArity = null;

	/**
	 * The settings made with the #set directive, keyed by name.
	 */
	private Hashtable<String, Setting> sets = null;

	/**
	 * Decides whether an attribute is of type ID; created from the 'IDAttributes' setting.
	 */
	private IDAttributes idAttributeMatcher = null;

	/**
	 * Initializes empty Vector's and Hashtables and adds a few preset #sets with their default values.
	 */
	public FunctionRegistry() {
		// The registry has no source token, so in step-over mode (4) handleEvents never stops on
		// it.
		super(null);
		parameters = new Hashtable<String, ParameterDef>();
		parameterList = new Vector<ParameterDef>();
		functionList = new Vector<FunctionDefinition>();
		functionsByQualifiedName = new Hashtable<String, FunctionDefinition>();
		functionSignatures = new Hashtable<String, String>();
		functionsByNameAndArity = new Hashtable<String, Vector<FunctionDefinition>>();
		sets = new Hashtable<String, Setting>();

		// add default #set's including default values
		try {
			// These presets let getSetValue find these names without any #set. A later #set with
			// the same name replaces them, because addSet overwrites by name.
			addSet(new Setting(null, null, "singleStep", new ValueStatement(new UPLBool(false))));
			addSet(new Setting(null, null, "traceRuleApplication", new ValueStatement(new UPLBool(false))));
			addSet(new Setting(null, null, "leaveEvents", new ValueStatement(new UPLBool(false))));
			addSet(new Setting(null, null, "defaultRuleMode", new ValueStatement(new UPLString("break"))));
		}
		catch (ParseException e) {}

	}

	/**
	 * adds a parameter/global variable to a Module
	 * 
	 * @param param parameter to be added
	 * @return registry after adding the parameter
	 * @throws ParseException if a parameter/variable with the same name is already defined
	 */
	public FunctionRegistry addParameter(ParameterDef param) throws ParseException {
		// Uniqueness is checked on the expanded name, which is also the key the parameter is
		// stored under below.
		ParameterDef p = (ParameterDef) parameters.get(param.getQualifiedName().getExpandedName());
		if (p != null) {
			throw (new ParseException(ParseException.MESSAGE, param.getLocation(), "parameter/variable '" + param.getQualifiedName().toString()
					+ "' already defined at " + p.getLocation().getPosition()));
		}
		parameters.put(param.getQualifiedName().getExpandedName(), param);
		// parameterList keeps insertion order, which the hashtable does not; getParameters relies
		// on this list.
		parameterList.addElement(param);
		return this;
	}

	/**
	 * adds a variable declaration, which must be a ParameterDef
	 * 
	 * @param param parameter to be added
	 * @return registry after adding the parameter
	 * @throws ParseException if a parameter/variable with the same name is already defined
	 */
	public FunctionRegistry addParameter(VariableDeclaration param) throws ParseException {
		// The cast throws ClassCastException for any declaration that is not a ParameterDef.
		return addParameter((ParameterDef) param);
	}

	/**
	 * @return all parameters/global variables in the order they were added
	 */
	public Vector<ParameterDef> getParameters() {
		// This is the internal vector itself, so callers see later additions, and any change they
		// make alters the registry.
		return parameterList;
	}

	/**
	 * adds a functiondefinition to the given registry
	 * 
	 * @param function function to be added
	 * @return registry after adding the function
	 * @throws ParseException if the function is already defined or a special function is declared wrongly
	 */
	public FunctionRegistry addFunction(FunctionDefinition function) throws ParseException {
		// The duplicate check runs before the special-function checks. Nothing is registered until
		// all checks pass, so a rejected function leaves no partial entries in the four indexes.
		FunctionDefinition f = (FunctionDefinition) functionsByQualifiedName.get(function.getKey());
		if (f != null) {
			throw (new ParseException(ParseException.MESSAGE, function.getPosition(), "Function '" + function.getName() + "' (qualified '"
					+ function.getKey() + "') already defined at " + f.getPosition().getPosition()));
		}
		// special functions with fixed declarations
		if (function.getName().equals("main") || function.getName().equals("error-finalize"))
		{

			// main and error-finalize must take no parameters; their return type is not checked.
			if (function.getParamCount() != 0) {
				throw (new ParseException(ParseException.MESSAGE, function.getPosition(), "Function '" + function.getName()
						+ "' may not be declared to accept parameters."));
			}
		}
		else if (function.getName().equals("condition")) {

			if (function.getParamCount() != 0) {
				throw (new ParseException(ParseException.MESSAGE, function.getPosition(), "Function '" + function.getName()
						+ "' may not be declared to accept parameters."));
			}
			// 7 is the type code of Bool
			if (function.getReturnType() != 7) {
				throw (new ParseException(ParseException.MESSAGE, function.getPosition(), "Function '" + function.getName()
						+ "' may only be declared to return a Bool."));
			}
		}
		else if (function.getName().equals("message-text")) {
			if (function.getParamCount() != 0) {
				throw (new ParseException(ParseException.MESSAGE, function.getPosition(), "Function '" + function.getName()
						+ "' may not be declared to accept parameters."));
			}
			// 5 is the type code of String
			if (function.getReturnType() != 5) {
				throw (new ParseException(ParseException.MESSAGE, function.getPosition(), "Function '" + function.getName()
						+ "' may only be declared to return a String."));
			}

		}
		// Each function goes into four structures, and they must stay in step when registration
		// changes.
		functionList.addElement(function);
		functionsByQualifiedName.put(function.getKey(), function);
		// catalog each function database entry by name
		String o;
		o = null;
		if ((o = (String) functionSignatures.get(function.getName())) == null)
		{
			o = "";
		}
		// For a name defined first with 1 and then with 2 parameters, the entry reads ">1<>>" +
		// first signature + "<<>2<>>" + second signature + "<<".
		o += ">" + function.getParamCount() + "<"; // arity of this definition
		o += ">>" + function.getSignature() + "<<"; // signature of this definition
		functionSignatures.put(function.getName(), o);
		// catalog each function database entry by name and arity
		Vector<FunctionDefinition> v = (Vector<FunctionDefinition>) functionsByNameAndArity.get(function.getName() + "_"
				+ function.getParamCount());
		// The key is name + "_" + arity, e.g. "f_2"; overloads with equal arity share one vector.
		if (v == null) {
			v = new Vector<FunctionDefinition>();
		}
		v.add(function);
		functionsByNameAndArity.put(function.getName() + "_" + function.getParamCount(), v);
		return this;
	}

	/**
	 * add a set to our hashtable
	 * 
	 * @param set set to be added to this registry
	 * @return registry after adding the set
	 */
	public FunctionRegistry addSet(Setting set) {
		// A later setting with the same name replaces the earlier one.
		sets.put(set.getName(), set);
		// The name test ignores case, but the setting is stored under its exact name, so
		// getSetValue must use that spelling. Each such setting rebuilds the matcher, and the last
		// one wins.
		if (set.getName().equalsIgnoreCase("IDAttributes")) {
			this.idAttributeMatcher = new IDAttributes(set.getValue().getAsString(), NamespaceManager.fromUpcastNamespaceContext(set.getSource().getContext()));
		}
		return this;
	}

	/**
	 * get a function by its fully qualified name
	 * 
	 * @param functionName name of the function
	 * @return a function with this name or <b>null</b> if no function is defined with this name
	 */
	public FunctionDefinition getFunction(String functionName) {
		return (FunctionDefinition) functionsByQualifiedName.get(functionName);
	}

	/**
	 * get a vector with all functins which names match a given name and arity
	 * 
	 * @param functionName name of the function
	 * @param arity arity of the function
	 * @return all functions matching the name and arity, or an empty vector
	 */
	public Vector<FunctionDefinition> getFunctions(String functionName, int arity) {
		Vector<FunctionDefinition> v;
		v = (Vector<FunctionDefinition>) functionsByNameAndArity.get(functionName + "_" + arity);
		// On a miss the fresh empty vector is not stored, so adding to it registers nothing.
		if (v == null) {
			v = new Vector<FunctionDefinition>();
		}
		return v;
	}

	/**
	 * this function is resolving overloaded functionnames by comparing parameter types. Among the definitions with the
	 * same name and arity, the one with the lowest match score is taken. If more than one definition has that score,
	 * an error is raised indicating an ambigious function definition.
	 * 
	 * @param functionName name of the function
	 * @param parameters the actual arguments
	 * @return the best matching function definition
	 * @throws UPLExecutionException if no or more than one matching definitions for function name and arity exist
	 */
	public FunctionDefinition resolveFunction(String functionName, ArgumentList parameters) throws UPLExecutionException {
		FunctionDefinition f = null;
		Vector<FunctionDefinition> functions;
		functions = getFunctions(functionName, parameters.size());
		// The start value lies above any expected score. Negative scores mark a definition that
		// does not accept these arguments and are skipped.
		int mismatchCount = 99999999;
		int candidates = 0;
		String candidateList = "";
		Iterator<FunctionDefinition> iter = functions.iterator();
		while (iter.hasNext()) {
			FunctionDefinition candidate = (FunctionDefinition) iter.next();
			int match = candidate.matchScore(parameters);
			if (match > -1) {
				// A strictly lower score restarts the count and the location list, and an equal
				// score adds to them. Scores 3, 1, 1 end with two candidates and an ambiguity
				// error; scores 1, 3 pick the first definition.
				if (match < mismatchCount) {
					f = candidate;
					candidates = 1;
					mismatchCount = match;
					candidateList = candidate.getPosition().getPosition();
				}
				else if (match == mismatchCount) {
					candidateList += (", " + candidate.getPosition().getPosition());
					candidates++;
				}
			}
		}
		if (candidates > 1) {
			throw (new UPLExecutionException("Function " + functionName + ": More than one matching function definition for actual parameters "
					+ parameters.describe() + " found. Locations are: " + candidateList, UPLExecutionException.kEXCEPTION_EVAL));
		}
		if (candidates == 0) {
			throw (new UPLExecutionException("Function " + functionName + ": No matching function definition found for actual parameters " + parameters.describe()
					+ ".", UPLExecutionException.kEXCEPTION_EVAL));
		}
		return f;
	}

	/**
	 * check if a function with this name is existing in our hashtable
	 * 
	 * @param functionName name of the function
	 * @return <b>true</b> if the function exists
	 */
	public boolean hasFunction(String functionName) {
		// Any arity counts; the entry exists once at least one definition with this name was
		// added.
		if (functionSignatures.get(functionName) != null) {
			return true;
		}
		return false;
	}

	/**
	 * check if exists a function with this name and this arity (= number of positional arguments)
	 * 
	 * @param functionName name of the function
	 * @param arity arity of the function
	 * @return <b>true</b> if exists a function with this name and this arity
	 */
	public boolean hasFunctionWithArity(String functionName, int arity) {
		String o = null;
		if ((o = functionSignatures.get(functionName)) != null) {
			// The closing "<" keeps arity 1 from matching ">10<".
			if (o.indexOf(">" + arity + "<") > -1) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * get the value of a set as a UPLValue.
	 * 
	 * @param setName name of the set
	 * @return the value of the set
	 * @throws UPLExecutionException if no #set with this name was made
	 */
	public UPLValue getSetValue(String setName) throws UPLExecutionException {
		Setting set = (Setting) sets.get(setName);
		if (set == null) {
			throw new UPLExecutionException("No #set for '" + setName + "' was made.");
		}
		return set.getValue();
	}

	/**
	 * executes the action method of this element
	 * 
	 * @param e the current execution context
	 * @throws UPLExecutionException if an error occurs
	 */
	@Override
	public UPLValue execute(NodeContext e) throws UPLExecutionException {
		UPLValue retVal = null;
		// Breakpoints fire before the action runs.
		handleEvents(e);
		retVal = runDefault(e);

		return retVal;
	}

	/**
	 * performs the action associatated with this element
	 * 
	 * @param e the NodeContext holding previous execution result and the realm context for variable lookup
	 * @return the created value
	 * @throws UPLExecutionException if an error occurs
	 */
	protected UPLValue runDefault(NodeContext e) throws UPLExecutionException {
		return new UPLVoid("");
	}

	/**
	 * Decides whether an attribute is of type ID, using the 'IDAttributes' setting if one was made.
	 * 
	 * @param attr the attribute to test
	 * @return <b>true</b> if the attribute is an ID
	 */
	public boolean isId(Attr attr) {
		if (idAttributeMatcher == null) {
			// Without an IDAttributes setting, the DOM's own ID information decides.
			return attr.isId();
		}
		return idAttributeMatcher.isID(attr);
	}

	/**
	 * get a debugerstring for ourselves
	 */
	@Override
	public String describe() {
		Enumeration e = null;
		String answer = "Definitions(" + "\nparameters:";

		boolean firstOne = true;
		if (parameters == null || parameters.size() == 0) {
			answer += "none";
		}
		else {
			// Parameters are listed from the hashtable, so their order is unspecified, unlike
			// getParameters().
			e = parameters.elements();
			while (e.hasMoreElements()) {
				if (!firstOne) {
					answer += ",";
				}
				else {
					firstOne = false;
				}
				answer += (((ScopedStatement) e.nextElement()).describe());
			}
		}
		firstOne = true;
		answer += "\nfunctions:";
		if (functionList == null || functionList.size() == 0) {
			answer += "none";
		}
		else {
			e = functionList.elements();
			while (e.hasMoreElements()) {
				if (!firstOne) {
					answer += ",";
				}
				else {
					firstOne = false;
				}
				answer += (((ScopedStatement) e.nextElement()).describe());
			}
		}
		firstOne = true;
		answer += "\nsets:";
		if (sets == null || sets.size() == 0) {
			answer += "none";
		}
		else {
			e = sets.elements();
			while (e.hasMoreElements()) {
				if (!firstOne) {
					answer += ",";
				}
				else {
					firstOne = false;
				}
				answer += (((ScopedStatement) e.nextElement()).describe());
			}
		}
		answer += "\n)";
		return answer;
	}
}
