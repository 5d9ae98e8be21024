/*
 * Holds one border's style code, color-table index, width in twips and padding, and turns them
 * into CSS, either as a text fragment or as a map of CSSValue objects. Both forms mask the style
 * with 0xFF to get the base style. They treat kUndefinedBorder as "none" and a zero width or
 * kNoBorder as "hidden", and otherwise map each RTF style to a CSS keyword, with hairline forced
 * to 0.25pt solid. Color comes from the filter's color table and is left out when that lookup
 * throws.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.Units;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.style.val.CSSValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Border settings (style, color, width, padding) of an RTF element.
 *
 * BorderTypes
 */

public class RTFBorderProperties implements Cloneable
{

    /**
     * These flag bits sit above the low byte, and the CSS methods strip them with & 0xFF, so 0x105
     * (kDashBorder plus kDoubleThickness) still reads as dashed.
     */
    public final static int kDoubleThickness = 0x100;

    public final static int kSmallBorder = 0x200;
    public final static int kLargeBorder = 0x400;

    public final static int kNoBorder = 0;

    public final static int kSolidBorder = 1;
    public final static int kShadowBorder = 2;
    public final static int kDoubleBorder = 3;
    public final static int kDotBorder = 4;
    public final static int kDashBorder = 5;
    public final static int kHairlineBorder = 6;
    public final static int kDotDashBorder = 7;
    public final static int kDotDotDashBorder = 8;
    public final static int kTripleBorder = 9;
    public final static int kThickThinBorder = 10;
    public final static int kThinThickBorder = 11;
    public final static int kThinThickThinBorder = 12;
    public final static int kWavyBorder = 13;
    public final static int kDoubleWavyBorder = 14;
    public final static int kStripeBorder = 15;
    public final static int kEmbossBorder = 16;
    public final static int kEngraveBorder = 17;
    public final static int kInsetBorder = 18;
    public final static int kOutsetBorder = 19;
    public final static int kFrameBorder = 20;

    /**
     * This is the default style for a new instance; it fits in the low byte, so the masked
     * comparisons still find it and yield "none".
     */
    public final static int kUndefinedBorder = 100;
    /**
     * setBorderStyle turns any style at or above this value into kNoBorder.
     */
    public final static int kArtBorderOffset = 1000;

    private int borderStyle = kUndefinedBorder;
    private int borderColor = 0;
    private int borderWidth = 0; // border width in twips
    private int borderPadding = 0;
    private RtfImporter myFilter = null;
    private LogSource logger = null;

    /**
     * Sets style, color and width directly rather than through setBorderStyle, so art styles are
     * kept as given and no default width is added.
     */
    public RTFBorderProperties(RtfImporter filter, int borderStyle, int borderColor, int borderWidth)
    {
        super();
        this.borderStyle = borderStyle;
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
        this.logger = filter.getLogger();
        this.myFilter = filter;
        if (this.myFilter == null) {
          getLogger().debug("instantiating RTFBorderProperties with filter == null", new Exception());
        }
    }

    /**
     * Leaves the style at kUndefinedBorder and color, width and padding at 0.
     */
    public RTFBorderProperties(RtfImporter filter)
    {
        super();
        this.myFilter = filter;
        this.logger = filter.getLogger();
        if (this.myFilter == null) {
          getLogger().detail("instantiating RTFBorderProperties with filter == null", new Exception());
        }
    }

    /**
     * Returns the logger. 
     * @return logger the logger instance
     */
    protected LogSource getLogger() {
        // Without a filter this throws IllegalStateException instead of returning null.
        if (this.myFilter != null )
            return myFilter.getLogger();
        else{
            throw new IllegalStateException("no logger!");
        }
    }    
    
