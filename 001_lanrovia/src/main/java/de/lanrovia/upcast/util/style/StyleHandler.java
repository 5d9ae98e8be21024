package de.lanrovia.upcast.util.style;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.util.enc.StandardFonts;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.style.val.CSSNumberValue;
import de.lanrovia.util.style.val.CSSValue;

/**
 * Top of the owner chain for the style bases of one document. The tables, standard fonts and state
 * stack start null and must be set before anything that reads them.
 */
public class StyleHandler extends StyleBase
{
    private StyleColorTable colorTable = null;
    private StyleFontTable fontTable = null;
    private StandardFonts standardFonts = null;
    private UpcastDocument upcastDoc = null;
    private StyleStateStack stateStack = null;

    public StyleHandler(UpcastDocument _upcastdoc)
    {
        // Built without an owner.
        super(null);
        upcastDoc = _upcastdoc;
    }

    public StyleColorTable getColorTable()
    {
        return colorTable;
    }

    /**
     * Stores the color table of this handler
     * @param _colorTable The color table
     */
    final public void setColorTable(StyleColorTable _colorTable)
    {
        colorTable = _colorTable;
    }

    /**
     * Returns the font table of this handler
     * @return The font table
     */
    final public StyleFontTable getFontTable()
    {
        return fontTable;
    }

    /**
     * Stores the font table of this handler
     * @param _fontTable The font table
     */
    final public void setFontTable(StyleFontTable _fontTable)
    {
        fontTable = _fontTable;
    }

    /**
     * Returns the standard fonts of this handler
     * @return The standard fonts
     */
    final public StandardFonts getStandardFonts()
    {
        return standardFonts;
    }

    /**
     * Stores a dedicated list of standard fonts in this handler
     * @param _standardFonts The standards fonts
     */
    final public void setStandardFonts(StandardFonts _standardFonts)
    {
        // Must be set before a StyleFontTable is built for this handler, since that constructor
        // copies these fonts.
        standardFonts = _standardFonts;
    }

    /**
     * Returns the logger associated with the document
     * @return The logger
     */
    final public LogSource getLogger()
    {
        // Fetched through the document's pipeline on every call, so the document and its pipeline
        // must be non-null.
        return getUpcastDoc().getPipeline().getLogger();
    }

    /**
     * Returns the upcast doc for this handler
     * @return The Upcast doc
     */
    final private UpcastDocument getUpcastDoc()
    {
        return upcastDoc;
    }

    /**
     * Returns the stack of states of this handler
     * @return The stack of states
     */
    final public StyleStateStack getStateStack()
    {
        return stateStack;
    }

    /**
     * Stores the stack of states in this handler
     * @param _stateStack The stack of states
     */
    final public void setStateStack(StyleStateStack _stateStack)
    {
        stateStack = _stateStack;
    }

    /**
     * Returns the DPI for the document, can be overridden
     * @return 96 which is standard screen resolution
     */
    public CSSNumberValue getDPI()
    {
        // Creates a new value on every call; 96 unless a subclass overrides this.
        return CSSValue.createNumber(96.0);
    }

    /**
     * Returns the font table index of the default font
     * @return The default font index, 0
     */
    public int getDefaultFont()
    {
        // 0 is the first font table entry and also the index StyleFontTable returns for an unknown
        // name.
        return 0;
    }

}
