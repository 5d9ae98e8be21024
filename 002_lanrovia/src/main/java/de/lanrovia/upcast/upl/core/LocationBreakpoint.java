package de.lanrovia.upcast.upl.core;

import de.lanrovia.upcast.upl.ast.Statement;
import de.lanrovia.upcast.upl.compile.PositionalBreakpoint;

import java.util.Comparator;

/** A potential breakpoint, which matches a line. 

The Statement class is found, when parsing the token stream. This class represents the location.
*/
public class LocationBreakpoint extends BreakpointBase implements Comparator<LocationBreakpoint> {
	/** order method */
	public int compare(LocationBreakpoint b, LocationBreakpoint c) {
		// Orders by offset, then line, then column.
		if (b.token.getOffset() != c.token.getOffset()) {
			return b.token.getOffset() < c.token.getOffset() ? -1 : 1;
		}
		if (b.token.getLine() != c.token.getLine()) {
			return b.token.getLine() < c.token.getLine() ? -1 : 1;
		}
		if (b.token.getColumn() != c.token.getColumn()) {
			return b.token.getColumn() < c.token.getColumn() ? -1 : 1;
		}
		return 0;
	}
	/** Comparator instance used for sorting */
	public static final LocationBreakpoint ORDER = new LocationBreakpoint(null, null);
	/** the token marking the location */
	private Token token = null;
	/** ctor */
	public LocationBreakpoint(Token token, Statement statement) {
		this.token = token;
		mBreakpoint = statement;
	}
	/** matches a positional breakpoint */
	public boolean matches(PositionalBreakpoint breakpoint) {
		// True only when the token lies strictly after the breakpoint in (offset, line, column)
		// order. An equal position gives false.
		if (token.getOffset() > breakpoint.getIndex()) {
			return true;
		} else {
			if (token.getOffset() == breakpoint.getIndex()) {
				if (token.getLine() < breakpoint.getLine()) {
					return false;
				} else {
					if (token.getLine() == breakpoint.getLine()) {
						return token.getColumn() > breakpoint.getColumn();
					} else {
						return true;
					}
				}
			} else {
				return false;
			}
		}
	}
	/** Nice printer */
	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append("PotentialLocationBreakpoint(");
		ret.append("i:");
		ret.append(token.getOffset());
		ret.append(",l:");
		ret.append(token.getLine());
		ret.append(",c:");
		ret.append(token.getColumn());
		ret.append(")");
		return ret.toString();
	}
}
