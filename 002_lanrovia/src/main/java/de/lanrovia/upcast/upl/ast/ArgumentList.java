package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.val.UPLValue;

import java.util.Enumeration;
import java.util.Vector;

/**
 * List of UPL expressions executed together with their results.
 *
 */
public class ArgumentList extends Statement
{
	/** List of all UPL expressions to execute and evaluate. */
	private Vector expressions = null;

	/** UPL results correlated to the list of expressions. */
	private Vector values = null;

	/**
	 * Holds the expressions to evaluate and the evaluated values.
	 */
	public ArgumentList()
	{
		// There is no source yet; it is taken from the first argument added.
		super(null);
		this.expressions = new Vector();
		this.values = new Vector();
	}

	/**
	 * Add a UPL expression without a resolved value.
	 *
	 * @param argument Add this expression without any result.
	 *
	 * @return This argument list.
	 */
	public ArgumentList addArgument(Statement argument)
	{
		// Only the first argument added sets the source token.
		if (source == null) {
			source = argument.getSource();
		}
		// No value is added here, so the values list can be shorter than the expressions list
		// until evaluate runs.
		this.expressions.add(argument);
		return this;
	}

	/**
	 * Add a UPL expression with the value already resolved.
	 *
	 * @param argument Expression to resolve.
	 * @param value Resolved expression value.
	 *
	 * @return This argument list.
	 */
	public ArgumentList addArgument(Statement argument, UPLValue value)
	{
		if (source == null) {
			source = argument.getSource();
		}
		this.expressions.add(argument);
		this.values.add(value);
		return this;
	}

	/**
	 * Sets an expression (and its value) explicitly.
	 *
	 * @param index Index of the expression in the expression list/array.
	 * @param argument Expression to set.
	 * @param value Resolved expression value to set.
	 *
	 * @return This argument list.
	 */
	public ArgumentList setArgument(int index, Statement argument, UPLValue value)
	{
		// Replaces existing entries, so the index must already exist in both lists.
		this.expressions.set(index, argument);
		this.values.set(index, value);
		return this;
	}

	/**
	 * Removes an expression by a given index.
	 *
	 * @param index Index of the expression in the expression list/array.
	 */
	public void removeArgument(int index)
	{
		// Removal needs an index within the expressions list; a value is removed only if one exists.
		if ((index >= 0) && (this.expressions.size() > index))
		{
			this.expressions.removeElementAt(index);
			if (this.values.size() > index)
			{
				this.values.removeElementAt(index);
			}
		}
	}

	/**
	 * Returns the size of the expression list.
	 *
	 * @return Number of expressions stored in this list.
	 */
	public int size()
	{
		// This counts expressions, not resolved values.
		return this.expressions.size();
	}

	/**
	 * Returns a UPL expression in the list by its index.
	 *
	 * @param index Request expression index (zero based).
	 *
	 * @return Requested UPL expression.
	 *
	 * @see Statement
	 */
	public Statement getExpression(int index)
	{
		return (Statement) this.expressions.get(index);
	}

	/**
	 * Returns the evaluated UPL expression value.
	 *
	 * @param index Request value index (zero based).
	 *
	 * @return UPL value from this list.
	 *
	 * @see UPLValue
	 */
	public UPLValue getValue(int index)
	{
		// Values reflect the last evaluation, or those added with addArgument(argument, value).
		return (UPLValue) this.values.get(index);
	}

	/**
	 * Executes a list of arguments.
	 *
	 * @param nodes {@link NodeContext} stack of elements above this.
	 *
	 * @return Always null; the evaluated values are kept in this list.
	 */
	@Override
	public UPLValue execute(NodeContext nodes) throws UPLExecutionException
	{
		UPLValue result = null;

		handleEvents(nodes);
		// The result is always null; the evaluated values are read back through getValue.
		result = evaluate(nodes);

		return result;

	}

	/**
	 * Core method for evaluating all expressions in a list.
	 *
	 * @return Null value, because arguments are evaluated separately.
	 */
	protected UPLValue evaluate(NodeContext nodes) throws UPLExecutionException
	{
		/* Initialize the list of values. */
		this.values = new Vector();

		// The values list was just replaced, so values supplied earlier through addArgument are
		// discarded; expressions are evaluated in list order.
		Enumeration theExpressions = this.expressions.elements();
		while (theExpressions.hasMoreElements())
		{
			/* Get actual expression */
			Statement theExpressionToken = (Statement) theExpressions.nextElement();

			/* Evaluate the argument. */
			UPLValue theValue = theExpressionToken.execute(nodes);

			/* Add resolved value. */
			this.values.add(theValue);
		}

		// The evaluated values are stored in this list, so null is returned.
		return null;
	}

	@Override
	public String describe()
	{
		String result;
		Object nextTok = null;
		boolean first = true;

		result = "";

		result = "Arguments(";
		if (expressions != null)
		{
			Enumeration toks = expressions.elements();
			while (toks.hasMoreElements())
			{
				if (!first)
				{
					result = result + ",";
				}
				else
					first = false;
				result = result + ((Statement) toks.nextElement()).describe();
			}
		}

		result = result + ")";

		return result;
	}
}
