package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLValue;

/** Class InstanceofExpr
 */
public class InstanceofExpr extends Prg
{
  private UPLSymbol opSymbol = null;
  private Prg left = null;
  /**
   * Type code as understood by UPLValue.getTypeName and getInstanceofDistance.
   */
  private int type = 1;

  /** Constructor */
  public InstanceofExpr(UPLSymbol s, Prg p, int type)
  {
    // Positions and breakpoints refer to the operand's start. The operator symbol is only stored.
    super(p.getStartSymbol());
    this.opSymbol = s; // Op symbol is ignored ...
    this.left = p;
    this.type = type;
  }

  /** (non-Javadoc)
   * @see de.lanrovia.upcast.upl.prg.Prg#eval(de.lanrovia.upcast.upl.util.Context)
   */
  public UPLValue eval(Context context) throws UPLEvalException
  {
    UPLValue result = null;
    // First check if we reached a breakpoint
    obeyBreakpoint(context);
    result = evalInternal(context);
    return result;
  }

  /** The internal evaluation method can be used to do the effective work of
   * evaluation and is not suited to be called directly.
   */
  protected UPLValue evalInternal(Context context) throws UPLEvalException
  {
    UPLValue leftVal = null;
    // Evaluate left part first
    leftVal = this.left.eval(context);
    // A distance of 0 or more means the value is of that type or derives from it. Any negative
    // distance yields false.
    return new UPLBool(UPLValue.getInstanceofDistance(leftVal, this.type) >= 0);
  }

  /** (non-Javadoc)
   * @see de.lanrovia.upcast.upl.prg.Prg#getDebugString()
   */
  public String getDebugString()
  {
    String result = null;
    result = "INSTANCEOF(" + this.left.getDebugString() + "," + UPLValue.getTypeName(this.type) + ")";
    return result;
  }

  /* The body of this element, without the breakpoint check of eval. */
  protected UPLValue evalBody(Context context) throws UPLEvalException
  {
    return evalInternal(context);
  }

}
