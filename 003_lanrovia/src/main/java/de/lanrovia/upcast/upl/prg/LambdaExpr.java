package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLParsingException;
import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLLambda;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.namespace.QualifiedName;

/**
 * Expression referring to a function by name, evaluating to a lambda value that can be invoked with arguments.
 */

public class LambdaExpr extends Prg {

	/**
	 * Holds the same symbol that is passed to the super constructor as the start symbol.
	 */
	private UPLSymbol location = null;
	private QualifiedName name = null;

	public LambdaExpr(UPLSymbol location, QualifiedName name) {
		super(location);
		this.location = location;
		this.name = name;
	}

	@Override
	public UPLValue eval(Context context) throws UPLEvalException {

		UPLValue resultValue = null;

		this.obeyBreakpoint(context);

		resultValue = this.evalBody(context);

		return resultValue;
	}

	@Override
	protected UPLValue evalBody(Context context) throws UPLEvalException {

		Object returnValue = null;

		// Evaluating only wraps this expression. The referenced function runs later, through
		// invoke.
		return new UPLLambda(this);
	}

	/**
	 * Calls the function referenced by this LambdaExpr with the given arguments.
	 * 
	 * @return The return value of the called function.
	 */
	public UPLValue invoke(Context context, UPLList parameterValues, Definitions namespace) throws UPLEvalException {

		// the call is made through a temporary FunctionCall with already evaluated arguments

		// given arguments
		Arguments args = new Arguments();
		for (int i = 0; i < parameterValues.getLength(); i++) {

			UPLValue value = parameterValues.getValue(i);
			// The values are already evaluated. Each one is stored both as a ValueExpr
			// program and as its value, so nothing is executed again.
			args.addArgumentWithValue(new ValueExpr(value), value);
		}
		FunctionCall fc = new FunctionCall(this.name, location, args, namespace);

		// function resolving: builtins first, then user-defined functions
		try {
			// An error from resolving is printed, not rethrown, and execution follows regardless.
			if (fc.testForInternalFunctionCall() != 2) {
				fc.testForUserDefinedFunctionCall();
			}
		} catch (UPLParsingException pe) {
			pe.printStackTrace();
		}

		// result
		return fc.eval(context);
	}

	/**
	 * Returns a succinct one-line description of the LambdaExpr class.
	 */
	@Override
	public String getDebugString() {

		// With a null name the description is empty.
		StringBuilder result = new StringBuilder();
		if (this.name != null) {
			result.append("LambdaExpr(");
			result.append(this.name);
			result.append(")");
		}

		return result.toString();
	}

}
