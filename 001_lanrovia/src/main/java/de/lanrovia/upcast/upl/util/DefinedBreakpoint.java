/*
 * Base for breakpoints the UPL runner can hit: each subclass decides in eval whether to stop. The
 * shared inner runnable shows the debug dialog and hands the user's choice back to the runner.
 */
package de.lanrovia.upcast.upl.util;

import de.lanrovia.dialog.DebugDialog;
import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.upl.prg.UPLTerminateException;

abstract public class DefinedBreakpoint {
	
	class DebuggerDialogRunner implements Runnable {
		Context context = null;
		Prg prg = null;
	
		public DebuggerDialogRunner(Prg prg, Context context) {
			this.context = context;
			this.prg = prg;
		}
	
		public void run() {
			DebugDialog dia = new DebugDialog(context.getComponent().getPipeline().getGuiModuleFrame());
			dia.attach(context, prg);
			dia.show();
			// exit code 2: the user chose to terminate
			if (dia.getResult() == 2) {
				// run cannot throw checked exceptions, so the termination travels wrapped, and
				// eval implementations unwrap it again through getCause.
				throw new RuntimeException(new UPLTerminateException("User pressed the 'terminate' button."));
			}
			// The dialog result becomes the runner's debugger mode, together with the start
			// symbol's line, or 0 when the program has no start symbol.
			context.getRunner().setDebuggerMode(dia.getResult(), prg.getStartSymbol() == null ? 0 : prg.getStartSymbol().getLine());
		}
	}
	
	
	public abstract boolean eval(Context context, Prg prg) throws UPLEvalException;
}
