/*
 * Evaluates a binary additive node of the UPL program tree: the left and right subprograms are
 * evaluated in that order, and the two values are combined by add when the opcode is 1 and by sub
 * otherwise. A UPLValueException from the arithmetic is rethrown as a UPLEvalException prefixed
 * with the operator symbol's position. eval first obeys a breakpoint; evalBody runs the same
 * evaluation without that check.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

public class AdditiveExpr2 extends Prg {
	private UPLSymbol symbol = null;
	private int opCode = 0;
	private Prg left = null;
	private Prg right = null;

	// ***
	// Constructors
	// ***

	public AdditiveExpr2(UPLSymbol o, int opcode, Prg l, Prg r) {
		// The node starts where its left operand starts, so l must not be null.
		super(l.getStartSymbol());
		symbol = o;
		opCode = opcode;
		left = l;
		right = r;
	}

	// ***
	// Evaluation methods
	// ***

	@Override
	public UPLValue eval(Context context) throws UPLEvalException {
		Statistics stats = null;
		obeyBreakpoint(context);
		return evalInternal(context);
	}

	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		Statistics stats = null;
		// The left operand is evaluated before the right, so a side effect on the left, such as an
		// increment, is already visible when the right operand is evaluated.
		UPLValue l = left.eval(context);
		UPLValue r = right.eval(context);
		try {
			UPLValue retval = null;
			// opcode 1 adds, any other opcode subtracts
			if (opCode == 1) {
				retval = l.add(r);
			} else {
				retval = l.sub(r);
			}
			return retval;
		} catch (UPLValueException uplex) {
			throw new UPLEvalException(symbol.getPosition() + ": "
					+ uplex.toString());
		}
	}

	@Override
	public String getDebugString() {
		Statistics stats = null;
		String str = "";
		// The debug form nests operand debug strings, for example "MINUS(a,b)" for a subtraction.
		if (opCode == 1) {
			str = str + "PLUS";
		} else {
			str = str + "MINUS";
		}
		str = str + "(";
		if (left != null) {
			str = str + left.getDebugString() + ",";
		}
		if (right != null) {
			str = str + right.getDebugString();
		}
		str = str + ")";
		return str;
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}
}
