package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;

/**
 * An AST element representing a UPL FOR statement.
 *
 */
public class ForExpression extends Statement
{
	/**
	 * Statement to be executed before entering the loop.
	 */
	private Statement init = null;

	/**
	 * Condition executed for each loop iteration. Loop is aborted once condition becomes false.
	 */
	private Statement condition = null;

	/**
	 * Statement to execute at the end of each loop iteration.
	 */
	private Statement update = null;

	/**
	 * Building the body of the loop. This body is executed if the condition is true.
	 */
	private StatementList body = null;

	/**
	 * Counter of iterations enables detection of endless loops and a "runaway" process.
	 */
	/*package*/ int iterations = 0;

	/**
	 * Maximum number of iterations you can do with a FOR expression.
	 */
	/*package*/ int maxIterations = 0;

	/**
	 * Whether this for is limited or not. If it is limited we will check if we have made too many iterations.
	 */
	/*package*/ boolean limited = false;

	/**
	 * A CSS loop expression.
	 *
	 * @param position Starting position of this statement.
	 */
	public ForExpression(Token position)
	{
		// A new loop is unlimited until the package-level fields limited and maxIterations are
		// changed.
		super(position);
		this.init = null;
		this.condition = null;
		this.update = null;
		this.body = null;
		this.maxIterations = 0;
		this.limited = false;
	}

	/**
	 * Set loop initialization handler.
	 *
	 * @param init Loop initialization.
	 */
	public void setInit(Statement init)
	{
		this.init = init;
	}

	/**
	 * Set loop update handler.
	 *
	 * @param update Loop code executed at the end of an iteration.
	 */
	public void setUpdate(Statement update)
	{
		this.update = update;
	}

	/**
	 * Set loop condition handler.
	 *
	 * @param condition Loop condition.
	 */
	public void setCondition(Statement condition)
	{
		this.condition = condition;
	}

	/**
	 * Set loop body.
	 *
	 * @param statements Loop body.
	 */
	public void addEventListener(StatementList statements)
	{
		// Sets the loop body, replacing any body set before.
		this.body = statements;
	}

	/**
	 * Evaluates a loop expression with endless loop detection.
	 *
	 * @param nodes {@link NodeContext} stack of elements above this.
	 *
	 * @return {@link UPLValue} Return object of this execution (void, if not explicitly returned from body).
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

	/**
	 * Core method for looping through an expression.
	 *
	 * @param nodes {@link NodeContext} stack of elements above this.
	 *
	 * @return {@link UPLValue} Return object of this execution (void, if not explicitly returned from body).
	 *
	 * @throws UPLExecutionException
	 */
	protected UPLValue evaluate(NodeContext nodes) throws UPLExecutionException
	{
		UPLValue result = null;
		UPLValue conditionResult = null;
		UPLValue statementResult = null;
		// This default result is returned when the condition becomes false or the body breaks;
		// only an explicit return from the body replaces it.
		result = new UPLVoid("No useful value returned from for.");

		/* This executes the initialization statement first. */
		init.execute(nodes);

		/* This evaluates the condition, loop counter is set to zero. */
		conditionResult = condition.execute(nodes);
		// The counter is a field that persists between executions, so it is reset on every run.
		iterations = 0;

		/* In each step the condition is checked, then the body is executed (if condition is still "true") then the update statement is run. */
		while (conditionResult.getEffectiveBooleanValue())
		{
			statementResult = body.execute(nodes);
			// Cancellation is checked after each body run, before the break and return flags are
			// examined.
			checkCancel(nodes);

			/* Handle optional returns from body. */
			if (statementResult.isBreakValue())
			{
				// The break flag is cleared on the body's value and the loop stops; the break is
				// not passed on, because the default void result is returned.
				statementResult.setBreakValue(false);
				break;
			}
			else if (statementResult.isEmptyReturnValue())
			{
				// An empty return is marked on the loop's own result, so it reaches the caller
				// even though no value is returned.
				result.setEmptyReturnValue(true);
				break;
			}
			else if (statementResult.isReturnValue())
			{
				// A return carrying a value is passed up unchanged as the loop's result.
				result = statementResult;
				break;
			}

			// The update runs only after a body that neither broke nor returned.
			update.execute(nodes);
			iterations++;

			/* If an iteration limit is specified take a look if we have exceeded it. */
			if ((limited) && (iterations > maxIterations))
			{
				// The check follows the increment: with maxIterations 3, the fourth completed pass
				// throws before the condition is evaluated again.
				throw new UPLExecutionException(getSource().getPosition() + ": Exceeded maximum number of passes for loop, this loop is considered to be endless.");
			}

			/* Re-evaluate expression for conditional expressions */
			conditionResult = condition.execute(nodes);
		}

		return result;
	}

	@Override
	public String describe()
	{
		String result = "";

		result = "FOR(init:" + init.describe() + ",condition:" + condition.describe() + ",update:" + update.describe() + ",body:" + body.describe() + ")";

		return result;
	}
}
