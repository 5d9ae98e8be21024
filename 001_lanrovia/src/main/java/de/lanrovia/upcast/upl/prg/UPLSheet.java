/*
 * Holds a parsed UPL script made of a definitions section and a rules section, and runs its steps
 * one at a time. pushGlobalParamameters pushes a new parameter frame and fills it from the
 * parameter definitions, putting variables with non-local storage into the context instead. The
 * step methods look up a function in definitions under its name plus an underscore, with Id
 * appended in finalizeModule, which passes one Id argument. They then evaluate a new FunctionCall
 * or fall back to a default value or an error. eval honours a breakpoint and then evaluates only
 * the rules.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.upl.parser.PotentialBreakpointManager;
import de.lanrovia.upcast.upl.parser.UPLParser;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.DefinedBreakpointManager;
import de.lanrovia.upcast.upl.util.Parameters;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLId;
import de.lanrovia.upcast.upl.val.UPLNumeric;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;
import de.lanrovia.upcast.upl.val.UPLVoid;

import java.util.Enumeration;

public class UPLSheet extends Prg
{

    // ****************************************************************
    // This specifies a type of script that is regarded as UPL script:
    // there are sections "definitions" and "rules".
    // ****************************************************************

    private UPLParser uplParser = null;
    /**
     * Read by every function lookup and by pushGlobalParamameters, so setDefinitions must be
     * called before those steps.
     */
    private Definitions definitions = null;
    private Rules rules = null;
    /**
     * Both breakpoint managers are read only by activateDefinedBreakpoints, which needs both of
     * them set.
     */
    private DefinedBreakpointManager definedBreakpointManager = null;
    private PotentialBreakpointManager potentialBreakpointManager = null;

    // ***
    // Constructors
    // ***

    public UPLSheet()
    {
        // A sheet has no start symbol of its own.
        super(null);

        rules = null;
        definitions = null;
    }

    // ***
    // Set and get methods
    // ***

    public void setRules(Rules rules)
    {
        this.rules = rules;
    }

    public void setDefinitions(Definitions definitions)
    {
        this.definitions = definitions;
    }

    public Definitions getDefinitions()
    {
        return definitions;
    }

    public void setPotentialBreakpointManager(PotentialBreakpointManager potentialBreakpointManager)
    {
        this.potentialBreakpointManager = potentialBreakpointManager;
    }

    public void setDefinedBreakpointManager(DefinedBreakpointManager definedBreakpointManager)
    {
        this.definedBreakpointManager = definedBreakpointManager;
    }

    // ***
    // These methods can be used to run selected steps of the script.

    public void pushGlobalParamameters(Context context) throws UPLEvalException
    {
        // The frame is pushed before any value is stored in it, and this method never pops it.
        Parameters globalParameters = new Parameters("global parameters");
        context.getRunner().getParameterStack().pushParameters(globalParameters);

        // Definitions are handled in sequence order, so each earlier local parameter is already
        // stored in the frame when a later initializer is evaluated.
        Enumeration enumerator = definitions.getParameterDefinitionsSequence().elements();
        while (enumerator.hasMoreElements())
        {
            ParameterDefinition pd = (ParameterDefinition) enumerator.nextElement();

            // If it is a variable, retrieve its storage type.
            // Otherwise use local storage.
            VariableDefinition.StorageType st = VariableDefinition.StorageType.LOCAL;
            // Only variable definitions carry a storage type; plain parameters always stay LOCAL
            // and go into the frame.
            if (pd instanceof VariableDefinition)
                st = ((VariableDefinition)pd).getStorageType();


            // The parameter is declared with its qualified name, storage and type before its
            // initializer runs.
            globalParameters.initParameter(pd.getQualifiedName(), st, pd.getType());

            // The initializer is always evaluated, with any side effects, even when a provided
            // value replaces it below.
            UPLValue initializationValue = pd.eval(context);
            // Provided parameter values are not applied to variables.

            if ( !(pd instanceof VariableDefinition) )
            {
                // Provided values are keyed by the expanded qualified name and apply only to
                // parameters, never to variables.
                UPLValue pdValue = (UPLValue)context.getRunner().getProvidedParameterValues().get(pd.getQualifiedName().getExpandedName());
                if (pdValue != null)
                {
                    try
                    {
                        // The provided value is cast to the declared type using the namespace
                        // context of the definition's start symbol; a failed cast stops the whole
                        // push with a position-tagged message.
                        pdValue = UPLValue.castValueToType(pd.getStartSymbol().getNamespaceManager().toUpcastNamespaceContext(), pd.getType(), pdValue);
                        // If the coercion of the Global parameter value fails, throw the exception
                    } catch   (UPLValueException uples)
                    {
                        throw new UPLEvalException(pd.getSymbol().getPosition() + ": Invalid value '" + pdValue.toString() + "' (coercion to '" + UPLValue.getTypeName(pd.getType()) + "' could not be performed)" + " for parameter '" + pd.getQualifiedName() + "' specified.");
                    }
                    initializationValue = pdValue;
                }
            }

            try
            {
                // LOCAL values go into the new frame; any other storage type is kept as a context
                // variable that can outlive this frame.
                switch (st)
                {
                    case LOCAL:
                        globalParameters.setParameterValue(pd.getQualifiedName(), initializationValue);
                        break;
                    default:
                        // If the variable already exists but is invalid, it is
                        // overwritten with the initialization value.
                        if (context.existsUPLVariable(st, pd.getQualifiedName()))
                        {
                        	UPLValue variableValue = context.getUPLVariable(st, pd.getQualifiedName());
                        	if (!variableValue.isValid())
                        	{
                        		// call coerce method within UPLValue to obtain
                        		// compatible type value as defined in sheet
                        		UPLValue coercedValue = UPLValue.coerceToType( pd.getType(), pd.getQualifiedName(), initializationValue );

                        		context.setUPLVariable( st, pd.getQualifiedName(), pd.getType(), coercedValue );
                        	}
                        	// The type check runs after any overwrite, so an existing variable
                        	// whose stored type differs from the declaration fails even when its
                        	// value is valid.
                        	if (context.getUPLVariableType(st, pd.getQualifiedName())!=pd.getType())
                        	{
                        		throw new UPLEvalException(pd.getSymbol().getPosition() + ": Declared type '" +UPLValue.getTypeName( pd.getType())+ "' does not match intitially set type '" + UPLValue.getTypeName( context.getUPLVariableType(st, pd.getQualifiedName()) ) + "' for variable '" + pd.getQualifiedName() + "'.");
                        	}
                        }
                        else
                        {
                        	// call coerce method within UPLValue to obtain
                        	// compatible type value as defined in sheet
                        	UPLValue coercedValue = UPLValue.coerceToType( pd.getType(), pd.getQualifiedName(), initializationValue );

                        	context.setUPLVariable( st, pd.getQualifiedName(), pd.getType(), coercedValue );
                        }

                        break;
                }

            } catch (UPLEvalException evalex)
            {
                // Errors raised while storing the value are wrapped again with the definition's
                // position.
                throw new UPLEvalException(pd.getSymbol().getPosition() + ": " + evalex.toString());
            }
        }
    }

    public UPLValue initialize(Context context) throws UPLEvalException
    {
        // initialize is optional; without it a numeric zero is returned.
        if (definitions.getFunctionForQualifiedName("initialize_") != null)
        {
            FunctionCall fc = new FunctionCall("initialize", null, new Arguments(), definitions);
            return fc.eval(context);
        }
        return new UPLNumeric(0.0, 0);
    }

    public boolean condition(Context context) throws UPLEvalException
    {
        if (definitions.getFunctionForQualifiedName("condition_") != null)
        {
            FunctionCall fc = new FunctionCall("condition", null, new Arguments(), definitions);
            // condition is required, and its result must be a UPLBool for the cast to succeed.
            return ((UPLBool)fc.eval(context)).getEffectiveBooleanValue();
        }
        throw new UPLEvalException("No function 'condition()' defined.");
    }

    public AbstractComponent.ActionMode initializeModule(Context context) throws UPLEvalException {
        if (definitions.getFunctionForQualifiedName("initialize_") != null) {
            // The function's string result must equal an ActionMode constant name, since
            // Enum.valueOf throws IllegalArgumentException for any other text; without an
            // initialize function the mode is EXECUTE.
            return AbstractComponent.ActionMode.valueOf(
                    new FunctionCall("initialize", null, new Arguments(), definitions)
                    .eval(context).getAsString());
        }

        return AbstractComponent.ActionMode.EXECUTE;
    }

    public AbstractComponent.ExecutionResult finalizeModule(Context context, AbstractComponent.ExecutionResult result) throws UPLEvalException {
        if (definitions.getFunctionForQualifiedName("finalize_Id") != null) {
            Arguments arguments = new Arguments();
            // The incoming result is passed as an Id holding its enum name, and the argument's
            // value is preset so it is not evaluated again; the function must answer with an
            // ExecutionResult constant name.
            UPLId argumentValue = new UPLId(result.toString());
            arguments.addArgumentWithValue(new ValueExpr(argumentValue), argumentValue);

            return AbstractComponent.ExecutionResult.valueOf(
                    new FunctionCall("finalize", null, arguments, definitions)
                    .eval(context).getAsString());
        }

        // Because this lookup key differs from the one finalize uses, a sheet can define both
        // forms side by side.
        return AbstractComponent.ExecutionResult.CONTINUE;
    }

    public UPLValue main(Context context) throws UPLEvalException
    {
        if (definitions.getFunctionForQualifiedName("main_") != null)
        {
            FunctionCall fc = new FunctionCall("main", null, new Arguments(), definitions);
            return fc.eval(context);
        }
        // main is required; a sheet without it fails here.
        throw new UPLEvalException("No function main defined.");
    }

    public UPLValue executeFunction(Context context, String functionName) throws UPLEvalException
    {
        // Only functions with no arguments can be run this way, since the lookup key has no
        // argument suffix and an empty Arguments is passed.
        if (definitions.getFunctionForQualifiedName( functionName + "_" ) != null)
        {
            FunctionCall fc = new FunctionCall(functionName, null, new Arguments(), definitions);
            return fc.eval(context);
        }
        throw new UPLEvalException("No function " + functionName + " defined.");
    }

    public UPLValue executeFunctionCall(Context context, FunctionCall fc) throws UPLEvalException
    {
        return fc.eval(context);
    }

    public UPLValue executeStatementsGroup(Context context, Statements strmns)
            throws UPLEvalException
    {
        return strmns.eval(context);
    }

    public UPLValue messageText(Context context) throws UPLEvalException
    {
        // Unlike the other steps, no lookup precedes this call, so a missing message-text function
        // is left to FunctionCall evaluation.
        FunctionCall fc = new FunctionCall("message-text", null, new Arguments(), definitions);
        return fc.eval(context);
    }

    public UPLValue finalize(Context context) throws UPLEvalException
    {
        // finalize is optional; without it a UPLVoid carrying this text is returned instead of an
        // error.
        UPLValue ret = new UPLVoid("No function 'finalize()' defined.");

        if (definitions.getFunctionForQualifiedName("finalize_") != null)
        {
            FunctionCall fc = new FunctionCall("finalize", null, new Arguments(), definitions);
            ret = fc.eval(context);
        }

        return ret;
    }

    public UPLValue errorFinalize(Context context) throws UPLEvalException
    {
        // error-finalize is optional in the same way as finalize.
        UPLValue ret = new UPLVoid("No function 'error-finalize()' defined.");

        if (definitions.getFunctionForQualifiedName("error-finalize_") != null)
        {
            FunctionCall fc = new FunctionCall("error-finalize", null, new Arguments(), definitions);
            ret = fc.eval(context);
        }

        return ret;
    }

    public UPLValue eval(Context context) throws UPLEvalException
    {
        Statistics stats = null;
        obeyBreakpoint(context);
        return evalInternal(context);
    }

    protected UPLValue evalInternal(Context context) throws UPLEvalException
    {
        Statistics stats = null;
        // Only the rules are evaluated here; the definitions take effect through
        // pushGlobalParamameters and the function steps.
        return rules.eval(context);
    }

    public void activateDefinedBreakpoints()
    {
        // The defined breakpoints are handed to the potential breakpoint manager, which activates
        // them.
        potentialBreakpointManager.activateBreakpoints(definedBreakpointManager);
    }

    public String getDebugString()
    {
        Statistics stats = null;
        String str = "UPLSheet(";
        if (definitions != null)
        {
            str = str + definitions.getDebugString() + "\n";
        }
        if (rules != null)
        {
            str = str + rules.getDebugString() + "\n";
        }
        str = str + ")";
        return str;
    }

    public final Rules getRules()
    {
        return rules;
    }

    public String getPrettyPrint(int level)
    {
        // Only level 1 produces output, which is the definitions followed by the rules; every
        // other level gives an empty string.
        switch (level)
        {
            case 1:
                return (definitions.getPrettyPrint(level) + rules.getPrettyPrint(level));
            default:
                return "";
        }
    }

    public UPLParser getUplParser()
    {
        return uplParser;
    }

    public void setUplParser(UPLParser uplParser)
    {
        this.uplParser = uplParser;
    }

    // The body of this expression, without the breakpoint check of eval.
    protected UPLValue evalBody(Context context) throws UPLEvalException
    {
        // Breakpoints are skipped here, unlike in eval.
        return evalInternal(context);
    }
}
