package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.c.d.namespace.QualifiedName;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;
import de.lanrovia.upcast.upl.val.UPLVoid;

/** For-each loop.
* Iterates through all elements of a list. Each element is assigned to the
* loop variable and the loop body is being run.
*/
public class ForEachLoop
extends Statement
{
	////
	//// Attributes
	////

	/** Variable name to use for each element to be fetched */
	private QualifiedName variable = null;

	/** Location of this statement within the source code */
	Token location = null;

	/** The expression to iterate */
	private Statement iterable = null;

	/** Body of the loop */
	private Statement body = null;

	////
	//// Construction
	////

	/** Create a new for-each loop */
	public ForEachLoop(
		Token p_source,
		Token p_location,
		QualifiedName p_variable,
		Statement p_iterable,
		Statement p_body
	)
	{
		super(p_source);
		location = p_location;
		variable = p_variable;
		iterable = p_iterable;
		body = p_body;
	}

	////
	//// Interpretation
	////

	/** Evaluate this for each loop.
	* Note that the for-each variable must already be defined.
	*/
	@Override
	public UPLValue execute(NodeContext p_context)
	throws UPLExecutionException
	{
		UPLValue l_result = null;
		handleEvents(p_context);
		l_result = iterate(p_context);
		return l_result;
	}

	/** Iterate through all the elements of the list to iterate */
	protected UPLValue iterate(NodeContext p_context)
	throws UPLExecutionException
	{
		UPLValue l_returnValue = null;
		// This void value is the result when the list is exhausted or the loop ends with a break.
		l_returnValue = new UPLVoid("No useful value returned from for-each.");
		try {
			// This only checks that the variable exists; the value looked up is discarded. Any
			// lookup failure is reported as an undefined variable at the loop's position.
			p_context.getEnvironment().getParameterStack().getVariable(variable);
		}
		catch (UPLExecutionException e) {
			throw new UPLExecutionException(location.getPosition() +
			                                ": Iterating variable '" + variable + "' not defined.");
		}
		UPLValue l_bodyResult = null;
		UPLList l_list = null;
		try {
			// The iterable is evaluated once, before the first pass. A cast failure replaces the
			// original message with a fixed one that has no position.
			l_list = UPLList.castToList(iterable.execute(p_context));
		}
		catch (UPLValueException e) {
			throw new UPLExecutionException("Error creating List for for-each-loop.");
		}
		for (int pos = 0; pos < l_list.getLength(); pos++)
		{
			UPLValue l_value = l_list.getValue(pos);
			// Elements go into the existing variable. After the loop it keeps the last element
			// assigned; with an empty list the body never runs and the variable is unchanged.
			p_context.getEnvironment().getParameterStack().setVariable(variable, l_value);
			// Evaluate loop body
			l_bodyResult = body.execute(p_context);
			// Cancelation
			checkCancel(p_context);
			// Interpret loop result
			if (l_bodyResult.isBreakValue())
			{
				// The break flag is cleared so an enclosing loop does not stop as well.
				l_bodyResult.setBreakValue(false);
				break;
			}
			else if (l_bodyResult.isEmptyReturnValue())
			{
				// An empty return marks this loop's own void result, so the return keeps
				// propagating outward.
				l_returnValue.setEmptyReturnValue(true);
				break;
			}
			else if (l_bodyResult.isReturnValue())
			{
				// A return with a value passes the body's value itself outward.
				l_returnValue = l_bodyResult;
				break;
			}
		}
		return l_returnValue;
	}

	////
	//// Reflection
	////

	/** Describe the structure of this statement */
	@Override
	public String describe()
	{
		String l_result = null;

		l_result = "FOREACH(" +
		           "name:" + variable.toString() +
		           "/in:" + iterable.describe() +
		           "/body:" + body.describe()
		           + ")";
		return l_result;
	}
}
