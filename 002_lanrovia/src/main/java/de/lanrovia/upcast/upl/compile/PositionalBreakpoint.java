/*
 * A breakpoint tied to a source line and column. When checked, it shows a debug dialog on the
 * Swing event thread and blocks until the dialog closes. Only the four-argument constructor sets
 * the line, column, target and index; the no-argument constructor leaves them zero or null.
 */
package de.lanrovia.upcast.upl.compile;

import de.lanrovia.upcast.upl.ast.Statement;
import de.lanrovia.upcast.upl.ast.UPLExecutionException;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * A breakpoint defined at a line and column position.
 */
public class PositionalBreakpoint extends BreakpointBase {
  private int line;
  private int column;
  Statement target = null;
  int index;

  public PositionalBreakpoint() {
    super();
  }

  public PositionalBreakpoint(int line, int column, Statement target, int bkptIndex) {
    super();
    this.line = line;
    this.column = column;
    this.target = target;
    this.index = bkptIndex;
  }

  public int getIndex() {
    return index;
  }

  public int getLine() {
    return line;
  }

  public int getColumn() {
    return column;
  }

  public boolean shouldBreak(NodeContext context, Statement stmt) throws UPLExecutionException {
    try {
      // invokeAndWait runs the dialog task and waits for it to finish.
      SwingUtilities.invokeAndWait(new BreakpointBase.BreakpointDialogTask(stmt, context));
    } catch (InvocationTargetException e) {
      // An execution exception that is the cause of the task's failure passes on to the caller;
      // other failures are ignored.
      if (e.getTargetException().getCause() instanceof UPLExecutionException) {
        throw (UPLExecutionException)e.getTargetException().getCause();
      }
    } catch (InterruptedException e) {
      // Restores the thread's interrupt flag before the interruption becomes an execution error.
      Thread.currentThread().interrupt();
      throw new UPLExecutionException("Breakpoint dialog interrupted: " + e);
    } catch (Exception e) {
      if (e.getCause() instanceof UPLExecutionException) {
        throw (UPLExecutionException)e.getCause();
      }
    }
    // Returns true whatever the dialog did; an interrupted wait stops the run.
    return true;
  }

  @Override
  public String toString() {
    return "DefinedPositionalBreakpoint(i:"+this.index+",l:"+line+",c:"+column+")";
  }
}
