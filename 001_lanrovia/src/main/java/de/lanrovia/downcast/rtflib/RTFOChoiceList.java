/*
 * Holds RTFOChoice children and gives back their text through collectChoices. New choices are
 * added with appendChoice.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.Writer;
import java.util.Stack;

/**
 * A list of choices; it renders no RTF output of its own.
 */
public class RTFOChoiceList extends RTFOBase {

  public RTFOChoiceList(RTFODocument odocument) throws UpcastException {
    super(odocument);
  }

  @Override
  protected void initialize() {
    setProperties(new RTFOPropertyList(getOwnerDocument(), this, true));
  }

  @Override
  protected boolean isInlineElement() {
    return false;
  }

  @Override
  protected boolean isSubdocElement() {
    return true;
  }

  @Override
  protected String getUserClassName() {
    return "ChoiceList";
  }

  /**
   * Collects the text of each choice child, in document order.
   */
  public Stack collectChoices() {
    Stack choices = new Stack();

    try {
      // Only RTFOChoice children are counted, and from each one only direct RTFOText children are
      // joined. Any exception ends the loop and returns the choices gathered so far.
      for (int i = 0; i < this.childrenCount(); ++i) {
        RTFOBase child = getChild(i);
        if (child instanceof RTFOChoice) {
          RTFOChoice choice = (RTFOChoice) child;
          StringBuffer sb = new StringBuffer();
          for (int j = 0; j < choice.childrenCount(); ++j) {
            if ((Object) choice.getChild(j) instanceof RTFOText) {
              sb.append(((RTFOText) (Object) choice.getChild(j)).getData());
            }
          }
          // The last choice ends up on top of the stack. A choice with no text gives an empty
          // string.
          choices.push(sb.toString());
        }
      }
    } catch (Exception ignore) {}

    return choices;
  }

  @Override
  public void render(Writer out, int mode) throws UpcastException {
    logRenderEnter();
    logRenderExit();
  }

  @Override
  public RTFOChoice appendChoice() throws UpcastException {
    return (RTFOChoice) this.appendChild(new RTFOChoice(getOwnerDocument()));
  }

}
