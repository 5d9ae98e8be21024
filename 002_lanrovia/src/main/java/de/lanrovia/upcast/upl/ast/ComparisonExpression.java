package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

/**
 * AST container for comparison expressions (operators =, <>, <, <=, >=, ...)
 *
 */
public class ComparisonExpression extends Statement
{
	/** Starting position of this expression. */
	private Token position = null;

	/** Comparison operator (2 = EQ, 3 = NEQ, 4 = LT, 5 = GT, 6 = LTEQ, 7 = GTEQ). */
	private int operator = 1;

	/** Expression to evaluate on the left side of the comparison. */
	private Statement left = null;

	/** Expression to evaluate on the right side of the comparison. */
	private Statement right = null;

	/**
	 * Container for a comparison of two UPL expressions.
	 *
	 * @param position Starting position of this statement.
	 * @param operator Comparison operator in this expression.
	 * @param left Expression to evaluate on the left side of the comparison.
	 * @param right Expression to evaluate on the right side of the comparison.
	 */
	public ComparisonExpression(Token position, int operator, Statement left, Statement right)
	{
		// The source token is taken from the left operand, so left must not be null.
		super(left.getSource());
		this.position = position;
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	/**
	 * Executes an UPL comparison operation on two UPL expressions.
	 *
	 * @param nodes {@link NodeContext} stack of elements above this.
	 *
	 * @return {@link UPLValue} Return object of this execution (always {@link UPLBool}).
	 */
	@Override
	public UPLValue execute(NodeContext nodes) throws UPLExecutionException
	{
		UPLValue result = null;

		handleEvents(nodes);
		result = evaluate(nodes);

		return result;
	}

	/**
	 * Core method to execute the comparison.
	 *
	 * @param nodes {@link NodeContext} stack of elements above this.
	 *
	 * @return {@link UPLValue} Return object of this execution ({@link UPLBool}, null for an unknown operator).
	 *
	 * @throws UPLExecutionException
	 */
	protected UPLValue evaluate(NodeContext nodes) throws UPLExecutionException
	{
		UPLBool result = null;

		UPLValue leftResult = null;
		UPLValue rightResult = null;

		// Both operands are evaluated left first, before the operator is examined, even for an
		// unknown operator.
		leftResult = left.execute(nodes);
		rightResult = right.execute(nodes);

		try
		{
			// An operator outside 2 to 7 matches no case and the method returns null.
			switch (this.operator)
			{
			case 2:
				// compareTo receives the operator code as well, and only the sign of its result is
				// used.
				result = new UPLBool(leftResult.compareTo(2, rightResult) == 0);
				break;
			case 3:
				result = new UPLBool(leftResult.compareTo(3, rightResult) != 0);
				break;
			case 4:
				result = new UPLBool(leftResult.compareTo(4, rightResult) < 0);
				break;
			case 5:
				result = new UPLBool(leftResult.compareTo(5, rightResult) > 0);
				break;
			case 6:
				// LTEQ is built as EQ or LT; the less-than call runs only when the equality test
				// fails, so 3 <= 3 is decided by the first call alone.
				result =
						new UPLBool(leftResult.compareTo(2, rightResult) == 0
								|| leftResult.compareTo(4, rightResult) < 0);
				break;
			case 7:
				result =
						new UPLBool(leftResult.compareTo(2, rightResult) == 0
								|| leftResult.compareTo(5, rightResult) > 0);
				break;
			}
		}
		catch (UPLValueException e)
		{
			// Comparison errors are rethrown with this expression's position.
			throw new UPLExecutionException(position.getPosition() + ": " + e.toString());
		}

		return result;
	}

	@Override
	public String describe()
	{
		String result = "";

		if (operator == 2)
			result = result + "EQ";
		else if (operator == 3)
			result = result + "NEQ";
		else if (operator == 4)
			result = result + "LT";
		else if (operator == 5)
			result = result + "GT";
		else if (operator == 6)
			result = result + "LTEQ";
		else if (operator == 7)
			result = result + "GTEQ";
		result = result + "(" + left.describe() + ",";
		result = result + right.describe() + ")";

		return result;
	}

}
