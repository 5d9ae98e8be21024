/*
 * Holds one border's style code, color index, width and padding, and renders them as CSS, either
 * as a declaration string or as a map of CSSValue objects. Only the low byte of the style selects
 * the output: 100 gives none, 0 or a zero width gives hidden, code 6 forces a 0.25pt solid line,
 * and the other codes map to outset, dotted, dashed, double, ridge, groove or inset, with solid as
 * the fallback. The importer passed in supplies the logger, the unit converter for the twip width
 * and the color table that the color variants query.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.Units;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.style.val.CSSValue;

import java.util.HashMap;
import java.util.Map;

public class BorderProperties implements Cloneable
{

    /**
     * The default 100 makes every CSS form report the border as none until a style is set.
     */
    private int style = 100;
    private int color=0;
    /**
     * Width in twips. The string form converts it from Units.TW, and the map form stores it as a
     * TW length.
     */
    private int width = 0;
    /**
     * Padding is only stored and shown by toString; no CSS output uses it.
     */
    private int padding = 0;

    private RtfImporter filter = null;
    private LogSource logger = null;

    /**
     * Assigns style and width directly rather than through setStyle, so a nonzero style with width
     * 0 keeps width 0 and renders as hidden.
     */
    public BorderProperties(RtfImporter filter, int style, int color, int width)
    {
        super();
        this.style = style;
        this.color = color;
        this.width = width;
        this.logger = filter.getLogger();
        this.filter = filter;
        if (this.filter == null) this.getLogger().debug("instantiating RTFBorderProperties with filter == null",new Exception());
    }

    /**
     * Leaves style at 100 and color and width at 0, so the border renders as none until it is
     * configured.
     */
    public BorderProperties(RtfImporter filter)
    {
        super();

        this.filter = filter;
        this.logger = filter.getLogger();
        if (this.filter == null) this.getLogger().detail("instantiating RTFBorderProperties with filter == null",new Exception());
    }

    /**
     * Reads the logger from the importer on each call and throws IllegalStateException when there
     * is no importer.
     */
    protected LogSource getLogger()
    {
        if (this.filter != null) return this.filter.getLogger();
        throw new IllegalStateException("no logger!");
    }

    /**
     * Builds the width and style declarations; src and dest go to the unit converter for the
     * width. Example: style 5, width 10 and prefix "border-top" give "border-top-width: X;
     * border-top-style: dashed", where X is the converted 10 twips; with a null prefix the result
     * is "X; dashed".
     */
    public String toCssString(String prefix, int src, int dest)
    {
        String buf = "";

        if ((getStyle() & 0xff) == 100) return (prefix == null) ? "none" : (prefix+"-style: none");

        // width / 20.0 is zero only for width 0, so this is a zero-width check. It runs after the
        // none check, so style 100 with width 0 still yields none.
        if ((getStyle() & 0xff) == 0 || ((getWidth() / 20.0) == 0)) return (prefix == null) ? "hidden" : (prefix+"-style: hidden");

        if (prefix != null) {
            buf += prefix + "-width: " + getFilter().getUnitConverter().convertString(getWidth(), Units.TW, src, dest) + "; ";
        } else {
            buf += "" + getFilter().getUnitConverter().convertString(getWidth(), Units.TW, src, dest) + "; "; }

        // Without a prefix the style keyword follows the width directly, giving a shorthand such
        // as "X; dotted".
        if (prefix != null) buf+= prefix + "-style: ";

    // The mask drops the high bits, so a style of 0x105 renders like 5, which is dashed.
    switch (getStyle() & 0xff) {
    case 2: buf += "outset"; break;
    case 4: buf += "dotted"; break;
    case 5: buf += "dashed"; break;
    // Code 6 discards the width built so far and replaces the whole result with a fixed 0.25pt
    // solid line.
    case 6: buf = (prefix == null) ? "0.25pt solid" : (prefix + "-width: 0.25pt; " + prefix + "-style: solid");  break;
    case 7:
    case 8: buf += "dotted"; break;
    case 9:
    case 10:
    case 11:
    case 12: buf += "double"; break;
    case 14: buf += "double"; break;
    case 15: buf += "dashed"; break;
    case 16: buf += "ridge"; break;
    case 17: buf += "groove"; break;
    case 18: buf += "inset"; break;
    case 19: buf += "outset"; break;
    default: buf+= "solid";
    }
    return buf;
    }

    /**
     * Map counterpart of toCssString with the keys prefix-style and prefix-width. For none and
     * hidden, only the style key is present.
     */
    public Map toCssMap(String prefix)   {
        Map cssStyleMap = new HashMap();
        if ((getStyle() & 0xff) == 100)   {
            cssStyleMap.put(prefix+"-style", CSSValue.createIdent("none"));
            return cssStyleMap;
        }

        if ((getStyle() & 0xff) == 0 || ((getWidth() / 20.0) == 0))   {
            cssStyleMap.put(prefix+"-style", CSSValue.createIdent("hidden"));
            return cssStyleMap;
        }

        cssStyleMap.put(prefix+"-width", CSSValue.createLength(getWidth(), Units.TW));

        String value;
        switch (getStyle() & 0xff)
        {
        case 6:
            // Code 6 overwrites the twip width stored above with 0.25pt and returns early.
            cssStyleMap.put(prefix+"-width", CSSValue.createLength(0.25, Units.PT));
            cssStyleMap.put(prefix+"-style", CSSValue.createIdent("solid"));
            return cssStyleMap;
        case 2:
        case 19:                    value = "outset";break;
        case 4:
        case 7:
        case 8:                    value = "dotted";break;
        case 5:
        case 15:                    value = "dashed" ;break;
        case 9:
        case 10:
        case 11:
        case 12:
        case 14:                    value = "double"; break;
        case 16:                    value = "ridge"; break;
        case 17:                    value = "groove"; break;
        case 18:                    value = "inset"; break;
        default:                    value = "solid";
        }
        cssStyleMap.put(prefix+"-style", CSSValue.createIdent(value));
        return cssStyleMap;
        }

    /**
     * Appends prefix-color with the color table's hex string unless the text contains "none", so
     * hidden borders still get a color. A failed lookup is logged at detail level, and the text is
     * returned without a color.
     */
    public String toCssStringWithColor(String prefix, int src, int dest)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.toCssString(prefix,src,dest));

        if (buffer.toString().indexOf("none") < 0)
        {
            try {
                String colorString = getFilter().getColorTableNative().getColor(color).getHexString();
                buffer.append("; "+prefix+"-color: "+colorString);
            } catch (Exception e) {
                getLogger().detail("(full) values for color "+color+" could not be determined",e);
            }
        }

        return buffer.toString().trim();
    }

    /**
     * Adds a prefix-color entry with alpha 1.0 from the color table's RGB for every style,
     * including none. A lookup failure is logged and leaves the map without a color.
     */
    public Map toCssMapWithColor(String prefix) {
        Map m = new HashMap();
        m.putAll(toCssMap(prefix));
        try {
            RTFColor clr = getFilter().getColorTableNative().getColor(color) ;
            m.put(prefix+"-color", CSSValue.createColor(clr.getRed(), clr.getGreen(), clr.getBlue(), 1.0));
        } catch (Exception e) {
            getLogger().detail("(full) values for color "+color+" could not be determined", e);
        }

        return m;
    }


    public int getStyle()
    {
        return style;
    }
    public int getColor()
    {
        return color;
    }
    public int getWidth()
    {
        return width;
    }
    public int getPadding()
    {
        return padding;
    }

    /**
     * A nonzero style on a zero-width border sets the width to 10 twips, so the CSS forms do not
     * fall into hidden. Example: setStyle(5) on width 0 gives width 10 and a dashed output.
     */
    public void setStyle(int style)
    {
        this.style = style;

        // a set style without a width gets a default width
        if (this.style != 0 && this.getWidth() == 0) this.setWidth(10);
    }
    public void setColor(int color)
    {
        this.color = color;
    }
    public void setWidth(int width)
    {
        this.width = width;
    }
    public void setPadding(int padding)
    {
        this.padding = padding;
    }

    protected RtfImporter getFilter()
    {
        return filter;
    }

    /**
     * Falls back to "#000000" when the color table lookup throws for any reason.
     */
    private String colorToHex(int index) {
      String hex = "#000000";
      try {
        hex = getFilter().getColorTableNative().getColor(index).getHexString();
      } catch (Exception ex) { }
      return hex;
    }


    /**
     * Debug form such as {type=5, col=#..., width=10, pad=0}. The color goes through colorToHex,
     * so a bad index shows as #000000.
     */
    @Override
    public String toString() {
      String buf = "";
      buf += "{";
      buf += "type="+this.getStyle()+", ";
      buf += "col="+this.colorToHex(this.getColor())+", ";
      buf += "width="+this.getWidth()+", ";
      buf += "pad="+this.getPadding()+"}";
      return buf;
    }




    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++
    //+ Overrides Object

    @Override
    public Object clone() {
        // super.clone copies the fields shallowly, so the copy shares the same importer. If
        // cloning throws, this same instance is returned.
        try { return super.clone(); } catch (Exception e) { return this; }
    }


}
