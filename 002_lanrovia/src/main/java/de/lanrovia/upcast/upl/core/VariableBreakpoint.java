/*
 * Pairs a qualified variable name with the statement that can change it, and tests compile-side
 * variable breakpoints against that name.
 */
package de.lanrovia.upcast.upl.core;

import de.lanrovia.upcast.c.d.namespace.QualifiedName;
import de.lanrovia.upcast.upl.ast.Statement;

/** Is a potential breakpoint, which matches a variable change. */
public class VariableBreakpoint extends BreakpointBase {
	private QualifiedName expression = null;
	public VariableBreakpoint(QualifiedName expression, Statement statement) {
		this.expression = expression;
		mBreakpoint = statement;
	}
	/**
	 * True when the name matches the pattern from the other breakpoint's createSpec;
	 * BreakpointManager then adds that breakpoint as an event listener on the statement.
	 */
	public boolean accepts(de.lanrovia.upcast.upl.compile.VariableBreakpoint expression) {
		boolean ret = false;
		if (this.expression.matchesPattern(expression.createSpec())) {
			ret = true;
		}
		return ret;
	}
	/** Nice printer */
	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append("PotentialVariableBreakpoint(");
		ret.append(expression);
		ret.append(")");
		return ret.toString();
	}
}
