/*
 * Applies one unary operator, chosen by an integer code, to a subprogram's value. Plus, minus and
 * not only compute a new value. The increment and decrement codes also write the new value back
 * through the subprogram, which must then implement Assignable. Pre forms return the new value,
 * and post forms return the value read before the change. The SourceLocation in the field named
 * operand supplies the position for error messages.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.compiler.SourceLocation;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;

public class UnaryExpression extends Prg{

	private SourceLocation operand;
	// operator codes: 0 unary plus, 1 unary minus, 2 not,
	// 3/4 pre-increment/-decrement, 5/6 post-increment/-decrement
	private int operator;
	private Prg expression;

	public UnaryExpression(	SourceLocation location,
							SourceLocation operand,
							int operator,
							Prg expression)
	{
		super(location);

		this.operand = operand;
		this.operator = operator;
		this.expression = expression;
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

		// The operand is evaluated once for every code; for example, if x holds 5 and increment
		// yields 6, post-increment returns 5 and stores 6, while pre-increment both returns and
		// stores 6.
		UPLValue operandValue = this.expression.execute(context);

		try{
			if (this.operator == 0){
				result = operandValue.affirmate();
			}
			else
			if (this.operator == 1){
				result = operandValue.negate();
			}
			else
			if (this.operator == 2){
				result = operandValue.not();
			}
			else
			if (this.operator == 3){
				// The cast throws ClassCastException if the subprogram is not Assignable, and that
				// exception is not caught by the UPLException handler below.
				result = operandValue.increment();
				((Assignable)this.expression).assign(context,result);
			}
			else
			if (this.operator == 4){
				result = operandValue.decrement();
				((Assignable)this.expression).assign(context,result);
			}
			else
			if (this.operator == 5){
				UPLValue tmpValue = operandValue.increment();
				((Assignable)this.expression).assign(context,tmpValue);
				result = operandValue;
			}
			else
			if (this.operator == 6){
				UPLValue tmpValue = operandValue.decrement();
				((Assignable)this.expression).assign(context,tmpValue);
				result = operandValue;
			}
		}
		catch(UPLException upe){
			// Errors from the value operations or the write-back are prefixed with the position
			// held in operand.
			throw new UPLEvalException(this.operand.getPositionString() + ": " + upe.toString());
		}

		return result;
	}

	@Override
	public String describe(){
		String description = "";

		if (this.operator == 0){
			description += "UPLUS";
		}
		else
		if (this.operator == 1){
			description += "UMINUS";
		}
		else
		if (this.operator == 2){
			description += "NOT";
		}
		else
		if (this.operator == 3){
			description += "PREPLUSPLUS";
		}
		else
		if (this.operator == 4){
			description += "PREMINUSMINUS";
		}
		else
		if (this.operator == 5){
			description += "POSTPLUSPLUS";
		}
		else
		if (this.operator == 6){
			description += "POSTMINUSMINUS";
		}

		description += "(";

		description += this.expression.describe() + ")";

		return description;
	}
}
