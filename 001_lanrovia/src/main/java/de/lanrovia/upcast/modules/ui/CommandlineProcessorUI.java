/*
 * Edits a command-line processor's settings in a Swing panel: text areas hold the system command
 * and its environment, an option controls waiting for completion with a timeout, and two fields
 * name where stdout and stderr go. readCurrentUIValues loads the processor's parameters into the
 * controls, and storeCurrentUIValues writes them back under the same names. Two listeners keep the
 * controls consistent. Leaving either redirect field rechecks whether output goes to a pipeline
 * variable, which forces and locks the wait option, and toggling that option shows or hides the
 * timeout panel. The Choose file… buttons fill a redirect field from a save dialog as a
 * pipeline-relative path.
 */
package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.modules.impl.CommandlineProcessor;
import de.lanrovia.util.inout.DiskFile;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 *
 * This is the Commandline's UI.
 */
public class CommandlineProcessorUI extends JPanel
{
	// variables for the UI elements:
	private JLabel			CommandlineLabel;
	private JLabel			CommandlineLabel1;
	private JTextArea		Command;
	private JScrollPane	CommandScroller;
	/**
	 * Holds the wait checkbox and, to its right, TimeoutPanel; the whole panel sits in row 2,
	 * column 1.
	 */
	private JPanel			CompletionPanel;
	private JCheckBox		WaitForCompletion;
	/**
	 * Holds the timeout label, field and unit label, and is visible only while WaitForCompletion
	 * is selected.
	 */
	private JPanel			TimeoutPanel;
	private JTextField	Timeout;
	private JLabel			msLabel;
	private JLabel			TimeoutLabel;
	private JLabel			RedirectToLabel;
	private JTextField	RedirectStdout;
	private JButton		ChooseRedirectStdout;
	private JButton		ChooseRedirectStderr;
	private JLabel			ErrRedirectToLabel;
	private JTextField	RedirectStderr;
	private JLabel			EnvironmentLabel;
	/**
	 * Backs the CommandlineEnvvars parameter and is stored as one string, without being split.
	 */
	private JTextArea		Environment;
	private JScrollPane	EnvironmentScroller;

	// non-visual variables:
	Frame				frame;
	/**
	 * Supplies the parameters, the application preferences passed to both file dialogs, and the
	 * pipeline used to make chosen paths relative.
	 */
	CommandlineProcessor	processor;

	// the constructor, creating the UI:
	public CommandlineProcessorUI (Frame frame, CommandlineProcessor proc)
	{
		this.frame = frame;
		processor  = proc;
		initComponents();
	}


