package de.lanrovia.upcast.upl.compile;

import de.lanrovia.upcast.upl.ast.ArgumentList;
import de.lanrovia.upcast.upl.ast.UPLExecutionException;
import de.lanrovia.upcast.upl.ast.ValueStatement;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLNull;
import de.lanrovia.upcast.upl.val.UPLNumeric;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;

import java.util.ArrayList;

/**
 * The ValueConverter is needed to construct a connection between UPL variables and other APIs using
 * UPL-variable values or storing data in UPL variables.
 */
public class ValueConverter {

  /**
   * Fetches UPL-typed data from a native UPL var and converts it to one of the following
   * Java-objects: <br>
   * 
   * <ul>
   * <li>java.lang.Double &rarr; for numeric values without power, otherwise java.lang.String
   * <li>java.lang.Boolean &rarr; for boolean values
   * <li>java.util.List &rarr; for lists
   * <li>null &rarr; for value types 0, 1 and 3
   * <li>java.lang.String &rarr; for all other values
   * </ul>
   */
  public static Object toJavaValue(UPLValue o) {
    // o must not be null. The codes are matched exactly as the casts below require.
    switch (o.getType()) {

    case 7:
      return ((UPLBool) o).getEffectiveBooleanValue() ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE;

    case 9:
      return ((UPLList) o).getAsArrayList();

    case 6:
      // A value with a nonzero power is returned as its string form so that the power is not lost.
      if (((UPLNumeric) o).getPow() == 0)
        return new Double(((UPLNumeric) o).getValue());
      else
        return ((UPLNumeric) o).getAsString();

    case 0:
    case 1:
    case 3:
      return null;

    default:
      return o.getAsString();
    }
  }

  /**
   * The method sanitizes any input in terms of the UPL Interface definition, e.g. it converts all
   * valid UPLValues and its instances to valid input according to the UPL model.
   * <ul>
   * <li>For every UPLValue, the sanitized output is the unwrapped Java value
   * <li>For a String, Boolean, List, Double, Integer, Float, Dimension2D, Point2D and Rectangle2D
   * the input is returned unaltered
   * <li>Everything else is converted to a string by simply calling its toString() method
   * </ul>
   */
  public static Object sanitize(Object o) {

    // Only the listed types pass through. Long, Short or BigDecimal, for example, come back as
    // their toString() text, and list elements are not sanitized.
    if (o == null)
      return null;

    else if (o instanceof UPLValue)
      return toJavaValue((UPLValue) o);

      // accept: String, Boolean, List, Double, Integer, Float, Dimension2D, Point2D, Rectangle2D
    else if (o instanceof String || o instanceof java.lang.Boolean || o instanceof java.util.List
        || o instanceof java.lang.Double || o instanceof java.lang.Integer || o instanceof java.lang.Float
        || o instanceof java.awt.geom.Dimension2D || o instanceof java.awt.geom.Point2D

        || o instanceof java.awt.geom.Rectangle2D)

      return o;
    else
      return o.toString();
  }

  /**
   * As the UPL model defines for the very basic input types there are equivalents in Java, the
   * conversion only must deal with more complex types.
   * 
   * <b>Warning:</b> Unknown value types will be converted to a String, which might lead to a
   * result which is not intended by the user! <br>
   * <b>Warning:</b> If the conversion can not be accomplished due to a UPL-specific issue, the
   * method returns null! Be aware of this.
   */
  public static UPLValue fromJavaValue(Object o) {

    // Every numeric input is stored with power 0, so Integer 3 becomes 3.0 and toJavaValue returns
    // it as Double 3.0, not Integer. Long is not handled here and ends up as a string.
    if (o == null)
      return new UPLNull("converted from Java 'null'");

    else if (o instanceof String)
      return new UPLString(o.toString());

    else if (o instanceof java.lang.Integer)
      return new UPLNumeric(((Integer) o).doubleValue(), 0);

    else if (o instanceof java.lang.Float)
      return new UPLNumeric(((Float) o).doubleValue(), 0);

    else if (o instanceof java.lang.Double)
      return new UPLNumeric(((Double) o).doubleValue(), 0);

    else if (o instanceof java.lang.Boolean)
      return new UPLBool((java.lang.Boolean) o);

    else if (o instanceof java.util.List) {

      java.util.List input = (java.util.List) o;
      java.util.List l = new java.util.ArrayList();
      for (int i = 0; i < input.size(); i++) {
        // Elements are converted recursively, and a null element becomes a UPLNull.
        l.add(fromJavaValue(input.get(i)));
      }

      ArgumentList al = new ArgumentList();
      for (int i = 0; i < l.size(); i++) {
        UPLValue v = (UPLValue) l.get(i);
        al.addArgument(new ValueStatement(v));
      }

      UPLValue result = new UPLList(al);
      try {
        // Evaluated with a null context. If evaluation fails, the whole conversion returns null
        // instead of a partial list.
        result.eval(null);
      } catch (UPLExecutionException e) {
        result = null;
      }

      return result;

    }
    else if (o instanceof java.awt.geom.Dimension2D) {
      // Geometry values become plain numeric lists and do not come back as their AWT types. A
      // Rectangle2D at (1,2) with size 3x4 becomes [1.0, 2.0, 3.0, 4.0].
      java.awt.geom.Dimension2D input = (java.awt.geom.Dimension2D) o;
      java.util.List m = new ArrayList();
      m.add(new Double(input.getWidth()));
      m.add(new Double(input.getHeight()));
      return fromJavaValue(m);
    }

    else if (o instanceof java.awt.geom.Point2D) {
      java.awt.geom.Point2D input = (java.awt.geom.Point2D) o;
      java.util.List m = new ArrayList();
      m.add(new Double(input.getX()));
      m.add(new Double(input.getY()));
      return fromJavaValue(m);
    }

    else if (o instanceof java.awt.geom.Rectangle2D) {
      java.awt.geom.Rectangle2D input = (java.awt.geom.Rectangle2D) o;
      java.util.List m = new ArrayList();
      m.add(new Double(input.getX()));
      m.add(new Double(input.getY()));
      m.add(new Double(input.getWidth()));
      m.add(new Double(input.getHeight()));
      return fromJavaValue(m);
    }
    else
      return new UPLString(o.toString());
  }

}
