/*
 * Holds one compiled sheet: its definitions of parameters, variables and functions, its top-level
 * statement block, and an output, error handler and loader that are set after construction.
 * Callers prepare a Context with declareGlobalParameters and then run entry functions such as
 * initialize, main, finalize or error-finalize. Each entry function is looked up in the
 * definitions under a key made from its name plus a suffix, as in 'main_' or 'finalize_Id', and is
 * invoked through a FunctionCall built on the sheet's definitions. eval runs the body block
 * instead. When a function is absent, some helpers return a default while runMain and runFunction
 * throw.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.upl.compiler.ErrorHandler;
import de.lanrovia.upcast.upl.compiler.Loader;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.Output;
import de.lanrovia.upcast.upl.util.SymbolTable;
import de.lanrovia.upcast.upl.val.UPLId;
import de.lanrovia.upcast.upl.val.UPLNumeric;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;
import de.lanrovia.upcast.upl.val.UPLVoid;

import java.util.Enumeration;

public class UPLSheet
    extends Prg
{
    private Loader loader;

    private Definitions definitions;
    private StatementBlock body;
    private Output output;
    private ErrorHandler errorHandler;

    /**
     * Every part starts as null and is filled in through the setters. The run methods need the
     * definitions to be set, eval needs the body, and attachOutput needs the error handler.
     */
    public UPLSheet ()
    {
        super (null);

        this.loader = null;
        this.definitions = null;
        this.body = null;
        this.output = null;
        this.errorHandler = null;
    }

    public void setBody (StatementBlock body)
    {
        this.body = body;
    }

    public void setDefinitions (Definitions definitions)
    {
        this.definitions = definitions;
    }

    public Definitions getDefinitions ()
    {
        return this.definitions;
    }

    public void setErrorHandler (ErrorHandler errorHandler)
    {
        this.errorHandler = errorHandler;
    }

    public void setOutput (Output output)
    {
        this.output = output;
    }

    public void setLoader (Loader loader)
    {
        this.loader = loader;
    }

    public void declareGlobalParameters (Context context) throws UPLException
    {
        // LOCAL-storage definitions are written into this new table, which is pushed onto the
        // current frame's symbol tables before the loop starts.
        SymbolTable globalParameters = new SymbolTable ("global parameters");

        context.getFrame ().getSymbolTables ().push (globalParameters);

        // declare the sheet's parameters and variables
        Enumeration enumeration = definitions.getVariables ().elements ();

        while (enumeration.hasMoreElements ())
        {
            // Definitions are handled in enumeration order; each one is declared, evaluated for
            // its default, possibly overridden by an outside value, and then stored.
            Definition variable = (Definition) enumeration.nextElement ();

            // A definition that is not a VariableDefinition, meaning a parameter, keeps the LOCAL
            // storage type.
            VariableDefinition.StorageType type = VariableDefinition.StorageType.LOCAL;

            if (variable instanceof VariableDefinition)
            {
                VariableDefinition variableDefinition = (VariableDefinition) variable;

                type = variableDefinition.getStorageType ();
            }

            globalParameters.declare (variable.getName (), type, variable.getValueType ());

            // The definition itself is executed to get its default value before any outside value
            // is considered.
            UPLValue value = variable.execute (context);

            if (variable instanceof VariableDefinition == false)
            { // Parameter: a value passed in from outside replaces the default
                // Outside values are matched by the local part of the name only, so a namespace on
                // the name plays no part in finding them.
                UPLValue variableValue = (UPLValue) context.getFrame ().getParameters ().get (variable.getName ().getLocalName ());

                if (variableValue != null)
                {
                    try
                    {
                        // An outside value is cast, not coerced, to the declared type using the
                        // parameter's own type context; on failure the message reports the
                        // offending value and the target type.
                        value = UPLValue.castValueToType (variable.getLocation ().getTypeContext (), variable.getValueType (), variableValue);
                    }
                    catch (UPLValueException exception)
                    {
                        throw new UPLException (variable.getDefinitionLocation ().getPositionString () + ": Invalid value '" + variableValue.toString () + "' (coercion to '" + UPLValue.getTypeName (variable.getValueType ()) + "' could not be performed) for parameter '" + variable.getName () + "' specified.");
                    }
                }
            }

            try
            {
                switch (type)
                {
                    case LOCAL:
                        globalParameters.setValue (variable.getName (), value);
                        break;

                    default:
                        // For non-local storage, a variable that already exists in the context
                        // keeps its valid value; only an invalid one is overwritten with the
                        // coerced default.
                        if (context.hasVariable (type, variable.getName ()) == true)
                        { // check the provided type
                            // not yet holding a valid value: store the coerced value
                            if (context.getVariable (type, variable.getName ()).isValid () == false)
                            {
                                value = UPLValue.coerceToType (variable.getValueType (), variable.getName (), value);

                                context.setVariable (type, variable.getName (), variable.getValueType (), value);
                            }

                            // Whether or not it was just set, an existing variable's stored type
                            // must equal the declared type, otherwise the declaration fails.
                            if (context.getVariableType (type, variable.getName ()) != variable.getValueType ())
                            {
                                throw new UPLException (variable.getDefinitionLocation ().getPositionString () + ": Declared type '" + UPLValue.getTypeName (variable.getValueType ()) + "' does not match intitially set type '" + UPLValue.getTypeName (context.getVariableType (type, variable.getName ())) + "' for variable '" + variable.getName () + "'.");
                            }
                        }
                        else
                        { // Don't check the provided type,
                            // but coerce the value to the given type
                            value = UPLValue.coerceToType (variable.getValueType (), variable.getName (), value);

                            context.setVariable (type, variable.getName (), variable.getValueType (), value);
                        }

                        break;
                }
            }
            catch (UPLException exception)
            {
                // Errors from storing the value are rewrapped with the definition's position.
                throw new UPLException (variable.getDefinitionLocation ().getPositionString () + ": " + exception.toString ());
            }
        }
    }

    public UPLValue runInitialize (Context context) throws UPLException
    {
        UPLValue result = null;

        // Without an initialize function, the result is a UPLNumeric built from 0.0 and 0.
        if (definitions.getFunction ("initialize_") != null)
        {
            FunctionCall call = new FunctionCall ("initialize", null, new Arguments (), this.definitions);

            result = call.execute (context);
        }
        else
        {
            result = new UPLNumeric (0.0, 0);
        }

        return (result);
    }

    public AbstractComponent.ActionMode runInitializeResult (Context context) throws UPLException
    {
        // The function's result is read as a string and must match an ActionMode constant name
        // exactly; otherwise Enum.valueOf throws IllegalArgumentException, which is not a
        // UPLException.
        if (definitions.getFunction ("initialize_") != null)
        {
            UPLValue result = new FunctionCall ("initialize", null, new Arguments (), this.definitions).execute (context);

            return (AbstractComponent.ActionMode.valueOf (result.getAsString ()));
        }

        // Without an initialize function, the mode defaults to EXECUTE.
        return (AbstractComponent.ActionMode.EXECUTE);
    }

    public AbstractComponent.ExecutionResult runFinalizeResult (Context context, AbstractComponent.ExecutionResult actionResult) throws UPLException
    {
        if (definitions.getFunction ("finalize_Id") != null)
        {
            Arguments arguments = new Arguments ();

            // The single argument is a UPLId built from the execution result's toString, which
            // matches the 'finalize_Id' key checked above.
            UPLId resultId = new UPLId (actionResult.toString ());

            arguments.add (new ValueExpression (resultId), resultId);

            UPLValue result = new FunctionCall ("finalize", null, arguments, this.definitions).execute (context);

            // As with initialize, the returned string must name an ExecutionResult constant; when
            // no such function exists the result is CONTINUE.
            return (AbstractComponent.ExecutionResult.valueOf (result.getAsString ()));
        }

        return (AbstractComponent.ExecutionResult.CONTINUE);
    }

    public UPLValue runMain (Context context) throws UPLException
    {
        UPLValue result = null;

        // Unlike initialize and finalize, a missing main function is an error.
        if (definitions.getFunction ("main_") != null)
        {
            FunctionCall call = new FunctionCall ("main", null, new Arguments (), this.definitions);

            result = call.execute (context);
        }
        else
        {
            throw new UPLException ("No function main defined.");
        }

        return (result);
    }

    public UPLValue runFunction (Context context, String id) throws UPLException
    {
        UPLValue result = null;

        // The id gets the same underscore suffix; for example, id 'report' is looked up as
        // 'report_' and called with empty Arguments.
        if (definitions.getFunction (id + "_") != null)
        {
            FunctionCall call = new FunctionCall (id, null, new Arguments (), this.definitions);

            result = call.execute (context);
        }
        else
        {
            throw new UPLException ("No function " + id + " defined.");
        }

        return (result);
    }

    public UPLValue runCall (Context context, FunctionCall call) throws UPLException
    {
        return (call.execute (context));
    }

    public UPLValue runStatement (Context context, Action action) throws UPLException
    {
        return (action.execute (context));
    }

    public UPLValue getMessageText (Context context) throws UPLException
    {
        // There is no existence check here: the call is made whether or not a message-text
        // function is defined.
        FunctionCall call = new FunctionCall ("message-text", null, new Arguments (), this.definitions);

        return (call.execute (context));
    }

    public UPLValue runFinalizer (Context context) throws UPLException
    {
        // The default is a UPLVoid whose message names the missing function, and it is returned
        // when finalize is absent.
        UPLValue result = new UPLVoid ("No function 'finalize()' defined.");

        if (definitions.getFunction ("finalize_") != null)
        {
            FunctionCall call = new FunctionCall ("finalize", null, new Arguments (), this.definitions);

            result = call.execute (context);
        }

        return (result);
    }

    public UPLValue runErrorFinalizer (Context context) throws UPLException
    {
        UPLValue result = new UPLVoid ("No function 'error-finalize()' defined.");

        if (definitions.getFunction ("error-finalize_") != null)
        {
            FunctionCall call = new FunctionCall ("error-finalize", null, new Arguments (), this.definitions);

            result = call.execute (context);
        }

        return (result);
    }

    @Override
    public UPLValue eval (Context context) throws UPLEvalException
    {
        UPLValue result = null;

        // The breakpoint hook is called before the body, so it runs before any statement of the
        // sheet.
        this.obeyBreakpoint (context);

        result = this.evalBody (context);

        return (result);
    }

    @Override
    protected UPLValue evalBody (Context context) throws UPLEvalException
    {
        UPLValue result = null;

        // This requires setBody to have been called; the body block's value becomes the sheet's
        // value.
        result = this.body.execute (context);

        return (result);
    }

    public void attachOutput ()
    {
        this.errorHandler.setOutput (this.output);
    }

    @Override
    public String getDebugString ()
    {
        // Joins the definitions and body descriptions, each followed by a newline, and skips
        // whichever one is null.
        String description = "UPLSheet(";

        if (this.definitions != null)
        {
            description += this.definitions.describe () + "\n";
        }

        if (this.body != null)
        {
            description += this.body.describe () + "\n";
        }

        description += ")";

        return (description);
    }

    public final StatementBlock getBody ()
    {
        return (this.body);
    }
}
