/*
 * Static operations behind the calculator's arithmetic and built-in functions. add, sub and mod
 * first normalise both operands through convertForAddSubMod, then require two Numerics of equal
 * power or two Percentages. times and div take the operands as given and combine powers, letting a
 * Percentage scale a Numeric. function dispatches built-ins by name, and enumtoken resolves
 * tokens. Both read the shared context returned by Calculator.getContext, so that context must be
 * set before they run.
 */
package de.lanrovia.xsl.calculator;

import de.lanrovia.util.UnitConverter;
import de.lanrovia.xsl.AttributeStack;
import de.lanrovia.xsl.AttributeTable;
import de.lanrovia.xsl.Color;
import de.lanrovia.xsl.Literal;
import de.lanrovia.xsl.Numeric;
import de.lanrovia.xsl.Percentage;
import de.lanrovia.xsl.Relative;
import de.lanrovia.xsl.Value;
import de.lanrovia.xsl.XSLException;

import java.util.Vector;

/**
 * This class contains static methods to do the calculations.
 * @see Calculator
 **/

public class Doer {

  /**
   * Keeps only the simple class name for error messages, e.g. "de.lanrovia.xsl.Numeric" gives
   * "Numeric"; with no dot, lastIndexOf gives -1 and the whole name is kept.
   */
  static public String getClassName (Object obj) {

    Object resc = null;
    String res = null;

    res = obj.getClass ().getName ();
    res = res.substring (res.lastIndexOf (".") + 1); // Strip package information

    return res;

  }

  /**
   * Normalises an operand for add, sub and mod: Percentage and Relative go through their
   * convertToAbsolute, and a Numeric is returned as is. Any other Value, such as a Literal or
   * Color, yields null, which sends the caller into its "Incompatible sorts" branch.
   */
  public static Value convertForAddSubMod (Value v) throws XSLException {

    Object res = null;

    if (v instanceof Percentage) {

      res = ((Percentage) v).convertToAbsolute ();

    }
    else if (v instanceof Relative) {

      res = ((Relative) v).convertToAbsolute ();

    }
    else if (v instanceof Numeric) {

      res = (Numeric) v;

    }
    else {

      res = null;

    }

    return (Value) res;

  }

  /**
   * Adds two operands after normalisation. For example, 2 (pow 1) + 3 (pow 1) gives 5 (pow 1),
   * while 2 (pow 1) + 3 (pow 2) throws. Error messages show the original operands and, in
   * brackets, their converted forms.
   */
  static public Value add (Value first, Value second) throws XSLException {

    Object res = null;
    Object firstc = null;
    Object secondc = null;

    firstc  = convertForAddSubMod (first);
    secondc = convertForAddSubMod (second);

    if (firstc instanceof Numeric && secondc instanceof Numeric) {

      // Values of different powers cannot be summed, so the check comes before the sum is formed.
      if (((Numeric) firstc).getPow () != ((Numeric) secondc).getPow ()) throw new XSLException ("Unequal powers in \"" + first.toString () + " + " + second.toString () + "\"    [" + firstc.toString () + " + " + secondc.toString () + "]");

      res = new Numeric ( (((Numeric) firstc).getValue () + ((Numeric) secondc).getValue ()), ((Numeric) firstc).getPow () );

    }
    else if (firstc instanceof Percentage && secondc instanceof Percentage) {

      res = new Percentage ( ((Percentage) firstc).getValue () + ((Percentage) secondc).getValue () );

    }
    else {

      String overstr = "Incompatible sorts \"" + getClassName (first) + "\" and \"" + getClassName (second) + "\" in \"" + first.toString () + " + " + second.toString () + "\"";
      // The bracketed converted form is appended only when both conversions succeeded, because
      // calling toString on a null conversion would throw NullPointerException and hide the real
      // error.
      if (firstc != null && secondc != null) overstr += "    [" + firstc.toString () + " + " + secondc.toString () + "]";
      throw new XSLException (overstr);

    }

    return (Value) res;

  }

  /**
   * Same flow as add, but subtracts second from first; the result keeps the shared power, e.g. 5
   * (pow 1) - 2 (pow 1) gives 3 (pow 1).
   */
  static public Value sub (Value first, Value second) throws XSLException {

    Object res = null;
    Object firstc = null;
    Object secondc = null;

    firstc  = convertForAddSubMod (first);
    secondc = convertForAddSubMod (second);

    if (firstc instanceof Numeric && secondc instanceof Numeric) {

      if (((Numeric) firstc).getPow () != ((Numeric) secondc).getPow ()) throw new XSLException ("Unequal powers in \"" + first.toString () + " - " + second.toString () + "\"    [" + firstc.toString () + " - " + secondc.toString () + "]");

      res = new Numeric ( (((Numeric) firstc).getValue () - ((Numeric) secondc).getValue ()), ((Numeric) firstc).getPow () );

    }
    else if (firstc instanceof Percentage && secondc instanceof Percentage) {

      res = new Percentage ( ((Percentage) firstc).getValue () - ((Percentage) secondc).getValue () );

    }
    else {

      String overstr = "Incompatible sorts \"" + getClassName (first) + "\" and \"" + getClassName (second) + "\" in \"" + first.toString () + " - " + second.toString () + "\"";
        if (firstc != null && secondc != null) overstr += "    [" + firstc.toString () + " - " + secondc.toString () + "]";
        throw new XSLException (overstr);

    }

    return (Value) res;

  }

