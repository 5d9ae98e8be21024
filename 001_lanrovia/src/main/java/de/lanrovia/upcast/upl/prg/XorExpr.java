/*
 * Evaluates a logical exclusive-or: the left and then the right operand are evaluated, and their
 * effective boolean values are combined with ^ into a new UPLBool. Both sides are always
 * evaluated, because xor needs both values. A UPLValueException is rethrown prefixed with the
 * operator's position.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

public class XorExpr extends Prg {
	private UPLSymbol opSymbol = null;
	private Prg left = null;
	private Prg right = null;

	// ***
	// Constructors
	// ***

	public XorExpr(UPLSymbol opsymb, Prg l, Prg r) {
		// The node starts where its left operand starts, so l must not be null.
		super(l.getStartSymbol());
		opSymbol = opsymb;
		left = l;
		right = r;
	}

	// ***
	// Evaluation methods
	// ***

	public UPLValue eval(Context context) throws UPLEvalException {
		Statistics stats = null;
		obeyBreakpoint(context);
		return evalInternal(context);
	}

	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		try {
			// true ^ false gives true, and true ^ true or false ^ false gives false.
			return new UPLBool((left.eval(context)).getEffectiveBooleanValue()
					^ (right.eval(context)).getEffectiveBooleanValue());
		} catch (UPLValueException uplex) {
			throw new UPLEvalException(opSymbol.getPosition() + ": "
					+ uplex.toString());
		}
	}

	public String getDebugString() {
		// The debug form is, for example, "XOR(a,b)".
		String str = "XOR(";
		str = str + left.getDebugString() + "," + right.getDebugString()
				+ ")";
		return str;
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}
}
