package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.enc.DefaultFontDescriptor;
import de.lanrovia.util.enc.FontDescriptor;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.upcast.modules.context.RtfImporter;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Document-level destination. It owns the per-document tables and state, and a stack of RtfStyle
 * groups whose top entry is the current group.
 */
public class RtfDocumentDest extends RtfDestination
{
  protected StyleTable section;
  protected FontTableHandler fontTable;
  protected ListTableHandler styleSheet;
  protected RtfListDefsDest listTable;
  protected ListTable colorTable;
  protected DocInfoHandler paragraphProps;
  protected ColorTableDestination charProps;
  protected IdRegistry pictureHelper;
  protected TableProperties tableProps;
  protected int nestingLevel;
  protected int defaultFontSize;
  protected int defaultTabWidth;
  /**
   * Raw Stack holding only RtfStyle entries. getCurrentGroup casts the top entry without checking
   * its type.
   */
  protected Stack groupStack;
  
  public int sectionId;
  public int paragraphId;
  public int characterId;
  public int styleId;
  public int tableId;
  public int listId;
  public boolean pendingSectionBreak;
  public int columnCount;
  public int fontSizeFallback;
  public boolean inShapeText;
  public boolean inFootnote;
  public boolean inHeader;
  public boolean fieldSettingsEnabled;
  public boolean inBookmark;
  public RtfStyle fieldSettings;

  /**
   * Page and document settings from \paperw, \margl, \landscape and the like, -1 while not
   * given; written out as page properties at each section. The page size is kept under both
   * names that the exporters read.
   */
  public int pageWidth = -1;
  public int pageHeight = -1;
  public int paperWidth = -1;
  public int paperHeight = -1;
  public int marginLeft = -1;
  public int marginRight = -1;
  public int marginTop = -1;
  public int marginBottom = -1;
  public int gutter = -1;
  public int pageNumberStart;
  public boolean titlePage;
  public boolean landscape;
  public boolean mirrorMargins;
  public boolean facingPages;
  public boolean columnsFlag;
  public boolean lineNumbering;
  public boolean optionFlag;
  public boolean widowControl;
  public boolean autoHyphenation;
  public boolean unhyphenatable;
  public boolean showHyperlinks;
  public int defaultLanguageId = 1024;
  /**
   * Section tokens collected for later processing.
   */
  public ArrayList pendingHandler = new ArrayList();
  protected IdMapper listIdMap;


  /**
    * Builds a new RtfDocumentDest
    *
    * @param initialModule The parent conversion module
    */
  public RtfDocumentDest(RtfImporter initialModule)
  {
    super(initialModule);
    section = null;
    fontTable = null;
    styleSheet = null;
    listTable = null;
    colorTable = null;
    // These four helpers exist from construction on. The five tables above stay null until
    // initDocument or a setter fills them.
    paragraphProps = new DocInfoHandler(getModule());
    charProps = new ColorTableDestination(getModule());
    pictureHelper = new IdRegistry(getModule());
    tableProps = new TableProperties(getModule());

    nestingLevel = 0;

    defaultFontSize = 10;

    defaultTabWidth = 720;

    // Group stack
    groupStack = new Stack();

    sectionId = -1;
    paragraphId = -1;
    characterId = -1;
    styleId = -1;
    tableId = -1;
    listId = -1;

    pendingSectionBreak = false;
    columnCount = 0;

    fontSizeFallback = 9;

    inShapeText = false;
    inFootnote = false;
    inHeader = false;

    fieldSettingsEnabled = false;

    inBookmark = false;

    // fieldSettings exists from construction, with a null second argument. initDocument writes its
    // section properties without a null check.
    fieldSettings = new RtfStyle(initialModule, null);
    listIdMap = new IdMapper(getModule());
  }


