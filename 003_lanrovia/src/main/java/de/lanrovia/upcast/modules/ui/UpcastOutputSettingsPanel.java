/*
 * Presents a module's output settings as a four-tab Swing panel (General, Images, Filter, Maps)
 * and moves values between those widgets and the module's named parameters. The constructor builds
 * every widget through buildLayout and then fills the two image-handling combos, so construction
 * must finish before loadSettings or saveSettings is called. loadSettings reads each parameter
 * into fields, check boxes and combo selections, falling back to literal defaults. saveSettings
 * writes the widget state back, turning combo indexes into mode strings or serializer enum names.
 * Button handlers open file pickers owned by parentFrame, pass the chosen URL through the module's
 * pipeline to relativize it, and edit the map and filter texts in place.
 */
package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.modules.ModuleBase;
import de.lanrovia.upcast.util.UpcastXMLSerializer;
import de.lanrovia.util.gui.text.PreferencesTextArea;
import de.lanrovia.util.inout.DiskFile;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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

/**
 * All persistent values go through module.setParameter in saveSettings. The widgets only mirror
 * those values between a loadSettings call and the next saveSettings call.
 */
public class UpcastOutputSettingsPanel extends JPanel {
    /**
     * parentFrame becomes the owner of the file and folder pickers. module supplies preferences,
     * pipeline and parameters, and buildLayout already uses it for the filter area's preferences,
     * so both fields are assigned before buildLayout runs.
     */
    public UpcastOutputSettingsPanel(Frame parentFrame, ModuleBase module) {
        this.parentFrame = parentFrame;
        this.module = module;
        buildLayout();
        // The items must be added after buildLayout because the combo objects are created there.
        // Each string's position is its meaning: loadSettings and saveSettings map index 0 to
        // DISCARD, 1 to COPY, 2 to COPYREPLACE and 3 to INTERNAL, so inserting or reordering
        // entries here shifts every stored mode.
        embeddedImagesCombo.removeAllItems();
        embeddedImagesCombo.addItem("remove image from Destination File");
        embeddedImagesCombo.addItem("copy to Image Destination Folder (new file)");
        embeddedImagesCombo.addItem("copy to Image Destination Folder (replacing)");
        embeddedImagesCombo.addItem("internal tree format (don't copy)");

        // Indexes 0 to 4 correspond to DISCARD, COPY, COPYREPLACE, KEEP and UPDATE in loadSettings
        // and saveSettings. After removeAllItems, the default combo model selects the first
        // element added, so a fresh panel shows index 0 until loadSettings picks another.
        linkedImagesCombo.removeAllItems();
        linkedImagesCombo.addItem("remove image from Destination File");
        linkedImagesCombo.addItem("copy original to Image Destination Folder (new file), update link");
        linkedImagesCombo.addItem("copy original to Image Destination Folder (replacing), update link");
        linkedImagesCombo.addItem("keep verbatim link to original");
        linkedImagesCombo.addItem("update link for Destination File location");
    }

    /**
     * Creates every widget first and only then configures and places them, so all fields are
     * non-null before any constraints are built. Each component gets a fresh GridBagConstraints
     * object; reusing one without resetting it would carry gridwidth, fill, weights or insets from
     * the previous component into the next. Grid positions, not the order of add calls, decide
     * where a component appears: the namespace rows (gridy 4 and 5) are added after rows 6 to 10
     * yet show between the table model and style rows.
     */
    private void buildLayout() {
        GridBagConstraints gridBagConstraints;

        tabbedPane = new JTabbedPane();
        generalPanel = new JPanel();
        destinationLabel = new JLabel();
        destinationField = new JTextField();
        chooseDestinationButton = new JButton();
        resolutionLabel = new JLabel();
        resolutionPanel = new JPanel();
        resolutionField = new JTextField();
        dpiLabel = new JLabel();
        encodingLabel = new JLabel();
        encodingField = new JTextField();
        tableModelLabel = new JLabel();
        tableModelCombo = new JComboBox<>();
        styleInfoLabel = new JLabel();
        stylePanel = new JPanel();
        stylesheetModeCombo = new JComboBox<>();
        customStylesheetField = new JTextField();
        optionsLabel = new JLabel();
        generatorInfoCheck = new JCheckBox();
        markTextNodesCheck = new JCheckBox();
        serializeNodeIdCheck = new JCheckBox();
        prettyPrintCheck = new JCheckBox();
        htmlNamespaceLabel = new JLabel();
        calsNamespaceLabel = new JLabel();
        htmlNamespaceField = new JTextField();
        calsNamespaceField = new JTextField();
        imagesPanel = new JPanel();
        imageFolderField = new JTextField();
        chooseImageFolderButton = new JButton();
        imageFolderLabel = new JLabel();
        linkedImagesCombo = new JComboBox<>();
        referencedImagesLabel = new JLabel();
        embeddedImagesLabel = new JLabel();
        embeddedImagesCombo = new JComboBox<>();
        filterPanel = new JPanel();
        attributeFilterLabel = new JLabel();
        filterScroll = new RTextScrollPane(new RSyntaxTextArea(), true);
        // The filter area takes its preferences from the module, which is why buildLayout depends
        // on module already being assigned by the constructor.
        filterText = new PreferencesTextArea(module.getApplicationPreferences());

        insertFilterDefaultsButton = new JButton();
        mapsPanel = new JPanel();
        unicodeMapLabel = new JLabel();
        cssUnitMapLabel = new JLabel();
        unicodeMapScroll = new JScrollPane();
        unicodeMapPane = new JTextPane();
        cssUnitMapScroll = new JScrollPane();
        cssUnitMapPane = new JTextPane();
        xmlButtonPanel = new JPanel();
        insertXmlDefaultsButton = new JButton();
        addUnicodeFileButton = new JButton();
        cssButtonPanel = new JPanel();
        insertCssDefaultsButton = new JButton();
        addCssFileButton = new JButton();

        // The outer panel and each tab panel are non-opaque, so the background of whatever
        // contains them shows through.
        setOpaque(false);
        setLayout(new java.awt.GridBagLayout());

        generalPanel.setOpaque(false);
        generalPanel.setLayout(new java.awt.GridBagLayout());

        // Labels in column 0 are right-aligned and anchored LINE_END so they sit against the
        // fields in column 1. The 8-pixel left and right insets keep them away from the panel edge
        // and from the field.
        destinationLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        destinationLabel.setText("Destination File:");
        destinationLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 8, 0, 8);
        generalPanel.add(destinationLabel, gridBagConstraints);

