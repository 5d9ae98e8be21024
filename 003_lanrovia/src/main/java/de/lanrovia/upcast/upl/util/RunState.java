package de.lanrovia.upcast.upl.util;

import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.namespace.QualifiedName;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of one run of a UPL program: the debugger's step mode (3 step into, 4 step over the
 * line) with the line it was chosen on, and the output values the program produced.
 */
public class RunState {
	private int stepMode = 0;
	private int stepLine = 0;
	private final Map<QualifiedName, UPLValue> outputValues = new HashMap<QualifiedName, UPLValue>();

	public RunState(UPLRunner runner) {
	}

	public int getStepMode() {
		return stepMode;
	}

	public int getStepLine() {
		return stepLine;
	}

	/** sets the step mode chosen in the debugger on the given line */
	public void setStepMode(int stepMode, int stepLine) {
		this.stepMode = stepMode;
		this.stepLine = stepLine;
	}

	public Map<QualifiedName, UPLValue> getOutputValues() {
		return outputValues;
	}
}
