/*
 * Evaluates a logical OR of two UPL expressions in one of two modes chosen at construction.
 * Conditional mode (||) skips the right operand when the left is already true, while boolean mode
 * (|) always evaluates both. Operands of any type are reduced through getEffectiveBooleanValue,
 * and every successful result is a new UPLBool. Value errors, including an unset mode, surface as
 * UPLEvalException prefixed with the operator's position.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

/**
 * Boolean OR operator prg.
  */
public class OrExpr extends de.lanrovia.upcast.upl.prg.Prg {
	private UPLSymbol opSymbol = null;
	private Prg leftOperand = null;
	private Prg rightOperand = null;
	public final static int kUNKNOWN = 0;
	public final static int kCONDITIONAL_OR = 1;
	public final static int kBOOLEAN_OR = 2;
	/**
	 * Stays kUNKNOWN unless the constructor gets kCONDITIONAL_OR or kBOOLEAN_OR. Any other value
	 * makes evaluation fail with an internal error.
	 */
	private int evaluationType = kUNKNOWN;

	public OrExpr(UPLSymbol opSymbol, int evaluationType, Prg leftOperand,
		Prg rightOperand) {
		super(leftOperand.getStartSymbol());
		this.opSymbol = opSymbol;
		this.evaluationType = evaluationType;
		this.leftOperand = leftOperand;
		this.rightOperand = rightOperand;
	}

	public UPLValue eval(Context context) throws UPLEvalException {
		UPLValue value = null;

		obeyBreakpoint(context);
		value = evalInternal(context);

		return value;
	}

	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		de.lanrovia.upcast.upl.val.UPLValue value = null;
		de.lanrovia.upcast.upl.val.UPLValue tmpValue = null;

		try {
			if (evaluationType == kCONDITIONAL_OR) {
				// ||
				tmpValue = leftOperand.eval(context);

				// Short circuit: a true left side gives true without evaluating the right operand,
				// so its side effects and errors never occur.
				if (tmpValue.getEffectiveBooleanValue() == true) {
					value = new de.lanrovia.upcast.upl.val.UPLBool(true);
				} else {
					// left hand side is false: right hand side has to be tested
					tmpValue = rightOperand.eval(context);
					value = new de.lanrovia.upcast.upl.val.UPLBool(
					    tmpValue.getEffectiveBooleanValue());
				}
			} else if (evaluationType == kBOOLEAN_OR) {
				// |
				tmpValue = leftOperand.eval(context);
				// Both sides are evaluated before the test, left then right, so the single | below
				// only combines values that are already computed.
				de.lanrovia.upcast.upl.val.UPLValue rightValue = rightOperand.eval(context);

				if ((tmpValue.getEffectiveBooleanValue() == true) |
				    (rightValue.getEffectiveBooleanValue() == true)) {
					value = new de.lanrovia.upcast.upl.val.UPLBool(true);
				} else {
					// both expressions are false
					value = new de.lanrovia.upcast.upl.val.UPLBool(false);
				}
			} else {
				throw new de.lanrovia.upcast.upl.val.UPLValueException(
				    "internal error: no evaluation type for or-expression set");
				// shouldn't happen
			}
		} catch (de.lanrovia.upcast.upl.val.UPLValueException e) {
			throw new UPLEvalException(opSymbol.getPosition() + ": " +
			    e.toString());
		}

		return value;
	}

	public String getDebugString() {
		String dbgs = "OR(";
		dbgs += leftOperand.getDebugString() + "," + rightOperand.getDebugString() +
		    ")";
		return dbgs;
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}
}
