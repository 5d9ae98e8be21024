package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLNull;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.c.d.namespace.QualifiedName;

/**
 * Container for a CSS attribute.
 *
 */
public class AttributeExpression extends Statement
{
	/** Starting position of this expression. */
	private Token position = null;

	/** Name of the attribute. */
	private QualifiedName attribute;

	/**
	 * Fetches the value of a given CSS/XML attribute.
	 *
	 * @param attributeName Name of the attribute to check in the current context.
	 * @param position Starting position of this statement.
	 */
	public AttributeExpression(QualifiedName attributeName, Token position)
	{
		// Unlike the binary expressions, the source here is this expression's own position token.
		super(position);
		this.attribute = attributeName;
		this.position = position;
	}

	/**
	 * Fetches the value of the specified attribute from the XML/CSS request.
	 *
	 * @param nodes {@link NodeContext} stack of elements above this.
	 *
	 * @return {@link UPLValue} Return object of this execution.
	 *         <br>This value should be evaluated by the caller.
	 */
	@Override
	public UPLValue execute(NodeContext nodes) throws UPLExecutionException
	{
		UPLValue result = null;

		handleEvents(nodes);
		result = evaluate(nodes);

		return result;

	}

	/**
	 * Core method for fetching the attribute value from the current node context.
	 *
	 * @return Attribute value as a UPL value
	 */
	protected UPLValue evaluate(NodeContext nodes) throws UPLExecutionException
	{
		UPLValue result = null;
		
		// Without a node context the lookup is skipped, and the result falls through to the
		// UPLNull below.
		if (nodes != null)
		{
			try
			{
				result = nodes.getCssUplValue(attribute);
			}
			catch (UPLExecutionException e)
			{
				// Lookup errors are rethrown with this position and the attribute's expanded name.
				throw new UPLExecutionException(position.getPosition() + ": invalid namespace in attribute '" + attribute.getExpandedName() + "': " + e.toString() + ".");
			}
		}
		if (result == null)
		{
			// A missing attribute yields a UPLNull carrying a message, not an exception, so
			// callers receive a null value they must test themselves.
			result = new UPLNull("Attribute '" + attribute.getExpandedName() + "' does not exist");
		}

		return result;
	}

	@Override
	public String describe()
	{
		String result = "";
		String prefix = "";

		result = "ATTRIBUTE(" + attribute.getExpandedName();
		result = result + ")";

		return result;
	}
}
