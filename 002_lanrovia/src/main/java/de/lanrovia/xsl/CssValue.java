/*
 * Base type for style values, each of which can compute its value and render itself as text.
 */
package de.lanrovia.xsl;

public abstract class CssValue {

  abstract public CssValue computeValue();

  @Override
  abstract public String toString();

}