    /**
     * thin_width and thickFactor_permille go unchanged to the unit converter together with the
     * width. With a null prefix the result is bare values such as "<width>; dashed". With prefix
     * "border-top" it is "border-top-width: <width>; border-top-style: dashed".
     */
    public String getCSSBorderStyleName(String border_prefix, int thin_width, int thickFactor_permille)
    {
        String rc = "";

        if ((getBorderStyle()& 0xFF) == kUndefinedBorder)
        {
          return border_prefix == null ? "none" : border_prefix + "-style: none";
        } else
            if ((getBorderStyle()& 0xFF) != kNoBorder && ((double) getBorderWidth() / 20) != 0)
            {
                rc = rc + (border_prefix == null ?
                        ("" + getFilter().getUnitConverter().convertString(getBorderWidth(), Units.TW, thin_width, thickFactor_permille) + "; ") :
                        (border_prefix + "-width: " + getFilter().getUnitConverter().convertString(getBorderWidth(), Units.TW, thin_width, thickFactor_permille) + "; "));
                rc = rc + (border_prefix == null ? "" : (border_prefix + "-style: "));
                
                switch ((getBorderStyle()& 0xFF))
                {
                    case kDotBorder:
                    case kDotDashBorder:
                    case kDotDotDashBorder:
                        {
                            rc = rc + "dotted";
                            break;
                        }
                    case kDashBorder:
                    case kStripeBorder:
                        {
                            rc = rc + "dashed";
                            break;
                        }
                    // Hairline replaces the whole result, discarding the converted width already
                    // appended.
                    case kHairlineBorder:
                        {
                            //  0.25pt, solid
                            rc = border_prefix == null ? "0.25pt solid" :
                                 (border_prefix + "-width: 0.25pt; " + border_prefix + "-style: solid");
                            break;
                        }
                    case kTripleBorder:
                    case kThickThinBorder:
                    case kThinThickBorder:
                    case kThinThickThinBorder:
                    case kDoubleWavyBorder:
                        {
                            rc = rc + "double";
                            break;
                        }
                    case kInsetBorder:
                        {
                            rc = rc + "inset";
                            break;
                        }
                    case kOutsetBorder:
                    case kShadowBorder:
                        {
                            rc = rc + "outset";
                            break;
                        }
                    case kEmbossBorder:
                        {
                            rc = rc + "ridge";
                            break;
                        }
                    case kEngraveBorder:
                        {
                            rc = rc + "groove";
                            break;
                        }
                    case kWavyBorder:
                    default:
                        {
                            // Wavy and every base style not listed above, kSolidBorder and
                            // kFrameBorder included, become solid.
                            rc = rc + "solid";
                        }
                }
            }
            else
            {
                return border_prefix == null ? "hidden" : border_prefix + "-style: hidden";
            }

        return rc;
    
    }
    
    /**
     * @return Map 
     * @param border_prefix - the base name
     */
    public Map getCSSBorderStyleNameMap(String border_prefix)
    {

        // Keys are the prefix joined with "-style" and "-width", with no separators or null-prefix
        // handling as in the string form.
        Map rcMap = new HashMap();
        
        if ((getBorderStyle()& 0xFF) == kUndefinedBorder)
        {
            rcMap.put(border_prefix + "-style", CSSValue.createIdent("none"));
            return rcMap;

        } else if ((getBorderStyle()& 0xFF)!= kNoBorder && ((double) getBorderWidth() / 20) != 0)
        {
            // The width is stored in twips as given; for hairline it is overwritten with 0.25pt
            // just below.
            rcMap.put(border_prefix + "-width", CSSValue.createLength(getBorderWidth(), Units.TW));

            if ((getBorderStyle()& 0xFF) ==  kHairlineBorder) {
            //  0.25pt, solid
            rcMap.put(border_prefix + "-width", CSSValue.createLength(0.25, Units.PT));
            rcMap.put(border_prefix + "-style", CSSValue.createIdent("solid"));

            } else {
                String toPut = "";    
                switch ((getBorderStyle()& 0xFF))
                {
                    case kDotBorder:
                    case kDotDashBorder:
                    case kDotDotDashBorder:
                        {
                            toPut = "dotted";
                            break;
                        }
                    case kDashBorder:
                    case kStripeBorder:
                        {
                            toPut = "dashed";
                            break;
                        }
                    case kTripleBorder:
                    case kThickThinBorder:
                    case kThinThickBorder:
                    case kThinThickThinBorder:
                    case kDoubleWavyBorder:
                        {
                            toPut = "double";
                            break;
                        }
                    case kInsetBorder:
                        {
                            toPut = "inset";
                            break;
                        }
                    case kOutsetBorder:
                    case kShadowBorder:
                        {
                            toPut = "outset";
                            break;
                        }
                    case kEmbossBorder:
                        {
                            toPut = "ridge";
                            break;
                        }
                    case kEngraveBorder:
                        {
                            toPut = "groove";
                            break;
                        }
                    case kWavyBorder:
                    default:
                        {
                            toPut = "solid";
                        }
                }
                
                rcMap.put(border_prefix + "-style", CSSValue.createIdent(toPut));
                
            }
        }
        else
        {
            rcMap.put(border_prefix + "-style", CSSValue.createIdent("hidden"));
        }

        return rcMap;
    
    }

