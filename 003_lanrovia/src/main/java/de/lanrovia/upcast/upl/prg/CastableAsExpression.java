/*
 * Runs the operand and returns whatever castableAs reports for the requested type code, resolved
 * in the type context of this expression's location. Unlike CastAsExpression, it has no special
 * code for wrapping programs and no catch, so an exception from castableAs reaches the caller
 * unchanged.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.compiler.SourceLocation;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;

public class CastableAsExpression extends Prg{
	private SourceLocation location;

	private Prg operand;
	private int type;

	public CastableAsExpression(	SourceLocation location,
							Prg operand,
						    int type) {
		super(operand.getLocation());

		this.location = location;
		this.operand = operand;
		this.type = type;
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
		UPLValue result = null;

		result = this.operand.execute(context);

		// The operand's value is replaced by the check's result; the operand value itself is not
		// returned.
		result = result.castableAs(this.type, this.location.getTypeContext());

		return result;
	}

	@Override
	public String describe(){
		String description = "";

		description += "CASTABLEAS(" + this.operand.describe() +
							      "," + UPLValue.getTypeName(this.type) +
							      ")";

		return description;
	}
}
