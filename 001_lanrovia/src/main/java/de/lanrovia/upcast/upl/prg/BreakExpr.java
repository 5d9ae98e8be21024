/*
 * Represents a break statement. Evaluating it only returns a UPLVoid marker, and isBreakPrg
 * reports true so that enclosing code can recognise the node.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;

public class BreakExpr extends Prg {

	public BreakExpr(UPLSymbol symbol) {
		super(symbol);
	}

	public UPLValue eval(Context context) throws UPLEvalException {
		UPLValue result = null;
		obeyBreakpoint(context);

		result = evalInternal(context);

		return result;
	}

	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		// The node changes no context or loop state itself; ending a loop depends on how callers
		// treat this node or its value.
		return new UPLVoid("break encountered");
	}

	public boolean isBreakPrg() {
		return true;
	}

	public String getDebugString() {
		return "BREAK()";
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}

}
