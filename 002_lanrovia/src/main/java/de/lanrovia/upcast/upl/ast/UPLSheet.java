/*
 * Root of a parsed UPL sheet, holding its function registry and a rule set body. A host drives it
 * in phases. bindParameters pushes a frame with the sheet's parameters; the run methods call sheet
 * functions such as initialize, main, finalize and error-finalize through UPLFunctionCall when
 * they are registered; execute runs the body. The registry must be set before any of these run.
 * applySettings matches the compile-side breakpoint settings against the handler.
 */
package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.compile.ParameterFrame;
import de.lanrovia.upcast.upl.core.BreakpointManager;
import de.lanrovia.upcast.upl.core.UplParser;
import de.lanrovia.upcast.upl.val.UPLId;
import de.lanrovia.upcast.upl.val.UPLNumeric;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;
import de.lanrovia.upcast.upl.val.UPLVoid;

import java.util.Enumeration;

/** The top of the model 
 * representing a upl sheet.
 */
public class UPLSheet extends Statement
{
	private UplParser definition = null;
	private FunctionRegistry functions = null;
	private RuleSet body = null;
	private de.lanrovia.upcast.upl.compile.BreakpointManager settings = null;
	private BreakpointManager handler = null;
	
	
	public UPLSheet()
	{
		super(null);

		this.functions = null;
		this.body = null;
	}
	
	public void setBody(RuleSet body)
	{
		this.body = body;
	}
	
	public void setFunctions(FunctionRegistry functions)
	{
		this.functions = functions;
	}
	
	public FunctionRegistry getFunctions()
	{
		return functions;		
	}
	
	public void setHandler(BreakpointManager handler)
	{
		this.handler = handler;
	}

	public void setSettings(de.lanrovia.upcast.upl.compile.BreakpointManager settings)
	{
		this.settings = settings;
	}

	public void bindParameters(NodeContext context) throws UPLExecutionException
	{
		ParameterFrame frame = new ParameterFrame();

		context.getEnvironment().getParameterStack().pushFrame(frame);
		
		
		// Parameters are handled in registry order. Each is declared in the frame, then given a
		// default by executing its definition.
		Enumeration e = this.functions.getParameters().elements(); 
		while (e.hasMoreElements())
		{
			ParameterDef p = (ParameterDef)e.nextElement();
			
			frame.declareVariable(p.getQualifiedName(), p.getType());
			UPLValue result = p.execute(context);
			
			
			// Only plain parameters can be overridden from the environment's parameter table,
			// looked up by expanded name and cast to the declared type. A failed cast becomes an
			// UPLExecutionException naming the value, type and parameter. Variable declarations
			// always keep their default.
			if (p instanceof VariableDeclaration == false) // not for variables
			{
				UPLValue value = (UPLValue) context.getEnvironment().getParameters().get(p.getQualifiedName().getExpandedName());
				if (value != null)
				{
					try
					{
						result = UPLValue.castValueToType(p.getSource().getContext(), p.getType(), value);
					}
					catch(UPLValueException ex)
					{
						throw new UPLExecutionException(p.getLocation().getPosition() + ": Invalid value '" 
								+ value.toString() + "' (coercion to '" + UPLValue.getTypeName(p.getType()) + "' could not be performed)"
								+ " for parameter '"  + p.getQualifiedName() + "' specified.");
					}													
				}
			}
			
			// The frame is left on the parameter stack; nothing in this class pops it.
			try
			{
				frame.setValue(p.getQualifiedName(), result);
			}
			catch(UPLExecutionException ex)
			{
				throw new UPLExecutionException(p.getLocation().getPosition() + ": " + ex.toString());
			}	
		}
	}


