/*
 * Models a run of inline content that carries its own character properties and a style name, and
 * can hold most inline children. addStyleValue receives style values and keeps the font name
 * apart. While writing, shouldSkip is consulted for each property and filters it using state left
 * by earlier calls. write looks up the named style, merges its group state with the run's own, and
 * emits one RTF group holding the merged properties, the revision marks and the children. Each
 * factory method builds a child tied to the same document and attaches it through addChild.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

/**
 * Represents an Inline run of characters in RTF.
 */
public class InlineRun extends RtfElement {
  /**
   * Used as the style-table key in write. The same default string is also the fallback key when
   * that lookup fails with a missing style.
   */
  protected String fontName = "dc_Default\u00a0Paragraph\u00a0Font";
  /**
   * -1 means no property 16 to 21 has been seen on this run; otherwise it holds the last one seen,
   * and styleHidden records whether that one hid its side.
   */
  private int styleState = -1;
  private boolean styleHidden = false;

  /**
   * Constructs a new inline run.
   *
   * @param d Document with which the run is associated.
   */
  public InlineRun(RtfDocument d) throws UpcastException {
    super(d);
  }


  /***
   * Performs additional initialization.
   */
  @Override
  protected void initialize() throws UpcastException {
    replaceCurrentGroup(new CellProperties(getDocument(), this, true));
  }


  /**
   * Returns the tag name to use when displaying this item.
   */
  @Override
  protected String getDisplayName() {
    return "Inline";
  }

  /**
   * The run reports no effective revision of its own; write marks revisions through
   * getInsertedOrDeletedRevision instead.
   */
  @Override
  protected Revision getEffectiveRevision() {
    return null;
  }

  /***
   * An inline run can skip writing certain properties but not others.
   * Properties 16-19 remember which side was seen last and whether it is
   * hidden; the matching side properties are then skipped as well.
   */
  @Override
  public boolean shouldSkip(Writer w, int where, RtfProperty p)
      throws UpcastException {
    // Results depend on earlier calls on the same run, so a property 16 to 19 must arrive before
    // its matching group for the skip to apply. Example: 16 with "none" sets styleState 16 and
    // hidden, and is itself skipped; a later 12 is then skipped as well; a 17 with any other value
    // then moves styleState to 17 and clears hidden, so a following 12 passes again.
    switch (p.getProperty()) {
      case 8:
      case 12:
      case 42: {
        if (styleState == 16
            && styleHidden) {
          return true;
        }
        break;
      }
      case 9:
      case 13:
      case 41: {
        if (styleState == 17
            && styleHidden) {
          return true;
        }
        break;
      }
      case 10:
      case 14:
      case 43: {
        if (styleState == 18
            && styleHidden) {
          return true;
        }
        break;
      }
      case 11:
      case 15:
      case 40: {
        if (styleState == 19
            && styleHidden) {
          return true;
        }
        break;
      }
      case 16:
      case 17:
      case 18:
      case 19: {
        styleState = p.getProperty();
        // Both "hidden" and "none" count as hidden, and in that case the side property itself is
        // dropped as well.
        if (p.getValueString().equals("hidden") ||
            p.getValueString().equals("none")) {
          styleHidden = true;
          return true;
        } else {
          styleHidden = false;
        }
        break;
      }
      // Cases 20 and 21 record styleState and have no break, so they fall into the next cases and
      // are also marked hidden and skipped.
      case 20:
      case 21: {
        styleState = p.getProperty();
      }
      // Properties 22 to 25 are always skipped and set styleHidden without changing styleState.
      case 22:
      case 23:
      case 24:
      case 25: {
        styleHidden = true;
        return true;
      }
      default:
        break;
    }

    return false;
  }

  /***
   * An inline run keeps its style name and reports certain properties.
   */
  @Override
  public void addStyleValue(int prop, CSSValue v)
      throws UpcastException {
    switch (prop) {
      case 6: {
        // The font name is kept here instead of being passed on, because write uses it as the
        // style key.
        fontName = v.getAsString();
        break;
      }
      case 40:
      case 41:
      case 42:
      case 43: {
        // Values for 40 to 43 are reported and dropped; they never reach the superclass.
        reportError(-111, (Object[]) null);
        break;
      }
      default: {
        super.addStyleValue(prop, v);
        break;
      }
    }
  }


