package de.lanrovia.upcast.upl.core;

import de.lanrovia.upcast.upl.compile.PositionalBreakpoint;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

public class BreakpointManager {
	/** Locations */
	private Vector<LocationBreakpoint> locations = null;
	/** Variables */
	private Vector<VariableBreakpoint> variables = null;
	/** ctor */
	public BreakpointManager() {
		locations = new Vector<LocationBreakpoint>();
		variables = new Vector<VariableBreakpoint>();
	}
	/** add breakpoint */
	public void addLocation(LocationBreakpoint breakpoint) {
		locations.add(breakpoint);
	}
	/** add breakpoint */
	public void addVariable(VariableBreakpoint breakpoint) {
		variables.add(breakpoint);
	}
	/** sort locations */
	public void sortLocations() {
		Collections.sort(locations, LocationBreakpoint.ORDER);		
	}
	/** Matches all breakpoints (locations and variables). Resolving positional breakpoints.
	 * 
	 * All locations are sorted in a defined order and then matched against the positional breakpoints in order.
	 * */
	public void matchBreakpoints(de.lanrovia.upcast.upl.compile.BreakpointManager manager) {
		// Merges two ascending sequences: the sorted locations and the positional breakpoints,
		// which are expected in the same order.
		this.sortLocations();
		// Resolve positional breakpoints
		// the collection is sorted now
		Iterator it = manager.getGroups().iterator();
		PositionalBreakpoint b = null;
		if (it.hasNext()) {
			b = (PositionalBreakpoint)it.next();
		}
		for (Iterator i2 = locations.iterator(); i2.hasNext();) {
			// there is no breakpoint?
			if (b == null) {
				break;
			}
			LocationBreakpoint location = (LocationBreakpoint)i2.next();
			// attach every breakpoint lying before this location
			while (b != null && location.matches(b)) {
				location.getBreakpoint().addStepListener(b);
				if (it.hasNext()) {
					b = (PositionalBreakpoint)it.next();
				} else {
					// set after all
					b = null;
					break;
				}
				
			}
		}
		// Resolve variable breakpoints
		for (Iterator i1 = variables.iterator(); i1.hasNext();) {
			VariableBreakpoint b1 = (VariableBreakpoint)i1.next();
			for (Iterator i2 = manager.getVariableBreakpoints().iterator(); i2.hasNext();) {
				de.lanrovia.upcast.upl.compile.VariableBreakpoint b2 = (de.lanrovia.upcast.upl.compile.VariableBreakpoint)i2.next();
				if (b1.accepts(b2)) {
					b1.getBreakpoint().addEventListener(b2);
				}
			}
		}
	}
	/** Nice printer */
	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append("PotentialBreakpointManager(");
		for (Iterator it = locations.iterator(); it.hasNext();) {
			Object o = it.next();
			ret.append(o.toString());
		}
		ret.append(")");
		return ret.toString();
	}
}
