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

	// Not implemented for this expression.
	protected UPLValue evalBody(Context context) {
		throw new AbstractMethodError();
	}

}
