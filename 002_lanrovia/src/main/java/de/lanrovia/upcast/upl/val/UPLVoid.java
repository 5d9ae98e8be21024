package de.lanrovia.upcast.upl.val;

/**
 * A Null subtype with the Void type code. It prints as "void", refuses a boolean value, and shows
 * its stored text only in the debug string.
 */
public class UPLVoid extends UPLNull{
  public UPLVoid(String text) {
    super(text);
    // Assigned after super(text) so the Void code replaces the one set by the parent constructor.
    this.type = UPLValue.kTYPE_VOID;
  }


  public int compareTo(UPLValue v) throws UPLValueException {
    throw new UPLValueException("can't compare a " + getTypeName() + " to a " + v.getTypeName() + " with value " + v.getAsString());
  }

  public boolean getEffectiveBooleanValue() throws UPLValueException {
    throw new UPLValueException("Can't get boolean value of Void.");
  }

  public String getAsUPL() {
    return "void";
  }

  public String getAsString(){
    return "void";
  }

  public String getDebugString(){
    return "Void(\"" + text + "\")";
  }
}
