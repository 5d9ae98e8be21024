/*
 * Evaluates a do-while loop. The condition and body are set after construction through
 * setCondition and setBody, and both must be set before evaluation. The body runs first, and then
 * the condition's effective boolean value decides whether another pass follows. After each pass
 * the loop checks for cancellation and clears a break or continue flag on the body's value. A
 * break or an empty return leaves the loop, and a return value is handed back directly.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;
import lombok.SneakyThrows;

public class DoWhileExpr extends Prg {

	private Prg conditionPrg = null;
	private Statements body = null;
	private UPLSymbol whileSymbol = null;

	//security counter to break infinitive loop
	int loopPasses = 0;
	/**
	 * This is the pass limit. The value 500 set in the constructor is enforced only while
	 * limitPasses is true, and the constructor sets limitPasses to false.
	 */
	int maxLoopPasses = 0;
	boolean limitPasses = false;

	public DoWhileExpr(UPLSymbol whileSymbol) {
		super(whileSymbol);

		this.whileSymbol = whileSymbol;
		conditionPrg = null;
		body = null;
		maxLoopPasses = 500;
		limitPasses = false;
	}

	public void setCondition(Prg conditionPrg) {
		this.conditionPrg = conditionPrg;
	}

	public void setBody(Statements body) {
		this.body = body;
	}

	public UPLValue eval(Context context) throws UPLEvalException {
		UPLValue result = null;
		obeyBreakpoint(context);

		result = evalInternal(context);

		return result;
	}

	@SneakyThrows
	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		// An empty return inside the body is reported by setting the empty-return flag on this
		// result.
		UPLValue result = new UPLVoid("No useful value returned from do-while.");
		UPLValue condition = null;

		//security counter to break infinitive loop
		loopPasses = 0;

		do {
			condition = body.eval(context);

			//Check for a "cancel" command.
			testForCancel(context);

			//Check if a return, break or continue stopped the loop:
			if (condition.isBreakValue()) {
				condition.setBreakValue(false);
				break;
			}
			else if (condition.isContinueValue()) {
				condition.setContinueValue(false);
			}
			// A continue only clears its flag; the empty-return and return checks still run for
			// that value before the condition is tested.
			if (condition.isEmptyReturnValue()) {
				result.setEmptyReturnValue(true);
				break;
			}
			if (condition.isReturnValue()) {
				return condition;
			}

			//Regard infinite loop.
			loopPasses++;
			if ((limitPasses == true) &&
					(loopPasses > maxLoopPasses))
				throw new UPLEvalException(whileSymbol.getPosition() + ": Limit passes is activated: DoWhile loop considered as endless (" + loopPasses + " loops) and stopped.");

		} while (conditionPrg.eval(context).getEffectiveBooleanValue());

		return result;
	}

	public String getDebugString() {
		String name = "DOWHILE(";

		name += conditionPrg.getDebugString() + "/";
		name += body.getDebugString() + ")";

		return name;
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}

}
