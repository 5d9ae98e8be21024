package de.lanrovia.util.css;

// ':' ':' IDENT
public class PseudoElement extends SimpleSelector {

  private String name = null;
  // firstToken is just used to be able to show where the error is.
  // We couldn't evaluate for errors, because at the time our name doctionary
  // is still completely constructed.
  private CssToken firstToken = null;
  
  /**
   * SimpleSelectorSequence holds this apart from its selector list, so it never adds to
   * specificity. firstToken only marks error positions.
   */
  public PseudoElement(String _s, CssToken _firstToken) {
    super();
    name = _s;
    firstToken = _firstToken;
  }

  public CssToken getFirstToken() {
    return firstToken;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<PseudoElement");
    sb.append(" name=\"");
    sb.append(name);
    sb.append("\"/>");
    return sb.toString();
  }
}
