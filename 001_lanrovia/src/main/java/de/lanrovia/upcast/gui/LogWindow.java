/*
 * Displays either live log events from the application's log aggregator or the text of the log
 * file on disk, chosen by the Source combo box. In live mode, receiveLogEvent queues filtered
 * events in logCollector under that list's lock. A one-shot Swing Timer then calls flushLogEvents
 * on the event thread, which drains the queue into the styled text pane and re-arms the timer.
 * Switching to the file source unregisters the listener, stops the timer and reads the whole file
 * into the pane. Bounds, source and filter text are written to preferences under shared keys and
 * under per-window keys built from hashCode; the per-window keys are removed on close.
 */
package de.lanrovia.upcast.gui;

import de.lanrovia.common.Constants;
import de.lanrovia.dialog.MessageDialog;
import de.lanrovia.upcast.AppUI;
import de.lanrovia.upcast.app.UpcastApplicationBase;
import de.lanrovia.util.Preferences;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogBroadcaster;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogListener;
import de.lanrovia.util.log.LogListenerImpl;
import de.lanrovia.util.log.filter.LogEventFilter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Implements LogListener by handing the broadcaster bookkeeping (addedTo, removedFrom,
 * unregisterFromAll) to llDelegate, and keeps the received events itself.
 */
public class LogWindow extends javax.swing.JFrame implements LogListener {
	/**
	 * Number of windows constructed and not yet closed: incremented as the constructor's last step
	 * and decremented in formWindowClosed; it only decides whether a new window is offset.
	 */
	private static int openLogWindowsCount = 0;
	/**
	 * Milliseconds, used as both the delay and the initial delay of the one-shot update timer.
	 */
	private static final int kUpdateInterval = 1000;
	/**
	 * Added to x and y of the stored bounds when another log window is open, so stored bounds at
	 * (100, 50) open the second window at (120, 70).
	 */
	private static final double kWindowOffset = 20.0;

	/**
	 * Key suffixes appended to Constants.kWindowStateParamPrefix; storeSettings also appends a
	 * separator and hashCode() to these for per-window copies.
	 */
	public static final String kLogFileWindowPositionKey = "log.bounds";
	public static final String kLogFileWindowSourceKey = "log.source";
	public static final String kLogFileWindowFilterspecKey = "log.filterspec";

	// application data
	private LogEventFilter logfilter = new LogEventFilter("INFO");
	/**
	 * Supplies preferences, the external logger's filter and the log file path; the constructor
	 * dereferences it, so it must not be null.
	 */
	private AppUI appObject = null; // reference to AppUI instance

	// for log events broadcasting
	private LogListenerImpl llDelegate = new LogListenerImpl();

	// for periodic updates
	Timer updateTimer = null;

	// for collecting log event
	private ArrayList<LogEvent> logCollector = new ArrayList<LogEvent>();
	/**
	 * Text attributes by message level, filled for keys 0 to 7 in the constructor and looked up by
	 * LogEvent.getMessageLevel() in flushLogEvents.
	 */
	private HashMap<Integer, SimpleAttributeSet> styles = new HashMap<Integer, SimpleAttributeSet>();

