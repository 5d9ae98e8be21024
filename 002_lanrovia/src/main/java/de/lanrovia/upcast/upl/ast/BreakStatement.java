package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;

/**
 * A BreakStatement is used to break a loop and interrupt ruleset execution.
 */
public class BreakStatement extends Statement {

	/**
	 * creates a new BreakStatement object.
	 * 
	 * @param location source location
	 */
	public BreakStatement(Token location) {
		super(location);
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
		value = runBreak(e);
		return value;
	}

	/**
	 * performs the action associated with this element
	 * 
	 * @param e the NodeContext holding previous execution result and the realm context
	 * @return the created value
	 * @throws UPLExecutionException if an error occurs
	 */
	protected UPLValue runBreak(NodeContext e) throws UPLExecutionException {
		// The returned void carries no break flag of its own; the statement is marked as a break
		// by isBreak().
		return new UPLVoid("break encountered");
	}

	/**
	 * marks this element as 'break' statement
	 */
	@Override
	public boolean isBreak() {
		// Callers recognize a break statement by this method, not by its class.
		return true;
	}

	/**
	 * describes this element for the debugger
	 */
	@Override
	public String describe() {
		String answer = "";

		answer = "BREAK()";
		return answer;
	}
}
