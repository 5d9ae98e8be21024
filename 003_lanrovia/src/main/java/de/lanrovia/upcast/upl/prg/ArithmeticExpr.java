/*
 * Represents one binary addition or subtraction node. execute notifies the debugger and then runs
 * executeBody. executeBody evaluates the left operand, then the right, and combines the two values
 * with add or sub. A value-level arithmetic error is rethrown as UPLEvalException, prefixed with
 * the position reported by the stored FunctionRegistry.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.FunctionRegistry;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

public class ArithmeticExpr extends Prg {

	private FunctionRegistry location = null;
	private int operator = 0;
	private Prg left = null;
	private Prg right = null;

	public ArithmeticExpr(FunctionRegistry location, int operator, Prg left, Prg right) {
		// The node's location comes from the left operand, so left must be non-null at
		// construction time.
		super(left.getLocation());
		this.location = location;
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	@Override
	public UPLValue execute(Context context) throws UPLException {

		UPLValue resultValue = null;

		this.notifyDebugger(context);

		resultValue = this.executeBody(context);

		return resultValue;
	}

	@Override
	protected UPLValue executeBody(Context context) throws UPLException {

		Object returnValue = null;

		// Both operands run in order, left then right, before the operator is looked at, so the
		// side effects of both happen even if add or sub then throws.
		UPLValue leftVal = this.left.execute(context);
		UPLValue rightVal = this.right.execute(context);

		try {
			// operator 1 adds, any other operator subtracts
			if (this.operator == 1) {
				returnValue = leftVal.add(rightVal);
			} else {
				returnValue = leftVal.sub(rightVal);
			}
		} catch (UPLValueException uvex) {
			throw new UPLEvalException(this.location.getPosition() + ": " + uvex.toString());
		}

		return (UPLValue) returnValue;
	}

	@Override
	public String describe() {

		String result = "";

		if (operator == 1) {
			result += "PLUS";
		} else {
			result += "MINUS";
		}

		result += "(";

		if (this.left != null) {
			result += this.left.describe() + ",";
		}
		if (this.right != null) {
			result += this.right.describe();
		}

		result += ")";

		return result;
	}
}