	public UPLValue runInitialize(NodeContext context) throws UPLExecutionException
	{
		// The registry is checked under the key initialize_, while the call uses the plain name.
		// Without that function the result is numeric zero.
		UPLValue result = new UPLNumeric(0.0, 0);
		
		if (this.functions.getFunction("initialize_") != null)
		{
			UPLFunctionCall call = new UPLFunctionCall("initialize", null,
														new ArgumentList(),	this.functions);
			result = call.execute(context);
		}
				
		return result;
	}

	
	public AbstractComponent.ActionMode getInitializeAction(NodeContext context) throws UPLExecutionException
	{
		AbstractComponent.ActionMode result = AbstractComponent.ActionMode.EXECUTE;
		
		if (this.functions.getFunction("initialize_") != null)
		{
			UPLFunctionCall call = new UPLFunctionCall("initialize", null,
														new ArgumentList(),	this.functions);

			UPLValue temp =call.execute(context);
			// The function's string result must exactly name an ActionMode constant, or
			// Enum.valueOf throws IllegalArgumentException. Without the function the action is
			// EXECUTE.
			result = AbstractComponent.ActionMode.valueOf(temp.getAsString());
		}
				
		return result;
	}
	
	
	public AbstractComponent.ExecutionResult runFinalize(NodeContext context, AbstractComponent.ExecutionResult progress) throws UPLExecutionException
	{
		AbstractComponent.ExecutionResult result = AbstractComponent.ExecutionResult.CONTINUE;
		
		// Passes the progress state as a single Id argument holding its enum name, then maps the
		// returned string back to an ExecutionResult. The result is CONTINUE if the sheet lacks
		// this function.
		if (this.functions.getFunction("finalize_Id") != null)
		{
			ArgumentList args = new  ArgumentList();
			UPLId arg = new UPLId(progress.toString());
			args.addArgument(new ValueStatement(arg), arg);
			
			UPLFunctionCall call = new UPLFunctionCall("finalize", null,
														args,	this.functions);

			result = AbstractComponent.ExecutionResult.valueOf(call.execute(context).getAsString());
		}
				
		return result;
	}

	public UPLValue runMain(NodeContext context) throws UPLExecutionException
	{
		UPLValue result = null;
		
		if (this.functions.getFunction("main_") != null)
		{
			UPLFunctionCall call = new UPLFunctionCall("main", null,
														new ArgumentList(),	this.functions);
			result = call.execute(context);
		}
		else
		{
			// Unlike the other phases, a missing main is an error.
			throw new UPLExecutionException("No function main defined.");
		}
		
		return result;
	}
	
	public UPLValue runMessageText(NodeContext context) throws UPLExecutionException
	{
		UPLValue result = null;
		
		
		// Calls message-text without first checking the registry.
		UPLFunctionCall call = new UPLFunctionCall("message-text", null,
													new ArgumentList(),	this.functions);
		result = call.execute(context);
				
		return result;
	}
	
	public UPLValue runFinalizeCode(NodeContext context) throws UPLExecutionException
	{
		UPLValue result = new UPLVoid("No function 'finalize()' defined.");
		
		if (this.functions.getFunction("finalize_") != null)
		{
			UPLFunctionCall call = new UPLFunctionCall("finalize", null,
														new ArgumentList(),	this.functions);
			result = call.execute(context);
		}
				
		return result;
	}

	/* Code which is executed when the pipeline execution fails
	 */
	public UPLValue runErrorFinalize(NodeContext context) throws UPLExecutionException
	{
		// Returns a descriptive void value when the sheet has no error-finalize function;
		// runFinalizeCode does the same for finalize.
		UPLValue result = new UPLVoid("No function 'error-finalize()' defined.");
		
		if (this.functions.getFunction("error-finalize_") != null)
		{
			UPLFunctionCall call = new UPLFunctionCall("error-finalize", null,
														new ArgumentList(),	this.functions);
			result = call.execute(context);
		}
				
		return result;
	}
	
	
	public UPLValue execute(NodeContext context) throws UPLExecutionException
	{
		UPLValue result = null;
		handleEvents(context);
		return fetchValue(context);
	}
	
	protected UPLValue fetchValue(NodeContext context) throws UPLExecutionException
	{
		UPLValue result = null;

		// Requires setBody to have been called; the rule set's value becomes the sheet's value.
		result = body.execute(context); // execute the body (the rule set)
		
		return result;
	}
	
	public void applySettings()
	{
		// Needs both setHandler and setSettings to have been called first.
		this.handler.matchBreakpoints(this.settings);
	}
	
	
	public String describe()
	{
		String result = null;
		result = "";
		result += "UPLSheet(";			
			// Absent parts are omitted, so a new sheet describes as UPLSheet().
			if (functions != null)
				result += functions.describe() + "\n";
			if (body != null)
				result +=  body.describe() + "\n";
		result += ")";
		return result;
	}

	public final RuleSet getBody()
	{
		return this.body;
	}

	public void setDefinition(UplParser uplParser) 
	{
		this.definition  = uplParser;
	}
}
