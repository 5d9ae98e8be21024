/*
 * Unicode-range term kept as raw text: either a single pattern in fromValue, or a from/to pair
 * when toValue is set.
 */
package de.lanrovia.util.css;

// U    n 0-9 | ?       ?
// U    n 0-9 | ?  -  n 0-9 | ?
// U+   ??????
// U+   ?????? - ??????
public class Unicoderange extends Term {

  String fromValue = null;
  String toValue = null;

  public Unicoderange(String fromValue, String toValue) {
    this.fromValue = fromValue;
    this.toValue = toValue;
  }  

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<Unicoderange");
    // A null toValue selects the pattern form, e.g. ("4??", null) prints pattern="4??" and never a
    // to attribute.
    if(toValue != null) {
      sb.append(" from=\"");
      sb.append(fromValue);
      sb.append("\" to=\"");
      sb.append(toValue);
    } else {
      sb.append(" pattern=\"");
      sb.append(fromValue);
    }
    sb.append("\">");
    return sb.toString();
	}
}
