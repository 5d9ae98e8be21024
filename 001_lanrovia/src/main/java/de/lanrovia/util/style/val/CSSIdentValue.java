package de.lanrovia.util.style.val;

import java.util.HashMap;
import java.util.Map;

/**
 * A value given by its text: string (3), identifier (5), URI (6), "inherit" (17) or "auto" (20).
 */
public class CSSIdentValue extends CSSValue
{
    /**
     * Border widths of the keywords, in pixels at 96 dpi.
     */
    private static final Map borderWidths = new HashMap();

    static
    {
        borderWidths.put("thin", Double.valueOf(1.0));
        borderWidths.put("medium", Double.valueOf(3.0));
        borderWidths.put("thick", Double.valueOf(5.0));
    }

    private int type;
    private String text;

    public CSSIdentValue(int type, String text)
    {
        this.type = type;
        this.text = text;
    }

    public int getValueType()
    {
        return type;
    }

    public String getAsString()
    {
        return text;
    }

    public String getAsString(int unit, int precision)
    {
        return text;
    }

    public String toStringCSS()
    {
        if (type == 3) return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        if (type == 6) return "url(" + text + ")";
        return text;
    }

    /**
     * The keywords thin, medium and thick are border widths; auto gives Integer.MIN_VALUE, which
     * the RTF writer reads as "not set"; other identifiers are no length.
     */
    public double getAsAbsoluteLength(int unit, CSSLengthValue reference, CSSLengthValue fontSize, CSSNumberValue dpi)
    {
        if (type == 20) return Integer.MIN_VALUE;
        Double px = (Double) borderWidths.get(text);
        if (px == null) return super.getAsAbsoluteLength(unit, reference, fontSize, dpi);
        return CSSLengthValue.convert(px.doubleValue() * 15.0, unit, fontSize, dpi);
    }
}
