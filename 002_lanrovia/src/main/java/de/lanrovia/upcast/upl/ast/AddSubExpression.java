package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

/**
 * AST element used to evaluate the value of numeric plus & minus expressions.
 *
 */
public class AddSubExpression extends Statement
{
	/** Start position of this expression. */
	private Token position = null;

	/** Operator used for this plus/minus expression (1 = plus, otherwise minus). */
	private int operator = 0;

	/** Left side of an arithmetic plus/minus calculation. */
	private Statement left = null;

	/** Right side of an arithmetic plus/minus calculation. */
	private Statement right = null;

	/**
	 * Add or subtract two UPL expressions.
	 *
	 * @param position
	 *          Start position in the UPL file.
	 * @param operator
	 *          Type of arithmetic operation to perform.
	 * @param left
	 *          Left hand of the operations.
	 * @param right
	 *          Right hand of the operation.
	 */
	public AddSubExpression(Token position, int operator, Statement left, Statement right)
	{
		// The source token is taken from the left operand, so left must not be null.
		super(left.getSource());
		this.position = position;
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	/**
	 * Adds or subtracts the values of two UPL expressions.
	 *
	 * @param nodes {@link NodeContext} stack of elements above this.
	 *
	 * @return {@link UPLValue} Return object of this execution.
	 *         <br>This value should be evaluated by the caller.
	 */
	@Override
	public UPLValue execute(NodeContext nodes) throws UPLExecutionException
	{
		UPLValue result = null;

		handleEvents(nodes);
		result = evaluate(nodes);

		return result;

	}

	protected UPLValue evaluate(NodeContext nodes) throws UPLExecutionException
	{
		UPLValue result = null;

		// Both operands are evaluated left first, before the operator is examined; their own
		// errors propagate without this position.
		UPLValue leftVal = this.left.execute(nodes);
		UPLValue rightVal = this.right.execute(nodes);

		try
		{
			// Only operator 1 adds; any other value, including the default 0, subtracts.
			if (this.operator == 1)
			{
				result = leftVal.add(rightVal);
			}
			else
			{
				result = leftVal.sub(rightVal);
			}
		}
		catch (UPLValueException e)
		{
			// Arithmetic errors are rethrown with this expression's position.
			throw new UPLExecutionException(this.position.getPosition() + ": " + e.toString());
		}

		return result;
	}

	@Override
	public String describe()
	{
		String result = "";

		// Mirrors evaluate: every operator other than 1 is shown as MINUS.
		if (operator == 1)
			result = result + "PLUS";
		else
			result = result + "MINUS";
		result = result + "(";
		if (left != null)
		{
			result = result + left.describe() + ",";
		}
		if (right != null)
		{
			result = result + right.describe();
		}
		result = result + ")";

		return result;
	}

}
