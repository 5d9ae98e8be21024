/*
 * Evaluates a logical AND of two subprograms to a UPLBool, using one of two modes fixed at
 * construction. Mode 1 runs the right operand only when the left one's effective boolean value is
 * true. Mode 2 runs both operands, left first, so the right operand's side effects happen even
 * when the left is false. Value conversion errors are rewrapped as UPLEvalException, prefixed with
 * the position held in this expression's own location field.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.compiler.SourceLocation;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

public class AndExpression extends Prg{
	private SourceLocation location;

	// 1: lazy evaluation, 2: strict evaluation
	private int mode;
	private Prg left, right;

	public AndExpression(SourceLocation location, int mode, Prg left, Prg right) {
		// The node's Prg location is the left operand's, while the separate location field used
		// for error messages is the one passed in.
		super(left.getLocation());

		this.location = location;

		this.mode = mode;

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

		UPLValue leftValue = null;
		UPLValue rightValue = null;

		try{
			if (this.mode == 1){
				leftValue = this.left.execute(context);

				// lazy evaluation (fast & partial):
				if (leftValue.getEffectiveBooleanValue()){ // first part is true: see what the second part is
					rightValue = this.right.execute(context);

					result = new UPLBool(rightValue.getEffectiveBooleanValue());
				}
				else{ // first part is allready false
					result = new UPLBool(false);
				}
			}
			else
			if (this.mode == 2){
				leftValue = this.left.execute(context);
				rightValue = this.right.execute(context);

				result = new UPLBool(leftValue.getEffectiveBooleanValue() &&
									 rightValue.getEffectiveBooleanValue()
									);
			}
			else{
				// A mode other than 1 or 2 fails only at run time, not at construction; the catch
				// below wraps this message like any other value error.
				throw new UPLValueException("internal error: no evaluation type for and-expression set");
			}
		}
		catch(UPLValueException uve){
			throw new UPLEvalException(this.location.getPositionString() + ": " + uve.toString());
		}

		return result;
	}

	@Override
	public String describe(){
		return "AND(" + this.left.describe() +
			   "," + this.right.describe() +
			   ")";
	}
}
