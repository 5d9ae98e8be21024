/*
 * Wraps its child runs in an RTF group that selects a highlight color by its color-table index.
 * When the run is inside an inserted or deleted revision, revision properties are written at the
 * start and end of the group.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.val.CSSColorValue;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;

public class HighlightSpan extends InlineRun {
  /**
   * Stays white when the constructor receives a null color string.
   */
  CSSColorValue highlightColor = CSSValue.createColor("#FFFFFF");

  public HighlightSpan(RtfDocument doc, String color) throws UpcastException {
    super(doc);
    if (color != null)
      highlightColor = CSSValue.createColor(color);
  }

  @Override
  protected void initialize() throws UpcastException {
    // we don't need any document elements for this one...
  }

  @Override
  protected String getDisplayName() {
    return "Highlight";
  }

  @Override
  public void write(Writer out, int kind) throws UpcastException {
    beginRendering();
    Revision rev = getInsertedOrDeletedRevision();
    try {
      openGroup(out);
      writeRevisionProps(out, rev, false);
      // The RTF highlight word takes a color-table index, obtained by looking up this color in the
      // document's color table.
      writeControlWord(out, "highlight", getDocument().getColorTable().findColor(highlightColor).getColorIndex());

      // Properties are written in their opening form before the children and in their closing form
      // after them.
      writeProperties(out, kind, true);
      writeChildren(out, kind);
      writeProperties(out, kind, false);

      writeRevisionProps(out, rev, false);
      closeGroup(out);
    } catch (IOException ex) {
      throw new UpcastException(ex);
    }
    endRendering();
  }
}
