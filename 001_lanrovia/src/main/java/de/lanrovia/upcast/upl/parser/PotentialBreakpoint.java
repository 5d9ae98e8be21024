/*
 * Common base holding the program a potential breakpoint would attach to.
 */
package de.lanrovia.upcast.upl.parser;

import de.lanrovia.upcast.upl.prg.Prg;

public class PotentialBreakpoint {
    protected Prg prg = null;
    
    public Prg getPrg() { return this.prg; }
}
