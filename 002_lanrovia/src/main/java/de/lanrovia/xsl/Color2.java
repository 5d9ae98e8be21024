/*
 * Represents a color as a "#rrggbb" string. It is built either from a hex literal or from three
 * rgb components that are each a Percentage or an AbsoluteLength. The static helpers do the work:
 * normalizeHex expands and validates hex literals, and parseRgb splits "rgb(r,g,b)" text, with
 * toHexComponent turning each decimal part into two hex digits.
 */
package de.lanrovia.xsl;

public class Color2 extends CssValue {

  /**
   * Stays null when the String constructor gets text not starting with "#", in which case toString
   * returns null.
   */
  String hexValue = null;

  /**
   * normalizeHex returns "#" plus the default on bad input, so a null default shows up as "#null",
   * which this check rejects.
   */
  public Color2(String value) throws XslException {
    if(value.startsWith("#")) {
      hexValue = normalizeHex(value,null);
      if(hexValue==null || hexValue.equals("#null"))
        throw new XslException("Invalid color specification.");
    }
  }

  /**
   * A Percentage component is scaled by 255, so 50% (fraction 0.5) gives 127. An AbsoluteLength
   * component has its length truncated to an int. Any other class throws.
   */
  public Color2(CssValue red, CssValue green, CssValue blue) throws XslException {
    int r=0,g=0,b=0;
    if(red instanceof Percentage) {
      double x = ((Percentage)red).getFraction();
      if(x<0 || x>100)
        throw new XslException("Invalid %-value \"" + red +"\" for red in rgb specification.");
      r = (int)(x*255);
    }
    else if(red instanceof AbsoluteLength)
      r = (int)((AbsoluteLength)red).getLength();
    else
      throw new XslException("Invalid value \"" + red +"\" for red in rgb specification.");

    if(green instanceof Percentage) {
      double x = ((Percentage)green).getFraction();
      if(x<0 || x>100)
        throw new XslException("Invalid %-value \"" + green +"\" for green in rgb specification.");
      g = (int)(x*255);
    }
    else if(green instanceof AbsoluteLength)
      g = (int)((AbsoluteLength)green).getLength();
    else
      throw new XslException("Invalid value \"" + green +"\" for green in rgb specification.");

    if(blue instanceof Percentage) {
      double x = ((Percentage)blue).getFraction();
      if(x<0 || x>100)
        throw new XslException("Invalid %-value \"" + blue +"\" for blue rgb specification.");
      b = (int)(x*255);
    }
    else if(blue instanceof AbsoluteLength)
      b = (int)((AbsoluteLength)blue).getLength();
    else
      throw new XslException("Invalid value \"" + blue +"\" for blue in rgb specification.");

    // Feeds the ints back through the text form, so any component outside 0 to 255 makes
    // toHexComponent throw.
    hexValue = parseRgb("rgb(" + r + "," + g + "," + b + ")",null);
  }

  @Override
  public CssValue computeValue() {
    return null;
  }

  @Override
  public String toString() {
    String result = "";
    // Returns the stored hex string, or null if none was set.
    return hexValue;
  }





  // #ff0000 --> #ff0000, #f00 --> #ff0000

  public static String normalizeHex(String color, String defaultValue)
  {
    // On success it returns lowercase or uppercase digits exactly as given, with "#" in front;
    // "#F0a" gives "#FF00aa".
    int i;

    String result = defaultValue;
    boolean valid = true;
    char x;
    String hexDigits;
    // Only "#" followed by 3 or 6 characters is considered; anything else falls back to the
    // default.
    if(!(color.length()==4 || color.length()==7) || !color.startsWith("#")) {
      result = defaultValue;
    }
    else {
      hexDigits = color.substring(1);
      // A single non-hex character marks the whole string invalid, leaving the default as the
      // result.
      for(i=0; i<hexDigits.length(); i++) {
	x = hexDigits.charAt(i);
	switch(x) {
	case 'a':case 'b':case 'c':case 'd':case 'e':case 'f':
	case 'A':case 'B':case 'C':case 'D':case 'E':case 'F':
	case '0':case '1':case '2':case '3':case '4':case '5':case '6':case '7':case '8':case '9':
	  break;
	default:
	  valid=false;
	}
      }
      if(valid) {
	// Each short digit is doubled, so "#abc" becomes "#aabbcc".
	if(hexDigits.length()==3)
	  result = ""+hexDigits.charAt(0)+hexDigits.charAt(0)+hexDigits.charAt(1)+hexDigits.charAt(1)+hexDigits.charAt(2)+hexDigits.charAt(2);
	else
	  result = hexDigits;
      }
    }
    // The "#" is always added, even to the default, so a null default yields "#null".
    return "#"+result;
  }


  /**
   * Parses a decimal int from 0 to 255 and returns two lowercase hex digits, so "5" gives "05" and
   * "200" gives "c8". Non-numeric text, negatives and values above 255 all end in XslException,
   * because the catch also wraps the exception thrown inside the try.
   */
  public static String toHexComponent(String component) throws XslException {
    int i = -1;
    String s = null;
    try {
      i = Integer.parseInt(component);
      if(i>255) i=-1;
      else if(i<0) throw new XslException("invalid parameter \""+component+"\"");
    }
    catch(Exception e) {i=-1;throw new XslException("invalid parameter \""+component+"\"");}
    if(i!=-1) {
      s = Integer.toHexString(i);
      if(s.length()==1)s="0"+s;
      return s;
    }
    else throw new XslException("invalid parameter \""+component+"\"");
  }

  /**
   * Expects exactly "rgb(r,g,b)" and removes "rgb(" and the last character before splitting at the
   * commas. For example, "rgb(255,0,128)" gives "#ff0080". Spaces around the numbers make parseInt
   * fail and throw. Text that does not start with "rgb(" returns the default.
   */
  public static String parseRgb(String color, String defaultValue) throws XslException {
    String result, red, green, blue;
    result = defaultValue;

    if(color.startsWith("rgb(")) {
      color = color.substring(4,color.length()-1);
      red   = toHexComponent(color.substring(0,color.indexOf(',')));
      color = color.substring(color.indexOf(',')+1);
      green = toHexComponent(color.substring(0,color.indexOf(',')));
      color = color.substring(color.indexOf(',')+1);
      blue  = toHexComponent(color);
      if(red==null || green==null || blue==null)
	result=defaultValue;
      else
	result = "#"+red+green+blue;
    }

    return result;
  }



}
