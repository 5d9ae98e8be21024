package de.lanrovia.util.style.val;

import de.lanrovia.util.Units;

import org.w3c.css.sac.LexicalUnit;

/**
 * A CSS property value. getValueType() tells the kind, as the callers test it:
 * 1 number, 2 integer, 3 string, 5 identifier (keyword), 6 URI, 7 colour, 8 list, 9 relative length
 * (px, em, ex), 10 angle, 13 percentage, 14 object, 15 absolute length, 17 inherit,
 * 18 alias of another property, 20 auto. Units are the ids of {@link Units}.
 */
public abstract class CSSValue
{
    public abstract int getValueType();

    /**
     * The value written as CSS, e.g. "12pt", "#ff0000", "\"Times\"".
     */
    public abstract String toStringCSS();

    public String toString()
    {
        return toStringCSS();
    }

    /**
     * Lengths are written in the given unit (14 or 255: their own) with at most precision
     * decimals; every other value as toStringCSS().
     */
    public String toPrettyStringCSS(int unit, int precision)
    {
        return toStringCSS();
    }

    /**
     * The text of identifiers and strings without quotes; the CSS text for other values.
     */
    public String getAsString()
    {
        return toStringCSS();
    }

    /**
     * Like getAsString(), with lengths written in the given unit and precision as by
     * toPrettyStringCSS.
     */
    public String getAsString(int unit, int precision)
    {
        return toPrettyStringCSS(unit, precision);
    }

    /**
     * Numbers give their value; identifiers and strings are read as a number.
     */
    public double getAsNumber()
    {
        return Double.parseDouble(getAsString().trim());
    }

    public int getAsInteger()
    {
        return (int) Math.round(getAsNumber());
    }

    public int getUnit()
    {
        throw new IllegalStateException("not a measure: " + toStringCSS());
    }

    public boolean isLength()
    {
        return false;
    }

    public boolean isRelative()
    {
        return false;
    }

    /**
     * The length in the given unit; relative lengths use 12pt for the font size and 96 dpi.
     */
    public double getAsAbsoluteLength(int unit)
    {
        return getAsAbsoluteLength(unit, null, null, null);
    }

    /**
     * The length in the given unit. reference is the base of percentages, fontSize the base of
     * em and ex, dpi the resolution for pixels.
     */
    public double getAsAbsoluteLength(int unit, CSSLengthValue reference, CSSLengthValue fontSize, CSSNumberValue dpi)
    {
        throw new IllegalStateException("not a length: " + toStringCSS());
    }

    public double getAsAngle(int unit)
    {
        throw new IllegalStateException("not an angle: " + toStringCSS());
    }

    public boolean equals(Object o)
    {
        return o instanceof CSSValue && ((CSSValue) o).getValueType() == getValueType() && ((CSSValue) o).toStringCSS().equals(toStringCSS());
    }

    public int hashCode()
    {
        return toStringCSS().hashCode();
    }

    public static CSSIdentValue createIdent(String ident)
    {
        return new CSSIdentValue(5, ident);
    }

    public static CSSIdentValue createString(String string)
    {
        return new CSSIdentValue(3, string);
    }

    public static CSSIdentValue createURI(String uri)
    {
        return new CSSIdentValue(6, uri);
    }

    public static CSSIdentValue createInherit()
    {
        return new CSSIdentValue(17, "inherit");
    }

    public static CSSIdentValue createAuto()
    {
        return new CSSIdentValue(20, "auto");
    }

    public static CSSNumberValue createNumber(double value)
    {
        return new CSSNumberValue(value);
    }

    public static CSSIntValue createInt(int value)
    {
        return new CSSIntValue(value);
    }

    /**
     * px, em and ex give a relative length (type 9), all other units an absolute one (15).
     */
    public static CSSLengthValue createLength(double value, int unit)
    {
        if (Units.isRelativeUnit(unit))
        {
            return new CSSLengthValue(value, unit);
        }
        return new CSSAbsLengthValue(value, unit);
    }

    public static CSSPercentValue createPercent(double percent)
    {
        return new CSSPercentValue(percent);
    }

    public static CSSNumberValue createAngle(double value, int unit)
    {
        return new CSSNumberValue(value, unit);
    }

    /**
     * Accepts "#rgb", "#rrggbb", rgb()/rgba() and the colour keywords; an unknown text throws
     * IllegalArgumentException.
     */
    public static CSSColorValue createColor(String color)
    {
        return CSSColorValue.parse(color);
    }

