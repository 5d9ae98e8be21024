/*
 * Builds a Swing settings panel for the RTF export module and moves its values to and from that
 * module's named parameters. The constructor lays out labels, text fields, combo boxes, check
 * boxes and three file-chooser buttons in a GridBagLayout, then keeps the owner frame and module.
 * readCurrentUIValues copies stored parameters into the widgets, turning keyword strings into
 * combo indexes. storeCurrentUIValues reverses this, turning indexes back into the same keywords.
 * The chooser handlers fill a text field with a pipeline-relative path from a file dialog, using
 * the frame and module kept by the constructor.
 */
package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.modules.ModuleBase;
import de.lanrovia.upcast.modules.impl.RTFExporter;
import de.lanrovia.util.inout.DiskFile;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Settings panel for the RTFExporter module.
 *
 * @see RTFExporter
 */
@SuppressWarnings("serial")
public class RTFExporterUI extends JPanel
{
	/**
	 * Owner frame passed to the DiskFile dialogs as their parent window.
	 */
	Frame frameParent;
	/**
	 * Module whose parameters the panel reads and writes, and whose preferences and pipeline the
	 * file choosers use.
	 */
	ModuleBase m;

	/**
	 * Setting frameParent and m after initComponents is enough because the listeners read these
	 * fields only when a button is clicked, never during construction.
	 */
	public RTFExporterUI(Frame frameOwner, ModuleBase module)
	{
		super();
		initComponents();
		frameParent = frameOwner;
		m = module;
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents()
	{
		// All widgets are created first so the layout code below can configure and add them in any
		// order.
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		jLabel3 = new JLabel();
		SourceFile = new JTextField();
		ChooseSourceFile = new JButton();
		ChooseDestinationFile = new JButton();
		DestinationFile = new JTextField();
		OutputResolution = new JTextField();
		jLabel5 = new JLabel();
		jLabel4 = new JLabel();
		WhitespaceHandler = new JTextField();
		jLabel6 = new JLabel();
		UserStylesheet = new JTextField();
		ChooseUserStylesheet = new JButton();
		jLabel7 = new JLabel();
		SourceFormat = new JComboBox<>();
		jLabel8 = new JLabel();
		IDRenderMode = new JComboBox<>();
		FrameOverridesCells = new JCheckBox();
		jLabel9 = new JLabel();
		StyleNameFormat = new JComboBox<>();
		jLabel10 = new JLabel();
		ImageErrorHandling_2 = new JComboBox<>();
		ImageErrorSignalling = new JCheckBox();

		// Not painting its own background lets the enclosing container's background show through
		// the panel.
		setOpaque(false);
		setLayout(new GridBagLayout());

		jLabel1.setText("Source File:");
		// Column 0 holds labels, column 1 starts the input widgets and column 16 holds the Choose
		// buttons. Rows follow gridy, not the order of add calls: 0 source, 3 destination, 6
		// source format, 8 resolution, 10 images, 13 stylesheet, 16 whitespace handler, 18 ID
		// mode, 20 style names, 22 frame check box.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		// Labels are anchored NORTHWEST and positioned only by their left inset, which differs for
		// each label (137 here, 45 for the longer whitespace label). A changed label text
		// therefore needs its inset adjusted by hand.
		gridBagConstraints.insets = new Insets(26, 137, 0, 0);
		add(jLabel1, gridBagConstraints);

		jLabel2.setText("Destination File:");
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 3;
		gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints1.insets = new Insets(15, 106, 0, 0);
		add(jLabel2, gridBagConstraints1);

		jLabel3.setText("Output Resolution:");
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 8;
		gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints2.insets = new Insets(12, 90, 0, 0);
		add(jLabel3, gridBagConstraints2);

		// This initial text is always overwritten once readCurrentUIValues runs.
		SourceFile.setText("jTextField1");
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 1;
		gridBagConstraints3.gridy = 0;
		gridBagConstraints3.gridwidth = 11;
		gridBagConstraints3.gridheight = 2;
		gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
		// ipadx of 511 sets a wide minimum width, and weightx 1.0 lets the field take extra
		// horizontal space when the panel grows.
		gridBagConstraints3.ipadx = 511;
		gridBagConstraints3.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints3.weightx = 1.0;
		gridBagConstraints3.insets = new Insets(20, 10, 0, 0);
		add(SourceFile, gridBagConstraints3);

		ChooseSourceFile.setText("Choose…");
		// Each anonymous listener only forwards the event to a private handler, which keeps the
		// chooser logic out of the layout code.
		ChooseSourceFile.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				ChooseSourceFileActionPerformed(evt);
			}
		});

		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.gridx = 16;
		gridBagConstraints4.gridy = 0;
		gridBagConstraints4.gridwidth = 18;
		gridBagConstraints4.gridheight = 3;
		gridBagConstraints4.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints4.insets = new Insets(21, 9, 0, 0);
		add(ChooseSourceFile, gridBagConstraints4);

		ChooseDestinationFile.setText("Choose…");
		ChooseDestinationFile.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				ChooseDestinationFileActionPerformed(evt);
			}
		});

		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridx = 16;
		gridBagConstraints5.gridy = 3;
		gridBagConstraints5.gridwidth = 18;
		gridBagConstraints5.gridheight = 3;
		gridBagConstraints5.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints5.insets = new Insets(10, 9, 0, 0);
		add(ChooseDestinationFile, gridBagConstraints5);

		DestinationFile.setText("jTextField2");
		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.gridx = 1;
		gridBagConstraints6.gridy = 3;
		gridBagConstraints6.gridwidth = 11;
		gridBagConstraints6.gridheight = 2;
		gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints6.ipadx = 511;
		gridBagConstraints6.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints6.weightx = 1.0;
		gridBagConstraints6.insets = new Insets(9, 10, 0, 0);
		add(DestinationFile, gridBagConstraints6);

		OutputResolution.setText("jTextField3");
		GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 1;
		gridBagConstraints7.gridy = 8;
		gridBagConstraints7.gridheight = 2;
		// The resolution is free text and is stored unparsed by storeCurrentUIValues, so a value
		// such as "abc" reaches the module unchanged.
		gridBagConstraints7.ipadx = 38;
		gridBagConstraints7.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints7.insets = new Insets(6, 10, 0, 0);
		add(OutputResolution, gridBagConstraints7);

		jLabel5.setText("dpi");
		GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
		gridBagConstraints8.gridx = 2;
		gridBagConstraints8.gridy = 8;
		gridBagConstraints8.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints8.insets = new Insets(12, 1, 0, 0);
		add(jLabel5, gridBagConstraints8);

		jLabel4.setText("Whitespace Handler class:");
		GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
		gridBagConstraints9.gridx = 0;
		gridBagConstraints9.gridy = 16;
		gridBagConstraints9.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints9.insets = new Insets(24, 45, 0, 0);
		add(jLabel4, gridBagConstraints9);

		WhitespaceHandler.setText("jTextField1");
		GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
		gridBagConstraints10.gridx = 1;
		gridBagConstraints10.gridy = 16;
		gridBagConstraints10.gridwidth = 17;
		gridBagConstraints10.gridheight = 2;
		gridBagConstraints10.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints10.ipadx = 621;
		gridBagConstraints10.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints10.weightx = 1.0;
		gridBagConstraints10.insets = new Insets(18, 10, 0, 0);
		add(WhitespaceHandler, gridBagConstraints10);

		jLabel6.setText("User Stylesheet:");
		GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
		gridBagConstraints11.gridx = 0;
		gridBagConstraints11.gridy = 13;
		gridBagConstraints11.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints11.insets = new Insets(14, 109, 0, 0);
		add(jLabel6, gridBagConstraints11);

		UserStylesheet.setText("jTextField1");
		GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
		gridBagConstraints12.gridx = 1;
		gridBagConstraints12.gridy = 13;
		gridBagConstraints12.gridwidth = 7;
		gridBagConstraints12.gridheight = 2;
		gridBagConstraints12.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints12.ipadx = 505;
		gridBagConstraints12.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints12.weightx = 1.0;
		gridBagConstraints12.insets = new Insets(8, 10, 0, 0);
		add(UserStylesheet, gridBagConstraints12);

		ChooseUserStylesheet.setText("Choose…");
		ChooseUserStylesheet.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				ChooseUserStylesheetActionPerformed(evt);
			}
		});

		GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
		gridBagConstraints13.gridx = 16;
		gridBagConstraints13.gridy = 13;
		gridBagConstraints13.gridheight = 3;
		gridBagConstraints13.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints13.insets = new Insets(9, 3, 0, 0);
		add(ChooseUserStylesheet, gridBagConstraints13);

		jLabel7.setText("Source format:");
		GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
		gridBagConstraints14.gridx = 0;
		gridBagConstraints14.gridy = 6;
		gridBagConstraints14.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints14.insets = new Insets(18, 117, 0, 0);
		add(jLabel7, gridBagConstraints14);

		// Item order is tied to the index mapping in readCurrentUIValues and storeCurrentUIValues:
		// index 0 is "upcast" and index 1 is "xslfo". Reordering the items means changing both
		// methods.
		SourceFormat.setModel(new DefaultComboBoxModel<String>(new String[] { "upCast DTD", "XSL-FO (experimental!)" }));
		GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
		gridBagConstraints15.gridx = 1;
		gridBagConstraints15.gridy = 6;
		gridBagConstraints15.gridwidth = 3;
		gridBagConstraints15.gridheight = 2;
		gridBagConstraints15.ipadx = 87;
		gridBagConstraints15.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints15.insets = new Insets(14, 10, 0, 0);
		add(SourceFormat, gridBagConstraints15);

		jLabel8.setText("ID rendering mode:");
		GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
		gridBagConstraints16.gridx = 0;
		gridBagConstraints16.gridy = 18;
		gridBagConstraints16.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints16.insets = new Insets(22, 88, 0, 0);
		add(jLabel8, gridBagConstraints16);

		// Indexes 0 to 3 stand for the keywords ignore, before, after and surround in both the
		// read and the store method.
		IDRenderMode.setModel(new DefaultComboBoxModel<String>(new String[] { "don't render", "before element only",
				"after element only", "surround element" }));
		GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
		gridBagConstraints17.gridx = 1;
		gridBagConstraints17.gridy = 18;
		gridBagConstraints17.gridwidth = 4;
		gridBagConstraints17.gridheight = 2;
		gridBagConstraints17.ipadx = 110;
		gridBagConstraints17.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints17.insets = new Insets(18, 10, 0, 0);
		add(IDRenderMode, gridBagConstraints17);

		FrameOverridesCells.setText("Table 'frame' attribute overrides cell border definitions");
		FrameOverridesCells.setContentAreaFilled(false);
		FrameOverridesCells.setMargin(new Insets(0, 0, 0, 0));
		GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
		gridBagConstraints18.gridx = 1;
		gridBagConstraints18.gridy = 22;
		gridBagConstraints18.gridwidth = 5;
		gridBagConstraints18.anchor = GridBagConstraints.NORTHWEST;
		// As the only constraint with weighty set, this bottom row absorbs any extra vertical
		// space, so the rows above stay packed at the top.
		gridBagConstraints18.weighty = 1.0;
		gridBagConstraints18.insets = new Insets(2, 10, 4, 0);
		add(FrameOverridesCells, gridBagConstraints18);

		jLabel9.setText("Style name output format:");
		GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
		gridBagConstraints19.gridx = 0;
		gridBagConstraints19.gridy = 20;
		gridBagConstraints19.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints19.insets = new Insets(8, 45, 0, 0);
		add(jLabel9, gridBagConstraints19);

		// Index 0 maps to "normal" and index 1 to "unicode" in both the read and the store method.
		StyleNameFormat.setModel(new DefaultComboBoxModel<String>(new String[] { "normal (use document encoding)",
				"Unicode" }));
		GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
		gridBagConstraints20.gridx = 1;
		gridBagConstraints20.gridy = 20;
		gridBagConstraints20.gridwidth = 5;
		gridBagConstraints20.gridheight = 2;
		gridBagConstraints20.ipadx = 110;
		gridBagConstraints20.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints20.insets = new Insets(4, 10, 0, 0);
		add(StyleNameFormat, gridBagConstraints20);

		jLabel10.setText("Missing/unsupported images:");
		GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
		gridBagConstraints21.gridx = 0;
		gridBagConstraints21.gridy = 10;
		gridBagConstraints21.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints21.insets = new Insets(12, 20, 0, 0);
		add(jLabel10, gridBagConstraints21);

		// These items are matched by position to the RTFExporter.ImageErrorHandling constants.
		// Reading uses ordinal() and storing uses values()[index], so the item list and the enum
		// must keep the same count and order.
		ImageErrorHandling_2.setModel(new DefaultComboBoxModel<String>(new String[] { "discard",
				"show filename only as inline text", "show full path as inline text",
				"show detailed error message as inline text", "replace with generic image" }));
		// Starts on "show detailed error message as inline text" until readCurrentUIValues selects
		// the stored value.
		ImageErrorHandling_2.setSelectedIndex(3);
		GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
		gridBagConstraints22.gridx = 1;
		gridBagConstraints22.gridy = 10;
		gridBagConstraints22.gridwidth = 6;
		gridBagConstraints22.gridheight = 3;
		gridBagConstraints22.ipadx = 62;
		gridBagConstraints22.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints22.insets = new Insets(8, 10, 0, 0);
		add(ImageErrorHandling_2, gridBagConstraints22);

		// Checked is stored as "error" and unchecked as "warning".
		ImageErrorSignalling.setText("issue runtime error");
		ImageErrorSignalling.setContentAreaFilled(false);
		GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
		gridBagConstraints23.gridx = 7;
		gridBagConstraints23.gridy = 10;
		gridBagConstraints23.gridwidth = 27;
		gridBagConstraints23.gridheight = 2;
		gridBagConstraints23.ipadx = 95;
		gridBagConstraints23.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints23.insets = new Insets(8, 7, 0, 0);
		add(ImageErrorSignalling, gridBagConstraints23);
	}

	/**
	 * If the dialog returns no file, the field keeps its text. Otherwise the URL is converted by
	 * the pipeline: the second argument is true unless Alt was held during the click, and the
	 * third is always true.
	 */
	private void ChooseUserStylesheetActionPerformed(ActionEvent evt)
	{
		// Each chooser passes its own key string, such as "sourcefileCSS", together with the
		// application preferences to DiskFile.
		DiskFile f = DiskFile.PickFileOpen(frameParent, "Choose User Stylesheet", "sourcefileCSS", null,
				m.getApplicationPreferences());
		if (f != null)
			this.UserStylesheet.setText(m.getPipeline().toPipelineRelativePath(f.toURLString(),
					(evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true));
	}

	/**
	 * Uses a save dialog rather than an open dialog; the null check and Alt handling are the same
	 * as in the stylesheet chooser.
	 */
	private void ChooseDestinationFileActionPerformed(ActionEvent evt)
	{
		DiskFile f = DiskFile.PickFileSave(frameParent, "Choose Destination File", "destfileRTF", null,
				m.getApplicationPreferences());
		if (f != null)
			this.DestinationFile.setText(m.getPipeline().toPipelineRelativePath(f.toURLString(),
					(evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true));
	}

	/**
	 * Same pattern as the other choosers, using an open dialog for the XML source.
	 */
	private void ChooseSourceFileActionPerformed(ActionEvent evt)
	{
		DiskFile f = DiskFile.PickFileOpen(frameParent, "Choose Source XML File", "sourcefileXML", null,
				m.getApplicationPreferences());
		if (f != null)
			this.SourceFile.setText(m.getPipeline().toPipelineRelativePath(f.toURLString(),
					(evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true));
	}

	/**
	 * Overwrites every widget from the module's parameters, using a default whenever a parameter
	 * is absent. Examples are "96" for the resolution and "*" for the whitespace handler class.
	 */
	public void readCurrentUIValues()
	{
		this.DestinationFile.setText(m.getParameterString("DestinationFile", ""));
		this.SourceFile.setText(m.getParameterString("SourceFile", ""));
		this.UserStylesheet.setText(m.getParameterString("UserStylesheet", ""));
		this.OutputResolution.setText(m.getParameterString("OutputResolution", "96"));
		this.WhitespaceHandler.setText(m.getParameterString("WhitespaceHandlerClass", "*"));
		// The stored name is upper-cased before valueOf, so "details" written by
		// storeCurrentUIValues matches DETAILS. A name that matches no constant makes valueOf
		// throw IllegalArgumentException out of this method.
		this.ImageErrorHandling_2.setSelectedIndex(RTFExporter.ImageErrorHandling
				.valueOf(m.getParameterStringResolve("ImageErrorHandling", RTFExporter.ImageErrorHandling.DETAILS.name())
						.toUpperCase()).ordinal());
		// Only "error", in any letter case, checks the box. "warning" or any other text leaves it
		// unchecked.
		this.ImageErrorSignalling.setSelected(m.getParameterString("ImageErrorSignalling", "error")
				.equalsIgnoreCase("error"));

		// Keywords are compared ignoring case, and any unknown value falls back to index 0, the
		// same as the default "upcast".
		String v = m.getParameterString("SourceFormat", "upcast");
		if (v.equalsIgnoreCase("upcast")) this.SourceFormat.setSelectedIndex(0);
		else if (v.equalsIgnoreCase("xslfo")) this.SourceFormat.setSelectedIndex(1);
		else this.SourceFormat.setSelectedIndex(0);

		// An unknown keyword selects index 3, which is also what the default "surround" selects.
		v = m.getParameterString("IDRenderMode", "surround");
		if (v.equalsIgnoreCase("ignore")) this.IDRenderMode.setSelectedIndex(0);
		else if (v.equalsIgnoreCase("before")) this.IDRenderMode.setSelectedIndex(1);
		else if (v.equalsIgnoreCase("after")) this.IDRenderMode.setSelectedIndex(2);
		else if (v.equalsIgnoreCase("surround")) this.IDRenderMode.setSelectedIndex(3);
		else this.IDRenderMode.setSelectedIndex(3);
		// An unknown keyword falls to the last branch, which selects index 0 (-0 is 0), the same
		// as "normal".
		v = m.getParameterString("StyleNameFormat", "normal");
		if (v.equalsIgnoreCase("normal")) this.StyleNameFormat.setSelectedIndex(0);
		else if (v.equalsIgnoreCase("unicode")) this.StyleNameFormat.setSelectedIndex(1);
		else this.StyleNameFormat.setSelectedIndex(-0);
		// Defaults to checked when the parameter is absent.
		this.FrameOverridesCells.setSelected(m.getParameterBoolean("FrameOverridesCells", true));
	}

	/**
	 * Writes every widget back to the module. Text fields are stored verbatim, including empty
	 * strings, and combo indexes become the same keywords readCurrentUIValues accepts.
	 */
	public void storeCurrentUIValues()
	{
		m.setParameter("DestinationFile", this.DestinationFile.getText());
		m.setParameter("SourceFile", this.SourceFile.getText());
		m.setParameter("UserStylesheet", this.UserStylesheet.getText());
		m.setParameter("OutputResolution", this.OutputResolution.getText());
		m.setParameter("WhitespaceHandlerClass", this.WhitespaceHandler.getText());
		// The selected index picks the enum constant, and its lower-cased name is stored, so
		// DETAILS becomes "details", which readCurrentUIValues upper-cases again.
		m.setParameter("ImageErrorHandling", RTFExporter.ImageErrorHandling.values()[this.ImageErrorHandling_2.getSelectedIndex()]
				.name().toLowerCase());
		m.setParameter("ImageErrorSignalling", this.ImageErrorSignalling.isSelected() ? "error" : "warning");
		// Stored as a Boolean object, which the read side fetches with getParameterBoolean.
		m.setParameter("FrameOverridesCells", new Boolean(this.FrameOverridesCells.isSelected()));

		// The default branch also covers an index of -1 (no selection), storing "upcast".
		switch (this.SourceFormat.getSelectedIndex()) {
		case 1:
			m.setParameter("SourceFormat", "xslfo");
			break;
		case 0:
		default:
			m.setParameter("SourceFormat", "upcast");
			break;
		}
		// Any index other than 1 stores "normal".
		switch (this.StyleNameFormat.getSelectedIndex()) {
		case 1:
			m.setParameter("StyleNameFormat", "unicode");
			break;
		case 0:
		default:
			m.setParameter("StyleNameFormat", "normal");
			break;
		}
		// Indexes 0 to 2 map to distinct keywords; 3, -1 and anything else store "surround".
		switch (this.IDRenderMode.getSelectedIndex()) {
		case 0:
			m.setParameter("IDRenderMode", "ignore");
			break;
		case 1:
			m.setParameter("IDRenderMode", "before");
			break;
		case 2:
			m.setParameter("IDRenderMode", "after");
			break;
		case 3:
		default:
			m.setParameter("IDRenderMode", "surround");
			break;
		}
	}

	/**
	 * The widget fields are declared here but only assigned in initComponents, so they are null
	 * until the constructor has called it.
	 */
	private JButton ChooseDestinationFile;
	private JButton ChooseSourceFile;
	private JButton ChooseUserStylesheet;
	private JTextField DestinationFile;
	private JCheckBox FrameOverridesCells;
	/**
	 * The combo boxes are declared with raw JComboBox types, though initComponents creates them
	 * with the diamond operator and fills them with String models.
	 */
	private JComboBox IDRenderMode;
	private JComboBox ImageErrorHandling_2;
	private JCheckBox ImageErrorSignalling;
	private JTextField OutputResolution;
	private JTextField SourceFile;
	private JComboBox SourceFormat;
	private JComboBox StyleNameFormat;
	private JTextField UserStylesheet;
	private JTextField WhitespaceHandler;
	private JLabel jLabel1;
	private JLabel jLabel10;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private JLabel jLabel6;
	private JLabel jLabel7;
	private JLabel jLabel8;
	private JLabel jLabel9;

}
