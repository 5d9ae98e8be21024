package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.prg.EvaluationException;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.IdAttributeMatcher;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLId;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;
import de.lanrovia.upcast.upl.val.UPLVoid;
import de.lanrovia.upcast.util.namespace.QualifiedName;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Attr;

/**
 * Collects variable, function and #set definitions.
 */

public class Definitions extends Prg {

	/**
	 * Keyed by the qualified name key and filled by addVariable, so despite its name it holds
	 * variables. describe lists it as parameters.
	 */
	private Hashtable<String, Definition>			functionsByName		= null;
	private Vector<Definition>						variables			= null;
	private Vector<FunctionDefinition>				functions			= null;
	private Hashtable<String, FunctionDefinition>	functionsByQName	= null;
	/**
	 * Per plain function name, one ">arity<>>signature<<" chunk is appended for each definition.
	 * For example, f with arities 1 and 2 gives ">1<>>s1<<>2<>>s2<<", which hasArity searches for
	 * ">2<".
	 */
	private Hashtable<String, String>				arityKeys			= null;
	/**
	 * Keyed as name + "_" + arity, e.g. "f_2". It holds every overload with that arity.
	 */
	private Hashtable<String, Vector<FunctionDefinition>> overloads		= null;

	// #set definitions by name
	private Hashtable<String, SetDefinition>		sets				= null;

	// attributes to be treated as ID attributes, given by #set IDAttributes
	private IdAttributeMatcher						idAttributes		= null;

	private QualifiedName							groupQName;

	public Definitions() {

		super(null);

		this.functionsByName = new Hashtable<String, Definition>();
		this.variables = new Vector<Definition>();
		this.functions = new Vector<FunctionDefinition>();
		this.functionsByQName = new Hashtable<String, FunctionDefinition>();
		this.arityKeys = new Hashtable<String, String>();
		this.overloads = new Hashtable<String, Vector<FunctionDefinition>>();
		this.sets = new Hashtable<String, SetDefinition>();

		// Defaults are present from the start, so getSet on these names never throws. A later #set
		// with the same name overwrites them. None of these names reaches the throwing groupQName
		// branch, so the catch never fires here.
		try {
			this.addSet(new SetDefinition(null, null, "singleStep", new ValueExpr(new UPLBool(false))));
			this.addSet(new SetDefinition(null, null, "traceRuleApplication", new ValueExpr(new UPLBool(false))));
			this.addSet(new SetDefinition(null, null, "leaveEvents", new ValueExpr(new UPLBool(false))));

			String defaultRuleMode = "break";
			this.addSet(new SetDefinition(null, null, "defaultRuleMode", new ValueExpr(new UPLString(defaultRuleMode))));
		} catch (EvaluationException ex) {
		}
	}

	public Definitions addVariable(Definition definition) throws EvaluationException {

		// A second variable with the same key replaces the map entry but stays in the variables
		// vector as well.
		this.functionsByName.put(definition.getQualifiedName().getKey(), definition);
		this.variables.add(definition);

		return this;
	}

	public Definitions addVariable(VariableDefinition definition) throws EvaluationException {
		return this.addVariable((Definition) definition);
	}

	public Vector<Definition> getVariables() {
		return this.variables;
	}

