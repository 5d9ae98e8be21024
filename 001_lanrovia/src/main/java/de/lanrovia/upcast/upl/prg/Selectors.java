/*
 * Holds an ordered group of Selector objects and evaluates them as a short-circuit AND. The
 * selectors run in insertion order and evaluation stops at the first whose effective boolean value
 * is false. SelectorsList tries such groups as alternatives.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;

import java.util.Enumeration;
import java.util.Vector;

public class Selectors extends Prg
{

  private Vector selectors = null;

  public Selectors()
  {
    super(null);
    selectors = new Vector();
  }

  public Selectors addSelector(Selector selector)
  {
    // Null selectors are ignored, and the method returns this so calls can be chained while
    // building the group.
    if (selector != null)
      selectors.add(selector);

    return this;
  }

  protected UPLValue evalBody(Context context) throws UPLEvalException
  {
    return evalInternal(context);
  }

  public UPLValue eval(Context context) throws UPLEvalException
  {
    UPLValue retval = null;
    obeyBreakpoint(context);
    retval = evalInternal(context);
    return retval;
  }

  protected UPLValue evalInternal(Context context) throws UPLEvalException
  {
    UPLValue retval = null;

    for (Enumeration e = selectors.elements(); e.hasMoreElements();)
    {
      Selector selector = (Selector) e.nextElement();
      retval = selector.eval(context);
      // The result is the value of the last selector evaluated. For example, values true, false,
      // true stop at the second selector and return its false. An empty group returns null instead
      // of a boolean.
      if (retval.getEffectiveBooleanValue() == false)
        break;
    }
    return retval;
  }

  public String getDebugString()
  {
    Enumeration e = null;

    String retval = "Selectors(";
    for (e = selectors.elements(); e.hasMoreElements();)
      retval += ((Selector) e.nextElement()).getDebugString();

    return retval + ")";
  }
}
