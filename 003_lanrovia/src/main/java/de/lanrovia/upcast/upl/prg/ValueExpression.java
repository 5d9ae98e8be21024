/*
 * Wraps a ready UPLValue as a program node; executing the node returns whatever the value's own
 * eval gives in the context. The one-argument constructor leaves the node without a source
 * location.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.compiler.SourceLocation;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;

public class ValueExpression extends Prg{
	private UPLValue value;

	public ValueExpression(UPLValue value){
		super(null);
		this.value = value;
	}

	public ValueExpression(SourceLocation location, UPLValue value){
		super(location);
		this.value = value;
	}

	@Override
	public UPLValue execute(Context context)
		throws UPLException
	{
		UPLValue result = null;

		this.notifyDebugger(context);

		result = this.executeBody(context);

		return result;
	}

	@Override
	protected UPLValue executeBody(Context context)
		throws UPLException
	{
		return this.value.eval(context);
	}

	@Override
	public String describe(){
		String description = "";

		if (this.value != null){
			// A null value is described as the empty string.
			description += "" + this.value.getDebugString();
		}

		description += "";

		return description;
	}
}
