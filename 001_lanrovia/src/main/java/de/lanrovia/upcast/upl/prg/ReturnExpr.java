/*
 * Evaluates a return expression and checks its value against the return type on top of the
 * context's expected-return stack. eval pushes the return symbol onto the context while it
 * evaluates and pops it in a finally block, so the symbol stack stays balanced even when
 * evaluation throws.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLNull;
import de.lanrovia.upcast.upl.val.UPLValue;

/**
 * Return-value declaration.
  */
public class ReturnExpr extends de.lanrovia.upcast.upl.prg.Prg {
	private Prg prg = null;
	private UPLSymbol symbol = null;

	public ReturnExpr(Prg prg, UPLSymbol symbol) {
		super(symbol);
		this.prg = prg;
		this.symbol = symbol;

		// Sets the inherited flag that marks this node as ending with a return.
		this.terminatedByReturnPrg = true;
	}

	public boolean isReturnPrg() {
		return true;
	}

	public boolean isEmptyReturnPrg() {
		return prg instanceof de.lanrovia.upcast.upl.prg.EmptyExpr;
	}

	public UPLValue eval(Context context) throws UPLEvalException {
		UPLValue value = null;
		context.pushSymbol(symbol);
		try {
			obeyBreakpoint(context);
			value = evalInternal(context);
		} finally {
			context.popSymbol();
		}

		return value;
	}

	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		UPLValue value = null;

		// The check below passes when the expected type is 0 or 2, when the value is a UPLNull, or
		// when the value's type equals the expected one. Anything else fails with both type names
		// and the value in UPL form.
		value = prg.eval(context);

		// expected return types 0 and 2 accept any value
		if ((context.peekExpectedReturnValue() != 0) &&
		    (context.peekExpectedReturnValue() != 2) &&
		    ((value instanceof de.lanrovia.upcast.upl.val.UPLNull) ==
			  false) &&
		    (value.getType() != context.peekExpectedReturnValue())) {
			throw new UPLEvalException(symbol.getPosition() +
			    ": Expected type '" +
			    de.lanrovia.upcast.upl.val
				.UPLValue
				.getTypeName(
				context.peekExpectedReturnValue()) + "' for return. Got type '" +
			    value.getTypeName() + "' instead (value:" +
			    value.getAsUPL() + ").");
		}

		return value;
	}

	public String getDebugString() {
		String dbgs = "RETURN(";

		if (prg != null) {
			dbgs += prg.getDebugString();
		}

		dbgs += ")";
		return dbgs;
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}
}
