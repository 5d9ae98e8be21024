/*
 * Reads the owning call's arguments and writes its answer back into that call's shared field, so
 * the result exists in owner.sharedRunnableVar only after run has finished.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.dialog.MessageDialog;
import de.lanrovia.upcast.upl.val.UPLId;
import de.lanrovia.upcast.upl.val.UPLNumeric;
import de.lanrovia.upcast.upl.val.UPLString;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Shows a MessageDialog built from the owner's first four arguments and stores the index of the
 * chosen option as a numeric result in the call's sharedRunnableVar.
 */
class BuiltinFunctionDialog implements Runnable {
	final FunctionCall owner;
	
	BuiltinFunctionDialog(FunctionCall inst) {
		this.owner = inst;
	}
	
	@Override
    public void run() {
    	// Arguments 0 to 3 must be an identifier followed by three strings; any other value types
    	// make these casts throw ClassCastException.
    	UPLId dialogType = (UPLId)owner.arguments.getArgumentValue(0);
    	UPLString dialogTitle = (UPLString)owner.arguments.getArgumentValue(1);
    	UPLString dialogPrompt = (UPLString)owner.arguments.getArgumentValue(2);
    	UPLString dialogValue = (UPLString)owner.arguments.getArgumentValue(3);
    	
    	JFrame parent = null;
    	// With no pipeline UI the dialog gets a null parent; otherwise its parent is the top-level
    	// window that holds the UI's root pane.
    	if(owner.sharedPipelineUI == null) {
    		parent = null;
    	} else {
    		parent = (JFrame)SwingUtilities.getRoot(owner.sharedPipelineUI.getRootPane());
    	}
    	
		MessageDialog dialog = 
			new MessageDialog (parent,
					dialogType.getAsString(),
					dialogTitle.getAsString()+owner.sharedContextString,
					dialogPrompt.getAsString(),
					dialogValue.getAsString()
			  );
		dialog.show();
		// Set after show returns, replacing whatever value sharedRunnableVar held before.
		owner.sharedRunnableVar = new UPLNumeric(dialog.getResult(), 0);
    }
};
