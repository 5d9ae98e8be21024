/*
 * Represents a continue statement. Evaluating it returns a new UPLVoid marker, and isContinuePrg
 * reports true so that enclosing code can recognise the node.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;

public class ContinueExpr extends Prg {

	public ContinueExpr(UPLSymbol symbol) {
		super(symbol);
	}

	public UPLValue eval(Context context) throws UPLEvalException {
		UPLValue result = null;
		obeyBreakpoint(context);

		result = evalInternal(context);

		return result;
	}

	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		// No context state is changed here; any effect on a loop comes from how callers treat this
		// node or its value.
		return new UPLVoid("continue encountered");
	}

	public boolean isContinuePrg() {
		return true;
	}

	public String getDebugString() {
		return "CONTINUE()";
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}

}
