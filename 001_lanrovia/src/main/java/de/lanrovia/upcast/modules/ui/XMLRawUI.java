/*
 * Builds a tabbed Swing settings panel for a module that writes its result as an XML file, and
 * copies that panel's values to and from the module's parameters. The constructor builds the
 * widgets with initComponents and then fills the two image-handling combo boxes. All buttons, and
 * the stylesheet combo, report to one FormListener, which dispatches on the event source.
 * readCurrentUIValues loads each parameter, or its default, into a widget and turns stored strings
 * into combo indices. storeCurrentUIValues writes the widgets back and turns indices into strings.
 * The item order of each combo box must therefore match the index mapping in both of these
 * methods.
 */
package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.util.UpcastXMLSerializer.ImageHandling;
import de.lanrovia.upcast.util.UpcastXMLSerializer.TableModel;
import de.lanrovia.util.gui.editor.UPLTextArea;
import de.lanrovia.util.inout.DiskFile;

import java.awt.Dimension;
import java.awt.Font;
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
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

public class XMLRawUI extends JPanel {

	/**
	 * Parent window for the file and folder pickers that the Choose… and Add file… handlers open.
	 */
	Frame frameParent;
	/**
	 * Source and sink of every setting on this panel. It also supplies the pipeline that turns
	 * picked files into relative paths, and the application preferences used by the pickers and by
	 * the filter editor.
	 */
	Module module;

	/**
	 * Assigns module before initComponents runs, because initComponents reads the module's
	 * preferences to build the filter editor. The image combos are refilled only after
	 * initComponents has created them.
	 */
	public XMLRawUI( Frame frameParent, Module module ) {
		this.frameParent = frameParent;
		this.module = module;
		initComponents();
		
		// Replaces the four items set in initComponents. Indices 0 to 3 here map to DISCARD, COPY,
		// COPYREPLACE and INTERNAL in readCurrentUIValues and storeCurrentUIValues, so reordering
		// these lines breaks the round trip.
		EmbeddedImagesHandling.removeAllItems();
		EmbeddedImagesHandling.addItem("remove image from Destination File");
		EmbeddedImagesHandling.addItem("copy to Image Destination Folder (new file)");
		EmbeddedImagesHandling.addItem("copy to Image Destination Folder (replacing)");
		EmbeddedImagesHandling.addItem("internal tree format (don't copy)");
		
		// Five items. Indices 0 to 4 map to DISCARD, COPY, COPYREPLACE, KEEP and UPDATE under the
		// parameter name LinkedImagesHandling, so the order here must match both mapping methods.
		ReferencedImagesHandling.removeAllItems();
		ReferencedImagesHandling.addItem("remove image from Destination File");
		ReferencedImagesHandling.addItem("copy original to Image Destination Folder (new file), update link");
		ReferencedImagesHandling.addItem("copy original to Image Destination Folder (replacing), update link");
		ReferencedImagesHandling.addItem("keep verbatim link to original");
		ReferencedImagesHandling.addItem("update link for Destination File location");
	}