  /**
   * Remainder with the same normalisation and power rules as add. Java's % takes the sign of the
   * dividend, so -7 mod 3 gives -1, not 2.
   */
  static public Value mod (Value first, Value second) throws XSLException {

    Object res = null;
    Object firstc = null;
    Object secondc = null;

    firstc  = convertForAddSubMod (first);
    secondc = convertForAddSubMod (second);

    if (firstc instanceof Numeric && secondc instanceof Numeric) {

      if (((Numeric) firstc).getPow () != ((Numeric) secondc).getPow ()) throw new XSLException ("Unequal powers in \"" + first.toString () + " mod " + second.toString () + "\"    [" + firstc.toString () + " mod " + secondc.toString () + "]");

      // The remainder keeps the operands' power, e.g. 7 (pow 1) mod 3
      // (pow 1) gives 1 (pow 1).
      res = new Numeric ( (((Numeric) firstc).getValue () % ((Numeric) secondc).getValue ()), ((Numeric) firstc).getPow () );

    }
    else if (firstc instanceof Percentage && secondc instanceof Percentage) {

      // Two Percentages give a Percentage holding the remainder of their raw values.
      res = new Percentage ( ((Percentage) firstc).getValue () % ((Percentage) secondc).getValue () );

    }
    else {

      String overstr = "Incompatible sorts \"" + getClassName (first) + "\" and \"" + getClassName (second) + "\" in \"" + first.toString () + " mod " + second.toString () + "\"";
        if (firstc != null && secondc != null) overstr += "    [" + firstc.toString () + " mod " + secondc.toString () + "]";
        throw new XSLException (overstr);

    }

    return (Value) res;

  }

  /**
   * Multiplies without normalisation, so a Relative operand is rejected here even though add
   * accepts it. Powers add, e.g. 2 (pow 1) * 3 (pow 1) gives 6 (pow 2). A mixed Percentage/Numeric
   * product multiplies the raw Percentage value and keeps the Numeric's power.
   */
  static public Value times (Value first, Value second) throws XSLCalculatorException {

    Object res = null;

    if (first instanceof Numeric && second instanceof Numeric) {

      res = new Numeric ();
      ((Numeric) res).setValue ( ((Numeric) first).getValue () * ((Numeric) second).getValue () );
      ((Numeric) res).setPow ( ((Numeric) first).getPow () + ((Numeric) second).getPow () );

    }
    else if (first instanceof Percentage && second instanceof Percentage) {

      res = new Percentage ( ((Percentage) first).getValue () * ((Percentage) second).getValue () );

    }
    else if (first instanceof Percentage && second instanceof Numeric) {

      res = new Numeric ();
      ((Numeric) res).setValue ( ((Percentage) first).getValue () * ((Numeric) second).getValue () );
      ((Numeric) res).setPow ( ((Numeric) second).getPow () );

    }
    else if (first instanceof Numeric && second instanceof Percentage) {

      res = new Numeric ();
      ((Numeric) res).setValue ( ((Numeric) first).getValue () * ((Percentage) second).getValue () );
      ((Numeric) res).setPow ( ((Numeric) first).getPow () );

    }
    else {

      // Unlike add, sub and mod, this failure is an XSLCalculatorException, so callers of times
      // and div must handle that type as well.
      throw new XSLCalculatorException ("Incompatible sorts \"" + getClassName (first) + "\" and \"" + getClassName (second) + "\" in \"" + first.toString () + " * " + second.toString () + "\"");

    }

    return (Value) res;

  }

