/*
 * Wraps a JOptionPane holding a bold 13-point header pane and, when details are given, a plain
 * 11-point details pane. The constructor fixes the message and option types; showDialog runs the
 * modal dialog and turns the pane's value into an option int.
 */
package de.lanrovia.upcast.modules.editor;

import de.lanrovia.upcast.AppUI;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;

public class MessageDialog {

    private JOptionPane optionPane;
    private JTextPane headerPane;
    private JTextPane messagePane;
    JComponent owner;

    public MessageDialog(JComponent owner, int messageType, int optionType, String message, String details) {
        this.owner = owner;
        optionPane = new JOptionPane();
        optionPane.setMessageType(messageType);
        optionPane.setOptionType(optionType);
        headerPane = new JTextPane();
        messagePane = new JTextPane();

        headerPane.setEditable(false);
        headerPane.setFont(new java.awt.Font(AppUI.defaultFontName, Font.BOLD, 13));
        headerPane.setText(message);
        headerPane.setOpaque(false);
        messagePane.setMargin(new java.awt.Insets(0, 0, 0, 20));
        messagePane.setEditable(false);
        messagePane.setFont(new java.awt.Font(AppUI.defaultFontName, Font.PLAIN, 11));
        messagePane.setText(details);
        messagePane.setOpaque(false);
        messagePane.setMargin(new java.awt.Insets(8, 0, 12, 20));

        // With null details the array has one slot, so only the header is shown.
        Object[] msgField = new Object[details == null ? 1 : 2];
        msgField[0] = headerPane;
        if (details != null)
            msgField[1] = messagePane;

        optionPane.setMessage(msgField);
    }

    /**
     * Shows the dialog modally and blocks until it is closed.
     *
     * @return the selected option value, or {@link JOptionPane#CLOSED_OPTION} if none was chosen
     */
    public int showDialog() {
        // The dialog title is empty; the header pane carries the visible text.
        JDialog dialog = optionPane.createDialog(owner, "");
        dialog.show();
        dialog.dispose();
        // A button choice yields an Integer; closing the window leaves null, and any other object
        // also maps to CLOSED_OPTION.
        Object signal = optionPane.getValue();
        if (signal == null)
            return JOptionPane.CLOSED_OPTION;
        else if (signal instanceof Integer)
            return (Integer) signal;
        else
            return JOptionPane.CLOSED_OPTION;
    }


}
