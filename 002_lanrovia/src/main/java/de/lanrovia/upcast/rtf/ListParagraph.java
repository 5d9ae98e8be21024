/*
 * Holds one paragraph of a list as its parent ListBuilder sees it: indents, level, list override,
 * numbering values and the fragments for content and number. shouldEnd fills the numbering values
 * from the document's list override table when the paragraph is a list item and sets the
 * text-indent of list items. It then returns the result of an inline styler, or of a table layout
 * when the table depth is deeper than this handler. The remaining members read or write these
 * fields, several under a second name used by the list builder.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.markup.XMLTools;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

public class ListParagraph extends RtfHandler {
  /**
   * The parent handler, cast in the constructor; a parent that is not a ListBuilder makes
   * construction throw ClassCastException.
   */
  ListBuilder owner = null;
  private int li = 0; // left-indent of list-paragraph
  private int origLi = 0; // original-left-indent of list-paragraph
  private int finalFlag = 0;
  private int firstLi = 0; // first-left-indent of list-paragraph
  private boolean listItem = false; // am i a listitem
  private int spacing = 0;
  private int prevLevel = 0;
  private boolean empty = false;
  private int start = 0; // list's starting value
  private boolean newList = false;
  private String numberTemplate = null; // list's number template
  private int number = 0;
  private String numberPrefix = "";
  private String numberSuffix = ".";
  private int alignment;
  private int follow;
  private int firstLine = 0;
  private String numberText = null;
  private String listText = null;
  private String levelText = null;
  private int level = 0; // list's nesting level
  /**
   * shouldEnd replaces this from the context properties on each call, and the list table lookup
   * runs only when it is not -1.
   */
  private int override = -1; // list's override list id
  /**
   * Stays -1 unless the list table lookup succeeds; getListType reports -1 as 0.
   */
  private int origId = -1; // list's original list id
  private DocumentFragment numFragment = null;

  public ListParagraph(RtfHandler parent, LayoutContext context, Node node) {
    super(parent, context, node);
    owner = (ListBuilder) parent;
  }

  @Override
  public boolean shouldEnd() {

    // Inside a table nested deeper than this handler, the table layout decides, and none of the
    // list values below are reset or fetched.
    if (getContext().getProperties().getTableDepth() > getDepth()) {
      return (new TableLayout(this, getContext(), currentNode)).shouldEnd();
    } // end of if ()


    // init paragraph properties...
    if (getLevel() == 0) {
      // A level of 0 is treated as unset and raised to 1.
      setLevel(1);
    }
    // These values are reset on every call, so values from an earlier shouldEnd do not survive
    // unless the list table lookup below replaces them.
    setOverride(getContext().getProperties().getListOverride());
    setNumber(getContext().getProperties().getListNumber());
    setNumberTemplate((String) null);
    setAlignment(0);
    setFollow(1);

    // refetch the list's info...
    if (isListItem()) {
      ListTable listTable = parent.getContext().getDocument().getListOverrideTableNative();
      if (listTable != null && (getOverride() != -1)) {
        // Each lookup uses the current override and level; if one throws, the fields set before it
        // keep their new values, and number and start fall back.
        try {
          setOrigId(listTable.getList(getOverride()).getListIndex());
          setNumber(listTable.getStartValue(getOverride(), getLevel()));
          setNumberTemplate(listTable.getLevelText(getOverride(), getLevel()));
          setNumberText(listTable.getFontName(getOverride(), getLevel()));
          if (listTable.getLevelValue(getOverride(), getLevel(), 6) >= 0.0) {
            // Stores the level value followed by pt; a negative value leaves listText as it was,
            // since the defaults above do not reset it.
            setListText(listTable.getLevelValue(getOverride(), getLevel(), 6) + "pt");
          } // end of if ()
          if (listTable.getAltText(getOverride(), getLevel()) != null) {
            setLevelText(listTable.getAltText(getOverride(), getLevel()));
          } // end of if ()
          setAlignment(listTable.getAlignment(getOverride(), getLevel()));
          setFollow(listTable.getTabSuffix(getOverride(), getLevel()));
          // mark the level as started...
          ListOverrideHandler listOverride = listTable.getList(getOverride());
          // The check leaves levels that are already started alone, so each level of an override
          // is marked only once.
          if (!listOverride.isLevelStarted(getLevel())) {
            listOverride.markStarted(getLevel());
          } // end of if ()
        } catch (Exception ex) {
          // fall back to defaults
          setNumber(23);
          setStart(0);
        } // end of try-catch

        // These two calls lie outside the try, so start is replaced here by the level style index
        // even after the fallback, and an exception from either call leaves shouldEnd.
        setStart(listTable.getLevelStyleIndex(getOverride(), getLevel()));
        listTable.incrementLevel(getOverride(), getLevel());
      } // end of if ()
    } // end of if ()

    if (isListItem()) { // format for listitem paragraphs
      try {
        // The text-indent comes from the paragraph's style entry of type 2; any failure leaves the
        // attribute unset.
        RtfStyle rtfStyle = getContext().getDocument().getStyleTableNative().getStyle(getContext().getProperties().getStyleId(true), 2);
        getContext().getProperties().setAttribute(getContext().getProperties().getCurrentElement(), "text-indent", rtfStyle.getTextIndent());
      } catch (Exception ignored) {
      }
    } // end of of

    // Inline state is switched off before the InlineStyler's shouldEnd result becomes this
    // method's result.
    getContext().getInlineState().setEnabled(false);
    return (new InlineStyler(this, getContext(), currentNode)).shouldEnd();
  }

  @Override
  public void finish() {
    super.finish();
  }

  @Override
  public String toString() {
    // Prints the fragment's first child, when present, whatever its node type.
    return "<" + isListItem() + ";li=" + getLi() + ";orli=" + getOrigLi() + ";1stLi=" + getFirstLi() + ";overr=" + getOverride() + ";origid=" + getOrigId() + ";start=" + getStart() + ";newlist=" + isNewList() + ";ilvl=" + getLevel() + ";num=" + getNumber() + ";final=" + getFinalFlag() + ";algn=" + getAlignment() + ";follow=" + getFollow() + ";firstline=" + getFirstLine() + ";empty=" + isEmpty() + ";numberg=" + getNumber() + ";numbtmpl=" + getNumberTemplate() + ";cont=" + (fragment.getFirstChild() != null ? fragment.getFirstChild().toString() : "") + ";numfrag=" + getNumText() + ">";
  }

  public void setOverride(int override) {
    this.override = override;
  }

  public int getOverride() {
    return override;
  }

  public void setOrigId(int origId) {
    this.origId = origId;
  }

  public int getOrigId() {
    return origId;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public int getLevel() {
    return level;
  }

  public void setAlignment(int alignment) {
    this.alignment = alignment;
  }

  public int getAlignment() {
    return alignment;
  }

  public void setFollow(int follow) {
    this.follow = follow;
  }

  public int getFollow() {
    return follow;
  }

  public void setFirstLine(int firstLine) {
    this.firstLine = firstLine;
  }

  public int getFirstLine() {
    return firstLine;
  }

  public void setNumber(int number) {
    this.number = number;
  }

  public int getNumber() {
    return number;
  }

  public void setNumberTemplate(String numberTemplate) {
    this.numberTemplate = numberTemplate;
  }

  public String getNumberTemplate() {
    return numberTemplate;
  }

  public void setNumberText(String numberText) {
    this.numberText = numberText;
  }

  public String getNumberText() {
    return numberText;
  }

  public void setListText(String listText) {
    this.listText = listText;
  }

  public String getListText() {
    return listText;
  }

  public void setLevelText(String levelText) {
    this.levelText = levelText;
  }

  public String getLevelText() {
    return levelText;
  }

  public void setLi(int li) {
    this.li = li;
  }

  public int getLi() {
    return li;
  }

  public void setOrigLi(int origLi) {
    this.origLi = origLi;
  }

  public int getOrigLi() {
    return origLi;
  }

  public void setFirstLi(int firstLi) {
    this.firstLi = firstLi;
  }

  public int getFirstLi() {
    return firstLi;
  }

  public void setPrevLevel(int prevLevel) {
    this.prevLevel = prevLevel;
  }

  public void setListItem(boolean listItem) {
    this.listItem = listItem;
  }

  public boolean isListItem() {
    return listItem;
  }

  public void setEmpty(boolean empty) {
    this.empty = empty;
  }

  public boolean isEmpty() {
    return empty;
  }

  public void setFinalFlag(int finalFlag) {
    this.finalFlag = finalFlag;
  }

  public int getFinalFlag() {
    return finalFlag;
  }

  public void setStart(int start) {
    this.start = start;
  }

  public int getStart() {
    return start;
  }

  public void setSpacing(int spacing) {
    this.spacing = spacing;
  }

  public int getSpacing() {
    return spacing;
  }

  @Override
  public DocumentFragment getFragment() {
    return fragment;
  }

  public boolean isNewList() {
    return newList;
  }

  public void setNewList(boolean newList) {
    this.newList = newList;
  }

  public DocumentFragment getNumFragment() {
    return numFragment;
  }

  public void setNumFragment(DocumentFragment fragment) {
    this.numFragment = fragment;
  }

  public String getNumText() {
    // null when no number fragment has been set, otherwise the text that XMLTools collects from
    // it.
    return (getNumFragment() == null ? null : XMLTools.collectTextNodesContent(getNumFragment(), null));
  }

  /*
   * The list builder's names for the values above, and the values only it sets.
   */
  private boolean separate = false;
  private int styleIndex = 0;
  private int startIndent = 0;

  /** left indent */
  public int getIndent() {
    return li;
  }

  /**
   * setIndent, setParagraphIndent, setBulletIndent and setListLevel write the same fields as
   * setLi, setOrigLi, setFirstLi and setLevel, so either name can be used.
   */
  public void setIndent(int li) {
    this.li = li;
  }

  /** the paragraph's own left indent */
  public int getParagraphIndent() {
    return origLi;
  }

  public void setParagraphIndent(int origLi) {
    this.origLi = origLi;
  }

  /** the indent of the number or bullet */
  public int getBulletIndent() {
    return firstLi;
  }

  public void setBulletIndent(int firstLi) {
    this.firstLi = firstLi;
  }

  /**
   * Returns firstLine, which only setFirstLine changes.
   */
  public int getHangingIndent() {
    return firstLine;
  }

  public int getListLevel() {
    return level;
  }

  public void setListLevel(int level) {
    this.level = level;
  }

  /** the list override id */
  public int getListId() {
    return override;
  }

  /** the original list id; 0 when the paragraph is in no list */
  public int getListType() {
    // For example, origId 5 gives 5 and the default -1 gives 0.
    return origId == -1 ? 0 : origId;
  }

  /** the level's number format (23 = bullet), or 0 when the list table does not know it */
  public int getNumberingType() {
    try {
      // Looks the format up afresh for the current override and level; any exception, including a
      // null table, gives 0.
      return getContext().getDocument().getListOverrideTableNative().getLevelNumberFormat(override, level);
    } catch (Exception e) {
      return 0;
    }
  }

  /** the font of the number, as shouldEnd takes it from the list table */
  public String getFontName() {
    return numberText;
  }

  /** the font size of the number, as shouldEnd takes it from the list table */
  public String getFontSize() {
    // null until shouldEnd finds a non-negative level value.
    return listText;
  }

  public String getColor() {
    // Read from the context's current style at call time, not from the state captured in
    // shouldEnd.
    return (String) getContext().getCurrentStyle().getCharacterProps().get("color");
  }

  /** a paragraph without a number whose text starts with a tab */
  public boolean isTabbed() {
    // For example, a paragraph that is not a list item and whose text is a tab followed by Step
    // one is tabbed; a list item never is.
    return !listItem && getFragment().getTextContent().startsWith("\t");
  }

  public void setSeparate(boolean separate) {
    this.separate = separate;
  }

  public String getNumberingText() {
    return getNumText();
  }

  public void setNumberingText(String numberingText) {
    // Writes numberTemplate, while getNumberingText reads the number fragment, so a value set here
    // is not what getNumberingText returns.
    this.numberTemplate = numberingText;
  }

  public DocumentFragment getContent() {
    return getFragment();
  }

  public DocumentFragment getNumberingNode() {
    return numFragment;
  }

  public void setNumberingNode(DocumentFragment numFragment) {
    this.numFragment = numFragment;
  }

  public void setStyleIndex(int styleIndex) {
    this.styleIndex = styleIndex;
  }

  public void setStartIndent(int startIndent) {
    this.startIndent = startIndent;
  }

  /** takes the pending text of the paragraph into its fragment */
  public void complete() {
    getContext().flushText();
  }
}
