/*
 * Holds a parsed Statement as a value, so code can be passed around and run later. eval returns
 * the wrapper itself, which leaves the statement unexecuted. evalActually runs it against a
 * NodeContext and returns the statement's result. Most other value operations are refused:
 * comparison, the boolean value and every cast except to Null.
 */
package de.lanrovia.upcast.upl.val;

import de.lanrovia.upcast.c.d.namespace.UpcastNamespaceContext;
import de.lanrovia.upcast.upl.ast.Statement;
import de.lanrovia.upcast.upl.ast.UPLExecutionException;
import de.lanrovia.upcast.upl.compile.NodeContext;

public class UPLPrg extends UPLValue {
  private Statement statement = null;  

  public UPLPrg(Statement stm) {
    this.type = UPLValue.kTYPE_PRG;
    this.statement = stm;
  }

  public Statement getStatement() {
    return statement;
  }
  
  /**
   * Only a Null target produces a result. Every listed case except Null, and any unlisted code,
   * leaves rc null and throws.
   */
  public UPLValue castAs(int type, UpcastNamespaceContext namespace) throws UPLValueException {
    UPLNull rc = null;
    
    switch (type) {
      case UPLValue.kTYPE_ID:
        rc = null;
        break;
      case UPLValue.kTYPE_NULL:
        rc = new UPLNull("");
        break;
      case UPLValue.kTYPE_BOOL:
        rc = null;
        break;
      case UPLValue.kTYPE_COLOR:
        rc = null;
        break;
      case UPLValue.kTYPE_LIST:
        rc = null;
        break;
      case UPLValue.kTYPE_NUMERIC:
        rc = null;
        break;
      case UPLValue.kTYPE_STRING:
        rc = null;
        break;
    }
    if (rc == null) {
      throw new UPLValueException("Can't cast a " + getTypeName() + " with value '" + getAsString() + "' to type " + UPLValue.getTypeName(type) + ".", UPLValueException.kEXCEPTION_TYPE_CONVERSION);
    }
    return rc;
  }
 
  
  public UPLPrg eval(NodeContext context) throws UPLValueException {
    return this;
  }
  
  /**
   * This is the only path that executes the statement. Any UPLExecutionException is rethrown as a
   * UPLValueException built from its toString(), so the original cause object is not kept.
   */
  public UPLValue evalActually(NodeContext context) throws UPLValueException {
    UPLValue rc = null;
    try {
      rc = statement.execute(context);
    } catch (UPLExecutionException e) {
      throw new UPLValueException(e.toString());      
    }
    return rc;
  }

  public int compareTo(int op, UPLValue val) throws UPLValueException {
    throw new UPLValueException("Can't compare a " + getTypeName() + " with value '" + getAsString() + "' to a " + val.getTypeName() + " with value '" + val.getAsString() + "'");
  }

  public boolean getEffectiveBooleanValue() throws UPLValueException {
    throw new UPLValueException("A Prg does not have a Bool value.");
  }

  /**
   * getAsUPL and getAsString both return the debug form, e.g. "Prg(" plus the statement's
   * describe() plus ")".
   */
  public String getAsUPL() {
    return getAsString();
  }

  public String getAsString() {
    return getDebugString();
  }

  public String getDebugString() {
    String result = null;
    String pre = "Prg(";
    if (statement!=null) {
      result = pre + statement.describe();
    } else {
      // A missing statement prints as "Prg()".
      result = pre + "";
    }
    return result + ")";
  }
  
}
