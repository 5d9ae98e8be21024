package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.ParseException;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLValue;

/** A named setting whose value is calculated once, without context. */
public class Setting
extends ScopedStatement
{
	////
	//// Attributes
	////

	/** Setting name */
	protected String name = null;

	/** Location within the source */
	protected Token location = null;

	/** Statement to be evaluated for the value */
	protected Statement expression = null;

	/** Evaluated value of the setting */
	protected UPLValue value = null;

	////
	//// Construction
	////

	/** Create a new setting */
	public Setting(
		Token p_source,
		Token p_location,
		String p_name,
		Statement p_expression
	)
	throws ParseException
	{
		// The node's position comes from p_source, while p_location is kept for reporting the
		// setting's own errors.
		super(p_source);
		name = p_name;
		location = p_location;
		expression = p_expression;
		try
		{
			// The expression runs once, with no node context. Only expressions that need no
			// context can succeed, so a failure becomes a parse error at construction.
			value = p_expression.execute((NodeContext)null);
		}
		catch (UPLExecutionException e)
		{
			// The original exception text is dropped. The message names only the setting, at the
			// setting's location.
			throw new ParseException(
				ParseException.MESSAGE,
				p_location,
				"Value for the setting of '" +
				p_name +
				"' could not be calculated without context."
			);
		}
	}

	/** Return setting name */
	public String getName()
	{
		return name;
	}

	////
	//// Interpreting
	////

	/** Handle events and return the value calculated at construction */
	@Override
	public UPLValue execute(NodeContext p_context)
	throws UPLExecutionException
	{
		UPLValue l_result = null;
		handleEvents(p_context);
		// The expression is never run again. Subclasses may override getCachedValue to use the
		// context; here it is ignored.
		l_result = getCachedValue(p_context);
		return l_result;
	}

	/** Get the cached value */
	protected UPLValue getCachedValue(NodeContext p_context)
	throws UPLExecutionException
	{
		return value;
	}

	////
	//// Reflection
	////

	/** Describe this setting */
	@Override
	public String describe()
	{
		String l_result = null;
		l_result = "\nSET(name:" + name + "/prg:";
		if (expression != null)
			l_result += expression.describe();
		else
			l_result += "";
		if (value != null)
			l_result += "/value:" + value.getAsString();
		else
			l_result += "";
		l_result += ")";
		return l_result;
	}

	////
	//// Value handling
	////

	/** The value of this statement */
	public UPLValue getValue()
	{
		return value;
	}
}
