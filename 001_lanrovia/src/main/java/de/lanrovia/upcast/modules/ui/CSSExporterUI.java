/*
 * Edits an exporter module's settings in a Swing panel: a combo box picks the selector syntax, and
 * text fields hold the output file, the output encoding and two element namespace prefixes.
 * readCurrentUIValues copies the module's parameters into the controls, and storeCurrentUIValues
 * writes the controls back under the same parameter names. A caller therefore reads before showing
 * the panel and stores after editing. The Choose… button fills the output file field from a save
 * dialog, turning the picked location into a path relative to the module's pipeline.
 */
package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.modules.Module;
import de.lanrovia.util.inout.DiskFile;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *
 * This is the UI for the CSSExporter module.
 */
public class CSSExporterUI extends JPanel
{
	// variables for the UI elements:
	private JComboBox		SelectorSyntax;
	private JTextField	UpcastDTDPrefix;
	private JLabel			jLabel1;
	private JTextField	DestinationFile;
	private JButton		ChooseDestination;
	private JLabel			jLabel2;
	private JLabel			jLabel3;
	private JTextField	OutputEncoding;
	private JLabel jLabel4;
	private JTextField	HTMLDTDPrefix;
	private JLabel jLabel5;

	// non-visual variables:
	Frame			frame;
	/**
	 * Supplies the parameters read and written by readCurrentUIValues and storeCurrentUIValues,
	 * and the pipeline used to make the chosen destination path relative.
	 */
	Module	exporter;

	// the constructor, creating the UI:
	public CSSExporterUI (Frame frame, Module expr)
	{
		this.frame = frame;
		exporter = expr;
		// Every control is created here, so readCurrentUIValues and storeCurrentUIValues rely on
		// this call having run.
		initComponents();
	}


