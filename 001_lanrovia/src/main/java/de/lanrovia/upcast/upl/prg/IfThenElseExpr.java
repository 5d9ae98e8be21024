package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;

import java.util.Enumeration;
import java.util.Vector;

/** Prg element for an if/then/elseif/else statement
 */
public class IfThenElseExpr extends Prg
{
  /**
   * elseIfConditions and elseIfPrgs are parallel: the condition at index k selects the branch at
   * index k. setElseIf adds to both together.
   */
  private Prg ifCondition = null;
  private Prg thenPrg = null;
  private Vector<Prg> elseIfConditions = null;
  private Vector<Prg> elseIfPrgs = null;
  private Prg elsePrg = null;

  /** Constructor */
  public IfThenElseExpr(UPLSymbol s)
  {
    super(s);
    // just initialize, don't set here
    this.ifCondition = null;
    this.thenPrg = null;
    this.elseIfConditions = new Vector<Prg>();
    this.elseIfPrgs = new Vector<Prg>();
    this.elsePrg = null;
  }

  /** Sets a Prg that will yield a logical value representing
   * the condition of the if/then/else
   */
  public void setIf(Prg ifCondition)
  {
    this.ifCondition = ifCondition;
  }

  public void setThen(Prg then)
  {
    this.thenPrg = then;
    // This assigns, while setElseIf and setElse AND into the flag. So setThen must come first, or
    // it overwrites their result.
    terminatedByReturnPrg = then.terminatedByReturnPrg();
  }

  public void setElseIf(Prg elseIfCondition, Prg prg)
  {
    this.elseIfConditions.add(elseIfCondition);
    this.elseIfPrgs.add(prg);
    // The whole statement counts as ending in a return only when every branch does.
    terminatedByReturnPrg &= prg.terminatedByReturnPrg();
  }

  public void setElse(Prg else_)
  {
    this.elsePrg = else_;
    if (else_ != null)
    {
      terminatedByReturnPrg &= else_.terminatedByReturnPrg();
    }
    else
    {
      // Without an else the statement can complete without returning.
      terminatedByReturnPrg = false;
    }
  }

  /** (non-Javadoc)
   * @see de.lanrovia.upcast.upl.prg.Prg#eval(de.lanrovia.upcast.upl.util.Context)
   */
  public UPLValue eval(Context context) throws UPLEvalException
  {
    UPLValue result = null;
    // First check if we reached a breakpoint
    obeyBreakpoint(context);
    result = this.evalInternal(context);
    return result;
  }

  /** The internal evaluation method can be used to do the effective work of
   * evaluation and is not suited to be called directly.
   */
  protected UPLValue evalInternal(Context context) throws UPLEvalException
  {
    UPLValue result = null;
    // Evaluate the condition first
    UPLValue cond = this.ifCondition.eval(context);
    // Check if it is true
    if (cond.getEffectiveBooleanValue() == true)
    {
      // Branch results pass through unchanged, so break, continue and return flags reach the
      // enclosing loop or function.
      result = this.thenPrg.eval(context);
    }
    else // Look for an elseif
    {
      Prg c = null;
      Prg b = null;
      boolean foundBranch = false;
      Enumeration ec = this.elseIfConditions.elements();
      Enumeration eb = this.elseIfPrgs.elements();
      while (ec.hasMoreElements())
      {
        c = (Prg)ec.nextElement();
        b = (Prg)eb.nextElement();
        // Conditions are evaluated in order and stop at the first true one. Later conditions are
        // not evaluated at all.
        cond = c.eval(context);
        if (cond.getEffectiveBooleanValue() == true)
        {
          foundBranch = true;
          result = b.eval(context);
          break;
        }
      }
      if (foundBranch == false)
      {
        // Execute else, if not null
        // else, return void value
        if (this.elsePrg != null)
        {
          result = this.elsePrg.eval(context);
        }
        else
        {
          // Used only when no condition held and there is no else.
          result = new UPLVoid("Default else value for if statement.");
        }
      }
    }
    return result;
  }

  /** (non-Javadoc)
   * @see de.lanrovia.upcast.upl.prg.Prg#getDebugString()
   */
  public String getDebugString()
  {
    String result = null;
    result = "IFTHENELSE(";
    if (this.ifCondition != null)
    {
      result += this.ifCondition.getDebugString() + ",";
    }
    if (this.thenPrg != null)
    {
      result += this.thenPrg.getDebugString();
    }
    if (this.elseIfConditions != null)
    {
      Prg c = null;
      Prg b = null;
      Enumeration ec = this.elseIfConditions.elements();
      Enumeration eb = this.elseIfPrgs.elements();
      while (ec.hasMoreElements())
      {
        c = (Prg)ec.nextElement();
        b = (Prg)eb.nextElement();
        result += "/elseif:" + 
                  c.getDebugString() + "," + 
                  b.getDebugString();
      }
    }
    if (this.elsePrg != null)
    {
      result += "/else:" + this.elsePrg.getDebugString();
    }
    result += ")";
    return result;
  }

  /* The body of this element, without the breakpoint check of eval. */
  protected UPLValue evalBody(Context context) throws UPLEvalException
  {
    return evalInternal(context);
  }

}
