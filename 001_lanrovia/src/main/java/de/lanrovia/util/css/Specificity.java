package de.lanrovia.util.css;

/**
 * The specificity of a selector: A counts ids, B classes, attributes and pseudo-classes, C type
 * selectors.
 */
public class Specificity {
  private int a = 0;
  private int b = 0;
  private int c = 0;

  public void incrementA() {
    a++;
  }

  public void incrementB() {
    b++;
  }

  public void incrementC() {
    c++;
  }

  /**
   * Adds the counts of sp to this one, changing this object in place.
   */
  public void add(Specificity sp) {
    a += sp.a;
    b += sp.b;
    c += sp.c;
  }

  public String toString() {
    return a + "," + b + "," + c;
  }
}
