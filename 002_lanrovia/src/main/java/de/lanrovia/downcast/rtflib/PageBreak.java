package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;

/**
 * Represents a page break
 */
public class PageBreak extends InlineRun {

  /**
   * Constructs a new page break.
   *
   * @param d Document with which the page break is associated.
   */
  public PageBreak(RtfDocument d) throws UpcastException {
    super(d);
  }


  /***
   * Performs additional initialization.
   */
  @Override
  protected void initialize() throws UpcastException {

  }

  /**
   * Returns the tag name to use when displaying this item.
   */
  @Override
  protected String getDisplayName() {
    return "Pagebreak";
  }

  /**
   * Renders the page break.
   */
  @Override
  public void write(Writer w, int where)
      throws UpcastException {
    beginRendering();

    Revision r = getInsertedOrDeletedRevision();

    try {
      // Outside an inline context, the break becomes property 271 set to always on the nearest
      // heading, paragraph or table ancestor, and nothing is written here.
      if (!isInline()) {
        RtfElement ancestor = findAncestor(
            new Class[]{HeadingElement.class, Paragraph.class,
            RtfTable.class}, true);

        if (ancestor != null) {
          ancestor.currentGroupState().setCss(
              271,
              CSSValue.createIdent("always"));
          return;
        }
      }

      // This point is also reached when no such ancestor exists, and then the break is written as
      // a page flag.
      writeRevisionStart(w, r, true);

      writeBoundary(w, where, true);

      writeFlag(w, "page");

      writeBoundary(w, where, false);

      writeRevisionEnd(w, r, true);

      // Walk outwards through transparent containers; a table ends the
      // walk with an extra paragraph mark.
      RtfElement ancestor = this;
      while ((ancestor = ancestor.findAncestorWithSibling()) != null) {
        if (ancestor instanceof RtfTable) {
          writeRevisionStart(w, r, true);
          writeFlag(w, "par");
          writeRevisionEnd(w, r, true);
          break;
        }
        // Any ancestor not listed here ends the walk without writing anything more.
        if (! (ancestor instanceof RtfGroup)
            && ! (ancestor instanceof Bookmark)
            && ! (ancestor instanceof RtfFootnote)
            && ! (ancestor instanceof RtfPicture)
            && ! (ancestor instanceof PageHeader)
            && ! (ancestor instanceof PageFooter)
            && ! (ancestor instanceof SectionElement)
            && ! (ancestor instanceof Textbox)
            && ! (ancestor instanceof RtfMarker2)
            ) {
          break;
        }
      }

    } catch (IOException e) {
      throw new UpcastException(e);
    }

    endRendering();
  }

  /**
   * A page break is inline inside a paragraph or inside an inline parent.
   */
  @Override
  protected boolean isInline() {
    // A page break is inline directly inside a paragraph; otherwise it is inline exactly when its
    // parent is.
    if (getParent() instanceof Paragraph) {
      return true;
    } else {
      return getParent().isInline();
    }
  }

}
