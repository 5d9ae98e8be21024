package de.lanrovia.upcast.upl.util;

import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.upl.prg.VariableDefinition;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLColor;
import de.lanrovia.upcast.upl.val.UPLId;
import de.lanrovia.upcast.upl.val.UPLLambda;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLNull;
import de.lanrovia.upcast.upl.val.UPLNumeric;
import de.lanrovia.upcast.upl.val.UPLPrg;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.namespace.QualifiedName;

/**
 * This represents a parameter in a UPL program.
 *
 * Parameters are alive during a portion of UPL program run time and contain a value in a 
 * fixed type.
 * 
 */

public class Parameter {

	private QualifiedName qualifiedName = null;
	VariableDefinition.StorageType storageType = null;
	private int type = 1;
	private UPLValue value = null;

	/**
	 * Unlike setValue, the constructor does not check the value against type.
	 */
	public Parameter(QualifiedName qualifiedName, VariableDefinition.StorageType storageType, int type,
			UPLValue value) {
		this.qualifiedName = qualifiedName;
		this.storageType = storageType;
		this.type = type;
		this.value = value;
	}

	/**
	 *	Gets the qualified name of this parameter. 
	 *
	 */
	public QualifiedName getQualifiedName() {
		return this.qualifiedName;
	}
  
	public VariableDefinition.StorageType getStorageType() {
		return this.storageType;
	}

	public int getType() {
		return this.type;
	}

	/**
	 * Sets this parameter to a new value.
	 */
	public void setValue(UPLValue value) throws UPLEvalException {
		// check, if the passed value has the same type as this parameter
		if ((this.type == value.getType()) || (this.type == UPLValue.kTYPE_VALUE) || (value.getType() == UPLValue.kTYPE_NULL)) {
			// Reached when the types match, when the parameter type is Value, or when the value type
			// is Null. A null value fails on getType.
			this.value = value;
		} else if ((this.type == UPLValue.kTYPE_COLOR) && (value.getType() == UPLValue.kTYPE_ID)) {
			// An Id value given to a Color parameter is converted with castToColor rather than
			// rejected.
			this.value = UPLColor.castToColor(value);
		} else {
			throw new UPLEvalException("Expected type '" + UPLValue.getTypeName(this.type) + "' for variable '"
					+ this.qualifiedName.toString() + "', got type '" + value.getTypeName() + "' instead (value="
					+ value.getAsUPL() + ").");
		}

	}

	/**
	 * Returns real value of parameter (no copies).
	 */
	public UPLValue getValue() {
		// Changing the returned object changes the parameter.
		return this.value;
	}
	
	/**
	 * Builds a fresh default for a type code and sets its valid flag. Codes outside 2 to 11 throw;
	 * 10 and 11 wrap null.
	 */
	public static UPLValue getDefaultValue(int type, boolean valid) throws UPLEvalException {
		UPLValue value = null;
		switch (type) {
			case 2 : value = new UPLNull(""); break;
			case 3 : value = new UPLNull(""); break;
			case 4 : value = new UPLId(""); break;
			case 5 : value = new UPLString(""); break;
			case 6 : value = new UPLNumeric(); break;
			case 7 : value = new UPLBool(false); break;
			case 8 : value = new UPLColor(0, 0, 0); break;
			case 9 : value = new UPLList(); break;
			case 10 : value = new UPLPrg(null); break;
			case 11 : value = new UPLLambda(null); break;
			default : throw new UPLEvalException("No default value for type '"+UPLValue.getTypeName(type)+"' in UPL defined.");
		}
		value.setValid(valid);
		return value;
	}

	public String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append("Parameter(");
		ret.append("name:'" + this.qualifiedName.toString() + "'");
		ret.append(" storageType:'" + this.storageType + "'");
		ret.append(" type:'" + UPLValue.getTypeName(this.type) + "'");
		// Only LOCAL parameters print their value.
		if (this.storageType == VariableDefinition.StorageType.LOCAL) {
			ret.append(" value:" + this.value.getAsUPL());
		} else {
			ret.append(" value:value is stored in a storage, not on the parameter stack");
		}
		ret.append(")");
		return ret.toString();
	}
}
