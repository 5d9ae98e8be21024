package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLPrg;
import de.lanrovia.upcast.upl.val.UPLValue;

/** Expression evaluating an object and taking a given primtive type.
* Required as specialization of cast expressions.
*/
public class CastAsExpression
extends Statement
{
	////
	//// Attributes
	////

	/** Location of the cast expression */
	private Token location = null;

	/** Expression to evaluate */
	private Statement expression = null;

	/** Type as which the evaluation result is to be taken */
	private int type = UPLValue.kTYPE_UNKNOWN;

	////
	//// Construction
	////

	/** Create a new cast entity */
	public CastAsExpression(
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

	/** Evaluate the expression and cast its result */
	@Override
	public UPLValue execute(NodeContext p_context)
	throws UPLExecutionException
	{
		UPLValue l_result = null;
		handleEvents(p_context);
		l_result = castValue(p_context);
		return l_result;
	}

	/** Evaluate the expression and cast its result.
	* For type kTYPE_PRG the expression itself is wrapped as a new PRG, without evaluation.
	*/
	protected UPLValue castValue(NodeContext p_context)
	throws UPLExecutionException
	{
		UPLValue l_result = null;
		if (type == UPLValue.kTYPE_PRG) {
			// Because the expression is not executed here, none of its side effects or errors
			// occur at this point.
			l_result = new UPLPrg(expression);
		}
		else {
			// castAs receives the context of the cast's own location token, not that of the
			// evaluated expression.
			l_result = expression.execute(p_context).castAs(type, location.getContext());
		}
		return l_result;
	}

	/** Describe structure in a kind of XML-Dialect */
	@Override
	public String describe()
	{
		String l_result = null;
		l_result = "CASTAS(" + expression.describe() + "," + UPLValue.getTypeName(type) + ")";
		return l_result;
	}
}
