/*
 * Keeps two lists of breakpoints, positional ones (called groups here) and variable ones, each
 * appended to in call order. The getters return the Vectors themselves, so callers that change
 * them change this manager's state.
 */
package de.lanrovia.upcast.upl.compile;

import java.util.Vector;

public class BreakpointManager {

	/**
	 * Holds all defined Groups.
	 */
	private Vector<PositionalBreakpoint> groups = new Vector<PositionalBreakpoint>();
	
	/**
	 * Holds all defined Variable Breakpoints.
	 */
	private Vector<VariableBreakpoint> variableBreakpoints = new Vector<VariableBreakpoint>();

	
	public BreakpointManager() {
		
	}
	
	public Vector<PositionalBreakpoint> getGroups() {
		return groups;
	}
	
	public Vector<VariableBreakpoint> getVariableBreakpoints() {
		return variableBreakpoints;
	}
	
	public void addGroup(PositionalBreakpoint positionalBreakpoint) {
		groups.add(positionalBreakpoint);
	}
	
	public void addVariableBreakpoint(VariableBreakpoint variableBreakpoint) {
		variableBreakpoints.add(variableBreakpoint);
	}
	
	@Override
	public String toString() {
		// Only the positional breakpoints are printed; variable breakpoints never appear, and an
		// empty manager prints "DefinedBreakpointManager()".
		StringBuffer out = new StringBuffer();
		out.append("DefinedBreakpointManager(");
		
		for (PositionalBreakpoint positionalBreakpoint : groups) {
			out.append(positionalBreakpoint.toString());
		}
		
		out.append(")");
		
		return out.toString();
	}
	
}
