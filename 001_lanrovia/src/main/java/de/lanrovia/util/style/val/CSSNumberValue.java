/*
 * Holds a number with an optional angle unit. A unit of -1 marks a plain number, which selects
 * type 1 and makes getUnit defer to the base class, which throws.
 */
package de.lanrovia.util.style.val;

import de.lanrovia.util.Units;

/**
 * A plain number (type 1) or, with a unit of deg, grad or rad, an angle (type 10).
 */
public class CSSNumberValue extends CSSValue
{
    protected double value;
    private int unit;

    public CSSNumberValue(double value)
    {
        this(value, -1);
    }

    public CSSNumberValue(double value, int unit)
    {
        this.value = value;
        this.unit = unit;
    }

    public int getValueType()
    {
        return unit == -1 ? 1 : 10;
    }

    public double getAsNumber()
    {
        return value;
    }

    public int getUnit()
    {
        if (unit == -1) return super.getUnit();
        return unit;
    }

    /**
     * Angles convert between deg, grad and rad.
     */
    public double getAsAngle(int targetUnit)
    {
        // Converts to degrees first, then to the target: 100 grad gives 90 degrees, which becomes
        // π/2 in rad. A plain number or deg passes through unchanged.
        double degrees = value;
        if (unit == Units.RAD) degrees = Math.toDegrees(value);
        else if (unit == Units.GRAD) degrees = value * 0.9;
        if (targetUnit == Units.RAD) return Math.toRadians(degrees);
        if (targetUnit == Units.GRAD) return degrees / 0.9;
        return degrees;
    }

    public String toStringCSS()
    {
        return CSSLengthValue.format(value, 6) + (unit == -1 ? "" : Units.getUnitString(unit));
    }
}