	/**  initialization of visual components */
	private void initComponents() {//GEN-BEGIN:initComponents
    // Every widget is created first so that the layout code below can refer to any of them,
    // including children of nested panels, in whatever order it adds them.
    TabbedPanel = new JTabbedPane();
    General = new JPanel();
    DestinationFileLabel = new JLabel();
    DestinationFile = new JTextField();
    ChooseDestFile = new JButton();
    OutputResolutionLabel = new JLabel();
    ResolutionPanel = new JPanel();
    OutputResolution = new JTextField();
    DPILabel = new JLabel();
    FileEncodingLabel = new JLabel();
    OutputEncoding = new JTextField();
    TableModelLabel = new JLabel();
    TableModelCombo = new JComboBox();
    StyleInfoLabel = new JLabel();
    StyleInfoPanel = new JPanel();
    StylesheetMode = new JComboBox();
    StylesheetPI = new JTextField();
    OptionsLabel = new JLabel();
    IncludeGeneratorInfo = new JCheckBox();
    MarkTextNodes = new JCheckBox();
    SerializeNodeID = new JCheckBox();
    PrettyPrint = new JCheckBox();
    HTMLNamespaceLabel = new JLabel();
    CALSNamespaceLabel = new JLabel();
    HTMLNamespace = new JTextField();
    CALSNamespace = new JTextField();
    Images = new JPanel();
    ImageDestinationFolder = new JTextField();
    ChooseImageDestinationFolder = new JButton();
    DestFolderLabel = new JLabel();
    ReferencedImagesHandling = new JComboBox();
    ReferencedModeLabel = new JLabel();
    EmbeddedModeLabel = new JLabel();
    EmbeddedImagesHandling = new JComboBox();
    AttributeFilter = new JPanel();
    attributeFilterLabel = new JLabel();
    // The scroll pane starts out showing a fresh RSyntaxTextArea. That view is replaced further
    // down by AttributeFilterCode, which is what the user actually edits.
    attributeFilterScrollPane = new RTextScrollPane(new RSyntaxTextArea(), true);
    // Built with the module's application preferences, so module must already be set when this
    // method runs.
    AttributeFilterCode = new UPLTextArea(module.getApplicationPreferences());
    InsertFilterDefaults = new JButton();
    Advanced = new JPanel();
    unicodeTranslationMapScrollPane = new JScrollPane();
    UnicodeTranslationMap = new JTextPane();
    unicodeTranslationMapLabel = new JLabel();
    cssPropertyUnitLabel = new JLabel();
    cssPropertyUnitScrollPane = new JScrollPane();
    CSSPropertyUnit = new JTextPane();
    UTMButtons = new JPanel();
    SetUTMDefault = new JButton();
    ChooseUTM = new JButton();
    PUMButtons = new JPanel();
    SetPUMDefault = new JButton();
    ChoosePUM = new JButton();



    // A single listener instance is attached to all eight wired components, and FormListener tells
    // them apart by event source.
    FormListener formListener = new FormListener();

    // The outer panel holds only the tabbed pane, which fills all space through weight 1.0 in both
    // directions.
    setOpaque(false);
    setLayout(new GridBagLayout());

    General.setOpaque(false);
    General.setLayout(new GridBagLayout());

    DestinationFileLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    DestinationFileLabel.setText("Destination File:");
    DestinationFileLabel.setHorizontalTextPosition(SwingConstants.TRAILING);
    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.anchor = GridBagConstraints.LINE_END;
    gridBagConstraints1.insets = new Insets(0, 8, 0, 8);
    General.add(DestinationFileLabel, gridBagConstraints1);

    // The initial text of this and of the other text fields is overwritten when
    // readCurrentUIValues loads the parameters.
    DestinationFile.setText("jTextField1");
    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 1;
    gridBagConstraints2.gridy = 0;
    // Only this cell has horizontal weight in row 0, so the path field takes all extra width while
    // the label and the button keep their preferred widths.
    gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints2.anchor = GridBagConstraints.LINE_START;
    gridBagConstraints2.weightx = 1.0;
    General.add(DestinationFile, gridBagConstraints2);

    ChooseDestFile.setText("Choose…");
    ChooseDestFile.addActionListener(formListener);
    GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
    gridBagConstraints3.gridx = 2;
    gridBagConstraints3.gridy = 0;
    gridBagConstraints3.anchor = GridBagConstraints.LINE_START;
    General.add(ChooseDestFile, gridBagConstraints3);

    OutputResolutionLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    OutputResolutionLabel.setText("Output Resolution:");
    OutputResolutionLabel.setHorizontalTextPosition(SwingConstants.TRAILING);
    GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
    gridBagConstraints4.gridx = 0;
    gridBagConstraints4.gridy = 1;
    gridBagConstraints4.anchor = GridBagConstraints.LINE_END;
    gridBagConstraints4.insets = new Insets(0, 8, 0, 8);
    General.add(OutputResolutionLabel, gridBagConstraints4);

    // A nested grid keeps the resolution field and its unit label together in one cell of the
    // General grid.
    ResolutionPanel.setOpaque(false);
    ResolutionPanel.setLayout(new GridBagLayout());

    OutputResolution.setText("jTextField1");
    // The minimum width keeps the field usable when GridBagLayout shrinks the panel below its
    // preferred size.
    OutputResolution.setMinimumSize(new Dimension(84, 28));
    GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 0;
    gridBagConstraints5.gridy = 0;
    gridBagConstraints5.anchor = GridBagConstraints.LINE_START;
    ResolutionPanel.add(OutputResolution, gridBagConstraints5);

    DPILabel.setText("dpi");
    GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
    gridBagConstraints6.gridx = 1;
    gridBagConstraints6.gridy = 0;
    gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints6.anchor = GridBagConstraints.LINE_START;
    // The unit label takes the spare width of the nested panel, so the resolution field stays at
    // its own width instead of stretching.
    gridBagConstraints6.weightx = 1.0;
    ResolutionPanel.add(DPILabel, gridBagConstraints6);

    GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
    gridBagConstraints7.gridx = 1;
    gridBagConstraints7.gridy = 1;
    // Spans columns 1 and 2, which reach under the Choose… button of row 0, so the nested panel
    // lines up with the full width of the destination row.
    gridBagConstraints7.gridwidth = 2;
    gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints7.anchor = GridBagConstraints.LINE_START;
    General.add(ResolutionPanel, gridBagConstraints7);

    FileEncodingLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    FileEncodingLabel.setText("Output file encoding:");
    FileEncodingLabel.setHorizontalTextPosition(SwingConstants.TRAILING);
    GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
    gridBagConstraints8.gridx = 0;
    gridBagConstraints8.gridy = 2;
    gridBagConstraints8.anchor = GridBagConstraints.LINE_END;
    gridBagConstraints8.insets = new Insets(0, 8, 0, 8);
    General.add(FileEncodingLabel, gridBagConstraints8);

    OutputEncoding.setText("jTextField1");
    // Fixed preferred and minimum widths, without horizontal fill, keep the encoding field short
    // whatever the window width.
    OutputEncoding.setMinimumSize(new Dimension(100, 28));
    OutputEncoding.setPreferredSize(new Dimension(200, 28));
    GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
    gridBagConstraints9.gridx = 1;
    gridBagConstraints9.gridy = 2;
    gridBagConstraints9.anchor = GridBagConstraints.LINE_START;
    General.add(OutputEncoding, gridBagConstraints9);

    TableModelLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    TableModelLabel.setText("Table model:");
    TableModelLabel.setHorizontalTextPosition(SwingConstants.TRAILING);
    GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
    gridBagConstraints10.gridx = 0;
    gridBagConstraints10.gridy = 3;
    gridBagConstraints10.anchor = GridBagConstraints.LINE_END;
    gridBagConstraints10.insets = new Insets(10, 8, 0, 8);
    General.add(TableModelLabel, gridBagConstraints10);

    // Index 0 maps to TableModel.NATIVE, 1 to HTML and 2 to CALS in both readCurrentUIValues and
    // storeCurrentUIValues.
    TableModelCombo.setModel(new DefaultComboBoxModel(new String[] {"native (upCast)", "HTML 4", "OASIS-EM (CALS)"}));
    TableModelCombo.setMinimumSize(new Dimension(300, 27));
    TableModelCombo.setPreferredSize(new Dimension(300, 27));
    GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
    gridBagConstraints11.gridx = 1;
    gridBagConstraints11.gridy = 3;
    gridBagConstraints11.gridwidth = 2;
    gridBagConstraints11.anchor = GridBagConstraints.FIRST_LINE_START;
    gridBagConstraints11.insets = new Insets(10, 0, 0, 0);
    General.add(TableModelCombo, gridBagConstraints11);

    StyleInfoLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    StyleInfoLabel.setText("Style information:");
    StyleInfoLabel.setHorizontalTextPosition(SwingConstants.TRAILING);
    GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
    gridBagConstraints12.gridx = 0;
    // Rows 4 and 5 are left free here; the two namespace rows added further down fill them, so
    // style information appears below the namespaces.
    gridBagConstraints12.gridy = 6;
    gridBagConstraints12.anchor = GridBagConstraints.LINE_END;
    gridBagConstraints12.insets = new Insets(10, 8, 0, 8);
    General.add(StyleInfoLabel, gridBagConstraints12);

    StyleInfoPanel.setOpaque(false);
    StyleInfoPanel.setLayout(new GridBagLayout());

    // Index 3 is the only choice that shows the custom PI field, through updateItemStates. Indices
    // 0 to 3 map to the strings none, internal, external and custom when the panel is stored.
    StylesheetMode.setModel(new DefaultComboBoxModel(new String[] {"none", "internal (<style> element)", "external (default file)", "custom stylesheet PI:"}));
    // The listener makes every change of selection re-run updateItemStates, so the PI field
    // appears and disappears as the user picks.
    StylesheetMode.addActionListener(formListener);
    GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
    gridBagConstraints13.gridx = 0;
    gridBagConstraints13.gridy = 0;
    gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints13.anchor = GridBagConstraints.NORTHWEST;
    // With weights 0.1 against 1.0, extra width is shared in a ratio of 1 to 10. Adding 110
    // pixels, for example, gives the combo about 10 and the PI field about 100.
    gridBagConstraints13.weightx = 0.1;
    StyleInfoPanel.add(StylesheetMode, gridBagConstraints13);

    StylesheetPI.setText("jTextField1");
    GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
    gridBagConstraints14.gridx = 1;
    gridBagConstraints14.gridy = 0;
    gridBagConstraints14.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints14.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints14.weightx = 1.0;
    StyleInfoPanel.add(StylesheetPI, gridBagConstraints14);

    GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
    gridBagConstraints15.gridx = 1;
    gridBagConstraints15.gridy = 6;
    gridBagConstraints15.gridwidth = 2;
    gridBagConstraints15.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints15.anchor = GridBagConstraints.LINE_START;
    gridBagConstraints15.weightx = 1.0;
    gridBagConstraints15.insets = new Insets(10, 0, 0, 8);
    General.add(StyleInfoPanel, gridBagConstraints15);

    OptionsLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    OptionsLabel.setText("Options:");
    OptionsLabel.setHorizontalTextPosition(SwingConstants.TRAILING);
    GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
    gridBagConstraints16.gridx = 0;
    gridBagConstraints16.gridy = 7;
    gridBagConstraints16.anchor = GridBagConstraints.LINE_END;
    gridBagConstraints16.insets = new Insets(10, 8, 0, 8);
    General.add(OptionsLabel, gridBagConstraints16);

    IncludeGeneratorInfo.setText("Include generator info as comment");
    IncludeGeneratorInfo.setContentAreaFilled(false);
    IncludeGeneratorInfo.setMargin(new Insets(0, 0, 0, 0));
    GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
    gridBagConstraints17.gridx = 1;
    gridBagConstraints17.gridy = 7;
    // REMAINDER makes the checkbox the last cell of row 7, so its text can run across the rest of
    // the grid.
    gridBagConstraints17.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints17.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints17.anchor = GridBagConstraints.LINE_START;
    gridBagConstraints17.insets = new Insets(10, 0, 0, 0);
    General.add(IncludeGeneratorInfo, gridBagConstraints17);

    MarkTextNodes.setText("Wrap individual Text nodes with element <uci:text> ");
    MarkTextNodes.setContentAreaFilled(false);
    MarkTextNodes.setMargin(new Insets(0, 0, 0, 0));
    GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
    gridBagConstraints19.gridx = 1;
    gridBagConstraints19.gridy = 8;
    gridBagConstraints19.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints19.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints19.anchor = GridBagConstraints.LINE_START;
    General.add(MarkTextNodes, gridBagConstraints19);

    SerializeNodeID.setText("Serialize node id as attribute @uci:node-id");
    SerializeNodeID.setContentAreaFilled(false);
    SerializeNodeID.setMargin(new Insets(0, 0, 0, 0));
    SerializeNodeID.setVerticalAlignment(SwingConstants.TOP);
    GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
    gridBagConstraints20.gridx = 1;
    gridBagConstraints20.gridy = 9;
    // SerializeNodeID and PrettyPrint fill their cells and are anchored at the top, so their text
    // stays at the top left when rows grow.
    gridBagConstraints20.fill = GridBagConstraints.BOTH;
    gridBagConstraints20.anchor = GridBagConstraints.FIRST_LINE_START;
    gridBagConstraints20.weightx = 1.0;
    General.add(SerializeNodeID, gridBagConstraints20);

    PrettyPrint.setText("Pretty-print output");
    PrettyPrint.setContentAreaFilled(false);
    PrettyPrint.setMargin(new Insets(0, 0, 0, 0));
    PrettyPrint.setVerticalAlignment(SwingConstants.TOP);
    GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
    gridBagConstraints21.gridx = 1;
    gridBagConstraints21.gridy = 10;
    gridBagConstraints21.fill = GridBagConstraints.BOTH;
    gridBagConstraints21.anchor = GridBagConstraints.FIRST_LINE_START;
    gridBagConstraints21.weightx = 1.0;
    // This is the only weighty in the General grid, so the last row absorbs all spare height and
    // keeps the rows above packed at the top.
    gridBagConstraints21.weighty = 1.0;
    General.add(PrettyPrint, gridBagConstraints21);

    // These two labels are added after the options rows, but their gridy values of 4 and 5 place
    // them between the table model row and the style row.
    HTMLNamespaceLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    HTMLNamespaceLabel.setText("HTML namespace name:");
    HTMLNamespaceLabel.setHorizontalTextPosition(SwingConstants.TRAILING);
    GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
    gridBagConstraints22.gridx = 0;
    gridBagConstraints22.gridy = 4;
    gridBagConstraints22.anchor = GridBagConstraints.LINE_END;
    gridBagConstraints22.insets = new Insets(0, 8, 0, 8);
    General.add(HTMLNamespaceLabel, gridBagConstraints22);

    CALSNamespaceLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    CALSNamespaceLabel.setText("CALS namespace name:");
    CALSNamespaceLabel.setHorizontalTextPosition(SwingConstants.TRAILING);
    GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
    gridBagConstraints23.gridx = 0;
    gridBagConstraints23.gridy = 5;
    gridBagConstraints23.anchor = GridBagConstraints.LINE_END;
    gridBagConstraints23.insets = new Insets(0, 8, 0, 8);
    General.add(CALSNamespaceLabel, gridBagConstraints23);

    HTMLNamespace.setText("jTextField1");
    HTMLNamespace.setMinimumSize(new Dimension(100, 28));
    GridBagConstraints gridBagConstraints24 = new GridBagConstraints();
    gridBagConstraints24.gridx = 1;
    gridBagConstraints24.gridy = 4;
    gridBagConstraints24.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints24.anchor = GridBagConstraints.LINE_START;
    gridBagConstraints24.weightx = 1.0;
    General.add(HTMLNamespace, gridBagConstraints24);

    CALSNamespace.setText("jTextField1");
    CALSNamespace.setMinimumSize(new Dimension(100, 28));
    // Clearing the preferred size makes the field fall back to the size computed from its content.
    CALSNamespace.setPreferredSize(null);
    GridBagConstraints gridBagConstraints25 = new GridBagConstraints();
    gridBagConstraints25.gridx = 1;
    gridBagConstraints25.gridy = 5;
    gridBagConstraints25.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints25.anchor = GridBagConstraints.LINE_START;
    gridBagConstraints25.weightx = 1.0;
    General.add(CALSNamespace, gridBagConstraints25);

    TabbedPanel.addTab("General", General);

    Images.setOpaque(false);
    Images.setLayout(new GridBagLayout());

    // Rows in the Images grid are: 0 for embedded images, 1 for referenced images, 2 for the
    // destination folder.
    ImageDestinationFolder.setText("jTextField1");
    GridBagConstraints gridBagConstraints26 = new GridBagConstraints();
    gridBagConstraints26.gridx = 1;
    gridBagConstraints26.gridy = 2;
    gridBagConstraints26.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints26.anchor = GridBagConstraints.FIRST_LINE_START;
    gridBagConstraints26.weightx = 1.0;
    gridBagConstraints26.insets = new Insets(20, 0, 8, 0);
    Images.add(ImageDestinationFolder, gridBagConstraints26);

    ChooseImageDestinationFolder.setText("Choose…");
    ChooseImageDestinationFolder.addActionListener(formListener);
    GridBagConstraints gridBagConstraints27 = new GridBagConstraints();
    gridBagConstraints27.gridx = 2;
    gridBagConstraints27.gridy = 2;
    gridBagConstraints27.anchor = GridBagConstraints.FIRST_LINE_START;
    gridBagConstraints27.insets = new Insets(20, 10, 0, 20);
    Images.add(ChooseImageDestinationFolder, gridBagConstraints27);

    DestFolderLabel.setText("Image Destination Folder:");
    DestFolderLabel.setVerticalAlignment(SwingConstants.TOP);
    GridBagConstraints gridBagConstraints28 = new GridBagConstraints();
    gridBagConstraints28.gridx = 0;
    gridBagConstraints28.gridy = 2;
    // Vertical fill with weighty 1.0 lets this label's row take all spare height. Its top
    // alignment and the top anchors in the same row keep the folder controls near the combos.
    gridBagConstraints28.fill = GridBagConstraints.VERTICAL;
    gridBagConstraints28.anchor = GridBagConstraints.LINE_END;
    gridBagConstraints28.weighty = 1.0;
    gridBagConstraints28.insets = new Insets(22, 20, 8, 8);
    Images.add(DestFolderLabel, gridBagConstraints28);

    ReferencedImagesHandling.setMinimumSize(new Dimension(380, 27));
    ReferencedImagesHandling.setPreferredSize(new Dimension(380, 27));
    GridBagConstraints gridBagConstraints29 = new GridBagConstraints();
    gridBagConstraints29.gridx = 1;
    gridBagConstraints29.gridy = 1;
    // REMAINDER ends the row at this combo, so the fixed 380 pixel width is not pushed about by
    // the Choose… button column.
    gridBagConstraints29.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints29.anchor = GridBagConstraints.LINE_START;
    Images.add(ReferencedImagesHandling, gridBagConstraints29);

    ReferencedModeLabel.setText("Referenced images:");
    GridBagConstraints gridBagConstraints30 = new GridBagConstraints();
    gridBagConstraints30.gridx = 0;
    gridBagConstraints30.gridy = 1;
    gridBagConstraints30.anchor = GridBagConstraints.LINE_END;
    gridBagConstraints30.insets = new Insets(0, 20, 8, 8);
    Images.add(ReferencedModeLabel, gridBagConstraints30);

    EmbeddedModeLabel.setText("Embedded images:");
    GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
    gridBagConstraints31.gridx = 0;
    gridBagConstraints31.gridy = 0;
    gridBagConstraints31.anchor = GridBagConstraints.LINE_END;
    gridBagConstraints31.insets = new Insets(0, 20, 8, 8);
    Images.add(EmbeddedModeLabel, gridBagConstraints31);

    // These items are removed in the constructor and replaced with the embedded-image choices.
    EmbeddedImagesHandling.setModel(new DefaultComboBoxModel(new String[] {"Item 1", "Item 2", "Item 3", "Item 4"}));
    EmbeddedImagesHandling.setMinimumSize(new Dimension(380, 27));
    EmbeddedImagesHandling.setPreferredSize(new Dimension(380, 27));
    GridBagConstraints gridBagConstraints32 = new GridBagConstraints();
    gridBagConstraints32.gridx = 1;
    gridBagConstraints32.gridy = 0;
    gridBagConstraints32.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints32.anchor = GridBagConstraints.LINE_START;
    Images.add(EmbeddedImagesHandling, gridBagConstraints32);

    TabbedPanel.addTab("Images", Images);

    AttributeFilter.setOpaque(false);
    AttributeFilter.setLayout(new GridBagLayout());

    attributeFilterLabel.setText("Attribute Filter:");
    GridBagConstraints gridBagConstraints33 = new GridBagConstraints();
    // RELATIVE places the label next to the previously added component, which here resolves to the
    // first cell because it is the first child.
    gridBagConstraints33.gridx = GridBagConstraints.RELATIVE;
    gridBagConstraints33.gridy = GridBagConstraints.RELATIVE;
    gridBagConstraints33.anchor = GridBagConstraints.FIRST_LINE_START;
    gridBagConstraints33.insets = new Insets(0, 10, 0, 0);
    AttributeFilter.add(attributeFilterLabel, gridBagConstraints33);

    AttributeFilterCode.setColumns(20);
    // Style 0 is Font.PLAIN, giving a plain 13 point monospaced font for the filter rules.
    AttributeFilterCode.setFont(new Font("Monospaced", 0, 13));
    AttributeFilterCode.setRows(5);
    // Swaps the scroll pane's view from its initial syntax area to AttributeFilterCode.
    attributeFilterScrollPane.setViewportView(AttributeFilterCode);

    // Weights of 1.0 in both directions make the editor take all free space of the Filter tab.
    GridBagConstraints gridBagConstraints34 = new GridBagConstraints();
    gridBagConstraints34.gridx = 1;
    gridBagConstraints34.gridy = 0;
    gridBagConstraints34.fill = GridBagConstraints.BOTH;
    gridBagConstraints34.weightx = 1.0;
    gridBagConstraints34.weighty = 1.0;
    gridBagConstraints34.insets = new Insets(0, 8, 10, 10);
    AttributeFilter.add(attributeFilterScrollPane, gridBagConstraints34);

    InsertFilterDefaults.setText("Insert defaults");
    InsertFilterDefaults.addActionListener(formListener);
    GridBagConstraints gridBagConstraints35 = new GridBagConstraints();
    gridBagConstraints35.gridx = 1;
    gridBagConstraints35.gridy = 1;
    // The button sits under the editor in column 1, anchored at the right.
    gridBagConstraints35.anchor = GridBagConstraints.FIRST_LINE_END;
    gridBagConstraints35.insets = new Insets(0, 0, 8, 10);
    AttributeFilter.add(InsertFilterDefaults, gridBagConstraints35);

    TabbedPanel.addTab("Filter", AttributeFilter);

    Advanced.setOpaque(false);
    Advanced.setLayout(new GridBagLayout());

    unicodeTranslationMapScrollPane.setViewportView(UnicodeTranslationMap);

    GridBagConstraints gridBagConstraints36 = new GridBagConstraints();
    gridBagConstraints36.gridx = 1;
    gridBagConstraints36.gridy = 0;
    gridBagConstraints36.fill = GridBagConstraints.BOTH;
    gridBagConstraints36.weightx = 1.0;
    // Both map editors have weighty 0.5, so any free height is split equally between them.
    gridBagConstraints36.weighty = 0.5;
    gridBagConstraints36.insets = new Insets(0, 0, 0, 20);
    Advanced.add(unicodeTranslationMapScrollPane, gridBagConstraints36);

    unicodeTranslationMapLabel.setText("Unicode translation map:");
    GridBagConstraints gridBagConstraints37 = new GridBagConstraints();
    gridBagConstraints37.gridx = 0;
    gridBagConstraints37.gridy = 0;
    // Spans rows 0 and 1, so the label sits beside both the translation map editor and the button
    // row beneath it.
    gridBagConstraints37.gridheight = 2;
    gridBagConstraints37.anchor = GridBagConstraints.NORTHEAST;
    gridBagConstraints37.insets = new Insets(0, 20, 0, 10);
    Advanced.add(unicodeTranslationMapLabel, gridBagConstraints37);

    cssPropertyUnitLabel.setText("CSS property unit map:");
    GridBagConstraints gridBagConstraints38 = new GridBagConstraints();
    gridBagConstraints38.gridx = 0;
    gridBagConstraints38.gridy = 2;
    gridBagConstraints38.anchor = GridBagConstraints.NORTHEAST;
    gridBagConstraints38.insets = new Insets(20, 20, 0, 10);
    Advanced.add(cssPropertyUnitLabel, gridBagConstraints38);

    cssPropertyUnitScrollPane.setViewportView(CSSPropertyUnit);

    GridBagConstraints gridBagConstraints39 = new GridBagConstraints();
    gridBagConstraints39.gridx = 1;
    gridBagConstraints39.gridy = 2;
    gridBagConstraints39.fill = GridBagConstraints.BOTH;
    gridBagConstraints39.weightx = 1.0;
    gridBagConstraints39.weighty = 0.5;
    gridBagConstraints39.insets = new Insets(20, 0, 0, 20);
    Advanced.add(cssPropertyUnitScrollPane, gridBagConstraints39);

    // The button panel keeps its default layout and places the two buttons side by side; the panel
    // as a whole is anchored to the right of its cell.
    UTMButtons.setOpaque(false);
    SetUTMDefault.setText("Insert module defaults");
    SetUTMDefault.addActionListener(formListener);
    UTMButtons.add(SetUTMDefault);

    ChooseUTM.setText("Add file…");
    ChooseUTM.addActionListener(formListener);
    UTMButtons.add(ChooseUTM);

    GridBagConstraints gridBagConstraints40 = new GridBagConstraints();
    gridBagConstraints40.gridx = 1;
    gridBagConstraints40.gridy = 1;
    gridBagConstraints40.anchor = GridBagConstraints.EAST;
    gridBagConstraints40.insets = new Insets(0, 0, 0, 20);
    Advanced.add(UTMButtons, gridBagConstraints40);

    PUMButtons.setOpaque(false);
    SetPUMDefault.setText("Insert module defaults");
    SetPUMDefault.addActionListener(formListener);
    PUMButtons.add(SetPUMDefault);

    ChoosePUM.setText("Add file…");
    ChoosePUM.addActionListener(formListener);
    PUMButtons.add(ChoosePUM);

    GridBagConstraints gridBagConstraints41 = new GridBagConstraints();
    gridBagConstraints41.gridx = 1;
    gridBagConstraints41.gridy = 3;
    gridBagConstraints41.anchor = GridBagConstraints.EAST;
    gridBagConstraints41.insets = new Insets(0, 0, 0, 20);
    Advanced.add(PUMButtons, gridBagConstraints41);

    TabbedPanel.addTab("Maps", Advanced);

    GridBagConstraints gridBagConstraints42 = new GridBagConstraints();
    gridBagConstraints42.gridx = 0;
    gridBagConstraints42.gridy = 0;
    gridBagConstraints42.fill = GridBagConstraints.BOTH;
    gridBagConstraints42.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints42.weightx = 1.0;
    gridBagConstraints42.weighty = 1.0;
    add(TabbedPanel, gridBagConstraints42);

	}//GEN-END:initComponents

