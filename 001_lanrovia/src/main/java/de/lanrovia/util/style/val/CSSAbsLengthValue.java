package de.lanrovia.util.style.val;

/**
 * A length in an absolute unit (type 15): cm, mm, m, in, tw, pt, pc, hp or emu.
 */
public class CSSAbsLengthValue extends CSSLengthValue
{
    public CSSAbsLengthValue(double value, int unit)
    {
        super(value, unit);
    }

    public int getValueType()
    {
        return 15;
    }

    public boolean isRelative()
    {
        return false;
    }
}
