/*
 * Holds one parsed namespace at-rule, either as an error node built from a parsing exception and
 * its token vector, or as a prefix and URI pair, and prints it as an XML-like fragment.
 */
package de.lanrovia.util.css;

import java.util.Vector;

// NAMESPACE_SYM S* [namespace_prefix S*]? [STRING|URI] S* ';' S*
//  (1)                    (2)                 (3)       (4)
public class Namespace extends AtRule {

  private String namespacePrefix = null;
  private String uri = null;
	
  public Namespace(CssParsingException po, Vector tv) {
    super(po,tv);
  }

  public Namespace(String _namespacePrefix, String _uri) {
    namespacePrefix = _namespacePrefix;
    uri = _uri;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    if(! error) {
      sb.append("\n<Namespace");
      sb.append(" prefix=\"");
      // A null prefix is appended as the text null.
      sb.append(namespacePrefix);
      sb.append("\" uri=\"");
      sb.append(uri);
      sb.append("\"/>");
    } else {
      sb.append(errorString("Namespace"));
    }
    return sb.toString();
  }  // toString
}
