/*
 * Stands for an absent UPL value and keeps a free-text cause that appears only in the debug
 * string. Comparing it or taking its boolean value always throws. Both its UPL and plain string
 * forms are "void", and a deep copy keeps the cause.
 */
package de.lanrovia.upcast.upl.val;

public class UPLVoid extends UPLValue
{
   protected String cause = null;

   public UPLVoid(String cause)
   {
      super();
      
      type = kTYPE_VOID;
      this.cause = cause;
   }
   
   public UPLVoid()
   {
      super();
      
      type = kTYPE_VOID;
      this.cause = "(no cause specified)";
   }
   
   
   @Override
   public int compareTo(int comparator, UPLValue uplValue) throws UPLValueException
   {
      // The operand's string form is read only to build this message, so any comparison fails
      // whatever comparator is passed.
      throw new UPLValueException("can't compare a " + getTypeName() + " to a " + uplValue.getTypeName() + " with value " + uplValue.getAsString());
   }

   @Override
   public boolean getEffectiveBooleanValue() throws UPLValueException
   {
      throw new UPLValueException("Can't get boolean value of Void.");
   }

   @Override
   public String getAsUPL()
   {
      return "void";
   }
   
   @Override
   public String getAsString()
   {
      return "void";
   }
   
   @Override
   public String getDebugString()
   {
      return "Void(\"" + cause + "\")";
   }

   @Override
   public UPLVoid deepCopy() throws UPLValueException
   {
      return new UPLVoid(cause);
   }
}
