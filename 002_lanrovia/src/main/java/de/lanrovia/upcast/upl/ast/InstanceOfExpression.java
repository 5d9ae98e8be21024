package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLValue;

/**
 * Checks whether a certain UPL expression is an instance of a given UPL type.
 *
 */
public class InstanceOfExpression extends Statement
{
	/** Starting position of this statement. */
	private Token position = null;

	/** Expression for calculating the instance(s). */
	private Statement operand = null;

	/** Code of the UPL type to check. */
	private int typeCode = 1;

	/**
	 * Checks whether a certain expression is an instance of a given UPL type.
	 *
	 * @param position Starting position of this expression.
	 * @param operand Operand to check for instance type.
	 * @param typeCode Code of the UPL type to check.
	 */
	public InstanceOfExpression(Token position, Statement operand, int typeCode)
	{
		// The source token is taken from the operand, so operand must not be null.
		super(operand.getSource());
		this.position = position;
		this.operand = operand;
		this.typeCode = typeCode;
	}

	/**
	 * Checks whether the result is an instance of a given UPL type.
	 *
	 * @param nodes {@link NodeContext} stack of elements above this.
	 *
	 * @return {@link UPLValue} Result of this execution (always Boolean)
	 *         <br>Value of true indicates a positive check (is instance), false its negation.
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
	 * Core method for checking whether a given UPL expression is an instance of a certain UPL type.
	 *
	 * @throws UPLExecutionException Any error evaluating the UPL expression.
	 */
	protected UPLValue evaluate(NodeContext nodes) throws UPLExecutionException
	{
		UPLValue result = null;

		/** Temporary UPL execution result of the operand to check. */
		UPLValue temp = null;

		// The operand is executed once; its errors propagate unchanged, without this expression's
		// position.
		temp = operand.execute(nodes);
		// Any non-negative distance counts as an instance; only a negative distance gives false.
		result = new UPLBool(UPLValue.getInstanceofDistance(temp, typeCode) >= 0);

		return result;

	}

	@Override
	public String describe()
	{
		String result = "";

		result = "INSTANCEOF(" + operand.describe() + "," + UPLValue.getTypeName(typeCode) + ")";

		return result;
	}
}
