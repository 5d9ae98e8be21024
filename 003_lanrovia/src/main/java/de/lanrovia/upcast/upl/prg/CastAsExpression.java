/*
 * Converts an operand program's value to the type given by an integer type code, resolved in the
 * type context of this expression's own location. Type code 10 is the exception: the operand is
 * not run but wrapped whole as a UPLPrg value. Conversion failures become UPLEvalException
 * prefixed with this expression's position.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.compiler.SourceLocation;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLPrg;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

public class CastAsExpression extends Prg{
	private SourceLocation location;
	private Prg operand;
	private int type;

	public CastAsExpression(	SourceLocation location,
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

		if (this.type == 10){ // program type: the operand is wrapped without being evaluated
			result = (UPLValue)new UPLPrg(this.operand);
		}
		else{
			UPLValue operandValue = this.operand.execute(context);
			try{
				// castAs receives the type context of this expression's location, not the
				// operand's.
				result = operandValue.castAs(this.type, this.location.getTypeContext());
			}
			catch(UPLValueException uplve){
				throw new UPLEvalException(this.location.getPositionString() + ": " + uplve.toString());
			}
		}
		return (result);
	}

	@Override
	public String describe(){
		String description = "";

		description += "CASTAS(" + this.operand.describe() +
							   "," + UPLValue.getTypeName(this.type) +
					        ")";

		return description;
	}
}
