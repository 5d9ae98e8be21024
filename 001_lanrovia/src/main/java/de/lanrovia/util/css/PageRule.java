package de.lanrovia.util.css;

public class PageRule extends AtRule {
	
  public PageRule() {
    super();
  }

  /**
   * PageRule holds no fields, so only an empty element is printed.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("\n<PageRule>");
//!!! PAGE_SYMBOL S* pseudo_page* S*
//!!!    '{' S* declaration? [ ';' S* declaration? ]* '}' S*
    sb.append("\n</PageRule>");
    return sb.toString();
  }  // toString
}
