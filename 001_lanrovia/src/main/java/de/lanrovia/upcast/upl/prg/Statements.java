/*
 * Holds an ordered block of statements together with the variables declared in it. eval pushes a
 * parameter frame filled with those variables and runs the statements in order. It then pops the
 * frame again, both on success and when a UPLEvalException is thrown. return, break and continue
 * are signalled by flags set on the value of a statement. The block stops at the first such flag
 * and hands the flagged value to its caller. In GUI runs with the singleStep setting, a modal
 * dialog is shown before each statement.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.dialog.MessageDialog;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.upl.parser.UPLParsingException;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.Parameters;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;
import de.lanrovia.upcast.util.namespace.QualifiedName;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

/*******************************************************************************
 *
 * Statements
 * 
 ******************************************************************************/

public class Statements extends Prg
{
  private Vector<Prg> statements = null;
  /**
   * Keyed by qualified name so that addVariableDefinition can reject a second definition of the
   * same name.
   */
  private Hashtable<QualifiedName, VariableDefinition> variableDefinitions = null;
  /**
   * Keeps the declaration order, which pushVariables uses to evaluate initializers one after
   * another.
   */
  private Vector<VariableDefinition> variableDefinitionsSequence = null;

  public Statements()
  {
    super(null);
    this.statements = new Vector<Prg>();
    this.variableDefinitions = new Hashtable<QualifiedName, VariableDefinition>();
    variableDefinitionsSequence = new Vector<VariableDefinition>();
  }

  /**
   * Shares the three collections with origStatements instead of copying them, so additions through
   * either object are seen by both. The start symbol is not taken from the original.
   */
  public Statements(Statements origStatements)
  {
    super(null);
    statements = origStatements.statements;
    variableDefinitions = origStatements.variableDefinitions;
    variableDefinitionsSequence = origStatements.variableDefinitionsSequence;
  }

  public Statements addStatement(Prg prg)
  {
    if (prg != null)
    {
      // The first non-null statement added supplies the block's start symbol.
      if (startSymbol == null)
        startSymbol = prg.getStartSymbol();

      statements.add(prg);

      // Once any added statement is terminated by a return, the whole block is marked the same
      // way.
      if (prg.terminatedByReturnPrg())
        terminatedByReturnPrg = true;

    }
    return this;
  }

  protected UPLValue evalBody(Context context) throws UPLEvalException
  {
    return evalInternal(context);
  }

  public UPLValue eval(Context context) throws UPLEvalException
  {
    UPLValue value = null;

    try
    {
      obeyBreakpoint(context);
      // pushVariables pushes its frame before it evaluates any initializer, so an initializer that
      // fails still leaves a frame, which the catch below pops before rethrowing.
      pushVariables(context);

      value = evalInternal(context);
    }
    catch (UPLEvalException e)
    {
      popVariables(context);
      throw e;
    }
    popVariables(context);

    return value;
  }

  protected UPLValue evalInternal(Context context) throws UPLEvalException
  {
    // An empty block, or one whose statements never replace this value, yields a void value
    // instead of null.
    UPLValue value = new UPLVoid("empty statements list has void value");

    testForCancel(context);

    for (Prg prg : statements)
    {

      // The single-step dialog is shown only when every link in the chain exists, the run mode is
      // GUI and the singleStep setting is true.
      if (context.getComponent() != null)
        if (context.getComponent().getPipeline() != null)
          if (context.getComponent().getPipeline().getRunMode() == Module.ClientType.GUI)
            if (context.getDefinitions() != null)
              if (context.getDefinitions().getSetValue("singleStep").getEffectiveBooleanValue())
              {
                try
                {
                  // Blocks this thread until the dialog is closed. "Stop" throws a
                  // RuntimeException wrapping a UPLEvalException inside run, and invokeAndWait
                  // wraps that again. So the UPLEvalException is unwrapped here and rethrown. Any
                  // other exception from the dialog stops the run with its message.
                  SwingUtilities.invokeAndWait(new SingleStepDialog(this, prg, context));
                }
                catch (InvocationTargetException e2)
                {
                  if (e2.getTargetException().getCause() instanceof UPLEvalException)
                    throw (UPLEvalException) e2.getTargetException().getCause();
                  throw new UPLEvalException("Single-step dialog failed: " + e2.getTargetException());
                }
                catch (Exception e2)
                {
                  if (e2 instanceof InterruptedException)
                    Thread.currentThread().interrupt();
                  if (e2.getCause() instanceof UPLEvalException)
                    throw (UPLEvalException) e2.getCause();
                  throw new UPLEvalException("Single-step dialog failed: " + e2);
                }
              }

      value = prg.eval(context);

      testForCancel(context);

      // A return statement flags its own value. An empty return also gets the empty flag, so the
      // next check exits without evaluating the value.
      if (prg.isReturnPrg())
      {
        value.setReturnValue(true);
        if (((ReturnExpr) prg).isEmptyReturnPrg())
          value.setEmptyReturnValue(true);
      }

      if (value.isEmptyReturnValue())
        return value; // return without evaluation

      if (value.isReturnValue())
      {
        // The result of this eval is not used; the flagged value itself is returned. Values
        // evaluate without a node context.
        value.eval(null);
        return value;
      }

      // break?
      if (prg.isBreakPrg())
        value.setBreakValue(true);

      // if value is break value, stop eval and return value
      // the while-class will handle the break value
      if (value.isBreakValue())
        return value;

      // continue?
      if (prg.isContinuePrg())
        value.setContinueValue(true);

      // if value is continue value, stop eval und return value
      // the while-class will handle the continue value
      if (value.isContinueValue())
        return value;

      // continue calling other statements in further loop iterations, if a loop is
      // given
    }

    // With no control flag raised, the block's value is the value of its last statement.
    return value;

  }

