/*
 * Builds a JOptionPane whose message is a bold main text followed, only when a submessage is
 * given, by a smaller plain paragraph. handleDialog then shows it in a dialog and reduces the
 * user's choice to an int.
 */
package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.AppUI;

import java.awt.Font;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;

/**
 * Builds a custom message dialog with a separate text paragraph.
 * The resulting JOptionPane can be treated as usual.
 */
public class FlexDialog
{
    JComponent parent;

    private JOptionPane OptionPane;
    private JTextPane MainText;
    private JTextPane SubText;

    public FlexDialog(JComponent parent, int messageType, int optionType, String message, String submessage)
    {

        this.parent = parent;

        OptionPane = new JOptionPane();
        OptionPane.setMessageType(messageType);
        OptionPane.setOptionType(optionType);

        MainText = new JTextPane();
        SubText = new JTextPane();

        MainText.setEditable(false);
        MainText.setFont(new Font(AppUI.defaultFontName, Font.BOLD, 13));
        MainText.setText(message);
        MainText.setOpaque(false);

        SubText.setMargin(new Insets(0,0,0,20));
        SubText.setEditable(false);
        SubText.setFont(new Font(AppUI.defaultFontName, Font.PLAIN, 11));
        SubText.setText(submessage);
        SubText.setOpaque(false);
        SubText.setMargin(new Insets(8,0,12,20));


        // The array holds a second slot only when a submessage exists, so no empty sub-text pane
        // is added to the message.
        Object[] msg = new Object[submessage == null ? 1:2];
        msg[0] = MainText;
        if (submessage != null)
            msg[1] = SubText;

        OptionPane.setMessage(msg);

    }


    /**
     * Shows the pane in a dialog titled with an empty string and centred on parent. It returns the
     * chosen option's Integer value, or -1 when the value is null or not an Integer.
     */
    public int handleDialog()
    {
        JDialog dialog = OptionPane.createDialog(parent, "");
        // The dialog from createDialog is modal, so show() returns only after it closes. dispose()
        // then releases the window before the value is read.
        dialog.show();
        dialog.dispose();

        Object selectedValue = OptionPane.getValue();

        if (selectedValue == null)
            return -1;
        if (selectedValue instanceof Integer)
        {
            return ((Integer)selectedValue).intValue();
        } else {
            return -1;
        }
    }



}
