/*
 * A number with a power of tw, where pow 0 is plain, 1 is tw and 2 is tw^2. Arithmetic returns new
 * UPLNumeric objects and tracks the power: add, sub and compare need equal powers, times adds the
 * powers, and div subtracts them. Strings become numbers in one of two ways. A plain decimal gets
 * pow 0. A unit string is run through UnitConverter into Units.TW and gets pow 1. castAs and
 * castToNumeric link this type to Bool, String and Null.
 */
package de.lanrovia.upcast.upl.val;

import de.lanrovia.upcast.c.d.namespace.UpcastNamespaceContext;
import de.lanrovia.util.UnitConverter;
import de.lanrovia.util.Units;

public class UPLNumeric extends UPLValue {
  private double value = 0;
  private int pow = 0;                  // pow of TW; tw -> pow = 1; tw^2 -> pow = 2 etc.
  
  public UPLNumeric() {
    this(0, 0);
  }
  
  public UPLNumeric(double value) {
    this(value, 0);
  }
  
  public UPLNumeric(double value, int pow) {
    this.type = kTYPE_NUMERIC;
    setValue(value);
    setPow(pow);
  }
                        
  /**
   * Starts from 0 pow 0, then replaces both with the converted amount and pow 1. A failed
   * conversion comes from UnitConverter itself.
   */
  public UPLNumeric(String value) {     // build a '12em' - type constant
    this();
    UnitConverter converter = new UnitConverter();
    double fixedValue = converter.convert(value, Units.TW);
    setValue(fixedValue);
    setPow(1);
  }

  /**
   * Numeric returns this object itself. List, Id, Color and any code not listed leave rc null and
   * end in the conversion exception below.
   */
  public UPLValue castAs(int type, UpcastNamespaceContext namespace) throws UPLValueException {
    UPLValue rc = null;

    switch (type) {
      case UPLValue.kTYPE_NUMERIC:
        rc = this;
        break;
      case UPLValue.kTYPE_BOOL:
        // A nonzero power always casts to true, even for 0tw. Only a plain number is tested
        // against zero.
        if (getPow() == 0) {
          if (getValue() == 0) {
            rc = new UPLBool(false);
          } else {
            rc = new UPLBool(true);
          }
        } else {
          rc = new UPLBool(true);
        }
        break;
      case UPLValue.kTYPE_NULL:
        rc = new UPLNull("");
        break;
      case UPLValue.kTYPE_LIST:
        rc = null;
        break;
      case UPLValue.kTYPE_ID:
        rc = null;
        break;
      case UPLValue.kTYPE_COLOR:
        rc = null;
        break;
      case UPLValue.kTYPE_STRING:
        rc = UPLString.castToString(this);
        break;
    }
    if (rc == null) {
      throw new UPLValueException("Can't cast a " + getTypeName() + " with value '" + getAsString() + "' to type " + UPLValue.getTypeName(type) + ".", UPLValueException.kEXCEPTION_TYPE_CONVERSION);
    }
    return rc;
  }
  
  /**
   * A Numeric input is returned as the same object, not a copy. A Bool becomes 1 or 0 with pow 0.
   */
  public static UPLNumeric castToNumeric(UPLValue value) throws UPLValueException {
    UPLNumeric n = null;

    switch (value.getType()) {
      case UPLValue.kTYPE_NUMERIC:
        n = (UPLNumeric)value;
        break;
      case UPLValue.kTYPE_BOOL:
        n = new UPLNumeric((value.getEffectiveBooleanValue() ? 1 : 0), 0);
        break;
      case UPLValue.kTYPE_STRING:
        n = new UPLNumeric();
        try {
          // First try a plain decimal: "12" gives 12 with pow 0.
          n.setValue(value.getAsString());
        } catch (UPLValueException e4) {
          try {
            // A string that is not a plain decimal, such as '12em', goes through the unit
            // constructor and gets pow 1. Any exception there becomes a type-conversion error.
            n = new UPLNumeric(value.getAsString());
          } catch (Exception e) {
            throw new UPLValueException("Can't create a Numeric value from value with type '" + value.getTypeName() + "' with value '" + value.getAsString() + "'", UPLValueException.kEXCEPTION_TYPE_CONVERSION);
          }
        }
        break;
      default:
        throw new UPLValueException("Can't create a Numeric value from value with type '" + value.getTypeName() + "' with value '" + value.getAsString() + "'", UPLValueException.kEXCEPTION_TYPE_CONVERSION);
    }
    return n;
  }

