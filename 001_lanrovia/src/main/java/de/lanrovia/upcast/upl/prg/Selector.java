/*
 * A selector that evaluates its SelectorExpression and passes the result on. Any evaluation
 * failure other than a terminate is logged and becomes a false value, so one failing selector
 * makes its group fail instead of aborting the run. Selectors calls eval on each of its selectors
 * in order.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLValue;

public class Selector extends Prg
{

  /**
   * Stays null until setSelectorExpression is called, and evalInternal and getDebugString
   * dereference it, so the setter must run before evaluation or dumping.
   */
  private SelectorExpression selectorExpression = null;

  public Selector(UPLSymbol startSymbol)
  {
    super(startSymbol);

  }

  public void setSelectorExpression(SelectorExpression selectorExpression)
  {
    this.selectorExpression = selectorExpression;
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

    try
    {
      retval = selectorExpression.eval(context);
    }
    catch (UPLTerminateException e)
    {
      // forward terminate exception to top
      throw e;
    }
    catch (UPLEvalException e)
    {
      // Logs the failure at this selector's start position with the expression text and the error
      // message, then yields false so the enclosing Selectors stops as on a non-match.
      context.getComponent().getLogger().message(-188, getStartSymbol().getPosition(), selectorExpression.toString(),
          e.getMessage());
      // supress UPLEvalException
      retval = new UPLBool(false);
    }
    return retval;
  }

  public String getDebugString()
  {
    return "Selector(" + selectorExpression.getDebugString() + ")";
  }
}
