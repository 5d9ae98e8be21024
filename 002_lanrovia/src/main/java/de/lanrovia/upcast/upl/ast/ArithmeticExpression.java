package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

/** Arithmetic expression consisting of two operands and an operation. */
public class ArithmeticExpression
extends Statement
{
	////
	//// Attributes
	////

	/** Location of this statement within the source code */
	private Token location = null;

	/** Operator type (index constant) */
	private int operator = 0;

	/** First operand to compute */
	private Statement left = null;

	/** Second operand to compute */
	private Statement right = null;

	////
	//// Construction
	////

	/** Create an arithmetic expression */
	public ArithmeticExpression(
		Token p_location,
		int p_operator,
		Statement p_left,
		Statement p_right
	)
	{
		// The source token comes from the left operand, so neither operand may be null.
		super(p_left.getSource());
		location = p_location;
		operator = p_operator;
		left = p_left;
		right = p_right;
	}

	////
	//// Interpreting
	////

	/** Evaluate the expression */
	@Override
	public UPLValue execute(NodeContext p_context)
	throws UPLExecutionException
	{
		UPLValue l_result = null;
		handleEvents(p_context);
		l_result = compute(p_context);
		return l_result;
	}

	/** Evaluate the expression */
	protected UPLValue compute(NodeContext p_context)
	throws UPLExecutionException
	{
		UPLValue l_result = null;
		UPLValue l_left = null;
		UPLValue l_right = null;
		// Both operands are evaluated, left first, before any type check. Side effects of both
		// therefore happen even when one turns out to be null.
		l_left = left.execute(p_context);
		l_right = right.execute(p_context);
		// Operands of type kTYPE_NULL count as null
		if (l_left.getType() == UPLValue.kTYPE_NULL ||
		    l_right.getType() == UPLValue.kTYPE_NULL
		) {
			// When both operands are null, the error is reported at the operator's position. A
			// single null is reported at that operand's own source position.
			if ((l_left.getType() == UPLValue.kTYPE_NULL) &
			    (l_right.getType() == UPLValue.kTYPE_NULL) )
			{
				throw new UPLExecutionException(location.getPosition() +
					": Both operands for operator are null.");
			}
			if (l_left.getType() == UPLValue.kTYPE_NULL) {
				throw new UPLExecutionException(left.getSource().getPosition() +
					": Operand for operator is null.");
			}
			if (l_right.getType() == UPLValue.kTYPE_NULL) {
				throw new UPLExecutionException(right.getSource().getPosition() +
					": Operand for operator is null.");
			}
		}
		try {
			if (operator == 1) {
				l_result = l_left.times(l_right);
			}
			else if (operator == 2) {
				l_result = l_left.div(l_right);
			}
			else {
				l_result = l_left.mod(l_right);
			}
		}
		catch (UPLValueException e) {
			// Only value errors get the operator position prefix. Execution errors from the
			// operands pass through unchanged.
			throw new UPLExecutionException(location.getPosition() + ": " + e.toString());
		}
		return l_result;
	}

	/** Return a description of this statement and its elements */
	@Override
	public String describe()
	{
		String result = null;
		result = "";
		if (operator == 1) {
			result += "TIMES";
		}
		else if (operator == 2) {
			result += "DIV";
		}
		else {
			result += "MOD";
		}
		result += "(" + left.describe() + ",";
		result += right.describe() + ")";
		return result;
	}
}
