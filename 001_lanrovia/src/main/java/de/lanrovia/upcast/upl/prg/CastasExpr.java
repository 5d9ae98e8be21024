/*
 * Evaluates a cast-as expression to the stored target type. For every target code but one,
 * evalInternal evaluates the operand and calls castAs with a namespace context built from the
 * operator symbol. A value exception from that call becomes an evaluation error prefixed with the
 * operator's position. The remaining code does not evaluate the operand; it wraps the operand
 * program in a UPLPrg instead.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLPrg;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

public class CastasExpr extends Prg {

	private UPLSymbol opSymbol = null;
	private Prg prg = null;
	private int targetType = 1;

	public CastasExpr(UPLSymbol opSymbol, Prg prg, int targetType) {
		super(prg.getStartSymbol());
		this.opSymbol = opSymbol;
		this.prg = prg;
		this.targetType = targetType;
	}

	public UPLValue eval(Context context) throws UPLEvalException {
		UPLValue result = null;
		obeyBreakpoint(context);

		result = evalInternal(context);

		return result;
	}

	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		UPLValue result = null;

		// Type 10 wraps the unevaluated program itself.
		if (targetType == 10)
			result = new UPLPrg(new ExpressionWrapper(prg));
		else {
			UPLValue left = prg.eval(context);
			try {
				result = left.castAs(targetType, opSymbol.getNamespaceManager().toUpcastNamespaceContext());
			} catch (UPLValueException e) {
				throw new UPLEvalException(opSymbol.getPosition() + ": " + e.toString());
			}
		}

		return result;
	}

	public String getDebugString() {
		String result = "CASTAS(";

		result += prg.getDebugString() + ",";
		// The debug text shows the target by its type name rather than its numeric code.
		result += UPLValue.getTypeName(targetType);

		return result + ")";
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}

}
