package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;

/**
 * For-loop node. init, condition, update and body must all be set before eval or getDebugString,
 * since none of them is null-checked.
 */
public class ForExpr extends Prg
{

  private Prg init = null;
  private Prg condition = null;
  private Prg update = null;
  private Statements body = null;
  /**
   * Counts completed passes and is reset to 0 on every evaluation, so repeated runs of the same
   * node start fresh.
   */
  int loopPasses = 0;
  int maxLoopPasses = 0;
  boolean limitPasses = false;

  /** Constructor */
  public ForExpr(UPLSymbol s)
  {
    super(s);
    // Just initialize, don't set
    init = null;
    condition = null;
    update = null;
    body = null;
    maxLoopPasses = 0;
    limitPasses = false;
  }

  public void setInit(Prg p)
  {
    init = p;
  }

  public void setUpdate(Prg p)
  {
    update = p;
  }

  public void setCondition(Prg p)
  {
    condition = p;
  }

  public void setBody(Statements stats)
  {
    body = stats;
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

  /**
   * Evaluates this for statement
   */
  protected UPLValue evalInternal(Context context) throws UPLEvalException
  {
    UPLValue bodyResult = null;
    // This value is returned when the condition turns false, on break, or on an empty return. Only
    // a valued return replaces it with the body result.
    UPLValue result = new UPLVoid("No useful value returned from for.");
    // First evaluate the initializer
    init.eval(context);
    // ... then the condition
    UPLValue cond = condition.eval(context);
    loopPasses = 0;
    // If the condition is false at the start, the body and update never run. Afterwards the
    // condition is re-evaluated only after update and the pass check.
    while (cond.getEffectiveBooleanValue())
    {
      // Execute body
      bodyResult = body.eval(context);
      testForCancel(context);      
      // Look for a break value and if we have
      // a break value, leave the method.
      // It is important for "break/continue" values not to get passed
      // to parent code blocks, thus resetting the break value.
      // A for statement "consumes" a break statement ...
      if (bodyResult.isBreakValue() == true)
      {
        bodyResult.setBreakValue(false);
        break;
      }
      if (bodyResult.isContinueValue() == true)
      {
        // Same for a continue
        bodyResult.setContinueValue(false);
      }
      // Return Value?
      if (bodyResult.isEmptyReturnValue() == true)
      {
        // Indicate empty return by setting a return value set true in UPLVoid
        result.setEmptyReturnValue(true);
        // An empty return ends the loop, but the flag goes on the loop's own void result so the
        // enclosing function still sees the return.
        break;
      }
      if (bodyResult.isReturnValue() == true)
      {
        // Remember return value
        result = bodyResult;
        // Leave!
        return result;
      }
      // Execute update expression
      update.eval(context);
      // A continue falls through to here, so update still runs and the pass is counted. With
      // limitPasses true and maxLoopPasses 3, the exception comes when loopPasses reaches 4, after
      // the fourth body run.
      loopPasses++;
      // Limit number of passes if enabled
      if (limitPasses == true && loopPasses > maxLoopPasses)
      {
        throw new UPLEvalException(getStartSymbol().getPosition() + ": " +
                                   "Exceeded maximum number of passes for loop, " +
                                   "this loop is considered to be endless.");
      }
      // Evaluate condition again and start from top
      cond = condition.eval(context);
    }
    return result;
  }

  /** (non-Javadoc)
   * @see de.lanrovia.upcast.upl.prg.Prg#getDebugString()
   */
  public String getDebugString()
  {
    String result = null;
    result = "FOR(" +
             "init:" + init.getDebugString() + "," +
             "condition:" + condition.getDebugString() + "," +
             "update:" + update.getDebugString() + "," +
             "body:" + body.getDebugString() +
             ")";
    return result;
  }

  /* The body of this element, without the breakpoint check of eval. */
  protected UPLValue evalBody(Context context) throws UPLEvalException
  {
    return evalInternal(context);
  }
}
