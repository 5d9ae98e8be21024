package de.lanrovia.upcast.upl.util;

import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.upl.prg.VariableDefinition;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.namespace.QualifiedName;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * This represents a stack of parameters.
 *
 * This stack of parameters is used in the UPLRunner to handle
 * scope and nesting for parameters, variables 
 * and constants.
 * 
 */

public class ParameterStack {

  /**
   * May be null; then no runner is told about scope changes.
   */
  private UPLRunner owner = null;

	// contains Parameters objects
	private Stack<Parameters> parametersStack = null;

	/**
	 * Level 0 frames are global and visible from every call level.
	 */
	private int currentCallStackLevel = 0;

	// contains Integer objects containing the corresponding call stack
	// levels
	private Stack<Integer> callStackLevelStack = null;

	/**
	 * Creates an empty parameter stack owned by the given runner.
	 */
	public ParameterStack(UPLRunner owner) {
    this.owner = owner;             
		// Both stacks always have the same size; entry i of the second holds the level at which
		// frame i was pushed.
		parametersStack = new Stack<Parameters>();
		callStackLevelStack = new Stack<Integer>();
	}
  
	/**
	 * Every push needs a matching pop. The runner gets the depth after the change.
	 */
	public void pushParameters(Parameters c) { 
		//when entering a new scope, push a new list of parameters onto the stack
		parametersStack.push(c);
		// Tags the frame with the current level; later level changes do not retag it.
		callStackLevelStack.push(new Integer(currentCallStackLevel));

    if (this.getUPLRunner() != null)
      this.getUPLRunner().setScopeDepth(parametersStack.size());
	}
	
	public void popParameters() {
		parametersStack.pop();
		callStackLevelStack.pop();
    if (this.getUPLRunner() != null)
      this.getUPLRunner().enterScope(parametersStack.size());
	}

	/**
	 * Callers must balance increment and decrement.
	 */
	public void incrementCallStackLevel() {
		currentCallStackLevel++;
	}
  
	public void decrementCallStackLevel() {
		currentCallStackLevel--;
	}

	public Map<QualifiedName, UPLValue> getGlobalParameters() {
		Map<QualifiedName, UPLValue> p = new HashMap<QualifiedName, UPLValue>();
    // Reads only the bottom frame and only its LOCAL entries; with no frame pushed, get(0) throws.
    // The map is new but holds the parameters' own value objects.
    for (Map.Entry<QualifiedName, Parameter> entry : parametersStack.get(0).getParameters().entrySet()) {
      if (entry.getValue().getStorageType() != VariableDefinition.StorageType.LOCAL) continue;
			p.put(entry.getKey(), entry.getValue().getValue());
		}
		return p;
	}

	private Parameter getParameter(QualifiedName name) throws UPLEvalException {
		// Searching top down makes the innermost definition win. At level 2 a level-1 frame is
		// skipped, while level 0 frames are still found.
		for (int i = parametersStack.size() - 1; i >= 0; i--) {
			int stackElementLevel = ((Integer) callStackLevelStack.elementAt(i)).intValue();
			// we need to consider the parameters of the current call-stack-level
			// or of the lowest level (global parameters)
			if (stackElementLevel == this.currentCallStackLevel || stackElementLevel == 0) {
				Parameters currentParameters = (Parameters) parametersStack.elementAt(i);
				// is the parameter defined in this UPLRunner scope?
				if (currentParameters.parameterExists(name)) {
					return currentParameters.getParameter(name);
				}
			}
		}
		
		throw new UPLEvalException("Parameter/variable '" + name.toString() + "' not defined.");
	}

  public VariableDefinition.StorageType getParameterStorageType(QualifiedName name)
      throws UPLEvalException {
    return getParameter(name).getStorageType();
  }

	public UPLValue getParameterValue(QualifiedName name) throws UPLEvalException {
    return getParameter(name).getValue();
	}

	public int getParameterType(QualifiedName name) throws UPLEvalException {
    return getParameter(name).getType();
	}

	public UPLValue setParameterValue(QualifiedName name, UPLValue value)
			throws UPLEvalException {
		// Same lookup as getParameter; the value goes to the first visible frame defining the
		// name.
		for (int i = parametersStack.size() - 1; i >= 0; i--) {
			int stackElementLevel = ((Integer) callStackLevelStack.elementAt(i)).intValue();
			// we need to consider the parameters of the current call-stack-level
			// or of the lowest level (global parameters)
			if (stackElementLevel == this.currentCallStackLevel || stackElementLevel == 0) {
				Parameters currentParameters = (Parameters) parametersStack.elementAt(i);
				if (currentParameters.parameterExists(name)) {
					return currentParameters.setParameterValue(name, value);
				}
			}
		}
		throw new UPLEvalException("Parameter/variable '" + name.toString() + "' not defined.");
	}

  private UPLRunner getUPLRunner() {
    return this.owner;
  }

	public String toString() {
		StringBuffer buf = new StringBuffer();
		Parameters params = null;
		buf.append("ParameterStack(");
		// Lists only frames visible at the current level, top first.
		for (int i = (parametersStack.size()-1); i >= 0; i--) {
			int stackElementLevel = ((Integer) callStackLevelStack.elementAt(i)).intValue();
			// we need to consider the parameters of the current call-stack-level
			// or of the lowest level (global parameters)
			if (stackElementLevel == this.currentCallStackLevel || stackElementLevel == 0) {
				params = (Parameters) parametersStack.elementAt(i);
				buf.append("\n parameters[" + i + "]:" + params.toString());
			}
		}
		buf.append("\n)");
		return buf.toString();
	}
}
