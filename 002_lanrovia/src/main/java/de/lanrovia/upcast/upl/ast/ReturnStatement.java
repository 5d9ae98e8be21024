package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLValue;

/** A return statement.
* Evaluates the given expression and compares the type of the result with the
* return type expected by the current context, throwing an exception if they differ.
*/
public class ReturnStatement
extends Statement
{
	/** Statement to return */
	private Statement expression = null;

	/** Source of this statement for error messages */
	private Token location = null;

	/** Create a return statement */
	public ReturnStatement(Statement p_expression, Token p_location)
	{
		super(p_location);
		expression = p_expression;
		location = p_location;
		stepping = true;
	}

	/** A return always is a terminal statement */
	@Override
	public boolean isTerminal() { return true; }

	/** Check whether the returned expression is an empty statement
	* @return True if return statement returns a variable
	*/
	public boolean isVariableReturn() { return (expression instanceof EmptyStatement); }

	/** Return statement will evaluate to the return value */
	@Override
	public UPLValue execute(NodeContext p_context)
	throws UPLExecutionException
	{
		// The location is pushed before events and evaluation, so both run with this return as the
		// current context. It is popped when the return ends, also on an error.
		UPLValue l_result = null;
		// Push the location of this return as context
		p_context.pushContext(location);
		try
		{
			// Handle events
			handleEvents(p_context);
			// Evaluate the expression
			l_result = computeReturn(p_context);
		}
		finally
		{
			p_context.popContext();
		}
		return l_result;
	}

	/** Evaluate and return errors on type failure */
	protected UPLValue computeReturn(NodeContext p_context)
	throws UPLExecutionException
	{
		// The expected type is read with peekIndex while this return's location is still pushed.
		UPLValue l_result = expression.execute(p_context);
		// Sort out failures based on unexpected type; expected types kTYPE_VOID and kTYPE_VALUE accept any type
		if (p_context.peekIndex() != UPLValue.kTYPE_VOID &&
		    p_context.peekIndex() != UPLValue.kTYPE_VALUE &&
		    l_result.getType() != p_context.peekIndex()
		) {
			// The message gives the expected and actual type names and the value in UPL form,
			// which helps locate the mismatch.
			throw new UPLExecutionException(location.getPosition() +
				": Expected type '" + UPLValue.getTypeName(p_context.peekIndex()) +
				"' for return. Got type '" +
				l_result.getTypeName() +
				"' instead (value:" + l_result.getAsUPL() + ").");
		}
		return l_result;
	}

	/** Return a description of this statement and its elements */
	@Override
	public String describe()
	{
		String l_result = null;
		l_result = "RETURN(";
		// describe tolerates a null expression, but execute does not.
		if (expression != null) {
			l_result += expression.describe();
		}
		l_result += ")";
		return l_result;
	}
}