	/**
	 * Adds a new function definition after checking it.
	 * 
	 * @param newFunction
	 * @return this (method cascading possible)
	 * @throws EvaluationException if a function with the same qualified name is already defined, if 'main', 'error-finalize', 'condition' or
	 *             'message-text' is declared to accept parameters, or if 'condition' or 'message-text' is declared with a wrong return type
	 */
	public Definitions addFunction(FunctionDefinition newFunction) throws EvaluationException {

		// two functions with the same qualified name are not allowed
		FunctionDefinition fd = this.functionsByQName.get(newFunction.getQualifiedName());

		// Overloads must differ in qualified name. A repeated qualified name is rejected before
		// anything is stored.
		if (fd != null) {
			throw new EvaluationException(5, newFunction.getDeclarationLocation(), "Function '" + newFunction.getName() + "' ("
					+ "qualified '" + newFunction.getQualifiedName() + "') already defined at " + fd.getDeclarationLocation().getPosition());
		}

		if (newFunction.getName().equals("main")) {

			if (newFunction.getArity() != 0) {
				throw new EvaluationException(5, newFunction.getDeclarationLocation(), "Function '" + newFunction.getName() + "'"
						+ " may not be declared to accept parameters.");
			}

		} else if (newFunction.getName().equals("error-finalize")) {

			if (newFunction.getArity() != 0) {
				throw new EvaluationException(5, newFunction.getDeclarationLocation(), "Function '" + newFunction.getName() + "'"
						+ " may not be declared to accept parameters.");
			}

		} else if (newFunction.getName().equals("condition")) {

			if (newFunction.getArity() != 0) {
				throw new EvaluationException(5, newFunction.getDeclarationLocation(), "Function '" + newFunction.getName() + "'"
						+ " may not be declared to accept parameters.");
			}
			// The error messages tie return type 7 to Bool and 5 to String.
			if (newFunction.getReturnType() != 7) {
				throw new EvaluationException(5, newFunction.getDeclarationLocation(), "Function '" + newFunction.getName() + "'"
						+ " may only be declared to return a Bool.");
			}
		} else if (newFunction.getName().equals("message-text")) {

			if (newFunction.getArity() != 0) {
				throw new EvaluationException(5, newFunction.getDeclarationLocation(), "Function '" + newFunction.getName() + "'"
						+ " may not be declared to accept parameters.");
			}
			if (newFunction.getReturnType() != 5) {
				throw new EvaluationException(5, newFunction.getDeclarationLocation(), "Function '" + newFunction.getName() + "'"
						+ " may only be declared to return a String.");
			}
		}

		// Registration happens only after every check has passed, so a rejected function leaves no
		// trace in any table.
		this.functions.add(newFunction);
		this.functionsByQName.put(newFunction.getQualifiedName(), newFunction);

		// also build arityKeys
		String before = null;
		if ((before = (String) this.arityKeys.get(newFunction.getName())) == null) {
			before = "";
		}
		before += ">" + newFunction.getArity() + "<";
		before += ">>" + newFunction.getSignature() + "<<";
		this.arityKeys.put(newFunction.getName(), before);

		// also build function overload Vector
		Vector<FunctionDefinition> v = (Vector<FunctionDefinition>) this.overloads.get(newFunction.getName() + "_" + newFunction.getArity());
		if (v == null) {
			v = new Vector<FunctionDefinition>();
		}
		v.add(newFunction);

		this.overloads.put(newFunction.getName() + "_" + newFunction.getArity(), v);

		return this;
	}

	public Definitions addSet(SetDefinition set) throws EvaluationException {

		this.sets.put(set.getName(), set);

		// These names match without regard to case, but the sets table stores them under the exact
		// spelling, and getSet looks them up with case.
		if (set.getName().equalsIgnoreCase("IDAttributes")) {
			this.idAttributes = new IdAttributeMatcher(set.getValue().getAsString(), set.getLocation().getNamespaces());
		}

		if (set.getName().equalsIgnoreCase("groupQName")) {
			QualifiedName nameOfGroup = null;
			try {
				// If the value cannot be cast to an id, groupQName keeps its previous value and an
				// EvaluationException is thrown. The set itself has already been stored by then.
				nameOfGroup = ((UPLId) set.getValue().castAs(4, set.getLocation().getNamespaces())).getQualifiedName();
				this.groupQName = nameOfGroup;
			} catch (UPLValueException e) {
				throw new EvaluationException(5, set.getLocation(), "#set groupQName := " + set.getValue().getAsUPL()
						+ " : " + set.getValue().getAsUPL() + " is not a valid QName");
			}
		}

		return this;
	}

	public FunctionDefinition getFunction(String qName) {

		FunctionDefinition fdef = this.functionsByQName.get(qName);

		return fdef;
	}

	@SuppressWarnings("unchecked")
	public Vector<FunctionDefinition> getOverloads(String qName, int arity) {

		Vector<FunctionDefinition> v = (Vector<FunctionDefinition>) this.overloads.get(qName + "_" + arity);

		if (v == null) {
			v = new Vector<FunctionDefinition>();
		}

		return v;
	}

