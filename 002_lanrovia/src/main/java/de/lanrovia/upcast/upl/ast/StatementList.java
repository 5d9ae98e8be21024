/*
 * Executes a block of UPL statements in order inside its own variable scope. While parsing,
 * addStatement collects statements and defineVariable registers the block's variables. At run
 * time, execute pushes a fresh parameter frame, initializes those variables, runs the statements
 * through fetchValue and pops the frame. Return, empty-return and break flags on values end the
 * block early. In GUI mode with the realm's singleStep setting on, a modal dialog pauses before
 * each statement.
 */
package de.lanrovia.upcast.upl.ast;

import de.lanrovia.dialog.MessageDialog;
import de.lanrovia.upcast.c.d.namespace.QualifiedName;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.compile.ParameterFrame;
import de.lanrovia.upcast.upl.core.ParseException;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

/** An ordered list of individual Statements.
 */
public class StatementList extends Statement
{
	private Vector<Statement> statements = null;
	/**
	 * Lookup table for duplicate checks; variableDeclarations keeps the same declarations in
	 * definition order for initialization.
	 */
	private Hashtable<QualifiedName, VariableDeclaration> variables = null;
	private Vector<VariableDeclaration> variableDeclarations = null;
	
	
	/**
	 * Shows the next statement's position, text and the current parameter stack. A dialog result
	 * of 1 aborts by throwing a RuntimeException that wraps an UPLExecutionException, because
	 * run() cannot throw checked exceptions.
	 */
	class SingleStepPrompt implements Runnable
	{
		Statement statement;
		NodeContext evaluation;
		StatementList outer;
		public SingleStepPrompt(StatementList outer, Statement statement, NodeContext evaluation)
		{
			this.statement = statement;
			this.evaluation = evaluation;
			this.outer = outer;
		}
		
		@Override
		public void run()
		{
			MessageDialog d = new MessageDialog(evaluation.getContext().getPipeline().getGuiModuleFrame());
			d.setFirstOption("Continue");
			d.setSecondOption("Stop");
			d.setTitle("UPL Single-Step");
			d.setQuestionType();
			d.setMessageText("" + 
								statement.getSource().getPosition() + "\n"
								+ statement.toString() + '\n'
								+ evaluation.getEnvironment().getParameterStack().toString()
								+ '\n' + "-----------------------"
					+ "---------------------------------------------------------");
			d.show();
			if (d.getResult() == 1)
			{
				throw new RuntimeException(
						new UPLExecutionException("User pressed the Cancel button."));
			}
		}
		
	};	


	public StatementList()
	{
		super(null);

		this.statements = new Vector<>();
		this.variables = new Hashtable<>();
		this.variableDeclarations = new Vector<>();
	}

	public StatementList addStatement(Statement s)
	{
		if (s != null)
		{
			// The first non-null statement supplies the block's source location, and stepping
			// becomes true as soon as any child steps. Null statements are ignored.
			if (this.source == null)
				this.source = s.getSource();
			
			statements.add(s);
			if (s.isStepping())
				this.stepping = true;
		}
		return this;
	}


	public UPLValue execute(NodeContext context) throws UPLExecutionException
	{
		UPLValue result = null;
		try
		{
			handleEvents(context);
			// popScope runs on both the normal path and the UPLExecutionException path to remove
			// the frame pushed by initializeVariables.
			this.initializeVariables(context);
			result = fetchValue(context);
		}
		catch(UPLExecutionException ex)
		{
			// pop local scope
			popScope(context);
			throw ex;
		}
		// pop local scope
		popScope(context);
		return result;
	}


