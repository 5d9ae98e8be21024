package de.lanrovia.upcast.util.style;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.val.CSSColorValue;
import de.lanrovia.util.style.val.CSSValue;

import java.util.ArrayList;

/**
 * A document scope table for colors used in a document.<br>
 * Legal color indexes in any table start at 1 whereas 0 stands for an invalid index. It is users responsible
 * to maintain a certain color order in the table by checking the return values of the create methods
 */
public class StyleColorTable
  extends StyleBase
{

    /**
     * A contained list which holds the colors
     */
    private ArrayList colors = new ArrayList();

    /**
     * Constructs a color table prefilled with some commonly used html color values, so color
     * with the sequence 000000,000000,0000ff,00ffff,... is a RTF color table
     * @param _owner The owner is the style handler
     */
    public StyleColorTable(StyleBase _owner) throws UpcastException
    {
        super(_owner);
        // Any exception while prefilling is swallowed, so construction succeeds with whatever
        // entries were added before it.
        try{
        // The first entry fills index 0, which lookups and toString skip, so the second black
        // becomes index 1. Reordering these calls shifts every later index.
        createColor("#000000");
        createColor("#000000");
        createColor("#0000ff");
        createColor("#00ffff");
        createColor("#00ff00");
        createColor("#ff00ff");
        createColor("#ff0000");
        createColor("#ffff00");
        createColor("#ffffff");
        createColor("#000080");
        createColor("#008080");
        createColor("#008000");
        createColor("#800080");
        createColor("#800000");
        createColor("#808000");
        createColor("#808080");
        createColor("#c0c0c0");
        }catch(Exception e){}
    }

    /**
     * Returns the style of the specified color which exists as a color, creates a style for the specified color
     * if it does not exist. Always returnes a valid color
     * @param _color The specified color
     * @return The color
     */
    public StyleColor getMatchingColorCreate(CSSColorValue _color)
    {
        // Appends only on a miss; createColor itself always appends, even for a color already
        // present.
        StyleColor sc = getMatchingColor(_color);
        if (sc == null)
            return createColor(_color);
        else
            return sc;
    }

    /**
     * Returns the style index of the specified color or -1 if it not exists
     * @param _color  The color to get index for
     * @return The index or -1
     */
    public int getMatchingColorIndex(CSSColorValue _color)
    {
        StyleColor sc = null;
        try
        {
            // Starts at 1, so the entry at index 0 is never matched. With duplicates, the lowest
            // index from 1 wins.
            for (int i = 1; i < colors.size(); i++)
            {
                sc = (StyleColor)colors.get(i);
                // A fresh probe StyleColor is built on each pass and compared by value.
                if (sc.equals(new StyleColor(this, 0, _color, false)))
                    return i;
            }
        }
        catch (Exception e)
        {
            // Any exception during the search ends it with -1.
            ;
        }
        return -1;
    }

    /**
     * Creates a new color style with the specified hex value
     * @param _hexcolor  A hex color string with a leading '#'
     * @return The color
     */
    public StyleColor createColor(String _hexcolor)
    {
        return createColor(CSSValue.createColor(_hexcolor));
    }

    /**
     * Creates a new color style with the specified value
     * @param _colorvalue  A color value
     * @return The color
     */
    public StyleColor createColor(CSSColorValue _colorvalue)
    {
        // Always appends, so the new color's index is the table size minus one after the call.
        StyleColor sc = new StyleColor(this, 0, _colorvalue, false);
        colors.add(sc);
        return sc;
    }

    public StyleColor getMatchingColor(CSSColorValue _color)
    {
        int i = getMatchingColorIndex(_color);
        // A miss gives null rather than an index.
        if (i == -1)
            return null;
        else
            return (StyleColor)colors.get(i);
    }

    /**
     * Returns the color for the specified index. A return value of null means the color can't be found
     * @param _styleindex The color index
     * @return The style object representing the color or null
     */
    public StyleColor getColor(int _styleindex)
    {
        StyleColor sc = null;
        try
        {
            // An out-of-range index is caught and gives null. Index 0 returns the first black
            // entry, not null.
            sc = (StyleColor)colors.get(_styleindex);
        }
        catch (Exception e)
        {
            ;
        }
        return sc;
    }

    public String toString()
    {
        StyleColor col = null;
        String result = "";
        result = getClass().getName() + ": \n";
        for (int i = 1; i < colors.size(); i++)
        {
            col = (StyleColor)colors.get(i);
            try
            {
                result += "  [" + i + "] " + col.toString() + "\n";
            }
            catch (Exception e)
            {
                result += "  [" + e.getMessage() + "]\n";
            }
        }
        return result;
    }

}
