package de.lanrovia.util.style.val;

import de.lanrovia.util.Units;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A length. This class holds the relative ones (type 9: px, em, ex), which need a font size or a
 * resolution to become absolute; {@link CSSAbsLengthValue} holds the others.
 */
public class CSSLengthValue extends CSSValue
{
    protected double value;
    protected int unit;

    public CSSLengthValue(double value, int unit)
    {
        this.value = value;
        this.unit = unit;
    }

    public int getValueType()
    {
        return 9;
    }

    public int getUnit()
    {
        return unit;
    }

    public double getAsNumber()
    {
        return value;
    }

    public boolean isLength()
    {
        return true;
    }

    public boolean isRelative()
    {
        return true;
    }

    public double getAsAbsoluteLength(int targetUnit, CSSLengthValue reference, CSSLengthValue fontSize, CSSNumberValue dpi)
    {
        return convert(value * twipsPerUnit(unit, fontSize, dpi), targetUnit, fontSize, dpi);
    }

    public String toPrettyStringCSS(int targetUnit, int precision)
    {
        if (targetUnit == Units.kSame || targetUnit == Units.kDefault || targetUnit == unit)
        {
            return format(value, precision) + Units.getUnitString(unit);
        }
        return format(getAsAbsoluteLength(targetUnit), precision) + Units.getUnitString(targetUnit);
    }

    public String toStringCSS()
    {
        return format(value, 6) + Units.getUnitString(unit);
    }

    /**
     * Twips in one unit; em and ex follow the font size (12pt if none), px the resolution
     * (96 dpi if none).
     */
    static double twipsPerUnit(int unit, CSSLengthValue fontSize, CSSNumberValue dpi)
    {
        switch (unit)
        {
            case Units.CM: return 1440.0 / 2.54;
            case Units.MM: return 144.0 / 2.54;
            case Units.M: return 144000.0 / 2.54;
            case Units.IN: return 1440.0;
            case Units.TW: return 1.0;
            case Units.PT: return 20.0;
            case Units.PC: return 240.0;
            case Units.HP: return 10.0;
            case Units.EMU: return 1.0 / 635.0;
            case Units.PX: return 1440.0 / (dpi == null ? 96.0 : dpi.getAsNumber());
            case Units.EM: return fontSize == null ? 240.0 : fontSize.getAsAbsoluteLength(Units.TW, null, null, dpi);
            case Units.EX: return twipsPerUnit(Units.EM, fontSize, dpi) / 2.0;
            default: throw new IllegalArgumentException("not a length unit: " + unit);
        }
    }

    static double convert(double twips, int targetUnit, CSSLengthValue fontSize, CSSNumberValue dpi)
    {
        return twips / twipsPerUnit(targetUnit, fontSize, dpi);
    }

    /**
     * At most precision decimals, rounded half up, without trailing zeros.
     */
    static String format(double value, int precision)
    {
        BigDecimal d = new BigDecimal(value).setScale(precision, RoundingMode.HALF_UP).stripTrailingZeros();
        return d.signum() == 0 ? "0" : d.toPlainString();
    }
}
