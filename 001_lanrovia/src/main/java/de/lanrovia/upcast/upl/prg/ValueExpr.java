package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLValue;

/**
 * Wraps a fixed value; evaluation goes through the value's own eval.
 */
public class ValueExpr extends Prg {
	private UPLValue value = null;
	/** the element programs of a list literal, evaluated into a new list on each run */
	private Arguments elements = null;

	// ***
	// Constructors
	// ***

	public ValueExpr(UPLValue val) {
		// Has no source symbol, for values built in code such as the finalize argument.
		super(null);
		value = val;
	}

	public ValueExpr(UPLSymbol symb, UPLValue val) {
		super(symb);
		value = val;
	}

	public ValueExpr(UPLSymbol symb, Arguments listElements) {
		super(symb);
		elements = listElements;
	}

	// ***
	// Evaluation methods
	// ***

	public UPLValue eval(Context context) throws UPLEvalException {
		Statistics stats = null;
		obeyBreakpoint(context);
		return evalInternal(context);
	}

	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		if (elements != null) {
			elements.eval(context);
			UPLList list = new UPLList();
			for (int i = 0; i < elements.getArgumentCount(); i++) {
				list.append(elements.getArgumentValue(i));
			}
			return list;
		}
		// Values evaluate without a node context.
		return value.eval(null);
	}

	public String getDebugString() {
		Statistics stats = null;
		String str = "";
		// A null value gives an empty debug string.
		if (value != null) {
			str = str + value.getDebugString();
		} else if (elements != null) {
			str = str + elements.getDebugString();
		}
		return str + "";
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}
}
