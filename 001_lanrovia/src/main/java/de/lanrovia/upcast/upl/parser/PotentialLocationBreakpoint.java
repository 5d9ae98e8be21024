/*
 * A candidate breakpoint position taken from a parsed symbol, ordered by input block, line and
 * column and tested against a defined breakpoint's position.
 */
package de.lanrovia.upcast.upl.parser;

import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.util.DefinedLocationBreakpoint;

import java.util.Comparator;

public class PotentialLocationBreakpoint extends PotentialBreakpoint implements Comparator<PotentialLocationBreakpoint>  {
    
    /**
     * Shared comparator for sorting; compare reads only its two arguments, so this instance's null
     * symbol and program are never touched there.
     */
    public static final PotentialLocationBreakpoint INSTANCE = new PotentialLocationBreakpoint(null,null);
    
    private UPLSymbol symbol = null;
    
    public PotentialLocationBreakpoint(UPLSymbol symbol, Prg prg) {
        this.symbol = symbol;
        this.prg = prg;
    }
    
    public String toString() {
        return "PotentialLocationBreakpoint(i:" 
                + this.symbol.getInputSourceBlock() + ",l:" 
                + this.symbol.getLine() + ",c:" 
                + this.symbol.getColumn()
                + ")";
    }
    
    public void debug() {
        System.out.println(this.toString());
    }
    
    /**
     * Positions are ordered by block, then line, then column.
     */
    public int compare(PotentialLocationBreakpoint p1, PotentialLocationBreakpoint p2) {
        int c = Integer.compare(p1.symbol.getInputSourceBlock(), p2.symbol.getInputSourceBlock());
        if(c == 0)
            c = Integer.compare(p1.symbol.getLine(), p2.symbol.getLine());
        if(c == 0)
            c = Integer.compare(p1.symbol.getColumn(), p2.symbol.getColumn());
        return c;
    }
    
    public boolean matches(DefinedLocationBreakpoint b) {
        if(this.symbol.getInputSourceBlock() > b.getInputSourceBlock())
            return true;
        else if(this.symbol.getInputSourceBlock() == b.getInputSourceBlock()) {
            if(this.symbol.getLine() < b.getLine())
                return false;
            else if(this.symbol.getLine() == b.getLine())
                return this.symbol.getColumn() > b.getColumn();
            else
                return true;
        }
        else
            return false;
    }
}