  public void addVariableDefinition(VariableDefinition variableDefinition) throws UPLParsingException
  {
    // Duplicate names are rejected at parse time, and the message cites the position of the
    // earlier definition.
    VariableDefinition found = variableDefinitions.get(variableDefinition.getQualifiedName());
    if (found != null)
      throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, variableDefinition.getSymbol(), "variable '" + variableDefinition.getQualifiedName() + "' already defined at "
          + found.getSymbol().getPosition());

    variableDefinitions.put(variableDefinition.getQualifiedName(), variableDefinition);
    variableDefinitionsSequence.add(variableDefinition);
  }

  private void pushVariables(Context context) throws UPLEvalException
  {
    // A fresh frame is created for each evaluation of the block, so each run gets its own local
    // variables.
    Parameters parameters = new Parameters("statements");

    context.getRunner().getParameterStack().pushParameters(parameters);

    for (VariableDefinition definition : variableDefinitionsSequence)
    {
      // Initializers are evaluated in declaration order, each with the current context.
      UPLValue value = definition.eval(context);

      try
      {
        final VariableDefinition.StorageType storageType = definition.getStorageType();
        switch (storageType)
        {
          // LOCAL variables exist only in this frame and disappear when popVariables removes it.
          case LOCAL:
            parameters.initParameter(definition.getQualifiedName(), definition.getStorageType(), definition.getType());
            parameters.setParameterValue(definition.getQualifiedName(), value);
            break;
          default:
            // Other storage types live in the context. An existing but invalid variable gets the
            // coerced value, and an existing valid variable keeps its stored value. In both cases
            // the declared type must equal the stored type, or evaluation fails.
            if (context.existsUPLVariable(storageType, definition.getQualifiedName()))
            {
              if (!context.getUPLVariable(storageType, definition.getQualifiedName()).isValid())
              {
                value = UPLValue.coerceToType(definition.getType(), definition.getQualifiedName(), value);
                context.setUPLVariable(storageType, definition.getQualifiedName(), definition.getType(), value);
              }

              if (context.getUPLVariableType(storageType, definition.getQualifiedName()) != definition.getType())
                throw new UPLEvalException(definition.getSymbol().getPosition() + ": Declared type '" + UPLValue.getTypeName(definition.getType())
                    + "' does not match intitially set type '" + UPLValue.getTypeName(context.getUPLVariableType(storageType, definition.getQualifiedName())) + "' for variable '"
                    + definition.getQualifiedName() + "'.");
            }
            else
            {
              // A variable not yet present in the context is created with the initializer value
              // coerced to the declared type.
              value = UPLValue.coerceToType(definition.getType(), definition.getQualifiedName(), value);
              context.setUPLVariable(storageType, definition.getQualifiedName(), definition.getType(), value);
            }
            // Every non-local variable is also entered into the frame with the value computed
            // here.
            parameters.initParameter(definition.getQualifiedName(), definition.getStorageType(), definition.getType());
            parameters.setParameterValue(definition.getQualifiedName(), value);
            break;

        }
      }
      catch (UPLEvalException e)
      {
        // Errors from initialization are rethrown with the definition's position as a prefix. The
        // new exception has the default eval kind, whatever the original kind was.
        throw new UPLEvalException(definition.getSymbol().getPosition() + ": " + e.toString());
      }

    }
  }

  private void popVariables(Context context)
  {
    // Removes the top frame, so each call must be paired with one pushVariables call.
    context.getRunner().getParameterStack().popParameters();
  }

  @Override
  public String getDebugString()
  {
    Enumeration e = null;
    boolean firstEntry = true;

    String retval = "Statements(";
    if (statements != null)
      for (e = statements.elements(); e.hasMoreElements();)
      {
        if (firstEntry)
          firstEntry = false;
        else
          retval += ",";
        retval += ((Prg) e.nextElement()).getDebugString();
      }

    return retval + ")";
  }

  /**
   * Runs on the Swing event thread through invokeAndWait. It shows the statement's position, its
   * text and the current parameter stack, with Continue and Stop options.
   */
  class SingleStepDialog implements Runnable
  {
    Prg statement;
    Context context;
    Statements caller;

    public SingleStepDialog(Statements caller, Prg statement, Context context)
    {
      this.statement = statement;
      this.context = context;
      this.caller = caller;
    }

    @Override
    public void run()
    {
      MessageDialog dialog = new MessageDialog(context.getComponent().getPipeline().getGuiModuleFrame());
      dialog.setFirstOption("Continue");
      dialog.setSecondOption("Stop");
      dialog.setTitle("UPL Single-Step");
      dialog.setQuestionType();
      dialog.setMessageText("" + statement.getStartSymbol().getPosition() + "\n" + statement.toString() + "\n" + context.getRunner().getParameterStack().toString()
          + "\n--------------------------------------------------------------------------------");
      dialog.show();
      // exit code 1: the cancel ("Stop") button was pressed
      if (dialog.getResult() == 1)
      {
        throw new RuntimeException(new UPLEvalException("User pressed the Cancel button."));
      }
    }
  }

}
