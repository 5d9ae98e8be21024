package de.lanrovia.upcast.modules.editor;

import javax.swing.JComponent;

/**
 * Option dialog with a bold message and smaller details; the dialog itself is
 * {@link MessageDialog}. showDialog() gives the chosen option (JOptionPane.YES_OPTION etc.).
 */
public class OptionDialog extends MessageDialog {

    public OptionDialog(JComponent owner, int messageType, int optionType, String message, String details) {
        super(owner, messageType, optionType, message, details);
    }
}
