/*
 * Mutable holder for a UPL statement together with an integer position and limit. Position starts
 * at 0 and limit at 2, and the setters store any value without checking it.
 */
package de.lanrovia.upcast.modules.process.grouping;

import de.lanrovia.upcast.upl.ast.Statement;

public class UplExecutionState {


	// STATE VARIABLES

	Statement program = null;
	int position = 0;
	int limit = 2;


	final public Statement getProgram() {
		return program;
	}

	final public int getPosition() {
		return position;
	}

	final public int getLimit() {
		return limit;
	}

	final public void setLimit(int limit) {
		this.limit = limit;
	}


	final public void setProgram(Statement prog) {
		program = prog;
	}

	final public void setPosition(int pos) {
		position = pos;
	}


}
