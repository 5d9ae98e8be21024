/*
 * Shows a modal dialog for choosing a PNG compression type and writes the choice back to an
 * RtfImporter as a named parameter. The constructor only stores the module and prefix, so
 * initComponents must run next: it lays out the widgets, wires the buttons and the window-close
 * handler, fills the combo box, and preselects the module's current value. OK stores the selected
 * name, while Cancel and closing the window store nothing. The two static helpers convert between
 * names and combo positions, and both fall back to "default" or 0.
 */
package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.modules.context.RtfImporter;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuBar;

/**
 * Modal dialog that edits a single parameter, prefix + ".PNG.CmprType", on the given RtfImporter.
 * The value is stored as a name ("default", "fast", "max", "none"), not as a combo index.
 */
public class PNGOptionsDialog extends JDialog {
    JButton CancelButton = new JButton();
    JButton OKButton = new JButton();
    JComboBox CompressionTypePopup = new JComboBox();
    JLabel jLabel3 = new JLabel();
    
    /**
     * Joined with "." in front of "PNG.CmprType" to form the parameter key, e.g. prefix "out"
     * gives "out.PNG.CmprType", and an empty prefix gives ".PNG.CmprType".
     */
    String prefix = "";
    RtfImporter module = null;

    /** Creates new form PNGOptionsDialog. Always call initComponents()
    on dialog after construction */
    public PNGOptionsDialog(RtfImporter mod, String prefixstring, Frame parent) {
        // The true flag makes the dialog modal, so setVisible(true) blocks the caller until OK,
        // Cancel or closing disposes the dialog.
        super(parent, true);
        this.prefix = prefixstring;
        this.module = mod;
    }

    /**
     * Must be called once after construction; it reads the module's current parameter, so module
     * must be set by then.
     */
    public void initComponents() throws Exception
    {
        CancelButton.setText("Cancel");
        CancelButton.setLocation(new Point(145, 70));
        CancelButton.setVisible(true);
        CancelButton.setRolloverEnabled(false);
        CancelButton.setSize(new Dimension(100, 26));
        CancelButton.setHorizontalTextPosition(4);
        OKButton.setText("OK");
        OKButton.setLocation(new Point(255, 70));
        OKButton.setVisible(true);
        OKButton.setRolloverEnabled(false);
        OKButton.setSize(new Dimension(100, 26));
        OKButton.setHorizontalTextPosition(4);
        CompressionTypePopup.setLocation(new Point(160, 20));
        CompressionTypePopup.setVisible(true);
        CompressionTypePopup.setSize(new Dimension(180, 22));
        jLabel3.setText("Compression Type:");
        jLabel3.setLocation(new Point(10, 20));
        jLabel3.setVisible(true);
        jLabel3.setSize(new Dimension(140, 20));
        jLabel3.setHorizontalTextPosition(4);
        setLocation(new Point(5, 40));
        setTitle("PNG Output Options");
        // With a null layout the explicit setLocation and setSize calls above decide where each
        // widget sits.
        getContentPane().setLayout(null);
        setSize(new Dimension(358, 140));
        getContentPane().add(CancelButton);
        getContentPane().add(OKButton);
        getContentPane().add(CompressionTypePopup);
        getContentPane().add(jLabel3);
        // Pressing Enter in the dialog triggers OK and therefore stores the selection.
        getRootPane().setDefaultButton(OKButton);

        // attach event handlers
        CancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                CancelButtonActionPerformed(e);
            }
        });

        OKButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                OKButtonActionPerformed(e);
            }
        });
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                thisWindowClosing(e);
            }
        });

        // Runs after setSize so centring uses the final size, and it replaces the earlier
        // setLocation(5, 40).
        setLocationRelativeTo(getParent());

        // populate menus
        CompressionTypePopup.addItem("default");
        CompressionTypePopup.addItem("fast");
        CompressionTypePopup.addItem("max");
        CompressionTypePopup.addItem("none");

        // set defaults
        CompressionTypePopup.setSelectedIndex(getCompressionTypeIndex(
                module.getParameterString(prefix + "." + "PNG.CmprType", "default")));
    }

    // keep track of being shown
    private boolean mShown = false;

    /**
     * addNotify runs again when the dialog is shown after a dispose, so mShown ensures the
     * menu-bar height is added to the size only once.
     */
    @Override
    public void addNotify() {
        super.addNotify();

        if (mShown)
            return;

        // Adjust size of frame according to the menu bar height
        JMenuBar mb = getJMenuBar();

        if (mb != null) {
            int menuBarHeight = mb.getPreferredSize().height;
            Dimension frameSize = getSize();
            frameSize.height += menuBarHeight;
            setSize(frameSize);
        }

        mShown = true;
    }

    /**
     * Closing through the window frame behaves like Cancel and leaves the module parameter
     * untouched.
     */
    void thisWindowClosing(WindowEvent e) {
        setVisible(false);
        dispose();
    }

    public void CancelButtonActionPerformed(ActionEvent e)
    {
        setVisible(false);
        dispose();
    }

    public void OKButtonActionPerformed(ActionEvent e)
    {
        // Stores the name rather than the index, so reordering the combo later does not change the
        // meaning of saved values.
        module.setParameter(prefix + "." + "PNG.CmprType",
                new String(getCompressionTypeName(CompressionTypePopup.getSelectedIndex())));
        setVisible(false);
        dispose();
    }

    /**
     * Comparison is case-sensitive and nm must not be null; "Max" maps to 0 just like any unknown
     * text.
     */
    public static int getCompressionTypeIndex(String nm)
    {
        if (nm.equals("default"))
            return 0;
        else if ( nm.equals("fast"))
            return 1;
        else if ( nm.equals("max"))
            return 2;
        else if ( nm.equals("none"))
            return 3;
        else
            return 0;
    }

    /**
     * Any index outside 0 to 3, such as -1 when nothing is selected, yields "default".
     */
    public static String getCompressionTypeName(int idx)
    {
        switch ( idx ) {
            case 0:
                return "default";
            case 1:
                return "fast";
            case 2:
                return "max";
            case 3:
                return "none";
            default:
                return "default";
        }
    }
}
