/*
 * Builds a Swing form for editing the settings of a ValidationProcessor: source file, report
 * destination, schema type, and per-type options such as a Relax NG schema and syntax or an
 * external DTD subset fallback. readCurrentUIValues copies the processor's string parameters into
 * the controls, and storeCurrentUIValues writes them back, mapping the schema combo index to and
 * from keyword strings. A lower pane swaps in one of three editor panels whenever the schema type
 * changes or values are read. Each chooser button fills its field with the picked file's URL after
 * passing it through the processor pipeline's toPipelineRelativePath.
 */
package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.modules.impl.ValidationProcessor;
import de.lanrovia.util.inout.DiskFile;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ValidationProcessorUI extends JPanel
{
	/**
	 * Parent window handed to every DiskFile picker dialog opened from this form.
	 */
	Frame frame;
	/**
	 * Holds the parameters read and written by this form and supplies the pipeline and application
	 * preferences used by the file pickers.
	 */
	ValidationProcessor processor;

	/**
	 * Only builds the controls; nothing is placed in ValidationParamEditorPane until
	 * readCurrentUIValues or a schema type change calls updateSchemaTypeDisplay, so showing the
	 * panel before reading values leaves the lower area empty.
	 */
	public ValidationProcessorUI(Frame frame, ValidationProcessor processor)
	{
		this.frame = frame;
		this.processor = processor;

		initComponents();
	}

	/**
	 * Creates every control and lays out DTDEditor, RelaxEditor and this panel, building a fresh
	 * GridBagConstraints per component so no setting carries over from the previous one. The three
	 * editor panels are not added to this panel here; updateSchemaTypeDisplay attaches one of them
	 * later.
	 */
	private void initComponents()
	{
		GridBagConstraints gridBagConstraints;
		// The group keeps at most one of the two Relax NG syntax radio buttons selected at a time.
		RelaxSyntaxGroup = new ButtonGroup();
		DTDEditor = new JPanel();
		ExtSubsetLabel = new JLabel();
		ExternalSubsetFile = new JTextField();
		ChooseExternalSubset = new JButton();
		Filler = new JPanel();
		SchemaEditor = new JPanel();
		RelaxEditor = new JPanel();
		jLabel1 = new JLabel();
		RelaxSchemaFile = new JTextField();
		ChooseRelaxSchema = new JButton();
		SyntaxLabel = new JLabel();
		RelaxNGSyntaxPane = new JPanel();
		RelaxXMLSyntaxOption = new JRadioButton();
		RelaxCompactSyntaxOption = new JRadioButton();
		SourceLabel = new JLabel();
		SourceFile = new JTextField();
		ChooseSource = new JButton();
		SchemaTypeLabel = new JLabel();
		SchemaType = new JComboBox();
		ValidationParamEditorPane = new JPanel();
		RedirectReportToLabel = new JLabel();
		RedirectReportTo = new JTextField();
		ChooseRedirectReportTo = new JButton();

		DTDEditor.setOpaque(false);
		DTDEditor.setLayout(new GridBagLayout());

		ExtSubsetLabel.setText("External DTD subset fallback:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new Insets(0, 0, 0, 8);
		DTDEditor.add(ExtSubsetLabel, gridBagConstraints);

		ExternalSubsetFile.setText("jTextField1");
		ExternalSubsetFile.setMinimumSize(new Dimension(320, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
		// weightx 1.0 hands all extra width to this field, so the label and Choose button keep
		// their natural sizes.
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(2, 0, 0, 0);
		DTDEditor.add(ExternalSubsetFile, gridBagConstraints);

		ChooseExternalSubset.setText("Choose\u2026");
		ChooseExternalSubset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ChooseExternalSubsetActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.insets = new Insets(0, 8, 0, 0);
		DTDEditor.add(ChooseExternalSubset, gridBagConstraints);

		// Filler is an empty panel whose gap may grow without limit; placed in row 1 across all
		// columns with weighty 1.0, it absorbs spare height so the DTD row stays at the top.
		GroupLayout FillerLayout = new GroupLayout(Filler);
		Filler.setLayout(FillerLayout);
		FillerLayout.setHorizontalGroup(
			FillerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 0, Short.MAX_VALUE)
		);
		FillerLayout.setVerticalGroup(
			FillerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 0, Short.MAX_VALUE)
		);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.weighty = 1.0;
		DTDEditor.add(Filler, gridBagConstraints);

		SchemaEditor.setOpaque(false);
		// SchemaEditor holds only a growable 100 by 100 gap and no controls, so choosing XML
		// Schema shows an empty area.
		GroupLayout SchemaEditorLayout = new GroupLayout(SchemaEditor);
		SchemaEditor.setLayout(SchemaEditorLayout);
		SchemaEditorLayout.setHorizontalGroup(
			SchemaEditorLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 100, Short.MAX_VALUE)
		);
		SchemaEditorLayout.setVerticalGroup(
			SchemaEditorLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 100, Short.MAX_VALUE)
		);
		RelaxEditor.setOpaque(false);
		RelaxEditor.setLayout(new GridBagLayout());

		jLabel1.setText("Relax NG Schema file:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(0, 0, 0, 8);
		RelaxEditor.add(jLabel1, gridBagConstraints);

		RelaxSchemaFile.setText("jTextField1");
		RelaxSchemaFile.setMinimumSize(new Dimension(320, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(2, 0, 0, 0);
		RelaxEditor.add(RelaxSchemaFile, gridBagConstraints);

		ChooseRelaxSchema.setText("Choose\u2026");
		ChooseRelaxSchema.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ChooseRelaxSchemaActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.insets = new Insets(0, 8, 0, 0);
		RelaxEditor.add(ChooseRelaxSchema, gridBagConstraints);

		SyntaxLabel.setText("Relax NG Syntax:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_END;
		gridBagConstraints.insets = new Insets(0, 0, 0, 8);
		RelaxEditor.add(SyntaxLabel, gridBagConstraints);

		RelaxNGSyntaxPane.setOpaque(false);
		// A nested grid stacks the two syntax options in one column to the right of SyntaxLabel.
		RelaxNGSyntaxPane.setLayout(new GridBagLayout());

		RelaxXMLSyntaxOption.setText("XML syntax");
		RelaxXMLSyntaxOption.setContentAreaFilled(false);
		RelaxXMLSyntaxOption.setMargin(new Insets(0, 0, 0, 0));
		RelaxSyntaxGroup.add(RelaxXMLSyntaxOption);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		RelaxNGSyntaxPane.add(RelaxXMLSyntaxOption, gridBagConstraints);

		RelaxCompactSyntaxOption.setText("compact syntax");
		RelaxCompactSyntaxOption.setContentAreaFilled(false);
		RelaxCompactSyntaxOption.setMargin(new Insets(0, 0, 0, 0));
		RelaxCompactSyntaxOption.setVerticalAlignment(javax.swing.SwingConstants.TOP);
		RelaxSyntaxGroup.add(RelaxCompactSyntaxOption);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		// weighty 1.0 lets the second option's cell take the spare height, and NORTHWEST anchoring
		// keeps both buttons pressed to the top instead of centred.
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weighty = 1.0;
		RelaxNGSyntaxPane.add(RelaxCompactSyntaxOption, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.weighty = 1.0;
		RelaxEditor.add(RelaxNGSyntaxPane, gridBagConstraints);

		setOpaque(false);
		// Main grid rows are 0 source file, 1 report destination, 2 schema type and 3 editor pane;
		// components are added out of row order, which is harmless because GridBagLayout places
		// them by gridx and gridy.
		setLayout(new GridBagLayout());

		SourceLabel.setText("Source File:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 10, 0, 8);
		add(SourceLabel, gridBagConstraints);

		SourceFile.setText("jTextField1");
		// Minimum and preferred sizes are equal, so when space is short GridBagLayout still keeps
		// the field 220 pixels wide rather than shrinking it.
		SourceFile.setMinimumSize(new Dimension(220, 22));
		SourceFile.setPreferredSize(new Dimension(220, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		add(SourceFile, gridBagConstraints);

		ChooseSource.setText("Choose\u2026");
		ChooseSource.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ChooseSourceActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 8, 0, 10);
		add(ChooseSource, gridBagConstraints);

		SchemaTypeLabel.setText("Schema type:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.insets = new Insets(0, 10, 0, 8);
		add(SchemaTypeLabel, gridBagConstraints);

		// Item order fixes the indices used by readCurrentUIValues, storeCurrentUIValues and
		// updateSchemaTypeDisplay: 0 well-formedness, 1 XML DTD, 2 XML Schema, 3 Relax NG.
		// Reordering this list means changing all three methods.
		SchemaType.setModel(new DefaultComboBoxModel(new String[] { "well-formedness", "XML DTD", "XML Schema", "Relax NG" }));
		// The index is set before the listener is attached, so this initial choice does not
		// trigger updateSchemaTypeDisplay.
		SchemaType.setSelectedIndex(1);
		SchemaType.setPreferredSize(new Dimension(300, 27));
		SchemaType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				SchemaTypeActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		add(SchemaType, gridBagConstraints);

		// The slot for the current editor panel; it spans all three columns and, with both weights
		// at 1.0, takes all spare space of the form.
		ValidationParamEditorPane.setMinimumSize(new Dimension(320, 180));
		ValidationParamEditorPane.setOpaque(false);
		GroupLayout ValidationParamEditorPaneLayout = new GroupLayout(ValidationParamEditorPane);
		ValidationParamEditorPane.setLayout(ValidationParamEditorPaneLayout);
		ValidationParamEditorPaneLayout.setHorizontalGroup(
			ValidationParamEditorPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 606, Short.MAX_VALUE)
		);
		ValidationParamEditorPaneLayout.setVerticalGroup(
			ValidationParamEditorPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 180, Short.MAX_VALUE)
		);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(4, 10, 10, 10);
		add(ValidationParamEditorPane, gridBagConstraints);

		RedirectReportToLabel.setText("Redirect report to:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new Insets(0, 10, 0, 8);
		add(RedirectReportToLabel, gridBagConstraints);

		RedirectReportTo.setText("jTextField1");
		RedirectReportTo.setMinimumSize(new Dimension(220, 22));
		RedirectReportTo.setPreferredSize(new Dimension(220, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		add(RedirectReportTo, gridBagConstraints);

		ChooseRedirectReportTo.setText("Choose\u2026");
		ChooseRedirectReportTo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ChooseRedirectReportToActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 8, 0, 10);
		add(ChooseRedirectReportTo, gridBagConstraints);
	}

	private void ChooseRelaxSchemaActionPerformed(java.awt.event.ActionEvent event)
	{
		// The chosen file's URL string goes through the pipeline's toPipelineRelativePath with the
		// third argument always true; the "xmlcatalog" key and application preferences are passed
		// to the picker.
		DiskFile cd = DiskFile.PickFileOpen(frame, "Relax NG Schema Location", "xmlcatalog", null, processor.getApplicationPreferences());
		// The text changes only when the picker returns a file. Holding Alt while clicking passes
		// false as the second toPipelineRelativePath argument; a plain click passes true.
		if (cd != null) RelaxSchemaFile.setText(processor.getPipeline().toPipelineRelativePath(cd.toURLString(), (event.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true));
	}

	/**
	 * Runs on each combo selection event and rebuilds the lower pane for the newly selected index.
	 */
	private void SchemaTypeActionPerformed(java.awt.event.ActionEvent event)
	{
		updateSchemaTypeDisplay();
	}

	private void ChooseSourceActionPerformed(java.awt.event.ActionEvent event)
	{
		DiskFile cd = DiskFile.PickFileOpen(frame, "Source File", "sourcefileXML", null, processor.getApplicationPreferences());
		// Same pattern as the Relax NG chooser: null leaves the field untouched, and Alt flips the
		// second toPipelineRelativePath argument to false.
		if (cd != null) SourceFile.setText(processor.getPipeline().toPipelineRelativePath(cd.toURLString(), (event.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true));
	}

	private void ChooseRedirectReportToActionPerformed(java.awt.event.ActionEvent event)
	{
		// Uses PickFileSave, unlike the other three choosers, because this field names where the
		// report is written; Alt handling and the null check match the other choosers.
		DiskFile cd = DiskFile.PickFileSave(frame, "Save Validation Report to", "destfileStdout", null, processor.getApplicationPreferences());
		if (cd != null) RedirectReportTo.setText(processor.getPipeline().toPipelineRelativePath(cd.toURLString(), (event.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true));
	}

	private void ChooseExternalSubsetActionPerformed(java.awt.event.ActionEvent event)
	{
		// Shares the "xmlcatalog" picker key with the Relax NG schema chooser.
		DiskFile cd = DiskFile.PickFileOpen(frame, "External DTD Subset Location", "xmlcatalog", null, processor.getApplicationPreferences());
		if (cd != null) ExternalSubsetFile.setText(processor.getPipeline().toPipelineRelativePath(cd.toURLString(), (event.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true));
	}


	/**
	 * Copies processor parameters into the controls, defaulting to an empty path for each file
	 * field, "dtd" for the schema type and "xml" for the syntax, and then refreshes the lower
	 * pane.
	 */
	public void readCurrentUIValues()
	{
		// Source File
		SourceFile.setText(processor.getParameterString("SourceFile", ""));

		// Schema Definitions
		RelaxSchemaFile.setText(processor.getParameterString("RelaxSchemaLocation", ""));

		// Result Redirect
		RedirectReportTo.setText(processor.getParameterString("ReportDestination", ""));

		// External Subset Fallback
		ExternalSubsetFile.setText(processor.getParameterString("ExternalSubsetLocation", ""));

		// Matching ignores case, so "RelaxNG" selects index 3; a value matching none of the four
		// keywords leaves the combo at its current index, which is 1 on first use.
		String type = processor.getParameterString("SchemaType", "dtd");
		if (type.equalsIgnoreCase("dtd"))
			SchemaType.setSelectedIndex(1);
		else if (type.equalsIgnoreCase("xmlschema"))
			SchemaType.setSelectedIndex(2);
		else if (type.equalsIgnoreCase("relaxng"))
			SchemaType.setSelectedIndex(3);
		else if (type.equalsIgnoreCase("wellformedness"))
			SchemaType.setSelectedIndex(0);

		// Only "xml", in any case, picks the XML option; every other value selects compact syntax,
		// and the button group then clears the XML option.
		type = processor.getParameterString("RelaxSyntax", "xml");
		if (type.equalsIgnoreCase("xml"))
			RelaxXMLSyntaxOption.setSelected(true);
		else
			RelaxCompactSyntaxOption.setSelected(true);

		// Called explicitly so the lower pane always matches the loaded schema type, including the
		// first read, when the combo may keep index 1.
		updateSchemaTypeDisplay();
	}


	/**
	 * Writes the control contents back as processor parameters; the Relax NG schema, report
	 * destination and external subset paths are trimmed before storing.
	 */
	public void storeCurrentUIValues()
	{
		// Source File
		processor.setParameter("SourceFile", SourceFile.getText());

		// Schema Location
		processor.setParameter("RelaxSchemaLocation", RelaxSchemaFile.getText().trim());

		// Result Redirect
		processor.setParameter("ReportDestination", RedirectReportTo.getText().trim());

		// External Subset Fallback
		processor.setParameter("ExternalSubsetLocation", ExternalSubsetFile.getText().trim());

		// Index 1 and any other unlisted index, such as -1 when nothing is selected, both store
		// "dtd"; for example, a stored value "foo" reads as index 1 on first use and is written
		// back as "dtd".
		switch (SchemaType.getSelectedIndex()) {
			case 0: processor.setParameter("SchemaType", "wellformedness"); break;
			case 2: processor.setParameter("SchemaType", "xmlschema"); break;
			case 3: processor.setParameter("SchemaType", "relaxng"); break;
			default: processor.setParameter("SchemaType", "dtd");
		}

		// Only the XML option is tested, so when neither button is selected the stored syntax is
		// "compact".
		if (RelaxXMLSyntaxOption.isSelected())
			processor.setParameter("RelaxSyntax", "xml");
		else
			processor.setParameter("RelaxSyntax", "compact");
	}


	/**
	 * Each branch empties the pane, gives it a one-cell GridLayout so the chosen editor fills it,
	 * and adds one shared editor panel. A Swing component has one parent, so re-adding moves the
	 * panel rather than copying it. validate() redoes this panel's layout and repaint() clears
	 * what the removed editor drew.
	 */
	private void updateSchemaTypeDisplay()
	{
		switch(SchemaType.getSelectedIndex()) {
			case 2:
				ValidationParamEditorPane.removeAll();
				ValidationParamEditorPane.setLayout(new GridLayout(1, 1));
				ValidationParamEditorPane.add(SchemaEditor);
				validate();
				ValidationParamEditorPane.repaint();
				break;
			case 3:
				ValidationParamEditorPane.removeAll();
				ValidationParamEditorPane.setLayout(new GridLayout(1, 1));
				ValidationParamEditorPane.add(RelaxEditor);
				validate();
				ValidationParamEditorPane.repaint();
				break;
			default:
				// well-formedness and DTD both show the DTD editor
				ValidationParamEditorPane.removeAll();
				ValidationParamEditorPane.setLayout(new GridLayout(1, 1));
				ValidationParamEditorPane.add(DTDEditor);
				validate();
				ValidationParamEditorPane.repaint();
		}
	}

	/**
	 * Control fields are assigned only in initComponents, which the constructor calls, so they are
	 * non-null once construction finishes.
	 */
	private ButtonGroup RelaxSyntaxGroup;
	private JPanel DTDEditor;
	private JLabel ExtSubsetLabel;
	private JTextField ExternalSubsetFile;
	private JButton ChooseExternalSubset;
	private JPanel Filler;
	private JPanel SchemaEditor;
	private JPanel RelaxEditor;
	private JLabel jLabel1;
	private JTextField RelaxSchemaFile;
	private JButton ChooseRelaxSchema;
	private JLabel SyntaxLabel;
	private JPanel RelaxNGSyntaxPane;
	private JRadioButton RelaxXMLSyntaxOption;
	private JRadioButton RelaxCompactSyntaxOption;
	private JLabel SourceLabel;
	private JTextField SourceFile;
	private JButton ChooseSource;
	private JLabel SchemaTypeLabel;
	/**
	 * Raw JComboBox; its selection is read and set only by index, never by item text.
	 */
	private JComboBox SchemaType;
	private JPanel ValidationParamEditorPane;
	private JLabel RedirectReportToLabel;
	private JTextField RedirectReportTo;
	private JButton ChooseRedirectReportTo;

}