	private class FormListener implements ActionListener {
		FormListener() {}
		/**
		 * Compares the event source by reference against each wired field. A source that matches
		 * none of them is ignored, so a newly wired component also needs a branch here.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (evt.getSource() == SetPUMDefault) {
				XMLRawUI.this.SetPUMDefaultActionPerformed(evt);
			}
			else if (evt.getSource() == SetUTMDefault) {
				XMLRawUI.this.SetUTMDefaultActionPerformed(evt);
			}
			else if (evt.getSource() == ChooseImageDestinationFolder) {
				XMLRawUI.this.ChooseImageDestinationFolderActionPerformed(evt);
			}
			else if (evt.getSource() == StylesheetMode) {
				XMLRawUI.this.StylesheetModeActionPerformed(evt);
			}
			else if (evt.getSource() == ChoosePUM) {
				XMLRawUI.this.ChoosePUMActionPerformed(evt);
			}
			else if (evt.getSource() == ChooseUTM) {
				XMLRawUI.this.ChooseUTMActionPerformed(evt);
			}
			else if (evt.getSource() == ChooseDestFile) {
				XMLRawUI.this.ChooseDestFileActionPerformed(evt);
			}
			else if (evt.getSource() == InsertFilterDefaults) {
				XMLRawUI.this.InsertFilterDefaultsActionPerformed(evt);
			}
		}
	}

	/**
	 * Prepends an include directive for the CSS unit map held as a jar resource, so existing
	 * entries stay after it. Each click adds another copy of the line.
	 */
	private void SetPUMDefaultActionPerformed(java.awt.event.ActionEvent evt) {
		CSSPropertyUnit.setText(
				"${include(encoding:\"UTF-8\"):jar:!/de/lanrovia/upcast/resources/config/cssunits.map}\n"+
				CSSPropertyUnit.getText()
			    );
	}

