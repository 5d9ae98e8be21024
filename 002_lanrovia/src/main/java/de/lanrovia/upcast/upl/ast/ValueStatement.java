/*
 * Wraps a prebuilt value as a statement so it can be passed where statements are expected, as
 * UPLSheet.runFinalize does for its argument.
 */
package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLValue;

/** An wrapper for a single value,
 * interpreted at runtime.
 */
public class ValueStatement extends Statement
{

	private UPLValue value = null;
	
	public ValueStatement(UPLValue v)
	{
		super(null);
		this.value = v;
	}

	public ValueStatement(Token owner, UPLValue v)
	{
		super(owner);
		this.value = v;
	}

	public UPLValue execute(NodeContext context) throws UPLExecutionException
	{
		UPLValue result = null;
		handleEvents(context);
		return fetchValue(context);
	}
	
	protected UPLValue fetchValue(NodeContext context) throws UPLExecutionException
	{
		// The value is evaluated again on every execution rather than cached.
		return this.value.eval(context);
	}

	public String describe()
	{
		String result = null;
		result = "";
			if (value != null)
				result += value.getDebugString();
		result += "";
		return result;
	}
}
