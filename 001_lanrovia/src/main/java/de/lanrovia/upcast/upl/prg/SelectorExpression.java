/*
 * Wraps a Prg in the selector-expression role. It takes its start symbol from the wrapped program
 * and delegates evaluation and debug output to it, adding only a breakpoint check in eval.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;

/*******************************************************************************
 *
 * SelectorExpression
 * 
 ******************************************************************************/

public class SelectorExpression extends Prg
{

  private Prg prg = null;

  public SelectorExpression(Prg prg)
  {
    // The prg argument must be non-null because its start symbol is read here. A later setPrg
    // swaps the program but keeps this start symbol.
    super(prg.getStartSymbol());
    this.prg = prg;
  }

  public void setPrg(Prg prg)
  {
    this.prg = prg;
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

    retval = prg.eval(context);

    return retval;
  }

  public String getDebugString()
  {
    return "SelectorExpression(" + prg.getDebugString() + ")";
  }
}
