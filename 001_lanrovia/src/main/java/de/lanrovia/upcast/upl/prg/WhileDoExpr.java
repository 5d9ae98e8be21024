package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;

public class WhileDoExpr extends Prg {
	private Prg conditionPrg = null;
	private Statements body = null;
	private UPLSymbol whiledoSymbol = null;
	int loopPasses = 0;
	int maxLoopPasses = 0;
	boolean limitPasses = false;

	public WhileDoExpr(UPLSymbol symb) {
		super(symb);
		whiledoSymbol = symb;
		conditionPrg = null;
		body = null;
		// The limit of 500 applies only while limitPasses is true, and the constructor sets it to
		// false.
		maxLoopPasses = 500;
	    limitPasses = false;
	}

	public void setCondition(Prg cond) {
		conditionPrg = cond;
	}

	public void setBody(Statements b) {
		body = b;
	}

	public UPLValue eval(Context context) throws UPLEvalException {
		Statistics stats = null;
		obeyBreakpoint(context);
		return evalInternal(context);
	}

	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		Statistics stats = null;
		UPLValue retval = new UPLVoid("No useful value returned from while.");
		UPLValue condition = conditionPrg.eval(context);

		// Reset on each evaluation, so every run of this loop node counts from zero.
		loopPasses=0;
		while (condition.getEffectiveBooleanValue()) {
			UPLValue bodyValue = body.eval(context); // a "Statements" object
			// Cancellation is checked after every body pass, before the special values are
			// handled.
			testForCancel(context);
			// Check for special values stored as or "broadcasted" by retval of statements
			if (bodyValue.isBreakValue()) {
				// reset the break "state" and leave the loop
				bodyValue.setBreakValue(false);
				// The break flag is cleared here so it does not also end an enclosing loop.
				break;
			}
			if (bodyValue.isContinueValue()) {
				// Reset the "special" value indicator
				bodyValue.setContinueValue(false);
			}
			// If the value of the statement was return with no useful result
			// "mark" it in the return value of the evaluation of the loop.
			if (bodyValue.isEmptyReturnValue()) {
				// An empty return is passed outward only as a flag on the loop's own result.
				retval.setEmptyReturnValue(true);
				break;
			}
			// If there was a "regular" return in the while, just break out
			// of the loop and return this value.
			if (bodyValue.isReturnValue()) {
				return bodyValue;
			}

			loopPasses++;
			// The check is strictly greater than, so with the limit at 500 the error comes after
			// the 501st pass.
			if (this.limitPasses && this.loopPasses>this.maxLoopPasses)
			{
				throw new UPLEvalException(whiledoSymbol.getPosition()
			              + ": Limit passes is activated: While loop considered as endless ("
			              + this.loopPasses +" loops) and stopped.");
			}


			// Otherwise carry out new iteration of the loop
			condition = conditionPrg.eval(context);
		}

		return retval;
	}

	public String getDebugString() {
		Statistics stats = null;
		return "WHILE(" + conditionPrg.getDebugString() + "/"
				+ body.getDebugString() + ")";
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}
}
