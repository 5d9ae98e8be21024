package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.Parameter;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.namespace.QualifiedName;

/**
 * Prg that represents a definition of a UPL parameter.
  */
public class ParameterDefinition extends de.lanrovia.upcast.upl.prg.Definition {
	/**
	 * Holds the type symbol, not the defining symbol given to the superclass; getSymbol returns
	 * this one.
	 */
	protected UPLSymbol symbol = null;
	protected QualifiedName qualifiedName = null;
	/**
	 * UPL type code, used for the default value and for the type name in debug output.
	 */
	protected int type = 1;
	protected Prg initialValue = null;

	/**
	 * Constructor.
	 *
	 * @param    definingIdSymbol    Symbol of the definition (for debugging,
	 *                               tracing).
	 * @param    typeSymbol          Symbol of the type.
	 * @param    qname               Qualified name.
	 * @param    type                UPL type.
	 * @param    initialValue        Value that is tried to set.
	 */
	public ParameterDefinition(UPLSymbol definingIdSymbol, UPLSymbol typeSymbol,
	    QualifiedName qname, int type, Prg initialValue) {
		super(definingIdSymbol);
		this.symbol = typeSymbol;
		this.qualifiedName = qname;
		this.type = type;
		this.initialValue = initialValue;
	}

	public UPLSymbol getSymbol() {
		return symbol;
	}

	public de.lanrovia.upcast.util.namespace.QualifiedName getQualifiedName() {
		return qualifiedName;
	}

	public int getType() {
		return type;
	}

	public UPLValue eval(Context context) throws UPLEvalException {
		UPLValue value = null;

		obeyBreakpoint(context);
		value = evalInternal(context);

		return value;
	}

	/**
	 * Only computes the value, it does not store it. Without an initial value, the default value
	 * of the declared type is returned.
	 */
	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		de.lanrovia.upcast.upl.val.UPLValue value = null;

		if (initialValue != null) {
			value = initialValue.eval(context);
		} else {
			// try to set default value of parameter
			value = de.lanrovia.upcast.upl.util
			    .Parameter.getDefaultValue(type, false);
		}

		return value;
	}

	public String getDebugString() {
		String dbgs = "";
		dbgs += "PARAMETERDEF(" + "qualifiedName:'" + qualifiedName + "'";
		dbgs += ", type:'" + de.lanrovia.upcast.upl.val.UPLValue
		    .getTypeName(type) + "'";
		// Uses the Prg's toString, not getDebugString; a missing initial value prints as 'null'.
		dbgs += ", initialValue:'" + initialValue + "'";
		dbgs += ")";
		return dbgs;
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}
}
