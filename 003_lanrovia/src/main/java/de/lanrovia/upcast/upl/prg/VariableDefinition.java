/*
 * Defines a declared variable on top of ParameterDefinition, adding a final flag and a storage
 * scope. Evaluating it runs the initial-value program, or falls back to a default for the declared
 * type when there is none.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.Parameter;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.namespace.QualifiedName;

public class VariableDefinition extends ParameterDefinition {

	public static enum StorageType {

		/**
		 * getDebugString prints the scope by its enum constant name, for example RUN.
		 */
		APPLICATION, RUN, PIPELINE, MODULE, SERVER, SESSION, REQUEST, LOCAL, REALM ;

	};

	private boolean isFinal = false;

	private StorageType storageType;

	public VariableDefinition(UPLSymbol location, UPLSymbol declarationLocation, QualifiedName name, boolean isFinal, StorageType storageType,
			int type, Prg defaultValue) {

		super(location, declarationLocation, name, type, defaultValue);
		this.isFinal = isFinal;
		this.storageType = storageType;
	}

	@Override
	protected UPLValue evalInternal(Context context) throws UPLEvalException {

		UPLValue returnValue = null;

		if (this.initialValue != null) {
			// The initial-value program is evaluated again on every call, so its result reflects
			// the context at that moment.
			returnValue = this.initialValue.eval(context);
		} else {
			// without an initial value, a value is created from the declared type
			returnValue = Parameter.getDefaultValue(this.type, false);
		}

		return returnValue;

	}

	public StorageType getStorageType() {
		return this.storageType;
	}

	public boolean isFinal() {
		return isFinal;
	}

	/**
	 * Returns a one-line description of this VariableDefinition object.
	 * 
	 */
	@Override
	public String getDebugString() {

		String result = "VARIABLEDEF(";
		result += "qualifiedName:'" + this.qualifiedName + "'";
		result += ", isFinal:'" + isFinal + "'";
		result += ", storageType:'" + this.storageType.toString() + "'";
		result += ", type:'" + UPLValue.getTypeName(this.type) + "'";
		// initialValue is a Prg, so concatenation prints its debug string through Prg.toString, or
		// null when there is none.
		result += ", initialValue:'" + this.initialValue + "'";
		result += ")";

		return result;
	}
}