        // loadSettings replaces this text with the DestinationFile parameter, or an empty string.
        // With weightx 1.0 this field makes column 1 take all extra width of the General tab,
        // which widens column 1 for every other row too.
        destinationField.setText("jTextField1");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        generalPanel.add(destinationField, gridBagConstraints);

        // The listener only forwards to chooseDestinationFile, where the event's modifiers decide
        // how the picked URL is relativized.
        chooseDestinationButton.setText("Choose\u2026");
        chooseDestinationButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chooseDestinationFile(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        generalPanel.add(chooseDestinationButton, gridBagConstraints);

        // Row 1 holds a nested panel, so the resolution field and its "dpi" suffix share one cell
        // that spans columns 1 and 2 of the outer grid.
        resolutionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        resolutionLabel.setText("Output Resolution:");
        resolutionLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 8, 0, 8);
        generalPanel.add(resolutionLabel, gridBagConstraints);

        resolutionPanel.setOpaque(false);
        resolutionPanel.setLayout(new java.awt.GridBagLayout());

        // The minimum size stops GridBagLayout from shrinking the field below 84 by 28 pixels when
        // the tab is narrow. loadSettings fills it from OutputResolution (default "96"), and
        // saveSettings stores whatever is typed, so nothing here checks that it is numeric.
        resolutionField.setText("jTextField1");
        resolutionField.setMinimumSize(new java.awt.Dimension(84, 28));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        resolutionPanel.add(resolutionField, gridBagConstraints);

        // Horizontal fill with weightx 1.0 lets the label absorb the nested panel's extra width,
        // which keeps the field pinned to the left beside it.
        dpiLabel.setText("dpi");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        resolutionPanel.add(dpiLabel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        generalPanel.add(resolutionPanel, gridBagConstraints);

        encodingLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        encodingLabel.setText("Output file encoding:");
        encodingLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 8, 0, 8);
        generalPanel.add(encodingLabel, gridBagConstraints);

        // This cell has no fill, so the field shows at its preferred 200-pixel width and drops
        // toward the 100-pixel minimum only when space runs short. loadSettings defaults it to
        // UTF-8, and saveSettings stores the raw text as OutputEncoding.
        encodingField.setText("jTextField1");
        encodingField.setMinimumSize(new java.awt.Dimension(100, 28));
        encodingField.setPreferredSize(new java.awt.Dimension(200, 28));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        generalPanel.add(encodingField, gridBagConstraints);

        tableModelLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        tableModelLabel.setText("Table model:");
        tableModelLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(10, 8, 0, 8);
        generalPanel.add(tableModelLabel, gridBagConstraints);

