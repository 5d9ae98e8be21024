package de.lanrovia.upcast.menu;

import de.lanrovia.common.Constants;
import de.lanrovia.dialog.MessageDialog;
import de.lanrovia.upcast.AppUI;
import de.lanrovia.upcast.modules.ui.PipelineUI;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.FileWriter;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class SystemInfoWindow extends JFrame {
    // components (listener connections are set up later on, ie. in the initComponents method)
    JScrollPane scrollPane = new JScrollPane();
    JTextArea infoArea = new JTextArea();
    JPanel buttonPanel = new JPanel();
    JButton saveButton = new JButton();
    JButton closeButton = new JButton();

    AppUI app;

    de.lanrovia.upcast.Pipeline systemInfo = null;

    /** show info about the pipeline of the invoking module frame, if there is one,
     * otherwise the application's system values
     */
    public SystemInfoWindow(AppUI setApp, JFrame setInvoker) throws Exception {
        app = setApp;

        // when invoked from a module frame, show the information of its pipeline
        if (setInvoker instanceof PipelineUI) {
            systemInfo = ((PipelineUI) setInvoker).getPipeline();
        }

        // gui tinkering
        initComponents();

        // restore the last window bounds, kept visible on screen
        Rectangle2D initialBounds = app.getPreferenceAsRectangle(
            Constants.kWindowStateParamPrefix +"systeminfo.bounds",
            null
        );
        // adjust bounds if needed
        if (initialBounds != null) {
            this.setBounds(Utility.ensureVisibleWindowPosition(initialBounds.getBounds()));
            // the saved frame bounds already include the menu bar height
            menuHeightAdded = true;
        }

        try {
            this.setIconImage (
                Toolkit.getDefaultToolkit().getImage(
                    ClassLoader.getSystemResource(
                        "de/lanrovia/upcast/resources/images/upcast.png"
                    )
                )
            );
        }
        catch (Throwable ito) { /* ignore when file was not found */ }

        this.setJMenuBar( new MainMenuBar(setApp, this) );
    }

    /** build GUI objects and listener connections
     */
    private void initComponents() throws Exception {
        // Component initialization
        scrollPane.setVisible(true);

        infoArea.setText("no System Info available!");
        infoArea.setVisible(true);
        infoArea.setFont(new java.awt.Font("Monospaced", 0, 12));
        infoArea.setEditable(false);
        buttonPanel.setVisible(true);
        buttonPanel.setLayout(new FlowLayout(2, 20, 5));

        saveButton.setText("Save Text As...");
        saveButton.setVisible(true);
        saveButton.setRolloverEnabled(false);
        saveButton.setAlignmentY((float) 0.0);
        saveButton.setHorizontalTextPosition(4);

        closeButton.setText("Close");
        closeButton.setVisible(true);
        closeButton.setRolloverEnabled(false);
        closeButton.setAlignmentY((float) 0.0);
        closeButton.setHorizontalTextPosition(4);

        setLocation(new Point(0,0));
        setTitle("System Information");
        getContentPane().setLayout(new BorderLayout(8,8));

        scrollPane.getViewport().add(infoArea);
        buttonPanel.add(saveButton);
        buttonPanel.add(closeButton);
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        //
        //Frame parameters
        //
        this.setSize(new java.awt.Dimension(638, 374));

        //
        // Source for outgoing connectors
        //
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                saveAsText(e);
            }
        });

        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                onCloseClicked(e);
            }
        });

        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                onWindowClosing(e);
            }
        });

        if (systemInfo !=null) {
            this.infoArea.setText( systemInfo.getPipelineInfo("", "\n") + "\n" + app.collectSystemValues("", "\n"));
        }
        else {
            this.infoArea.setText( app.collectSystemValues("", "\n") );
        }
        this.infoArea.moveCaretPosition(0);
        this.infoArea.setSelectionStart(0);
        this.infoArea.setSelectionEnd(0);
    }

    // Set flag that keeps track whether menu height was already
    // added to the window client area size
    private boolean menuHeightAdded = false;

    /**
     * adjust window size for optional menu bar when displayed for the first time
     */
    public void addNotify() {
        super.addNotify();
        // is only needed on first window display
        if (menuHeightAdded) return;

        // do not change size if no menu bar is set
        JMenuBar menu = this.getJMenuBar();
        if (menu != null) {
            // get the preferred height of the menu bar
            int menuHeight = menu.getPreferredSize().height;

            // change window height so that we end with the same client drawing area
            Dimension dim = this.getSize();
            dim.height += menuHeight;
            // set the final window size
            this.setSize(dim);
        }
        // will only be executed this way on first window display
        menuHeightAdded=true;
    }

    // GUI object callback & user function implementations

    // event listeners

    /** handle window closing: save window bounds and dispose */
    void onWindowClosing(WindowEvent e) {
        // save attributes
        app.setPreference(
            Constants.kWindowStateParamPrefix +"systeminfo.bounds", this.getBounds());

        this.setVisible(false);
        this.dispose();
    }

    /** handle UI "Save as Text" action */
    public void saveAsText(ActionEvent evt) {
        // ask user for text file name
        DiskFile textfile = DiskFile.PickFileSave
            (this, "Save System Info As...", "textexport", null, this.app.getPreferences());

        if (textfile != null) {
            // save text area contents to specified file
            try (FileWriter savefileWriter = new FileWriter(textfile.getFile())) {
                Utility.writeTextLinesStringPlatform(infoArea.getText(), savefileWriter);
                savefileWriter.close();
            }
            catch(Exception exc) {
                MessageDialog emsg = new MessageDialog(this);
                try {
                    emsg.prepare();
                    emsg.setTitle("File Save Error");
                    emsg.setMessageText("The system info could not be saved"+
                        " because a file access error occured.\nThe Java Runtime"+
                        " Environment signalled: '"+ exc.getMessage() +"'.\n"+
                        "Try a different save location or a different file name."
                    );
                    emsg.show();
                }
                catch (Exception hard) { /* ignored */ }
            }
        }
    }

    public void onCloseClicked(ActionEvent evt) {
        onWindowClosing(null);
    }
}
