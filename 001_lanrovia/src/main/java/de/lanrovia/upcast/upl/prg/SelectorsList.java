/*
 * Evaluates a list of Selectors groups as a short-circuit OR, optionally guarded by a precondition
 * that is itself a SelectorsList. Together with Selectors this forms an OR of AND groups. If the
 * precondition is false, its value is returned and no group is tried.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;

import java.util.Enumeration;
import java.util.Vector;

public class SelectorsList extends Prg
{

  private Vector selectorsList = null;
  /**
   * Package-private and fixed at construction; null means there is no guard.
   */
  SelectorsList precondition = null;

  public SelectorsList(SelectorsList precondition)
  {
    super(null);
    selectorsList = new Vector();
    this.precondition = precondition;
  }

  public SelectorsList addSelectors(Selectors selectors)
  {
    if (selectors != null)
      selectorsList.add(selectors);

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

    if (precondition != null)
    {
      // The precondition is checked before any group runs, and its false value is returned as it
      // is, so callers cannot tell it apart from a failed group.
      retval = precondition.eval(context);
      if (retval.getEffectiveBooleanValue() == false)
        return retval;
    }

    for (Enumeration e = selectorsList.elements(); e.hasMoreElements();)
    {
      Selectors selectors = (Selectors) e.nextElement();
      retval = selectors.eval(context);
      // Returns the value of the last group tried. Groups yielding false, true, false stop at the
      // second group and return true. If every group is false, the last false is returned. With no
      // groups and no precondition, the result is null.
      if (retval.getEffectiveBooleanValue() == true)
        break;
    }
    return retval;
  }

  public String getDebugString()
  {
    Enumeration e = null;
    boolean firstEntry = true;

    String retval = "SelectorsList(";

    if (precondition != null)
      retval += "PRECONDITION(" + precondition.getDebugString() + ")";

    for (e = selectorsList.elements(); e.hasMoreElements();)
    {
      if (firstEntry)
        firstEntry = false;
      else
        retval += ",";
      retval += ((Selectors) e.nextElement()).getDebugString();
    }

    return retval + ")";
  }
}
