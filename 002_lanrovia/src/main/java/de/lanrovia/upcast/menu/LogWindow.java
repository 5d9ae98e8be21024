package de.lanrovia.upcast.menu;

import de.lanrovia.common.Constants;
import de.lanrovia.dialog.MessageDialog;
import de.lanrovia.upcast.AppUI;
import de.lanrovia.upcast.app.UpcastApplicationBase;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogBroadcaster;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogListener;
import de.lanrovia.util.log.LogListenerImpl;
import de.lanrovia.util.log.filter.LogEventFilter;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Frame which displays either the live log events received from the application-wide
 * log aggregator (only those accepted by a filter the user can edit here), or the
 * contents of the log file, depending on the choice in the Source: combo box.
 */
public class LogWindow extends JFrame implements LogListener {

    // filter applied to the live log events
    private LogEventFilter filter = new LogEventFilter("INFO");

    private AppUI app = null;
    private LogListenerImpl logListener = new LogListenerImpl();
    Timer refreshTimer = null;

    // for when in live mode, these are the accumulated unprocessed messages
    private java.util.ArrayList<LogEvent> pendingEvents = new java.util.ArrayList<LogEvent>();

    // text styles per message level, cached as they are needed often
    private java.util.HashMap<Integer,SimpleAttributeSet> levelStyles = new java.util.HashMap<Integer,SimpleAttributeSet>();


    /** Creates new form LogWindow */
    public LogWindow(AppUI parentApp, boolean displayLogFileContents) {

        app = parentApp;

        // GUI builder
        initComponents();

        // text styles per message level
        SimpleAttributeSet styleImportant = new SimpleAttributeSet();
        StyleConstants.setForeground(styleImportant, Color.red);
        StyleConstants.setBold(styleImportant,true);
        levelStyles.put(0, styleImportant);

        SimpleAttributeSet styleAlert = new SimpleAttributeSet();
        StyleConstants.setForeground(styleAlert, Color.red);
        StyleConstants.setBold(styleAlert,false);
        levelStyles.put(1, styleAlert);

        SimpleAttributeSet styleWarn = new SimpleAttributeSet();
        StyleConstants.setForeground(styleWarn, new Color(255,153,0));  // orange (red + yellow, no blue)
        StyleConstants.setBold(styleWarn,false);
        levelStyles.put(2, styleWarn);

        SimpleAttributeSet styleInfo = new SimpleAttributeSet();
        StyleConstants.setForeground(styleInfo, new Color(0,102,0));  // dark green
        StyleConstants.setBold(styleInfo,false);
        levelStyles.put(3, styleInfo);

        SimpleAttributeSet styleDebug = new SimpleAttributeSet();
        StyleConstants.setForeground(styleDebug, Color.darkGray);
        StyleConstants.setBold(styleDebug,false);
        levelStyles.put(4, styleDebug);

        SimpleAttributeSet styleVerbose = new SimpleAttributeSet();
        StyleConstants.setForeground(styleVerbose, Color.gray);
        StyleConstants.setBold(styleVerbose,false);
        levelStyles.put(5, styleVerbose);

        SimpleAttributeSet styleTrace = new SimpleAttributeSet();
        StyleConstants.setForeground(styleTrace, Color.lightGray);
        StyleConstants.setBold(styleTrace,false);
        levelStyles.put(6, styleTrace);
        levelStyles.put(7, styleTrace);

        // construct the editor styled text document model
        textPane.setDocument(new DefaultStyledDocument());

        // preset with last used value for accepted log message types filter
        filterCombo.setSelectedItem(
            app.getPreferenceAsString( Constants.kWindowStateParamPrefix +"log.filterspec", app.getExternalLogger().getFilterspec())
        );

        // "start" the active filter immediately
        filter.updateFilter(filterCombo.getEditor().getItem().toString(),
                app.getExternalLogger().getFilter() , null);

        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);

