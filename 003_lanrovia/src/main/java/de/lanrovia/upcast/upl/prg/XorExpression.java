/*
 * Computes the exclusive OR of two subprograms' effective boolean values as a UPLBool. Both
 * operands run, left first, because XOR cannot be decided from one side; for example, true with
 * true gives false. Value errors are rewrapped with this node's position.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.compiler.SourceLocation;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

public class XorExpression extends Prg{
	private SourceLocation location;
	private Prg left, right;

	public XorExpression(SourceLocation location, Prg left, Prg right) {
		// As in AndExpression, the Prg location is the left operand's, while the stored location
		// labels error messages.
		super(left.getLocation());
		this.location = location;
		this.left = left;
		this.right = right;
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

		try{
			result = new UPLBool(this.left.execute(context).
							     getEffectiveBooleanValue() ^
								 this.right.execute(context).
								 getEffectiveBooleanValue());
		}
		catch(UPLValueException uve){
			throw new UPLEvalException(this.location.getPositionString() + ": " + uve.toString());
		}

		return result;
	}

	@Override
	public String describe(){
		return "XOR(" + this.left.describe() +
			   "," + this.right.describe() +
			   ")";
	}
}
