package de.lanrovia.dialog;

import javax.swing.JFrame;

/**
 * Message dialog that asks the user to choose one of the given options; see
 * {@link MessageDialog#MessageDialog(JFrame, String, String, String, String)}.
 * getResult() gives the index of the chosen option.
 */
public class ChoiceDialog extends MessageDialog
{
    /**
     * @param parent the parent frame to use for dialog
     * @param type   the dialog type
     * @param title  the title of the dialog
     * @param msg    the message to display
     * @param opts   the options text to be taken for buttons, separated by '|'; a leading '*' marks the initial option
     */
    public ChoiceDialog(JFrame parent, String type, String title, String msg, String opts)
    {
        super(parent, type, title, msg, opts);
    }
}
