/*
 * Opens a DebugDialog for a paused node context, placed on the pipeline's module frame, through a
 * Runnable, and passes the user's choice on to the breakpoint's environment. Being a non-static
 * inner class, each task belongs to a BreakpointBase instance.
 */
package de.lanrovia.upcast.upl.compile;

import de.lanrovia.dialog.DebugDialog;
import de.lanrovia.upcast.upl.ast.RuleException;
import de.lanrovia.upcast.upl.ast.Statement;

/**
 * Base class for breakpoints.
 */

public abstract class BreakpointBase {

  class BreakpointDialogTask implements Runnable {

    NodeContext breakpoint = null;
    Statement context = null;

    public BreakpointDialogTask(Statement context, NodeContext breakpoint) {
      this.breakpoint = breakpoint;
      this.context = context;
    }

    public void run() {
      DebugDialog d = new DebugDialog(breakpoint.getContext().getPipeline().getGuiModuleFrame());
      d.attach(breakpoint, context);
      d.show();
      // result 2 means the user chose to terminate
      if (d.getResult() == 2) {
        // Runnable.run cannot throw checked exceptions, so the RuleException travels as the cause
        // of an unchecked one, and applyDebugResult is then skipped.
        throw new RuntimeException(new RuleException("User pressed the 'terminate' button."));
      }
      breakpoint.getEnvironment().applyDebugResult(d.getResult());
    }
  }
}
