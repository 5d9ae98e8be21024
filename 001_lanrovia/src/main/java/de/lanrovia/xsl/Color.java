package de.lanrovia.xsl;

/**
 * Color value
 */
public class Color extends Value {

    /**
     * Stays null when the string constructor gets a value without a leading "#"; toString then
     * returns null.
     */
    String RGBvalue = null;

    /**
     * @param value
     *            A value like <b>#FFF </b> or <b>#FFFFFF </b>
     * @exception XSLException
     *                if the color specification is invalid
     *  
     */
    public Color(String value) throws XSLException {

        // A leading "#" indicates a HEX-colorspace color
        if (value.startsWith("#")) {
            // normalize the color we got - 3 chars -> 6 chars
            RGBvalue = Color.getNormalizedHexColor(value, null);

            if (RGBvalue == null)
                throw new XSLException("Invalid color specification.");
        }
    }

    /**
     * Creates a color from three elements from three expressions. Used to parse
     * RGB stuff
     * 
     * @throws XSLException
     *             parameters unacceptable
     * @param color1
     *            The value for the red track. Valid entities are: percentage
     *            values, numerical values.
     * @param color2
     *            The value for the green track. Valid values are: percentage
     *            values, numerical values
     * @param color3
     *            The value for the blue track. Valid values are: percentage
     *            values, numerical values.
     */
    public Color(Value color1, Value color2, Value color3) throws XSLException {
        int red=0;
        int green=0;
        int blue=0;

        // Each channel accepts a Percentage within 0..100 or a Numeric. Anything else throws
        // XSLException.
        if (color1 instanceof Percentage) {
            double val = ((Percentage) color1).getValue();
            if (val < 0 || val > 100)
                throw new XSLException("Invalid %-value \"" + color1
                        + "\" for red in rgb specification.");
            else
                red = (int) (val * 255.0);
        } else if (color1 instanceof Numeric) {
            double val = ((Numeric) color1).getValue();
            // The cast truncates: 12.9 becomes 12. Each channel must end up within 0..255, or
            // translateRGBColorToHex throws.
            red = (int) val;
        } else
            throw new XSLException("Invalid value \"" + color1
                    + "\" for red in rgb specification.");

        if (color2 instanceof Percentage) {
            double val = ((Percentage) color2).getValue();
            if (val < 0 || val > 100)
                throw new XSLException("Invalid %-value \"" + color2
                        + "\" for green in rgb specification.");
            else
                green = (int) (val * 255.0);
        } else if (color2 instanceof Numeric) {
            double val = ((Numeric) color2).getValue();
            green = (int) val;
        } else
            throw new XSLException("Invalid value \"" + color2
                    + "\" for green in rgb specification.");

        if (color3 instanceof Percentage) {
            double val = ((Percentage) color3).getValue();
            if (val < 0 || val > 100)
                throw new XSLException("Invalid %-value \"" + color3
                        + "\" for blue rgb specification.");
            else
                blue = (int) (val * 255.0);
        } else if (color3 instanceof Numeric) {
            double val = ((Numeric) color3).getValue();
            blue = (int) val;
        } else
            throw new XSLException("Invalid value \"" + color3
                    + "\" for blue in rgb specification.");

        // The channels go through the rgb(...) string form so they share its range check. For
        // example, 10, 20 and 255 give "#0a14ff".
        RGBvalue = translateRGBColorToHex("rgb(" + red + "," + green + ","
                + blue + ")", null);
    }

    /**
     * Not all values may be negated
     * 
     * @return null, no value may be negated !
     */
    public Value negate() {
        // Callers always get null, because a color cannot be negated.
        return null;
    }

    /**
     * Gets an internal representation as String.
     * 
     * @return the hex representation of the color
     */
    public String toString() {
        return RGBvalue;
    }

