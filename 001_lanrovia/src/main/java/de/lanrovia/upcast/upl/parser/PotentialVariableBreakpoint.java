/*
 * A candidate breakpoint for a named variable, tied to the program that uses it.
 */
package de.lanrovia.upcast.upl.parser;

import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.util.DefinedVariableBreakpoint;
import de.lanrovia.upcast.util.namespace.QualifiedName;

public class PotentialVariableBreakpoint extends PotentialBreakpoint {
    
    private QualifiedName qualifiedName = null;
    
    public PotentialVariableBreakpoint(QualifiedName qualifiedName, Prg prg) {
        this.qualifiedName = qualifiedName;
        this.prg = prg;
    }
    
    /**
     * Matching is left entirely to QualifiedName.matches, called with the defined breakpoint's
     * name, and its result is returned unchanged.
     */
    public boolean matches(DefinedVariableBreakpoint b) {
        if(this.qualifiedName.matches(b.getQualifiedName()))
            return true;
        return false;
    }
    
    public String toString() {
        return "PotentialVariableBreakpoint(" + this.qualifiedName + ")";
    }
}
