/*
 * Wraps a keyword string, such as "solid" or "auto", as a value.
 */
package de.lanrovia.xsl;

public class Keyword extends AttributeExpression {

  public Keyword(String value) {
    super(value);
  }

}