    /**
     * Normalizes a hex color. Valid colors are: #RGB or #RRGGBB
     * 
     * @param hexColor
     *            Color to normalize.
     * @param whenInvalid
     *            value used when the color is invalid
     * @return the normalized color, prefixed with "#".
     */
    public static String getNormalizedHexColor(final String hexColor,
            final String whenInvalid) {
        String sColor = hexColor;
        String rc = whenInvalid;
        boolean isValidHexColor = true; // assume valid

        // Only "#" followed by 3 or 6 characters is checked. Upper- and lower-case hex digits are
        // both accepted, and their case is kept.
        if ((sColor.length() == 4 || sColor.length() == 7)
                && sColor.startsWith("#")) {
            // check for valid chars
            sColor = sColor.substring(1);
            for (int i = 0; i < sColor.length(); i++) {
                char c = sColor.charAt(i);
                switch (c) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case 'A':
                case 'a':
                case 'B':
                case 'b':
                case 'C':
                case 'c':
                case 'D':
                case 'd':
                case 'E':
                case 'e':
                case 'F':
                case 'f':
                    break;

                default:
                    // found an invalid char. Set the result to false
                    isValidHexColor = false;
                }
            }
            if (isValidHexColor) {
                // replace chars.
                if (sColor.length() == 3) {
                    // Three digits expand by doubling each one: "#abc" gives "#aabbcc".
                    rc = "" + sColor.charAt(0) + sColor.charAt(0) + sColor.charAt(1)
                            + sColor.charAt(1) + sColor.charAt(2) + sColor.charAt(2);
                } else
                    rc = sColor;
            }
        } else {
            rc = whenInvalid;
        }
        if (rc == null)
            return null;
        return "#" + rc;
    }

    /**
     * Translates an integer to hex representation.
     * 
     * @param sInteger
     *            The string containing a decimal number
     * @return A value from 0x00 ... 0xFF
     */
    public static String getHexFromString(String sInteger) throws XSLException {
        String rc = null;
        String sRc = null;
        int iInteger = 0;
        try {
            // Non-numbers make parseInt throw. That exception, like the XSLException for
            // negatives, lands in the catch and is rethrown as XSLException with the same message.
            iInteger = Integer.parseInt(sInteger);
            // Values above 255 take the -1 marker and throw below, so only 0..255 returns.
            if (iInteger > 255)
                iInteger = -1;
            else if (iInteger < 0) {
                iInteger = -1;
                throw new XSLException("invalid parameter \"" + sInteger + "\"");
            }
        } catch (Exception e) {
            iInteger = -1;
            throw new XSLException("invalid parameter \"" + sInteger + "\"");
        }

        if (iInteger != -1) {
            // a valid int
            sRc = Integer.toHexString(iInteger);
            if (sRc.length() == 1)
                sRc = "0" + sRc; // pad with 0
            rc = sRc;
        } else {
            sRc = null;
            throw new XSLException("invalid parameter \"" + sInteger + "\"");
        }
        return rc;
    }

    /**
     * Translates a RGB color string to hex
     * 
     * @param rgb
     *            The RGB string like rgb([red],[green],[blue])
     * @param defaultColor
     *            color when conversion was not possible
     * @return The hex-version of the color or the default color
     */
    public static String translateRGBColorToHex(String rgb,
            String defaultColor)
              throws XSLException
    {
  	   // Input not starting with "rgb(" returns defaultColor.
  	   String rc = defaultColor;
	   String red,green,blue;
	  
	   // The RGB string looks like: rgb([red],[green],[blue])
	   if(rgb.startsWith("rgb("))
	   {
		  // get red, green and blue and convert them to hex
		  rgb = rgb.substring(4,rgb.length()-1);
		  // The input must be exactly "rgb(r,g,b)". The last character is dropped as the closing
		  // bracket, and spaces are not trimmed, so "rgb(1, 2, 3)" throws XSLException via
		  // parseInt. Fewer than two commas makes substring throw StringIndexOutOfBoundsException.
		  red = getHexFromString(rgb.substring(0,rgb.indexOf(',')));
		  rgb = rgb.substring(rgb.indexOf(',')+1);
		  green = getHexFromString(rgb.substring(0,rgb.indexOf(',')));
		  blue = getHexFromString(rgb.substring(rgb.indexOf(',')+1));
		  
		  if(red == null || green == null || blue == null)
		  {
			 rc = defaultColor;
		  }
		  else
		  {
			 rc = "#" + red + green + blue;
		  }
	   }
	   else
	   {
		  rc = defaultColor;
	   }
	   return rc;
    }

}
