/*
 * Statement for an at-rule that keeps no content of its own; toString prints an empty AtRule
 * marker, or the inherited error text when the error flag is set.
 */
package de.lanrovia.util.css;

import java.util.Vector;

public class AtRule extends Statement {

  public AtRule() {
    super();
  }

  public AtRule(CssParsingException cpe, Vector cssTokens) {
    super(cpe, cssTokens);    
  }

  public  String  toString() {
    StringBuffer sb = new StringBuffer();
    if ( !error ) {
      sb.append("\n<AtRule>");      
    } else {
      sb.append(errorString("AtRule"));    
    }
    return sb.toString();
  }

}
