/*
 * Evaluates a castable-as test. The operand subtree is evaluated, and its value's castableAs is
 * asked about the stored target type code. The namespace context passed along is built from the
 * operator symbol's namespace manager.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;
import lombok.SneakyThrows;

public class CastableasExpr extends Prg {

	private UPLSymbol opSymbol = null;
	private Prg left = null;
	private int type = 1;

	public CastableasExpr(UPLSymbol opSymbol, Prg left, int type) {
		super(left.getStartSymbol());
		this.opSymbol = opSymbol;
		this.left = left;
		this.type = type;
	}

	public UPLValue eval(Context context) throws UPLEvalException {
		UPLValue result = null;
		obeyBreakpoint(context);

		result = evalInternal(context);

		return result;
	}

	@SneakyThrows
	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		UPLValue result = null;
		// Any checked exception from castableAs propagates unchanged through @SneakyThrows,
		// without the operator-position prefix that other nodes add.
		result = left.eval(context).castableAs(type, opSymbol.getNamespaceManager().toUpcastNamespaceContext());
		return result;
	}

	public String getDebugString() {
		String result = "CASTABLEAS(";

		result += left.getDebugString() + ",";
		result += UPLValue.getTypeName(type);

		return result + ")";
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}

}