  /**
   * Divides without normalisation; powers subtract, e.g. 6 (pow 2) div 3 (pow 1) gives 2 (pow 1).
   * Numeric div Percentage keeps the numerator's power.
   */
  static public Value div (Value first, Value second) throws XSLCalculatorException {

    Object res = null;

    if (first instanceof Numeric && second instanceof Numeric) {

      res = new Numeric ();
      ((Numeric) res).setValue ( ((Numeric) first).getValue () / ((Numeric) second).getValue () );
      ((Numeric) res).setPow ( ((Numeric) first).getPow () - ((Numeric) second).getPow () );

    }
    else if (first instanceof Percentage && second instanceof Percentage) {

      res = new Percentage ( ((Percentage) first).getValue () / ((Percentage) second).getValue () );

    }
    else if (first instanceof Percentage && second instanceof Numeric) {

      // The result takes the divisor's power negated.
      res = new Numeric ();
      ((Numeric) res).setValue ( ((Percentage) first).getValue () / ((Numeric) second).getValue () );
      ((Numeric) res).setPow ( - ((Numeric) second).getPow () );

    }
    else if (first instanceof Numeric && second instanceof Percentage) {

      // The Percentage divisor only scales the value, so the Numeric's power carries over
      // unchanged.
      res = new Numeric ();
      ((Numeric) res).setValue ( ((Numeric) first).getValue () / ((Percentage) second).getValue () );
      ((Numeric) res).setPow ( ((Numeric) first).getPow () );

    }
    else {

      throw new XSLCalculatorException ("Incompatible sorts \"" + getClassName (first) + "\" and \"" + getClassName (second) + "\" in \"" + first.toString () + " div " + second.toString () + "\"");

    }

    return (Value) res;

  }

