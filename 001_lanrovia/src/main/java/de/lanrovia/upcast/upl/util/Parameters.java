/*
 * Keeps a table of parameters or variables for one scope, keyed by QualifiedName, with a label
 * that appears only in the debug text. A name must be created with initParameter before it can be
 * read or written. getParameter, getParameterValue and setParameterValue all throw
 * UPLEvalException for a name that was never initialized, and initParameter throws for a name that
 * already exists.
 */
package de.lanrovia.upcast.upl.util;

import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.upl.prg.VariableDefinition;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.namespace.QualifiedName;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Parameters {
	/**
	 * Created empty in the constructor. Every value put here is a newly built Parameter, so a get
	 * after a successful containsKey check never returns null.
	 */
	private HashMap<QualifiedName, Parameter> parameters = null;
	/**
	 * Appears only in the toString output.
	 */
	private String forWhat = null;
	
	// *** Constructor ***
	public Parameters(String whatIsIt) {
		forWhat = whatIsIt;
		parameters = new HashMap<QualifiedName, Parameter>();
	}
	
	// *** Methods ***
	public HashMap<QualifiedName, Parameter> getParameters() {
		// Hands out the live map, not a copy, so callers that add or remove entries bypass the
		// existence and duplicate checks in the methods below.
		return parameters;
	}

	public boolean parameterExists(QualifiedName name) {
		return parameters.containsKey(name);
	}
	
	public Parameter getParameter(QualifiedName name) throws UPLEvalException {
		Parameter result = null;
		if (parameterExists(name)) {
			result = parameters.get(name);
		}
		else {
			// This message uses the name's toString, while the duplicate error in initParameter
			// uses getExpandedName.
			throw new UPLEvalException("Parameter/variable '" + name.toString() + "' not defined.");
		}
		return result;
	}
	
	public UPLValue getParameterValue(QualifiedName name) throws UPLEvalException {
		UPLValue result = null;
		if (parameterExists(name)) {
			result = parameters.get(name).getValue();
		}
		else {
			throw new UPLEvalException("Parameter/variable '" + name.toString() + "' not defined.");
		}
		return result;
	}
	
	/**
	 * Creates a new parameter holding the default value for the given type.
	 * Throws an exception if the parameter already exists.
	 */
	public void initParameter(QualifiedName name, VariableDefinition.StorageType storageType, int defaultValueType) 
		throws UPLEvalException {
		if (! parameterExists(name)) {
			// The starting value comes from Parameter.getDefaultValue for the given type code, and
			// the same code is stored in the new Parameter.
			UPLValue defaultValue = Parameter.getDefaultValue(defaultValueType, false);
		    parameters.put(name, new Parameter(name, storageType, defaultValueType, defaultValue));
		} 
		else {
			throw new UPLEvalException("Parameter/variable '" + name.getExpandedName() + 
								   "' is already initialized.");
		}
	}
	

	/**
	 * Sets the value of an existing parameter and returns the given value.
	 * Throws an exception if the parameter is not defined.
	 */
	public UPLValue setParameterValue(QualifiedName name, UPLValue value) throws UPLEvalException {
		UPLValue result = null;
		if (parameterExists(name)) {
			parameters.get(name).setValue(value);
			// Returns the argument itself rather than reading the value back from the Parameter.
			result = value;
		}
		else {
			throw new UPLEvalException("Parameter/variable '" + name.toString() + "' not defined.");
		}
		return result;
	}
	
	// *** debugging ***
	public String toString() {
		StringBuilder sb = new StringBuilder();
		Map.Entry<QualifiedName,Parameter> pairs;
		// HashMap iteration order is unspecified, so the order of the listed parameters can differ
		// between runs.
		for (Iterator<Map.Entry<QualifiedName, Parameter>> iter = parameters.entrySet().iterator(); iter.hasNext();) {
			pairs = iter.next();
			sb.append("\n      " + pairs.getValue());
		}
		return "Parameters(for:" + forWhat + ":" + sb.toString() + ")";
	}
	
	//--------------------------------------------------------------------------
	
	// *** static test ***
	public static void main(String[] args) {
		Parameters params = new Parameters("test block");

		try {
			QualifiedName n = new QualifiedName("a");
			QualifiedName n2 = new QualifiedName("b");
			// Declares "a" first, because calling setParameterValue on a name that is not yet
			// initialized would throw.
			params.initParameter(n, de.lanrovia.upcast.upl.prg.VariableDefinition.StorageType.LOCAL, 7);
			UPLValue dn = new UPLBool(false);
			params.setParameterValue(n, dn);
			System.out.println("exists(a)=" + params.parameterExists(n));
			// "b" is never initialized, so this prints false; asking for its value would throw
			// UPLEvalException.
			System.out.println("exists(b)=" + params.parameterExists(n2));
			System.out.println("a=" + params.getParameterValue(n));
			System.out.println(params);
		} catch (UPLEvalException e) {
			e.printStackTrace();
		}
	}

}
