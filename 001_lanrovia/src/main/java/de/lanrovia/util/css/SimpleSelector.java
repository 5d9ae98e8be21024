/*
 * Base for selector parts; by default it adds nothing to specificity.
 */
package de.lanrovia.util.css;

public class SimpleSelector {

  public Specificity calculateSpecificity(Specificity sp) {
    return sp;
  }
}
