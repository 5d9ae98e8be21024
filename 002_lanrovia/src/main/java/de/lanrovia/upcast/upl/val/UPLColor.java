/*
 * Holds a UPL color as red, green and blue channels from 0 to 255 plus an alpha value. A color is
 * built either from three integers, which are clamped, or from a CSS color text parsed by
 * CSSColorValue, in which case the ok flag records whether parsing worked. castToColor parses Id
 * and String values through that text constructor and throws when ok is false, and compareTo
 * routes Color and Id operands through compareColors. Output is "#" followed by the hex code of
 * the three channels, so alpha never appears in text.
 */
package de.lanrovia.upcast.upl.val;

import de.lanrovia.upcast.c.d.namespace.UpcastNamespaceContext;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.style.val.CSSColorValue;

public class UPLColor extends UPLValue
{
    /**
     * Channels stay 0 and alpha 1.0 when the text constructor fails to parse, so callers must
     * check isOk before using them.
     */
    private int red = 0;
    private int green = 0;
    private int blue = 0;
    /**
     * Only the text constructor changes alpha; the integer constructor always leaves it at 1.0.
     */
    private double alpha = 1.0;
    /**
     * True after the integer constructor and after a successful parse; false when CSSColorValue
     * throws.
     */
    private boolean ok = false;


    /* *****************************************************************************
     * Creation and Destruction
     * ****************************************************************************/

    public UPLColor(int r, int g, int b)
    {
        this.type = kTYPE_COLOR;

        // Out-of-range channels are clamped rather than rejected, e.g. (300, -5, 128) becomes
        // (255, 0, 128).
        if (r > 255) r = 255;

        if (g > 255) g = 255;

        if (b > 255) b = 255;

        if (r < 0) r = 0;

        if (g < 0) g = 0;

        if (b < 0) b = 0;

        this.red = r;
        this.green = g;
        this.blue = b;
        this.ok = true;
    }

    public UPLColor(String colorValue)
    {
        this.type = kTYPE_COLOR;

        CSSColorValue value = null;

        try
        {
            // If this throws an UpcastException, the channel fields keep their defaults and ok
            // ends up false; no exception reaches the caller.
            value = new CSSColorValue(colorValue);

            this.ok = true;

            this.red = value.red();
            this.green = value.green();
            this.blue = value.blue();
            this.alpha = value.alpha();
        }
        catch (UpcastException e)
        {
            this.ok = false;
        }
    }

    /* *****************************************************************************
     * Conversion, casting and comparing
     * ****************************************************************************/

    public static UPLColor castToColor(UPLValue fromValue) throws UPLValueException
    {
        UPLColor newColor = null;

        switch (fromValue.getType())
        {
            case UPLValue.kTYPE_COLOR:
                newColor = (UPLColor) fromValue;
                break;

            case UPLValue.kTYPE_ID:
            case UPLValue.kTYPE_STRING:
                // The value's string form is parsed as CSS color text; a failed parse is reported
                // as a type-conversion exception rather than returning a color with ok false.
                newColor = new UPLColor(fromValue.getAsString());

                if (!newColor.isOk())
                    throw new UPLValueException("Can't create a Color value from"
                                                        + " value with type '" + fromValue.getTypeName()
                                                        + "' with value '" + fromValue.getAsString() + "'",
                                                UPLValueException.kEXCEPTION_TYPE_CONVERSION);

                break;

            default:
                throw new UPLValueException("Can't create a Color value from"
                                                    + " value with type '" + fromValue.getTypeName()
                                                    + "' with value '" + fromValue.getAsString() + "'",
                                            UPLValueException.kEXCEPTION_TYPE_CONVERSION);
        }

        return newColor;
    }