	/**
	 * initialize log window with context information
	 * @param appObject the reference to the application UI
	 * @param showLogfile when true, the window shows the log file instead of the last used source
	 * @param displayContents when true, the selected source is applied and displayed right away
	 */
	public LogWindow(AppUI appObject, boolean showLogfile, boolean displayContents) {
		this.appObject = appObject;

		// Must run before everything below, because LogText, LogFilterSpec, LogScroller and Source
		// are only created there.
		initComponents();

		// text styles by message level
		SimpleAttributeSet logStyle;
		// Level 0 gets bold red, 1 plain red, 2 orange, 3 dark green, 4 black, 5 dark gray, and 6
		// and 7 gray.
		logStyle = new SimpleAttributeSet();
		StyleConstants.setForeground(logStyle, Color.RED);
		StyleConstants.setBold(logStyle, true);
		styles.put(Integer.valueOf(0), logStyle);
		logStyle = new SimpleAttributeSet();
		StyleConstants.setForeground(logStyle, Color.RED);
		StyleConstants.setBold(logStyle, false);
		styles.put(Integer.valueOf(1), logStyle);
		logStyle = new SimpleAttributeSet();
		StyleConstants.setForeground(logStyle, new Color(255, 153, 0));
		StyleConstants.setBold(logStyle, false);
		styles.put(Integer.valueOf(2), logStyle);
		logStyle = new SimpleAttributeSet();
		StyleConstants.setForeground(logStyle, new Color(0, 102, 0));
		StyleConstants.setBold(logStyle, false);
		styles.put(Integer.valueOf(3), logStyle);
		logStyle = new SimpleAttributeSet();
		StyleConstants.setForeground(logStyle, Color.BLACK);
		StyleConstants.setBold(logStyle, false);
		styles.put(Integer.valueOf(4), logStyle);
		logStyle = new SimpleAttributeSet();
		StyleConstants.setForeground(logStyle, Color.DARK_GRAY);
		StyleConstants.setBold(logStyle, false);
		styles.put(Integer.valueOf(5), logStyle);
		logStyle = new SimpleAttributeSet();
		StyleConstants.setForeground(logStyle, Color.GRAY);
		StyleConstants.setBold(logStyle, false);
		styles.put(Integer.valueOf(6), logStyle);
		// Levels 6 and 7 share the same attribute set object.
		styles.put(Integer.valueOf(7), logStyle);
		// flushLogEvents casts the pane's document to DefaultStyledDocument, so this replacement
		// has to stay.
		LogText.setDocument(new javax.swing.text.DefaultStyledDocument());

		// Restores the last filter text, falling back to the external logger's filterspec when no
		// preference exists.
		LogFilterSpec.setSelectedItem(this.appObject.getPreferenceAsString(Constants.kWindowStateParamPrefix + kLogFileWindowFilterspecKey, this.appObject.getExternalLogger().getFilterspec()));
		// The filter is built from the editor's text rather than the selected list item, because
		// the combo box is editable and may hold typed text.
		logfilter.updateFilter(LogFilterSpec.getEditor().getItem().toString(), this.appObject.getExternalLogger().getFilter(), null);

		LogScroller.getVerticalScrollBar().setUnitIncrement(16);
		LogScroller.getHorizontalScrollBar().setUnitIncrement(16);

		// Null when no bounds were stored, in which case the window keeps the size computed by
		// pack().
		Rectangle2D lastPos = this.appObject.getPreferenceAsRectangle(Constants.kWindowStateParamPrefix + kLogFileWindowPositionKey, null);
		if (lastPos != null) {
			// we have a last used position for this window
			if (openLogWindowsCount > 0) {
				// at least one additional log window is already open
				// so slightly offset this one to prevent exact overlapping
				lastPos.setRect(lastPos.getX() + kWindowOffset, lastPos.getY() + kWindowOffset, lastPos.getWidth(), lastPos.getHeight());
			}
			setBounds(Utility.ensureVisibleWindowPosition(lastPos.getBounds()));
		}
		// Index 0 is "Live Events" and 1 is "Logfile" in the Source model; showLogfile forces the
		// file view regardless of the stored choice.
		Source.setSelectedIndex(showLogfile ? 1 : this.appObject.getPreferenceAsInt(Constants.kWindowStateParamPrefix + kLogFileWindowSourceKey, 0));

		try {
			// The icon is optional: any failure to find or load it is swallowed and the window
			// opens without one.
			URL imageURL = ClassLoader.getSystemResource("de/lanrovia/upcast/resources/images/upcast.png");
			Image icon = Toolkit.getDefaultToolkit().getImage(imageURL);
			setIconImage(icon);
		} catch (Throwable t) { // catch everything, an optional graphic object shouldn't interrupt the execution
		}

		this.setJMenuBar(new UpcastMenuBar(appObject, this));

		// The second constructor passes false here so it can apply its own bounds, filter and
		// source before calling updateDisplayStates itself.
		if (displayContents) {
			updateDisplayStates();
		}

		// Counted only once construction has completed.
		openLogWindowsCount++;
	}

