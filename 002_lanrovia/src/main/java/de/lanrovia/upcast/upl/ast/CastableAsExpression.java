package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLValue;

/** Expression evaluating an object and returning if it can be taken for a given primtive type.
* Required as specialization of castableas expressions.
*/
public class CastableAsExpression
extends Statement
{
	////
	//// Attributes
	////

	/** Location of the castableas expression */
	private Token location = null;

	/** Expression to evaluate */
	private Statement expression = null;

	/** Type as which the evaluation result is to be checked */
	private int type = UPLValue.kTYPE_UNKNOWN;

	////
	//// Construction
	////

	/** Create a new castableas entity */
	public CastableAsExpression(
		Token p_location,
		Statement p_expression,
		int p_type
	)
	{
		// The source token is taken from the inner expression, so p_expression must not be null.
		super(p_expression.getSource());
		location = p_location;
		expression = p_expression;
		type = p_type;
	}

	////
	//// Interpreting
	////

	/** Evaluate the expression and check whether its result is castable */
	@Override
	public UPLValue execute(NodeContext p_context)
	throws UPLExecutionException
	{
		UPLValue l_result = null;
		handleEvents(p_context);
		l_result = castableValue(p_context);
		return l_result;
	}

	/** Evaluate the expression and check whether its result can be cast to the type. */
	protected UPLValue castableValue(NodeContext p_context)
	throws UPLExecutionException
	{
		UPLValue l_result = null;
		// There is no special case for type 10, so the expression is always evaluated and its side
		// effects happen even though only castability is reported.
		l_result = expression.execute(p_context).castableAs(type, location.getContext());
		return l_result;
	}

	/** Describe structure in a kind of XML-Dialect */
	@Override
	public String describe()
	{
		String l_result = null;
		l_result = "CASTABLEAS(" + expression.describe() + "," + UPLValue.getTypeName(type) + ")";
		return l_result;
	}
}
