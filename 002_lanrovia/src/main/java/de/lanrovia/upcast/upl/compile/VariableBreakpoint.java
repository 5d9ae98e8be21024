/*
 * Names a variable within a namespace context and, when hit, shows the debug dialog by running a
 * BreakpointDialogTask on the Swing event thread while the calling thread waits. showDialog maps
 * the outcome: true on normal completion, false on failures without a UPLExecutionException cause.
 * A UPLExecutionException cause is rethrown, and an interruption becomes a new
 * UPLExecutionException. createSpec turns the stored name and context into a QualifiedName.
 */
package de.lanrovia.upcast.upl.compile;

import de.lanrovia.upcast.c.d.namespace.QualifiedName;
import de.lanrovia.upcast.c.d.namespace.UpcastNamespaceContext;
import de.lanrovia.upcast.upl.ast.Statement;
import de.lanrovia.upcast.upl.ast.UPLExecutionException;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public class VariableBreakpoint extends BreakpointBase {

  String variableName = null;
  UpcastNamespaceContext source = null;

  public VariableBreakpoint(String var, UpcastNamespaceContext source) {
    this.variableName = var;
    this.source = source;
  }

  public boolean showDialog(NodeContext breakpoint, Statement context) throws UPLExecutionException {

    try {
      // invokeAndWait throws an Error when called on the event dispatch thread, which these catch
      // blocks do not handle, so showDialog must be called from another thread.
      SwingUtilities.invokeAndWait(new BreakpointDialogTask(context, breakpoint));
    } catch (InvocationTargetException e) {
      // rethrow the original UPLExecutionException
      if (e.getTargetException().getCause() instanceof UPLExecutionException)
        throw (UPLExecutionException) e.getTargetException().getCause();
      // Exceptions from run() arrive wrapped twice: inside the RuntimeException, which sits inside
      // the InvocationTargetException. Any other cause, or none, yields false.
      return false;
    } catch (Exception e) {
      // An interrupted wait stops the run. Any other failure whose cause is not a
      // UPLExecutionException makes the method return false.
      if (e instanceof InterruptedException) {
        // Restores the interrupt flag that catching InterruptedException cleared, so code further
        // up still sees the interruption.
        Thread.currentThread().interrupt();
        throw new UPLExecutionException("Breakpoint dialog interrupted: " + e);
      }
      if (e.getCause() instanceof UPLExecutionException)
        throw (UPLExecutionException) e.getCause();
      return false;
    }

    return true;
  }

  /**
   * Creates the qualified name of the variable.
   */
  public QualifiedName createSpec() {
    // Pairs the stored namespace context with the stored name exactly as given to the constructor.
    return new QualifiedName(source, variableName);
  }

  @Override
  public String toString() {
    return "DefinedVariableBreakpoint(" + variableName + ")";
  }

}
