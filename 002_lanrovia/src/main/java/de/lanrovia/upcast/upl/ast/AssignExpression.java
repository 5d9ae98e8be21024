package de.lanrovia.upcast.upl.ast;

import de.lanrovia.common.Constants;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.c.d.namespace.QualifiedName;

/**
 * Ast container for assigning a value to a variable.
 *
 */
public class AssignExpression extends Statement
{
	/** Name of the variable to be assigned. */
	private QualifiedName variable = null;

	/** Value assigned to the variable. */
	private Statement value = null;

	/** Position of the assignment in the code. */
	private Token position = null;

	/**
	 * Assigns a UPL expression to a variable.
	 *
	 * @param variable Name of the variable
	 * @param value Value to assign
	 * @param position Starting position of this statement.
	 */
	public AssignExpression(QualifiedName variable, Statement value, Token position)
	{
		// The source is this statement's own position token.
		super(position);

		this.variable = variable;
		this.value = value;
		this.position = position;
	}

	/**
	 * Assigns a UPL expression to a variable.
	 *
	 * @param nodes {@link NodeContext} stack of elements above this.
	 *
	 * @return {@link UPLValue} Return object of this execution - the value being assigned for later evaluation by the caller.
	 */
	@Override
	public UPLValue execute(NodeContext nodes) throws UPLExecutionException
	{
		UPLValue result = null;

		// The position is pushed so that errors during the assignment can report it through
		// peekContext; it is popped once evaluation ends, also on an error.
		nodes.pushContext(position);
		try
		{
			handleEvents(nodes);
			result = evaluate(nodes);
		}
		finally
		{
			nodes.popContext();
		}

		return result;
	}

	/**
	 * Core method to assign a given value to a variable. Assignments to realm variables will be done into the realm.
	 *
	 * @param nodes {@link NodeContext} stack of elements above this.
	 *
	 * @return {@link UPLValue} Return object of this execution - the value being assigned for later evaluation by the caller.
	 *
	 * @throws UPLExecutionException Any error while setting the variable.
	 */
	protected UPLValue evaluate(NodeContext nodes) throws UPLExecutionException
	{
		// The value is evaluated before the destination is chosen, so errors raised by the value
		// itself propagate without the position prefix added below.
		UPLValue result = value.execute(nodes);

		try
		{
			// The null check comes first; names whose namespace is listed in
			// kVarRealmNamespaceNames go to the realm, and every other name, including one without
			// a namespace, goes to the environment variables.
			if ((variable.getNamespaceUri() != null)
					&& (Constants.kVarRealmNamespaceNames.contains(variable.getNamespaceUri())))
			{
				nodes.setRealmValue(variable, result);
			}
			else
			{
				nodes.getEnvironment().getParameterStack().setVariable(variable, result);
			}
		}
		catch (UPLExecutionException theException)
		{
			// The position comes from the top of the context stack, which execute pushed for this
			// assignment.
			throw new UPLExecutionException(nodes.peekContext().getPosition() + ": "
					+ theException.toString());
		}

		// The assigned value itself is the result, so an assignment can be used as an expression.
		return result;
	}

	@Override
	public String describe()
	{
		String result = "";


		result = "ASSIGN(";
		if (variable != null)
			result = result + variable.toString() + ",";
		if (value != null)
			result = result + value.describe();
		result = result + ")";

		return result;
	}
}