	/**
	 * Same as SetPUMDefaultActionPerformed, but prepends the xml.map include to the Unicode
	 * translation map.
	 */
	private void SetUTMDefaultActionPerformed(java.awt.event.ActionEvent evt) {
		UnicodeTranslationMap.setText(
				"${include(encoding:\"UTF-8\"):jar:!/de/lanrovia/upcast/resources/config/xml.map}\n"+
				UnicodeTranslationMap.getText()
 				);
	}

	/**
	 * Unlike the map buttons, this replaces the field text outright with the pipeline-relative
	 * form of the chosen folder.
	 */
	private void ChooseImageDestinationFolderActionPerformed(java.awt.event.ActionEvent evt) {
        DiskFile f = DiskFile.PickFolder(frameParent, "Choose Images Destination Folder", "destfolder", null, module.getApplicationPreferences() );
        // Holding Alt while clicking passes false as the second argument of toPipelineRelativePath,
        // and a plain click passes true. A cancelled picker returns null and leaves the field
        // unchanged.
        if (f != null) this.ImageDestinationFolder.setText( module.getPipeline().toPipelineRelativePath(f.toURLString(), (evt.getModifiers()&java.awt.event.InputEvent.ALT_MASK)!=java.awt.event.InputEvent.ALT_MASK, true ) );
	}

