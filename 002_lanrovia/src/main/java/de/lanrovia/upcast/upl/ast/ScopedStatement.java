package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.core.Token;

/** Common Superclass of Statements which introduce a new scope for variables or functions.
 */
public abstract class ScopedStatement extends Statement
{
	/**
	 * This class adds no behaviour; it only marks statements that open a scope.
	 */
	public ScopedStatement(Token owner)
	{
		super(owner);
	}
}