  /**
    * Initializes the document with default settings
    */
  public void initDocument()
  {
    // Create default font table
    setFontTable(new FontTableHandler(getModule()).addDefaultFont());

    // Create the style table
    setSection(new StyleTable(getModule()));
    // initDefaults runs right after the StyleTable is installed, before the base group reads the
    // stylesheet.
    getSection().initDefaults();

    // Push base group
    groupStack.push(new RtfStyle(getModule()));
    // The base group sits at the bottom of the stack, so later groups are pushed above it. Its
    // name is set after loadFromStylesheet, so the load cannot replace "#bos#".
    getCurrentGroup().loadFromStylesheet();
    getCurrentGroup().setStyleName("#bos#");
    getCurrentGroup().putBoolean(getCurrentGroup().getParagraphProps(), "_widowcontrol", false);
    getCurrentGroup().putString(getCurrentGroup().getParagraphProps(), "page-break-before", "auto");
    getCurrentGroup().putString(getCurrentGroup().getParagraphProps(), "page-break-after", "auto");
    getCurrentGroup().putString(getCurrentGroup().getParagraphProps(), "page-break-inside", "auto");

    // Two parallel sets of four section defaults. They differ only in the format string ("decimal"
    // against "lower-roman"), and both counters start at 1.
    fieldSettings.putString(fieldSettings.getSectionProps(), CSSProperties.translateToName(233), "continuous");
    fieldSettings.putString(fieldSettings.getSectionProps(), CSSProperties.translateToName(234), "sectionbottom");
    fieldSettings.putString(fieldSettings.getSectionProps(), CSSProperties.translateToName(232), "decimal");
    fieldSettings.putInt(fieldSettings.getSectionProps(), CSSProperties.translateToName(284), 1);

    fieldSettings.putString(fieldSettings.getSectionProps(), CSSProperties.translateToName(257), "continuous");
    fieldSettings.putString(fieldSettings.getSectionProps(), CSSProperties.translateToName(258), "sectionbottom");
    fieldSettings.putString(fieldSettings.getSectionProps(), CSSProperties.translateToName(256), "lower-roman");
    fieldSettings.putInt(fieldSettings.getSectionProps(), CSSProperties.translateToName(285), 1);
  }


  /**
    * Handles tokens at the document level by switching to body.
    *
    * @param t The token
    */
  @Override
  public boolean processToken(RtfToken t)
    throws UpcastException
  {
    // Only token type 100 is accepted here. Any other type logs message -69 with the position and
    // returns false, which ends this destination.
    switch(t.getType())
    {

      default :
      {
        getLogger().message(-69, new Object[]{getModule().makePositionString()});
        return false;
      }

      case 100 :
      {
        // The depth is reset to 1 and the same token is reprocessed, so the new body destination
        // also sees the token that opened it.
        groupDepth = 1;
        setNextDestination(new RtfBodyDest(getModule()));
        return reprocess(t);
      }

    }
  }


  /**
   * Returns null on an empty stack instead of throwing, so callers must check the result, or run
   * initDocument first.
   */
  public RtfStyle getCurrentGroup()
  {
    if (groupStack.size() > 0)
    {
      return (RtfStyle)groupStack.peek();
    }
    else
    {
      return null;
    }
  }


  /**
    * Returns the number of fallback characters to skip after a Unicode character word (the "uc"
    * value) of the current group style.
    *
    */
  public int getCurrentFontId()
  {
    if (getGroupStyle() != null)
    {
      return getGroupStyle().getUniSkip();
    }
    else
    {
      getLogger().message(-47, new Object[]{getModule().makePositionString()});
      // Falls back to 1 after logging message -47 when there is no group style.
      return 1;
    }
  }


  /**
    * Retrieve the font info and codepage for the current group style.
    */
  public FontDescriptor getEncodingWithCodepage()
  {
    // The default is resolved first so it can be returned from the catch block. A null group style
    // or a failing property read therefore yields the default, never an exception.
    FontDescriptor defaultProps = getBaseFont();

    try
    {
      RtfStyle cg = getGroupStyle();
      // If this group doesn't specify a codepage, return the original
      if (!cg.hasKey(cg.getCharacterProps(), "_CHRcpg"))
        return defaultProps;

      // Construct a new text props object, based on our existing one for the other properties,
      // but use the codepage attached to the current group.
      return new DefaultFontDescriptor(defaultProps.getFontName(),
                                                   cg.getInt(cg.getCharacterProps(), "_CHRcpg"),
                                                   defaultProps.getCharset(),
                                                   defaultProps.getFontFamily());
    }
    catch (Exception e)
    {
      return defaultProps;
    }
  }


  /**
   * Lookup order: the font named by the current group's "_CHRfont", then the font whose id equals
   * the nesting level, then a new Times entry with the module's default encoding and charset and
   * pitch 0. An exception in a step, such as an empty group stack, drops through to the next step.
   */
  public FontDescriptor getBaseFont()
  {
    try
    {
      FontTableEntry curFont = null;
      if ((fontTable != null) &&
        ((curFont = fontTable.findFont((getCurrentGroup().getInt(getCurrentGroup().getCharacterProps(), "_CHRfont")))) != null))
      {
        return curFont;
      }
    }
    catch (Exception e)
    {
      ;
    }

    try
    {
      FontTableEntry curFont = null;
      if ((fontTable != null) &&
        ((curFont = fontTable.findFont(getNestingLevel())) != null))
      {
        return curFont;
      }
    }
    catch (Exception e)
    {
      ;
    }

    return new DefaultFontDescriptor("Times", getModule().getDefaultEncoding(), 0, 0);
  }