	// builds and lays out all UI elements:
	private void initComponents()
	{
	  CommandlineLabel = new JLabel();
	  CommandScroller = new JScrollPane();
	  Command = new JTextArea();
	  RedirectToLabel = new JLabel();
	  RedirectStdout = new JTextField();
	  ChooseRedirectStdout = new JButton();
	  CompletionPanel = new JPanel();
	  WaitForCompletion = new JCheckBox();
	  TimeoutPanel = new JPanel();
	  Timeout = new JTextField();
	  msLabel = new JLabel();
	  TimeoutLabel = new JLabel();
	  EnvironmentLabel = new JLabel();
	  EnvironmentScroller = new JScrollPane();
	  Environment = new JTextArea();
	  ErrRedirectToLabel = new JLabel();
	  RedirectStderr = new JTextField();
	  ChooseRedirectStderr = new JButton();
	  CommandlineLabel1 = new JLabel();

	  // The panel asks for 680x200 and can shrink to 400x160. Any extra height is split between
	  // the command and environment scrollers, the only components with weighty.
	  setMinimumSize(new Dimension(400, 160));
	  setOpaque(false);
	  setPreferredSize(new Dimension(680, 200));
	  setLayout(new GridBagLayout());

	  // This label reads 'Environment:' and sits in row 1 next to the environment area.
	  // EnvironmentLabel, further down, reads 'System command:' and sits in row 0 next to the
	  // command area.
	  CommandlineLabel.setText("Environment:");
	  GridBagConstraints gridBagConstraints13 = new GridBagConstraints ();
	  gridBagConstraints13.gridx = 0;
	  gridBagConstraints13.gridy = 1;
	  gridBagConstraints13.anchor = GridBagConstraints.FIRST_LINE_END;
	  gridBagConstraints13.insets = new Insets (8, 20, 0, 8);
	  add (CommandlineLabel, gridBagConstraints13);

	  Command.setColumns(20);
	  Command.setRows(5);
	  CommandScroller.setViewportView(Command);

	  GridBagConstraints gridBagConstraints1 = new GridBagConstraints ();
	  gridBagConstraints1.gridx = 1;
	  gridBagConstraints1.gridy = 0;
	  // REMAINDER stretches the command area across columns 1 and 2, above the column of Choose
	  // file… buttons.
	  gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
	  gridBagConstraints1.fill = GridBagConstraints.BOTH;
	  gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
	  gridBagConstraints1.weightx = 1.0F;
	  gridBagConstraints1.weighty = 1.0F;
	  gridBagConstraints1.insets = new Insets (10, 2, 12, 20);
	  add (CommandScroller, gridBagConstraints1);

	  RedirectToLabel.setText("Redirect 'stdout' to:");
	  RedirectToLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
	  GridBagConstraints gridBagConstraints5 = new GridBagConstraints ();
	  gridBagConstraints5.gridx = 0;
	  gridBagConstraints5.gridy = 3;
	  gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
	  gridBagConstraints5.anchor = GridBagConstraints.EAST;
	  gridBagConstraints5.insets = new Insets (0, 20, 0, 8);
	  add (RedirectToLabel, gridBagConstraints5);

	  // The tooltip describes three targets: empty means the normal device, an 'upcast:' prefix
	  // names a pipeline variable, and any other text is a file name. RedirectFocusLost and
	  // readCurrentUIValues check for exactly that 'upcast:' prefix.
	  RedirectStdout.setToolTipText("<html>where stdout should be redirected to:\n"+
                                   "<ul><li>when empty, it is directed to the normal stdout device</li>\n"+
                                   "<li>when starting with \"upcast:\" followed by a pipeline variable name, it is stored in that pipeline variable (e.g. \"<kbd>upcast:myStdOut</kbd>\" will store it in the variable <code>$pipeline:myStdOut</code> as String)</li>\n"+
                                   "<li>a file with the specified name otherwise</li></ul>");
	  // The check runs on focus loss, not on each keystroke, so the wait option updates only once
	  // the user leaves the field.
	  RedirectStdout.addFocusListener(new FocusAdapter()
	  {
		public void focusLost (FocusEvent evt) {
		  RedirectFocusLost (evt);
		}
	  });

	  GridBagConstraints gridBagConstraints8 = new GridBagConstraints ();
	  gridBagConstraints8.gridx = 1;
	  gridBagConstraints8.gridy = 3;
	  gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
	  gridBagConstraints8.weightx = 1.0F;
	  add (RedirectStdout, gridBagConstraints8);

	  ChooseRedirectStdout.setText("Choose file…");
	  ChooseRedirectStdout.addActionListener(new ActionListener()
	  {
		public void actionPerformed (ActionEvent evt) {
		  ChooseRedirectStdoutActionPerformed (evt);
		}
	  });

	  GridBagConstraints gridBagConstraints12 = new GridBagConstraints ();
	  gridBagConstraints12.gridx = 2;
	  gridBagConstraints12.gridy = 3;
	  gridBagConstraints12.anchor = GridBagConstraints.EAST;
	  gridBagConstraints12.insets = new Insets (0, 0, 0, 18);
	  add (ChooseRedirectStdout, gridBagConstraints12);

	  CompletionPanel.setOpaque(false);
	  CompletionPanel.setLayout(new GridBagLayout());

	  WaitForCompletion.setText("Wait for completion");
	  WaitForCompletion.setContentAreaFilled(false);
	  WaitForCompletion.setMargin(new Insets(0, 0, 0, 0));
	  // The listener fires on every selection change, including changes made by setSelected in
	  // code, so TimeoutPanel follows the checkbox however it is changed.
	  WaitForCompletion.addItemListener(new ItemListener()
	  {
		public void itemStateChanged (ItemEvent evt) {
		  WaitForCompletionItemStateChanged (evt);
		}
	  });

	  GridBagConstraints gridBagConstraints16 = new GridBagConstraints ();
	  gridBagConstraints16.gridx = 0;
	  gridBagConstraints16.gridy = 0;
	  gridBagConstraints16.fill = GridBagConstraints.HORIZONTAL;
	  gridBagConstraints16.anchor = GridBagConstraints.WEST;
	  gridBagConstraints16.insets = new Insets (8, 0, 8, 20);
	  CompletionPanel.add(WaitForCompletion, gridBagConstraints16);

	  TimeoutPanel.setOpaque(false);
	  TimeoutPanel.setLayout(new GridBagLayout());

	  // This initial text is replaced by readCurrentUIValues with the stored parameter, or with
	  // '0' when that parameter is absent.
	  Timeout.setText("3600");
	  Timeout.setMinimumSize(new Dimension(80, 28));
	  Timeout.setPreferredSize(new Dimension(80, 28));
	  GridBagConstraints gridBagConstraints17 = new GridBagConstraints ();
	  gridBagConstraints17.gridx = 1;
	  gridBagConstraints17.gridy = 0;
	  gridBagConstraints17.anchor = GridBagConstraints.WEST;
	  TimeoutPanel.add (Timeout, gridBagConstraints17);

	  msLabel.setText("seconds");
	  GridBagConstraints gridBagConstraints18 = new GridBagConstraints ();
	  gridBagConstraints18.gridx = 2;
	  gridBagConstraints18.gridy = 0;
	  TimeoutPanel.add (msLabel, gridBagConstraints18);

	  TimeoutLabel.setText("Timeout:");
	  GridBagConstraints gridBagConstraints19 = new GridBagConstraints ();
	  gridBagConstraints19.gridx = 0;
	  gridBagConstraints19.gridy = 0;
	  gridBagConstraints19.insets = new Insets (0, 0, 0, 8);
	  TimeoutPanel.add (TimeoutLabel, gridBagConstraints19);

	  GridBagConstraints gridBagConstraints20 = new GridBagConstraints ();
	  gridBagConstraints20.gridx = 1;
	  gridBagConstraints20.gridy = 0;
	  gridBagConstraints20.anchor = GridBagConstraints.WEST;
	  CompletionPanel.add (TimeoutPanel, gridBagConstraints20);

	  GridBagConstraints gridBagConstraints2 = new GridBagConstraints ();
	  gridBagConstraints2.gridx = 1;
	  gridBagConstraints2.gridy = 2;
	  gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
	  gridBagConstraints2.anchor = GridBagConstraints.WEST;
	  gridBagConstraints2.weightx = 1.0F;
	  // With anchor WEST and no fill, the options panel keeps its preferred width at the left edge
	  // of row 2.
	  add (CompletionPanel, gridBagConstraints2);

	  EnvironmentLabel.setText("System command:");
	  GridBagConstraints gridBagConstraints14 = new GridBagConstraints ();
	  gridBagConstraints14.gridx = 0;
	  gridBagConstraints14.gridy = 0;
	  gridBagConstraints14.anchor = GridBagConstraints.FIRST_LINE_END;
	  gridBagConstraints14.insets = new Insets (8, 20, 0, 8);
	  add (EnvironmentLabel, gridBagConstraints14);

	  Environment.setColumns(20);
	  Environment.setRows(5);
	  EnvironmentScroller.setViewportView(Environment);

	  GridBagConstraints gridBagConstraints4 = new GridBagConstraints ();
	  gridBagConstraints4.gridx = 1;
	  gridBagConstraints4.gridy = 1;
	  gridBagConstraints4.gridwidth = GridBagConstraints.REMAINDER;
	  gridBagConstraints4.fill = GridBagConstraints.BOTH;
	  gridBagConstraints4.anchor = GridBagConstraints.NORTHWEST;
	  gridBagConstraints4.weightx = 1.0F;
	  gridBagConstraints4.weighty = 1.0F;
	  gridBagConstraints4.insets = new Insets (10, 2, 12, 20);
	  add (EnvironmentScroller, gridBagConstraints4);

	  ErrRedirectToLabel.setText("Redirect 'stderr' to:");
	  ErrRedirectToLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
	  GridBagConstraints gridBagConstraints6 = new GridBagConstraints ();
	  gridBagConstraints6.gridx = 0;
	  gridBagConstraints6.gridy = 4;
	  gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
	  gridBagConstraints6.anchor = GridBagConstraints.EAST;
	  gridBagConstraints6.insets = new Insets (0, 20, 0, 8);
	  add (ErrRedirectToLabel, gridBagConstraints6);

	  RedirectStderr.setToolTipText("<html>where stdout should be redirected to:\n"+
                                   "<ul><li>when empty, it is directed to the normal stdout device</li>\n"+
                                   "<li>when starting with \"upcast:\" followed by a pipeline variable name, it is stored in that pipeline variable (e.g. \"<kbd>upcast:myStdOut</kbd>\" will store it in the variable <code>$pipeline:myStdOut</code> as String)</li>\n"+
                                   "<li>a file with the specified name otherwise</li></ul>");
	  // Both redirect fields share RedirectFocusLost, which examines both texts, so leaving either
	  // field reevaluates the pair.
	  RedirectStderr.addFocusListener(new FocusAdapter()
	  {
		public void focusLost (FocusEvent evt) {
		  RedirectFocusLost (evt);
		}
	  });

	  GridBagConstraints gridBagConstraints9 = new GridBagConstraints ();
	  gridBagConstraints9.gridx = 1;
	  gridBagConstraints9.gridy = 4;
	  gridBagConstraints9.fill = GridBagConstraints.HORIZONTAL;
	  gridBagConstraints9.weightx = 1.0F;
	  add (RedirectStderr, gridBagConstraints9);

	  ChooseRedirectStderr.setText("Choose file…");
	  ChooseRedirectStderr.addActionListener(new ActionListener()
	  {
		public void actionPerformed (ActionEvent evt) {
		  ChooseRedirectStderrActionPerformed (evt);
		}
	  });

	  GridBagConstraints gridBagConstraints15 = new GridBagConstraints ();
	  gridBagConstraints15.gridx = 2;
	  gridBagConstraints15.gridy = 4;
	  gridBagConstraints15.anchor = GridBagConstraints.EAST;
	  gridBagConstraints15.insets = new Insets (0, 0, 0, 18);
	  add (ChooseRedirectStderr, gridBagConstraints15);

	  CommandlineLabel1.setText("Options:");
	  GridBagConstraints gridBagConstraints21 = new GridBagConstraints ();
	  gridBagConstraints21.gridx = 0;
	  gridBagConstraints21.gridy = 2;
	  gridBagConstraints21.anchor = GridBagConstraints.FIRST_LINE_END;
	  gridBagConstraints21.insets = new Insets (10, 20, 0, 8);
	  add (CommandlineLabel1, gridBagConstraints21);

	}

