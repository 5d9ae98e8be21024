/*
 * The abstract base of all UPL values. It defines the integer type codes and their names, and
 * default operators that throw unless a subtype overrides them. It also holds control flags that
 * mark a value as a return, break or continue result. Casting is split between each subtype's
 * castAs and the static castValueToType. The latter sends a target type to the matching subtype's
 * static cast, and coerceToType uses it when storing into typed parameters or variables.
 */
package de.lanrovia.upcast.upl.val;

import de.lanrovia.upcast.c.d.namespace.UpcastNamespaceContext;
import de.lanrovia.upcast.upl.compile.NodeContext;

public abstract class UPLValue {
  /**
   * Codes are not in declaration order; TYPE_NAMES below is indexed by these numbers.
   */
  public final static int kTYPE_VOID = 0;
  public final static int kTYPE_NULL = 3;
  public final static int kTYPE_ID = 4;
  public final static int kTYPE_STRING = 5;
  public final static int kTYPE_NUMERIC = 6;
  public final static int kTYPE_BOOL = 7;
  public final static int kTYPE_COLOR = 8;
  public final static int kTYPE_LIST = 9;
  public final static int kTYPE_VALUE = 2;
  public final static int kTYPE_UNKNOWN = 1;
  public final static int kTYPE_PRG = 10;

  /**
   * The order must follow the type constants, 0 Void up to 10 Prg and 11 Lambda. A new type's name
   * goes at the index of its code.
   */
  private static String[] TYPE_NAMES = new String[] { "Void", "Unknown", "Value", "Null", "Id", "String", "Numeric", "Bool", "Color", "List", "Prg", "Lambda" };
  
  /**
   * Subtype constructors overwrite this with their own code.
   */
  protected int type = kTYPE_UNKNOWN;
  protected boolean valid = true;
  protected boolean returnValue = false;
  protected boolean emptyReturnValue = false;
  protected boolean breakValue = false;
  protected boolean continueValue = false;
  
  public UPLValue eval(NodeContext context) throws UPLValueException {
    return this;
  }
  
  /**
   * A score for matching type t1 against t2: 0 for the same type, 1 when t1 is Value (accepts
   * anything), -1 for no match. For example, (Value, String) gives 1.
   */
  public static final int matchRating(int t1, int t2){
    if (t1 == t2) {
      return 0;
    } else if (t1 == kTYPE_VALUE) {
      return 1;
    } else {
      return -1;
    }
  }

  public final UPLValue not() throws UPLValueException {
    // Built from the effective boolean value, so a type that throws there also throws here.
    UPLBool rc = new UPLBool(getEffectiveBooleanValue() == false);
    return rc;
  }
  
  /**
   * True only when compareTo reports 0. Types such as Numeric and String return -1 against Null,
   * so they are never equal to it.
   */
  public final boolean equals(UPLValue val) throws UPLValueException {
    // operator 2 is the equality comparison
    if (compareTo(2, val) == 0) {
      return true;
    } 
    return false;
  }
  
  public abstract int compareTo(int op, UPLValue val) throws UPLValueException;
  
  public UPLValue affirmate() throws UPLValueException {
    throw new UPLValueException("Value of type " + getTypeName() + " does not support unary +.");
  }
  
  public UPLValue negate() throws UPLValueException {
    throw new UPLValueException("Value of type " + getTypeName() + " does not support unary -.");
  }

  public UPLValue castAs (int typ, UpcastNamespaceContext namespace) throws UPLValueException {
    throw new UPLValueException("Can't cast a " + getTypeName() + " to type " + getTypeName(typ) + ".", UPLValueException.kEXCEPTION_TYPE_CONVERSION);
  }
  
  /**
   * Runs the full cast and discards the result. Any UPLValueException, not only a conversion
   * error, counts as false.
   */
  public UPLBool castableAs(int typ, UpcastNamespaceContext namespace) throws UPLValueException {
    try {
      castAs(typ, namespace);
      return new UPLBool(true);
    } catch (UPLValueException e) {
      return new UPLBool(false);
    }
  }

  public UPLValue increment() throws UPLValueException {
    throw new UPLValueException("Value of type " + getTypeName() + " can not be incremented.");
  }

  public UPLValue decrement() throws UPLValueException {
    throw new UPLValueException("Value of type " + getTypeName() + " can not be decremented.");
  }

  public abstract boolean getEffectiveBooleanValue() throws UPLValueException;

  public UPLValue add(UPLValue val) throws UPLValueException {
    throw new UPLValueException("Can't add anything to a value of type " + getTypeName() + ".");
  }
  
  public UPLValue sub(UPLValue val) throws UPLValueException {
    throw new UPLValueException("Can't sub anything from a value of type " + getTypeName() + ".");
  }
  
  public UPLValue times(UPLValue val) throws UPLValueException {
    throw new UPLValueException("Can't multiply a value of type " + getTypeName() + " with anything.");
  }

  public UPLValue div(UPLValue val) throws UPLValueException {
    throw new UPLValueException("Can't divide a value of type " + getTypeName() + " by anything.");
  }