	/**
	 * Initialize this log window with the provided context information.
	 *
	 * @param appObject the reference to the application UI
	 * @param windowPosition the window bounds
	 * @param logSourceType the index of the log source to show
	 * @param filterSpecString the log filter specification
	 */
	public LogWindow(AppUI appObject, Rectangle2D windowPosition, int logSourceType, String filterSpecString) {
		// windowPosition must be non-null; the bounds, filter text and source given here replace
		// the values restored from shared preferences.
		this(appObject, false, false);

		setBounds(Utility.ensureVisibleWindowPosition(windowPosition.getBounds()));
		LogFilterSpec.setSelectedItem(filterSpecString);
		// The filter is rebuilt before updateDisplayStates so that live events are filtered with
		// the new specification from the start.
		logfilter.updateFilter(LogFilterSpec.getEditor().getItem().toString(), this.appObject.getExternalLogger().getFilter(), null);
		Source.setSelectedIndex(logSourceType);
		updateDisplayStates();
	}

	/**
	 * helper - add log events held in the GUI queue to the GUI log display
	 */
	private void flushLogEvents() {
		// refilter with the current filter specification
		logfilter.updateFilter(LogFilterSpec.getEditor().getItem().toString(), appObject.getExternalLogger().getFilter(), null);
		// The filter was just rebuilt from the editor text, so typed edits take effect on the next
		// tick; the queue is drained here.
		ArrayList<LogEvent> logOutput = calcLiveLogOutput();
		// When nothing arrived, the document is left untouched, but settings are still saved and
		// the timer still restarted below; without that restart the one-shot timer would stop
		// updates.
		if (logOutput.size() > 0) {
			// Valid only because the constructor installed a DefaultStyledDocument.
			DefaultStyledDocument dd = (DefaultStyledDocument) LogText.getDocument();
			for (int i = 0; i < logOutput.size(); ++i) {
				LogEvent ev = (LogEvent) logOutput.get(i);
				String line = ev.getFullMessage();
				SimpleAttributeSet att = (SimpleAttributeSet) styles.get(ev.getMessageLevel());
				try {
					// Appends at the current end; a failing line is printed and the loop continues
					// with the next event.
					dd.insertString(dd.getLength(), line + "\n", att);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			//scroll to bottom
			try {
				// The rectangle for the last document offset marks the newest line; it is null
				// while the pane has not been laid out, so scrolling is skipped then.
				Rectangle rect = LogText.modelToView(LogText.getDocument().getLength());
				if (rect != null)
					LogText.scrollRectToVisible(rect);
			} catch (BadLocationException ex) {
				System.out.println("Failed to append text: " + ex);
			}
		}

		// keep the settings up to date
		storeSettings(true);

		// reschedule timer for next update
		updateTimer.restart();
	}

	/**
	 * helper - consolidate logEvents held in the GUI queue and calculate a new log output
	 */
	private ArrayList<LogEvent> calcLiveLogOutput() {
		// Returns a snapshot and empties the queue, so each event is shown once and the insertion
		// work in flushLogEvents runs without holding the lock.
		ArrayList<LogEvent> result = new ArrayList<LogEvent>();
		// Checked outside the lock as a quick test; an event added just after this check is picked
		// up on the next tick.
		if (logCollector.size() > 0) {
			// first, create a copy of the message stack so we can operate on it unlocked
			synchronized (logCollector) {
				try {
					for (int i = 0; i < logCollector.size(); ++i) {
						result.add(logCollector.get(i));
					}
					logCollector.clear();
				} catch (Throwable t) {
					// clear the queue even on failure
					logCollector.clear();
				}
			}
		}
		return result;
	}

	/**
	 * helper - apply the settings for the selected filter or file source.
	 */
	private void updateDisplayStates() {
		// Index 0 means live events; any other index shows the log file.
		if (Source.getSelectedIndex() == 0) { // live log event view
			// activate the Clear button and the log filter spec field
			LogFilterSpec.setEnabled(true);
			Clear.setEnabled(true);
			setTitle("Log window: ** live log events **");
			// remove pending text from display pane
			try {
				// Clears earlier text so the live view starts empty after a switch.
				LogText.getDocument().remove(0, LogText.getDocument().getLength());
			} catch (Exception ex) { // ignore
			}
			// Unregistering first keeps repeated selection of the live source from registering
			// this window twice with the aggregator.
			unregisterFromAll();
			UpcastApplicationBase.gAppLogAggregator.addLogListener(this);
			//initialize periodic updates
			updateTimer = new Timer(kUpdateInterval, new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					flushLogEvents();
				}
			});
			//remember events from now on
			synchronized (logCollector) {
				// Events queued before the switch are discarded; only events from now on are
				// displayed.
				logCollector.clear();
			}
			updateTimer.setInitialDelay(kUpdateInterval);
			// One-shot: flushLogEvents restarts the timer when it finishes, so the next run begins
			// a full interval after the previous one ended and runs never overlap.
			updateTimer.setRepeats(false);
			updateTimer.setCoalesce(true);
			updateTimer.restart();
		} else { // log file view
			// remove log listener and timer
			unregisterFromAll();
			// Null when the live view was never started in this window.
			if (updateTimer != null) {
				updateTimer.stop();
			}
			// deactivate the Clear button and the log filter spec field
			LogFilterSpec.setEnabled(false);
			Clear.setEnabled(false);
			//load and display logfile
			LogText.setText("loading log file...");
			try {
				// Deferring the read lets the "loading log file..." text paint first; the file is
				// still read on the event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						loadLogfile();
					}
				});
			} catch (Exception e) {
				System.out.println("log display interrupted!");
			}
		}
		// Saves the new source, filter text and bounds as soon as the view changes.
		storeSettings(true);
	}

	/**
	 * helper - load the text of the log file into the GUI display
	 */
	private void loadLogfile() {
		LogText.setText(calcFileLogOutput());
	}

	/**
	 * helper - calculate the current file log output
	 * @return the text contents of the log file
	 */
	private String calcFileLogOutput() {
		String logFileContents = "";
		// A value of "-" means log output goes to the console, so there is no file to show.
		String logFileName = appObject.getPath(26);
		if (logFileName.equals("-")) {
			setTitle("Log window: *no file to display*");
			logFileContents = "== no file to display because logfile output is redirected to console  ==";
		} else {
			setTitle("Log window: " + new DiskFile(logFileName).toLocalPathString());
			try (FileInputStream istream = new FileInputStream(logFileName)) {
				// The available() estimate sizes the buffers; for an empty file it is 0, and
				// Math.max keeps the BufferedReader size at least 1, since a size of 0 is
				// rejected.
				int size = istream.available();
				StringBuffer sBuf = new StringBuffer(size + 100);
				LineNumberReader lineReader = new LineNumberReader(new BufferedReader(new InputStreamReader(istream, "UTF-8"), Math.max(size, 1)));
				String line;
				// readLine strips line terminators and each line is re-ended with "\n", so CRLF
				// files are shown with plain newlines.
				while ((line = lineReader.readLine()) != null) {
					sBuf.append(line);
					sBuf.append("\n");
				}
				lineReader.close();
				lineReader = null;
				logFileContents = sBuf.toString();
			} catch (Exception ex) {
				// Any failure, such as a missing or unreadable file, shows this note instead of an
				// error.
				logFileContents = "== no log file at " + logFileName + " ==";
			}
		}
		return logFileContents;
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
		LogScroller = new JScrollPane();
		LineWrapSuppressionPanel = new JPanel();
		LogText = new JTextPane();
		ControlPanel = new JPanel();
		SourceLabel = new JLabel();
		Source = new JComboBox<String>();
		ShowLabel = new JLabel();
		LogFilterSpec = new JComboBox<>();
		Clear = new JButton();
		Save = new JButton();

		// Closing is routed only through formWindowClosed, which stops the timer and listener
		// before disposing.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				formWindowClosed(evt);
			}
		});

		getContentPane().setLayout(new GridBagLayout());

		LogScroller.setMinimumSize(new Dimension(320, 200));
		LogScroller.setPreferredSize(new Dimension(400, 260));
		// The text pane sits inside a plain panel rather than directly in the viewport, so long
		// lines are not wrapped to the viewport width and scroll horizontally instead.
		LineWrapSuppressionPanel.setLayout(new GridBagLayout());

		// Style 0 is Font.PLAIN.
		LogText.setFont(new java.awt.Font("Monospaced", 0, 12));
		// Placeholder text, replaced as soon as a source is displayed.
		LogText.setText("Sample text");
		LogText.setMinimumSize(new Dimension(80, 60));
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 0;
		gridBagConstraints1.fill = GridBagConstraints.BOTH;
		gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints1.weightx = 1.0;
		gridBagConstraints1.weighty = 1.0;
		LineWrapSuppressionPanel.add(LogText, gridBagConstraints1);

		LogScroller.setViewportView(LineWrapSuppressionPanel);

		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 0;
		gridBagConstraints2.fill = GridBagConstraints.BOTH;
		gridBagConstraints2.anchor = GridBagConstraints.PAGE_START;
		gridBagConstraints2.weightx = 1.0;
		gridBagConstraints2.weighty = 1.0;
		getContentPane().add(LogScroller, gridBagConstraints2);

		ControlPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

		SourceLabel.setText("Source:");
		ControlPanel.add(SourceLabel);

		Source.setModel(new DefaultComboBoxModel<String>(new String[]{"Live Events", "Logfile"}));
		Source.setMinimumSize(new Dimension(160, 27));
		Source.setPreferredSize(new Dimension(160, 27));
		Source.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				SourceActionPerformed(evt);
			}
		});

		ControlPanel.add(Source);

		ShowLabel.setText("Filter:");
		ControlPanel.add(ShowLabel);

		LogFilterSpec.setEditable(true);
		// The list holds presets; because the box is editable, any specification in the tooltip's
		// syntax can be typed.
		LogFilterSpec.setModel(new DefaultComboBoxModel<String>(new String[]{"inherit", "OFF", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "VERBOSE", "DETAIL", "TRACE"}));
		LogFilterSpec.setToolTipText("<html><p>SYNTAX: whitespace- or comma-separated tokens executed in the specified sequence.</p> <p></p> <p><code>+off, +fatal, +error, +warn, +info, +debug, +verbose, +detail, +all</code> : enable the respective message type</p> <p><code>-off, -fatal, -error, -warn, -info, -debug, -verbose, -detail, -all</code> : disable the respective message type</p> <p><code>+msgconstantname</code> : enable that message</p> <p><code>-msgconstantname</code> : disable that message</p> <p></p> <p>When empty, default settings (<code>INFO</code> and higher) apply. When the filter specification string starts with an exclamation mark, it overrides an externally (via Java system property <code>de.lanrovia.logfilterspec</code> supplied configuration.</p> </html> ");
		LogFilterSpec.setPreferredSize(new Dimension(320, 28));
		ControlPanel.add(LogFilterSpec);

		Clear.setText("Clear Window");
		Clear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ClearActionPerformed(evt);
			}
		});

		ControlPanel.add(Clear);

		Save.setText("Save as Text\u2026");
		Save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				SaveActionPerformed(evt);
			}
		});

		ControlPanel.add(Save);

		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 0;
		gridBagConstraints3.gridy = 1;
		gridBagConstraints3.fill = GridBagConstraints.BOTH;
		gridBagConstraints3.anchor = GridBagConstraints.WEST;
		gridBagConstraints3.weightx = 1.0;
		gridBagConstraints3.insets = new java.awt.Insets(10, 8, 10, 8);
		getContentPane().add(ControlPanel, gridBagConstraints3);

		pack();
	}//GEN-END:initComponents

	/**
	 * Unregistering and stopping the timer before dispose() keeps further events and flushes away
	 * from the closed window; storeSettings(false) keeps the shared keys and removes this window's
	 * own keys.
	 */
	public void formWindowClosed(WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
// make sure all listeners and timers are stopped
		unregisterFromAll();
		if (updateTimer != null) {
			updateTimer.stop();
		}
		storeSettings(false);
		setVisible(false);
		dispose();
		openLogWindowsCount--;
	}//GEN-LAST:event_formWindowClosed

	public void SaveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_SaveActionPerformed
		// Null when the user cancels the file chooser, and then nothing is written.
		DiskFile exportFile = DiskFile.PickFileSave(this, "Save Log Window Contents As...", "textexport", null, appObject.getPreferences());
		if (exportFile != null) {
			try (FileWriter outfile = new FileWriter(exportFile.getFile())) {
				Utility.writeTextLinesStringPlatform(LogText.getText(), outfile);
				outfile.close();
			} catch (Exception ex) {
				// Any write failure is reported in a dialog that includes the exception message; a
				// failure while showing the dialog is ignored.
				MessageDialog warning = new MessageDialog(this);
				try {
					warning.setTitle("File Save Error");
					warning.setMessageText("The log window contents could not be saved because a file access error occured.\n"
							+ "The Java Runtime Environment signalled: '" +
							ex.getMessage() +
							"'.\n" +
							"Try a different save location or a different file name.");
					warning.show();
				} catch (Exception ax) {
				}
			}
		}
	}//GEN-LAST:event_SaveActionPerformed

	private void ClearActionPerformed(ActionEvent evt) {//GEN-FIRST:event_ClearActionPerformed
		// Replaces the shown text with one timestamp header line; the button is enabled only in
		// the live view, and later events are appended below the header.
		LogText.setText("== " + Utility.makeRFCDateString(new GregorianCalendar()) + " ==\n");
	}//GEN-LAST:event_ClearActionPerformed

	private void SourceActionPerformed(ActionEvent evt) {//GEN-FIRST:event_SourceActionPerformed
		updateDisplayStates();
	}//GEN-LAST:event_SourceActionPerformed


	public void addedTo(LogBroadcaster lb) {
		llDelegate.addedTo(lb);
	}


	/**
	 * Called by the broadcaster for each event; accepted events are queued for the next timer
	 * flush, and the return value tells whether the filter accepted the event.
	 */
	public boolean receiveLogEvent(LogEvent ev) {
		if (logfilter.accepts(ev)) {
			StringBuffer sb = new StringBuffer();
			sb.append(ev.getMessageTimestamp());
			sb.append(" ");
			sb.append(ev.getMessage());
			// Same lock as calcLiveLogOutput, so adding and draining never interleave.
			synchronized (logCollector) {
				logCollector.add(ev);
			}
			return true;
		}
		return false;
	}


	/**
	 * Always writes the shared keys, which a newly opened window reads back; stateSaveOnly is true
	 * while the window is open and false only from formWindowClosed.
	 */
	private void storeSettings(boolean stateSaveOnly) {
		appObject.setPreference(Constants.kWindowStateParamPrefix + kLogFileWindowPositionKey, getBounds());
		appObject.setPreference(Constants.kWindowStateParamPrefix + kLogFileWindowSourceKey, Integer.valueOf(Source.getSelectedIndex()));
		appObject.setPreference(Constants.kWindowStateParamPrefix + kLogFileWindowFilterspecKey, LogFilterSpec.getEditor().getItem().toString());

		// per-window settings are stored while the window is open and removed when it closes
		if (stateSaveOnly) {
			// Per-window copies have the form prefix + "log.bounds" + separator + hashCode(), so
			// several open windows keep separate entries.
			appObject.setPreference(Constants.kWindowStateParamPrefix + kLogFileWindowPositionKey + Preferences.kPrefpathSeparatorString + hashCode(), getBounds());
			appObject.setPreference(Constants.kWindowStateParamPrefix + kLogFileWindowSourceKey + Preferences.kPrefpathSeparatorString + hashCode(), Integer.valueOf(Source.getSelectedIndex()));
			appObject.setPreference(Constants.kWindowStateParamPrefix + kLogFileWindowFilterspecKey + Preferences.kPrefpathSeparatorString + hashCode(), LogFilterSpec.getEditor().getItem().toString());
		} else {
			appObject.removePreference(Constants.kWindowStateParamPrefix + kLogFileWindowPositionKey + Preferences.kPrefpathSeparatorString + hashCode());
			appObject.removePreference(Constants.kWindowStateParamPrefix + kLogFileWindowSourceKey + Preferences.kPrefpathSeparatorString + hashCode());
			appObject.removePreference(Constants.kWindowStateParamPrefix + kLogFileWindowFilterspecKey + Preferences.kPrefpathSeparatorString + hashCode());
		}
	}

	public void removedFrom(LogBroadcaster broadcaster) {
		llDelegate.removedFrom(broadcaster);
	}


	public void unregisterFromAll() {
		llDelegate.unregisterFromAll(this);
	}

	//GEN-BEGIN:variables
	// Variables declaration - do not modify
	private javax.swing.JButton Clear;
	private javax.swing.JPanel ControlPanel;
	private javax.swing.JPanel LineWrapSuppressionPanel;
	/**
	 * Editable filter box whose editor text, not the selected item, is read everywhere the filter
	 * is built or stored.
	 */
	private javax.swing.JComboBox LogFilterSpec;
	private javax.swing.JScrollPane LogScroller;
	private javax.swing.JTextPane LogText;
	private javax.swing.JButton Save;
	private javax.swing.JLabel ShowLabel;
	/**
	 * Selected index 0 shows live events and 1 shows the log file.
	 */
	private javax.swing.JComboBox Source;
	private javax.swing.JLabel SourceLabel;
	// End of variables declaration//GEN-END:variables

}