	/**
	 * Runs on every action event from the stylesheet combo, keeping the visibility of the PI field
	 * in step with the selection.
	 */
	private void StylesheetModeActionPerformed(java.awt.event.ActionEvent evt) {
		updateItemStates();
	}

	/**
	 * Appends an include block for a picked file to the CSS property unit map. A cancelled picker
	 * returns null and changes nothing.
	 */
	private void ChoosePUMActionPerformed(java.awt.event.ActionEvent evt) {
        DiskFile f = DiskFile.PickFileOpen(frameParent, "Choose Unicode Translation Map to include", "ucmapfiles", null, module.getApplicationPreferences() );
        if (f != null) {
	        // Trimming strips trailing line breaks, so a non-empty map always gets one newline
	        // before the new block and an empty map gets none.
	        String currentMap = CSSPropertyUnit.getText().trim();
	        if (!currentMap.endsWith( "\n" ) && !currentMap.endsWith( "\r\n" ) && !currentMap.endsWith( "\r" ) && (currentMap.trim().length() != 0) ) {
	        	currentMap = currentMap + "\n";
	        }
	        // A plain click passes true as the second argument and an Alt-click passes false, as
	        // in the other pickers.
	        String relativizedPath = module.getPipeline().toPipelineRelativePath(f.toURLString(), (evt.getModifiers()&java.awt.event.InputEvent.ALT_MASK)!=java.awt.event.InputEvent.ALT_MASK, true );
	        // Rewrites a path relative to the pipeline base into a plain file: path. For example,
	        // ${pipeline:PipelineBase}/maps/a.map becomes file:maps/a.map. Any other result is
	        // kept as returned.
	        if (relativizedPath.startsWith("${pipeline:PipelineBase}/")) {
	        	relativizedPath = "file:"+relativizedPath.substring("${pipeline:PipelineBase}/".length());
	        } else if (relativizedPath.startsWith("${pipeline:ParamBase}/")) {
	        	relativizedPath = "file:"+relativizedPath.substring("${pipeline:ParamBase}/".length());
	        }
	        // Builds three lines: a start marker, the include directive and an end marker. For
	        // file:maps/a.map the middle line is ${include:file:maps/a.map}, and the block always
	        // ends in a newline.
	        String insertedPath = "### >>> START: included file "+relativizedPath+" ###\n" +
	        					  "${include:"+relativizedPath+"}\n" +
	        					  "### <<< END: "+relativizedPath+" ###\n";
	        // The new block always goes at the end of the existing text, never at the caret
	        // position.
	        CSSPropertyUnit.setText( currentMap + insertedPath );
        }
	}

	/**
	 * Does the same as ChoosePUMActionPerformed, but appends the include block to the Unicode
	 * translation map: the same newline rule, the same prefix rewriting and the same start and end
	 * markers.
	 */
	private void ChooseUTMActionPerformed(java.awt.event.ActionEvent evt) {
        DiskFile f = DiskFile.PickFileOpen(frameParent, "Choose Unicode Translation Map to include", "ucmapfiles", null, module.getApplicationPreferences() );
        if (f != null) {
	        String currentMap = UnicodeTranslationMap.getText().trim();
	        if (!currentMap.endsWith( "\n" ) && !currentMap.endsWith( "\r\n" ) && !currentMap.endsWith( "\r" ) && (currentMap.trim().length() != 0) ) {
	        	currentMap = currentMap + "\n";
	        }
	        String relativizedPath = module.getPipeline().toPipelineRelativePath(f.toURLString(), (evt.getModifiers()&java.awt.event.InputEvent.ALT_MASK)!=java.awt.event.InputEvent.ALT_MASK, true );
	        if (relativizedPath.startsWith("${pipeline:PipelineBase}/")) {
	        	relativizedPath = "file:"+relativizedPath.substring("${pipeline:PipelineBase}/".length());
	        } else if (relativizedPath.startsWith("${pipeline:ParamBase}/")) {
	        	relativizedPath = "file:"+relativizedPath.substring("${pipeline:ParamBase}/".length());
	        }
	        String insertedPath = "### >>> START: included file "+relativizedPath+" ###\n" +
	        					  "${include:"+relativizedPath+"}\n" +
	        					  "### <<< END: "+relativizedPath+" ###\n";

	        UnicodeTranslationMap.setText( currentMap + insertedPath );
        }
	}

	/**
	 * Uses a save dialog, so a file name that does not exist yet can be entered. The relativized
	 * path replaces the field text only when the picker returns a file.
	 */
	private void ChooseDestFileActionPerformed(java.awt.event.ActionEvent evt) {
        DiskFile f = DiskFile.PickFileSave(frameParent, "Choose Destination File (or Folder)", "destfolder", null, module.getApplicationPreferences() );
        if (f != null) {
        	this.DestinationFile.setText( module.getPipeline().toPipelineRelativePath(f.toURLString(), (evt.getModifiers()&java.awt.event.InputEvent.ALT_MASK)!=java.awt.event.InputEvent.ALT_MASK, true ) );
        }
	}

