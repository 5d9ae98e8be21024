package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;

/**
 * An empty statement that does nothing and yields a void value.
 */
public class EmptyStatement extends Statement {

	/**
	 * creates a new Empty instruction
	 */
	public EmptyStatement() {
		// There is no source token, so in step-over mode (4) handleEvents never stops here.
		super(null);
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
		// handleEvents still runs, so step-into mode stops on an empty statement too.
		handleEvents(e);
		value = runEmpty(e);
		return value;
	}

	/**
	 * performs the action associated with this element
	 * 
	 * @param e the NodeContext holding previous execution result and the realm context
	 * @return the created value
	 * @throws UPLExecutionException if an error occurs
	 */
	protected UPLValue runEmpty(NodeContext e) throws UPLExecutionException {
		return new UPLVoid("empty expr");
	}

	/**
	 * creates a debugger String here 'EMPTY'
	 */
	@Override
	public String describe() {
		String answer = "";
		answer = "EMPTY()";
		return answer;
	}
}
