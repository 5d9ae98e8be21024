package de.lanrovia.upcast.upl.compile;

import de.lanrovia.upcast.c.d.namespace.QualifiedName;
import de.lanrovia.upcast.upl.ast.UPLExecutionException;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLColor;
import de.lanrovia.upcast.upl.val.UPLId;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLNull;
import de.lanrovia.upcast.upl.val.UPLNumeric;
import de.lanrovia.upcast.upl.val.UPLPrg;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;

/**
 * A variable or parameter of a UPL program: its name, its declared type and its current value.
 */
public class Variable {
  private QualifiedName qualifiedName = null;
  private int type = UPLValue.kTYPE_UNKNOWN;
  private UPLValue value = null;

  public Variable(QualifiedName qualifiedName, int type, UPLValue value) {
    this.qualifiedName = qualifiedName;
    this.type = type;
    this.value = value;
  }

  public UPLValue getValue() {
    return this.value;
  }

  /**
   * Sets a new value, which must have the declared type; a Value variable takes any type, a null
   * fits every variable and an Id given to a Color variable is turned into a color.
   */
  public void setValue(UPLValue value) throws UPLExecutionException {
    if ((this.type == value.getType()) || (this.type == UPLValue.kTYPE_VALUE) || (value.getType() == UPLValue.kTYPE_NULL)) {
      this.value = value;
    } else if ((this.type == UPLValue.kTYPE_COLOR) && (value.getType() == UPLValue.kTYPE_ID)) {
      this.value = new UPLColor(value.getAsString());
    } else {
      throw new UPLExecutionException("Expected type '" + UPLValue.getTypeName(this.type) + "' for variable '"
          + this.qualifiedName.toString() + "', got type '" + value.getTypeName() + "' instead (value="
          + value.getAsUPL() + ").");
    }
  }

  /**
   * Builds the initial value of a variable of the given type and sets its valid flag.
   */
  public static UPLValue createValue(int type, boolean valid) throws UPLExecutionException {
    UPLValue value = null;
    switch (type) {
      case UPLValue.kTYPE_VALUE : value = new UPLNull(""); break;
      case UPLValue.kTYPE_NULL : value = new UPLNull(""); break;
      case UPLValue.kTYPE_ID : value = new UPLId(""); break;
      case UPLValue.kTYPE_STRING : value = new UPLString(""); break;
      case UPLValue.kTYPE_NUMERIC : value = new UPLNumeric(); break;
      case UPLValue.kTYPE_BOOL : value = new UPLBool(false); break;
      case UPLValue.kTYPE_COLOR : value = new UPLColor(0, 0, 0); break;
      case UPLValue.kTYPE_LIST : value = new UPLList(); break;
      case UPLValue.kTYPE_PRG : value = new UPLPrg(null); break;
      default : throw new UPLExecutionException("No default value for type '" + UPLValue.getTypeName(type) + "' in UPL defined.");
    }
    value.setValid(valid);
    return value;
  }

  @Override
  public String toString() {
    return "Variable(name:'" + this.qualifiedName.toString() + "' type:'" + UPLValue.getTypeName(this.type)
        + "' value:" + (this.value == null ? "null" : this.value.getAsUPL()) + ")";
  }
}
