/*
 * Turns colour text into red, green, blue and alpha, and writes it back as CSS text. The String
 * constructor calls the static parse, copies the fields of the value it returns, and wraps any
 * runtime failure as an UpcastException. parse trims and lower-cases the text, then tests its
 * forms in this order: the keyword transparent, an rgb or rgba function, a '#' hex form, and last
 * a lookup in the keyword table. toStringCSS chooses transparent, rgba() or six-digit hex from the
 * alpha and the channels.
 */
package de.lanrovia.util.style.val;

import de.lanrovia.util.UpcastException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A colour (type 7) with red, green and blue from 0 to 255 and alpha from 0.0 (transparent) to
 * 1.0.
 */
public class CSSColorValue extends CSSValue
{
    /**
     * Maps a keyword to its colour as an int of the form 0xRRGGBB. The static block below fills it
     * once. Its keys are lower case to match the input after parse has lower-cased it.
     */
    private static final Map namedColors = new HashMap();

    static
    {
        // Keywords and their six-digit hex values alternate, and the loop steps by two, so the
        // length must stay even; "orange","ffa500" gives 0xFFA500 = 16753920.
        String[] names = { "black", "000000", "white", "ffffff", "red", "ff0000", "yellow", "ffff00", "lime", "00ff00", "aqua", "00ffff",
                "blue", "0000ff", "fuchsia", "ff00ff", "gray", "808080", "grey", "808080", "silver", "c0c0c0", "maroon", "800000",
                "olive", "808000", "green", "008000", "teal", "008080", "navy", "000080", "purple", "800080", "orange", "ffa500" };
        for (int i = 0; i < names.length; i += 2)
        {
            namedColors.put(names[i], Integer.valueOf(Integer.parseInt(names[i + 1], 16)));
        }
    }

    private int red;
    private int green;
    private int blue;
    /**
     * Only exactly 1.0 counts as opaque in toStringCSS.
     */
    private double alpha;

    public CSSColorValue(int red, int green, int blue, double alpha)
    {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    /**
     * Reads "#rgb", "#rrggbb", "rgb(r,g,b)", "rgba(r,g,b,a)", "transparent" or a colour keyword.
     */
    public CSSColorValue(String color) throws UpcastException
    {
        try
        {
            CSSColorValue c = parse(color);
            red = c.red;
            green = c.green;
            blue = c.blue;
            alpha = c.alpha;
        }
        catch (RuntimeException e)
        {
            // Bad numbers, too few rgb parts, a wrong hex length or an unknown keyword all end up
            // here, reported with the original text.
            throw new UpcastException("invalid colour \"" + color + "\"");
        }
    }

    static CSSColorValue parse(String color)
    {
        // A fixed locale keeps the keyword and hex matching the same whatever the default locale
        // is.
        String s = color.trim().toLowerCase(Locale.ENGLISH);
        if (s.equals("transparent"))
        {
            return new CSSColorValue(0, 0, 0, 0.0);
        }
        if (s.startsWith("rgb"))
        {
            // Uses the text between the first '(' and the last ')'. With fewer than three comma
            // parts, parts[i] throws.
            String[] parts = s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')).split(",");
            int[] c = new int[3];
            for (int i = 0; i < 3; i++)
            {
                String p = parts[i].trim();
                // Percentages are multiplied by 2.55 and rounded, so 100% gives 255; other channel
                // values must be integers.
                c[i] = p.endsWith("%") ? (int) Math.round(Double.parseDouble(p.substring(0, p.length() - 1)) * 2.55) : Integer.parseInt(p);
                // Clamps each channel to 0..255, so rgb(300,-5,0) gives 255, 0, 0.
                c[i] = Math.max(0, Math.min(255, c[i]));
            }
            // A fourth part is taken as the alpha as written; with only three parts the colour is
            // opaque.
            return new CSSColorValue(c[0], c[1], c[2], parts.length > 3 ? Double.parseDouble(parts[3].trim()) : 1.0);
        }
        int rgb;
        if (s.startsWith("#"))
        {
            String hex = s.substring(1);
            if (hex.length() == 3)
            {
                // Each digit of the short form is doubled, so #f80 becomes ff8800.
                hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
            }
            if (hex.length() != 6)
            {
                throw new IllegalArgumentException("invalid colour \"" + color + "\"");
            }
            rgb = Integer.parseInt(hex, 16);
        }
        else
        {
            Integer named = (Integer) namedColors.get(s);
            if (named == null)
            {
                throw new IllegalArgumentException("unknown colour \"" + color + "\"");
            }
            rgb = named.intValue();
        }
        // Unpacks 0xRRGGBB: ff8800 gives red 255, green 136, blue 0, opaque.
        return new CSSColorValue((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, 1.0);
    }

    public int getValueType()
    {
        return 7;
    }

    public int red()
    {
        return red;
    }

    public int green()
    {
        return green;
    }

    public int blue()
    {
        return blue;
    }

    public double alpha()
    {
        return alpha;
    }

    /**
     * "#rrggbb" for opaque colours, "transparent" or rgba() otherwise.
     */
    public String toStringCSS()
    {
        // Only fully transparent black prints as transparent, which is what parse gives for that
        // keyword; transparent red prints as rgba(255,0,0,0.0).
        if (alpha == 0.0 && red == 0 && green == 0 && blue == 0)
        {
            return "transparent";
        }
        if (alpha != 1.0)
        {
            return "rgba(" + red + "," + green + "," + blue + "," + alpha + ")";
        }
        // Each channel prints as two lower-case hex digits, so 255, 136, 0 gives #ff8800.
        return String.format("#%02x%02x%02x", Integer.valueOf(red), Integer.valueOf(green), Integer.valueOf(blue));
    }
}
