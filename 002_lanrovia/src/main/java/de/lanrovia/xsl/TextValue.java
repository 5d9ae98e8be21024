/*
 * Carries raw expression text without evaluating it. Property classes build one, such as
 * "2.0em+0pt", so the evaluator parses it again.
 */
package de.lanrovia.xsl;

public class TextValue extends CssValue {

  private String text = null;

  public TextValue(String text) {
    this.text = text;
  }

  @Override
  public CssValue computeValue() {
    return null;
  }

  @Override
  public String toString() {
    return text;
  }

}
