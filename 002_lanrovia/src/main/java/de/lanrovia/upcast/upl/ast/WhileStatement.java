package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;

/**
 * This statement repeats its body as long as the condition returns the Boolean value of <b>true</b>.
 */
public class WhileStatement extends Statement {

	/**
	 * source location
	 */
	private Token location = null;

	/**
	 * The condition which ends the iteration when it is false.
	 */
	private Statement condition = null;

	/**
	 * All the statements of the iterative action.
	 */
	private StatementList body = null;

	/**
	 * number of passes made so far
	 */
	int passCount = 0;

	/**
	 * maximum number of passes when limitPasses is on
	 */
	int passLimit = 0;

	/**
	 * whether the number of passes is limited
	 */
	boolean limitPasses = false;

	/**
	 * creates a new WhileStatement object.
	 * 
	 * @param location source location
	 */
	public WhileStatement(Token location) {
		super(location);
		this.location = location;
		condition = null;
		body = null;
		// The limit applies only when limitPasses is on, and it is off by default.
		passLimit = 500; // default = 500 passes
		limitPasses = false; // default
	}

	/**
	 * sets the loop condition
	 * 
	 * @param condition the condition
	 */
	public void setCondition(Statement condition) {
		this.condition = condition;
	}

	/**
	 * sets the loop body
	 * 
	 * @param body the statements to repeat
	 */
	public void setBody(StatementList body) {
		this.body = body;
	}

	/**
	 * executes this element
	 * 
	 * @param e the current execution context
	 * @throws UPLExecutionException if an error occurs
	 */
	@Override
	public UPLValue execute(NodeContext e) throws UPLExecutionException {
		UPLValue value = null;
		handleEvents(e);
		value = runLoop(e);
		return value;
	}

	/**
	 * performs the action associated with this element
	 * 
	 * @param e the NodeContext holding previous execution result and the realm context
	 * @return the created value
	 * @throws UPLExecutionException if an error occurs
	 */
	protected UPLValue runLoop(NodeContext e) throws UPLExecutionException {
		UPLValue value = null;
		UPLValue result = new UPLVoid("No useful value returned from while.");
		// The condition runs before the first pass, so a false condition skips the body and yields
		// the void result.
		value = condition.execute(e);
		// The count is reset on every execution, so the limit counts passes of this run only.
		passCount = 0;

		while (value.getEffectiveBooleanValue()) {
			UPLValue bodyValue = body.execute(e);
			// Cancellation is checked after every pass, before the body's value is inspected.
			checkCancel(e);

			if (bodyValue.isBreakValue()) {
				// The break flag is cleared so that it ends only this loop, not an enclosing one.
				bodyValue.setBreakValue(false);
				break;
			}
			if (bodyValue.isEmptyReturnValue()) {
				// An empty return is recorded on the loop's own result and ends the loop.
				result.setEmptyReturnValue(true);
				break;
			}
			if (bodyValue.isReturnValue()) {
				// A return carrying a value leaves the loop and is passed up unchanged.
				return bodyValue;
			}

			passCount++;
			if (limitPasses) {
				// With passLimit 500, the error is raised after the 501st completed pass.
				if (passCount > passLimit) {
					throw (new UPLExecutionException(location.getPosition() + ": Limit passes is activated: While loop considered as endless (" + passCount
							+ " loops) and stopped."));
				}
			}
			value = condition.execute(e);
		}

		return result;
	}

	/**
	 * describes this element for the debugger
	 */
	@Override
	public String describe() {
		String answer = "";

		answer = "WHILE(" + condition.describe() + "/" + body.describe() + ")";
		return answer;
	}
}
