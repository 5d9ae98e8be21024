/*
 * Emits the RTF bookmark-end marker for a named bookmark and registers the name with the owning
 * document when constructed. When the run sits in an inserted or deleted revision, the marker is
 * wrapped in revision properties. Child runs are written after the marker.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;

public class BookmarkEnd extends InlineRun {
  String bookmarkName = null;

  public BookmarkEnd(RtfDocument doc, String name) throws UpcastException {
    super(doc);
    bookmarkName = name;
    doc.addBookmark(name);
  }

  @Override
  protected void initialize() throws UpcastException {
  }

  @Override
  public void write(Writer out, int kind) throws UpcastException {
    beginRendering();
    Revision rev = getInsertedOrDeletedRevision();
    try {
      // A null or empty name writes no marker, but the children are still rendered.
      if (bookmarkName != null && bookmarkName.length() > 0) {
        writeRevisionProps(out, rev, true);
        openGroup(out);
        writeDestination(out, "bkmkend");
        writeText(out, bookmarkName, 0);
        closeGroup(out);
        closeRevision(out, rev, true);
      }
      writeChildren(out, kind);
    } catch (IOException ex) {
      throw new UpcastException(ex);
    }
    endRendering();
  }

  @Override
  protected String getDisplayName() {
    return "EndTarget";
  }
}
