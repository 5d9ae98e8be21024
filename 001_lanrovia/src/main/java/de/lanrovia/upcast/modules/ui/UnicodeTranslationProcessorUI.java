/*
 * A Swing form for the parameters of a UnicodeTranslationProcessor module: source and destination
 * file, output encoding, a Unicode translation map text, the XML declaration version and a DOCTYPE
 * override. readCurrentUIValues copies the module's parameters into the widgets and sets which
 * fields are enabled. storeCurrentUIValues writes the widgets back, storing "*" or "" when a
 * checkbox is off, so the pair round-trips. The file buttons open pickers parented on frame and
 * turn the chosen file into a path through the module's pipeline. The constructor's initComponents
 * call creates every widget field, so it must finish before reading or storing.
 */
package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.modules.impl.UnicodeTranslationProcessor;
import de.lanrovia.util.inout.DiskFile;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class UnicodeTranslationProcessorUI extends javax.swing.JPanel {

	/**
	 * Parent window for the file dialogs opened by the Choose and Include buttons.
	 */
	Frame frame;
	/**
	 * Module whose parameters, application preferences and pipeline every handler and the
	 * read/store methods go through.
	 */
	UnicodeTranslationProcessor m;
	
	public UnicodeTranslationProcessorUI(Frame frame, UnicodeTranslationProcessor mod) {
		super();
		this.frame = frame;
		this.m = mod;
		
		// Until this runs all widget fields are null, so nothing else may touch them earlier.
		initComponents();
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		// Grid rows run 0 source, 1 map, 2 include button, 3 destination, 4 encoding, 5 XML
		// declaration panel beside the Options label, 6 and 7 DOCTYPE checkbox and field; column 0
		// holds labels, columns 1 to 2 the fields and column 3 the Choose buttons.
		SourceLabel = new JLabel();
		SourceFile = new JTextField();
		ChooseSource = new JButton();
		UTMLabel = new JLabel();
		UTMScroller = new JScrollPane();
		UTM = new JTextArea();
		IncludeUTM = new JButton();
		DestinationFileLabel = new JLabel();
		DestinationFile = new JTextField();
		ChooseDestination = new JButton();
		OutputEncodingLabel = new JLabel();
		OptionsLabel = new JLabel();
		OutputEncoding = new JTextField();
		OverrideDoctypeCheckbox = new JCheckBox();
		DoctypeDeclaration = new JTextField();
		XMLDeclPanel = new JPanel();
		WriteXMLDeclCheckbox = new JCheckBox();
		XMLVersion = new JTextField();

		setOpaque(false);
		setLayout(new GridBagLayout());

		SourceLabel.setText("Source File:");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new Insets(0, 8, 0, 8);
		add(SourceLabel, gridBagConstraints);

		// The "jTextField1" placeholder texts stay visible only until readCurrentUIValues
		// overwrites them.
		SourceFile.setText("jTextField1");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		add(SourceFile, gridBagConstraints);

		ChooseSource.setText("Choose\u2026");
		ChooseSource.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ChooseSourceActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(0, 0, 0, 8);
		add(ChooseSource, gridBagConstraints);

		UTMLabel.setText("Unicode Translation Map:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.insets = new Insets(0, 8, 0, 8);
		add(UTMLabel, gridBagConstraints);

		// Fixing both sizes keeps the map area at 400 by 100 at least, while the weights below let
		// it take all spare width and height of the panel.
		UTMScroller.setMinimumSize(new Dimension(400, 100));
		UTMScroller.setPreferredSize(new Dimension(400, 100));
		UTM.setColumns(20);
		UTM.setRows(5);
		UTMScroller.setViewportView(UTM);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 0, 8);
		add(UTMScroller, gridBagConstraints);

		IncludeUTM.setText("Include external Unicode Translation Map\u2026");
		IncludeUTM.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				IncludeUTMActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new Insets(0, 0, 0, 8);
		add(IncludeUTM, gridBagConstraints);

		DestinationFileLabel.setText("Destination File:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new Insets(0, 8, 0, 8);
		add(DestinationFileLabel, gridBagConstraints);

		DestinationFile.setText("jTextField1");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		add(DestinationFile, gridBagConstraints);

		ChooseDestination.setText("Choose\u2026");
		ChooseDestination.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ChooseDestinationActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(0, 0, 0, 8);
		add(ChooseDestination, gridBagConstraints);

		OutputEncodingLabel.setText("Output encoding:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new Insets(0, 8, 0, 8);
		add(OutputEncodingLabel, gridBagConstraints);

		OptionsLabel.setText("Options:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new Insets(0, 8, 0, 8);
		add(OptionsLabel, gridBagConstraints);

		OutputEncoding.setText("jTextField1");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		add(OutputEncoding, gridBagConstraints);

		OverrideDoctypeCheckbox.setText("Override DOCTYPE declaration:");
		OverrideDoctypeCheckbox.setContentAreaFilled(false);
		OverrideDoctypeCheckbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				OverrideDoctypeCheckboxActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		add(OverrideDoctypeCheckbox, gridBagConstraints);

		DoctypeDeclaration.setText("jTextField1");
		DoctypeDeclaration.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				DoctypeDeclarationActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		// The left inset of 26 indents the field under its checkbox so it reads as that option's
		// value.
		gridBagConstraints.insets = new Insets(0, 26, 8, 8);
		add(DoctypeDeclaration, gridBagConstraints);

		XMLDeclPanel.setOpaque(false);
		XMLDeclPanel.setLayout(new GridBagLayout());

		WriteXMLDeclCheckbox.setText("Write XML declaration with version attribute value:");
		WriteXMLDeclCheckbox.setContentAreaFilled(false);
		WriteXMLDeclCheckbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				WriteXMLDeclCheckboxActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		XMLDeclPanel.add(WriteXMLDeclCheckbox, gridBagConstraints);

		XMLVersion.setColumns(10);
		XMLVersion.setText("1.0");
		// The minimum size stops GridBagLayout from shrinking the version field to nothing when
		// the panel is narrow.
		XMLVersion.setMinimumSize(new Dimension(60, 28));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		XMLDeclPanel.add(XMLVersion, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		add(XMLDeclPanel, gridBagConstraints);
	}

	/**
	 * Lets the user pick an output file and puts its pipeline-relative form into the destination
	 * field; a cancelled picker returns null and leaves the field unchanged.
	 */
	private void ChooseDestinationActionPerformed(ActionEvent evt) {
		DiskFile file = DiskFile.PickFileSave(
				frame,
				"Output file", "destfileXML", null,
				m.getApplicationPreferences()
				);
		
        if (file != null) {
        	String filename = file.toURLString();
        	// The second argument is true unless Alt was held on the click, so Alt-clicking
        	// changes how toPipelineRelativePath builds the path.
        	DestinationFile.setText(
        		m.getPipeline().toPipelineRelativePath(filename, (evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true)
        	);
        }
	}

	/**
	 * Appends an include block for a chosen map file to the end of the map text rather than
	 * replacing it; each click adds another block, even for a file already included.
	 */
	private void IncludeUTMActionPerformed(ActionEvent evt) {
		DiskFile file = DiskFile.PickFileOpen(frame, "Add Unicode Translation Map", "ucmapfiles", null, m.getApplicationPreferences());

		if (file != null) {
			// Because the text is trimmed first, a non-empty map always gets exactly one newline
			// appended and an empty one gets none; for example "a\n\n" becomes "a" and then "a\n",
			// so the block starts on its own line.
			String newvalue = UTM.getText().trim();
			
			if (!(newvalue.endsWith("\n") ||
					newvalue.endsWith("\r\n") ||
					newvalue.endsWith("\r") ||
					newvalue.trim().length() == 0
					)
					) {
				newvalue += "\n";
			}
			
			String pipelineRelativeName = m.getPipeline().toPipelineRelativePath(file.toURLString(), (evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true);

			// Pipeline placeholder prefixes are rewritten to a plain "file:" relative name, so
			// "${pipeline:PipelineBase}/maps/x.txt" becomes "file:maps/x.txt"; any other result is
			// kept unchanged.
			if (pipelineRelativeName.startsWith("${pipeline:PipelineBase}/")) {
				pipelineRelativeName = "file:" + pipelineRelativeName.substring("${pipeline:PipelineBase}/".length());
			} else if (pipelineRelativeName.startsWith("${pipeline:ParamBase}/")) {
				pipelineRelativeName = "file:" + pipelineRelativeName.substring("${pipeline:ParamBase}/".length());
			}
			
			// The START and END marker lines wrap the ${include:...} line so the included file
			// stays recognisable in the map text.
			newvalue += 
				"### >>> START: included file " + pipelineRelativeName + " ###\n" +
				"${include:" + pipelineRelativeName + "}\n" + 
				"### <<< END: " + pipelineRelativeName + " ###\n";
			
			UTM.setText(newvalue);
		}
	}

	/**
	 * Same flow as ChooseDestinationActionPerformed but with an open dialog, filling the source
	 * field.
	 */
	private void ChooseSourceActionPerformed(ActionEvent evt) {
		DiskFile file = DiskFile.PickFileOpen(
				frame,
				"Input File", "sourcefileXML", null,
				m.getApplicationPreferences()
				);
		
        if (file != null) {
        	String filename = file.toURLString();
        	SourceFile.setText(
        		m.getPipeline().toPipelineRelativePath(filename, (evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true)
        	);
        }
	}

	/**
	 * Keeps the version field editable only while the declaration is wanted.
	 */
	private void WriteXMLDeclCheckboxActionPerformed(ActionEvent evt) {
		if (WriteXMLDeclCheckbox.isSelected()) {
			XMLVersion.setEnabled(true);
			
			// Refilling a blank field with "1.0" means that re-enabling the option never stores an
			// empty version, which storeCurrentUIValues uses to mean no declaration.
			if (XMLVersion.getText().trim().length() == 0) {
				XMLVersion.setText("1.0");
			}
		} else {
			XMLVersion.setEnabled(false);
		}
	}

	/**
	 * Keeps the DOCTYPE text editable only while the override is checked.
	 */
	private void OverrideDoctypeCheckboxActionPerformed(ActionEvent evt) {
		if (OverrideDoctypeCheckbox.isSelected()) {
			DoctypeDeclaration.setEnabled(true);
		} else {
			DoctypeDeclaration.setEnabled(false);
		}
	}

	private void DoctypeDeclarationActionPerformed(ActionEvent evt) {
		
	}

	private JButton ChooseDestination;
	private JButton ChooseSource;
	private JTextField DestinationFile;
	private JLabel DestinationFileLabel;
	private JTextField DoctypeDeclaration;
	private JButton IncludeUTM;
	private JLabel OptionsLabel;
	private JTextField OutputEncoding;
	private JLabel OutputEncodingLabel;
	private JCheckBox OverrideDoctypeCheckbox;
	private JTextField SourceFile;
	private JLabel SourceLabel;
	private JTextArea UTM;
	private JLabel UTMLabel;
	private JScrollPane UTMScroller;
	private JCheckBox WriteXMLDeclCheckbox;
	private JPanel XMLDeclPanel;
	private JTextField XMLVersion;

	/**
	 * Loads the module parameters into the widgets, using "" for the paths, "UTF-8" for the
	 * encoding, "1.0" for the version and "*" for the DOCTYPE when a parameter is absent.
	 */
	public void readCurrentUIValues() {
		SourceFile.setText(m.getParameterString("SourceFile", ""));
		DestinationFile.setText(m.getParameterString("DestinationFile", ""));
		OutputEncoding.setText(m.getParameterString("OutputEncoding", "UTF-8"));
		XMLVersion.setText(m.getParameterString("XMLVersion", "1.0"));
		UTM.setText(m.getParameterString("UnicodeTranslationMap", ""));
		DoctypeDeclaration.setText(m.getParameterString("DOCTYPEDeclaration", "*"));
		
		// The override counts as on whenever the stored DOCTYPE, trimmed, is anything other than
		// "*", so " * " also reads as no override.
		OverrideDoctypeCheckbox.setSelected(!m.getParameterString("DOCTYPEDeclaration", "*").trim().equals("*"));
		// A missing XMLVersion defaults to "1.0" and so leaves the box checked; only a stored
		// blank value unchecks it.
		WriteXMLDeclCheckbox.setSelected(m.getParameterString("XMLVersion", "1.0").trim().length() != 0);
		
		// Enabled states are set here by hand because setSelected does not fire the checkboxes'
		// action listeners that normally update them.
		if (WriteXMLDeclCheckbox.isSelected()) {
			XMLVersion.setEnabled(true);
		} else {
			XMLVersion.setEnabled(false);
		}
		
		if (OverrideDoctypeCheckbox.isSelected()) {
			DoctypeDeclaration.setEnabled(true);
		} else {
			DoctypeDeclaration.setEnabled(false);
		}
	}
	
	/**
	 * Writes the widgets back into the module parameters; text is stored as typed, without
	 * trimming or checks.
	 */
	public void storeCurrentUIValues() {
		m.setParameter("SourceFile", SourceFile.getText());
		m.setParameter("DestinationFile", DestinationFile.getText());
		m.setParameter("OutputEncoding", OutputEncoding.getText());
		// This write is replaced by the checkbox branch below, which sets XMLVersion last and so
		// decides the stored value.
		m.setParameter("XMLVersion", XMLVersion.getText());
		m.setParameter("UnicodeTranslationMap", UTM.getText());

		// "*" is the marker for no override, matching what readCurrentUIValues tests for; with the
		// box off the typed DOCTYPE text is discarded.
		if (this.OverrideDoctypeCheckbox.isSelected()) {
			m.setParameter("DOCTYPEDeclaration", this.DoctypeDeclaration.getText());
		} else {
			m.setParameter("DOCTYPEDeclaration", "*");
		}
		
		if (this.WriteXMLDeclCheckbox.isSelected()) {
			m.setParameter("XMLVersion", this.XMLVersion.getText());
		} else {
			// An empty version stands for no XML declaration, and readCurrentUIValues turns it
			// back into an unchecked box, so unchecking survives a store and reload.
			m.setParameter("XMLVersion", "");
		}
	}
}
