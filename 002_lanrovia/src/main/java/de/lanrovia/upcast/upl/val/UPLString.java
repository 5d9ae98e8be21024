/*
 * A text value in UPL. Casts go outward to Bool, Numeric, Id, Color and Null. Its castToString
 * overloads turn any printable value into a String, with lists joined by a space or a given
 * separator. add always concatenates, converting the other operand to text first. Comparison uses
 * Java's lexical String ordering.
 */
package de.lanrovia.upcast.upl.val;

import de.lanrovia.upcast.c.d.namespace.UpcastNamespaceContext;
import de.lanrovia.util.style.CSSProperties;

public class UPLString extends UPLValue {
  private String text = null;  

  public UPLString(String text) {
    this.type = kTYPE_STRING;
    this.text = text;
  }
  
  
  public UPLValue castAs(int type, UpcastNamespaceContext namespace) throws UPLValueException {
    UPLValue rc = null;
    
    switch (type) {
      case UPLValue.kTYPE_STRING:
        rc = this;
        break;
      case UPLValue.kTYPE_BOOL:
        // Only the exact texts "true", "false", "1" and "0" convert, case-sensitively. Anything
        // else, such as "yes" or "TRUE", leaves rc null and throws.
        if (getAsString().equals("true")) {
          rc = new UPLBool(true);
        } else if (getAsString().equals("false")) {
          rc = new UPLBool(false);
        } else if (getAsString().equals("1")) {
          rc = new UPLBool(true);
        } else if (getAsString().equals("0")) {
          rc = new UPLBool(false);     
        }
        break;
      case UPLValue.kTYPE_NUMERIC:
        // Parses as a plain number first and falls back to unit conversion, so "12em" becomes a tw
        // Numeric with pow 1.
        rc = UPLNumeric.castToNumeric(this);
        break;
      case UPLValue.kTYPE_NULL:
        rc = new UPLNull("");
        break;
      case UPLValue.kTYPE_LIST:
        rc = null;
        break;
      case UPLValue.kTYPE_ID:
        rc = UPLId.castValueToType(namespace, type, this);
        break;
      case UPLValue.kTYPE_COLOR:
        rc = UPLColor.castToColor(this);
        break;
    }
    if (rc == null) {
      throw new UPLValueException("Can't cast a " + getTypeName() + " with value '" + getAsString() + "' to type " + UPLValue.getTypeName(type) + ".", UPLValueException.kEXCEPTION_TYPE_CONVERSION);
    }
    return rc;
  }
  
  /**
   * A String input is returned as the same object. Id, Color, Numeric and Bool use their own
   * getAsString. Any other type code throws a conversion exception.
   */
  public static UPLString castToString(UPLValue val) throws UPLValueException {
    UPLString s = null;

    switch (val.getType()) {
      case UPLValue.kTYPE_STRING:
        s = (UPLString)val;
        break;
      case UPLValue.kTYPE_ID:
        s = new UPLString(val.getAsString());
        break;
      case UPLValue.kTYPE_COLOR:
        s = new UPLString(val.getAsString());
        break;
      case UPLValue.kTYPE_NUMERIC:
        s = new UPLString(val.getAsString());
        break;
      case UPLValue.kTYPE_BOOL:
        s = new UPLString(val.getAsString());
        break;
      case UPLValue.kTYPE_LIST:
        UPLList list = (UPLList)val;
        UPLValue v = null;
        StringBuffer result = new StringBuffer();
        boolean first = true;
        // Elements are joined with single spaces and no leading space: a list of "a" and 2tw gives
        // "a 2tw". An empty list gives "".
        for (int i=0; i<list.getLength(); i++) {
          if (first == true) {
            first = false;
          } else {
            result.append(" ");
          }
          v = list.getValue(i);
          result.append(v.getAsString());
        }
        s = new UPLString(result.toString());
        break;
      default:
        throw new UPLValueException("can't create a String value from value type '" + val.getTypeName() + "' with value '" + val.getAsString() + "'",UPLValueException.kEXCEPTION_TYPE_CONVERSION);
    }
    return s;
  }

  public static UPLString castToString(UPLList list, UPLString separator) throws UPLValueException {
    String sep = separator.getAsString();
    UPLValue v = null;
    StringBuffer result = new StringBuffer();
    boolean first = true;
    // The separator goes only between elements: "a", "b" with "," gives "a,b".
    for (int i=0; i<list.getLength(); i++) {
      if (first == true) {
        first = false;
      } else {
        result.append(sep);
      }
      v = list.getValue(i);
      result.append(v.getAsString());      
    }
    return new UPLString(result.toString());
  }

  public UPLValue add(UPLValue val) throws UPLValueException {
    UPLString s = null;
    switch (val.getType()) {
      case UPLValue.kTYPE_STRING:
        s = concat((UPLString)val);
        break;
      case UPLValue.kTYPE_NULL:
        // Null is added as the literal text, so "x" + null gives "xnull".
        s = concat(new UPLString("null"));
        break;
      default:
        // Other types go through castToString, so "a" + 2 gives "a2". Types that castToString
        // rejects make add throw.
        s = concat(castToString(val));
    }
    return s;
  }

  private UPLString concat(UPLString val) throws UPLValueException {
    return new UPLString(getAsString() + val.getAsString());
  }

  public int compareTo(int op, UPLValue val) throws UPLValueException {
    switch (val.getType()) {
      case UPLValue.kTYPE_STRING:
        // Returns String.compareTo's raw difference, not just -1, 0 or 1, so callers should test
        // only the sign. op is ignored for strings.
        return text.compareTo(val.getAsString());
      case UPLValue.kTYPE_NULL:
        // only operators 2 and 3 are allowed against Null; a String never equals Null
        if ((op!=2)&&(op!=3)) {
          throw new UPLValueException("Can't compare a String with a value of type Null concerning <, <=, >, >= .");
        }
        return -1;
      default:
        throw new UPLValueException("can't compare a " + getTypeName() + " with value " + getAsString() + " to a " + val.getTypeName() + " with value " + val.getAsString());
    }
  }

  public boolean getEffectiveBooleanValue() {
    // Null text and "" are false; any other text, including "false" or "0", is true.
    if ((text!=null)&&(text.length()>0)) {
      return true;
    } else {
      return false;
    }
  }

  public String getAsString() {
    return text;
  }

  public String getAsUPL() {
    // The text passes through CSSProperties.makeValidCSS2PropertyValue and is then wrapped in
    // double quotes.
    return "\"" + CSSProperties.makeValidCSS2PropertyValue(text) + "\"";
  }

  public String getDebugString() {
    return "String(" + getAsString() + ")";
  }
  
}
