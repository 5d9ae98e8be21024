/*
 * Evaluates an assignment in a UPL program. eval pushes the variable symbol onto the context,
 * checks the breakpoint and runs evalInternal, and pops the symbol in finally even when evaluation
 * throws. evalInternal evaluates the right-hand program once. If the name's namespace is a realm
 * namespace, the value is stored as a realm variable. Otherwise it is treated as a UPL variable:
 * the final rule is enforced, the value is coerced to the declared type, and it is stored on the
 * parameter stack for LOCAL storage or in the context's variable store for any other storage. The
 * stored value is returned.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.common.Constants;
import de.lanrovia.upcast.upl.parser.Symbol;
import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;
import lombok.SneakyThrows;

public class AssignExpr extends Prg {

	private Symbol symbol;
	private Prg prg = null;

	private UPLSymbol varSymbol = null;

	public AssignExpr(Symbol symbol, Prg prg, UPLSymbol varSymbol) {
		super(varSymbol);
		this.symbol = symbol;
		this.prg = prg;

		this.varSymbol = varSymbol;
	}

	public UPLValue eval(Context context) throws UPLEvalException {
		UPLValue result = null;
		// The pushed symbol is the one peekSymbol returns in evalInternal's error handler, where
		// its position prefixes the rethrown message.
		context.pushSymbol(varSymbol);
		try {
			obeyBreakpoint(context);

			result = evalInternal(context);
		} finally {
			context.popSymbol();
		}

		return result;
	}

	@SneakyThrows
	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		UPLValue result = prg.eval(context);

		try {
			// A null namespace URI goes straight to the UPL variable path. Realm variables skip
			// both the final check and the type coercion.
			if ((symbol.getQualifiedName().getNamespaceURI() != null) &&
					(Constants.kVarRealmNamespaceNames.contains(symbol.getQualifiedName().getNamespaceURI()))) {
				//realm variable
				context.setRealmVariable(symbol.getQualifiedName(), result);
			} else {
				//upl variable

				//If the upl variable/parameter is final it must not be already set.
				if (symbol.isFinal()) {
					//Determine actual parameter based on storage.
					UPLValue actualParameterValue = null;
					switch (symbol.getStorageType()) {
						case LOCAL:
							actualParameterValue = context.getRunner().getParameterStack().getParameterValue(symbol.getQualifiedName());
							break;
						default:
							actualParameterValue = context.getUPLVariable(symbol.getStorageType(), symbol.getQualifiedName());
							break;
					}
					// A final symbol may be written only while its current value is not valid.
					// That value is read from the same storage the write below uses.
					if (actualParameterValue.isValid())
						throw new UPLEvalException("The parameter/variable '" + symbol.getQualifiedName().toString() + "' is final and may be set only once.");
				}
				//Coerce the result to the declared type of the symbol.
				result = UPLValue.coerceToType(symbol.getType(), symbol.getQualifiedName(), result);
				//Now assign parameter (if storage is local) or
				//variable (otherwise)
				switch (symbol.getStorageType()) {
					case LOCAL:
						context.getRunner().getParameterStack().setParameterValue(symbol.getQualifiedName(), result);
						break;
					default:
						context.setUPLVariable(symbol.getStorageType(), symbol.getQualifiedName(), symbol.getType(), result);
						break;
				}
			}
		} catch (UPLEvalException e) {
			throw new UPLEvalException(context.peekSymbol().getPosition() + ": " + e.toString());
		}

		return result;
	}

	public String getDebugString() {
		String name = "ASSIGN";

		name += "(";

		if (symbol.getQualifiedName() != null) {
			name += symbol.getQualifiedName().toString() + ",";
		}

		if (prg != null) {
			name += prg.getDebugString();
		}

		return name + ")";
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}

}