  public UPLValue add(UPLValue bool) throws UPLValueException {
    UPLNumeric n = null;
    switch (bool.getType()) {
      case UPLValue.kTYPE_NUMERIC:
        n = addNumeric((UPLNumeric)bool);
        break;
      default:
        throw new UPLValueException("Can't add to a Numeric a value of type " + bool.getTypeName() + ".");
    }
    return n;
  }

  /**
   * Powers must match exactly: 1tw + 2tw gives 3tw, while 1tw + 2 throws.
   */
  private UPLNumeric addNumeric(UPLNumeric bool) throws UPLValueException {
    UPLNumeric n = null;
    if (getPow() != bool.getPow()) {
      throw new UPLValueException("Can't add Numerics with different powers.");
    } else {
      n = new UPLNumeric(getValue() + bool.getValue(), getPow());
    }
    return n;
  }

  public UPLValue sub(UPLValue bool) throws UPLValueException {
    UPLNumeric n = null;
    switch (bool.getType()) {
      case UPLValue.kTYPE_NUMERIC:
        n = subNumeric((UPLNumeric)bool);
        break;
      default:
        throw new UPLValueException("Can't sub from a Numeric a value of type " + bool.getTypeName() + ".");
    }
    return n;
  }

  private UPLNumeric subNumeric(UPLNumeric bool) throws UPLValueException {
    UPLNumeric n = null;
    if (getPow() != bool.getPow()) {
      throw new UPLValueException("Can't sub Numerics with different powers.");
    } else {
      n = new UPLNumeric(getValue() - bool.getValue(), getPow());
    }
    return n;
  }

  /**
   * Values multiply and powers add: 2tw * 3tw gives 6 with pow 2, and 2 * 3tw gives 6tw.
   */
  public UPLValue times(UPLValue val) throws UPLValueException {
    UPLNumeric n = null;
    double v = 0.0;
    switch (val.getType()) {
      case UPLValue.kTYPE_NUMERIC:
        n = new UPLNumeric();
        v = getValue() * ((UPLNumeric)val).getValue();
        n.setValue(v);
        n.setPow(getPow()+((UPLNumeric)val).getPow());

        break;
      default:
        throw new UPLValueException("Can't multiply a Numeric with a value of type " + val.getTypeName() + ".");
    }
    return n;
  }

  public UPLValue div(UPLValue val) throws UPLValueException {
    UPLNumeric n = null;
    double v = 0.0;
    switch (val.getType()) {
      case UPLValue.kTYPE_NUMERIC:
        n = new UPLNumeric();
        // A divisor of exactly 0 throws before dividing, so no Infinity or NaN comes from this
        // path.
        if (((UPLNumeric)val).getValue()==0) {
          throw new UPLValueException("Can't divide a Numeric by 0.");
        }
        v = getValue() / ((UPLNumeric)val).getValue();
        n.setValue(v);
        // Powers subtract: 6tw^2 / 3tw gives 2tw, and 6 / 3tw gives 2 with pow -1.
        n.setPow(getPow()-((UPLNumeric)val).getPow());
        break;
      default:
        throw new UPLValueException("Can't divide a Numeric by a value of type " + val.getTypeName() + ".");
    }
    return n;
  }

  public UPLValue mod(UPLValue val) throws UPLValueException {
    UPLNumeric n = null;
    double v = 0.0;
    switch (val.getType()) {
      case UPLValue.kTYPE_NUMERIC:
        n = new UPLNumeric();
        // A zero divisor returns this value unchanged instead of throwing.
        if (((UPLNumeric)val).getValue()==0) {
          n = this;
        } else {
          // Java's floating-point % takes the sign of the dividend: -7 % 3 gives -1. The left-hand
          // power is kept.
          v = getValue() % ((UPLNumeric)val).getValue();
          n.setValue(v);
          n.setPow(getPow());
        }
        break;
      default:
        throw new UPLValueException("Can't modulo a Numeric by a value of type " + val.getTypeName() + ".");
    }
    return n;
  }


