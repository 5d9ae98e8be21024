package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;

/**
 * A block of statements. All evaluation comes from Statements.
 */
public class BlockExpr extends Statements {

	public BlockExpr(Statements statements) {
		super(statements);
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}

}