        // The order of these three labels is tied to loadSettings and saveSettings, which map
        // index 0 to TableModel.NATIVE, 1 to HTML and 2 to CALS. The 10-pixel top inset opens a
        // gap above this row.
        tableModelCombo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"native (upCast)", "HTML 4", "OASIS-EM (CALS)"}));
        tableModelCombo.setMinimumSize(new java.awt.Dimension(300, 27));
        tableModelCombo.setPreferredSize(new java.awt.Dimension(300, 27));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 0);
        generalPanel.add(tableModelCombo, gridBagConstraints);

        // The style row sits at gridy 6, below the two namespace rows at 4 and 5 that are added
        // further down.
        styleInfoLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        styleInfoLabel.setText("Style information:");
        styleInfoLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(10, 8, 0, 8);
        generalPanel.add(styleInfoLabel, gridBagConstraints);

        // The nested panel lets the mode combo and the custom stylesheet field share one cell, so
        // hiding the field leaves the combo alone in that row.
        stylePanel.setOpaque(false);
        stylePanel.setLayout(new java.awt.GridBagLayout());

        // Index positions matter here. saveSettings writes none, internal, external and custom for
        // indexes 0 to 3, and only index 3 makes customStylesheetField visible through
        // updateCustomStylesheetVisibility.
        stylesheetModeCombo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"none", "internal (<style> element)", "external (default file)", "custom stylesheet PI:"}));
        // Every action on the combo reruns the visibility rule, so the custom field appears or
        // disappears as the user switches modes.
        stylesheetModeCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onStylesheetModeChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // The field's weight is 1.0, so extra width is split about one part to the combo and ten
        // to the field. For example, 110 spare pixels give the combo 10 and the field 100.
        gridBagConstraints.weightx = 0.1;
        stylePanel.add(stylesheetModeCombo, gridBagConstraints);

        // GridBagLayout ignores invisible components, so while the field is hidden it takes no
        // space. saveSettings stores its text as CustomStylesheetPI whichever mode is chosen.
        customStylesheetField.setText("jTextField1");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        stylePanel.add(customStylesheetField, gridBagConstraints);

        // stylePanel spans columns 1 and 2 and stretches with weight 1.0, so the style controls
        // use the full width that the destination field and its button share in row 0.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 8);
        generalPanel.add(stylePanel, gridBagConstraints);

        optionsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        optionsLabel.setText("Options:");
        optionsLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(10, 8, 0, 8);
        generalPanel.add(optionsLabel, gridBagConstraints);

        // The four check boxes in rows 7 to 10 turn off content-area fill and margins, so they sit
        // flush against column 1 on the transparent panel. loadSettings and saveSettings pair them
        // with IncludeGeneratorInfo, MarkTextNodes, SerializeNodeId and PrettyPrint.
        generatorInfoCheck.setText("Include generator info as comment");
        generatorInfoCheck.setContentAreaFilled(false);
        generatorInfoCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        // REMAINDER makes the check box the last cell of its row, so it also covers column 2.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 0);
        generalPanel.add(generatorInfoCheck, gridBagConstraints);

        markTextNodesCheck.setText("Wrap individual Text nodes with element <uci:text> ");
        markTextNodesCheck.setContentAreaFilled(false);
        markTextNodesCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        generalPanel.add(markTextNodesCheck, gridBagConstraints);

        serializeNodeIdCheck.setText("Serialize node id as attribute @uci:node-id");
        serializeNodeIdCheck.setContentAreaFilled(false);
        serializeNodeIdCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));
        serializeNodeIdCheck.setVerticalAlignment(SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        generalPanel.add(serializeNodeIdCheck, gridBagConstraints);

        prettyPrintCheck.setText("Pretty-print output");
        prettyPrintCheck.setContentAreaFilled(false);
        prettyPrintCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));
        prettyPrintCheck.setVerticalAlignment(SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        // Pretty-print is the last row and the only component in the General tab with a vertical
        // weight. It absorbs all spare height and keeps the rows above packed at the top, and its
        // TOP vertical alignment keeps its text at the top of that stretched cell.
        gridBagConstraints.weighty = 1.0;
        generalPanel.add(prettyPrintCheck, gridBagConstraints);

        // The namespace rows sit at gridy 4 and 5, directly below the table model combo, even
        // though they are added after the style and option rows. loadSettings fills their fields
        // from HTMLNamespace and CALSNamespace, with fixed URI defaults.
        htmlNamespaceLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        htmlNamespaceLabel.setText("HTML namespace name:");
        htmlNamespaceLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 8, 0, 8);
        generalPanel.add(htmlNamespaceLabel, gridBagConstraints);

        calsNamespaceLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        calsNamespaceLabel.setText("CALS namespace name:");
        calsNamespaceLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 8, 0, 8);
        generalPanel.add(calsNamespaceLabel, gridBagConstraints);

        htmlNamespaceField.setText("jTextField1");
        htmlNamespaceField.setMinimumSize(new java.awt.Dimension(100, 28));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        generalPanel.add(htmlNamespaceField, gridBagConstraints);

        calsNamespaceField.setText("jTextField1");
        calsNamespaceField.setMinimumSize(new java.awt.Dimension(100, 28));
        // A null preferred size hands sizing back to the field's UI delegate, so only the
        // horizontal fill and the 100-pixel minimum shape it.
        calsNamespaceField.setPreferredSize(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        generalPanel.add(calsNamespaceField, gridBagConstraints);

        // Tabs appear in the order they are added: General, Images, Filter, Maps.
        tabbedPane.addTab("General", generalPanel);

        imagesPanel.setOpaque(false);
        imagesPanel.setLayout(new java.awt.GridBagLayout());

        // saveSettings stores this text as ImageDestinationFolder. chooseImageFolder overwrites it
        // with the picked URL after relativizing.
        imageFolderField.setText("jTextField1");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(20, 0, 8, 0);
        imagesPanel.add(imageFolderField, gridBagConstraints);

        chooseImageFolderButton.setText("Choose\u2026");
        chooseImageFolderButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chooseImageFolder(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(20, 10, 0, 20);
        imagesPanel.add(chooseImageFolderButton, gridBagConstraints);

        // Only this label has a vertical weight in the Images tab, so row 2 takes all spare
        // height. The TOP alignment and vertical fill keep its text at the top of that tall row,
        // and its 22-pixel top inset places the text 2 pixels lower than the field's 20-pixel
        // inset.
        imageFolderLabel.setText("Image Destination Folder:");
        imageFolderLabel.setVerticalAlignment(SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(22, 20, 8, 8);
        imagesPanel.add(imageFolderLabel, gridBagConstraints);

        // Both image combos get a fixed 380-pixel width, are anchored left, and span the rest of
        // their rows through REMAINDER.
        linkedImagesCombo.setMinimumSize(new java.awt.Dimension(380, 27));
        linkedImagesCombo.setPreferredSize(new java.awt.Dimension(380, 27));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        imagesPanel.add(linkedImagesCombo, gridBagConstraints);

        referencedImagesLabel.setText("Referenced images:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 20, 8, 8);
        imagesPanel.add(referencedImagesLabel, gridBagConstraints);

        embeddedImagesLabel.setText("Embedded images:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 20, 8, 8);
        imagesPanel.add(embeddedImagesLabel, gridBagConstraints);

        // These four strings exist only until the constructor calls removeAllItems right after
        // buildLayout returns. The entries the user sees are the ones the constructor adds.
        embeddedImagesCombo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));
        embeddedImagesCombo.setMinimumSize(new java.awt.Dimension(380, 27));
        embeddedImagesCombo.setPreferredSize(new java.awt.Dimension(380, 27));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        imagesPanel.add(embeddedImagesCombo, gridBagConstraints);

        tabbedPane.addTab("Images", imagesPanel);

        filterPanel.setOpaque(false);
        filterPanel.setLayout(new java.awt.GridBagLayout());

        // No gridx or gridy is set, so the RELATIVE defaults put the label in column 0 of the
        // first row, beside the scroll pane placed at column 1, row 0.
        attributeFilterLabel.setText("Attribute Filter:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 0);
        filterPanel.add(attributeFilterLabel, gridBagConstraints);

        // A monospaced font keeps the indentation of the filter rules aligned. The 20 columns and
        // 5 rows only set the area's preferred size; the BOTH fill and weights of the enclosing
        // cell resize it as the tab grows.
        filterText.setColumns(20);
        filterText.setFont(new Font("Monospaced", 0, 13));
        filterText.setRows(5);
        filterScroll.setViewportView(filterText);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 8, 10, 10);
        filterPanel.add(filterScroll, gridBagConstraints);

        // The button is anchored FIRST_LINE_END in row 1 of column 1, so it sits at the right edge
        // directly below the text area.
        insertFilterDefaultsButton.setText("Insert defaults");
        insertFilterDefaultsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                insertFilterDefaults(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 8, 10);
        filterPanel.add(insertFilterDefaultsButton, gridBagConstraints);

        tabbedPane.addTab("Filter", filterPanel);

        // In the Maps tab each text pane sits in column 1 with its button strip in the next row.
        // Both panes carry weighty 0.5, so spare height is split equally between them.
        mapsPanel.setOpaque(false);
        mapsPanel.setLayout(new java.awt.GridBagLayout());

        unicodeMapScroll.setViewportView(unicodeMapPane);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 20);
        mapsPanel.add(unicodeMapScroll, gridBagConstraints);

        // gridheight 2 makes the label span the pane row and the button row below it. NORTHEAST
        // keeps it beside the top of the pane.
        unicodeMapLabel.setText("Unicode translation map:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 10);
        mapsPanel.add(unicodeMapLabel, gridBagConstraints);

        cssUnitMapLabel.setText("CSS property unit map:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new java.awt.Insets(20, 20, 0, 10);
        mapsPanel.add(cssUnitMapLabel, gridBagConstraints);

        cssUnitMapScroll.setViewportView(cssUnitMapPane);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(20, 0, 0, 20);
        mapsPanel.add(cssUnitMapScroll, gridBagConstraints);

        // The button strips use JPanel's default FlowLayout, so their two buttons sit side by side
        // in the order they are added.
        xmlButtonPanel.setOpaque(false);
        insertXmlDefaultsButton.setText("Insert module defaults");
        insertXmlDefaultsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                insertXmlMapDefaults(evt);
            }
        });

        xmlButtonPanel.add(insertXmlDefaultsButton);

        addUnicodeFileButton.setText("Add file\u2026");
        addUnicodeFileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addUnicodeMapFile(evt);
            }
        });

        xmlButtonPanel.add(addUnicodeFileButton);

        // EAST anchoring without fill pushes the strip to the right edge of column 1, under the
        // right end of the pane above.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 20);
        mapsPanel.add(xmlButtonPanel, gridBagConstraints);

        cssButtonPanel.setOpaque(false);
        insertCssDefaultsButton.setText("Insert module defaults");
        insertCssDefaultsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                insertCssUnitMapDefaults(evt);
            }
        });

        cssButtonPanel.add(insertCssDefaultsButton);

        addCssFileButton.setText("Add file\u2026");
        addCssFileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addCssUnitMapFile(evt);
            }
        });

        cssButtonPanel.add(addCssFileButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 20);
        mapsPanel.add(cssButtonPanel, gridBagConstraints);

        tabbedPane.addTab("Maps", mapsPanel);

        // The tabbed pane is this panel's only child and fills it in both directions.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(tabbedPane, gridBagConstraints);
    }

    /**
     * Prepends the cssunits.map include line, the same string loadSettings uses as the
     * CSSPropertyUnitMap default, instead of replacing the text. For example, a pane holding "a=b"
     * becomes the include line, a newline, then "a=b". Pressing the button twice adds the line
     * twice.
     */
    private void insertCssUnitMapDefaults(ActionEvent action) {
        cssUnitMapPane.setText(
                "${include(encoding:\"UTF-8\"):jar:!/de/lanrovia/upcast/resources/config/cssunits.map}\n" +
                        cssUnitMapPane.getText());
    }

    /**
     * Does the same prepend as the CSS button, using the xml.map include that loadSettings also
     * uses as the UnicodeTranslationMap default.
     */
    private void insertXmlMapDefaults(ActionEvent action) {
        unicodeMapPane.setText(
                "${include(encoding:\"UTF-8\"):jar:!/de/lanrovia/upcast/resources/config/xml.map}\n" +
                        unicodeMapPane.getText());
    }

    /**
     * Opens a folder picker owned by parentFrame. It passes the same "destfolder" key and the
     * application preferences that chooseDestinationFile uses.
     */
    private void chooseImageFolder(ActionEvent action) {
        DiskFile file = DiskFile.PickFolder(
                parentFrame,
                "Choose Images Destination Folder",
                "destfolder",
                null,
                module.getApplicationPreferences());

        // When PickFolder returns null, the field is left unchanged.
        if (file != null) {
            // holding Alt keeps the URL as picked
            String url = module.getPipeline().relativizeURL(file.toURLString(), (action.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true);
            imageFolderField.setText(url);
        }
    }

    /**
     * Delegates to updateCustomStylesheetVisibility, so the combo listener and the end of
     * loadSettings share one visibility rule.
     */
    private void onStylesheetModeChanged(ActionEvent action) {
        updateCustomStylesheetVisibility();
    }

    /**
     * Builds the same three-line include block as addUnicodeMapFile, but appends it to
     * cssUnitMapPane.
     */
    private void addCssUnitMapFile(ActionEvent action) {
        DiskFile file = DiskFile.PickFileOpen(
                parentFrame,
                "Choose Unicode Translation Map to include",
                "ucmapfiles",
                null,
                module.getApplicationPreferences());

        if (file != null) {
            // After trim the text can't end in a line break, so in effect any non-empty text gets
            // one newline appended. For example, "x=1\n\n" becomes "x=1\n", while an empty or
            // blank pane stays "" and the block starts at the very top.
            String map = cssUnitMapPane.getText().trim();
            if (!map.endsWith("\n") && !map.endsWith("\r\n") && !map.endsWith("\r") && map.trim().length() != 0)
                map = map + "\n";

            // The second argument is true unless Alt was held during the click, because the test
            // compares the event's Alt bit with ALT_MASK. The resulting string is whatever
            // relativizeURL returns for the picked file's URL.
            String url = module.getPipeline().relativizeURL(file.toURLString(), (action.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true);
            // A URL relativized against either pipeline base variable is rewritten as a relative
            // file: URL by dropping the variable and its slash. For example,
            // "${pipeline:PipelineBase}/maps/extra.map" becomes "file:maps/extra.map". Any other
            // form is inserted unchanged.
            if (url.startsWith("${pipeline:PipelineBase}/"))
                url = "file:" + url.substring("${pipeline:PipelineBase}/".length());
            else if (url.startsWith("${pipeline:ParamBase}/"))
                url = "file:" + url.substring("${pipeline:ParamBase}/".length());

            // The include line is wrapped in START and END comment lines that name the URL, each
            // ending in "\n". Several added files therefore stay separated, and the text always
            // ends with a newline.
            String newValue = map +
                    "### >>> START: included file " + url + " ###\n" +
                    "${include:" + url + "}\n" +
                    "### <<< END: " + url + " ###\n";
            // setText replaces the whole content with the trimmed old text plus the block, so any
            // leading or trailing whitespace the user had is lost.
            cssUnitMapPane.setText(newValue);
        }
    }

    /**
     * Applies the same steps as addCssUnitMapFile to unicodeMapPane: pick a file, normalise the
     * trailing newline, relativize and rewrite the pipeline-base prefixes, then append the
     * START/include/END block. For example, a pane holding only the default include line, plus a
     * pick that resolves to "file:custom.map", ends up as four lines: the default include, the
     * START comment, "${include:file:custom.map}" and the END comment.
     */
    private void addUnicodeMapFile(ActionEvent action) {
        DiskFile file = DiskFile.PickFileOpen(
                parentFrame,
                "Choose Unicode Translation Map to include",
                "ucmapfiles",
                null,
                module.getApplicationPreferences());

        if (file != null) {
            String map = unicodeMapPane.getText().trim();
            if (!map.endsWith("\n") && !map.endsWith("\r\n") && !map.endsWith("\r") && map.trim().length() != 0)
                map = map + "\n";

            String url = module.getPipeline().relativizeURL(file.toURLString(), (action.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true);
            if (url.startsWith("${pipeline:PipelineBase}/"))
                url = "file:" + url.substring("${pipeline:PipelineBase}/".length());
            else if (url.startsWith("${pipeline:ParamBase}/"))
                url = "file:" + url.substring("${pipeline:ParamBase}/".length());

            String newValue = map +
                    "### >>> START: included file " + url + " ###\n" +
                    "${include:" + url + "}\n" +
                    "### <<< END: " + url + " ###\n";
            unicodeMapPane.setText(newValue);
        }
    }

    /**
     * Picks the destination with PickFileSave, sharing the "destfolder" key with
     * chooseImageFolder. On a non-null result it stores the relativized URL in destinationField;
     * as in the other handlers, holding Alt at click time passes false to relativizeURL.
     */
    private void chooseDestinationFile(ActionEvent action) {
        DiskFile file = DiskFile.PickFileSave(
                parentFrame,
                "Choose Destination File (or Folder)",
                "destfolder",
                null,
                module.getApplicationPreferences());

        if (file != null) {
            String url =
                    module.getPipeline().relativizeURL(
                            file.toURLString(),
                            (action.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK,
                            true);
            destinationField.setText(url);
        }
    }

    /**
     * Prepends the default serialization filter, an exact copy of the SerializationFilter fallback
     * in loadSettings, to the current text, and keeps existing user rules below the inserted
     * block. Changing one of the two literals without the other makes this button and a fresh load
     * produce different filters.
     */
    private void insertFilterDefaults(ActionEvent action) {
        // The block declares namespace prefixes first, then rule groups for paragraphs and
        // inlines, parts, tables, lists and a final group matching element(). Each group begins
        // with an EXCLUDE of *:* followed by the prefixes or names to INCLUDE.
        filterText.setText(
                "#namespace uci \"http://www.infinity-loop.de/namespace/2006/upcast-internal\";\n" +
                        "#namespace css \"http://www.infinity-loop.de/namespace/2006/upcast-css\";\n" +
                        "#namespace cssc \"http://www.infinity-loop.de/namespace/2006/upcast-cssclass\";\n" +
                        "#namespace csso \"http://www.infinity-loop.de/namespace/2006/upcast-cssoverride\";\n" +
                        "#namespace html \"http://www.w3.org/HTML/1998/html4\";\n" +
                        "#namespace cals \"http://www.infinity-loop.de/namespace/2006/upcast-cals\";\n" +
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
                        filterText.getText());
    }

    /**
     * Copies every stored parameter into the widgets, using the second argument of each getter as
     * the fallback literal. Text fields and check boxes are always overwritten. Each combo is set
     * only when the stored string matches one of its modes, ignoring case; otherwise it keeps the
     * selection it already had. Call this after construction and before saveSettings, or
     * saveSettings writes back whatever the widgets held initially.
     */
    public void loadSettings() {
        // The two map fallbacks are the same include strings that the Insert module defaults
        // buttons prepend.
        unicodeMapPane.setText(module.getParameterString("UnicodeTranslationMap",
                "${include(encoding:\"UTF-8\"):jar:!/de/lanrovia/upcast/resources/config/xml.map}"));
        cssUnitMapPane.setText(module.getParameterString("CSSPropertyUnitMap",
                "${include(encoding:\"UTF-8\"):jar:!/de/lanrovia/upcast/resources/config/cssunits.map}"));
        // The fallbacks are "96" for resolution and UTF-8 for encoding. Both stay plain strings,
        // so this panel neither parses nor range-checks them.
        resolutionField.setText(module.getParameterString("OutputResolution",
                "96"));
        encodingField.setText(module.getParameterString("OutputEncoding",
                "UTF-8"));
        // With an empty-string fallback, an unset destination or image folder shows an empty
        // field, and a later saveSettings stores "".
        destinationField.setText(module.getParameterString("DestinationFile",
                ""));
        imageFolderField.setText(module.getParameterString("ImageDestinationFolder",
                ""));
        htmlNamespaceField.setText(module.getParameterString("HTMLNamespace",
                "http://www.w3.org/HTML/1998/html4"));
        calsNamespaceField.setText(module.getParameterString("CALSNamespace",
                "http://www.infinity-loop.de/namespace/2006/upcast-cals"));
        // Generator info defaults to on; the other three options default to off.
        generatorInfoCheck.setSelected(module.getParameterBoolean("IncludeGeneratorInfo",
                true));
        markTextNodesCheck.setSelected(module.getParameterBoolean("MarkTextNodes",
                false));
        prettyPrintCheck.setSelected(module.getParameterBoolean("PrettyPrint",
                false));
        serializeNodeIdCheck.setSelected(module.getParameterBoolean("SerializeNodeId",
                false));
        // Used only when SerializationFilter is absent; insertFilterDefaults carries the matching
        // copy of this text.
        filterText.setText(module.getParameterString("SerializationFilter",
                "#namespace uci \"http://www.infinity-loop.de/namespace/2006/upcast-internal\";\n" +
                        "#namespace css \"http://www.infinity-loop.de/namespace/2006/upcast-css\";\n" +
                        "#namespace cssc \"http://www.infinity-loop.de/namespace/2006/upcast-cssclass\";\n" +
                        "#namespace csso \"http://www.infinity-loop.de/namespace/2006/upcast-cssoverride\";\n" +
                        "#namespace html \"http://www.w3.org/HTML/1998/html4\";\n" +
                        "#namespace cals \"http://www.infinity-loop.de/namespace/2006/upcast-cals\";\n" +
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
                        "\n"));

        // Stored mode strings map to indexes none 0, internal 1, external 2 and custom 3, compared
        // ignoring case, so "Internal" selects index 1. With nothing stored, the fallback
        // "internal" selects index 1.
        String curSM = module.getParameterString("StylesheetMode", "internal");
        // If nothing matches, for example "inline", the combo keeps its previous selection. On a
        // fresh panel that is index 0, "none", the first item of its model.
        if (curSM.equalsIgnoreCase("none"))
            stylesheetModeCombo.setSelectedIndex(0);
        else if (curSM.equalsIgnoreCase("internal"))
            stylesheetModeCombo.setSelectedIndex(1);
        else if (curSM.equalsIgnoreCase("external"))
            stylesheetModeCombo.setSelectedIndex(2);
        else if (curSM.equalsIgnoreCase("custom"))
            stylesheetModeCombo.setSelectedIndex(3);
        // Loaded whatever the mode, so switching to custom later shows the stored text.
        customStylesheetField.setText(module.getParameterString("CustomStylesheetPI", ""));

        // Stored strings are compared with the serializer's TableModel names. With nothing stored,
        // the HTML fallback selects index 1.
        String curTM = module.getParameterString("TableModel", UpcastXMLSerializer.TableModel.HTML.toString());
        if (curTM.equalsIgnoreCase(UpcastXMLSerializer.TableModel.NATIVE.toString()))
            tableModelCombo.setSelectedIndex(0);
        else if (curTM.equalsIgnoreCase(UpcastXMLSerializer.TableModel.HTML.toString()))
            tableModelCombo.setSelectedIndex(1);
        else if (curTM.equalsIgnoreCase(UpcastXMLSerializer.TableModel.CALS.toString()))
            tableModelCombo.setSelectedIndex(2);

        // Linked images fall back to UPDATE, which selects index 4. An unknown string leaves the
        // current selection, which on a fresh panel is index 0 (DISCARD) from the constructor.
        String curLI = module.getParameterString("LinkedImagesHandling", UpcastXMLSerializer.ImageHandling.UPDATE.toString());
        if (curLI.equalsIgnoreCase(UpcastXMLSerializer.ImageHandling.DISCARD.toString()))
            linkedImagesCombo.setSelectedIndex(0);
        else if (curLI.equalsIgnoreCase(UpcastXMLSerializer.ImageHandling.COPY.toString()))
            linkedImagesCombo.setSelectedIndex(1);
        else if (curLI.equalsIgnoreCase(UpcastXMLSerializer.ImageHandling.COPYREPLACE.toString()))
            linkedImagesCombo.setSelectedIndex(2);
        else if (curLI.equalsIgnoreCase(UpcastXMLSerializer.ImageHandling.KEEP.toString()))
            linkedImagesCombo.setSelectedIndex(3);
        else if (curLI.equalsIgnoreCase(UpcastXMLSerializer.ImageHandling.UPDATE.toString()))
            linkedImagesCombo.setSelectedIndex(4);

        // Only DISCARD, COPY, COPYREPLACE and INTERNAL are matched here, so a stored KEEP or
        // UPDATE leaves the current selection. The COPY fallback selects index 1.
        String curEI = module.getParameterString("EmbeddedImagesHandling", UpcastXMLSerializer.ImageHandling.COPY.toString());
        if (curEI.equalsIgnoreCase(UpcastXMLSerializer.ImageHandling.DISCARD.toString()))
            embeddedImagesCombo.setSelectedIndex(0);
        else if (curEI.equalsIgnoreCase(UpcastXMLSerializer.ImageHandling.COPY.toString()))
            embeddedImagesCombo.setSelectedIndex(1);
        else if (curEI.equalsIgnoreCase(UpcastXMLSerializer.ImageHandling.COPYREPLACE.toString()))
            embeddedImagesCombo.setSelectedIndex(2);
        else if (curEI.equalsIgnoreCase(UpcastXMLSerializer.ImageHandling.INTERNAL.toString()))
            embeddedImagesCombo.setSelectedIndex(3);

        // Needed when no mode branch matched, because then no setSelectedIndex call fires the
        // combo's listener. Running it here always leaves the field's visibility consistent with
        // the combo.
        updateCustomStylesheetVisibility();
    }

    /**
     * Writes every widget back under the same parameter names loadSettings reads. Text is stored
     * raw, check boxes as Boolean objects, and combo indexes are translated into strings. Each
     * switch has a default label, so an index outside the listed ones, such as -1 with nothing
     * selected, still stores a value.
     */
    public void saveSettings() {
        module.setParameter("UnicodeTranslationMap", unicodeMapPane.getText());
        module.setParameter("CSSPropertyUnitMap", cssUnitMapPane.getText());
        module.setParameter("OutputResolution", resolutionField.getText());
        module.setParameter("OutputEncoding", encodingField.getText());
        module.setParameter("DestinationFile", destinationField.getText());
        module.setParameter("ImageDestinationFolder", imageFolderField.getText());
        module.setParameter("HTMLNamespace", htmlNamespaceField.getText());
        module.setParameter("CALSNamespace", calsNamespaceField.getText());
        // Check box states are stored as Boolean objects rather than strings.
        module.setParameter("IncludeGeneratorInfo", new Boolean(generatorInfoCheck.isSelected()));
        module.setParameter("MarkTextNodes", new Boolean(markTextNodesCheck.isSelected()));
        module.setParameter("SerializeNodeId", new Boolean(serializeNodeIdCheck.isSelected()));
        module.setParameter("PrettyPrint", new Boolean(prettyPrintCheck.isSelected()));
        module.setParameter("SerializationFilter", filterText.getText());

        // default shares case 0, so any unlisted index stores "none".
        switch (stylesheetModeCombo.getSelectedIndex()) {
            default:
            case 0:
                module.setParameter("StylesheetMode", "none");
                break;

            case 1:
                module.setParameter("StylesheetMode", "internal");
                break;

            case 2:
                module.setParameter("StylesheetMode", "external");
                break;

            case 3:
                module.setParameter("StylesheetMode", "custom");
                break;
        }
        // Stored even when the mode isn't custom, so the text survives switching modes.
        module.setParameter("CustomStylesheetPI", customStylesheetField.getText());

        // default is grouped with case 1, so an unlisted index stores HTML, the same value
        // loadSettings falls back to. Putting default first doesn't change matching; it only
        // decides which branch runs for unlisted indexes.
        switch (tableModelCombo.getSelectedIndex()) {
            default:
            case 1:
                module.setParameter("TableModel", new String(UpcastXMLSerializer.TableModel.HTML.toString()));
                break;

            case 0:
                module.setParameter("TableModel", new String(UpcastXMLSerializer.TableModel.NATIVE.toString()));
                break;

            case 2:
                module.setParameter("TableModel", new String(UpcastXMLSerializer.TableModel.CALS.toString()));
                break;
        }

        // Indexes follow the constructor's entry order. default falls through to case 4, so an
        // unlisted index stores UPDATE.
        switch (linkedImagesCombo.getSelectedIndex()) {
            case 0:
                module.setParameter("LinkedImagesHandling", UpcastXMLSerializer.ImageHandling.DISCARD.toString());
                break;

            case 1:
                module.setParameter("LinkedImagesHandling", UpcastXMLSerializer.ImageHandling.COPY.toString());
                break;

            case 2:
                module.setParameter("LinkedImagesHandling", UpcastXMLSerializer.ImageHandling.COPYREPLACE.toString());
                break;

            case 3:
                module.setParameter("LinkedImagesHandling", UpcastXMLSerializer.ImageHandling.KEEP.toString());
                break;

            default:
            case 4:
                module.setParameter("LinkedImagesHandling", UpcastXMLSerializer.ImageHandling.UPDATE.toString());
                break;
        }

        // The case labels are listed out of order but still map 0 to DISCARD, 1 to COPY, 2 to
        // COPYREPLACE and 3 to INTERNAL. Unlisted indexes reach COPY through default.
        switch (embeddedImagesCombo.getSelectedIndex()) {
            case 3:
                module.setParameter("EmbeddedImagesHandling", UpcastXMLSerializer.ImageHandling.INTERNAL.toString());
                break;

            default:
            case 1:
                module.setParameter("EmbeddedImagesHandling", UpcastXMLSerializer.ImageHandling.COPY.toString());
                break;

            case 2:
                module.setParameter("EmbeddedImagesHandling", UpcastXMLSerializer.ImageHandling.COPYREPLACE.toString());
                break;

            case 0:
                module.setParameter("EmbeddedImagesHandling", UpcastXMLSerializer.ImageHandling.DISCARD.toString());
                break;
        }
    }

    /**
     * Shows customStylesheetField only for index 3, the custom stylesheet entry, and hides it for
     * every other index, including -1. It runs from the mode combo's listener and at the end of
     * loadSettings.
     */
    private void updateCustomStylesheetVisibility() {
        switch (stylesheetModeCombo.getSelectedIndex()) {
            case 3: // custom
                customStylesheetField.setVisible(true);
                repaint();
                break;
            default:
                customStylesheetField.setVisible(false);
                repaint();
                break;
        }
    }

    /**
     * Owner window for every DiskFile picker opened by the button handlers.
     */
    Frame parentFrame;
    /**
     * Provides the application preferences, the pipeline used to relativize URLs, and the
     * parameter storage that loadSettings reads and saveSettings writes.
     */
    ModuleBase module;
    private JPanel mapsPanel;
    private JPanel filterPanel;
    /**
     * Declared as JTextArea, but buildLayout creates it as a PreferencesTextArea tied to the
     * module's preferences. It holds the SerializationFilter text.
     */
    private JTextArea filterText;
    private JTextField calsNamespaceField;
    private JLabel calsNamespaceLabel;
    /**
     * Holds the CSSPropertyUnitMap text, which addCssUnitMapFile and insertCssUnitMapDefaults
     * edit.
     */
    private JTextPane cssUnitMapPane;
    private JButton chooseDestinationButton;
    private JButton chooseImageFolderButton;
    private JButton addCssFileButton;
    private JButton addUnicodeFileButton;
    private JLabel dpiLabel;
    private JLabel imageFolderLabel;
    private JTextField destinationField;
    private JLabel destinationLabel;
    /**
     * Selection is read and set by index only; the item strings added in the constructor are
     * display text.
     */
    private JComboBox embeddedImagesCombo;
    private JLabel embeddedImagesLabel;
    private JLabel encodingLabel;
    private JPanel generalPanel;
    private JTextField htmlNamespaceField;
    private JLabel htmlNamespaceLabel;
    private JTextField imageFolderField;
    private JPanel imagesPanel;
    private JCheckBox generatorInfoCheck;
    private JButton insertFilterDefaultsButton;
    private JCheckBox markTextNodesCheck;
    private JLabel optionsLabel;
    private JTextField encodingField;
    private JTextField resolutionField;
    private JLabel resolutionLabel;
    private JPanel cssButtonPanel;
    private JCheckBox prettyPrintCheck;
    private JComboBox linkedImagesCombo;
    private JLabel referencedImagesLabel;
    private JPanel resolutionPanel;
    private JCheckBox serializeNodeIdCheck;
    private JButton insertCssDefaultsButton;
    private JButton insertXmlDefaultsButton;
    private JLabel styleInfoLabel;
    private JPanel stylePanel;
    /**
     * Index 3 of this combo controls customStylesheetField's visibility.
     */
    private JComboBox stylesheetModeCombo;
    private JTextField customStylesheetField;
    private JTabbedPane tabbedPane;
    /**
     * The selected index is stored as a TableModel name by saveSettings.
     */
    private JComboBox tableModelCombo;
    private JLabel tableModelLabel;
    private JPanel xmlButtonPanel;
    /**
     * Holds the UnicodeTranslationMap text, which addUnicodeMapFile and insertXmlMapDefaults edit.
     */
    private JTextPane unicodeMapPane;
    private JLabel unicodeMapLabel;
    private JLabel cssUnitMapLabel;
    private JLabel attributeFilterLabel;
    private JScrollPane unicodeMapScroll;
    private JScrollPane cssUnitMapScroll;
    private JScrollPane filterScroll;
}
