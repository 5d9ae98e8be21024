package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.Writer;

/**
 * One choice of a choice list; its text children are read by RTFOChoiceList.collectChoices.
 * It renders no RTF output of its own.
 */
public class RTFOChoice extends RTFOBase {

  public RTFOChoice(RTFODocument odocument) throws UpcastException {
    super(odocument);
  }

  @Override
  protected void initialize() {
    setProperties(new RTFOPropertyList(getOwnerDocument(), this, true));
  }

  @Override
  protected boolean isInlineElement() {
    return true;
  }

  @Override
  protected boolean isSubdocElement() {
    return true;
  }

  @Override
  protected String getUserClassName() {
    return "Choice";
  }

  @Override
  public void render(Writer out, int mode) throws UpcastException {
    logRenderEnter();
    logRenderExit();
  }

  @Override
  public RTFOText appendText(String text) throws UpcastException {
    RTFOText child = (RTFOText) this.appendChild(new RTFOText(getOwnerDocument()));
    child.setData(text);
    return child;
  }

}
