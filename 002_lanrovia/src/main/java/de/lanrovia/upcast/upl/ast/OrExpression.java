package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

/**
 * The logical or operator is handled in two modes. Both result in a boolean (<b>true</b>/<b>false</b>) value.
 * <p>
 * Mode 1 is the 'smart' OR operator: if the first operand casts to a true value, the second operand is not executed.
 * The first operand is always executed.
 * </p>
 * <p>
 * Mode 2 executes both operands, whether the first operand returns <b>true</b> or <b>false</b>.
 * </p>
 */
public class OrExpression extends Statement {

	/**
	 * source location
	 */
	private Token location = null;

	/**
	 * left operand
	 */
	private Statement left = null;

	/**
	 * right operand
	 */
	private Statement right = null;

	/**
	 * evaluation mode, 1 or 2
	 */
	private int mode = 0;

	/**
	 * creates a new OrExpression object.
	 * 
	 * @param location source location
	 * @param mode evaluation mode
	 * @param left left operand
	 * @param right right operand
	 */
	public OrExpression(Token location, int mode, Statement left, Statement right) {
		// The source comes from the left operand, so left must not be null; location is used only
		// in error messages.
		super(left.getSource());
		this.location = location;
		this.mode = mode;
		this.left = left;
		this.right = right;
	}

	/**
	 * executes this element
	 * 
	 * @param e the current execution context
	 * @throws UPLExecutionException if an error occurs
	 */
	@Override
	public UPLValue execute(NodeContext e) throws UPLExecutionException {
		UPLValue value = null;
		handleEvents(e);
		value = runOr(e);
		return value;
	}

	/**
	 * Performs the action associated with this expression depending on the 'mode' of this expression.
	 * 
	 * @param e the NodeContext holding previous execution result and the realm context
	 * @return the created value
	 * @throws UPLExecutionException if an error occurs or no valid mode is set
	 */
	protected UPLValue runOr(NodeContext e) throws UPLExecutionException {
		UPLValue rightValue = null;

		try {
			if (mode == 1) {
				// the right operand is only executed if the left one is false
				if (left.execute(e).getEffectiveBooleanValue()) {
					return new UPLBool(true);
				}
				rightValue = right.execute(e);
				return new UPLBool(rightValue.getEffectiveBooleanValue());
			}
			// An invalid mode is detected only at execution time, not in the constructor.
			if (mode != 2) {
				throw new UPLValueException("internal error: no evaluation type for or-expression set");
			}
			UPLValue leftValue = left.execute(e);
			rightValue = right.execute(e);
			return new UPLBool(leftValue.getEffectiveBooleanValue() | rightValue.getEffectiveBooleanValue());
		}
		catch (UPLValueException tve) {
			// Value errors are rethrown as UPLException, prefixed with the source position.
			throw new UPLExecutionException(location.getPosition() + ": " + tve.toString());
		}
	}

	/**
	 * describes this element for the debugger
	 */
	@Override
	public String describe() {
		String answer = "";
		answer = "OR(" + left.describe() + "," + right.describe() + ")";
		return answer;
	}
}
