/*
 * Raw statement holding the tokens gathered for one CSS statement, in source order. toString takes
 * line and column from the second token, so it needs at least two tokens.
 */
package de.lanrovia.util.css;

import java.util.Enumeration;
import java.util.Vector;

public class CssStatement {

  private Vector tokenVector = null;

  public CssStatement(Vector tokenVector) {
    this.tokenVector = tokenVector;
  }

  public Vector getTokenVector() {
    return tokenVector;
  }

  /**
   * Throws ArrayIndexOutOfBoundsException on an empty vector, as getToken does for a position out
   * of range.
   */
  public CssToken getFirstToken() {
    return (CssToken)tokenVector.get(0);
  }

  public CssToken getToken(int pos) {
    return (CssToken)tokenVector.get(pos);
  }

  public  String  toString() {
    StringBuffer sb = new StringBuffer();
    CssToken t = null;
    sb.append("CssStatement: "
              +" line: "+((CssToken)tokenVector.get(1)).getLine()
              +" column: "+((CssToken)tokenVector.get(1)).getColumn()
	     );
    for ( Enumeration e = tokenVector.elements(); e.hasMoreElements(); ) {
      t = (CssToken)e.nextElement();
      sb.append( (("\n" + t.toString()))) ;
    }
    return sb.toString();
  }

}
