/*
 * Represents an expression with no content. It has no start symbol, and evaluating it returns a
 * new UPLVoid after the breakpoint check.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;

public class EmptyExpr extends Prg {

	public EmptyExpr() {
		// The start symbol is null, so code that reads this node's start symbol must allow for
		// null.
		super(null);
	}

	public UPLValue eval(Context context) throws UPLEvalException {
		UPLValue result = null;
		obeyBreakpoint(context);

		result = evalInternal(context);

		return result;
	}

	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		return new UPLVoid("empty expr");
	}

	public String getDebugString() {
		return "EMPTY()";
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}

}