	/**
	 * Prepends the default attribute-filter rules to whatever the editor already holds. This text
	 * matches the default that readCurrentUIValues uses for SerializationFilter, so edit both
	 * together to keep them in step.
	 */
	private void InsertFilterDefaultsActionPerformed(java.awt.event.ActionEvent evt) {
		AttributeFilterCode.setText(
 "#namespace uci \"http://www.converter.example/namespace/2006/upcast-internal\";\n"+
 "#namespace css \"http://www.converter.example/namespace/2006/upcast-css\";\n"+
 "#namespace cssc \"http://www.converter.example/namespace/2006/upcast-cssclass\";\n"+
 "#namespace csso \"http://www.converter.example/namespace/2006/upcast-cssoverride\";\n"+
 "#namespace html \"http://www.w3.org/HTML/1998/html4\";\n"+
 "#namespace cals \"http://www.converter.example/namespace/2006/upcast-cals\";\n"+
 "#namespace xlink \"http://www.w3.org/1999/xlink\";\n"+
 "\n"+
 "/*** Paragraphs and Inlines ***/\n"+
 "[\n"+
 "  element(uci:par) \n"+
 "  or element(uci:inline)\n"+
 "] {\n"+
 "  filter-attrs(\n"+
 "  {\n"+
 "    { EXCLUDE, *:* },\n"+
 "    { INCLUDE, xml:* },\n"+
 "    { INCLUDE, uci:* },\n"+
 "    { INCLUDE, css:* },\n"+
 "    { INCLUDE, csso:* }\n"+
 "  } );\n"+
 "}\n"+
 "\n"+
 "/*** Part ***/\n"+
 "[element(uci:part)] {\n"+
 "  filter-attrs(\n"+
 "  {\n"+
 "    { EXCLUDE, *:* },\n"+
 "    { INCLUDE, uci:diffStyle }\n"+
 "  } );\n"+
 "}\n"+
 "\n"+
 "/*** Tables ***/\n"+
 "[\n"+
 "  element(html:col) \n"+
 "  or element(html:colgroup) \n"+
 "] {\n"+
 "  filter-attrs(\n"+
 "  {\n"+
 "    { EXCLUDE, *:* },\n"+
 "    { INCLUDE, uci:* },\n"+
 "    { INCLUDE, html:* }\n"+
 "  } );\n"+
 "}\n"+
 "\n"+
 "[\n"+
 "  element(cals:*)\n"+
 "] {\n"+
 "  filter-attrs(\n"+
 "  {\n"+
 "    { EXCLUDE, *:* },\n"+
 "    { INCLUDE, cals:* }\n"+
 "  } );\n"+
 "}\n"+
 "\n"+
 "[\n"+
 "  element(uci:table) \n"+
 "  or element(uci:row)\n"+
 "  or element(uci:cell)\n"+
 "  or element(html:*)\n"+
 "] {\n"+
 "  filter-attrs(\n"+
 "  {\n"+
 "    { EXCLUDE, *:* },\n"+
 "    { INCLUDE, uci:* },\n"+
 "    { INCLUDE, css:* },\n"+
 "    { INCLUDE, html:* },\n"+
 "    { INCLUDE, csso:* },\n"+
 "    { INCLUDE, uci:diffStyle }\n"+
 "  } );\n"+
 "}\n"+
 "\n"+
 "\n"+
 "/*** Lists ***/\n"+
 "[\n"+
 "  element(uci:list) \n"+
 "] {\n"+
 "  filter-attrs(\n"+
 "  {\n"+
 "    { EXCLUDE, *:* },\n"+
 "    { INCLUDE, uci:* },    \n"+
 "    { INCLUDE, css:* },\n"+
 "    { INCLUDE, csso:* }\n"+
 "  } );\n"+
 "}\n"+
 "\n"+
 "[\n"+
 "  element(uci:item) \n"+
 "] {\n"+
 "  filter-attrs(\n"+
 "  {\n"+
 "    { EXCLUDE, *:* },\n"+
 "    { INCLUDE, uci:* }\n"+
 "  } );\n"+
 "}\n"+
 "\n"+
 "\n"+
 "/*** All other elements ***/\n"+
 "[element()] {\n"+
 "  filter-attrs(\n"+
 "  {\n"+
 "    { EXCLUDE, *:* },\n"+
 "    { INCLUDE, xml:* },\n"+
 "    { INCLUDE, xmlns:* },\n"+
 "    { INCLUDE, csso:* },\n"+
 "    { INCLUDE, uci:* },\n"+
 "    { INCLUDE, html:* },\n"+
 "    { INCLUDE, cals:* },\n"+
 "    { INCLUDE, xlink:* },\n"+
 "    { EXCLUDE, uci:fullStyle },\n"+
 "    { EXCLUDE, uci:diffStyle },\n"+
 "    { EXCLUDE, uci:classStyle }\n"+
 "  } );\n"+
 "}\n\n"+
 AttributeFilterCode.getText() );
	}

