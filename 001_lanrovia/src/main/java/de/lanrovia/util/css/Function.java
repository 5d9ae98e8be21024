/*
 * A function term made of a name, an optional parameter Expression and a sign flag, rendered as a
 * Function element that wraps the parameter's markup.
 */
package de.lanrovia.util.css;

public class Function extends Term {
  private boolean negative  = false;
  private String  name      = null;
  private Expression parameter = null;

  public Function(boolean negative, String name, Expression parameter) {
    this.negative  = negative;
    this.name      = name;
    this.parameter = parameter;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append("<Function name=\"");
    sb.append(name);

    if (negative) {
      // Closes the name attribute and opens an empty negative one, so the quote appended next
      // yields negative="".
      sb.append("\" negative=\"");
    }

    sb.append("\">");

    if (parameter != null) {
      sb.append(parameter.toString());
    }

    sb.append("</Function>");
    return sb.toString();
  }


}
