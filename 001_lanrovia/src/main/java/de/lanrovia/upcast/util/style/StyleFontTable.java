/*
 * Keeps a list of font proxies for one style handler, seeded from the handler's standard fonts in
 * their order, and resolves names to proxies or list positions by case-insensitive comparison.
 * getMatchingFontCreate appends a proxy for an unknown name, so that name keeps its position for
 * later getMatchingFontIndex calls. The handler's standard fonts must be set before construction,
 * because initialize reads them.
 */
package de.lanrovia.upcast.util.style;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.enc.FontProxy;
import de.lanrovia.util.enc.FontProxyImpl;

import java.util.ArrayList;

public class StyleFontTable
  extends StyleBase
{

    private ArrayList fonts = new ArrayList();

    public StyleFontTable(StyleHandler _handler) throws UpcastException
    {
        super(_handler);
        initialize();
    }

    protected void initialize() throws UpcastException
    {
        for (int i = 0; i < getStyleHandler().getStandardFonts().size(); i++)
        {
            fonts.add(getStyleHandler().getStandardFonts().get(i));
        }
    }

    public FontProxy getMatchingFontCreate(String _fontname)
    {
        FontProxy font = getMatchingFont(_fontname);
        if (font == null)
            return createFont(_fontname);
        else
            return font;
    }

    private FontProxy createFont(String _fontname)
    {
        FontProxy font = null;
        font = new FontProxyImpl(_fontname, 1252, 0, 0, "nil");
        // Appending makes the new font's index fonts.size()-1, which is the position
        // getMatchingFontIndex reports for this name from then on.
        fonts.add(font);
        return font;
    }

    public FontProxy getMatchingFont(String _fontname)
    {
        try
        {
            for (int i = 0; i < fonts.size(); i++)
            {
                FontProxy font = (FontProxy)fonts.get(i);
                // Lower-casing both sides makes "arial" match "Arial", and the first match in list
                // order wins. A null name throws inside the try, so the method returns null.
                if (font.getFontName().toLowerCase().equals(_fontname.toLowerCase()))
                    return font;
            }
            return null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public int getMatchingFontIndex(String _fontname)
    {
        try
        {
            for (int i = 0; i < fonts.size(); i++)
            {
                FontProxy font = (FontProxy)fonts.get(i);
                if (font.getFontName().toLowerCase().equals(_fontname.toLowerCase()))
                    return i;
            }
            // An unknown name, or a null one that throws, falls back to 0, the same value
            // StyleHandler.getDefaultFont returns. A miss therefore looks like a match on the
            // first font.
            return 0; // the regular font
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public FontProxy getFont(int _index)
    {
        // There is no range check here, so an index outside 0 to size-1 throws
        // IndexOutOfBoundsException from ArrayList.
        return (FontProxy)fonts.get(_index);
    }

    public String toString()
    {
        FontProxy font = null;
        String result = "";
        result = getClass().getName() + ": \n";
        for (int i = 0; i < fonts.size(); i++)
        {
            font = (FontProxy)fonts.get(i);
            try
            {
                result += "  [" + i + "] " + font.toString() + "\n";
            }
            catch (Exception e)
            {
                result += "  [" + e.getMessage() + "]\n";
            }
        }
        return result;
    }

    protected boolean isInlineElement()
    {
        return false;
    }

    /**
     * @return True
     */
    protected boolean isSubdocElement()
    {
        return true;
    }

}
