/*
 * Keeps registered breakpoints in two separate lists, one for location breakpoints and one for
 * variable breakpoints. The getters hand out the live Vectors, so callers see later additions and
 * can change the lists directly. Both toString and debug report only the location breakpoints.
 */
package de.lanrovia.upcast.upl.util;

import java.util.Vector;

public class DefinedBreakpointManager {

  /**
   * Vector is synchronized, so adds from one thread and reads from another do not corrupt the
   * list.
   */
  private Vector<DefinedLocationBreakpoint> definedPositionalBreakpoints = new Vector<DefinedLocationBreakpoint>();
  private Vector<DefinedVariableBreakpoint> definedVariableBreakpoints = new Vector<DefinedVariableBreakpoint>();

  public Vector<DefinedLocationBreakpoint> getDefinedLocationBreakpoints() {
    return definedPositionalBreakpoints;
  }

  public Vector<DefinedVariableBreakpoint> getDefinedVariableBreakpoints() {
    return definedVariableBreakpoints;
  }

  public void addPositionalBreakpoint(DefinedLocationBreakpoint definedPositionalBreakpoint) {
    definedPositionalBreakpoints.add(definedPositionalBreakpoint);
  }

  public void addVariableBreakpoint(DefinedVariableBreakpoint definedVariableBreakpoint) {
    definedVariableBreakpoints.add(definedVariableBreakpoint);
  }

  /**
   * Entries are appended with no separator, e.g.
   * "DefinedBreakpointManager(DefinedPositionalBreakpoint(i:0,l:3,c:1))".
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("DefinedBreakpointManager(");
    for (DefinedLocationBreakpoint definedPositionalBreakpoint : definedPositionalBreakpoints) {
      sb.append(definedPositionalBreakpoint.toString());
    }
    sb.append(")");
    return sb.toString();
  }

  public void debug() {
    System.out.println("DefinedBreakpointManager::debug()");
    for (DefinedLocationBreakpoint definedPositionalBreakpoint : definedPositionalBreakpoints) {
      definedPositionalBreakpoint.debug();
    }
  }
}