	/**
	 * Only overloads with the same arity as args are considered. A negative rating means no match,
	 * and the lowest rating wins. A better rating resets the count to 1 and restarts the location
	 * list. Example ratings 3,1,1 give a count of 2 and an ambiguity error. Ratings of only -1
	 * give a no-match error.
	 */
	public FunctionDefinition resolveFunction(String qName, Arguments args) throws UPLException {

		FunctionDefinition fd = null;

		Vector<FunctionDefinition> v = this.getOverloads(qName, args.getArgumentCount());

		// with more than one best match, the error lists the locations of all of them

		int minUri = 99999999; // best match
		int counter = 0; // counts matches only. Zero means no matches, which leads to an Exception.

		String matchLocations = "";

		for (FunctionDefinition fd2 : v) {
			int rating = fd2.getMatchRating(args);

			if (rating > -1) {
				if (rating < minUri) {
					fd = fd2;
					counter = 1;

					minUri = rating;
					matchLocations = fd2.getDeclarationLocation().getPosition();
				} else if (rating == minUri) {
					counter++;
					matchLocations = matchLocations + ", " + fd2.getDeclarationLocation().getPosition();
				}
			}
		}

		if (counter > 1) {
			throw new UPLEvalException("Function " + qName + ": More than one matching function definition for actual parameters " + args.getTypeNames() + " found. "
					+ "Locations are: " + matchLocations, UPLEvalException.kEXCEPTION_EVAL);
		} else if (counter == 0) {
			throw new UPLEvalException("Function " + qName + ": No matching function definition found for actual parameters " + args.getTypeNames() + ".", UPLEvalException.kEXCEPTION_EVAL);
		}

		return fd;
	}

	/**
	 * Returns whether any function with the given name is defined.
	 * 
	 * @param qName function name.
	 */
	public boolean hasFunction(String qName) {
		// Looks up the plain name used by addFunction, not the qualified name.
		String temp = (String) this.arityKeys.get(qName);
		if (temp != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns whether the function with the given name and given arity is defined.
	 * 
	 * @param qName function name.
	 */
	public boolean hasArity(String qName, int arity) {

		String searchKey = null;
		String temp;
		if ((temp = (String) this.arityKeys.get(qName)) != null) {
			if (temp.indexOf(">" + arity + "<") > -1) {
				return true;
			}
			return false;
		}
		return false;
	}

	public UPLValue getSet(String id) throws UPLException {

		SetDefinition set = (SetDefinition) this.sets.get(id);

		if (set == null) {
			throw new UPLEvalException("No #set for '" + id + "' was made.");
		}

		return set.getValue();
	}

	@Override
	public UPLValue execute(Context context) throws UPLException {

		Object returnValue = null;

		this.notifyDebugger(context);

		returnValue = this.executeBody(context);

		return (UPLValue) returnValue;
	}

	@Override
	protected UPLValue executeBody(Context context) throws UPLException {

		UPLValue returnValue = new UPLVoid("");

		return returnValue;
	}

	public boolean isIdAttribute(Attr attr) {
		if (this.idAttributes == null) {
			// Without #set IDAttributes the DOM's own isId decides.
			return attr.isId(); // return standard value.
		}
		return this.idAttributes.matches(attr); // otherwise use the attributes given by #set IDAttributes.
	}

	public final QualifiedName getGroupQName() {
		return this.groupQName;
	}

	@Override
	public String describe() {

		Declaration param = null;
		boolean first = true;
		String sign = "";

		String result = "Definitions(" + "\nparameters:";

		// append parameters
		if (this.functionsByName == null || this.functionsByName.size() == 0) {
			result += "none";
		} else {
			Enumeration en = this.functionsByName.elements();
			while (en.hasMoreElements()) {
				if (!first) {
					result += ",";
				} else {
					first = false;
				}

				param = (Declaration) en.nextElement();
				result += param.describe();
			}
		}

		first = true;
		result += "\nfunctions:";

		// append functions
		if (this.functions == null || this.functions.size() == 0) {
			result += "none";
		} else {
			Enumeration en = this.functions.elements();
			while (en.hasMoreElements()) {
				if (!first) {
					result += ",";
				} else {
					first = false;
				}

				param = (Declaration) en.nextElement();
				result += param.describe();
			}
		}

		first = true;
		result += "\nsets:";

		// append sets
		if (this.sets == null || this.sets.size() == 0) {
			result += "none";
		} else {
			Enumeration en = this.sets.elements();
			while (en.hasMoreElements()) {
				if (!first) {
					result += ",";
				} else {
					first = false;
				}

				param = (Declaration) en.nextElement();
				result += param.describe();
			}
		}

		result += "\n)";

		return result;
	}
}