  public int compareTo(int op, UPLValue val) throws UPLValueException {
    switch (val.getType()) {
      case UPLValue.kTYPE_NUMERIC:
        return compareTo(op,(UPLNumeric)val);
      case UPLValue.kTYPE_NULL:
        // only operators 2 and 3 are allowed against Null; a Numeric never equals Null
        if ((op!=2)&&(op!=3)) {
          throw new UPLValueException("can't compare a Numeric with a value of type Null concerning <, <=, >, >= .");
        }
        return -1;
      default:
        throw new UPLValueException("can't compare a " + getTypeName() + " with value " + getAsString() + " to a " + val.getTypeName() + " with value " + val.getAsString());
    }
  }

  /**
   * op does not affect the result. The difference of the values gives the sign: 3 vs 5 gives c =
   * -2 and returns -1.
   */
  public int compareTo(int op, UPLNumeric val) throws UPLValueException {
    double c = 0.0;
    if (pow != val.getPow()) {
      throw new UPLValueException("Can't compare Numerics with different powers.");
    }
    c = value - val.getValue();
    if (c > 0) {
      return 1;
    }
    if (c < 0) {
      return -1;
    }
    return 0;
  }

  public boolean getEffectiveBooleanValue() {
    // Only the value is tested here; the power plays no part.
    if (value != 0) {
      return true;
    } else {
      return false;
    }
  }

  public UPLValue affirmate() throws UPLValueException {
    return this;
  }

  /**
   * negate, increment and decrement each build a new object and keep the power: 2tw incremented
   * gives 3tw.
   */
  public UPLValue negate() {
    UPLNumeric n = new UPLNumeric();
    n.setValue(-getValue());
    n.setPow(getPow());
    return n;
  }

  public UPLValue increment() {
    UPLNumeric n = new UPLNumeric();
    n.setValue(getValue()+1);
    n.setPow(getPow());
    return n;
  }

  public UPLValue decrement() {
    UPLNumeric n = new UPLNumeric();
    n.setValue(getValue()-1);
    n.setPow(getPow());
    return n;
  }

  public int getPow() {
    return pow;
  }

  public double getValue() {
    return value;
  }

  public long getValueRounded() {
    return Math.round(value);
  }

  public String getValueAsString() {
    String result = null;
    // A whole value prints without a fraction: 3.0 gives "3", 2.5 gives "2.5".
    if (value == (long)value) {
      result = "" + (long)value;
    } else {
      result = "" + value;
    }
    return result;
  }

  public void setPow(int pow) {
    this.pow = pow;
  }

  public void setValue(double value) {
    this.value = value;
  }

  public void setValue(String value) throws UPLValueException {
    try {
      // Accepts whatever Double.parseDouble accepts and leaves pow unchanged. Any unit suffix
      // fails here and becomes a UPLValueException.
      this.value = (double)Double.parseDouble(value);
    } catch (NumberFormatException e) {
      throw new UPLValueException("Numeric: NumberFormatException: '" + value + "' is not a number." );
    }
  }

  public String getAsString() {
    String result = null;
    String pre = "";
    // A pow of 0 or below prints only the number, so a pow of -1 from div shows no unit.
    if (getPow() == 1) {
      result = pre + "" + getValueAsString() + "tw";
    } else if (getPow() > 1) {
      result = pre + "" + getValueAsString() + "tw^" + getPow();
    } else {
      result = pre + "" + getValueAsString();
    }
    return result;
  }

  public String getAsUPL() {
    return getAsString();
  }

  /**
   * Uses the raw double, so 3 shows as "Numeric(3.0)", unlike getAsString's "3".
   */
  public String getDebugString() {
    String result = null;
    String pre = "Numeric(";
    if (getPow() == 1) {
      result = pre + "" + getValue() + "tw";
    } else if (getPow() > 1) {
      result = pre + "" + getValue() + "tw^" + getPow();
    } else {
      result = pre + "" + getValue();
    }
    return result + ")";
  }
  
}
