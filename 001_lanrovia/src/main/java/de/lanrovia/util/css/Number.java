/*
 * Stores a numeric CSS term as a double parsed from its text, and prints it as a Number element.
 */
package de.lanrovia.util.css;

//    NUMBER | PERCENTAGE | LENGTH | EMS | EXS | ANGLE | TIME | FREQ
public class Number extends Term {
	
  protected double doubleValue = 0.0;
  
  public Number() {
    super();
  }

  public Number(boolean neg, String s) {
    super();
    // The sign is applied after parsing, so (true, "2.5") gives -2.5.
    doubleValue = Double.parseDouble(s);
    if(neg) doubleValue = - doubleValue;
  }  

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<Number value=\"");
    sb.append(doubleValue);
    sb.append("\"/>");
    return sb.toString();
	}
}
