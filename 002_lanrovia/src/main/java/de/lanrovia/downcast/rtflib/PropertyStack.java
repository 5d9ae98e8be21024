/*
 * Keeps a stack of CellProperties frames for the writer, seeded with one root frame so that peek
 * has a top while pushes and pops stay balanced. pushCopy opens a new frame as a copy of the
 * current one. Every getter and setter works only on the top frame, so changes made there vanish
 * when that frame is popped.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.val.CSSValue;

import java.util.Stack;

public class PropertyStack extends Stack {
  private RtfDocument root = null;

  public PropertyStack(RtfDocument root) {
    this.root = root;
    push(new CellProperties(root, root, true));
  }

  public CellProperties getTop() {
    return (CellProperties) peek();
  }

  private CellProperties peekTop() {
    return (CellProperties) peek();
  }

  public CellProperties pushCopy() {
    CellProperties top = (peekTop().copy());
    push(top);
    return top;
  }

  public CellProperties popTop() {
    return (CellProperties) pop();
  }

  public CharsetMap getFontInfo() {
    try {
      // Slot 1 of the top frame holds the font charset map; a failed lookup or cast returns null
      // instead of throwing.
      return (CharsetMap) peekTop().get(1);
    } catch (Exception e) {
      return null;
    }
  }

  public int getCodePage() {
    // -2: no code page set, take it from the first font
    int cp = peekTop().getIntOr(254, -2);
    // The value -2 means no code page is set, so the code page of the first font entry is used
    // instead.
    if (cp == -2) {
      cp = getFontInfo().getEntry(0).getCodePage();
    }
    // A code page of -1 falls back to 1252; for example, a first font reporting -1 yields 1252.
    return cp == -1 ? 1252 : cp;
  }

  public int getWidth() {
    int w = getWidthOrDefault(-1);
    // -1 doubles as the missing marker, so a stored width of -1 also throws.
    if (w == -1)
      throw new UpcastException("severe error: width property value (in twips) not available on property stack");
    return w;
  }

  public int getWidthOrDefault(int dflt) {
    // Width lives under property 34 of the top frame; an unset value returns the caller's default.
    return peekTop().getLengthOr(34, dflt);
  }

  public void setWidth(int w) {
    peekTop().setLength(34, w);
  }


  public int getLeftMargin(int dflt) {
    return peekTop().getLengthOr(252, dflt);
  }

  public void setLeftMargin(int ml) {
    peekTop().setLength(252, ml);
  }

  public void addProperty(RtfProperty prop) {
    peekTop().put(prop);
  }

  public void setSpacing(int s) {
    peekTop().setCss(253, CSSValue.createInt(s));
  }

  public int getSpacing() {
    return peekTop().getIntOr(253, 0);
  }

  public void setIndent(int s) {
    peekTop().setCss(255, CSSValue.createInt(s));
  }

  public int getIndentOrDefault(int dflt) {
    return peekTop().getIntOr(255, dflt);
  }

  public void setFlags(int flags) {
    peekTop().setCss(254, CSSValue.createInt(flags));
  }
}
