package de.lanrovia.upcast.upl.core;

import de.lanrovia.upcast.upl.ast.Statement;

/**
 * Holds the statement a matched breakpoint is attached to; subclasses set it in their
 * constructors.
 */
public class BreakpointBase {
	/** the statement this breakpoint belongs to */
	protected Statement mBreakpoint = null;
	public Statement getBreakpoint() {
		return mBreakpoint;
	}
}
