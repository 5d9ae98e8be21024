/*
 * Marks a value written as "inherit". Property classes replace it with the parent's computed
 * value.
 */
package de.lanrovia.xsl;

public class Inherit extends CssValue {

  public Inherit() {
  }

  @Override
  public CssValue computeValue() {
    return null;
  }

  @Override
  public String toString() {
    String result = null;
    result = "inherit";
    return result;
  }

}
