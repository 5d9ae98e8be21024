/*
 * Provides the Swing tab panel that edits an output module's parameters: destination, resolution,
 * encoding, serialization flags, image handling, an attribute filter and two text maps. The
 * constructor builds the widgets and fixes the image combo items, but it does not read any
 * parameters. A caller invokes loadSettings to copy the module's parameters, or their defaults,
 * into the widgets, and saveSettings to write the widget state back as strings and Booleans. Each
 * combo is stored as a keyword and mapped to a fixed item index in both directions, so item order
 * and the switch cases must change together. Button handlers only open file pickers or insert text
 * into the fields, and the stylesheet combo shows or hides the custom PI field.
 */
package de.lanrovia.upcast.modules.editor;

import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.gui.editor.UplEditor;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.process.grouping.AbstractSaxGenerator;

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

import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Panel with four tabs (General, Images, Filter, Maps). It is not opaque, so the parent's
 * background shows through it.
 */
public class OutputOptionsPanel extends JPanel {
	/**
	 * Owner frame passed to every DiskFile picker that this panel opens.
	 */
	Frame parentFrame;
	/**
	 * Source and sink of all parameters, and the provider of application preferences and the
	 * pipeline. It is assigned before initComponents runs, because the filter editor is built from
	 * its preferences.
	 */
	Module module;
  private JPanel mapsPanel;
  private JPanel filterPanel;
  private JTextArea attributeFilterArea;
  private JTextPane cssUnitMapArea;
  private JButton destinationFileButton;
  private JButton imageFolderButton;
  private JButton cssAddFileButton;
  private JButton unicodeAddFileButton;
  private JLabel imageFolderLabel;
  private JTextField destinationFileField;
  /**
   * Item indices 0 to 3 map to discard, copy, copyreplace and internal in loadSettings and
   * saveSettings.
   */
  private JComboBox embeddedImagesCombo;
  private JLabel embeddedImagesLabel;
  private JPanel generalPanel;
  private JTextField imageFolderField;
  private JPanel imagesPanel;
  private JCheckBox includeGeneratorInfoBox;
  private JButton insertFilterDefaultsButton;
  private JCheckBox markTextNodesBox;
  private JTextField outputEncodingField;
  private JTextField resolutionField;
  private JPanel cssButtonPanel;
  private JCheckBox prettyPrintBox;
  /**
   * Item indices 0 to 4 map to discard, copy, copyreplace, keep and update in loadSettings and
   * saveSettings.
   */
  private JComboBox linkedImagesCombo;
  private JLabel referencedImagesLabel;
  private JButton cssDefaultsButton;
  private JButton unicodeDefaultsButton;
  /**
   * Item indices 0 to 3 map to the StylesheetMode values none, internal, external and custom.
   * Index 3 is the only one that shows customStylesheetField.
   */
  private JComboBox stylesheetCombo;
  private JTextField customStylesheetField;
  private JTabbedPane tabs;
  /**
   * Item indices 0 to 2 map to the TableModel enum's NATIVE, HTML and CALS strings.
   */
  private JComboBox tableModelCombo;
  private JPanel unicodeButtonPanel;
  private JTextPane unicodeMapArea;
  private JLabel destinationFileLabel;
  private JLabel stylesheetLabel;
  private JLabel resolutionLabel;
  private JLabel dpiLabel;
  private JLabel encodingLabel;
  private JLabel optionsLabel;
  private JLabel tableModelLabel;
  private JLabel unicodeMapLabel;
  private JLabel cssUnitMapLabel;
  private JLabel attributeFilterLabel;
  private JScrollPane unicodeMapScroll;
  private JScrollPane cssUnitMapScroll;
  private JScrollPane attributeFilterScroll;

	/**
	 * Builds the widgets and then replaces the items of both image combos with their final lists.
	 * Widget values stay at their initial text until loadSettings is called.
	 */
	public OutputOptionsPanel(Frame parentFrame, Module module) {
		this.parentFrame = parentFrame;
		this.module = module;
		
		// Must run after this.module is set, because it calls module.getApplicationPreferences()
		// to build the filter editor.
		initComponents();
    
    // Discards the four items that initComponents put into this combo's model. The order of the
    // four addItem calls must match the index switches in loadSettings and saveSettings.
    embeddedImagesCombo.removeAllItems();
    embeddedImagesCombo.addItem("remove image from Destination File");
    embeddedImagesCombo.addItem("copy to Image Destination Folder (new file)");
    embeddedImagesCombo.addItem("copy to Image Destination Folder (replacing)");
    embeddedImagesCombo.addItem("internal tree format (don't copy)");
    // The five items here must stay in this order to match the index switches. For example, "keep"
    // loads as index 3, and index 3 saves back as "keep".
    linkedImagesCombo.removeAllItems();
    linkedImagesCombo.addItem("remove image from Destination File");
    linkedImagesCombo.addItem("copy original to Image Destination Folder (new file), update link");
    linkedImagesCombo.addItem("copy original to Image Destination Folder (replacing), update link");
    linkedImagesCombo.addItem("keep verbatim link to original");
    linkedImagesCombo.addItem("update link for Destination File location");
	}

