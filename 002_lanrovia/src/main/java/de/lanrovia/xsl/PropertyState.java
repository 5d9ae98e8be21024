/*
 * Bundles what evaluating one property value needs. It holds a name table mapping keywords to
 * values and a reference value that RelativeLength scales by. It also holds a parent value that
 * Percentage scales by, plus the formatting context and the stack. Property classes build a new
 * one for each computeValue call.
 */
package de.lanrovia.xsl;

import java.util.Hashtable;

public class PropertyState {
  
  private FormattingContext context = null;
  private PropertyStack stack = null;
  private Hashtable properties = null;
  /**
   * Read by Percentage.toAbsolute. When null, a percentage stays unconverted.
   */
  private CssValue parentValue  = null;
  /**
   * Read by RelativeLength.toAbsolute. When null, em values cannot be converted and throw.
   */
  private CssValue value  = null;
  
  public PropertyState(String name, FormattingContext context, PropertyStack stack) {
    this.context = context;
    this.stack = stack;
    properties = new Hashtable();
    parentValue  = null;
    value  = null;
  }
  
  public CssValue getValue() {
    CssValue x = null;
    x = value;
    return x;
  }
  
  public void setValue(CssValue value) {
    this.value = value;
  }
  
  public CssValue getParentValue() {
    CssValue x = null;
    x = parentValue;
    return x;
  }
  
  public void setParentValue(CssValue parentValue) {
    this.parentValue = parentValue;
  }
  
  /**
   * Hashtable.put replaces an earlier entry with the same name and throws NullPointerException for
   * a null value.
   */
  public void setProperty(String name, CssValue value) {
    properties.put(name, value);
  }
  
  public CssValue getProperty(String name) {
    CssValue x = null;
    x = (CssValue)properties.get(name);
    return x;
  }
  
  public FormattingContext getContext() {
    return context;
  }
  
  public PropertyStack getStack() {
    return stack;
  }
  
}