	/**
	 * Loads every widget from the module's parameters, using the second argument of each getter as
	 * the default when a parameter is absent. Text fields and check boxes take values directly;
	 * combo boxes go through string-to-index matching below.
	 */
	public void readCurrentUIValues() {
		// The default for each map is the same include line that the Insert module defaults
		// buttons prepend.
		UnicodeTranslationMap.setText( module.getParameterString("UnicodeTranslationMap", "${include(encoding:\"UTF-8\"):jar:!/de/lanrovia/upcast/resources/config/xml.map}") );
		CSSPropertyUnit.setText( module.getParameterString("CSSPropertyUnitMap", "${include(encoding:\"UTF-8\"):jar:!/de/lanrovia/upcast/resources/config/cssunits.map}") );
		OutputResolution.setText( module.getParameterString("OutputResolution", "96") );
		OutputEncoding.setText( module.getParameterString("OutputEncoding", "UTF-8") );
		DestinationFile.setText( module.getParameterString("DestinationFile", "") );
		ImageDestinationFolder.setText( module.getParameterString("ImageDestinationFolder", "") );
		HTMLNamespace.setText( module.getParameterString("HTMLNamespace", "http://www.w3.org/HTML/1998/html4") );
		CALSNamespace.setText( module.getParameterString("CALSNamespace", "http://www.converter.example/namespace/2006/upcast-cals") );
		// The generator-info box defaults to checked; the other three option boxes default to
		// unchecked.
		IncludeGeneratorInfo.setSelected( module.getParameterBoolean("IncludeGeneratorInfo", true) );

		MarkTextNodes.setSelected( module.getParameterBoolean("MarkTextNodes", false) );
		PrettyPrint.setSelected( module.getParameterBoolean("PrettyPrint", false) );
		// The parameter key is SerializeNodeId, spelled differently from the widget name
		// SerializeNodeID. storeCurrentUIValues uses the same key.
		SerializeNodeID.setSelected( module.getParameterBoolean("SerializeNodeId", false) );
		// With no stored filter, the editor shows the same default rules that the Insert defaults
		// button prepends.
		AttributeFilterCode.setText( module.getParameterString( "SerializationFilter", 
			       "#namespace uci \"http://www.converter.example/namespace/2006/upcast-internal\";\n"+
			 "#namespace css \"http://www.converter.example/namespace/2006/upcast-css\";\n"+
			 "#namespace cssc \"http://www.converter.example/namespace/2006/upcast-cssclass\";\n"+
			 "#namespace csso \"http://www.converter.example/namespace/2006/upcast-cssoverride\";\n"+
			 "#namespace html \"http://www.w3.org/HTML/1998/html4\";\n"+
			 "#namespace cals \"http://www.converter.example/namespace/2006/upcast-cals\";\n"+
			 "#namespace xlink \"http://www.w3.org/1999/xlink\";\n"+
			 "\n"+
			 "/*** Paragraphs and Inlines ***/\n"+
			 "[\n"+
			 "  element(uci:par) \n"+
			 "  or element(uci:inline)\n"+
			 "] {\n"+
			 "  filter-attrs(\n"+
			 "  {\n"+
			 "    { EXCLUDE, *:* },\n"+
			 "    { INCLUDE, xml:* },\n"+
			 "    { INCLUDE, uci:* },\n"+
			 "    { INCLUDE, css:* },\n"+
			 "    { INCLUDE, csso:* }\n"+
			 "  } );\n"+
			 "}\n"+
			 "\n"+
			 "/*** Part ***/\n"+
			 "[element(uci:part)] {\n"+
			 "  filter-attrs(\n"+
			 "  {\n"+
			 "    { EXCLUDE, *:* },\n"+
			 "    { INCLUDE, uci:diffStyle }\n"+
			 "  } );\n"+
			 "}\n"+
			 "\n"+
			 "/*** Tables ***/\n"+
			 "[\n"+
			 "  element(html:col) \n"+
			 "  or element(html:colgroup) \n"+
			 "] {\n"+
			 "  filter-attrs(\n"+
			 "  {\n"+
			 "    { EXCLUDE, *:* },\n"+
			 "    { INCLUDE, uci:* },\n"+
			 "    { INCLUDE, html:* }\n"+
			 "  } );\n"+
			 "}\n"+
			 "\n"+
			 "[\n"+
			 "  element(cals:*)\n"+
			 "] {\n"+
			 "  filter-attrs(\n"+
			 "  {\n"+
			 "    { EXCLUDE, *:* },\n"+
			 "    { INCLUDE, cals:* }\n"+
			 "  } );\n"+
			 "}\n"+
			 "\n"+
			 "[\n"+
			 "  element(uci:table) \n"+
			 "  or element(uci:row)\n"+
			 "  or element(uci:cell)\n"+
			 "  or element(html:*)\n"+
			 "] {\n"+
			 "  filter-attrs(\n"+
			 "  {\n"+
			 "    { EXCLUDE, *:* },\n"+
			 "    { INCLUDE, uci:* },\n"+
			 "    { INCLUDE, css:* },\n"+
			 "    { INCLUDE, html:* },\n"+
			 "    { INCLUDE, csso:* },\n"+
			 "    { INCLUDE, uci:diffStyle }\n"+
			 "  } );\n"+
			 "}\n"+
			 "\n"+
			 "\n"+
			 "/*** Lists ***/\n"+
			 "[\n"+
			 "  element(uci:list) \n"+
			 "] {\n"+
			 "  filter-attrs(\n"+
			 "  {\n"+
			 "    { EXCLUDE, *:* },\n"+
			 "    { INCLUDE, uci:* },    \n"+
			 "    { INCLUDE, css:* },\n"+
			 "    { INCLUDE, csso:* }\n"+
			 "  } );\n"+
			 "}\n"+
			 "\n"+
			 "[\n"+
			 "  element(uci:item) \n"+
			 "] {\n"+
			 "  filter-attrs(\n"+
			 "  {\n"+
			 "    { EXCLUDE, *:* },\n"+
			 "    { INCLUDE, uci:* }\n"+
			 "  } );\n"+
			 "}\n"+
			 "\n"+
			 "\n"+
			 "/*** All other elements ***/\n"+
			 "[element()] {\n"+
			 "  filter-attrs(\n"+
			 "  {\n"+
			 "    { EXCLUDE, *:* },\n"+
			 "    { INCLUDE, xml:* },\n"+
			 "    { INCLUDE, xmlns:* },\n"+
			 "    { INCLUDE, csso:* },\n"+
			 "    { INCLUDE, uci:* },\n"+
			 "    { INCLUDE, html:* },\n"+
			 "    { INCLUDE, cals:* },\n"+
			 "    { INCLUDE, xlink:* },\n"+
			 "    { EXCLUDE, uci:fullStyle },\n"+
			 "    { EXCLUDE, uci:diffStyle },\n"+
			 "    { EXCLUDE, uci:classStyle }\n"+
			 "  } );\n"+
			 "}\n"+
			 "\n"
			) );
		
		// The matching ignores case, so a stored value of Internal selects index 1. A value
		// matching none of the four branches leaves the combo's current selection unchanged.
		String X = module.getParameterString("StylesheetMode", "internal" );
		if (X.equalsIgnoreCase("none")) {
			StylesheetMode.setSelectedIndex( 0 );
		}
		else if (X.equalsIgnoreCase("internal")) {
			StylesheetMode.setSelectedIndex( 1 );
		}
		else if (X.equalsIgnoreCase("external")) {
			StylesheetMode.setSelectedIndex( 2 );
		}
		else if (X.equalsIgnoreCase("custom")) {
			StylesheetMode.setSelectedIndex( 3 );
		}

		// The PI text is loaded even when the mode is not custom, so it survives a round trip
		// while the field is hidden.
		StylesheetPI.setText( module.getParameterString("CustomStylesheetPI", "") );
		
		// Defaults to TableModel.HTML, which selects index 1. Values are compared against the
		// enum's toString result, the same form storeCurrentUIValues writes.
		X = module.getParameterString("TableModel", TableModel.HTML.toString() );
		if (X.equalsIgnoreCase(TableModel.NATIVE.toString())) {
			TableModelCombo.setSelectedIndex( 0 );
		} else if (X.equalsIgnoreCase(TableModel.HTML.toString())) {
			TableModelCombo.setSelectedIndex( 1 );
		} else if (X.equalsIgnoreCase(TableModel.CALS.toString())) {
			TableModelCombo.setSelectedIndex( 2 );
		}
		
		// The widget is ReferencedImagesHandling, but its parameter is named LinkedImagesHandling.
		// The default UPDATE selects index 4.
		X = module.getParameterString("LinkedImagesHandling", ImageHandling.UPDATE.toString());
		if (X.equalsIgnoreCase(ImageHandling.DISCARD.toString())) {
			ReferencedImagesHandling.setSelectedIndex( 0 );
		} else if (X.equalsIgnoreCase(ImageHandling.COPY.toString())) {
			ReferencedImagesHandling.setSelectedIndex( 1 );
		} else if (X.equalsIgnoreCase(ImageHandling.COPYREPLACE.toString())) {
			ReferencedImagesHandling.setSelectedIndex( 2 );
		} else if (X.equalsIgnoreCase(ImageHandling.KEEP.toString())) {
			ReferencedImagesHandling.setSelectedIndex( 3 );
		} else if (X.equalsIgnoreCase(ImageHandling.UPDATE.toString())) {
			ReferencedImagesHandling.setSelectedIndex( 4 );
		}

		// Defaults to COPY, which selects index 1. KEEP and UPDATE have no branch here, so a
		// stored value of either leaves the current selection in place.
		X = module.getParameterString("EmbeddedImagesHandling", ImageHandling.COPY.toString());
		if (X.equalsIgnoreCase(ImageHandling.DISCARD.toString())) {
			EmbeddedImagesHandling.setSelectedIndex( 0 );
		} else if (X.equalsIgnoreCase(ImageHandling.COPY.toString())) {
			EmbeddedImagesHandling.setSelectedIndex( 1 );
		} else if (X.equalsIgnoreCase(ImageHandling.COPYREPLACE.toString())) {
			EmbeddedImagesHandling.setSelectedIndex( 2 );
		} else if (X.equalsIgnoreCase(ImageHandling.INTERNAL.toString())) {
			EmbeddedImagesHandling.setSelectedIndex( 3 );
		}

		// Sets the visibility of the PI field from the loaded mode without relying on the combo's
		// action event.
		updateItemStates();
	}

