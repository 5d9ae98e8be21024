/*
 * Keeps the percentage as written, e.g. 50 for 50%, and gives it to callers as a factor of 0.5.
 */
package de.lanrovia.util.style.val;

/**
 * A percentage (type 13), e.g. "50%"; getAsNumber() and getAsFactor() both give 0.5 for it.
 */
public class CSSPercentValue extends CSSValue
{
    private double percent;

    public CSSPercentValue(double percent)
    {
        this.percent = percent;
    }

    public int getValueType()
    {
        return 13;
    }

    public double getAsFactor()
    {
        return percent / 100.0;
    }

    public double getAsNumber()
    {
        return getAsFactor();
    }

    public boolean isRelative()
    {
        return true;
    }

    /**
     * The percentage of reference, in the given unit.
     */
    public double getAsAbsoluteLength(int unit, CSSLengthValue reference, CSSLengthValue fontSize, CSSNumberValue dpi)
    {
        // Without a reference the base class throws IllegalStateException. With one, 50% of a 10pt
        // reference asked in pt gives 0.5 × 10 = 5. The reference itself is resolved without a
        // reference of its own.
        if (reference == null) return super.getAsAbsoluteLength(unit, reference, fontSize, dpi);
        return getAsFactor() * reference.getAsAbsoluteLength(unit, null, fontSize, dpi);
    }

    public String toStringCSS()
    {
        return CSSLengthValue.format(percent, 6) + "%";
    }
}
