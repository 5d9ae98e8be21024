/*
 * Shows a message dialog built from the first four arguments of a function call, then stores the
 * button the user chose as a numeric value on that call's shared field, where the caller can read
 * it after this runnable finishes.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.dialog.MessageDialog;
import de.lanrovia.upcast.upl.val.UPLId;
import de.lanrovia.upcast.upl.val.UPLNumeric;
import de.lanrovia.upcast.upl.val.UPLString;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

class FunctionCallDialog implements Runnable
{
  final FunctionCall functionCall;

  FunctionCallDialog(FunctionCall functionCall)
  {
    this.functionCall = functionCall;
  }

  @Override
  public void run()
  {
    // The parameters are
    // The title        (id)
    // The message      (string)
    // The icon to use  (string)
    // The button text  (string)
    UPLId title = (UPLId)functionCall.arguments.getArgumentValue(0);
    // The casts require arguments 1 to 3 to hold strings, otherwise a ClassCastException is
    // thrown.
    UPLString message = (UPLString)functionCall.arguments.getArgumentValue(1);
    UPLString icon = (UPLString)functionCall.arguments.getArgumentValue(2);
    UPLString buttonText = (UPLString)functionCall.arguments.getArgumentValue(3);
    // Without a shared UI the dialog has no parent frame, and the call's context string is
    // appended to the message.
    MessageDialog statusDialog = new MessageDialog(
         functionCall.sharedPipelineUI == null ? null : (JFrame)SwingUtilities.getRoot(functionCall.sharedPipelineUI.getRootPane()), 
         title.getAsString(), 
         message.getAsString() + functionCall.sharedContextString, 
         icon.getAsString(), 
         buttonText.getAsString());
    statusDialog.show();
    // Read only after show returns, so it holds the final choice.
    functionCall.sharedRunnableVar = new UPLNumeric(statusDialog.getResult(),0);
  }
}
