/*
 * Evaluates a comparison between two UPL values into a UPLBool. Both operands are evaluated, left
 * then right, and the left value's compareTo receives the operator kind along with the right
 * value. The sign of the returned int is then tested for each operator. Value errors are rethrown
 * as UPLEvalException, prefixed with the operator's source position.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

/**
 * Relational eqv. NEQ, <,>...
  */
public class RelationalExpr extends de.lanrovia.upcast.upl.prg
    .Prg {
	private UPLSymbol opSymbol = null;
	public final static int kUNKNOWN = 1;
	public final static int kEQ = 2;
	public final static int kNEQ = 3;
	public final static int kLT = 4;
	public final static int kGT = 5;
	public final static int kLTEQ = 6;
	public final static int kGTEQ = 7;

	/**
	 * Expected to be one of kEQ to kGTEQ. Any kind outside that range, including the default
	 * kUNKNOWN, matches no branch in evalInternal, and the method then returns null.
	 */
	private int kind = kUNKNOWN;
	private Prg a = null;
	private Prg b = null;

	public RelationalExpr(UPLSymbol opSymbol, int kind, Prg a, Prg b) {
		super(a.getStartSymbol());
		this.opSymbol = opSymbol;
		this.kind = kind;
		this.a = a;
		this.b = b;
	}

	public UPLValue eval(Context context) throws UPLEvalException {
		UPLValue value = null;

		obeyBreakpoint(context);
		value = evalInternal(context);

		return value;
	}

	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		UPLValue value = null;

		de.lanrovia.upcast.upl.val.UPLValue valueA = a.eval(context);
		de.lanrovia.upcast.upl.val.UPLValue valueB = b.eval(context);

		try {

			if (kind == kEQ) {
				value =
				  new de.lanrovia.upcast.upl.val.UPLBool((valueA.compareTo(
					    kEQ, valueB) == 0));
			} else if (kind == kNEQ) {
				// The kind passed to compareTo is kNEQ, and any nonzero result counts as the
				// values differing.
				value =
				  new de.lanrovia.upcast.upl.val.UPLBool((valueA.compareTo(
					    kNEQ, valueB) != 0));
			} else if (kind == kLT) {
				value =
				  new de.lanrovia.upcast.upl.val.UPLBool((valueA.compareTo(
					    kLT, valueB) < 0));
			} else if (kind == kGT) {
				value =
				  new de.lanrovia.upcast.upl.val.UPLBool((valueA.compareTo(
					    kGT, valueB) > 0));
			} else if (kind == kLTEQ) {
				// Less-or-equal has no compareTo kind of its own. It is built from a kEQ call and,
				// only when that returns nonzero, a kLT call, so compareTo may run twice.
				value =
				  new de.lanrovia.upcast.upl.val.UPLBool(((valueA.compareTo(
					      kEQ, valueB) == 0) ||
					  (valueA.compareTo(
					      kLT, valueB) < 0)));
			} else if (kind == kGTEQ) {
				// Mirrors the less-or-equal case, with kGT and a positive result in place of kLT
				// and a negative one.
				value =
				  new de.lanrovia.upcast.upl.val.UPLBool(((valueA.compareTo(
					      kEQ, valueB) == 0) ||
					  (valueA.compareTo(
					      kGT, valueB) > 0)));
			}

		} catch (de.lanrovia.upcast.upl.val.UPLValueException e) {
			throw new UPLEvalException(opSymbol.getPosition() + ": " +
			    e.toString());
		}

		return value;
	}

	public String getDebugString() {
		String dbgs = "";

		if (kind == kEQ) {
			dbgs = dbgs + "EQ";
		} else if (kind == kNEQ) {
			dbgs = dbgs + "NEQ";
		} else if (kind == kLT) {
			dbgs = dbgs + "LT";
		} else if (kind == kGT) {
			dbgs = dbgs + "GT";
		} else if (kind == kLTEQ) {
			dbgs = dbgs + "LTEQ";
		} else if (kind == kGTEQ) {
			dbgs = dbgs + "GTEQ";
		}

		dbgs += "(" + a.getDebugString() + ",";
		dbgs += b.getDebugString() + ")";

		return dbgs;
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}
}
