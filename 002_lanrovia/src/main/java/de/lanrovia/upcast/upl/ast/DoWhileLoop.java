package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;

/** Do-while loop.
* Runs the body statement and repeats it as long as the condition statement
* evaluates to true.
*/
public class DoWhileLoop
extends Statement
{
	////
	//// Attributes
	////

	/** Location of this statement within the source code */
	private Token location = null;

	/** The loop condition to be evaluated */
	private Statement condition = null;

	/** Body of the loop */
	private StatementList body = null;

	/** Logged number of passes */
	int passCount = 0;

	/** Limit to be set while setting up */
	int passLimit = 0;

	/** Limit flag */
	boolean limitEnabled = false;

	////
	//// Construction
	////

	/** Create an empty do-While loop. Note that an inserted loop body is required.
	* A loop contructed without body may fail.
	*/
	public DoWhileLoop(
		Token p_source
	)
	{
		super(p_source);
		// The loop reports errors at its own source token.
		location = p_source;
		condition = null;
		body = null;
		// Maximal number of iterations, checked only when the limit is enabled.
		passLimit = 500;
		// The limit is off by default, so only the condition or the body can end the loop.
		limitEnabled = false;
	}

	/** Add the loop condition. This is an expression that shall evaluate to true or false.
	* Every other evaluation input causes runtime errors.
	*/
	public void setCondition(Statement p_condition)
	{
		condition = p_condition;
	}

	/** Set the loop body. */
	public void addEventListener(StatementList p_body)
	{
		// This replaces any body set before. A body must be set before execution, because the loop
		// calls it without checking.
		body = p_body;
	}

	////
	//// Interpreting
	////

	/** Evaluate this do-while loop.
	*/
	@Override
	public UPLValue execute(NodeContext p_context)
	throws UPLExecutionException
	{
		UPLValue l_result = null;
		handleEvents(p_context);
		l_result = loop(p_context);
		return l_result;
	}

	/** Perform the loop */
	protected UPLValue loop(NodeContext p_context)
	throws UPLExecutionException
	{
		UPLValue l_result = null;
		l_result = new UPLVoid("No useful value returned from do-while.");
		UPLValue l_condition = null;
		UPLValue l_bodyResult = null;
		// The count restarts on each execution, so the limit applies per run, not in total.
		passCount = 0;
		do {
			// Evaluate loop body
			l_bodyResult = body.execute(p_context);
			// Cancelation
			checkCancel(p_context);
			// Evaluate body break condition or return outwards
			if (l_bodyResult.isBreakValue() == true) {
				// Allow the loop to be called within another loop
				l_bodyResult.setBreakValue(false);
				// This loop has ended
				return l_result;
			}
			else if (l_bodyResult.isEmptyReturnValue() == true) {
				// An empty return marks this loop's own void result so it propagates outward.
				l_result.setEmptyReturnValue(true);
				return l_result;
			}
			else if (l_bodyResult.isReturnValue() == true) {
				l_result = l_bodyResult;
				return l_result;
			}
			// Only passes that end without a break or return are counted. With the limit of 500
			// enabled, the error comes after the 501st pass, before its condition is evaluated.
			passCount ++;
			if ((limitEnabled == true) && (passCount > passLimit)) {
				throw new UPLExecutionException(
					location.getPosition() +
					": Limit passes is activated: DoWhile loop considered as endless (" +
					passCount +
					" loops) and stopped."
				);
			}
			else {
				// Continuation condition
				l_condition = condition.execute(p_context);
			}
		} while (l_condition.getEffectiveBooleanValue() == true);
		// When the condition turns false, the result is still the initial void value.
		return l_result;
	}

	/** Return a description of this statement and its elements */
	@Override
	public String describe()
	{
		String result = null;
		result = "DOWHILE(" + condition.describe() + "/" + body.describe() + ")";
		return result;
	}
}
