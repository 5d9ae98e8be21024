/*
 * Breakpoint tied to a source position (input block, line, column). Its eval blocks the
 * interpreting thread while the debug dialog runs on the Swing event thread.
 */
package de.lanrovia.upcast.upl.util;

import de.lanrovia.upcast.upl.parser.UPLScanner;
import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.prg.UPLEvalException;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public class DefinedLocationBreakpoint extends DefinedBreakpoint {
 
  private int line;
  private int column;
  UPLScanner uplScanner = null;
  int inputSourceBlock;

  /**
   * Leaves line, column and block at 0 and the scanner null.
   */
  public DefinedLocationBreakpoint() {

  }
  
  public DefinedLocationBreakpoint(int line, int column, UPLScanner uplScanner, int inputSourceBlock) {
    this.line = line;
    this.column = column;
    this.uplScanner = uplScanner;
    this.inputSourceBlock = inputSourceBlock;
  }


  public int getInputSourceBlock() {
    return inputSourceBlock;
  }

  public int getLine() {
    return line;
  }

  public int getColumn() {
    return column;
  }


  /**
   * invokeAndWait returns only after the dialog closes, so the interpreter stays paused until
   * then.
   */
  public boolean eval(Context context, Prg prg) throws UPLEvalException {
		try {
			// delegate showing the debugger dialog to the awt thread
			SwingUtilities.invokeAndWait(new DebuggerDialogRunner(prg, context));
		} catch (InvocationTargetException e) {
			// The target is the RuntimeException thrown in run, so its cause is the wrapped
			// exception. Only a UPLEvalException is rethrown. Any other failure is dropped, and
			// eval still returns true.
			if (e.getTargetException().getCause() instanceof UPLEvalException) {
				throw (UPLEvalException) e.getTargetException().getCause();
			}
		} catch (Exception e) {
			if (e.getCause() instanceof UPLEvalException) {
				throw (UPLEvalException) e.getCause();
			}
		}

		return true;

  }

  public String toString() {
    return "DefinedPositionalBreakpoint(i:"+inputSourceBlock+",l:"+line+",c:"+column+")"; 
  }

  public void debug() {
    System.out.println(toString());
  }
}