  public UPLValue mod(UPLValue val) throws UPLValueException {
    throw new UPLValueException("Can't mod a value of type " + getTypeName() + " by anything.");
  }

  public abstract String getAsString();  

  public abstract String getAsUPL();  

  /**
   * Final, so string concatenation and printing always use the subtype's getAsString.
   */
  public final String toString() {
    return getAsString();
  }
  
  public abstract String getDebugString();

  /**
   * A copy that shares nothing changeable with this value. Plain values never change, so they are
   * their own copy; lists copy their elements.
   */
  public UPLValue deepCopy() throws UPLValueException {
    return this;
  }

  public int getType() {
    return type;
  }

  public String getTypeName() {
    // A code outside 0 to 11 raises ArrayIndexOutOfBoundsException.
    return TYPE_NAMES[getType()];
  }

  public static String getTypeName(int type) {
    return TYPE_NAMES[type];
  }
  
  public static int getType(String name) {
    // Exact, case-sensitive match against TYPE_NAMES: "Numeric" gives 6, "Lambda" gives 11, and
    // "numeric" or an unknown name gives kTYPE_UNKNOWN.
    for (int i = 0; i < TYPE_NAMES.length; i++) {
      if (TYPE_NAMES[i].equals(name)) {
        return i;
      }
    }
    return kTYPE_UNKNOWN;
  }

  /**
   * The same scoring as matchRating, with the first type taken from val.
   */
  public static int getInstanceofDistance (UPLValue val, int requestedtype){

    if (val.getType()==requestedtype){
      return 0;
    }
    if (requestedtype == kTYPE_VALUE){
      return 1;
    }
    return -1;
  }

  public boolean isReturnValue() {
    return returnValue;
  }

  public void setReturnValue(boolean returnValue) {
    this.returnValue = returnValue;
  }

  public boolean isEmptyReturnValue() {
    return emptyReturnValue;
  }

  public void setEmptyReturnValue(boolean emptyReturnValue) {
    this.emptyReturnValue = emptyReturnValue;
  }

  public boolean isBreakValue() {
    return breakValue;
  }

  public void setBreakValue(boolean breakValue) {
    this.breakValue = breakValue;
  }

  /** marks the value of a loop body ended by "continue" */
  public boolean isContinueValue() {
    return continueValue;
  }

  public void setContinueValue(boolean continueValue) {
    this.continueValue = continueValue;
  }

  public boolean isValid() {
    return valid;
  }

  public void setValid(boolean valid) {
    this.valid = valid;
  }
  
  /**
   * Converts a value for storing in the parameter or variable name declared with the given type: a
   * value of that type, or any value for the type Value, is kept; another value is cast to it.
   */
  public static UPLValue coerceToType(int type, de.lanrovia.upcast.util.namespace.QualifiedName name, UPLValue val) throws UPLValueException {
    // Any value is kept as is for a Value declaration or a matching type. Otherwise it is cast
    // with a fresh namespace context, not one from the caller.
    if (type == kTYPE_VALUE || val.getType() == type) {
      return val;
    }
    try {
      return castValueToType(new UpcastNamespaceContext(), type, val);
    } catch (UPLValueException e) {
      // Any cast failure is replaced by this message naming the target, so the underlying cast's
      // own message is lost.
      throw new UPLValueException("can't store a " + val.getTypeName() + " with value '" + val.getAsString() + "' in '" + name
          + "' of type " + getTypeName(type) + ".", UPLValueException.kEXCEPTION_TYPE_CONVERSION);
    }
  }

  public static UPLValue castValueToType(UpcastNamespaceContext namespace, int to_type, UPLValue val) throws UPLValueException {
    UPLValue v = null;
    if (to_type == UPLValue.kTYPE_BOOL) {
      // Bool targets use the effective boolean value, not UPLBool parsing.
      v = UPLBool.calcEffectiveBooleanValue(val);
    } else
    if (to_type == UPLValue.kTYPE_COLOR) {
      v = UPLColor.castToColor(val);
    } else
    if (to_type == UPLValue.kTYPE_ID) {
      v = UPLId.castToId(namespace, val);
    } else
    if (to_type == UPLValue.kTYPE_LIST) {
      v = UPLList.castToList(val);
    } else
    if (to_type == UPLValue.kTYPE_NULL) {
      v = UPLNull.castToNull(val);
    } else
    if (to_type == UPLValue.kTYPE_NUMERIC) {
      v = UPLNumeric.castToNumeric(val);
    } else
    if (to_type == UPLValue.kTYPE_STRING) {
      v = UPLString.castToString(val);
    } else
    if (to_type == UPLValue.kTYPE_VALUE) {
      // A Value target still converts to text: Numeric 3tw gives String "3tw".
      v = UPLString.castToString(val);
    } else {
      // Void, Unknown and Prg targets end here.
      throw new UPLValueException("Cast to type " + UPLValue.getTypeName(to_type) + " from type " + val.getTypeName() + " not supported.");
    }
    return v;
  }

}
