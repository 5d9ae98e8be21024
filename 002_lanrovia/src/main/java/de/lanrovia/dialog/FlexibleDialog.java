/*
 * Builds a modal dialog with a bold message line, a read-only monospaced text area in a scroll
 * pane, an OK button and a Cancel button that is hidden by default, laid out with GroupLayout.
 * Callers set the message, body text and button captions, then call showDialog. showDialog blocks
 * until the dialog closes and returns 0 for OK, 1 for Cancel, or -1 when the window was closed
 * without a button. When a window id is given, the constructor restores the bounds saved under
 * that id in the application's preferences. showDialog saves the bounds again after the dialog
 * closes, so the dialog reopens where it was left.
 */
package de.lanrovia.dialog;

import de.lanrovia.common.Constants;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.util.Utility;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class FlexibleDialog extends JDialog
{
    private UpcastApplication application = null;
    private String windowId = null;

    /** Creates the dialog and restores its saved window bounds, if any. */
    public FlexibleDialog(JFrame frame, UpcastApplication application, String windowNumber)
    {
        // true makes the dialog modal, which is what lets setVisible in showDialog block until a
        // button handler hides it.
        super(frame, true);
        // Components are built before the saved bounds are applied, because initComponents ends
        // with pack, which would otherwise overwrite a restored size.
        initComponents();
        this.application = application;
        windowId = windowNumber;

        if(windowId != null)
        {
            Rectangle2D d = application.getPreferenceAsRectangle(Constants.kWindowStateParamPrefix + windowId, null);

            if(d != null)
            {
                // The stored rectangle is converted to integer bounds and passed through
                // Utility.ensureVisibleWindowPosition before it is applied.
                setBounds(Utility.ensureVisibleWindowPosition(d.getBounds()));
            }
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        panel = new JPanel();
        messageLabel = new JLabel();
        cancelButton = new JButton();
        okButton = new JButton();
        scrollPane = new JScrollPane();
        textArea = new JTextArea();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Dialog");
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        setName("FlexibleDialog");
        panel.setMinimumSize(new Dimension(80, 60));
        panel.setOpaque(false);
        panel.setRequestFocusEnabled(false);
        panel.setVerifyInputWhenFocusTarget(false);
        messageLabel.setFont(new Font("SansSerif", 1, 13));
        messageLabel.setText("jLabel1");
        cancelButton.setText("Cancel");
        // Cancel stays hidden until setCancelText is called, so by default the dialog offers only
        // OK.
        cancelButton.setVisible(false);
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                onCancel(evt);
            }
        });

        okButton.setText("OK");
        okButton.setNextFocusableComponent(cancelButton);
        okButton.setOpaque(false);
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                onOk(evt);
            }
        });

        textArea.setColumns(20);
        textArea.setEditable(false);
        textArea.setFont(new Font("Monospaced", 0, 12));
        textArea.setRows(5);
        textArea.setText("Testtext");
        scrollPane.setViewportView(textArea);

        GroupLayout panelLayout = new GroupLayout(panel);
        panel.setLayout(panelLayout);
        // The scroll pane and label prefer a width of 698 and may grow up to Short.MAX_VALUE, so
        // they stretch with the window; the buttons stay right-aligned in a trailing row.
        panelLayout.setHorizontalGroup(
                panelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(panelLayout.createSequentialGroup()
                .addContainerGap()
                .add(panelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(scrollPane, GroupLayout.DEFAULT_SIZE, 698, Short.MAX_VALUE)
                .add(messageLabel, GroupLayout.DEFAULT_SIZE, 698, Short.MAX_VALUE)
                .add(GroupLayout.TRAILING, panelLayout.createSequentialGroup()
                .add(cancelButton)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(okButton)))
                .addContainerGap())
                );
        // The scroll pane takes the spare height, with a preferred height of 299; the label and
        // the button row keep their natural heights.
        panelLayout.setVerticalGroup(
                panelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(panelLayout.createSequentialGroup()
                .addContainerGap()
                .add(messageLabel)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(scrollPane, GroupLayout.DEFAULT_SIZE, 299, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(panelLayout.createParallelGroup(GroupLayout.BASELINE)
                .add(okButton)
                .add(cancelButton))
                .addContainerGap())
                );
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                .add(panel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                .add(panel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                );
        pack();
    }

    private void onCancel(ActionEvent evt)
    {
        // 1 marks Cancel; hiding the modal dialog returns control to the setVisible call in
        // showDialog.
        result = 1;
        setVisible(false);
        dispose();
    }

    private void onOk(ActionEvent evt)
    {
        // 0 marks OK.
        result = 0;
        setVisible(false);
        dispose();
    }

    public void setBodyText(String text)
    {
        textArea.setText(text);
    }

    public void setMessage(String message)
    {
        messageLabel.setText(message);
        // The message also becomes the window title.
        setTitle(message);
    }

    public void setOkText(String text)
    {
        okButton.setText(text);
        // Makes OK the Enter-key default; the later of setOkText and setCancelText decides which
        // button is the default.
        getRootPane().setDefaultButton(okButton);
    }

    public void setCancelText(String text)
    {
        cancelButton.setText(text);
        cancelButton.setVisible(true);
        // Showing Cancel also makes it the default button, unless setOkText is called afterwards.
        getRootPane().setDefaultButton(cancelButton);
    }

    private JButton cancelButton;
    private JLabel messageLabel;
    private JTextArea textArea;
    private JButton okButton;
    private JPanel panel;
    private JScrollPane scrollPane;
    /**
     * Stays -1 when the window is closed through its frame, because neither button handler ran.
     */
    protected int result = -1;

    public int showDialog()
    {
        // Scrolls the body text back to its start before the dialog appears.
        textArea.setCaretPosition(0);
        // Blocks until the modal dialog is hidden or disposed.
        setVisible(true);

        if(windowId != null)
        {
            // Saves the bounds at close; the constructor restores them the next time a dialog with
            // the same id is created.
            application.setPreference(Constants.kWindowStateParamPrefix + windowId, getBounds());
        }

        return(result);
    }
}