    /**
     * Appends "; <prefix>-color: <html color>" unless the style text contains "none", so a hidden
     * border still gets a color. If the color lookup throws, only the trimmed style part is
     * returned.
     */
    public String getFullCSSBorderDescription(String border_prefix, int thin_width, int thickFactor_permille)
    {
        StringBuffer rc = new StringBuffer();

        rc.append(getCSSBorderStyleName(border_prefix, thin_width, thickFactor_permille));

        // Nota Bene: "none" means that the border is switched off, that is
        // ignored
        if (rc.toString().indexOf("none")<0) {
          try {
            rc.append("; " + border_prefix + "-color: " + getFilter().getColorTableNative().getColor(this.borderColor).getColorHTML());
          } catch (Exception e) {
            // no color found: the color is left out
            getLogger()
            .detail("(full) values for color " + this.borderColor + " could not be determined", e);
          }
        }
        return rc.toString().trim();
    }

    /**
     * Unlike the string form, the color entry is added even when the style is none or hidden,
     * built from the color's red, green and blue with alpha 1.
     */
    public Map getFullCSSBorderDescriptionAsMap(String border_prefix)
    {
        Map rc = new HashMap();
        rc.putAll(getCSSBorderStyleNameMap(border_prefix));
        try {
            RTFColor c = getFilter().getColorTableNative().getColor(this.borderColor);
            rc.put(border_prefix+"-color", CSSValue.createColor(c.getRed(), c.getGreen(), c.getBlue(), 1d));
        } catch (Exception e) {
            // no color found: the color is left out
            getLogger().detail("(full) values for color " + this.borderColor + " could not be determined", e);
        }
        return rc;
    }
    public int getBorderStyle()
    {
        return borderStyle;
    }
    public int getBorderColor()
    {
        return borderColor;
    }
    public int getBorderWidth()
    {
        return borderWidth;
    }
    public int getBorderPadding()
    {
        return borderPadding;
    }

    public void setBorderStyle(int borderStyle)
    {
        // Example: 1005 becomes kNoBorder (0), so no default width is added afterwards.
        if (borderStyle >= kArtBorderOffset) 
            borderStyle = kNoBorder; // art border types (see "\brdrart" control) are mapped to no border
        this.borderStyle = borderStyle;
        // a border style given without width information
        //   -> change this to a width of 0.5 pt
        if (this.borderStyle != kNoBorder && this.borderStyle != kUndefinedBorder && getBorderWidth() == 0)
        {
            // This applies only while no width is known; a later setBorderWidth call still
            // replaces it.
            setBorderWidth(10); // in twips
        }
    }
    public void setBorderColor(int borderColor)
    {
        this.borderColor = borderColor;
    }
    public void setBorderWidth(int borderWidth)
    {
        this.borderWidth = borderWidth;
    }
    public void setBorderPadding(int borderPadding)
    {
        this.borderPadding = borderPadding;
    }    
    
    protected RtfImporter getFilter()
    {
        return myFilter;
    }
    

    /**
     * Falls back to black when the color lookup throws, which keeps toString from failing on a bad
     * index.
     */
    private String getHTMLColor(int colorIndex)
    {
        try {
            return getFilter().getColorTableNative().getColor(colorIndex).getColorHTML();
        } catch (Exception e) {
            return "#000000"; // use black the default
        }
    }
    
    public String toString()
    {
        return "{type="+getBorderStyle()+", col="+getHTMLColor(getBorderColor())+", width="+getBorderWidth()+", pad="+getBorderPadding()+"}";
    }

    /**
     * Returns a field-by-field copy that shares the same filter and logger; if cloning throws, the
     * same instance is returned.
     */
    public Object clone()
    {
        try {
            return super.clone();
        } catch (Exception e) {
            return this;
        }
    }

}
