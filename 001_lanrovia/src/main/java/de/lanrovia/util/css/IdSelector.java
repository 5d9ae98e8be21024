/*
 * An id selector, whose specificity contribution is one step on the A component.
 */
package de.lanrovia.util.css;

public class IdSelector extends SimpleSelector {
  private String id  = null;

  public IdSelector(String id) {
    this.id = id;
  }


  /**
   * Changes and returns the Specificity passed in, so callers can carry one object across several
   * selectors.
   */
  public Specificity calculateSpecificity(Specificity specificity) {
    specificity.incrementA();
    return specificity;
  }


  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append("<IdSelector id=\"");
    sb.append(id);
    sb.append("\"/>");
    return sb.toString();
  }

}
