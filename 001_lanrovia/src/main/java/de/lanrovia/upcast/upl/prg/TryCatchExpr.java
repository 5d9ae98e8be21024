/*
 * Implements try/catch/finally for UPL programs. A UPLEvalException thrown by the try program goes
 * to the first catch clause whose kind matches it. The error text is bound to the clause's
 * variable in a frame that exists only while the catch runs. A terminate exception passes through
 * untouched and skips both catch and finally.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.Parameters;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;
import de.lanrovia.upcast.util.namespace.QualifiedName;

import java.util.Enumeration;
import java.util.Vector;

/*******************************************************************************
 *
 * Try Catch
 * 
 ******************************************************************************/

public class TryCatchExpr extends Prg
{
  private Prg tryPrg = null;
  /**
   * catchPrgs, catchTypes and catchVarNames are parallel vectors kept aligned by addCatch. Index i
   * describes one clause, and the insertion order sets the matching priority.
   */
  private Vector<Prg> catchPrgs = null;
  private Vector<Integer> catchTypes = null;
  private Vector<QualifiedName> catchVarNames = null;
  private Prg finallyPrg = null;

  public TryCatchExpr(UPLSymbol firstToken)
  {
    super(firstToken);
    catchPrgs = new Vector<Prg>();
    catchTypes = new Vector<Integer>();
    catchVarNames = new Vector<QualifiedName>();
  }

  public void setTry(Prg tryPrg)
  {
    this.tryPrg = tryPrg;
  }

  public void addCatch(Prg catchPrg, QualifiedName varName, int exceptionType)
  {
    catchPrgs.add(catchPrg);
    catchTypes.add(new Integer(exceptionType));
    catchVarNames.add(varName);
  }

  public void setFinally(Prg finallyPrg)
  {
    this.finallyPrg = finallyPrg;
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
      retval = tryPrg.eval(context);
      if (retval == null)
      {
        System.err.println("tryprg returns null value - this should never happen! Statement: " + tryPrg.getDebugString());
      }
    }
    catch (UPLTerminateException e)
    {
      throw e;
    }
    catch (UPLEvalException e)
    {
      // Becomes the result when no clause matches. In that case the error is swallowed and this
      // void value carries the try's position.
      retval = new UPLVoid(this.getStartSymbol().getPosition() + ": try statement failed.");

      for (int i = 0; i < catchPrgs.size(); i++)
      {

        // The first matching clause wins. With clauses for Exception and then IOException, an IO
        // error is handled by the first clause, because the generic kind matches every kind.
        if (UPLEvalException.matches(e.getExceptionKind(), ((Integer) catchTypes.elementAt(i)).intValue()))
        {
          QualifiedName catchVarName = ((QualifiedName) catchVarNames.elementAt(i));
          Parameters parameters = new Parameters("try catch");
          // A dedicated frame holds the catch variable. It is popped on both exit paths, so the
          // variable is not visible to the finally program.
          context.getRunner().getParameterStack().pushParameters(parameters);
          parameters.initParameter(catchVarName, VariableDefinition.StorageType.LOCAL, 5);
          parameters.setParameterValue(catchVarName, new UPLString(e.toString()));

          try
          {
            retval = ((Prg) catchPrgs.elementAt(i)).eval(context);
          }
          catch (UPLEvalException catchEx)
          {
            // The frame is popped before finally runs, and the catch's own error is rethrown
            // afterwards. On this path the finally value is discarded.
            context.getRunner().getParameterStack().popParameters();
            if (finallyPrg != null)
            {
              finallyPrg.eval(context);
            }
            throw catchEx;
          }
          context.getRunner().getParameterStack().popParameters();
          break;
        }

      }
    }
    catch (Exception e)
    {
      // Other exceptions become a UPLEvalException of the default eval kind, carrying the
      // original's string form.
      throw new UPLEvalException(e.toString());
    }

    // The finally block runs after the try completes or a UPLEvalException was handled, and also
    // before an error raised by a catch clause propagates. Its
    // value replaces the result only when it is a return, empty or not.
    if (finallyPrg != null)
    {
      UPLValue ret = finallyPrg.eval(context);

      if (ret.isEmptyReturnValue() || ret.isReturnValue())
      {
        retval = ret;
      }
    }
    return retval;
  }

  public String getDebugString()
  {
    Enumeration e = null;
    Enumeration f = null;

    String retval = "TRYCATCH(";

    if (tryPrg != null)
      retval += tryPrg.getDebugString();

    if (catchPrgs != null)
    {
      // f walks catchTypes in step with catchPrgs, so each dumped clause shows its kind code. The
      // finally program is labelled "else".
      f = catchTypes.elements();
      for (e = catchPrgs.elements(); e.hasMoreElements();)
        retval += "/catch:" + f.nextElement() + ":" + ((Prg) e.nextElement()).getDebugString();
    }

    if (finallyPrg != null)
      retval += "/else:" + finallyPrg.getDebugString();

    return retval + ")";
  }
}
