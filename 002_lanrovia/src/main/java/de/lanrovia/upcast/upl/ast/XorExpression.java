package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

/**
 * An AST element evaluating to the logical XOR of two Boolean UPL expressions.
 *
 */
public class XorExpression extends Statement
{
	/** Starting position of this expression. */
	private Token position = null;

	/** Expression to evaluate on the left side of the XOR. */
	private Statement left = null;

	/** Expression to evaluate on the right side of the XOR. */
	private Statement right = null;

	/**
	 * Container for a XOR (exclusive OR) between two Boolean UPL expressions.
	 *
	 * @param position Starting position of this statement.
	 * @param left Left hand expression of the XOR operation.
	 * @param right Right hand expression of the XOR operation.
	 */
	public XorExpression(Token position, Statement left, Statement right)
	{
		// The source token is taken from the left operand, so left must not be null; the separate
		// position token is used only in error messages.
		super(left.getSource());
		this.position = position;
		this.left = left;
		this.right = right;
	}

	/**
	 * Executes an XOR operation on two UPL expressions.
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
	 * Core method to evaluate the two UPL expressions and return the logical XOR of them.
	 *
	 * @param nodes {@link NodeContext} stack of elements above this.
	 *
	 * @return {@link UPLValue} Return object of this execution (always {@link UPLBool}).
	 */
	protected UPLValue evaluate(NodeContext nodes) throws UPLExecutionException
	{
		UPLValue result = null;

		try
		{
			// Both operands are always executed, because XOR needs both values; the left side runs
			// first, so its side effects happen before those of the right.
			result = new UPLBool(left.execute(nodes).getEffectiveBooleanValue() ^ right.execute(nodes).getEffectiveBooleanValue());
		}
		catch (UPLValueException ex)
		{
			// Value conversion errors are rethrown as execution errors prefixed with this
			// expression's position.
			throw new UPLExecutionException(position.getPosition() + ": " + ex.toString());
		}

		return result;
	}

	@Override
	public String describe()
	{
		String result = "XOR(" + left.describe() + "," + right.describe() + ")";

		return result;
	}

}
