package de.lanrovia.upcast.upl.util;

import de.lanrovia.dialog.DebugDialog;
import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.prg.ProgramAbortException;

/**
 * The {@link PrgDialogBase} class is an abstract base class for runtime dialogs that can be displayed
 * while a UPL program runs.
 * 
 */
public abstract class PrgDialogBase {

    // CLASS DECLARATION //////////////////////////////////////////////////////
    
    /**
     * Part of the SwingUtilities.invokeAndWait on the event dispatching thread.<br>
     * 
     */
    class PrgDialogTask implements Runnable {
        
        Context context = null;
        Prg program = null;
        
        public PrgDialogTask(Prg program, Context context) {
            this.context = context;
            this.program = program;
        }
        
        /**
         * This runs on the event dispatch thread. A result of 2 aborts the program; since run()
         * cannot throw a checked exception, the abort is wrapped in a RuntimeException. Any other
         * result is stored as the runner's sequence.
         */
        @Override
        public void run() {
            DebugDialog dialog = new DebugDialog(context.getComponent().getPipeline().getGuiModuleFrame());
            dialog.attach(context, program);
            dialog.show();
            if (dialog.getResult() == 2) {
                throw new RuntimeException(new ProgramAbortException("User pressed the 'terminate' button."));
            }
            context.getRunner().setSequence(dialog.getResult());
        }
    } // PrgDialogTask
    
}
