package de.lanrovia.upcast.upl.compile;

import de.lanrovia.upcast.c.d.namespace.QualifiedName;
import de.lanrovia.upcast.upl.ast.UPLExecutionException;
import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.upl.prg.VariableDefinition;
import de.lanrovia.upcast.upl.util.Parameter;
import de.lanrovia.upcast.upl.val.UPLValue;

/**
 * A class holding parameters (i.e. local variables), keyed by their expanded names.
 */
public class ParameterFrame {
  /**
   * Keyed by expanded name, so QNames with different prefixes but the same expanded name refer to
   * one variable.
   */
  private java.util.Hashtable variables = null;
  
  /** Constructs an empty parameter frame. */
  public ParameterFrame() {
    this.variables = new java.util.Hashtable();
  }
  
  /** Determines whether this parameter frame holds the specified
   * parameter name.
   * @param qname The QName specifying the parameter's name.
   * @return true if this parameter was set.
   */
  public boolean hasVariable(QualifiedName qname) {
    return this.variables.containsKey(qname.getExpandedName());
  }
  
  /**
   * Gets the value of the parameter stored in this frame.
   * @param qname The QName specifying the referenced
   *   parameter's name.
   * @return The parameter's value.
   * @throws UPLExecutionException if the parameter does not exist.
   */
  public UPLValue getVariable(QualifiedName qname) throws UPLExecutionException {
    Parameter param = null;
    if(this.hasVariable(qname) == true) {
      param = (Parameter)this.variables.get(qname.getExpandedName());
      return param.getValue();
    } else {
      throw new UPLExecutionException("Parameter/variable '" + qname.toString() + "' not defined.");
    }
  }
  
  /**
   * Installs a parameter in this frame.
   * @param qname A QName representing the name of the parameter that is to be declared.
   * @param type A token specifying the parameter's type.
   * @throws UPLExecutionException if the parameter is already declared.
   */
  public void declareVariable(QualifiedName qname, int type) throws UPLExecutionException {
    UPLValue value = null;
    // Redeclaring a name in the same frame throws. The same name in another frame is allowed and
    // shadows by stack order.
    if(this.hasVariable(qname) == false) {
      // A new variable starts with the value Parameter.getDefaultValue gives for its declared type.
      try {
        value = Parameter.getDefaultValue(type, false);
      } catch (UPLEvalException e) {
        throw new UPLExecutionException(e.getMessage(), e.getExceptionKind());
      }
      this.variables.put(qname.getExpandedName(), new Parameter(de.lanrovia.upcast.util.namespace.QualifiedName.fromEngineName(qname),
          VariableDefinition.StorageType.LOCAL, type, value));
    } else {
      throw new UPLExecutionException("Parameter/variable '" + qname.getExpandedName() +
                            "' is already initialized.");
    }
  }
  
  /**
   * Sets the value of the specified parameter.
   * The parameter must already have been declared with declareVariable.
   * @param qname The parameter's name.
   * @param value The value to assign to the specified parameter.
   * @return The assigned value for convenience.
   * @throws UPLExecutionException if the parameter was not declared before.
   */
  public UPLValue setValue(QualifiedName qname, UPLValue value) throws UPLExecutionException {
    Parameter param = null;
    if(this.hasVariable(qname) == true) {
      param = (Parameter)this.variables.get(qname.getExpandedName());
      // The value is stored in the existing Parameter object, which keeps its declared name and
      // type.
      try {
        param.setValue(value);
      } catch (UPLExecutionException e) {
        throw e;
      } catch (UPLEvalException e) {
        throw new UPLExecutionException(e.getMessage(), e.getExceptionKind());
      }
      return value;
    } else {
      throw new UPLExecutionException("Parameter/variable '" + qname.toString() + "' not defined.");
    }
  }

  
  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    // Hashtable enumeration order is unspecified, so the order of variables in this text may vary.
    java.util.Enumeration enum1 = this.variables.elements();
    while(enum1.hasMoreElements()) {
      buf.append(((Parameter)enum1.nextElement()).toString());
    }
    return "Parameters(" + buf.toString() + ")";
  }
}
