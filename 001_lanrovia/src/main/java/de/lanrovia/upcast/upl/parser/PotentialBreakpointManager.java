/*
 * Collects the places in a parsed program where breakpoints could apply, then binds user-defined
 * breakpoints to them. Location and variable candidates are gathered through the add methods;
 * activateBreakpoints then sorts the location candidates and hands each matching defined
 * breakpoint to the candidate's program.
 */
package de.lanrovia.upcast.upl.parser;

import de.lanrovia.upcast.upl.util.DefinedBreakpointManager;
import de.lanrovia.upcast.upl.util.DefinedLocationBreakpoint;
import de.lanrovia.upcast.upl.util.DefinedVariableBreakpoint;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

public class PotentialBreakpointManager {
    
    /**
     * Kept in insertion order until sorted by block, line and column.
     */
    private Vector<PotentialLocationBreakpoint> potentialLocationBreakpoints = null;
    private Vector<PotentialVariableBreakpoint> potentialVariableBreakpoints = null;
    
    public PotentialBreakpointManager() {
        this.potentialLocationBreakpoints = new Vector<PotentialLocationBreakpoint>();
        this.potentialVariableBreakpoints = new Vector<PotentialVariableBreakpoint>();
    }
    
    public void addPotentialLocationBreakpoint(PotentialLocationBreakpoint p) {
        this.potentialLocationBreakpoints.add(p);
    }
    
    public void addPotentialVariableBreakpoint(PotentialVariableBreakpoint p) {
        this.potentialVariableBreakpoints.add(p);
    }
    
    public void sortPotentialLocationBreakpoints() {
        Collections.sort(this.potentialLocationBreakpoints, PotentialLocationBreakpoint.INSTANCE);
    }
    
    public void activateBreakpoints(DefinedBreakpointManager bm) {
        // assumes that the potentialLocationBreakpoints are sorted!
        this.sortPotentialLocationBreakpoints();
        
        // Walks the defined location breakpoints in the order the manager returns them; locBp is
        // the one still waiting for a candidate, and becomes null once all are consumed.
        Iterator l = bm.getDefinedLocationBreakpoints().iterator();
        DefinedLocationBreakpoint locBp = null;
        Object dummy = null;
        if(l.hasNext())
            locBp = (DefinedLocationBreakpoint)l.next();
        
        Iterator lit = this.potentialLocationBreakpoints.iterator();
        while(lit.hasNext() && locBp != null) {
            PotentialLocationBreakpoint p = (PotentialLocationBreakpoint)lit.next();
            while(locBp != null && p.matches(locBp)) {
                p.getPrg().setDefinedLocationBreakpoint(locBp);
                if(l.hasNext())
                    locBp = (DefinedLocationBreakpoint)l.next();
                else
                    locBp = null;
            }
        }
        
        Iterator var = null;
        Iterator vit = this.potentialVariableBreakpoints.iterator();
        // Variable candidates are not ordered, so every candidate is tested against every defined
        // variable breakpoint, and each match is set on its program.
        while(vit.hasNext()) {
            PotentialVariableBreakpoint p = (PotentialVariableBreakpoint)vit.next();
            Iterator dvit = bm.getDefinedVariableBreakpoints().iterator();
            while(dvit.hasNext()) {
                DefinedVariableBreakpoint dvb = (DefinedVariableBreakpoint)dvit.next();
                if(p.matches(dvb)) {
                    p.getPrg().setDefinedVariableBreakpoint(dvb);
                }
            }
        }
    }
    
    /**
     * Lists only the location candidates.
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("PotentialBreakpointManager(");
        Iterator it = this.potentialLocationBreakpoints.iterator();
        while(it.hasNext()) {
            PotentialLocationBreakpoint p = (PotentialLocationBreakpoint)it.next();
            s.append(p.toString());
        }
        s.append(")");
        return s.toString();
    }
    
    public void debug() {
        System.out.println();
    }
    
}
