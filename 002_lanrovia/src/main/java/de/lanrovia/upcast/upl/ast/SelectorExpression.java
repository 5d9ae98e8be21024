package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.val.UPLValue;

/** Implements an selector_expression of a selector list. */
public class SelectorExpression
extends Statement
{
	////
	//// Attributes
	////

	/** Inner expression to evaluate */
	private Statement inner = null;

	////
	//// Construction
	////

	/** Create a new selector expression */
	public SelectorExpression(
		Statement p_inner
	)
	{
		// The source token comes from the inner statement, which must not be null.
		super(p_inner.getSource());
		inner = p_inner;
	}

	////
	//// Interpreting
	////

	/** Evaluate the inner expression */
	@Override
	public UPLValue execute(NodeContext p_context)
	throws UPLExecutionException
	{
		UPLValue l_result = null;
		handleEvents(p_context);
		l_result = evaluateInner(p_context);
		return l_result;
	}

	/** Evaluate inner statement */
	protected UPLValue evaluateInner(NodeContext p_context)
	throws UPLExecutionException
	{
		UPLValue l_result = null;
		// The value is passed on unchanged for the caller to interpret. When used from a Selector,
		// an execution error thrown here becomes false there.
		l_result = inner.execute(p_context);
		return l_result;
	}

	/** Describe structure in a kind of XML-Dialect */
	@Override
	public String describe()
	{
		String result = null;
		result = "SelectorExpression(" + inner.describe() + ")";
		return result;
	}
}
