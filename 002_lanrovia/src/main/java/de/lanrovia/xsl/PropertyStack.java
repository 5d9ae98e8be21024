/*
 * Keeps per-element values of one property as five parallel stacks: specified value, validity
 * flag, computed value, actual value and element name. Each nested element level owns one entry in
 * each stack. push adds a blank level, the setters replace the top entry, and the getters read by
 * level counted from the top, where 0 is the current element and 1 its parent.
 */
package de.lanrovia.xsl;

import java.util.Stack;

public class PropertyStack {
  
  private FormattingContext context = null;
  /**
   * Counts pushes minus pops and guards pop against going below zero.
   */
  private int depth = 0;
  private Stack specifiedValues = null;
  private Stack specifiedValid = null;
  private Stack computedValues = null;
  private Stack actualValues = null;
  private Stack elementNames = null;
  private Property property = null;
  
  public PropertyStack(FormattingContext context, Property property) {
    this.context = context;
    specifiedValues = new Stack();
    specifiedValid = new Stack();
    computedValues = new Stack();
    actualValues = new Stack();
    elementNames = new Stack();
    this.property = property;
  }
  
  /**
   * All five stacks grow together so that one level index addresses the same element in each.
   * Validity starts as true and the values start as null.
   */
  public void push() {
    depth++;
    specifiedValues.push(null);
    specifiedValid.push(new Boolean(true));
    computedValues.push(null);
    actualValues.push(null);
    elementNames.push(null);
  }

  /**
   * Popping with no pushed level throws XslException rather than touching the stacks.
   */
  public void pop() throws XslException {
    final int min = 0;
    if(depth-1<min)
      throw new XslException("pop: depth of stack < " + min +"");
    depth--;
    specifiedValues.pop();
    specifiedValid.pop();
    computedValues.pop();
    actualValues.pop();
    elementNames.pop();
  }

  /**
   * Passes this stack to the property's apply, so the property can read and write this element's
   * levels.
   */
  public void applyProperty() throws XslException {
    property.apply(context,this);
  }

  /**
   * Each setter replaces only the top entry. On an empty stack java.util.Stack.pop throws
   * EmptyStackException, so push must come first.
   */
  public void setSpecifiedValue(CssValue value ) {
    specifiedValues.pop();
    specifiedValues.push(value);
  }

  public void setSpecifiedValid(boolean valid ) {
    specifiedValid.pop();
    specifiedValid.push(new Boolean(valid));
  }

  public void setComputedValue(CssValue value ) {
    computedValues.pop();
    computedValues.push(value);
  }

  public void setActualValue(CssValue value ) {
    actualValues.pop();
    actualValues.push(value);
  }

  public void setElementName(String value ) {
    elementNames.pop();
    elementNames.push(value);
  }

  /**
   * Level counts down from the top. With three entries, level 0 reads index 2 and level 1 reads
   * index 1.
   */
  public CssValue getSpecifiedValue(int level) throws XslException {
    if(level<0 || level> specifiedValues.size())
      throw new XslException("getSpecifiedValue: invalid level "+ level);
    return (CssValue)specifiedValues.elementAt(specifiedValues.size()-level-1);
  }

  public boolean getSpecifiedValid(int level) throws XslException {
    if(level<0 || level>specifiedValues.size())
      throw new XslException("getSpecifiedValueIsValid: invalid level "+ level);
    return ((Boolean)specifiedValid.elementAt(specifiedValid.size()-level-1)).booleanValue();
  }

  /**
   * Accepts levels 0 to size-1. Property classes call it with level 1 to resolve Inherit to the
   * parent's computed value.
   */
  public CssValue getComputedValue(int level) throws XslException {
    if(level<0 || level>=computedValues.size())
      throw new XslException("getComputedValue: invalid level "+ level);
    return (CssValue)computedValues.elementAt(computedValues.size()-level-1);
  }

  public CssValue getActualValue(int level) throws XslException {
    if(level<0 || level>actualValues.size())
      throw new XslException("getActualValue: invalid level "+ level);
    return (CssValue)actualValues.elementAt(actualValues.size()-level-1);
  }

  public String getElementName(int level) throws XslException {
    if(level<0 || level>elementNames.size())
      throw new XslException("getElementName: invalid level "+ level);
    return (String)elementNames.elementAt(elementNames.size()-level-1);
  }

  /**
   * Returns the property object given at construction.
   */
  public Property getProperty() {
    return property;
  }

}