	// builds and lays out all UI elements:
	private void initComponents()
	{
	  jLabel1 = new JLabel();
	  SelectorSyntax = new JComboBox();
	  jLabel2 = new JLabel();
	  DestinationFile = new JTextField();
	  ChooseDestination = new JButton();
	  jLabel3 = new JLabel();
	  OutputEncoding = new JTextField();
	  jLabel4 = new JLabel();
	  UpcastDTDPrefix = new JTextField();
	  jLabel5 = new JLabel();
	  HTMLDTDPrefix = new JTextField();

	  setOpaque(false);
	  // Grid rows in use: 0 is the format, 2 and 3 are the two prefixes, 4 is the output file with
	  // its button in column 2, and 5 is the encoding. Row 1 holds no component, so GridBagLayout
	  // gives it no height.
	  setLayout(new GridBagLayout());

	  jLabel1.setText("Export format:");
	  GridBagConstraints gridBagConstraints1 = new GridBagConstraints ();
	  gridBagConstraints1.gridx = 0;
	  gridBagConstraints1.gridy = 0;
	  gridBagConstraints1.anchor = GridBagConstraints.EAST;
	  gridBagConstraints1.insets = new Insets (0, 0, 0, 8);
	  add (jLabel1, gridBagConstraints1);

	  // The order of these four entries is the index mapping used by readCurrentUIValues and
	  // storeCurrentUIValues (0 css1, 1 css2, 2 all, 3 xml), so reordering them requires changing
	  // both methods.
	  SelectorSyntax.setModel(
		new DefaultComboBoxModel(
		  new String[] { "CSS1 ('.class' shorthand)", "CSS2 Selectors", "CSS1 + CSS2", "XML" }));
	  GridBagConstraints gridBagConstraints5 = new GridBagConstraints ();
	  gridBagConstraints5.gridx = 1;
	  gridBagConstraints5.gridy = 0;
	  gridBagConstraints5.anchor = GridBagConstraints.WEST;
	  add(SelectorSyntax, gridBagConstraints5);

	  jLabel2.setText("Output File:");
	  GridBagConstraints gridBagConstraints8 = new GridBagConstraints ();
	  gridBagConstraints8.gridx = 0;
	  gridBagConstraints8.gridy = 4;
	  gridBagConstraints8.anchor = GridBagConstraints.EAST;
	  // The 22-pixel top inset, 20 on the field and button, sets the output file row apart from
	  // the prefix rows above it.
	  gridBagConstraints8.insets = new Insets (22, 0, 0, 8);
	  add (jLabel2, gridBagConstraints8);

	  DestinationFile.setText("jTextField2");
	  GridBagConstraints gridBagConstraints4 = new GridBagConstraints ();
	  gridBagConstraints4.gridx = 1;
	  gridBagConstraints4.gridy = 4;
	  gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
	  gridBagConstraints4.anchor = GridBagConstraints.WEST;
	  gridBagConstraints4.insets = new Insets (20, 0, 0, 0);
	  add (DestinationFile, gridBagConstraints4);

	  ChooseDestination.setText("Choose…");
	  ChooseDestination.addActionListener(new ActionListener()
	  {
		public void actionPerformed (ActionEvent evt) {
		  ChooseDestinationActionPerformed (evt);
		}
	  });

	  GridBagConstraints gridBagConstraints6 = new GridBagConstraints ();
	  gridBagConstraints6.gridx = 2;
	  gridBagConstraints6.gridy = 4;
	  gridBagConstraints6.anchor = GridBagConstraints.WEST;
	  gridBagConstraints6.insets = new Insets (20, 0, 0, 8);
	  add (ChooseDestination, gridBagConstraints6);

	  jLabel3.setText("Output encoding:");
	  GridBagConstraints gridBagConstraints3 = new GridBagConstraints ();
	  gridBagConstraints3.gridx = 0;
	  gridBagConstraints3.gridy = 5;
	  gridBagConstraints3.anchor = GridBagConstraints.NORTHEAST;
	  gridBagConstraints3.insets = new Insets (4, 0, 0, 8);
	  add (jLabel3, gridBagConstraints3);

	  OutputEncoding.setText("jTextField1");
	  GridBagConstraints gridBagConstraints2 = new GridBagConstraints ();
	  gridBagConstraints2.gridx = 1;
	  gridBagConstraints2.gridy = 5;
	  gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
	  gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
	  // This is the only component with weighty, so this last row takes all extra vertical height.
	  // The NORTHWEST anchor keeps the field at the top of that row, so the rows above stay packed
	  // together.
	  gridBagConstraints2.weighty = 1.0F;
	  add (OutputEncoding, gridBagConstraints2);

	  jLabel4.setText("upCast DTD elements namespace prefix:");
	  GridBagConstraints gridBagConstraints13 = new GridBagConstraints ();
	  gridBagConstraints13.gridx = 0;
	  gridBagConstraints13.gridy = 2;
	  gridBagConstraints13.anchor = GridBagConstraints.EAST;
	  gridBagConstraints13.insets = new Insets (0, 20, 0, 8);
	  add (jLabel4, gridBagConstraints13);

	  UpcastDTDPrefix.setText("jTextField1");
	  UpcastDTDPrefix.addKeyListener(new KeyAdapter()
	  {
		public void keyTyped (KeyEvent evt) {
		  UpcastDTDPrefixKeyTyped (evt);
		}
	  });

	  GridBagConstraints gridBagConstraints7 = new GridBagConstraints ();
	  gridBagConstraints7.gridx = 1;
	  gridBagConstraints7.gridy = 2;
	  gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
	  gridBagConstraints7.anchor = GridBagConstraints.WEST;
	  // This weightx gives the spare width to column 1, and the HORIZONTAL fill of the other
	  // column-1 fields then uses it.
	  gridBagConstraints7.weightx = 1.0F;
	  add (UpcastDTDPrefix, gridBagConstraints7);

	  jLabel5.setText("HTML4 DTD elements namespace prefix:");
	  GridBagConstraints gridBagConstraints10 = new GridBagConstraints ();
	  gridBagConstraints10.gridx = 0;
	  gridBagConstraints10.gridy = 3;
	  gridBagConstraints10.anchor = GridBagConstraints.EAST;
	  gridBagConstraints10.insets = new Insets (0, 20, 0, 8);
	  add (jLabel5, gridBagConstraints10);

	  HTMLDTDPrefix.setText("jTextField1");
	  GridBagConstraints gridBagConstraints11 = new GridBagConstraints ();
	  gridBagConstraints11.gridx = 1;
	  gridBagConstraints11.gridy = 3;
	  gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
	  gridBagConstraints11.anchor = GridBagConstraints.WEST;
	  add (HTMLDTDPrefix, gridBagConstraints11);

	}