        Rectangle2D initialBounds = app.getPreferenceAsRectangle(
            Constants.kWindowStateParamPrefix +"log.bounds",
            null
        );
        if (initialBounds != null) {
            this.setBounds(Utility.ensureVisibleWindowPosition(initialBounds.getBounds()));
        }
        sourceCombo.setSelectedIndex(displayLogFileContents ? 1 :
            app.getPreferenceAsInt(Constants.kWindowStateParamPrefix +"log.source", 1)
        );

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

        this.setJMenuBar( new MainMenuBar(parentApp, this) );

        updateSource();
    }

    // handle subsequent state changes, for both live and static operation modes

    private void refresh()  {
        // reapply the filter as it might have been changed using the combo box
        filter.updateFilter(filterCombo.getEditor().getItem().toString(),
                app.getExternalLogger().getFilter(), null);


        ArrayList<LogEvent> toProcess = drainPendingEvents();

        // process events
        if (toProcess.size()>0) {
            // insert each of them
            DefaultStyledDocument doc = (DefaultStyledDocument) textPane.getDocument();
            for (int evIndex=0; evIndex < toProcess.size(); evIndex++) {
                LogEvent ev = toProcess.get(evIndex);
                // full decoded message, ie. including possible exception stack trace etc.
                String msg = ev.getFullMessage();
                SimpleAttributeSet level = levelStyles.get(ev.getMessageLevel());
                try { doc.insertString (doc.getLength(), msg +"\n", level); }
                catch (Throwable bets) { bets.printStackTrace(); }
            }
            // position viewport (show last message in pane, ie. scroll to text end)
            try {
                Rectangle vis = textPane.modelToView(textPane.getDocument().getLength());
                if (vis!= null) textPane.scrollRectToVisible(vis);
            } catch (BadLocationException ex) { System.out.println("Failed to append text: "+ ex); }
        }

        savePreferences();
        refreshTimer.restart();
    }

    private java.util.ArrayList<LogEvent> drainPendingEvents() {
        // isolate list of log events to process (so the logger thread cannot get in our way)
        java.util.ArrayList<LogEvent> toProcess = new java.util.ArrayList<LogEvent>();

        if (pendingEvents.size() >0) {
            synchronized (pendingEvents) {
                try {
                    for (int evIndex=0; evIndex < pendingEvents.size(); evIndex++) {
                        toProcess.add ( pendingEvents.get(evIndex) );
                    }
                    // ok, cleared to add new ones. NOTE this must happen inside sync block!
                    pendingEvents.clear();
                }
                catch (Throwable ignored) {
                    // on any failure, discard all
                    pendingEvents.clear();
                }
            }
        }
        return toProcess;
    }

    // update logger and reset display according user's choice of window Source
    private void updateSource()  {
        // is source "live log events"?
        if (sourceCombo.getSelectedIndex() ==0) {
            // allow changes of filter & level
            this.filterCombo.setEnabled(true);
            this.clearButton.setEnabled(true);

            this.setTitle( "Log window: ** live log events **");
            // clear the display
            try { textPane.getDocument().remove(0, textPane.getDocument().getLength()); }
            catch (Exception ignored) {}
            
            // and register as normal log listener
            unregisterListener();
            UpcastApplicationBase.gAppLogAggregator.addLogListener(this);
            // fire up refresh timer (batches the display of pending events)
            refreshTimer = new Timer(1000, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    refresh();
                }
            });
            // drop events collected so far
            synchronized (pendingEvents) {
                pendingEvents.clear();
            }
            refreshTimer.setInitialDelay(1000);
            refreshTimer.setRepeats(false);
            refreshTimer.setCoalesce(true);
            refreshTimer.restart();
        }
        // otherwise, it's a log file - load it
        else {
            // stop refreshing and stop listening, as this mode does not use the pending messages
            if (refreshTimer!=null) refreshTimer.stop();
            unregisterListener();
            // disable any input controls which only apply during live operation
            this.filterCombo.setEnabled(false);
            this.clearButton.setEnabled(false);

            // furnish "loading" status text
            textPane.setText ("loading log file...");

            try {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        loadLogFile();
                    }
                });
            } catch (Exception ex) { System.out.println("log display interrupted!"); }
        }
        savePreferences();
    }

    private void loadLogFile() {
        // update text pane with current file contents
        textPane.setText (readLogFile());
    }

    private String readLogFile() {
        String contents = "";
        String filepath= app.getPath(26);
        if (filepath.equals ("-") ) {
            this.setTitle( "Log window: *no file to display*");
            contents = "== no file to display "+
                "because logfile output is redirected to console  =="
            ;

        }
        else {
            this.setTitle( "Log window: "+ new DiskFile (filepath).toLocalPathString());
            try (FileInputStream finp = new FileInputStream (filepath)) {
                int fileBytes = finp.available();
                StringBuffer contentsBuffer = new StringBuffer(fileBytes +100);

                // buffer size must be positive, also for an empty file
                LineNumberReader lineReader = new LineNumberReader
                    (new BufferedReader(new InputStreamReader(finp, "UTF-8"), Math.max(fileBytes, 1)) );

                String line;
                while ( (line= lineReader.readLine()) != null) {
                    contentsBuffer.append(line);
                    contentsBuffer.append("\n");
                }
                lineReader.close();
                contents = contentsBuffer.toString();
            }
            catch (Exception fail) {
                contents = "== no log file at "+ filepath +" ==";
            }
        }
        return contents;
    }


    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    private void initComponents()//GEN-BEGIN:initComponents
    {
        java.awt.GridBagConstraints gridBagConstraints;

        toolPanel = new javax.swing.JPanel();
        sourceLabel = new javax.swing.JLabel();
        sourceCombo = new javax.swing.JComboBox();
        filterLabel = new javax.swing.JLabel();
        filterCombo = new javax.swing.JComboBox();
        clearButton = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();
        scrollPane = new javax.swing.JScrollPane();
        textPanel = new javax.swing.JPanel();
        textPane = new javax.swing.JTextPane();

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                onWindowClosing(evt);
            }
        });

        getContentPane().setLayout(new java.awt.GridBagLayout());

        toolPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        sourceLabel.setText("Source:");
        toolPanel.add(sourceLabel);

        sourceCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Live Events", "Logfile" }));
        sourceCombo.setMinimumSize(new java.awt.Dimension(160, 27));
        sourceCombo.setPreferredSize(new java.awt.Dimension(160, 27));
        sourceCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onSourceChanged(evt);
            }
        });

        toolPanel.add(sourceCombo);

        filterLabel.setText("Filter:");
        toolPanel.add(filterLabel);

        filterCombo.setEditable(true);
        filterCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "inherit", "OFF", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "VERBOSE", "DETAIL", "TRACE" }));
        filterCombo.setToolTipText("<html><p>SYNTAX: whitespace- or comma-separated tokens executed in the specified sequence.</p> <p></p> <p><code>+off, +fatal, +error, +warn, +info, +debug, +verbose, +detail, +all</code> : enable the respective message type</p> <p><code>-off, -fatal, -error, -warn, -info, -debug, -verbose, -detail, -all</code> : disable the respective message type</p> <p><code>+msgconstantname</code> : enable that message</p> <p><code>-msgconstantname</code> : disable that message</p> <p></p> <p>When empty, default settings (<code>INFO</code> and higher) apply. When the filter specification string starts with an exclamation mark, it overrides an externally (via Java system property <code>de.lanrovia.logfilterspec</code> supplied configuration.</p> </html> ");
        filterCombo.setPreferredSize(new java.awt.Dimension(320, 28));
        toolPanel.add(filterCombo);

        clearButton.setText("Clear Window");
        clearButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearWindow(evt);
            }
        });

        toolPanel.add(clearButton);

        saveButton.setText("Save as Text\u2026");
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveAsText(evt);
            }
        });

        toolPanel.add(saveButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 8, 10, 8);
        getContentPane().add(toolPanel, gridBagConstraints);

        scrollPane.setMinimumSize(new java.awt.Dimension(80, 60));
        scrollPane.setPreferredSize(new java.awt.Dimension(80, 60));
        textPanel.setLayout(new java.awt.GridBagLayout());

        textPane.setFont(new java.awt.Font("Monospaced", 0, 12));
        textPane.setText("Sample text");
        textPane.setMinimumSize(new java.awt.Dimension(80, 60));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        textPanel.add(textPane, gridBagConstraints);

        scrollPane.setViewportView(textPanel);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.PAGE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        getContentPane().add(scrollPane, gridBagConstraints);

        pack();
    }//GEN-END:initComponents

    /** handle window closing: stop listening, save window state and dispose */
    public void onWindowClosing(WindowEvent e) {
        unregisterListener();
        savePreferences();
        if (refreshTimer !=null) refreshTimer.stop();
        this.setVisible(false);
        this.dispose();
    }

    /** handle UI "Save as Text" action */
    public void saveAsText(ActionEvent evt) {
        if (true)  {
            // ask user for text file name
            DiskFile textfile = DiskFile.PickFileSave
                (this, "Save Log Window Contents As...", "textexport", null, app.getPreferences());

            if (textfile != null) {
                // save text pane contents (ie. _not_ the full log file contents) to specified file
                try (FileWriter savefileWriter = new FileWriter(textfile.getFile())) {
                    Utility.writeTextLinesStringPlatform(textPane.getText(), savefileWriter);
                    savefileWriter.close();
                }
                catch(Exception exc) {
                    MessageDialog emsg = new MessageDialog(this);
                    try {
                        emsg.prepare();
                        emsg.setTitle("File Save Error");
                        emsg.setMessageText("The log window contents could not be saved"+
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
    }

    private void clearWindow(ActionEvent evt) {
        // replace the window contents with a date marker
        this.textPane.setText( "== "+ Utility.makeRFCDateString (new GregorianCalendar ()) + " ==\n" );
    }

    private void onSourceChanged(ActionEvent evt)  {
        updateSource();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton clearButton;
    private javax.swing.JComboBox filterCombo;
    private javax.swing.JLabel filterLabel;
    private javax.swing.JScrollPane scrollPane;
    private javax.swing.JButton saveButton;
    private javax.swing.JComboBox sourceCombo;
    private javax.swing.JLabel sourceLabel;
    private javax.swing.JPanel textPanel;
    private javax.swing.JTextPane textPane;
    private javax.swing.JPanel toolPanel;
    // End of variables declaration//GEN-END:variables

    // implement log listener stuff

    /**
     * upcall implementation
     * @param theBroadcaster the logger which accepted us as its listener
     */
    public void addedTo(LogBroadcaster theBroadcaster) {
        // forward to refcounting impl
        logListener.addedTo(theBroadcaster);
    }

    /**
     * log aggregator notification
     * @param ev the event
     * @return true if accepted into the filtered log / false otherwise
     */
    public boolean receiveLogEvent(LogEvent ev) {
        // this listener's own filter decides which messages to take
        if (filter.accepts(ev))  {
            // define prefix string for each logged message
            StringBuffer formattedEvent = new StringBuffer();
            formattedEvent.append(ev.getMessageTimestamp());
            formattedEvent.append(" ");
            formattedEvent.append(ev.getMessage());

            // must be synchronized as the logger contacts us from other threads
            synchronized (pendingEvents) {
                pendingEvents.add(ev);
            }
            return true;
        }
        else {
            return false;
        }
    }

    private void savePreferences() {
        app.setPreference(
            Constants.kWindowStateParamPrefix +"log.bounds", this.getBounds());

        app.setPreference(
            Constants.kWindowStateParamPrefix +"log.source", new Integer(sourceCombo.getSelectedIndex()));


        app.setPreference(
            Constants.kWindowStateParamPrefix +"log.filterspec", filterCombo.getEditor().getItem().toString());

    }

    /**
     * dispose hook
     * @param oldParent the logger who released us as its listener
     */
    public void removedFrom(LogBroadcaster oldParent) {
        // forward to refcounting impl
        logListener.removedFrom(oldParent);
    }

    /** unregister from all log broadcasters */
    public void unregisterListener()  {
        logListener.unregisterFromAll(this);
    }
}