	protected UPLValue fetchValue(NodeContext context) throws UPLExecutionException
	{
		UPLValue result = null;
		// Unless a return or break ends the block early, the block yields this void value rather
		// than the last statement's value. An empty list also yields it.
		UPLValue lastResult = new UPLVoid("No useful value returned from Statements.");

		Enumeration e = statements.elements();
		while (e.hasMoreElements())
		{
			Statement s = (Statement) e.nextElement();
			if ((context.getContext().getPipeline().getRunMode() == Module.ClientType.GUI) 
					&& (context.getRealmContext() != null)
					&& (context.getRealmContext().getSetValue("singleStep").getEffectiveBooleanValue()))
			{
				try
				{
					// invokeAndWait blocks until the user answers. A Stop arrives wrapped in
					// InvocationTargetException, and its UPLExecutionException cause is rethrown.
					// Other failures are swallowed, so execution continues.
					SwingUtilities.invokeAndWait(new SingleStepPrompt(this, s, context));
				}
				catch (InvocationTargetException exInv) // The overwritten run() method of SingleStepPrompt throws a RuntimeException
				{
					if (exInv.getTargetException().getCause() instanceof UPLExecutionException)
					{
						UPLExecutionException execEx = (UPLExecutionException)exInv.getTargetException().getCause();
						// propagate UPLExecutionException
						throw execEx;
					}
				}
				catch (Exception ex) // don't crash the application if single-stepping fails
				{
					if (ex.getCause() instanceof UPLExecutionException)
					{
						UPLExecutionException execEx = (UPLExecutionException)ex.getCause();
						// propagate UPLExecutionException
						throw execEx;
					}
				}
			}
			result = s.execute(context);
			checkCancel(context);

			// Assumes every terminal statement is a ReturnStatement. Both the statement's value
			// and the fallback are flagged, so whichever is returned carries the return marker. A
			// variable return also marks them empty.
			if (s.isTerminal())
			{
				result.setReturnValue(true);
				lastResult.setReturnValue(true);
				if (((ReturnStatement) s).isVariableReturn())
				{
					result.setEmptyReturnValue(true);
					lastResult.setEmptyReturnValue(true);
				}
			}
			// The order of checks matters. An empty return yields the flagged void value. A normal
			// return is evaluated against the current variables before the frame is popped. A
			// break is passed upward with its flag set.
			if (result.isEmptyReturnValue())
			{
				lastResult.setEmptyReturnValue(true);
				return lastResult;
			}
			if (result.isReturnValue())
			{
				result.eval(context);

				return result;// mind. current Variable-Values.
			}
			if (s.isBreak())
				result.setBreakValue(true);
			if (result.isBreakValue())// mind. current Variable-Values.
				return result;
		}
		return lastResult;
	}

	/* called during syntax analysis 
	 */
	public void defineVariable(VariableDeclaration v) throws ParseException
	{
		// A duplicate qualified name in the same block is rejected at parse time, and the message
		// cites the first definition's position.
		VariableDeclaration vDef = (VariableDeclaration) variables.get(v.getQualifiedName());
		if (vDef != null)
		{
			throw new ParseException(ParseException.MESSAGE, v.getLocation(), "variable '" + v.getQualifiedName() + "' already defined at " + vDef.getLocation().getPosition());
		}
		variables.put(v.getQualifiedName(), v);
		variableDeclarations.add(v);
	}

	/* variables are initialized ad runtime 
	 */
	private void initializeVariables(NodeContext context) throws UPLExecutionException
	{
		ParameterFrame frame = new ParameterFrame();

		context.getEnvironment().getParameterStack().pushFrame(frame); // push empty frame

		Enumeration e = variableDeclarations.elements();
		while (e.hasMoreElements())
		{
			VariableDeclaration v = (VariableDeclaration) e.nextElement();

			// In declaration order, each variable is declared in the new frame before its
			// initializer runs. A failed assignment is rethrown with the declaration's position.
			frame.declareVariable(v.getQualifiedName(), v.getType());

			UPLValue result = v.execute(context);
			try
			{
				frame.setValue(v.getQualifiedName(), result);
			}
			catch (UPLExecutionException ex)
			{
				throw new UPLExecutionException(v.getLocation().getPosition() + ": " + ex.toString());
			}
		}
	}

	private void popScope(NodeContext context)  
	{
		context.getEnvironment().getParameterStack().popFrame();
	}

	public String describe()
	{
		String result = null;
		result = "";
		boolean first = true;
		result += "Statements(";
		if (statements != null)
		{
			Enumeration e = statements.elements();
			while (e.hasMoreElements())
			{
				if (first == false)
					result += ",";
				else
					first = false;
				Statement s = (Statement) e.nextElement();
				result += s.describe();
			}
		}
		result += ")";
		return result;
	}
}