	private void UpcastDTDPrefixKeyTyped (KeyEvent evt)
	{
		// Each typed key is only written to standard output; this handler does not change the
		// field's text.
		System.out.println ("keyTyped: "+evt);
	}
	
	private void ChooseDestinationActionPerformed (ActionEvent evt)
	{
		// create a file location dialog:
		DiskFile file = DiskFile.PickFileSave (new JFrame(), "Choose CSS destination file",
		                                       "sourcefileCSS",
		                                       null, exporter.getPipeline().getPreferences());
		// A null result from the dialog leaves the current destination text unchanged.
		if (file != null)
		{
			// The second argument is false while Alt is held during the click and true otherwise,
			// so a plain click passes true and an Alt-click passes false.
			DestinationFile.setText (
				exporter.getPipeline().toPipelineRelativePath(file.toURLString(),
			                                               (evt.getModifiers()&ActionEvent.ALT_MASK)!=ActionEvent.ALT_MASK,
			                                                true));

		}
	}

	// read a value from the module and put it into the control:
	public void readCurrentUIValues() {
		// read the current parameters
		DestinationFile.setText  (exporter.getParameterString ("DestinationFile", ""));
		OutputEncoding.setText (exporter.getParameterString ("OutputEncoding", ""));

		// An absent SelectorSyntax parameter defaults to css2, and the comparison ignores case, so
		// 'CSS1' selects index 0. Any unmatched value, such as 'css3', falls back to index 1.
		String syntax = exporter.getParameterString ("SelectorSyntax", "css2");

		if      (syntax.equalsIgnoreCase ("css1"))		SelectorSyntax.setSelectedIndex (0);
		else if (syntax.equalsIgnoreCase ("css2"))		SelectorSyntax.setSelectedIndex (1);
		else if (syntax.equalsIgnoreCase ("all"))		SelectorSyntax.setSelectedIndex (2);
		else if (syntax.equalsIgnoreCase ("xml"))		SelectorSyntax.setSelectedIndex (3);
		else SelectorSyntax.setSelectedIndex (1);

		// The upCast prefix defaults to empty when absent, while the HTML4 prefix defaults to
		// 'html'.
		UpcastDTDPrefix.setText (exporter.getParameterString ("UpcastDTDNamespacePrefix", ""));
		HTMLDTDPrefix.setText (exporter.getParameterString ("HTML4DTDNamespacePrefix", "html"));
	}

	// write all parameters to their values
	public void storeCurrentUIValues()
	{
		exporter.setParameter ("DestinationFile", DestinationFile.getText());
		exporter.setParameter ("OutputEncoding", OutputEncoding.getText());
		exporter.setParameter ("UpcastDTDNamespacePrefix", UpcastDTDPrefix.getText());
		exporter.setParameter ("HTML4DTDNamespacePrefix", HTMLDTDPrefix.getText());
		// default sits before case 1 and falls into it, so any index outside 0 to 3, including -1
		// for no selection, is stored as css2. This matches the fallback in readCurrentUIValues.
		switch (SelectorSyntax.getSelectedIndex())
		{
			case 0: exporter.setParameter ("SelectorSyntax", "css1"); break;
			default:
			case 1: exporter.setParameter ("SelectorSyntax", "css2"); break;
			case 2: exporter.setParameter ("SelectorSyntax", "all"); break;
			case 3: exporter.setParameter ("SelectorSyntax", "xml"); break;
		}
	}
}