    public static CSSColorValue createColor(int red, int green, int blue, double alpha)
    {
        return new CSSColorValue(red, green, blue, alpha);
    }

    public static CSSListValue createList()
    {
        return new CSSListValue();
    }

    public static CSSAliasValue createAlias(int property)
    {
        return new CSSAliasValue(property);
    }

    public static CSSObjectValue createObject(Object object)
    {
        return new CSSObjectValue(object);
    }

    /**
     * The SAC parser's float as the decimal number it was written as (29.7, not 29.700000762...).
     */
    private static double real(LexicalUnit lu)
    {
        return Double.parseDouble(Float.toString(lu.getFloatValue()));
    }

    /**
     * Turns one SAC value into a CSSValue. Identifiers named "inherit" and "auto" give those
     * kinds; dimensions carry their unit text (e.g. "tw", "hp").
     */
    public static CSSValue createFromLexicalUnit(LexicalUnit lu, String propertyName)
    {
        switch (lu.getLexicalUnitType())
        {
            case LexicalUnit.SAC_INHERIT:
                return createInherit();
            case LexicalUnit.SAC_INTEGER:
                return createInt(lu.getIntegerValue());
            case LexicalUnit.SAC_REAL:
                return createNumber(real(lu));
            case LexicalUnit.SAC_PERCENTAGE:
                return createPercent(real(lu));
            case LexicalUnit.SAC_EM:
                return createLength(real(lu), Units.EM);
            case LexicalUnit.SAC_EX:
                return createLength(real(lu), Units.EX);
            case LexicalUnit.SAC_PIXEL:
                return createLength(real(lu), Units.PX);
            case LexicalUnit.SAC_INCH:
                return createLength(real(lu), Units.IN);
            case LexicalUnit.SAC_CENTIMETER:
                return createLength(real(lu), Units.CM);
            case LexicalUnit.SAC_MILLIMETER:
                return createLength(real(lu), Units.MM);
            case LexicalUnit.SAC_POINT:
                return createLength(real(lu), Units.PT);
            case LexicalUnit.SAC_PICA:
                return createLength(real(lu), Units.PC);
            case LexicalUnit.SAC_DEGREE:
                return createAngle(real(lu), Units.DEG);
            case LexicalUnit.SAC_GRADIAN:
                return createAngle(real(lu), Units.GRAD);
            case LexicalUnit.SAC_RADIAN:
                return createAngle(real(lu), Units.RAD);
            case LexicalUnit.SAC_DIMENSION:
            {
                int unit = Units.getUnitId(lu.getDimensionUnitText(), -1);
                if (unit == -1)
                {
                    return createIdent(real(lu) + lu.getDimensionUnitText());
                }
                if (unit >= Units.DEG)
                {
                    return createAngle(real(lu), unit);
                }
                return unit == Units.PERCENT ? createPercent(real(lu)) : createLength(real(lu), unit);
            }
            case LexicalUnit.SAC_STRING_VALUE:
                return createString(lu.getStringValue());
            case LexicalUnit.SAC_URI:
                return createURI(lu.getStringValue());
            case LexicalUnit.SAC_RGBCOLOR:
            case LexicalUnit.SAC_FUNCTION:
            {
                int[] c = new int[3];
                double alpha = 1.0;
                int n = 0;
                for (LexicalUnit p = lu.getParameters(); p != null; p = p.getNextLexicalUnit())
                {
                    int t = p.getLexicalUnitType();
                    if (t == LexicalUnit.SAC_OPERATOR_COMMA) continue;
                    double v = t == LexicalUnit.SAC_INTEGER ? p.getIntegerValue() : real(p);
                    if (n < 3) c[n++] = Math.max(0, Math.min(255, (int) Math.round(t == LexicalUnit.SAC_PERCENTAGE ? v * 255.0 / 100.0 : v)));
                    else alpha = v;
                }
                return createColor(c[0], c[1], c[2], alpha);
            }
            default:
            {
                String ident = lu.getStringValue();
                if (ident.equalsIgnoreCase("inherit")) return createInherit();
                if (ident.equalsIgnoreCase("auto")) return createAuto();
                if (ident.startsWith("#")) return createColor(ident);
                return createIdent(ident);
            }
        }
    }
}
