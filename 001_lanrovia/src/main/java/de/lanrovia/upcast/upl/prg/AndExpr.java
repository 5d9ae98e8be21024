package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

/**
 * Logical AND with two modes. Conditional mode short-circuits, while boolean mode always evaluates
 * both sides. The result is always a UPLBool.
 */
public class AndExpr extends Prg {

	private UPLSymbol opSymbol = null;
	private Prg leftPrg = null;
	private Prg rightPrg = null;
	/**
	 * Must be set to kCONDITIONAL_AND or kBOOLEAN_AND. With kUNKNOWN, every evaluation fails.
	 */
	private int evaluationType = kUNKNOWN;

	public static final int kUNKNOWN = 0;
	public static final int kCONDITIONAL_AND = 1;
	public static final int kBOOLEAN_AND = 2;

	public AndExpr(UPLSymbol opSymbol, int evaluationType, Prg leftPrg, Prg rightPrg) {
		super(leftPrg.getStartSymbol());
		this.opSymbol = opSymbol;
		this.evaluationType = evaluationType;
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
		UPLValue left = null;
		UPLValue right = null;

		try {
			if (evaluationType == kCONDITIONAL_AND) {
				//Check left operand by effective boolean value:
				//If the left operand(in effective Booleanvalue) is already
				//false we directly return "false" without evaluating the
				//right operand (optimization).
				left = leftPrg.eval(context);
				// The right operand is skipped here, so its side effects happen only when the left
				// side is true.
				if (left.getEffectiveBooleanValue() == false)
					result = new UPLBool(false);
				else {
					//Check right operand in effective boolean value.
					right = rightPrg.eval(context);
					result = new UPLBool(right.getEffectiveBooleanValue());
				}
			} else if (evaluationType == kBOOLEAN_AND) {
				//Evaluate left and right in boolean value.
				left = leftPrg.eval(context);
				// The right side is evaluated even when the left is false, so its side effects
				// always occur in this mode.
				right = rightPrg.eval(context);
				result = new UPLBool(
						left.getEffectiveBooleanValue() &&
								right.getEffectiveBooleanValue()
				);
			} else {
				// Thrown as a value error so the catch below adds the operator position.
				throw new UPLValueException("internal error: no evaluation type for and-expression set");
			}
		} catch (UPLValueException e) {
			throw new UPLEvalException(opSymbol.getPosition() + ": " + e.toString());
		}
		return result;
	}

	public String getDebugString() {
		String result = "AND(";

		result += leftPrg.getDebugString() + ",";
		result += rightPrg.getDebugString();

		return result + ")";
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}

}