	/**
	 * Opens a save dialog owned by the panel's frame and given the application preferences. A null
	 * result leaves the stdout field unchanged.
	 */
	private void ChooseRedirectStdoutActionPerformed (ActionEvent evt)
	{
		// create a file location dialog:

		DiskFile file = DiskFile.PickFileSave (frame,
		                                       "Choose 'stdout' Destination File",
		                                       "destfileStdout",
		                                       null,
		                                       processor.getApplicationPreferences());
		if (file != null)
		{
			// The second argument is false while Alt is held during the click and true otherwise.
			// setText raises no focus event, so the new path does not rerun RedirectFocusLost by
			// itself.
			RedirectStdout.setText (processor.getPipeline()
			                                 .toPipelineRelativePath(file.toURLString(),
			                                                        (evt.getModifiers()&ActionEvent.ALT_MASK)!=ActionEvent.ALT_MASK,
			                                                        true));

		}
	}

	/**
	 * Example: with stdout set to 'upcast:myStdOut' and stderr empty, the checkbox is checked and
	 * disabled, and its item listener also shows the timeout panel. Clearing the field re-enables
	 * the checkbox but leaves it checked. startsWith is case-sensitive, so 'Upcast:x' does not
	 * lock the option.
	 */
	private void RedirectFocusLost (FocusEvent evt)
	{
	  if (RedirectStdout.getText().startsWith("upcast:") ||
		   RedirectStderr.getText().startsWith("upcast:")) {
		  // output stored in a pipeline variable always requires waiting for completion
		  WaitForCompletion.setSelected (true);
		  WaitForCompletion.setEnabled (false);
	  } else WaitForCompletion.setEnabled (true);
	}

