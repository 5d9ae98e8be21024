/*
 * Evaluates a conditional expression. The condition subtree is evaluated first, and its effective
 * boolean value picks which of the two branch subtrees is evaluated and returned.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

public class ConditionalExpr extends Prg {

	private UPLSymbol opSymbol = null;
	private Prg condition = null;
	private Prg thenExpression = null;
	private Prg elseExpression = null;

	public ConditionalExpr(UPLSymbol opSymbol, Prg condition, Prg thenExpression, Prg elseExpression) {
		// Unlike the binary operator nodes, this node takes its start symbol from the operator
		// symbol, not from the first operand.
		super(opSymbol);
		this.opSymbol = opSymbol;
		this.condition = condition;
		this.thenExpression = thenExpression;
		this.elseExpression = elseExpression;
	}

	public UPLValue eval(Context context) throws UPLEvalException {
		UPLValue result = null;
		obeyBreakpoint(context);

		result = evalInternal(context);

		return result;
	}

	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		UPLValue result = null;
		UPLValue condResult = null;

		try {
			condResult = condition.eval(context);
			// Only the chosen branch is evaluated, so the other branch's side effects never
			// happen. A value exception raised while computing the effective boolean value becomes
			// an evaluation error at the operator's position.
			if (condResult.getEffectiveBooleanValue())
				result = thenExpression.eval(context);
			else
				result = elseExpression.eval(context);
		} catch (UPLValueException e) {
			throw new UPLEvalException(opSymbol.getPosition() + ": " + e.toString());
		}
		return result;
	}

	public String getDebugString() {
		String result = "ConditionalExpression(";

		result += condition.getDebugString() + ",";
		result += thenExpression.getDebugString() + ",";
		result += elseExpression.getDebugString();

		return result + ")";
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}

}