  /**
    * Debugging utility returning the identity hash of this destination.
    *
    */
  @Override
  public String toString()
  {
    // Identity hash, so two destinations in the same state still print differently.
    StringBuffer out = new StringBuffer();

    out.append("hash=@" + System.identityHashCode(this) + "\n");

    return out.toString();
  }


  public void setSection(StyleTable section)
  {
    this.section = section;
  }

  public StyleTable getSection()
  {
    return section;
  }

  public void setFontTable(FontTableHandler fontTable)
  {
    this.fontTable = fontTable;
  }

  public FontTableHandler getFontTable()
  {
    return fontTable;
  }

  public void setStyleSheet(ListTableHandler styleSheet)
  {
    this.styleSheet = styleSheet;
  }

  public ListTableHandler getStyleSheet()
  {
    return styleSheet;
  }

  public void setListTable(RtfListDefsDest listTable)
  {
    this.listTable = listTable;
  }

  public RtfListDefsDest getListTable()
  {
    return listTable;
  }

  public void setColorTable(ListTable colorTable)
  {
    this.colorTable = colorTable;
  }

  public ListTable getColorTable()
  {
    return colorTable;
  }

  public void setParagraphProps(DocInfoHandler paragraphProps)
  {
    this.paragraphProps = paragraphProps;
  }

  public DocInfoHandler getParagraphProps()
  {
    return paragraphProps;
  }

  public void setCharProps(ColorTableDestination charProps)
  {
    this.charProps = charProps;
  }

  public ColorTableDestination getCharProps()
  {
    return charProps;
  }

  /**
   * Returns the live stack, so pushes and pops by callers change this destination's groups.
   */
  public Stack getGroupStack()
  {
    return groupStack;
  }

  public void setNestingLevel(int nesting)
  {
    this.nestingLevel = nesting;
  }

  public int getNestingLevel()
  {
    return nestingLevel;
  }

  /**
   * setMaxLevel and getMaxLevel read and write defaultFontSize (10 initially). getDefaultFontSize
   * instead returns fontSizeFallback (9 initially), so the two values are independent.
   */
  public void setMaxLevel(int size)
  {
    this.defaultFontSize = size;
  }

  public int getMaxLevel()
  {
    return defaultFontSize;
  }

  public int getDefaultFontSize()
  {
    return fontSizeFallback;
  }

  public boolean isFieldSettingsEnabled()
  {
    return fieldSettingsEnabled;
  }

  public IdRegistry getPictureHelper()
  {
    return pictureHelper;
  }

  public TableProperties getTableProps()
  {
    return tableProps;
  }

  public void setGutter(int gutter)
  {
    this.gutter = gutter;
  }

  /**
   * True while line numbering is off.
   */
  public boolean isSuppressed()
  {
    return !lineNumbering;
  }

  /**
   * The id of the default font (\deff), kept in nestingLevel.
   */
  public int getDefaultFontId()
  {
    return nestingLevel;
  }

  public int getDefaultLanguageId()
  {
    return defaultLanguageId;
  }

  public int getLanguage()
  {
    return defaultLanguageId;
  }

  /**
   * The revision table with the authors of revisions.
   */
  public ColorTableDestination getAuthorTable()
  {
    return charProps;
  }

  public DocInfoHandler getDocumentInfo()
  {
    return paragraphProps;
  }

  /**
   * Maps the \ls numbers of the document to consecutive list indexes.
   */
  public IdMapper getListIdMap()
  {
    return listIdMap;
  }

  public int getDefaultTabWidth()
  {
    return defaultTabWidth;
  }

  /**
    * Sets the value of defaultTabWidth
    *
    * @param v Value to assign to defaultTabWidth
    */
  public void setDefaultTabWidth(int  v)
  {
    this.defaultTabWidth = v;
  }

  /**
   * Formatting that every paragraph of the document starts from, merged under the document element's
   * style; null while the document sets none.
   */
  public RtfStyle documentDefaults = null;

  protected LevelPool levelPool = new LevelPool();

  /** the virtual list levels in use */
  public LevelPool getLevelPool()
  {
    return levelPool;
  }

  /**
   * Hands out virtual list levels: the lowest level number from 1 on that is not in use.
   */
  public static class LevelPool
  {
    private ArrayList used = new ArrayList();

    public int allocate(int listLevel)
    {
      int level = 1;
      while (used.contains(new Integer(level)))
        level++;
      used.add(new Integer(level));
      return level;
    }

    public void release(int level, boolean all)
    {
      used.remove(new Integer(level));
    }
  }
}
