package de.lanrovia.upcast.upl.compile;

import de.lanrovia.upcast.c.d.namespace.QualifiedName;
import de.lanrovia.upcast.upl.ast.UPLExecutionException;
import de.lanrovia.upcast.upl.val.UPLValue;

/**
 * A stack of parameter frames, each remembering the scope depth at which it was pushed.
 */
public class ParameterStack {
  private UPLRunner runner = null;
  private java.util.Stack parameterFrames = null;
  private int scopeDepth = 0;
  /**
   * Kept parallel to parameterFrames. Index i holds the scope depth at which frame i was pushed,
   * so both stacks must always change together.
   */
  private java.util.Stack frameDepths = null;
  
  /** Constructs an empty parameter stack. */
  public ParameterStack(UPLRunner runner) {
    this.runner = runner;
    this.parameterFrames = new java.util.Stack();
    this.frameDepths = new java.util.Stack();
  }
  
  /** Pushes a ParameterFrame onto the stack.
   * @param params A ParameterFrame to put onto the stack.
   */
  public void pushFrame(ParameterFrame params) {
    this.parameterFrames.push(params);
    this.frameDepths.push(new Integer(this.scopeDepth));
    if(this.getRunner() != null) {
      /* let the runner know the current call level; collectors are scoped by it */
      this.getRunner().setDepth(this.parameterFrames.size());
    }
  }
  
  /** Pops the top frame from the stack. */
  public void popFrame() {
    this.parameterFrames.pop();
    this.frameDepths.pop();
    if(this.getRunner() != null) {
      // After a pop, collectors registered above the new frame count are discarded. For example, 3
      // frames popped to 2 removes keys starting "3#".
      this.getRunner().popToDepth(this.parameterFrames.size());
    }
  }

  public void enterScope() {
    // enterScope and exitScope must be paired. There is no bound check, and an extra exit makes
    // the depth negative.
    this.scopeDepth++;
  }

  public void exitScope() {
    this.scopeDepth--;
  }
  
  /**
   * Gets the value of a parameter or local variable.
   * @param qname A QName specifying the requested parameter name.
   * @return The variable's value.
   * @throws UPLExecutionException if the variable is not defined in a visible frame.
   */
  public UPLValue getVariable(QualifiedName qname) throws UPLExecutionException {
    ParameterFrame activeFrame = null;
    for(int i = this.parameterFrames.size()-1; i >= 0; i--) {
      int frameDepth = ((Integer)this.frameDepths.elementAt(i)).intValue();
      // Only frames pushed at the current scope depth or at depth 0 are searched. At depth 2,
      // frames pushed at depths 0 and 2 are visible, but a frame pushed at depth 1 is not. The top
      // frame is searched first, so inner names shadow outer ones.
      if(frameDepth == this.scopeDepth || frameDepth == 0) { // consider only visible vars
        activeFrame = (ParameterFrame)this.parameterFrames.elementAt(i);
        if(activeFrame.hasVariable(qname)) {
          return activeFrame.getVariable(qname);
        }
      }
    }
    throw new UPLExecutionException("Parameter/variable '" + qname.toString() + "' not defined.");
  }
  
  /**
   * Sets the value of a parameter or local variable.
   * @param qname A QName specifying the variable to set.
   * @param value The value to put into the variable.
   * @throws UPLExecutionException
   */
  public UPLValue setVariable(QualifiedName qname, UPLValue value) throws UPLExecutionException {
    ParameterFrame activeFrame = null;
    for(int i = this.parameterFrames.size()-1; i >= 0; i--) {
      int frameDepth = ((Integer)this.frameDepths.elementAt(i)).intValue();
      // Assignment uses the same visibility and never declares a variable. An undeclared name
      // throws.
      if(frameDepth == this.scopeDepth || frameDepth == 0) {
        activeFrame = (ParameterFrame)this.parameterFrames.elementAt(i);
        if(activeFrame.hasVariable(qname)) {
          return activeFrame.setValue(qname, value);
        }
      }
    }
    throw new UPLExecutionException("Parameter/variable '" + qname.toString() + "' not defined.");
  }
  
  private UPLRunner getRunner() {
    return this.runner;
  }

  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    ParameterFrame activeFrame = null;
    buf.append("ParameterStack(");
    // Lists only the frames that are visible at the current scope depth.
    for(int i = this.parameterFrames.size()-1; i >= 0; i--) {
      int frameDepth = ((Integer)this.frameDepths.elementAt(i)).intValue();
      if(frameDepth == this.scopeDepth || frameDepth == 0) {
        activeFrame = (ParameterFrame)this.parameterFrames.elementAt(i);
        buf.append("\n parameters[" + i + "]:" + activeFrame.toString());
      }
    }
    buf.append("\n)");
    return buf.toString();
  }
}
