package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.Writer;
import java.util.Stack;

/**
 * Represents a ChoiceList element.
 */
public class ChoiceList extends RtfElement {

  /**
   * Constructs a new ChoiceList.
   *
   * @param d Document with which the ChoiceList is associated.
   */
  public ChoiceList(RtfDocument d) throws UpcastException {
    super(d);
  }


  /***
   * Performs additional initialization.
   */
  @Override
  protected void initialize() {
    // Replaces the current group state with a fresh CellProperties owned by this element.
    replaceCurrentGroup(new CellProperties(getDocument(), this, true));
  }

  /**
   * Returns the tag name to use when displaying this item.
   */
  @Override
  protected String getDisplayName() {
    return "ChoiceList";
  }

  /***
   * Collects the text of each choice child.
   */
  public Stack getRenderHintsTop() {
    // Returns one string per ChoiceElement child, in child order, so the last choice ends up on
    // top. Within a choice only PcData text is joined; other children are skipped.
    Stack s = new Stack();

    try {
      for (int i = 0; i < getLevel(); i++) {
        RtfElement e = getSection(i);
        if (e instanceof ChoiceElement) {
          ChoiceElement c = (ChoiceElement) e;
          StringBuffer txt = new StringBuffer();
          for (int j = 0; j < c.getLevel(); j++) {
            if (c.getSection(j) instanceof PcData) {
              txt.append(((PcData) c.getSection(j)).getText2());
            }
          }
          s.push(txt.toString());
        }
      }
    } catch (Exception xe) {
      // ignore exceptions
    }

    // Any exception ends the scan, and the strings gathered up to that point are returned.
    return s;
  }


  /**
   * Renders the ChoiceList.
   */
  @Override
  public void write(Writer w, int where)
      throws UpcastException {
    // Writes nothing, not even the children.
    beginRendering();

    endRendering();
  }

  /**
   * Factory method for new Choices.
   */
  @Override
  public ChoiceElement newChoice() throws UpcastException {
    return (ChoiceElement) addChild(new ChoiceElement(getDocument()));
  }

  /**
   * A ChoiceList isn't inline.
   */
  @Override
  protected boolean isInline() {
    return false;
  }

  /**
   * A ChoiceList is a block-level container.
   */
  @Override
  protected boolean isBlockLevel() {
    return true;
  }

}
