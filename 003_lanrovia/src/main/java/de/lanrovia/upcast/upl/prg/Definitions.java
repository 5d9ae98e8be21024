package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLParsingException;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.IDAttributes;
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
	 * variables. getDebugString lists it as parameters.
	 */
	private Hashtable<String, ParameterDefinition>			functionsByName		= null;
	private Vector<ParameterDefinition>						variables			= null;
	private Vector<FunctionDef>				functions			= null;
	private Hashtable<String, FunctionDef>	functionsByQName	= null;
	/**
	 * Per plain function name, one ">arity<>>signature<<" chunk is appended for each definition.
	 * For example, f with arities 1 and 2 gives ">1<>>s1<<>2<>>s2<<", which hasArity searches for
	 * ">2<".
	 */
	private Hashtable<String, String>				arityKeys			= null;
	/**
	 * Keyed as name + "_" + arity, e.g. "f_2". It holds every overload with that arity.
	 */
	private Hashtable<String, Vector<FunctionDef>> overloads		= null;

	// #set definitions by name
	private Hashtable<String, SetExpr>		sets				= null;

	// attributes to be treated as ID attributes, given by #set IDAttributes
	private IDAttributes						idAttributes		= null;

	private QualifiedName							groupQName;

	public Definitions() {

		super(null);

		this.functionsByName = new Hashtable<String, ParameterDefinition>();
		this.variables = new Vector<ParameterDefinition>();
		this.functions = new Vector<FunctionDef>();
		this.functionsByQName = new Hashtable<String, FunctionDef>();
		this.arityKeys = new Hashtable<String, String>();
		this.overloads = new Hashtable<String, Vector<FunctionDef>>();
		this.sets = new Hashtable<String, SetExpr>();

		// Defaults are present from the start, so getSetValue on these names never throws. A later #set
		// with the same name overwrites them. None of these names reaches the throwing groupQName
		// branch, so the catch never fires here.
		try {
			this.addSetDefinition(new SetExpr(null, null, "singleStep", new ValueExpr(new UPLBool(false))));
			this.addSetDefinition(new SetExpr(null, null, "traceRuleApplication", new ValueExpr(new UPLBool(false))));
			this.addSetDefinition(new SetExpr(null, null, "leaveEvents", new ValueExpr(new UPLBool(false))));

			String defaultRuleMode = "break";
			this.addSetDefinition(new SetExpr(null, null, "defaultRuleMode", new ValueExpr(new UPLString(defaultRuleMode))));
		} catch (UPLParsingException ex) {
		}
	}

	public Definitions addParameterDefinition(ParameterDefinition definition) {

		// A second variable with the same key replaces the map entry but stays in the variables
		// vector as well.
		this.functionsByName.put(definition.getQualifiedName().getExpandedName(), definition);
		this.variables.add(definition);

		return this;
	}

	public Definitions addVariableDefinition(VariableDefinition definition) {
		return this.addParameterDefinition(definition);
	}

	public Vector<ParameterDefinition> getParameterDefinitionsSequence() {
		return this.variables;
	}

	/**
	 * Adds a new function definition after checking it.
	 * 
	 * @param newFunction
	 * @return this (method cascading possible)
	 * @throws UPLParsingException if a function with the same qualified name is already defined, if 'main', 'error-finalize', 'condition' or
	 *             'message-text' is declared to accept parameters, or if 'condition' or 'message-text' is declared with a wrong return type
	 */
	public Definitions addUserDefinedFunctionDefinition(FunctionDef newFunction) throws UPLParsingException {

		// two functions with the same qualified name are not allowed
		FunctionDef fd = this.functionsByQName.get(newFunction.getSignaturedName());

		// Overloads must differ in qualified name. A repeated qualified name is rejected before
		// anything is stored.
		if (fd != null) {
			throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, newFunction.getNameSymbol(), "Function '" + newFunction.getName() + "' ("
					+ "qualified '" + newFunction.getSignaturedName() + "') already defined at " + fd.getNameSymbol().getPosition());
		}

		if (newFunction.getName().equals("main")) {

			if (newFunction.getNumberOfParams() != 0) {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, newFunction.getNameSymbol(), "Function '" + newFunction.getName() + "'"
						+ " may not be declared to accept parameters.");
			}

		} else if (newFunction.getName().equals("error-finalize")) {

			if (newFunction.getNumberOfParams() != 0) {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, newFunction.getNameSymbol(), "Function '" + newFunction.getName() + "'"
						+ " may not be declared to accept parameters.");
			}

		} else if (newFunction.getName().equals("condition")) {

			if (newFunction.getNumberOfParams() != 0) {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, newFunction.getNameSymbol(), "Function '" + newFunction.getName() + "'"
						+ " may not be declared to accept parameters.");
			}
			// The error messages tie return type 7 to Bool and 5 to String.
			if (newFunction.getReturnType() != 7) {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, newFunction.getNameSymbol(), "Function '" + newFunction.getName() + "'"
						+ " may only be declared to return a Bool.");
			}
		} else if (newFunction.getName().equals("message-text")) {

			if (newFunction.getNumberOfParams() != 0) {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, newFunction.getNameSymbol(), "Function '" + newFunction.getName() + "'"
						+ " may not be declared to accept parameters.");
			}
			if (newFunction.getReturnType() != 5) {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, newFunction.getNameSymbol(), "Function '" + newFunction.getName() + "'"
						+ " may only be declared to return a String.");
			}
		}

		// Registration happens only after every check has passed, so a rejected function leaves no
		// trace in any table.
		this.functions.add(newFunction);
		this.functionsByQName.put(newFunction.getSignaturedName(), newFunction);

		// also build arityKeys
		String before = null;
		if ((before = (String) this.arityKeys.get(newFunction.getName())) == null) {
			before = "";
		}
		before += ">" + newFunction.getNumberOfParams() + "<";
		before += ">>" + newFunction.getSignature() + "<<";
		this.arityKeys.put(newFunction.getName(), before);

		// also build function overload Vector
		Vector<FunctionDef> v = (Vector<FunctionDef>) this.overloads.get(newFunction.getName() + "_" + newFunction.getNumberOfParams());
		if (v == null) {
			v = new Vector<FunctionDef>();
		}
		v.add(newFunction);

		this.overloads.put(newFunction.getName() + "_" + newFunction.getNumberOfParams(), v);

		return this;
	}

	public Definitions addSetDefinition(SetExpr set) throws UPLParsingException {

		this.sets.put(set.getName(), set);

		// These names match without regard to case, but the sets table stores them under the exact
		// spelling, and getSetValue looks them up with case.
		if (set.getName().equalsIgnoreCase("IDAttributes")) {
			this.idAttributes = new IDAttributes(set.getValue().getAsString(), set.getStartSymbol().getNamespaceManager());
		}

		if (set.getName().equalsIgnoreCase("groupQName")) {
			QualifiedName nameOfGroup = null;
			try {
				// If the value cannot be cast to an id, groupQName keeps its previous value and an
				// UPLParsingException is thrown. The set itself has already been stored by then.
				nameOfGroup = QualifiedName.fromEngineName(((UPLId) set.getValue().castAs(UPLValue.kTYPE_ID, set.getStartSymbol().getNamespaceManager().toUpcastNamespaceContext())).getQualifiedName());
				this.groupQName = nameOfGroup;
			} catch (UPLValueException e) {
				throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, set.getStartSymbol(), "#set groupQName := " + set.getValue().getAsUPL()
						+ " : " + set.getValue().getAsUPL() + " is not a valid QName");
			}
		}

		return this;
	}

	public FunctionDef getFunctionForQualifiedName(String qName) {

		FunctionDef fdef = this.functionsByQName.get(qName);

		return fdef;
	}

	@SuppressWarnings("unchecked")
	public Vector<FunctionDef> getOverloads(String qName, int arity) {

		Vector<FunctionDef> v = (Vector<FunctionDef>) this.overloads.get(qName + "_" + arity);

		if (v == null) {
			v = new Vector<FunctionDef>();
		}

		return v;
	}

	/**
	 * Only overloads with the same arity as args are considered. A negative rating means no match,
	 * and the lowest rating wins. A better rating resets the count to 1 and restarts the location
	 * list. Example ratings 3,1,1 give a count of 2 and an ambiguity error. Ratings of only -1
	 * give a no-match error.
	 */
	public FunctionDef getFunctionDef(String qName, Arguments args) throws UPLEvalException {

		FunctionDef fd = null;

		Vector<FunctionDef> v = this.getOverloads(qName, args.getArgumentCount());

		// with more than one best match, the error lists the locations of all of them

		int minUri = 99999999; // best match
		int counter = 0; // counts matches only. Zero means no matches, which leads to an Exception.

		String matchLocations = "";

		for (FunctionDef fd2 : v) {
			int rating = fd2.matchRating(args);

			if (rating > -1) {
				if (rating < minUri) {
					fd = fd2;
					counter = 1;

					minUri = rating;
					matchLocations = fd2.getNameSymbol().getPosition();
				} else if (rating == minUri) {
					counter++;
					matchLocations = matchLocations + ", " + fd2.getNameSymbol().getPosition();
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
	public boolean userDefinedFunctionForNameExists(String qName) {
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
	public boolean userDefinedFunctionForNameExists(String qName, int arity) {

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

	public UPLValue getSetValue(String id) throws UPLEvalException {

		SetExpr set = (SetExpr) this.sets.get(id);

		if (set == null) {
			throw new UPLEvalException("No #set for '" + id + "' was made.");
		}

		return set.getValue();
	}

	@Override
	public UPLValue eval(Context context) throws UPLEvalException {

		Object returnValue = null;

		this.obeyBreakpoint(context);

		returnValue = this.evalBody(context);

		return (UPLValue) returnValue;
	}

	@Override
	protected UPLValue evalBody(Context context) throws UPLEvalException {

		UPLValue returnValue = new UPLVoid("");

		return returnValue;
	}

	public boolean isFilteredAttribute(Attr attr) {
		if (this.idAttributes == null) {
			// Without #set IDAttributes the DOM's own isId decides.
			return attr.isId(); // return standard value.
		}
		return this.idAttributes.isID(attr); // otherwise use the attributes given by #set IDAttributes.
	}

	public final QualifiedName getDefaultQualifiedName() {
		return this.groupQName;
	}

	/**
	 * Every mode yields an empty string, as for Rules.
	 */
	public String getPrettyPrint(int mode) {
		return "";
	}

	@Override
	public String getDebugString() {

		Definition param = null;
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

				param = (Definition) en.nextElement();
				result += param.getDebugString();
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

				param = (Definition) en.nextElement();
				result += param.getDebugString();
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

				param = (Definition) en.nextElement();
				result += param.getDebugString();
			}
		}

		result += "\n)";

		return result;
	}
}