	/**
	 * Writes every widget back to the module under the keys that readCurrentUIValues reads. Each
	 * switch turns a combo index into the string that readCurrentUIValues maps back to the same
	 * index.
	 */
	public void storeCurrentUIValues() {
		module.setParameter("UnicodeTranslationMap", UnicodeTranslationMap.getText());
		module.setParameter("CSSPropertyUnitMap", CSSPropertyUnit.getText());
		module.setParameter("OutputResolution", OutputResolution.getText());
		module.setParameter("OutputEncoding", OutputEncoding.getText());
		module.setParameter("DestinationFile", DestinationFile.getText());
		module.setParameter("ImageDestinationFolder", ImageDestinationFolder.getText());
		module.setParameter("HTMLNamespace", HTMLNamespace.getText());
		module.setParameter("CALSNamespace", CALSNamespace.getText());
		// Check box states are stored as Boolean objects; readCurrentUIValues reads them back with
		// getParameterBoolean.
		module.setParameter("IncludeGeneratorInfo", new Boolean(IncludeGeneratorInfo.isSelected()));

		module.setParameter("MarkTextNodes", new Boolean(MarkTextNodes.isSelected()));
		module.setParameter("SerializeNodeId", new Boolean(SerializeNodeID.isSelected()));
		
		module.setParameter("PrettyPrint", new Boolean(PrettyPrint.isSelected()));

		module.setParameter("SerializationFilter", AttributeFilterCode.getText());
		// Index 0, and any other index such as -1 when nothing is selected, stores none. On
		// reading, a missing parameter defaults to internal instead.
		switch (StylesheetMode.getSelectedIndex()) {
			case 1: 
				module.setParameter("StylesheetMode", "internal");
				break;
			case 2: 
				module.setParameter("StylesheetMode", "external");
				break;
			case 3: 
				module.setParameter("StylesheetMode", "custom");
				break;
			case 0:
			default: 
				module.setParameter("StylesheetMode", "none");
				break;
		}
		// Stored whatever the mode, so switching away from custom and back keeps the PI text.
		module.setParameter("CustomStylesheetPI", StylesheetPI.getText());
		switch (TableModelCombo.getSelectedIndex()) {
			case 0:
				// Stores the enum's toString form, which readCurrentUIValues matches ignoring
				// case.
				module.setParameter("TableModel", new String( TableModel.NATIVE.toString() ));
				break;
			case 2:
				module.setParameter("TableModel", new String( TableModel.CALS.toString() ));
				break;
			case 1:
			// Index 1 and any unmatched index, including -1, fall back to HTML, the same value
			// that readCurrentUIValues uses as its default.
			default: 
				module.setParameter("TableModel", new String( TableModel.HTML.toString() ));
				break;
		}
		switch (ReferencedImagesHandling.getSelectedIndex()) {
			case 0:
				module.setParameter("LinkedImagesHandling", ImageHandling.DISCARD.toString());
				break;
			case 1:
				module.setParameter("LinkedImagesHandling", ImageHandling.COPY.toString());
				break;
			case 2:
				module.setParameter("LinkedImagesHandling", ImageHandling.COPYREPLACE.toString());
				break;
			case 3:
				module.setParameter("LinkedImagesHandling", ImageHandling.KEEP.toString());
				break;
			case 4:
			// Index 4 and any unmatched index store UPDATE, matching the read default for
			// LinkedImagesHandling.
			default: 
				module.setParameter("LinkedImagesHandling", ImageHandling.UPDATE.toString());
				break;
		}
		switch (EmbeddedImagesHandling.getSelectedIndex()) {
			case 0:
				module.setParameter("EmbeddedImagesHandling", ImageHandling.DISCARD.toString());
				break;
			case 1:
				module.setParameter("EmbeddedImagesHandling", ImageHandling.COPY.toString());
				break;
			case 2:
				module.setParameter("EmbeddedImagesHandling", ImageHandling.COPYREPLACE.toString());
				break;
			case 3:
				module.setParameter("EmbeddedImagesHandling", ImageHandling.INTERNAL.toString());
				break;
			// There is no case 4 for embedded images; any index outside 0 to 3 stores COPY, the
			// read default.
			default: 
				module.setParameter("EmbeddedImagesHandling", ImageHandling.COPY.toString());
				break;
		}
	}

    /**
     * All widget fields are assigned in initComponents, which the constructor calls, so none of
     * them is null once construction finishes.
     */
    private JPanel Advanced;
    private JPanel AttributeFilter;
    /**
     * Declared as JTextArea but holds the UPLTextArea built in initComponents; the filter rules
     * are read and written through the text area methods.
     */
    private JTextArea AttributeFilterCode;
    private JTextField CALSNamespace;
    private JLabel CALSNamespaceLabel;
    /**
     * Holds the CSS property unit map stored under CSSPropertyUnitMap. SetPUMDefault prepends to
     * it and ChoosePUM appends to it.
     */
    private JTextPane CSSPropertyUnit;
    private JButton ChooseDestFile;
    private JButton ChooseImageDestinationFolder;
    /**
     * Its handler appends an include block to CSSPropertyUnit, not to the Unicode translation map.
     */
    private JButton ChoosePUM;
    private JButton ChooseUTM;
    private JLabel DPILabel;
    private JLabel DestFolderLabel;
    private JTextField DestinationFile;
    private JLabel DestinationFileLabel;
    /**
     * Holds four items after construction, indexed as in the constructor.
     */
    private JComboBox EmbeddedImagesHandling;
    private JLabel EmbeddedModeLabel;
    private JLabel FileEncodingLabel;
    private JPanel General;
    private JTextField HTMLNamespace;
    private JLabel HTMLNamespaceLabel;
    private JTextField ImageDestinationFolder;
    private JPanel Images;
    private JCheckBox IncludeGeneratorInfo;
    private JButton InsertFilterDefaults;
    private JCheckBox MarkTextNodes;
    private JLabel OptionsLabel;
    private JTextField OutputEncoding;
    private JTextField OutputResolution;
    private JLabel OutputResolutionLabel;
    private JPanel PUMButtons;
    private JCheckBox PrettyPrint;
    /**
     * Holds five items after construction and is stored under the parameter LinkedImagesHandling.
     */
    private JComboBox ReferencedImagesHandling;
    private JLabel ReferencedModeLabel;
    private JPanel ResolutionPanel;
    private JCheckBox SerializeNodeID;
    private JButton SetPUMDefault;
    private JButton SetUTMDefault;
    private JLabel StyleInfoLabel;
    private JPanel StyleInfoPanel;
    /**
     * Selection index 3 is the only one that makes StylesheetPI visible.
     */
    private JComboBox StylesheetMode;
    /**
     * Hidden by updateItemStates unless the stylesheet mode index is 3.
     */
    private JTextField StylesheetPI;
    private JTabbedPane TabbedPanel;
    private JComboBox TableModelCombo;
    private JLabel TableModelLabel;
    private JPanel UTMButtons;
    /**
     * Holds the map stored under UnicodeTranslationMap. SetUTMDefault prepends to it and ChooseUTM
     * appends to it.
     */
    private JTextPane UnicodeTranslationMap;
    private JLabel unicodeTranslationMapLabel;

    private JLabel cssPropertyUnitLabel;
    private JLabel attributeFilterLabel;
    private JScrollPane unicodeTranslationMapScrollPane;
    private JScrollPane cssPropertyUnitScrollPane;
    private JScrollPane attributeFilterScrollPane;
	
	/**
	 * Shows the PI field only at index 3. Indices 0 to 2, and -1 when nothing is selected, hide
	 * it. It is called on every stylesheet combo action and at the end of readCurrentUIValues.
	 */
	private void updateItemStates() {
		switch (StylesheetMode.getSelectedIndex()) {
			case 3: 
				StylesheetPI.setVisible( true );
				// Repaints the panel after the visibility change so that the area the field frees
				// or takes is redrawn.
				repaint();
				break;
			case 0:
			default: 
				StylesheetPI.setVisible( false );
				repaint();
		}
	}

}