	/**
	 * Only visibility changes here; the timeout text is kept and is still stored while the box is
	 * unchecked.
	 */
	private void WaitForCompletionItemStateChanged (ItemEvent evt)
	{
	  if (WaitForCompletion.isSelected()) TimeoutPanel.setVisible (true);
	  else TimeoutPanel.setVisible (false);

	}

	/**
	 * Follows the same steps as the stdout chooser, with its own title and third argument, and
	 * writes into RedirectStderr.
	 */
	private void ChooseRedirectStderrActionPerformed (ActionEvent evt)
	{
		// create a file location dialog:

		DiskFile file = DiskFile.PickFileSave (frame,
		                                       "Choose 'stderr' Destination File",
		                                       "destfileStderr",
		                                       null,
		                                       processor.getApplicationPreferences());
		if (file != null)
		{
			RedirectStderr.setText (processor.getPipeline()
			                                 .toPipelineRelativePath(file.toURLString(),
			                                                        (evt.getModifiers()&ActionEvent.ALT_MASK)!=ActionEvent.ALT_MASK,
			                                                        true));

		}
	}

	// read a value from the module and put it into the control:
	public void readCurrentUIValues()
	{
		// read the current parameters
		Command.setText (processor.getParameterString ("Commandline", ""));
		// When the parameter is absent, the wait option defaults to on.
		WaitForCompletion.setSelected (processor.getParameterBoolean ("WaitForCompletion", true));
		RedirectStdout.setText (processor.getParameterString ("RedirectStdout", ""));
		RedirectStderr.setText (processor.getParameterString ("RedirectStderr", ""));
		Environment.setText (processor.getParameterString ("CommandlineEnvvars", ""));
		// An absent timeout loads as '0', not as the 3600 set at construction.
		Timeout.setText (processor.getParameterString ("WaitForCompletionTimeout", "0"));

		// setSelected fires the item listener only when the state actually changes. Visibility is
		// set explicitly here to cover the case where the loaded value equals the current one.
		if (WaitForCompletion.isSelected()) TimeoutPanel.setVisible (true);
		else TimeoutPanel.setVisible (false);

		// Repeats RedirectFocusLost's check because loaded values arrive through setText, which
		// raises no focus event. An 'upcast:' target overrides a stored WaitForCompletion of
		// false.
		if (RedirectStdout.getText().startsWith("upcast:") ||
		    RedirectStderr.getText().startsWith("upcast:")) {
			// output stored in a pipeline variable always requires waiting for completion
			WaitForCompletion.setSelected (true);
			WaitForCompletion.setEnabled (false);
		} else WaitForCompletion.setEnabled (true);
	}

	// write all parameters to their values
	public void storeCurrentUIValues()
	{
		processor.setParameter ("Commandline", Command.getText());
		// The checkbox state is stored as a Boolean object, the form read back through
		// getParameterBoolean.
		processor.setParameter ("WaitForCompletion", new Boolean (WaitForCompletion.isSelected()));
		processor.setParameter ("RedirectStdout", RedirectStdout.getText());
		processor.setParameter ("RedirectStderr", RedirectStderr.getText());
		processor.setParameter ("CommandlineEnvvars", Environment.getText());
		// The timeout is stored as the typed text, without parsing or checking here, and is stored
		// even when the wait option is off.
		processor.setParameter ("WaitForCompletionTimeout", Timeout.getText());
	}
}