  /**
   * Renders the inline run.
   */
  @Override
  public void write(Writer w, int where)
      throws UpcastException {
    beginRendering();

    Revision r = getInsertedOrDeletedRevision();
    // isCS stays false unless the named style is found and is a character style.
    boolean        isCS = false;


    writeBoundary(w, where, true);

    try {
      RtfDocument   doc = getDocument();
      StyleRule cssSty = null;
      Object            anode = null;

      try {
        cssSty = doc.getStyleTable().findStyle(fontName);
        isCS   = cssSty.isCharacterStyle();
      } catch (UpcastException ce) {
        // Only a failure carrying entry -145 is recovered: it is reported with the missing name
        // and the default style is used instead. isCS then stays false, so no cs keyword is
        // written for the fallback style. Any other UpcastException propagates.
        if (ce.getEntryByCode(-145) != null) {
          reportError(-112,
                      new Object[]{fontName});
          cssSty = doc.getStyleTable().findStyle(
              "dc_Default\u00a0Paragraph\u00a0Font");
        } else {
          throw ce;
        }
      }

      // A style whose display type isn't 2 is reported, but it is still used.
      if (cssSty.getDisplayType() != 2) {
        reportError(-113,
                    new Object[]{cssSty.getKey()});
      }

      CellProperties myRp  = currentGroupState();
      CellProperties cssRp = cssSty.currentGroupState();

      // The style's group state and the run's own are combined, and only the merged result is
      // rendered.
      cssRp = CellProperties.merge(cssRp, myRp);

      openGroup(w);

      // Property 4 defaults to true, so plain is written only when that property is present and
      // false.
      if (! cssRp.getBooleanOr(4, true)) {
        writeFlag(w, "plain");
      }
      if (isCS) {
        writeNumber(w, "cs", (long) cssSty.getSequence());
      }

      // Properties are written inside the group before the revision start and the children, so
      // they apply to all of the run's content.
      cssRp.render(w, where);

      writeRevisionStart(w, r, false);
      writeChildren(w, where);
      writeRevisionEnd(w, r, false);

      closeGroup(w);

    } catch (IOException e) {
      throw new UpcastException(e);
    }

    writeBoundary(w, where, false);

    endRendering();
  }


  /**
   * Factory method for new child items.
   */
  @Override
  public PcData newText(String t) throws UpcastException {
    // The node is attached through addChild first, and only then is its text set.
    PcData newNode = (PcData) addChild(new PcData(getDocument()));

    newNode.setText(t);

    return newNode;
  }

  /**
   * Factory method for new child items.
   */
  @Override
  public InlineRun newInlineRun() throws UpcastException {
    // This factory and those after it construct the child with this run's document, pass it to
    // addChild and cast the returned value back to the type that was built.
    return (InlineRun) addChild(new InlineRun(getDocument()));
  }

  @Override
  public HighlightSpan newHighlight(String color)
      throws UpcastException {
    return (HighlightSpan) addChild(
        new HighlightSpan(getDocument(), color));
  }

  @Override
  public RtfFootnote newFootnote(String mark) throws UpcastException {
    return (RtfFootnote) addChild(
        new RtfFootnote(getDocument(), mark));
  }

  @Override
  public RtfPicture newPicture(String url) throws UpcastException {
    return (RtfPicture) addChild(
        new RtfPicture(getDocument(), url));
  }

  @Override
  public Textbox newTextbox() throws UpcastException {
    return (Textbox) addChild(
        new Textbox(getDocument()));
  }

  @Override
  public RtfPlain newPlain() throws UpcastException {
    return (RtfPlain) addChild(
        new RtfPlain(getDocument()));
  }

  @Override
  public HiddenText newHiddenText() throws UpcastException {
    return (HiddenText) addChild(
        new HiddenText(getDocument()));
  }

  @Override
  public AnnotationShape newAnnotation(String title, String label)
      throws UpcastException {
    return (AnnotationShape) addChild(
        new AnnotationShape(getDocument(), title, label));
  }