	/**
	 * Creates every widget, lays out the four tab pages and wires each button and the stylesheet
	 * combo to its handler. It then adds the tabbed pane as this panel's only child.
	 */
	private void initComponents() {

    tabs = new JTabbedPane();
    generalPanel = new JPanel();
    destinationFileLabel = new JLabel();
    destinationFileField = new JTextField();
    destinationFileButton = new JButton();
    resolutionLabel = new JLabel();
    resolutionField = new JTextField();
    dpiLabel = new JLabel();
    encodingLabel = new JLabel();
    outputEncodingField = new JTextField();
    optionsLabel = new JLabel();
    tableModelLabel = new JLabel();
    tableModelCombo = new JComboBox<>();
    stylesheetLabel = new JLabel();
    stylesheetCombo = new JComboBox<>();
    customStylesheetField = new JTextField();
    markTextNodesBox = new JCheckBox();
    prettyPrintBox = new JCheckBox();
    includeGeneratorInfoBox = new JCheckBox();
    imagesPanel = new JPanel();
    imageFolderField = new JTextField();
    imageFolderButton = new JButton();
    imageFolderLabel = new JLabel();
    linkedImagesCombo = new JComboBox<>();
    referencedImagesLabel = new JLabel();
    embeddedImagesLabel = new JLabel();
    embeddedImagesCombo = new JComboBox<>();
    filterPanel = new JPanel();
    attributeFilterLabel = new JLabel();
    // The filter editor lives in an RTextScrollPane. The field is typed as JTextArea, so UplEditor
    // is used here only through JTextArea methods such as setText, setRows and setFont.
    attributeFilterScroll = new RTextScrollPane();
    attributeFilterArea = new UplEditor(module.getApplicationPreferences());
    insertFilterDefaultsButton = new JButton();
    mapsPanel = new JPanel();
    unicodeMapScroll = new JScrollPane();
    unicodeMapArea = new JTextPane();
    unicodeMapLabel = new JLabel();
    cssUnitMapLabel = new JLabel();
    cssUnitMapScroll = new JScrollPane();
    cssUnitMapArea = new JTextPane();
    unicodeButtonPanel = new JPanel();
    unicodeDefaultsButton = new JButton();
    unicodeAddFileButton = new JButton();
    cssButtonPanel = new JPanel();
    cssDefaultsButton = new JButton();
    cssAddFileButton = new JButton();

    // Not opaque, and using GridBagLayout, so the single tabbed pane added at the end can be
    // stretched to fill the panel.
    setOpaque(false);
    setLayout(new GridBagLayout());

    generalPanel.setOpaque(false);
    destinationFileLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    destinationFileLabel.setText("Destination File:");
    destinationFileLabel.setHorizontalTextPosition(SwingConstants.RIGHT);

    // This text is overwritten by loadSettings with the DestinationFile parameter, or with an
    // empty string when that parameter is absent.
    destinationFileField.setText("jTextField1");

    destinationFileButton.setText("Choose\u2026");
    // Opens a save picker; the Alt key state of this event decides the relative-path flag used for
    // the result.
    destinationFileButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        chooseDestinationFile(event);
      }
    });

    resolutionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    resolutionLabel.setText("Output Resolution:");
    resolutionLabel.setHorizontalTextPosition(SwingConstants.RIGHT);

    resolutionField.setText("jTextField1");

    dpiLabel.setText("dpi");

    encodingLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    encodingLabel.setText("Output file encoding:");
    encodingLabel.setHorizontalTextPosition(SwingConstants.RIGHT);

    outputEncodingField.setText("jTextField1");

    optionsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    optionsLabel.setText("Options:");
    optionsLabel.setHorizontalTextPosition(SwingConstants.RIGHT);

    tableModelLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    tableModelLabel.setText("Table model:");
    tableModelLabel.setHorizontalTextPosition(SwingConstants.RIGHT);

    // The order here fixes the indices that loadSettings selects and saveSettings reads back: 0
    // NATIVE, 1 HTML, 2 CALS.
    tableModelCombo.setModel(new DefaultComboBoxModel<>(new String[] { "native (upCast)", "HTML 4", "OASIS-EM (CALS)" }));

    stylesheetLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    stylesheetLabel.setText("Style information:");
    stylesheetLabel.setHorizontalTextPosition(SwingConstants.RIGHT);

    // Index 3 is the only choice that makes customStylesheetField visible. saveSettings writes
    // "none" for index 0 and for any unexpected index.
    stylesheetCombo.setModel(new DefaultComboBoxModel<>(new String[] { "none", "internal (<style> element)", "external (default file)", "custom stylesheet PI:" }));
    // Any selection change, including the setSelectedIndex calls in loadSettings, goes through
    // here to update the visibility of the custom PI field.
    stylesheetCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        onStylesheetModeChanged(event);
      }
    });

    customStylesheetField.setText("jTextField1");

    // Zero margins and no content fill, so the three checkboxes stack tightly in the options
    // column over the non-opaque panel.
    markTextNodesBox.setText("Mark individual text() nodes using '[#[...]' (for debugging only) ");
    markTextNodesBox.setContentAreaFilled(false);
    markTextNodesBox.setMargin(new Insets(0, 0, 0, 0));

    prettyPrintBox.setText("Pretty-print output");
    prettyPrintBox.setContentAreaFilled(false);
    prettyPrintBox.setMargin(new Insets(0, 0, 0, 0));

    includeGeneratorInfoBox.setText("Include generator info as comment");
    includeGeneratorInfoBox.setContentAreaFilled(false);
    includeGeneratorInfoBox.setMargin(new Insets(0, 0, 0, 0));

    // Uses the swing-layout GroupLayout: one column of labels and one column of controls, with six
    // rows.
    org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(generalPanel);
    generalPanel.setLayout(layout);
    // Horizontally, a labels column and a controls column separated by a related gap. The
    // destination field and the custom stylesheet field can grow without limit (Short.MAX_VALUE).
    // The encoding field (123), the resolution field (59), the stylesheet combo (228) and the
    // table model combo (302) stay at their preferred widths.
    layout.setHorizontalGroup(
      layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(layout.createSequentialGroup()
        .addContainerGap()
        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
          .add(destinationFileLabel)
          .add(resolutionLabel)
          .add(encodingLabel)
          .add(tableModelLabel)
          .add(stylesheetLabel)
          .add(optionsLabel))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
          .add(includeGeneratorInfoBox)
          .add(prettyPrintBox)
          .add(markTextNodesBox)
          .add(outputEncodingField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 123, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(layout.createSequentialGroup()
            .add(resolutionField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 59, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(dpiLabel))
          .add(layout.createSequentialGroup()
            .add(destinationFileField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 520, Short.MAX_VALUE)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(destinationFileButton))
          .add(layout.createSequentialGroup()
            .add(stylesheetCombo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 228, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(customStylesheetField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE))
          .add(tableModelCombo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 302, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        .addContainerGap())
    );
    // Vertically, the rows are destination, resolution, encoding, options, table model and
    // stylesheet, each aligned on its text baseline. The options label is top-aligned with the
    // three checkboxes stacked beside it. The final container gap (112 up to Short.MAX_VALUE)
    // absorbs extra height at the bottom.
    layout.setVerticalGroup(
      layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(layout.createSequentialGroup()
        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(destinationFileField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(destinationFileButton)
          .add(destinationFileLabel))
        .add(23, 23, 23)
        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(resolutionLabel)
          .add(resolutionField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(dpiLabel))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(encodingLabel)
          .add(outputEncodingField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        .add(18, 18, 18)
        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
          .add(optionsLabel)
          .add(layout.createSequentialGroup()
            .add(includeGeneratorInfoBox)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(markTextNodesBox)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(prettyPrintBox)))
        .add(16, 16, 16)
        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(tableModelCombo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(tableModelLabel))
        .add(17, 17, 17)
        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(stylesheetCombo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(customStylesheetField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(stylesheetLabel))
        .addContainerGap(112, Short.MAX_VALUE))
    );
    // The tabs are added in the order General, Images, Filter, Maps, which gives them indices 0 to
    // 3.
    tabs.addTab("General", generalPanel);

    imagesPanel.setOpaque(false);
    // A grid of three rows (embedded images, referenced images, destination folder) and three
    // columns (label, control, Choose button).
    imagesPanel.setLayout(new GridBagLayout());

    imageFolderField.setText("jTextField1");
    // The folder field at column 1, row 2 takes all extra width (weightx 1.0), and is pinned to
    // the top of its row by FIRST_LINE_START.
    GridBagConstraints gridBagConstraints9;
    gridBagConstraints9 = new GridBagConstraints();
    gridBagConstraints9.gridx = 1;
    gridBagConstraints9.gridy = 2;
    gridBagConstraints9.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints9.anchor = GridBagConstraints.FIRST_LINE_START;
    gridBagConstraints9.weightx = 1.0;
    gridBagConstraints9.insets = new Insets(20, 0, 8, 0);
    imagesPanel.add(imageFolderField, gridBagConstraints9);

    imageFolderButton.setText("Choose\u2026");
    imageFolderButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        chooseImageFolder(event);
      }
    });
    // The button sits at column 2 on the same row as the field. Its 12-pixel top inset is smaller
    // than the field's 20, which lines the two up.
    GridBagConstraints gridBagConstraints8;
    gridBagConstraints8 = new GridBagConstraints();
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 2;
    gridBagConstraints8.anchor = GridBagConstraints.FIRST_LINE_START;
    gridBagConstraints8.insets = new Insets(12, 10, 0, 20);
    imagesPanel.add(imageFolderButton, gridBagConstraints8);

    imageFolderLabel.setText("Image Destination Folder:");
    imageFolderLabel.setVerticalAlignment(SwingConstants.TOP);
    // weighty 1.0 gives this row all of the extra height. Together with the top anchors, this
    // keeps rows 0 and 1 packed at the top of the tab.
    GridBagConstraints gridBagConstraints7;
    gridBagConstraints7 = new GridBagConstraints();
    gridBagConstraints7.gridx = 0;
    gridBagConstraints7.gridy = 2;
    gridBagConstraints7.fill = GridBagConstraints.VERTICAL;
    gridBagConstraints7.anchor = GridBagConstraints.LINE_END;
    gridBagConstraints7.weighty = 1.0;
    gridBagConstraints7.insets = new Insets(22, 20, 8, 20);
    imagesPanel.add(imageFolderLabel, gridBagConstraints7);

    // The minimum and preferred sizes are fixed at 380x27, so the combo neither collapses nor
    // resizes to its longest item text. gridwidth REMAINDER lets it span the control and button
    // columns.
    linkedImagesCombo.setMinimumSize(new Dimension(380, 27));
    linkedImagesCombo.setPreferredSize(new Dimension(380, 27));
    GridBagConstraints gridBagConstraints6;
    gridBagConstraints6 = new GridBagConstraints();
    gridBagConstraints6.gridx = 1;
    gridBagConstraints6.gridy = 1;
    gridBagConstraints6.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints6.anchor = GridBagConstraints.LINE_START;
    imagesPanel.add(linkedImagesCombo, gridBagConstraints6);

    referencedImagesLabel.setText("Referenced images:");
    GridBagConstraints gridBagConstraints5;
    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 0;
    gridBagConstraints5.gridy = 1;
    gridBagConstraints5.anchor = GridBagConstraints.LINE_END;
    gridBagConstraints5.insets = new Insets(0, 20, 8, 20);
    imagesPanel.add(referencedImagesLabel, gridBagConstraints5);

    embeddedImagesLabel.setText("Embedded images:");
    GridBagConstraints gridBagConstraints4;
    gridBagConstraints4 = new GridBagConstraints();
    gridBagConstraints4.gridx = 0;
    gridBagConstraints4.gridy = 0;
    gridBagConstraints4.anchor = GridBagConstraints.LINE_END;
    gridBagConstraints4.insets = new Insets(0, 20, 8, 20);
    imagesPanel.add(embeddedImagesLabel, gridBagConstraints4);

    // This four-item model is replaced by the constructor's removeAllItems and addItem calls, so
    // the final items come from there.
    embeddedImagesCombo.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
    embeddedImagesCombo.setMinimumSize(new Dimension(380, 27));
    embeddedImagesCombo.setPreferredSize(new Dimension(380, 27));
    GridBagConstraints gridBagConstraints3;
    gridBagConstraints3 = new GridBagConstraints();
    gridBagConstraints3.gridx = 1;
    gridBagConstraints3.gridy = 0;
    gridBagConstraints3.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints3.anchor = GridBagConstraints.LINE_START;
    imagesPanel.add(embeddedImagesCombo, gridBagConstraints3);

    tabs.addTab("Images", imagesPanel);

    filterPanel.setOpaque(false);
    // Label at column 0; the editor at column 1, row 0 takes all the extra space; the defaults
    // button sits under the editor at its right edge.
    filterPanel.setLayout(new GridBagLayout());

    attributeFilterLabel.setText("Attribute Filter:");
    // No gridx or gridy is set here. As the first component added with relative placement, the
    // label lands in cell 0,0.
    GridBagConstraints gridBagConstraints1;
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.anchor = GridBagConstraints.FIRST_LINE_START;
    gridBagConstraints1.insets = new Insets(0, 10, 0, 0);
    filterPanel.add(attributeFilterLabel, gridBagConstraints1);

    // The 20 columns and 5 rows only set the preferred size; the scroll pane's BOTH fill and
    // weights of 1.0 decide the actual size.
    attributeFilterArea.setColumns(20);
    attributeFilterArea.setFont(new Font("Monospaced", 0, 13));
    attributeFilterArea.setRows(5);
    attributeFilterScroll.setViewportView(attributeFilterArea);
    GridBagConstraints gridBagConstraints2;
    gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 1;
    gridBagConstraints2.gridy = 0;
    gridBagConstraints2.fill = GridBagConstraints.BOTH;
    gridBagConstraints2.weightx = 1.0;
    gridBagConstraints2.weighty = 1.0;
    gridBagConstraints2.insets = new Insets(0, 8, 10, 10);
    filterPanel.add(attributeFilterScroll, gridBagConstraints2);

    insertFilterDefaultsButton.setText("Insert defaults");
    insertFilterDefaultsButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        insertFilterDefaults(event);
      }
    });
    // FIRST_LINE_END puts the button at the top right of row 1, directly under the editor's right
    // edge.
    GridBagConstraints gridBagConstraints10;
    gridBagConstraints10 = new GridBagConstraints();
    gridBagConstraints10.gridx = 1;
    gridBagConstraints10.gridy = 1;
    gridBagConstraints10.anchor = GridBagConstraints.FIRST_LINE_END;
    gridBagConstraints10.insets = new Insets(0, 0, 8, 10);
    filterPanel.add(insertFilterDefaultsButton, gridBagConstraints10);

    tabs.addTab("Filter", filterPanel);

    mapsPanel.setOpaque(false);
    // Unicode map in rows 0 and 1 and CSS unit map in rows 2 and 3, with each map's buttons in the
    // row below its editor.
    mapsPanel.setLayout(new GridBagLayout());

    unicodeMapScroll.setViewportView(unicodeMapArea);
    GridBagConstraints gridBagConstraints11;
    gridBagConstraints11 = new GridBagConstraints();
    gridBagConstraints11.gridx = 1;
    gridBagConstraints11.gridy = 0;
    gridBagConstraints11.fill = GridBagConstraints.BOTH;
    gridBagConstraints11.weightx = 1.0;
    // Both map editors use weighty 0.5, so any extra height is split evenly between them.
    gridBagConstraints11.weighty = 0.5;
    gridBagConstraints11.insets = new Insets(0, 0, 0, 20);
    mapsPanel.add(unicodeMapScroll, gridBagConstraints11);

    unicodeMapLabel.setText("Unicode translation map:");
    // gridheight 2 lets the label span the editor row and the button row, anchored at the top
    // right next to the editor.
    GridBagConstraints gridBagConstraints12;
    gridBagConstraints12 = new GridBagConstraints();
    gridBagConstraints12.gridx = 0;
    gridBagConstraints12.gridy = 0;
    gridBagConstraints12.gridheight = 2;
    gridBagConstraints12.anchor = GridBagConstraints.NORTHEAST;
    gridBagConstraints12.insets = new Insets(0, 20, 0, 10);
    mapsPanel.add(unicodeMapLabel, gridBagConstraints12);

    cssUnitMapLabel.setText("CSS property unit map:");
    GridBagConstraints gridBagConstraints13;
    gridBagConstraints13 = new GridBagConstraints();
    gridBagConstraints13.gridx = 0;
    gridBagConstraints13.gridy = 2;
    gridBagConstraints13.anchor = GridBagConstraints.NORTHEAST;
    gridBagConstraints13.insets = new Insets(20, 20, 0, 10);
    mapsPanel.add(cssUnitMapLabel, gridBagConstraints13);

    cssUnitMapScroll.setViewportView(cssUnitMapArea);
    GridBagConstraints gridBagConstraints14;
    gridBagConstraints14 = new GridBagConstraints();
    gridBagConstraints14.gridx = 1;
    gridBagConstraints14.gridy = 2;
    gridBagConstraints14.fill = GridBagConstraints.BOTH;
    gridBagConstraints14.weightx = 1.0;
    gridBagConstraints14.weighty = 0.5;
    gridBagConstraints14.insets = new Insets(20, 0, 0, 20);
    mapsPanel.add(cssUnitMapScroll, gridBagConstraints14);

    // The button panels keep their default FlowLayout and are not opaque, so each pair of buttons
    // sits on the tab's background.
    unicodeButtonPanel.setOpaque(false);
    unicodeDefaultsButton.setText("Insert module defaults");
    unicodeDefaultsButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        prependUnicodeMapInclude(event);
      }
    });
    unicodeButtonPanel.add(unicodeDefaultsButton);

    unicodeAddFileButton.setText("Add file\u2026");
    unicodeAddFileButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        addUnicodeMapFile(event);
      }
    });
    unicodeButtonPanel.add(unicodeAddFileButton);

    GridBagConstraints gridBagConstraints15;
    gridBagConstraints15 = new GridBagConstraints();
    gridBagConstraints15.gridx = 1;
    gridBagConstraints15.gridy = 1;
    gridBagConstraints15.anchor = GridBagConstraints.EAST;
    gridBagConstraints15.insets = new Insets(0, 0, 0, 20);
    // EAST aligns the button pair under the right edge of the unicode editor; the right inset of
    // 20 matches the editor's own inset.
    mapsPanel.add(unicodeButtonPanel, gridBagConstraints15);

    cssButtonPanel.setOpaque(false);
    cssDefaultsButton.setText("Insert module defaults");
    cssDefaultsButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        prependCssUnitMapInclude(event);
      }
    });
    cssButtonPanel.add(cssDefaultsButton);

    cssAddFileButton.setText("Add file\u2026");
    cssAddFileButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        addCssMapFile(event);
      }
    });
    cssButtonPanel.add(cssAddFileButton);

    GridBagConstraints gridBagConstraints16;
    gridBagConstraints16 = new GridBagConstraints();
    gridBagConstraints16.gridx = 1;
    gridBagConstraints16.gridy = 3;
    gridBagConstraints16.anchor = GridBagConstraints.EAST;
    gridBagConstraints16.insets = new Insets(0, 0, 0, 20);
    mapsPanel.add(cssButtonPanel, gridBagConstraints16);

    tabs.addTab("Maps", mapsPanel);

    // The tabbed pane is the only component of this panel. BOTH fill with weights of 1.0 makes it
    // take all of the space.
    GridBagConstraints gridBagConstraints17;
    gridBagConstraints17 = new GridBagConstraints();
    gridBagConstraints17.gridx = 0;
    gridBagConstraints17.gridy = 0;
    gridBagConstraints17.fill = GridBagConstraints.BOTH;
    gridBagConstraints17.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints17.weightx = 1.0;
    gridBagConstraints17.weighty = 1.0;
    add(tabs, gridBagConstraints17);

  }


  /**
   * Puts the built-in CSS unit map include line before the current text and keeps everything after
   * it. This is the same line loadSettings uses as the CSSPropertyUnitMap default. Each click adds
   * another copy of the line; nothing checks whether it is already present.
   */
  private void prependCssUnitMapInclude(ActionEvent evt) {
    cssUnitMapArea.setText("${include(encoding:\"UTF-8\"):jar:!/de/lanrovia/upcast/resources/config/cssunits.map}\n" + cssUnitMapArea.getText());
  }


  /**
   * Same as the CSS variant, but for the xml.map include line, which matches the
   * UnicodeTranslationMap default in loadSettings.
   */
  private void prependUnicodeMapInclude(ActionEvent evt) {
    unicodeMapArea.setText("${include(encoding:\"UTF-8\"):jar:!/de/lanrovia/upcast/resources/config/xml.map}\n" + unicodeMapArea.getText());
  }


  /**
   * Lets the user pick a folder and writes its pipeline-relative form into imageFolderField. A
   * cancelled picker leaves the field unchanged.
   */
  private void chooseImageFolder(ActionEvent evt) {
    // "destfolder" is the same key that chooseDestinationFile passes. Both pickers get it along
    // with the module's application preferences.
    DiskFile newfile = DiskFile.PickFolder(parentFrame, "Choose Images Destination Folder", "destfolder", null, module.getApplicationPreferences());
    if(newfile != null)  // dialog was not cancelled
    {
      // The second argument to toParamRelativePath is true unless Alt was held when the button fired.
      imageFolderField.setText(module.getPipeline().toParamRelativePath(newfile.toURLString(), (evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true));
    }
  }


  /**
   * Listener for stylesheetCombo; it only delegates, so the visibility rule lives in one method
   * shared with loadSettings.
   */
  private void onStylesheetModeChanged(ActionEvent evt) {
    updateCustomStylesheetVisibility();
  }


  /**
   * Picks a file and appends an include block for it to the CSS unit map text. The block is marked
   * with START and END comment lines that name the file. A cancelled picker changes nothing.
   */
  private void addCssMapFile(ActionEvent evt) {
    DiskFile newfile = DiskFile.PickFileOpen(parentFrame, "Choose Unicode Translation Map to include", "ucmapfiles", null, module.getApplicationPreferences());
    if(newfile != null)
    {
      // trim() removes leading and trailing whitespace, including line breaks. For example,
      // "a.map\n\n" becomes "a.map".
      String oldtext = cssUnitMapArea.getText().trim();
      // Because trim already removed any trailing line break, the endsWith checks cannot match,
      // and one "\n" is added whenever the text is not empty. Empty text stays "", so the block
      // starts at the top with no blank line.
      if(!oldtext.endsWith("\n") && !oldtext.endsWith("\r\n") && !oldtext.endsWith("\r") && oldtext.trim().length() != 0) oldtext = oldtext + "\n";
      // Holding Alt when clicking passes false as the second argument, which is the same rule as
      // the folder and destination pickers.
      String rel_newfileurl = module.getPipeline().toParamRelativePath(newfile.toURLString(), (evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true);
      // Rewrites the two pipeline prefixes to a plain file: URL. For example,
      // "${pipeline:PipelineBase}/maps/x.map" becomes "file:maps/x.map". Any other form is kept as
      // it is.
      if(rel_newfileurl.startsWith("${pipeline:PipelineBase}/")) rel_newfileurl = "file:" + rel_newfileurl.substring("${pipeline:PipelineBase}/".length());
      else if(rel_newfileurl.startsWith("${pipeline:ParamBase}/")) rel_newfileurl = "file:" + rel_newfileurl.substring("${pipeline:ParamBase}/".length());
      // The whole text is rebuilt from the trimmed old text, so whitespace that trim removed from
      // the start of the text is lost. Three lines are appended, each ending in "\n".
      cssUnitMapArea.setText(oldtext +
        "### >>> START: included file " + rel_newfileurl + " ###\n" +
        "${include:" + rel_newfileurl + "}\n" +
        "### <<< END: " + rel_newfileurl + " ###\n");
    }
  }


  /**
   * Works like addCssMapFile but on the Unicode map text. Any change to the block format should be
   * made in both methods.
   */
  private void addUnicodeMapFile(ActionEvent evt) {
    DiskFile newfile = DiskFile.PickFileOpen(parentFrame, "Choose Unicode Translation Map to include", "ucmapfiles", null, module.getApplicationPreferences());
    if(newfile != null)
    {
      // trim removes trailing line breaks, so the check below adds "\n" only when the text is
      // non-empty. For example, "x\r\n" becomes "x", then "x\n".
      String oldtext = unicodeMapArea.getText().trim();
      if(!oldtext.endsWith("\n") && !oldtext.endsWith("\r\n") && !oldtext.endsWith("\r") && oldtext.trim().length() != 0) oldtext = oldtext + "\n";
      // The second argument is false only when Alt was held during the click.
      String rel_newfileurl = module.getPipeline().toParamRelativePath(newfile.toURLString(), (evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true);
      // Only the PipelineBase and ParamBase prefixes are converted to "file:" plus the remainder.
      // The first matching prefix wins.
      if(rel_newfileurl.startsWith("${pipeline:PipelineBase}/")) rel_newfileurl = "file:" + rel_newfileurl.substring("${pipeline:PipelineBase}/".length());
      else if(rel_newfileurl.startsWith("${pipeline:ParamBase}/")) rel_newfileurl = "file:" + rel_newfileurl.substring("${pipeline:ParamBase}/".length());
      // Appends the START marker, the ${include:...} line and the END marker after the existing
      // text.
      unicodeMapArea.setText(oldtext +
        "### >>> START: included file " + rel_newfileurl + " ###\n" +
        "${include:" + rel_newfileurl + "}\n" +
        "### <<< END: " + rel_newfileurl + " ###\n");
    }
  }


  /**
   * Uses a save picker, which allows a name that does not exist yet. A null result means the
   * picker was cancelled. The Alt-key rule for toParamRelativePath is the same as for the image folder.
   */
  private void chooseDestinationFile(ActionEvent evt) {
    // "destfolder" is the same key that chooseImageFolder passes.
    DiskFile newfile = DiskFile.PickFileSave(parentFrame, "Choose Destination File (or Folder)", "destfolder", null, module.getApplicationPreferences());
    if(newfile != null)  // dialog was not cancelled
    {
      // The stored value is the pipeline-relative string, not the raw URL. saveSettings writes
      // this field's text as DestinationFile.
      destinationFileField.setText(module.getPipeline().toParamRelativePath(newfile.toURLString(), (evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true));
    }
  }


  /**
   * Puts the default serialization filter before the current editor text. This string matches the
   * SerializationFilter default in loadSettings, so a change to either copy should be made in
   * both.
   */
  private void insertFilterDefaults(ActionEvent evt) {
    // The text begins with namespace declarations for the prefixes used later, followed by blocks
    // of an element selector in brackets and a filter-attrs list of EXCLUDE and INCLUDE pairs. The
    // final block, [element()], covers all other elements. The old text is appended at the end, so
    // repeated clicks stack copies.
    attributeFilterArea.setText(
      "#namespace uci \"http://www.vendor.example/namespace/2006/upcast-internal\";\n" +
      "#namespace css \"http://www.vendor.example/namespace/2006/upcast-css\";\n" +
      "#namespace cssc \"http://www.vendor.example/namespace/2006/upcast-cssclass\";\n" +
      "#namespace csso \"http://www.vendor.example/namespace/2006/upcast-cssoverride\";\n" +
      "#namespace html \"http://www.w3.org/HTML/1998/html4\";\n" +
      "#namespace cals \"http://www.vendor.example/namespace/2006/upcast-cals\";\n" +
      "#namespace xlink \"http://www.w3.org/1999/xlink\";\n" +
      "\n" +

      "/*** Paragraphs and Inlines ***/\n" +
      "[\n" +
      "  element(uci:par) \n" +
      "  or element(uci:inline)\n" +
      "] {\n" +
      "  filter-attrs(\n" +
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, xml:* },\n" +
      "    { INCLUDE, uci:* },\n" +
      "    { INCLUDE, css:* },\n" +
      "    { INCLUDE, csso:* }\n" +
      "  } );\n" +
      "}\n" +
      "\n" +

      "/*** Part ***/\n" +
      "[element(uci:part)] {\n" +
      "  filter-attrs(\n" +
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, uci:diffStyle }\n" +
      "  } );\n" +
      "}\n" +
      "\n" +

      "/*** Tables ***/\n" +
      "[\n" +
      "  element(html:col) \n" +
      "  or element(html:colgroup) \n" +
      "] {\n" +
      "  filter-attrs(\n" +
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, uci:* },\n" +
      "    { INCLUDE, html:* }\n" +
      "  } );\n" +
      "}\n" +
      "\n" +

      "[\n" +
      "  element(cals:*)\n" +
      "] {\n" +
      "  filter-attrs(\n" +
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, cals:* }\n" +
      "  } );\n" +
      "}\n" +
      "\n" +

      "[\n" +
      "  element(uci:table) \n" +
      "  or element(uci:row)\n" +
      "  or element(uci:cell)\n" +
      "  or element(html:*)\n" +
      "] {\n" +
      "  filter-attrs(\n" +
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, uci:* },\n" +
      "    { INCLUDE, css:* },\n" +
      "    { INCLUDE, html:* },\n" +
      "    { INCLUDE, csso:* },\n" +
      "    { INCLUDE, uci:diffStyle }\n" +
      "  } );\n" +
      "}\n" +
      "\n" +
      "\n" +

      "/*** Lists ***/\n" +
      "[\n" +
      "  element(uci:list) \n" +
      "] {\n" +
      "  filter-attrs(\n" +
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, uci:* },    \n" +
      "    { INCLUDE, css:* },\n" +
      "    { INCLUDE, csso:* }\n" +
      "  } );\n" +
      "}\n" +
      "\n" +
      "[\n" +
      "  element(uci:item) \n" +
      "] {\n" +
      "  filter-attrs(\n" +
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, uci:* }\n" +
      "  } );\n" +
      "}\n" +
      "\n" +
      "\n" +

      "/*** All other elements ***/\n" +
      "[element()] {\n" +
      "  filter-attrs(\n" +
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, xml:* },\n" +
      "    { INCLUDE, xmlns:* },\n" +
      "    { INCLUDE, csso:* },\n" +
      "    { INCLUDE, uci:* },\n" +
      "    { INCLUDE, html:* },\n" +
      "    { INCLUDE, cals:* },\n" +
      "    { INCLUDE, xlink:* },\n" +
      "    { EXCLUDE, uci:fullStyle },\n" +
      "    { EXCLUDE, uci:diffStyle },\n" +
      "    { EXCLUDE, uci:classStyle }\n" +
      "  } );\n" +
      "}\n" +
      "\n" +

      attributeFilterArea.getText());
  }

	/**
	 * Copies every parameter from the module into its widget, using the given default when the
	 * parameter is missing. It finishes by syncing the visibility of the custom PI field. Call it
	 * before showing the panel, because the constructor does not read any parameters.
	 */
	public void loadSettings() {
    // The map defaults are the same include lines that the Insert module defaults buttons prepend.
    unicodeMapArea.setText(module.getParameterString("UnicodeTranslationMap", "${include(encoding:\"UTF-8\"):jar:!/de/lanrovia/upcast/resources/config/xml.map}"));
    cssUnitMapArea.setText(module.getParameterString("CSSPropertyUnitMap", "${include(encoding:\"UTF-8\"):jar:!/de/lanrovia/upcast/resources/config/cssunits.map}"));

    // Resolution and encoding are read as strings and shown as is; "96" and "UTF-8" are the
    // defaults.
    resolutionField.setText(module.getParameterString("OutputResolution", "96"));
    outputEncodingField.setText(module.getParameterString("OutputEncoding", "UTF-8"));
    destinationFileField.setText(module.getParameterString("DestinationFile", ""));
    imageFolderField.setText(module.getParameterString("ImageDestinationFolder", ""));

    // The checkbox defaults are: generator info on, text-node marking off, pretty-printing off.
    includeGeneratorInfoBox.setSelected(module.getParameterBoolean("IncludeGeneratorInfo", true));
    markTextNodesBox.setSelected(module.getParameterBoolean("MarkTextNodes", false));
    prettyPrintBox.setSelected(module.getParameterBoolean("PrettyPrint", false));
    // The default filter here is the same text that insertFilterDefaults prepends.
    attributeFilterArea.setText(module.getParameterString("SerializationFilter",
      "#namespace uci \"http://www.vendor.example/namespace/2006/upcast-internal\";\n" +
      "#namespace css \"http://www.vendor.example/namespace/2006/upcast-css\";\n" +
      "#namespace cssc \"http://www.vendor.example/namespace/2006/upcast-cssclass\";\n" +
      "#namespace csso \"http://www.vendor.example/namespace/2006/upcast-cssoverride\";\n" +
      "#namespace html \"http://www.w3.org/HTML/1998/html4\";\n" +
      "#namespace cals \"http://www.vendor.example/namespace/2006/upcast-cals\";\n" +
      "#namespace xlink \"http://www.w3.org/1999/xlink\";\n" +
      "\n" +

      "/*** Paragraphs and Inlines ***/\n" +
      "[\n" +
      "  element(uci:par) \n" +
      "  or element(uci:inline)\n" +
      "] {\n" +
      "  filter-attrs(\n" +
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, xml:* },\n" +
      "    { INCLUDE, uci:* },\n" +
      "    { INCLUDE, css:* },\n" +
      "    { INCLUDE, csso:* }\n" +
      "  } );\n" +
      "}\n" +
      "\n" +

      "/*** Part ***/\n" +
      "[element(uci:part)] {\n" +
      "  filter-attrs(\n" +
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, uci:diffStyle }\n" +
      "  } );\n" +
      "}\n" +
      "\n" +

      "/*** Tables ***/\n" +
      "[\n" +
      "  element(html:col) \n" +
      "  or element(html:colgroup) \n" +
      "] {\n" +
      "  filter-attrs(\n" +
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, uci:* },\n" +
      "    { INCLUDE, html:* }\n" +
      "  } );\n" +
      "}\n" +
      "\n" +

      "[\n" +
      "  element(cals:*)\n" +
      "] {\n" +
      "  filter-attrs(\n" +
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, cals:* }\n" +
      "  } );\n" +
      "}\n" +
      "\n" +

      "[\n" +
      "  element(uci:table) \n" +
      "  or element(uci:row)\n" +
      "  or element(uci:cell)\n" +
      "  or element(html:*)\n" +
      "] {\n" +
      "  filter-attrs(\n" +
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, uci:* },\n" +
      "    { INCLUDE, css:* },\n" +
      "    { INCLUDE, html:* },\n" +
      "    { INCLUDE, csso:* },\n" +
      "    { INCLUDE, uci:diffStyle }\n" +
      "  } );\n" +
      "}\n" +
      "\n" +
      "\n" +

      "/*** Lists ***/\n" +
      "[\n" +
      "  element(uci:list) \n" +
      "] {\n" +
      "  filter-attrs(\n" +
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, uci:* },    \n" +
      "    { INCLUDE, css:* },\n" +
      "    { INCLUDE, csso:* }\n" +
      "  } );\n" +
      "}\n" +
      "\n" +
      "[\n" +
      "  element(uci:item) \n" +
      "] {\n" +
      "  filter-attrs(\n" +
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, uci:* }\n" +
      "  } );\n" +
      "}\n" +
      "\n" +
      "\n" +

      "/*** All other elements ***/\n" +
      "[element()] {\n" +
      "  filter-attrs(\n" +
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, xml:* },\n" +
      "    { INCLUDE, xmlns:* },\n" +
      "    { INCLUDE, csso:* },\n" +
      "    { INCLUDE, uci:* },\n" +
      "    { INCLUDE, html:* },\n" +
      "    { INCLUDE, cals:* },\n" +
      "    { INCLUDE, xlink:* },\n" +
      "    { EXCLUDE, uci:fullStyle },\n" +
      "    { EXCLUDE, uci:diffStyle },\n" +
      "    { EXCLUDE, uci:classStyle }\n" +
      "  } );\n" +
      "}\n" +
      "\n"
    ));

    // The comparison ignores case, so "External" selects index 2. A value that matches no branch
    // leaves the combo's current selection unchanged, and saveSettings then writes the keyword for
    // that index.
    String mode = module.getParameterString("StylesheetMode", "internal");
    if(mode.equalsIgnoreCase("none")) stylesheetCombo.setSelectedIndex(0);
    else if (mode.equalsIgnoreCase("internal")) stylesheetCombo.setSelectedIndex(1);
    else if (mode.equalsIgnoreCase("external")) stylesheetCombo.setSelectedIndex(2);
    else if (mode.equalsIgnoreCase("custom")) stylesheetCombo.setSelectedIndex(3);
    customStylesheetField.setText(module.getParameterString("CustomStylesheetPI", ""));

    // The default is the HTML enum string, which selects index 1. An unrecognized value leaves the
    // selection as it was.
    String stm = module.getParameterString("TableModel", AbstractSaxGenerator.TableModel.HTML.toString());
    if(stm.equalsIgnoreCase(AbstractSaxGenerator.TableModel.NATIVE.toString())) tableModelCombo.setSelectedIndex(0);
    else if(stm.equalsIgnoreCase(AbstractSaxGenerator.TableModel.HTML.toString())) tableModelCombo.setSelectedIndex(1);
    else if(stm.equalsIgnoreCase(AbstractSaxGenerator.TableModel.CALS.toString())) tableModelCombo.setSelectedIndex(2);

    // Missing parameters default to "update" (index 4). An unrecognized keyword such as "move"
    // matches no branch, so the selection stays where it was.
    String lis = module.getParameterString("LinkedImagesHandling", "update");
    if(lis.equalsIgnoreCase("discard")) linkedImagesCombo.setSelectedIndex(0);
    else if(lis.equalsIgnoreCase("copy")) linkedImagesCombo.setSelectedIndex(1);
    else if(lis.equalsIgnoreCase("copyreplace")) linkedImagesCombo.setSelectedIndex(2);
    else if(lis.equalsIgnoreCase("keep")) linkedImagesCombo.setSelectedIndex(3);
    else if(lis.equalsIgnoreCase("update")) linkedImagesCombo.setSelectedIndex(4);

    // Missing parameters default to "copy" (index 1). "keep" is not accepted here; only the four
    // keywords below are.
    String eis = module.getParameterString("EmbeddedImagesHandling", "copy");
    if(eis.equalsIgnoreCase("discard")) embeddedImagesCombo.setSelectedIndex(0);
    else if(eis.equalsIgnoreCase("copy")) embeddedImagesCombo.setSelectedIndex(1);
    else if(eis.equalsIgnoreCase("copyreplace")) embeddedImagesCombo.setSelectedIndex(2);
    else if(eis.equalsIgnoreCase("internal")) embeddedImagesCombo.setSelectedIndex(3);

    // Runs after the stylesheet selection is set, so the custom PI field matches the final
    // selection even if no branch above changed it.
    updateCustomStylesheetVisibility();
	}


	/**
	 * Writes every widget back to the module, so it should follow loadSettings. Text is stored as
	 * typed, with no validation of resolution or encoding. Each combo index becomes a keyword, and
	 * an unexpected index falls to the default case.
	 */
	public void saveSettings() {
    // The full editor text is stored, including any include blocks added by the buttons.
    module.setParameter("UnicodeTranslationMap", unicodeMapArea.getText());
    module.setParameter("CSSPropertyUnitMap", cssUnitMapArea.getText());

    module.setParameter("OutputResolution", resolutionField.getText());
    module.setParameter("OutputEncoding", outputEncodingField.getText());
    module.setParameter("DestinationFile", destinationFileField.getText());
    module.setParameter("ImageDestinationFolder", imageFolderField.getText());

    // The checkbox states are stored as Boolean objects, which loadSettings reads back with
    // getParameterBoolean.
    module.setParameter("IncludeGeneratorInfo", new Boolean(includeGeneratorInfoBox.isSelected()));
    module.setParameter("MarkTextNodes", new Boolean(markTextNodesBox.isSelected()));
    module.setParameter("PrettyPrint", new Boolean(prettyPrintBox.isSelected()));
    module.setParameter("SerializationFilter", attributeFilterArea.getText());

    // Index 0, and any index other than 1 to 3 (for example -1 when nothing is selected), is saved
    // as "none".
    switch(stylesheetCombo.getSelectedIndex())
    {
      case 1: module.setParameter("StylesheetMode", "internal"); break;
      case 2: module.setParameter("StylesheetMode", "external"); break;
      case 3: module.setParameter("StylesheetMode", "custom"); break;
      default: module.setParameter("StylesheetMode", "none"); break;
    }
    // The PI text is saved even when the field is hidden, so it survives a switch away from custom
    // mode and back.
    module.setParameter("CustomStylesheetPI", customStylesheetField.getText());

    // Index 1 and any unexpected index both save the HTML string, which is also loadSettings'
    // default.
    switch(tableModelCombo.getSelectedIndex())
    {
      case 0: module.setParameter("TableModel", new String(AbstractSaxGenerator.TableModel.NATIVE.toString())); break;
      case 2: module.setParameter("TableModel", new String(AbstractSaxGenerator.TableModel.CALS.toString())); break;
      default: module.setParameter("TableModel", new String(AbstractSaxGenerator.TableModel.HTML.toString())); break;
    }

    // Index 4 and any unexpected index save "update", which matches the load default.
    switch(linkedImagesCombo.getSelectedIndex())
    {
      case 0: module.setParameter("LinkedImagesHandling", "discard"); break;
      case 1: module.setParameter("LinkedImagesHandling", "copy"); break;
      case 2: module.setParameter("LinkedImagesHandling", "copyreplace"); break;
      case 3: module.setParameter("LinkedImagesHandling", "keep"); break;
      default: module.setParameter("LinkedImagesHandling", "update"); break;
    }

    // Index 1 is handled by the default case, so index 1 and any unexpected index both save
    // "copy".
    switch(embeddedImagesCombo.getSelectedIndex())
    {
      case 0: module.setParameter("EmbeddedImagesHandling", "discard"); break;
      case 2: module.setParameter("EmbeddedImagesHandling", "copyreplace"); break;
      case 3: module.setParameter("EmbeddedImagesHandling", "internal"); break;
      default: module.setParameter("EmbeddedImagesHandling", "copy"); break;
    }
	}



  // the custom PI field is shown only for the "custom stylesheet PI" mode
  private void updateCustomStylesheetVisibility()
  {
    // Called from the combo listener and at the end of loadSettings. Before either runs, the field
    // keeps its default visibility.
    switch(stylesheetCombo.getSelectedIndex())
    {
      // Index 3 is the custom stylesheet PI mode.
      case 3:
        customStylesheetField.setVisible(true);
        // repaint on the whole panel redraws the area that the field has just taken.
        repaint();
        break;

      // Every other index, including -1, hides the field; its text is kept and is still saved.
      default:
        customStylesheetField.setVisible(false);
        repaint();
        break;
    }
  }
}