  /**
   * Evaluates a built-in function, matching the name exactly and case-sensitively. Each branch
   * checks the argument count before casting, and an unknown name throws. Most branches turn a
   * failed cast into an XSLException.
   */
  static public Value function (String name, Vector args) throws XSLException {

    Object res = null;

    if (name.equals ("ILref")) {

      if (args.size () != 1) throw new XSLException ("ILref: wrong number of arguments");

      Object t1 = null; // Argument 1
      try {

        t1 = ((Literal) args.get (0));

      }
      catch (ClassCastException cce) {

        throw new XSLException ("ILref : invalid argument type");

      }

      // The first argument's text names an attribute stack in the context's attribute table. If
      // the table or the stack is missing, res stays null and the call returns null rather than
      // failing.
      AttributeTable t = Calculator.getContext ().getAttributeTable ();
      if (t != null) {

        AttributeStack as = t.getAttributeStack (((Literal) t1).toString ());
        if (as != null) {

          res = as.getComputedValue (1);

        }

      }

    }
    else if (name.equals ("ilconvert")) {

      // Takes a Numeric, a Literal naming a unit, and a Numeric value, and produces the converted
      // value as a Literal string.
      if (args.size () != 3) throw new XSLException ("ilconvert: wrong number of arguments");

      Object t1 = null; // Argument 1
      Object t2 = null; // Argument 2
      Object t3 = null; // Argument 3

      try {

        t1 = ((Numeric) args.get (0));
        t2 = ((Literal) args.get (1));
        t3 = ((Numeric) args.get (2));

      }
      catch (ClassCastException cce) {

        // On a wrong argument type the third argument is returned unchanged instead of raising an
        // error. Because res is then non-null, the conversion below is skipped.
        res = (Value) args.get (2);

      }

      if (res == null) {

        UnitConverter uc = new UnitConverter ();
        // Converts the third argument's value into the unit named by the second, passing the
        // constant 5 and the first argument truncated to int (2.9 becomes 2).
        String resstr = uc.convertString ( ((Numeric) t3).getValue (), 5, UnitConverter.getUnit ( ((Literal) t2).toString () ), (int) ((Numeric) t1).getValue () );

        res = new Literal (resstr);

      }

    }
    else if (name.equals ("floor")) {

      if (args.size () != 1) throw new XSLException ("floor: wrong number of arguments");

      Object t1 = null; // Argument 1
      try {

        t1 = ((Numeric) args.get (0));

      }
      catch (ClassCastException cce) {

        throw new XSLException ("floor : invalid argument type");

      }

      // floor, ceiling, round and abs accept only dimensionless numbers (pow 0), so their results
      // always have pow 0.
      if (((Numeric) t1).getPow () != 0) throw new XSLException ("floor : pow != 0");

      Numeric n = new Numeric ();
      n.setValue (Math.floor ( ((Numeric) t1).getValue () ));
      n.setPow ( ((Numeric) t1).getPow () );
      res = n;

    }
    else if (name.equals ("ceiling")) {

      if (args.size () != 1) throw new XSLException ("ceiling: wrong number of arguments");

      Object t1 = null; // Argument 1
      try {

        t1 = ((Numeric) args.get (0));

      }
      catch (ClassCastException cce) {

        throw new XSLException ("ceiling : invalid argument type");

      }

      // Same dimensionless rule as floor; Math.ceil turns -1.5 into -1.0.
      if (((Numeric) t1).getPow () != 0) throw new XSLException ("ceiling : pow != 0");

      Numeric n = new Numeric ();
      n.setValue (Math.ceil ( ((Numeric) t1).getValue () ));
      n.setPow ( ((Numeric) t1).getPow () );
      res = n;

    }
    else if (name.equals ("round")) {

      if (args.size () != 1) throw new XSLException ("round: wrong number of arguments");

      Object t1 = null; // Argument 1
      try {

        t1 = ((Numeric) args.get (0));

      }
      catch (ClassCastException cce) {

        throw new XSLException ("round : invalid argument type");

      }

      if (((Numeric) t1).getPow () != 0) throw new XSLException ("round : pow != 0");

      Numeric n = new Numeric ();
      // Math.rint rounds halves to the even neighbour, so 2.5 gives 2.0 and 3.5 gives 4.0, and
      // -2.5 gives -2.0.
      n.setValue (Math.rint ( ((Numeric) t1).getValue () ));
      n.setPow ( ((Numeric) t1).getPow () );
      res = n;

    }
    else if (name.equals ("abs")) {

      if (args.size () != 1) throw new XSLException ("abs: wrong number of arguments");

      Object t1 = null; // Argument 1
      try {

        t1 = ((Numeric) args.get (0));

      }
      catch (ClassCastException cce) {

        throw new XSLException ("abs : invalid argument type");

      }

      // Same dimensionless rule as floor; Math.abs turns -4 into 4.
      if (((Numeric) t1).getPow () != 0) throw new XSLException ("abs : pow != 0");

      Numeric n = new Numeric ();
      n.setValue (Math.abs ( ((Numeric) t1).getValue () ));
      n.setPow ( ((Numeric) t1).getPow () );
      res = n;

    }
    else if (name.equals ("min")) {

      // Both arguments must be Numerics of equal power. The result power comes from the second
      // argument, which the check makes equal to the first.
      if (args.size () != 2) throw new XSLException ("min: wrong number of arguments");

      Object t1 = null; // Argument 1
      Object t2 = null; // Argument 2

      try {

        t1 = ((Numeric) args.get (0));
        t2 = ((Numeric) args.get (1));

      }
      catch (ClassCastException cce) {

        throw new XSLException ("min : invalid argument type");

      }

      if (((Numeric) t2).getPow () != ((Numeric) t1).getPow ()) throw new XSLException ("min : both arguments must have the same unit power.");

      Numeric n = new Numeric ();
      n.setValue (Math.min ( ((Numeric) t1).getValue () , ((Numeric) t2).getValue ()));
      n.setPow ( ((Numeric) t2).getPow () );
      res = n;

    }
    else if (name.equals ("max")) {

      // Mirrors min with Math.max; for example, max of 3 (pow 1) and 5 (pow 1) gives 5 (pow 1).
      if (args.size () != 2) throw new XSLException ("max: wrong number of arguments");

      Object t1 = null; // Argument 1
      Object t2 = null; // Argument 2

      try {

        t1 = (Numeric) args.get (0);
        t2 = (Numeric) args.get (1);

      }
      catch (ClassCastException cce) {

        throw new XSLException ("max : invalid argument type");

      }

      if (((Numeric) t2).getPow () != ((Numeric) t1).getPow ()) throw new XSLException ("max : both arguments must have the same unit power.");

      Numeric n = new Numeric ();
      n.setValue (Math.max ( ((Numeric) t1).getValue () , ((Numeric) t2).getValue () ));
      n.setPow ( ((Numeric) t2).getPow () );
      res = n;

    }
    else if (name.equals ("rgb"))
    {

      // Takes three values of any Value type with no type check. An element that is not a Value
      // throws an uncaught ClassCastException.
      if (args.size () != 3) throw new XSLException ("rgb: wrong number of arguments");

      Object t1 = null; // Argument 1  (r)
      Object t2 = null; // Argument 2  (g)
      Object t3 = null; // Argument 3  (b)

      // All value types are allowed
      t1 = (Value) args.get (0);
      t2 = (Value) args.get (1);
      t3 = (Value) args.get (2);

      // The Color constructor receives the arguments in reverse order: third, second, then first.
      Color col = new Color ( (Value) t3, (Value) t2, (Value) t1 );
      res = col;

    }
    else {

      // Reached for any name not matched above.
      throw new XSLException ("unknown method " + name);

    }

    return (Value) res;

  }

  /**
   * Resolves an enumeration token through the shared context; a match is returned as found.
   */
  static public Value enumtoken (String value) {

    Object res = null;

    // Dereference value by look up
    res = Calculator.getContext ().getValueForEnumtoken (value);
    if (res != null) {

      ((Value) res).toString ();

    }
    else {

      // With no match, the token's own text is returned as a Literal, so enumtoken never returns
      // null when the lookup yields nothing.
      res = new Literal (value);

    }

    return (Value) res;

  }

}
