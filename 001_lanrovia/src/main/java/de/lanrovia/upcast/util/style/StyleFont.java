package de.lanrovia.upcast.util.style;

import de.lanrovia.util.enc.FontProxy;
import de.lanrovia.util.style.val.CSSListValue;
import de.lanrovia.util.style.val.CSSValue;

import java.util.ArrayList;

/**
 * Holds the FontProxy entries for a font value in order; index 0 is the primary font and every
 * indexed getter falls back to a default past the end.
 */
public class StyleFont
  extends StyleProperty
{
    private static final String kDefaultFontName = "Arial";

    /**
     * Array for storing available fonts
     */
    private ArrayList fontList = new ArrayList();

    //Copy constructor used by copy()
    private StyleFont(StyleBase _owner, int _kind, StyleFont _src)
    {
        this(_owner, _kind, _src.getSpecifiedValue(), _src.isSynthetic());
        // Takes the source's list object itself, so both properties share one list. The list built
        // by the delegated constructor is discarded.
        fontList = _src.getFontList();
    }

    public StyleProperty copy(StyleBase _owner, int _kind)
    {
        return new StyleFont(_owner, _kind, this);
    }

    protected StyleFont(StyleBase _owner, int _kind, CSSValue _propValue, boolean _synthetic)
    {
        super(_owner, _kind, _propValue, null, _synthetic);
        // Types 3 and 5 are read as one name, 8 as a list of names. Each name is found or added in
        // the font table, so building a StyleFont can grow that table.
        switch (_propValue.getValueType())
        {
            case 3:
            case 5:
                fontList.add(getStyleHandler().getFontTable().getMatchingFontCreate(_propValue.getAsString()));
                break;
            case 8:
                CSSListValue list = (CSSListValue)_propValue;
                for (int i = 0; i < list.size(); i++)
                    fontList.add(getStyleHandler().getFontTable().getMatchingFontCreate(((CSSValue)list.get(i)).getAsString()));
                break;
            case 17:
            case 18:
            case 20:
                // These types keep the value as specified with an empty list, so every indexed
                // getter returns its default.
                specifiedValue = _propValue;
                fontList = new ArrayList();
                break;
            default:
                // Any other type is reported under -167 and leaves the list empty.
                this.issueMessage(-167, new Object[]
                  {
                  "cannot create from " + _propValue.toString()
                });
        }
    }

    public int getFontListSize()
    {
        return fontList.size();
    }

    /**
     * Returns the name of the index font, a valid font name is always returned
     * A return value of "Arial" means the font can't be found
     * @param _index The index of the font, 0 is the primary one, i.e. first one in the list
     * @return A valid font name
     */
    public String getFontName(int _index)
    {
        // An index at or past the list size gives the default name. A negative index is not
        // checked and throws.
        if (fontList.size() > _index)
            return ( (FontProxy)fontList.get(_index)).getFontName();
        return kDefaultFontName;
    }

    /**
     * Returns a valid index of the index font or 0 if the font does not exists in the font table
     * @param _index The index of the font
     * @return A valid font index
     */
    public int getFontTableIndex(int _index)
    {
        if (fontList.size() > _index)
            return getStyleHandler().getFontTable().getMatchingFontIndex( ( (FontProxy)fontList.get(_index)).getFontName());
        // With no font at that index, the handler's default index is used, which StyleHandler
        // returns as 0.
        return getStyleHandler().getDefaultFont();
    }

    /**
     * Returns the live list, not a copy.
     */
    public final ArrayList getFontList()
    {
        return fontList;
    }

    /**
     * Returns the code page of the index font or -1 if there is no such font in the list
     * @param _index The index of the font
     * @return The code page or -1
     */
    public int getCodepage(int _index)
    {
        if (fontList.size() > _index)
            return ( (FontProxy)fontList.get(_index)).getCodepage();
        // -1 passed to codepage2charset gives charset 0.
        return -1;
    }

    public int getUnicodeOffset(int _index)
    {
        if (fontList.size() > _index)
            return ( (FontProxy)fontList.get(_index)).getUnicodeOffset();
        return 0;
    }

    public int getRenderhints(int _index)
    {
        if (fontList.size() > _index)
            return ( (FontProxy)fontList.get(_index)).getRenderhints();
        return 0;
    }

    public final String getRtfFontFamily(int _index)
    {
        if (fontList.size() > _index)
            return ( (FontProxy)fontList.get(_index)).getFontType();
        // "nil" is also the family StyleFontTable gives to fonts it creates.
        return "nil";
    }

    /**
     * Returns the font proxy of the index font or null if there is no such font in the list
     * @param _index The index of the font
     * @return The font proxy or null
     */
    public FontProxy getFontProxy(int _index)
    {
        if (fontList.size() > _index)
            return ( (FontProxy)fontList.get(_index));
        return null;
    }

    /**
     * Transforms the specified windows code page into a RTF charset index
     * Right now the code cumulates standars non single and double byte windows ( like 1252 )
     * codepage numbers as well as internal numbers as simulated by the proxy
     * @param _codepage The windows code page
     * @return The rtf charset index
     */
    public static int codepage2charset(int _codepage)
    {
        // Code pages not listed give charset 0; for example 1251 gives 204 and 1252 gives 0.
        int charset = 0;
        switch (_codepage)
        {
            case -9002:
                charset = 181;
                break;
            case -9001:
                charset = 180;
                break;
            case -9000:
                charset = 179;
                break;
            case -1001:
                charset = 2;
                break;
            case -1:
                charset = 0;
                break;
            // 256 and 10000 share the same charset, 77.
            case 256:
            case 10000:
                charset = 77;
                break;
            case 437:
                charset = 254;
                break;
            case 850:
                charset = 255;
                break;
            case 874:
                charset = 222;
                break;
            case 932:
                charset = 128;
                break;
            case 936:
                charset = 134;
                break;
            case 949:
                charset = 129;
                break;
            case 950:
                charset = 136;
                break;
            case 1250:
                charset = 238;
                break;
            case 1251:
                charset = 204;
                break;
            case 1252:
                charset = 0;
                break;
            case 1253:
                charset = 161;
                break;
            case 1254:
                charset = 162;
                break;
            case 1255:
                charset = 177;
                break;
            case 1256:
                charset = 178;
                break;
            case 1257:
                charset = 186;
                break;
            case 1258:
                charset = 163;
                break;
            case 1361:
                charset = 130;
                break;
        }
        return charset;
    }

    public String toString()
    {
        return fontList.toString();
    }

    public int getPropertyAsFontIndex()
    {
        return getFontTableIndex(0);
    }

    public CSSValue computeValue(CSSValue _parentValue, StyleStateStack _parentStack,
                                    StyleProperties _parentProps)
    {
        // nf is built only to resolve the parent value's names against the font table; its list
        // then replaces this one. A null parent value fails in the constructor's switch.
        StyleFont nf = new StyleFont(getOwner(), getKind(), _parentValue, isSynthetic());
        computedValue = _parentValue;
        specifiedValue = _parentValue;
        fontList = nf.getFontList();
        return getComputedValue();
    }

}