  @Override
  public Table newTable(String n, String e) throws UpcastException {
    return (Table) addChild(new Table(getDocument(), n, e));
  }

  @Override
  public Bookmark newBookmark(String a) throws UpcastException {
    return (Bookmark) addChild(new Bookmark(getDocument(), a));
  }

  @Override
  public BookmarkEnd newBookmarkEnd(String a) throws UpcastException {
    return (BookmarkEnd) addChild(new BookmarkEnd(getDocument(), a));
  }

  @Override
  public RtfGroup newGroup(String p, String sub)
      throws UpcastException {
    return (RtfGroup) addChild(new RtfGroup(getDocument(), p, sub));
  }

  @Override
  public RtfLink newLink(String h, String t, String tt)
      throws UpcastException {
    return (RtfLink) addChild(
        new RtfLink(getDocument(), h, t, tt));
  }

  @Override
  public Fields newFields(Vector fieldKey, String fieldValue)
      throws UpcastException {
    return (Fields) addChild(new Fields(getDocument(), fieldKey,
                                        fieldValue));
  }

  @Override
  public RtfNewline newNewline(String t) throws UpcastException {
    return (RtfNewline) addChild(
        new RtfNewline(getDocument(), t));
  }

  @Override
  public PageBreak newPageBreak() throws UpcastException {
    return (PageBreak) addChild(new PageBreak(getDocument()));
  }

  @Override
  public ColumnBreak newColumnBreak() throws UpcastException {
    return (ColumnBreak) addChild(new ColumnBreak(getDocument()));
  }

  @Override
  public GenTextField newGenTextField(String a, String b)
      throws UpcastException {
    return (GenTextField) addChild(
        new GenTextField(getDocument(), a, b));
  }

  @Override
  public Bookmark2 newBookmark2(String b, String e)
      throws UpcastException {
    return (Bookmark2) addChild(
        new Bookmark2(getDocument(), b, e));
  }

  @Override
  public RtfMarker2 newMarker2() throws UpcastException {
    return (RtfMarker2) addChild(new RtfMarker2(getDocument()));
  }

  @Override
  public DeletedElement newDeleted() throws UpcastException {
    return (DeletedElement) addChild(
        new DeletedElement(getDocument()));
  }

  @Override
  public PageHeader newPageHeader(String hfType) throws UpcastException {
    return (PageHeader) addChild(
        new PageHeader(getDocument(), hfType));
  }

  @Override
  public PageFooter newPageFooter(String hfType) throws UpcastException {
    return (PageFooter) addChild(
        new PageFooter(getDocument(), hfType));
  }

  @Override
  public Border newBorder(String target, String color, String width,
                          String style, String padding, String margin,
                          String inner, boolean third, boolean fourth)
      throws UpcastException {
    return (Border) addChild(
        new Border(getDocument(), target, color, width,
                   style, padding, margin,
                   inner, third, fourth));
  }

  @Override
  public FormCheckbox newCheckbox(String type, String defaultResult,
                                  String result, String helpText,
                                  String statusText,
                                  boolean hasProtection, boolean isOwnHelp)
      throws UpcastException {
    return (FormCheckbox) addChild(
        new FormCheckbox(getDocument(), type, defaultResult, result,
                         helpText, statusText, hasProtection, isOwnHelp));
  }

  @Override
  public FormDropdown newFormDropdown(String type, String defaultResult,
                                      String result, String helpText,
                                      String statusText,
                                      boolean hasProtection, boolean isOwnHelp)
      throws UpcastException {
    return (FormDropdown) addChild(
        new FormDropdown(getDocument(), type, defaultResult, result,
                         helpText, statusText, hasProtection, isOwnHelp));
  }

  /**
   * An InlineRun is also Inline.
   */
  @Override
  protected boolean isInline() {
    // A plain inline run reports itself as inline and not block-level; subclasses such as the form
    // fields inherit this.
    return true;
  }

  /**
   * An InlineRun isn't a block level element.
   */
  @Override
  protected boolean isBlockLevel() {
    return false;
  }

}