    @Override
    public UPLValue castAs(int newType, UpcastNamespaceContext nameContext) throws UPLValueException
    {
        UPLValue value = null;

        // A Color casts only to itself or to an empty Null; there is no string cast here, so any
        // other target throws.
        switch (newType)
        {
            case UPLValue.kTYPE_COLOR:
                value = this;
                break;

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

    @Override
    public int compareTo(int relOp, UPLValue operand2) throws UPLValueException
    {
        switch (operand2.getType())
        {
            case UPLValue.kTYPE_COLOR:
                // Two Colors are compared only for relOp 2 or 3, and then only by RGB through
                // compareColors; other relOps throw.
                if ((relOp == 2) || (relOp == 3))
                    return compareColors(relOp, (UPLColor) operand2);
                else
                    throw new UPLValueException("Can't compare a Color with a value of type Color concerning <, <=, >, >= .");

                // string comparison e.g. blue vs default
            case UPLValue.kTYPE_ID:
                // An Id operand is parsed as a color first, so an Id that is not valid color text
                // makes castToColor throw a type-conversion exception.
                if ((relOp == 2) || (relOp == 3))
                    return compareColors(relOp, UPLColor.castToColor(operand2));
                else
                    throw new UPLValueException("Can't compare a Color with a value of type Id concerning <, <=, >, >= .");

            case UPLValue.kTYPE_NULL:
                // A Null right operand ranks this Color lower (-1) for relOp 2 or 3.
                if ((relOp == 2) || (relOp == 3)) return -1;
                else
                    throw new UPLValueException("Can't compare a Color with a value of type Null concerning <, <=, >, >= .");

            default:
                throw new UPLValueException("can't compare a " + this.getTypeName()
                                                    + " with value '" + this.getAsString() + "' to a " + operand2.getTypeName()
                                                    + " with value '" + operand2.getAsString() + "'");
        }
    }

    /**
     * Returns 0 only when all three channels match; alpha is not looked at, so colors differing
     * only in alpha compare as equal.
     */
    private int compareColors(int relOp, UPLColor operand)
    {
        int value = 0;
        if ((operand.getRed() == this.getRed()) &&
                (operand.getGreen() == this.getGreen()) &&
                (operand.getBlue() == this.getBlue()))
            value = 0;
        else
        {
            // The channel differences are summed, e.g. (10,20,30) against (5,20,30) gives 5, and
            // (0,20,30) against (5,20,30) gives -5.
            value = (this.getRed() - operand.getRed()) + (this.getGreen() - operand.getGreen()) + (this.getBlue() - operand.getBlue());
            // Different colors whose differences cancel, e.g. (10,0,0) against (0,10,0), would sum
            // to 0, so 1 is forced to keep 0 meaning an exact RGB match.
            if (value == 0) value = 1;
        }

        return value;
    }


    /* (non-Javadoc)
     * @see de.lanrovia.upcast.upl.val.UPLValue#getEffectiveBooleanValue()
     */
    @Override
    public boolean getEffectiveBooleanValue()
    {
        // Every color is truthy, including one whose ok flag is false.
        return true;
    }

    @Override
    public String getAsUPL()
    {
        return getAsString();
    }

    @Override
    public String getAsString()
    {
        String value = "";

        // getAsUPL and getDebugString both build on hexCode, so the text a color produces never
        // shows its alpha value.
        value += "#" + hexCode();

        return value;
    }

    @Override
    public String getDebugString()
    {
        String value = "";

        value += "Color(" + hexCode() + ")";

        return value;
    }

    /**
     * Joins the red, green and blue parts, each formatted by Utility.toHexString with the
     * arguments 2 and true.
     */
    private String hexCode()
    {
        String red = Utility.toHexString(this.red, 2, true);
        String green = Utility.toHexString(this.green, 2, true);
        String blue = Utility.toHexString(this.blue, 2, true);

        return red + green + blue;
    }

    public int getBlue()
    {
        return this.blue;
    }

    public int getGreen()
    {
        return this.green;
    }

    public int getRed()
    {
        return this.red;
    }

    public double getAlpha()
    {
        return this.alpha;
    }
    /* *****************************************************************************
     * Accessors
     * ****************************************************************************/

    public boolean isOk()
    {
        return this.ok;
    }
}
