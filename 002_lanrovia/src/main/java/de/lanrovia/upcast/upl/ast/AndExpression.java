package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

/**
 * AST element for the CSS AND expression executing Boolean expressions.
 *
 */
public class AndExpression extends Statement
{
	/** Starting position of this expression */
	private Token position = null;

	/** Left hand side of the AND expression */
	private Statement left = null;

	/** Right hand side of the AND expression */
	private Statement right = null;

	/** Logical AND mode used (1 = short circuit, 2 = evaluate both sides) */
	private int mode = 0;

	/**
	 * A CSS AND expression.
	 *
	 * @param position Position of this expression in the code
	 * @param mode Indicates whether to run with short circuit.
	 * @param left Logical expression of the left hand AND side.
	 * @param right Logical expression of the right hand AND side.
	 */
	public AndExpression(Token position, int mode, Statement left, Statement right)
	{
		// The source token is taken from the left operand, so left must not be null.
		super(left.getSource());
		this.position = position;
		this.mode = mode;
		this.left = left;
		this.right = right;
	}

	/**
	 * Executes a CSS AND expression.
	 *
	 * @param nodes {@link NodeContext} stack of elements above this.
	 *
	 * @return {@link UPLValue} Return object of this execution.
	 *         This value should be evaluated by the caller.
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
	 * Evaluates the logical AND on two Boolean expressions.
	 * <p>
	 * Depending on the mode settings, either the first arguments result will suffice to abort the evaluation and return a negative result,
	 * or the right arguments will also be evaluated.
	 * </p>
	 *
	 * @param nodes {@link NodeContext} stack of elements above this.
	 *
	 * @return {@link UPLValue} Return object of this execution.
	 *
	 * @throws UPLExecutionException
	 */
	protected UPLValue evaluate(NodeContext nodes) throws UPLExecutionException
	{
		UPLValue result = null;
		UPLValue leftValue = null;
		UPLValue rightValue = null;

		try
		{
			// In mode 1 the right side is not executed when the left is false, so its side effects
			// are skipped.
			if (mode == 1)
			{
				leftValue = left.execute(nodes);
				if (!leftValue.getEffectiveBooleanValue())
				{
					result = new UPLBool(false);
				}
				else
				{
					rightValue = right.execute(nodes);
					result = new UPLBool(rightValue.getEffectiveBooleanValue());
				}
			}
			else if (mode == 2)
			{
				// In mode 2 both sides are always executed, left first, even when the left is
				// false.
				leftValue = left.execute(nodes);
				rightValue = right.execute(nodes);
				// Both sides have already run at this point; the && only decides whether the right
				// value is converted.
				result = new UPLBool(leftValue.getEffectiveBooleanValue()
						&& rightValue.getEffectiveBooleanValue());
			}
			else
			{
				// Any other mode, including the default 0, is reported through the handler below
				// with this position.
				throw new UPLValueException("internal error: no evaluation type for and-expression set");
			}
		}
		catch (UPLValueException e)
		{
			// Boolean conversion errors are rethrown with this expression's position.
			throw new UPLExecutionException(position.getPosition() + ": " + e.toString());
		}

		return result;
	}

	@Override
	public String describe()
	{
		String result = "";

		result = "AND(" + left.describe() + "," + right.describe() + ")";

		return result;
	}

}
