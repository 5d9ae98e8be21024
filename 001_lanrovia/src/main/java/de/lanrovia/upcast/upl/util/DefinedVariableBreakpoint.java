/*
 * Breakpoint keyed to a variable name, kept as an unresolved string together with the namespace
 * manager needed to resolve it.
 */
package de.lanrovia.upcast.upl.util;

import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.upcast.util.namespace.QualifiedName;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public class DefinedVariableBreakpoint extends DefinedBreakpoint {
  
  String qualifiedName = null;
  NamespaceManager namespaceManager = null;

  public DefinedVariableBreakpoint(String qualifiedName, NamespaceManager namespaceManager) {
   this.qualifiedName = qualifiedName;
   this.namespaceManager = namespaceManager; 
  }

  /**
   * Does not consult the stored name. Matching the variable is left to the caller, and this method
   * only opens the dialog and rethrows a wrapped UPLEvalException.
   */
  public boolean eval(Context context, Prg prg) throws UPLEvalException {
		try {
			// delegate showing the debugger dialog to the awt thread
			SwingUtilities.invokeAndWait(new DebuggerDialogRunner(prg, context));
		} catch (InvocationTargetException e) {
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

  /**
   * A fresh QualifiedName is built on every call, resolving the prefix through the stored manager
   * each time.
   */
  public QualifiedName getQualifiedName() {
    return new QualifiedName(namespaceManager, qualifiedName);
  }
  
  public String toString() {
    return "DefinedVariableBreakpoint("+qualifiedName+")"; 
  }
}
