package de.lanrovia.upcast.upl.prg;

import de.lanrovia.common.Constants;
import de.lanrovia.upcast.upl.parser.Symbol;
import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;

/**
 * Prg that represents a call of a UPL parameter/variable. Notice: This doesn't
  * call a user-defined function (Rules/RuleCall).
  */
public class ParameterCall extends de.lanrovia.upcast.upl.prg.Prg {
	/**
	 * Declared symbol; decides namespace, storage type, value type and finality.
	 */
	private Symbol symbol;
	/** Position of the call (only used for tracing).*/
	private UPLSymbol callingSymbol = null;

	/**
	 * Constructor.
	 *
	 * @param    symbol              Symbol of the parameter/variable.
	 * @param    callingSymbol       Symbol of the call (for debugging, tracing).
	 */
	public ParameterCall(
	    Symbol symbol, UPLSymbol callingSymbol) {
		super(callingSymbol);
		this.symbol = symbol;
		this.callingSymbol = callingSymbol;
	}

	public UPLValue eval(Context context) throws UPLEvalException {
		UPLValue value = null;

		obeyBreakpoint(context);
		value = evalInternal(context);

		return value;
	}

	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		UPLValue value = null;

		try {

			// Names in a realm namespace are read from the context's realm variables regardless of
			// storage type; a name without a namespace URI always takes the regular path.
			if ((symbol.getQualifiedName().getNamespaceURI() != null) &&
			    Constants.kVarRealmNamespaceNames.contains(
						symbol.getQualifiedName().getNamespaceURI())) {
				// differentiate between realm variable and natural variables/parameters
				value = context.getRealmVariable(symbol.getQualifiedName());

				// Unset realm variables come back as null, whereas regular ones come back invalid
				// (checked below).
				if (value == null) {
					throw new UPLEvalException("The realm variable '" +
					    symbol.getQualifiedName().toString() +
					    "' has not yet a value.");
				}
			} else {

				// LOCAL values live on the runner's parameter stack; every other storage type is
				// looked up in the context by storage type and name.
				switch (symbol.getStorageType()) {
					case LOCAL:
						// local definition
						value = context.getRunner().getParameterStack()
						    .getParameterValue(symbol.getQualifiedName());
						break;
					default:
						// rule, global definition
						value = context
						    .getUPLVariable(symbol.getStorageType(), symbol.getQualifiedName());
						break;
				}

				if (!value.isValid()) {
					throw new UPLEvalException("The parameter/variable '" +
					    symbol.getQualifiedName().toString() +
					    "' has not yet a value.");
				}
			}
		} catch (UPLEvalException e) {
			throw new UPLEvalException(callingSymbol.getPosition() + ": " +
			    e.toString());
		}

		return value;
	}

	/**
	 * Stores the value after coercion to the declared type and returns the coerced value, which
	 * may differ from the argument. A final symbol can be set only while its current value is
	 * invalid.
	 */
	public UPLValue setValue(Context context, UPLValue value)
	    throws UPLEvalException {
		UPLValue value2 = null;

		// throw exception if the variable/parameter is final and already set
		if (symbol.isFinal()) {
			// final symbol: check whether a value exists yet
			UPLValue currentValue = null;

			switch (symbol.getStorageType()) {
				case LOCAL:
					currentValue = context.getRunner().getParameterStack()
					    .getParameterValue(symbol.getQualifiedName());
					break;
				default:
					currentValue = context.getUPLVariable(symbol.getStorageType(),
							symbol.getQualifiedName());
					break;
			}

			// This check is outside the try below, so its error carries no call position.
			if (currentValue.isValid()) {
				throw new UPLEvalException("The parameter/variable '" +
				    symbol.getQualifiedName().toString() +
				    "' is final and may be set only once.");
			}
		}

		try {
			// Coercion runs before storing, so a failed coercion leaves the stored value
			// unchanged.
			value2 =
			  de.lanrovia.upcast.upl.val.UPLValue.coerceToType(
			      symbol.getType(), symbol.getQualifiedName(), value);

			switch (symbol.getStorageType()) {
				case LOCAL:
					// local definition
					context.getRunner().getParameterStack()
					    .setParameterValue(symbol.getQualifiedName(), value2);
					break;
				default:
					context
					    .setUPLVariable(symbol.getStorageType(),
							symbol.getQualifiedName(),
							symbol.getType(), value2);
					break;
			}

		} catch (UPLEvalException e) {
			throw new UPLEvalException(callingSymbol.getPosition() + ": " +
			    e.toString());
		}

		return value2;
	}

	public String getDebugString() {
		String dbgs = "";
		dbgs += "PARAMETER(" + symbol.getQualifiedName().toString();
		dbgs += ")";
		return dbgs;
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}
}
