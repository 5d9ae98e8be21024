package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.c.d.namespace.QualifiedName;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.compile.ParameterFrame;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;

import java.util.Enumeration;
import java.util.Vector;

/** A small try-catch clause.
* In this implementation, the try can have following features:
* <ul>
*   <li>One or more <i>catch</i>-event handlers that are executed on according events.</li>
*   <li>An <i>else</i>-event handler, executed after the try and any catch.</li>
* </ul>
*/
public class TryCatch
extends Statement
{
	////
	//// Attributes
	////

	/** Statement block to be tried */
	private Statement tryBody = null;

	/** List of bodies executed when an error occurs */
	private Vector<Statement> catchBodies = null;

	/** List of exception kinds caught by each body */
	private Vector<Integer> catchKinds = null;

	/** List of variables receiving the exception message for each body */
	private Vector<QualifiedName> catchVariables = null;

	/** Body executed after the try and any catch */
	private Statement elseBody = null;

	////
	//// Construction
	////

	/** Create an empty try-catch clause */
	public TryCatch(
		Token p_source
	)
	{
		super(p_source);
		// The three vectors are parallel, with one entry per catch at the same index.
		catchBodies = new Vector<Statement>();
		catchKinds = new Vector<Integer>();
		catchVariables = new Vector<QualifiedName>();
	}

	/** Set the body to be tried.
	* A statement block is usually provided in launguage syntax.
	*/
	public void setTryBody(Statement p_tryBody)
	{
		tryBody = p_tryBody;
	}

	/** Add a body that is executed on a given exception.
	* Multiple catches are able to catch the same exception.
	* The first applicable catch will execute its body.
	* Here, this order is defined by (a) the order of code and (b) the order of call to this
	* method.
	* If no catch matches, the result is a void value.
	*/
	public void addCatch(Statement p_body, QualifiedName p_variable, int p_kind)
	{
		catchBodies.add(p_body);
		// The kind is compared later with UPLExecutionException.matches, not with plain equality.
		catchKinds.add(Integer.valueOf(p_kind));
		catchVariables.add(p_variable);
	}

	/** Set the body executed after the try and any catch */
	public void setElseBody(Statement p_elseBody)
	{
		elseBody = p_elseBody;
	}

	////
	//// Interpretation
	////

	/** Handle events and run the clause */
	@Override
	public UPLValue execute(NodeContext p_context)
	throws UPLExecutionException
	{
		// The returned results
		UPLValue l_result = null;
		handleEvents(p_context);
		l_result = run(p_context);
		return l_result;
	}

	/** Interprete the executable branches */
	protected UPLValue run(NodeContext p_context)
	throws UPLExecutionException
	{
		// The returned results
		UPLValue l_result = null;
		// A try body must be set before the clause is run.
		try {
			// Run the try statement
			l_result = tryBody.execute(p_context);
		}
		catch (RuleException e) {
			// Rule exceptions are passed on unchanged
			throw e;
		}
		catch (UPLExecutionException e)
		{
			// Set the default result as Void if exception occurs.
			l_result = new UPLVoid(getSource().getPosition() + ": try statement failed.");
			// Perform the catch that fits
			for (int i = 0; i < catchBodies.size(); i++)
			{
				// Catches are tested in the order they were added, and the first match wins. If
				// none matches, the error is swallowed and the result stays the void value.
				boolean l_matches = UPLExecutionException.matches(
					e.getExceptionKind(),
					catchKinds.elementAt(i)
				);
				// The first catch-variable that fits catches the error.
				if (l_matches == true)
				{
					QualifiedName l_variable = catchVariables.elementAt(i);
					// Each handled catch gets a fresh frame that holds only its variable. The
					// variable is declared with type index 5 and holds the exception's string
					// form.
					ParameterFrame l_parameters = new ParameterFrame();
					p_context.getEnvironment().getParameterStack().pushFrame(l_parameters);
					l_parameters.declareVariable(l_variable, 5);
					l_parameters.setValue(l_variable, new UPLString(e.toString()));
					// Execute the catch clause
					try {
					l_result = catchBodies.elementAt(i).execute(p_context);
					}
					catch (UPLExecutionException ee) {
						// The frame is popped on error too, so the variable stack stays balanced.
						// The error then propagates and the else body is skipped.
						p_context.getEnvironment().getParameterStack().popFrame();
						throw ee;
					}
					p_context.getEnvironment().getParameterStack().popFrame();
					break;
				}
			}
		}
		catch (Exception e) {
			// Handle non-UPLExecution exceptions
			throw new UPLExecutionException(e.toString());
		}
		// The else body runs after a successful try or a handled catch, but not when an exception
		// propagates. Only an empty or valued return replaces the result; other results such as
		// breaks do not.
		if (elseBody != null) {
			// Always execute the else body when this is set.
			// A return from the else body replaces the result.
			UPLValue l_elseResult = elseBody.execute(p_context);
			if (l_elseResult.isEmptyReturnValue() || l_elseResult.isReturnValue()) {
				l_result = l_elseResult;
			}
		}
		return l_result;
	}

	/** Describe structure in a kind of XML-Dialect */
	@Override
	public String describe()
	{
		String l_result = null;
		l_result = "TRYCATCH(";
		if (tryBody != null) {
			l_result += tryBody.describe();
		}
		// The description shows kinds and bodies but leaves out the catch variables.
		if (catchBodies != null) {
			Enumeration<Statement> l_catchBodies = catchBodies.elements();
			Enumeration<Integer> l_catchKinds = catchKinds.elements();
			while (l_catchBodies.hasMoreElements() == true) {
				l_result += "/catch:" +
				            l_catchKinds.nextElement() +
				            ":" +
				            l_catchBodies.nextElement().describe();
			}
		}
		if (elseBody != null) {
			l_result += "/else:" + elseBody.describe();
		}
		l_result += ")";
		return l_result;
	}
}
