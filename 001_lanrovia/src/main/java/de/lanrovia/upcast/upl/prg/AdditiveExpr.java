/*
 * Evaluates a binary plus or minus node of a UPL program tree. eval honours a breakpoint and then
 * calls evalInternal. evalInternal evaluates both operand subtrees left to right and combines them
 * with the value's add or sub. A value exception from that operation is rethrown as an evaluation
 * error prefixed with the operator's source position.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

public class AdditiveExpr extends Prg {

	private UPLSymbol opSymbol = null;
	private int kind = 0;
	private Prg leftPrg = null;
	private Prg rightPrg = null;

	public static final int kPLUS = 1;
	public static final int kMINUS = 2;

	public AdditiveExpr(UPLSymbol opSymbol, int kind, Prg leftPrg, Prg rightPrg) {
		// The node's start symbol comes from the left operand, so leftPrg must not be null.
		super(leftPrg.getStartSymbol());
		this.opSymbol = opSymbol;
		this.kind = kind;
		this.leftPrg = leftPrg;
		this.rightPrg = rightPrg;
	}

	public UPLValue eval(Context context) throws UPLEvalException {
		UPLValue result = null;
		obeyBreakpoint(context);

		result = evalInternal(context);

		return result;
	}

	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		UPLValue result = null;
		//Evaluate operands
		UPLValue left = leftPrg.eval(context);
		// Both operands are evaluated before the operation runs, so the right operand's side
		// effects happen even when add or sub then fails.
		UPLValue right = rightPrg.eval(context);
		try {
			//operate on operands
			if (kind == kPLUS) {
				result = left.add(right);
			}
			else {
				// Any kind other than kPLUS takes this path, not only kMINUS.
				result = left.sub(right);
			}
		} catch (UPLValueException e) {
			throw new UPLEvalException(opSymbol.getPosition() + ": " + e.toString());
		}
		return result;
	}

	public String getDebugString() {
		String name = null;

		if (kind == kPLUS) {
			name = "PLUS";
		} else {
			name = "MINUS";
		}

		name += "(";

		if (leftPrg != null) {
			name += leftPrg.getDebugString() + ",";
		}
		if (rightPrg != null) {
			name += rightPrg.getDebugString();
		}

		return name + ")";
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}

}
