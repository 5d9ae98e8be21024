/*
 * Evaluates a binary multiply, divide or modulo node of a UPL expression tree. eval checks the
 * breakpoint first. evalInternal then evaluates the left and the right operand, rejects null
 * operands and hands the arithmetic to the left value's times, div or mod. Value-level errors are
 * rethrown as UPLEvalException, prefixed with the operator's source position.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

/**
 * Prg with operator.
  */
public class MultiplicativeExpr extends de.lanrovia.upcast.upl.prg.Prg {
	private UPLSymbol opSymbol = null;
	public final static int kTIMES = 1;
	public final static int kDIV = 2;
	public final static int kMOD = 3;
	/**
	 * Selects the operation. Only kTIMES and kDIV are tested explicitly, so any other value,
	 * including the initial 0, is evaluated as modulo.
	 */
	private int kind = 0;
	private Prg leftOperand = null;
	private Prg rightOperand = null;

	public MultiplicativeExpr(UPLSymbol opSymbol, int kind, Prg leftOperand,
		Prg rightOperand) {
		// The node's start symbol is the left operand's, so positions reported for the whole
		// expression point at its first token.
		super(leftOperand.getStartSymbol());

		this.opSymbol = opSymbol;
		this.kind = kind;
		this.leftOperand = leftOperand;
		this.rightOperand = rightOperand;
	}

	public UPLValue eval(Context context) throws UPLEvalException {
		UPLValue value = null;

		obeyBreakpoint(context);
		value = evalInternal(context);

		return value;
	}

	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		UPLValue value = null;

		// Both operands are evaluated, left first, before any null check, so the side effects of
		// both happen even when one of them turns out null.
		UPLValue operandA = leftOperand.eval(context);
		UPLValue operandB = rightOperand.eval(context);

		try {
			// The reported position depends on which side is null: the operator when both are,
			// otherwise the start of the null operand.
			if ((operandA.getType() == UPLValue.kTYPE_NULL) |
			    (operandB.getType() == UPLValue.kTYPE_NULL)) {
				// error: one of the operands is null
				if ((operandA.getType() == UPLValue.kTYPE_NULL) &
				    (operandB.getType() == UPLValue.kTYPE_NULL)) {
					// both are null
					throw new UPLEvalException(opSymbol.getPosition() +
					    ": Both operands for operator are null.");
				} else if (operandA.getType() == UPLValue.kTYPE_NULL) {
					throw new UPLEvalException(leftOperand.getStartSymbol()
					    .getPosition() +
					    ": Operand for operator is null.");
				} else if (operandB.getType() == UPLValue.kTYPE_NULL) {
					throw new UPLEvalException(rightOperand.getStartSymbol()
					    .getPosition() +
					    ": Operand for operator is null.");
				}
			} else {
				if (kind == kTIMES) {
					value = operandA.times(operandB);
				} else if (kind == kDIV) {
					value = operandA.div(operandB);
				} else {
					// kind == kMOD
					value = operandA.mod(operandB);
				}
			}
		} catch (UPLValueException e) {
			throw new UPLEvalException(opSymbol.getPosition() + ": " +
			    e.toString());
		}

		return value;
	}

	public String getDebugString() {
		String dbgs = "";

		if (kind == kTIMES) {
			dbgs = dbgs + "TIMES";
		} else if (kind == kDIV) {
			dbgs = dbgs + "DIV";
		} else {
			dbgs = dbgs + "MOD";
		}

		dbgs += "(" + leftOperand.getDebugString() + ",";
		dbgs += rightOperand.getDebugString() + ")";

		return dbgs;
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}
}
