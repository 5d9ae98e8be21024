/*
 * Holds a UPL boolean and converts it to and from the other UPL value types. castAs turns it into
 * an Id or String ("true"/"false"), a Numeric (1.0/0.0) or an empty Null, and
 * calcEffectiveBooleanValue goes the other way, turning any supported value into a Bool through
 * that value's getEffectiveBooleanValue. compareTo orders false below true and ranks a Bool below
 * Null for the relOp values 2 and 3. Text output is the same plain "true"/"false" for both UPL and
 * string form.
 */
package de.lanrovia.upcast.upl.val;

import de.lanrovia.upcast.c.d.namespace.UpcastNamespaceContext;

public class UPLBool extends UPLValue
{

    /**
     * The only state of a Bool; it is assigned only in the constructor, so an instance keeps one
     * truth value for its whole life.
     */
    private boolean truth = false;

    /**
     * Shared constants for reuse; castAs and calcEffectiveBooleanValue in this class still build
     * new instances rather than handing these out.
     */
    public final static UPLBool FALSE = new UPLBool(false);
    public final static UPLBool TRUE = new UPLBool(true);

    /**
     * Type code kTYPE_BOOL marks a Bool. The other value classes test for this code in their switches.
     */
    public UPLBool(boolean truth)
    {
        this.type = kTYPE_BOOL;
        this.truth = truth;
    }

    /* *****************************************************************************
     * Public methods
     * ****************************************************************************/

    @Override
    public UPLValue castAs(int newType, UpcastNamespaceContext nameContext) throws UPLValueException
    {
        UPLValue value = null;

        // Any target type not listed leaves value null, which the check after the switch turns
        // into a type-conversion exception.
        switch (newType)
        {
            case UPLValue.kTYPE_BOOL:
                value = this;
                break;

            case UPLValue.kTYPE_ID:
                if (this.truth) value = new UPLId("true");
                else value = new UPLId("false");
                break;

            case UPLValue.kTYPE_STRING:
                if (this.truth) value = new UPLString("true");
                else value = new UPLString("false");
                break;

            case UPLValue.kTYPE_NUMERIC:
                if (this.truth) value = new UPLNumeric(1.0);
                else value = new UPLNumeric(0.0);
                break;

            // The truth value is dropped here: the resulting Null carries empty text, so casting
            // back cannot recover it.
            case UPLValue.kTYPE_NULL:
                value = new UPLNull("");
                break;
        }

        if (value == null) throw new UPLValueException("Can't cast a " + this.getTypeName()
                                                               + " with value '" + this.getAsString()
                                                               + "' to type " + UPLValue.getTypeName(newType) + ".",
                                                       UPLValueException.kEXCEPTION_TYPE_CONVERSION);
        else return value;
    }

    /**
     * A Bool operand is returned as the same object; the listed types are wrapped in a new Bool
     * from their own getEffectiveBooleanValue, so an empty list or a Null gives false and a Color
     * gives true.
     */
    public static UPLBool calcEffectiveBooleanValue(UPLValue fromValue) throws UPLValueException
    {
        UPLBool value = null;

        switch (fromValue.getType())
        {
            case UPLValue.kTYPE_ID:
            case UPLValue.kTYPE_NUMERIC:
            case UPLValue.kTYPE_STRING:
            case UPLValue.kTYPE_NULL:
            case UPLValue.kTYPE_LIST:
            case UPLValue.kTYPE_COLOR:
                value = new UPLBool(fromValue.getEffectiveBooleanValue());
                break;

            case UPLValue.kTYPE_BOOL:
                value = (UPLBool) fromValue;
                break;

            // Any type not listed above, such as Numeric, ends here with a type-conversion
            // exception.
            default:
                throw new UPLValueException("can't calculate effective boolean value"
                                                    + " from Value with type '" + fromValue.getTypeName()
                                                    + "' and value '" + fromValue.getAsString() + "'",
                                            UPLValueException.kEXCEPTION_TYPE_CONVERSION);
        }

        return value;
    }


    @Override
    public int compareTo(int relOp, UPLValue operand2) throws UPLValueException
    {
        // The result sign follows this Bool as the left operand.
        switch (operand2.getType())
        {
            case UPLValue.kTYPE_BOOL:
                // Two Bools are ordered with false below true for any relOp: true against false
                // gives 1, false against true gives -1, and equal values give 0.
                if (this.truth == operand2.getEffectiveBooleanValue()) return 0;
                else
                {
                    if (this.truth) return 1;
                    return -1;
                }

            // A Null right operand ranks this Bool lower (-1), but only for relOp 2 or 3; every
            // other relOp throws.
            case UPLValue.kTYPE_NULL:
                if ((relOp == 2) || (relOp == 3)) return -1;
                else throw new UPLValueException("can't compare a Bool with a value of type Null concerning <, <=, >, >=");

            default:
                throw new UPLValueException("can't compare a " + this.getTypeName()
                                                    + " with value " + this.getAsString() + " to a " + operand2.getTypeName()
                                                    + " with value " + operand2.getAsString());
        }
    }


    /* (non-Javadoc)
     * @see de.lanrovia.upcast.upl.val.UPLValue#getEffectiveBooleanValue()
     */
    @Override
    public boolean getEffectiveBooleanValue()
    {
        return this.truth;
    }

    @Override
    public String getAsUPL()
    {
        return getAsString();
    }

    @Override
    public String getAsString()
    {
        // getAsUPL reuses this text, so UPL output and string output are identical.
        String value = "";

        if (this.truth) value += "true";
        else value += "false";

        return value;
    }

    @Override
    public String getDebugString()
    {
        String value = "Bool(";

        if (this.truth) value += "TRUE";
        else value += "FALSE";

        value += ")";

        return value;
    }
}
