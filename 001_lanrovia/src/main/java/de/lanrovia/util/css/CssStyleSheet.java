/*
 * Result of evaluation: the statement list together with the default namespace and the namespace
 * prefix table. toString prints the default namespace only when it is set, then each statement in
 * list order inside one CssStyleSheet element.
 */
package de.lanrovia.util.css;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CssStyleSheet {

  private Vector     statements = null;
  private String     defaultNamespaceName  = null;
  private Hashtable  namespacePrefixes     = null;

  public CssStyleSheet(String dns, Hashtable nsh, Vector stmts) {
    this.statements = stmts;
    this.defaultNamespaceName = dns;
    this.namespacePrefixes = nsh;
  }


  public  String  toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("\n\n\n<CssStyleSheet");
    if ( this.defaultNamespaceName != null ) {
      sb.append(" defaultNamespaceName=\"");
      sb.append(this.defaultNamespaceName);
      sb.append("\"");
    }
    sb.append(">");
    // Every element must be a Statement, or the cast throws ClassCastException.
    for ( Enumeration e = this.statements.elements(); e.hasMoreElements(); ) {
      Statement s = (Statement)e.nextElement();
      sb.append(s.toString());
    }
    sb.append("\n</CssStyleSheet>");
    sb.append("\n\n");
    return sb.toString();
  }


}
