/*
 * Selector for one class name; it adds one to the B part of the specificity, the same count an
 * attribute selector adds, and prints as an element carrying the name.
 */
package de.lanrovia.util.css;

public class ClassSelector extends SimpleSelector {

  private String className = null;

  public ClassSelector(String className) {
    this.className = className;
  }

  public Specificity calculateSpecificity(Specificity specificity) {
    specificity.incrementB();
    return specificity;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<ClassSelector class=\"");      sb.append(this.className);   sb.append("\"/>");
    return sb.toString();
  }

}
