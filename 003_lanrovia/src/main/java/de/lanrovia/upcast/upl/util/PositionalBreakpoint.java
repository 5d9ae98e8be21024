package de.lanrovia.upcast.upl.util;

import de.lanrovia.upcast.upl.parser.UPLScanner;
import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.upl.prg.UPLException;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public class PositionalBreakpoint extends PrgDialogBase{

    private int line;
    private int column;

    UPLScanner owner=null;
    int index;

    /**
     * This leaves owner null and line, column and index at 0.
     */
    public PositionalBreakpoint() {
    }

    /**
     * Only creates a breakpoint at the given position in the given script.
     *
     * @param line
     * @param column
     * @param owner
     * @param index
     */
    public PositionalBreakpoint(int line, int column, UPLScanner owner, int index) {
        this.line = line;
        this.column = column;
        this.owner = owner;
        this.index=index;
    }

    /**
     *
     * @return the index of this breakpoint for the source it's based on
     */
    public int getIndex() {
        return index;
    }

    /**
     * This function is used to request the line number of the breakpoint.
     * @return the number in the source
     */
    public int getLine() {
        return line;
    }

    /**
     * This function is used to request the column number of the breakpoint.
     * @return the number in the source
     */
    public int getColumn() {
        return column;
    }

    /**
     * The function is used to show the given program.
     * @param c To execute the given program in the right document context
     * @param program
     * @return true once the dialog has closed
     * @throws UPLException
     */
    public boolean showDialog(Context c, Prg program) throws UPLException{
        try {
            // The calling thread blocks until the dialog closes. invokeAndWait throws an Error
            // when called on the event dispatch thread itself, and that Error is not caught here.
            SwingUtilities.invokeAndWait(new PrgDialogTask(program,c));
        } catch (InvocationTargetException e) {
            // A UPLException one level inside the task's exception, such as the terminate request,
            // is rethrown as it is. Any other failure stops the run as a UPLEvalException.
            if(e.getTargetException().getCause() instanceof UPLException){
                throw (UPLException) e.getTargetException().getCause();
            }
            throw new UPLEvalException("Breakpoint dialog failed: " + e.getTargetException());
        }catch (Exception e) {
            if(e.getCause() instanceof UPLException){
                throw (UPLException) e.getCause();
            }
            if(e instanceof InterruptedException){
                Thread.currentThread().interrupt();
            }
            throw new UPLEvalException("Breakpoint dialog failed: " + e);
        }
        return true;
    }

    @Override
    public String toString(){
        return "DefinedPositionalBreakpoint(i:"+index+",l:"+line+",c:"+column+")";
    }

}
