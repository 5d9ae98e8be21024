/*
 * Builds a four-tab Swing form (General, Images, Objects, WordLink) for the settings of an
 * RtfImporter and moves values between the form and that importer's named parameters. The
 * constructor creates and lays out every control and fills the five image format combo boxes.
 * Callers then use loadParameters to copy parameter values into the controls and saveParameters to
 * write them back, converting combo indices, checkbox groups and numeric text into the String,
 * Boolean and Integer values the parameters hold. Action listeners keep dependent controls enabled
 * or disabled as checkboxes and combos change, and open file pickers and per-format option
 * dialogs. The entry order of the format combos is shared by initFormatChoices, formatIndexFor,
 * formatNameFor, formatHasOptions and the options button handlers, so a change to that order must
 * be made in all of them.
 */
package de.lanrovia.upcast.modules.editor;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.modules.ui.PNGOptionsDialog;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.sys.HostProperties;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * This panel allows setting the options for converting from RTF.
 */
public class ConverterOptionsPanel
        extends JPanel {
    /**
     * Owner window handed to the two file pickers and to every JPEG or PNG options dialog opened
     * from the image format rows.
     */
    Frame parentFrame;
    /**
     * The importer whose named parameters loadParameters reads and saveParameters writes. It also
     * supplies the application preferences for the file pickers and the pipeline used to make
     * picked paths relative and to check the Windows bridge when the WordLink mode is saved.
     */
    RtfImporter parameters;
    private JCheckBox applyListHeuristicsBox;
    private JLabel characterStyleLabel;
    private JButton chooseTempFolderButton;
    private JButton chooseSourceButton;
    /**
     * Stored under the CombineWithLogicalStyle key, not under a name taken from its label; its
     * default when the parameter is missing is true.
     */
    private JCheckBox allowClassStyleBox;
    private JCheckBox copyTempRtfBox;
    /**
     * Holds DefaultFontSize: either a positive integer or the text "*", which saveParameters also
     * writes whenever the text does not parse as an integer.
     */
    private JTextField defaultFontSizeField;
    private JLabel defaultFontSizeLabel;
    private JTextField emfCommandField;
    /**
     * Holds four entries instead of the seven of the other format combos, and its index 3 means
     * the WMF substitute rather than JPEG.
     */
    private JComboBox emfFormatCombo;
    private JTextField emfExtensionField;
    private JPanel emfPanel;
    private JButton emfOptionsButton;
    private JCheckBox flattenListBox;
    private JPanel flattenPanel;
    private JPanel flattenOptionsPanel;
    private JPanel generalPanel;
    private JCheckBox hoistInlinesBox;
    private JPanel exportImagesPanel;
    private JPanel imageOptionsPanel;
    private JLabel imageOptionsLabel;
    private JPanel resolutionPanel;
    private JLabel tempFolderLabel;
    private JPanel imagesPanel;
    private JTextField tempFolderField;
    /**
     * Master switch of the Images tab: includeImagesBoxActionPerformed enables or disables the
     * inline copies box, both resolution fields, the five format combos and their options buttons
     * from its state. Saved as the IncludeImages Boolean.
     */
    private JCheckBox includeImagesBox;
    /**
     * Read-only note on the WordLink tab; initFormatChoices hides it when
     * HostProperties.getHostPlatform() returns 1.
     */
    private JTextArea wordLinkNoteArea;
    /**
     * Read-only note on the Objects tab, shown or hidden by the same platform test as
     * wordLinkNoteArea.
     */
    private JTextArea mathTypeNoteArea;
    /**
     * Holds DefaultPixmapResolution; saveParameters stores a parsed integer of at least 1, or "*"
     * when the text is not an integer.
     */
    private JTextField defaultResolutionField;
    private JTextField jpegCommandField;
    private JComboBox jpegFormatCombo;
    private JTextField jpegExtensionField;
    private JPanel jpegPanel;
    private JButton jpegOptionsButton;
    /**
     * Text of WordLinkKillTimeout in seconds; saveParameters stores any integer text as an Integer
     * and 300 when parsing fails.
     */
    private JTextField killTimeoutField;
    /**
     * Its only effect on the parameters is the word serializemarkers in FlattenListOptions.
     */
    private JCheckBox serializeMarkersBox;
    private JTextField literalCharStyleField;
    /**
     * When ticked, enables the paragraph and character style name fields; its state is saved as
     * LiteralProcessing.
     */
    private JCheckBox literalProcessingBox;
    private JTextField literalParStyleField;
    private JPanel literalPanel;
    /**
     * Maps to the word Lines inside the WordLinkCommand string.
     */
    private JCheckBox linebreakMarkupBox;
    /**
     * Maps to the word Pages inside the WordLinkCommand string.
     */
    private JCheckBox pageBreakMarkupBox;
    private JCheckBox revisionTrackingBox;
    private JLabel mathTypeOptionsLabel;
    /**
     * Makes processDocRadio and processAllRadio mutually exclusive; which of them is selected is
     * set only in loadParameters.
     */
    private ButtonGroup modeGroup;
    private JLabel noteHandlingHintLabel;
    private JLabel noteHandlingLabel;
    private JComboBox noteHandlingCombo;
    private JLabel noteMarkerLabel;
    private JPanel noteHandlingPanel;
    /**
     * Indices 0, 1 and 2 correspond to the NoteMarkerValidation values none, warn and error in
     * both loadParameters and saveParameters.
     */
    private JComboBox markerMismatchCombo;
    private JLabel markerMismatchLabel;
    private JPanel markerMismatchPanel;
    private JCheckBox extractObjectBox;
    private JCheckBox embedBase64Box;
    /**
     * Not the same control as includeImagesBox: this one only adds the word image to
     * ObjectHandling on the Objects tab, while includeImagesBox drives IncludeImages and the
     * Images tab.
     */
    private JCheckBox includeImageBox;
    /**
     * Adds the word mathml to ObjectHandling; loadParameters ticks it when that word occurs
     * anywhere in the parameter text.
     */
    private JCheckBox includeMathMlBox;
    private JPanel objectsPanel;
    private JPanel formattingOptionsPanel;
    private JLabel generalOptionsLabel;
    /**
     * Holds ImageRenderingResolution; saveParameters clamps the parsed value into the range 20 to
     * 360 and stores 96 when the text is not an integer.
     */
    private JTextField renderingResolutionField;
    private JTextField pictCommandField;
    private JComboBox pictFormatCombo;
    private JTextField pictExtensionField;
    private JPanel pictPanel;
    private JButton pictOptionsButton;
    private JTextField pngCommandField;
    private JComboBox pngFormatCombo;
    private JTextField pngExtensionField;
    private JPanel pngPanel;
    private JButton pngOptionsButton;
    private JLabel paragraphStyleLabel;
    private JLabel pointsLabel;
    /**
     * The only child added directly to this panel; tabs are added in the order General, Images,
     * Objects, WordLink, which is also their index order.
     */
    private JTabbedPane optionsTabs;
    private JCheckBox removeEmptyInlinesBox;
    /**
     * Maps to the word Premacro inside WordLinkCommand.
     */
    private JCheckBox runPremacroBox;
    private JTextField sourceFileField;
    private JLabel sourceFileLabel;
    /**
     * Maps to the word Update inside WordLinkCommand; splitWordLinkCommand keeps it apart from
     * Updatelinks because words break only at upper-case letters.
     */
    private JCheckBox updateFieldsBox;
    /**
     * Maps to the word Updatelinks inside WordLinkCommand.
     */
    private JCheckBox updateHyperlinksBox;
    /**
     * Maps to the word Includelinkedimages inside WordLinkCommand.
     */
    private JCheckBox updateLinkedImagesBox;
    private JCheckBox cssPagebreaksBox;
    private JCheckBox inlineCopiesBox;
    private JTextField wmfCommandField;
    private JComboBox wmfFormatCombo;
    private JTextField wmfExtensionField;
    private JPanel wmfPanel;
    private JButton wmfOptionsButton;
    /**
     * Selecting this is saved as WordLinkMode "all" only when the Windows bridge reports itself
     * available; otherwise saveParameters writes "doc".
     */
    private JRadioButton processAllRadio;
    /**
     * Selected by loadParameters when WordLinkMode is exactly "doc", which is also the default for
     * a missing parameter.
     */
    private JRadioButton processDocRadio;
    private JPanel wordLinkPanel;
    private JLabel flattenOptionsLabel;
    private JLabel renderingDpiLabel;
    private JLabel exportImagesLabel;
    private JLabel wmfLabel;
    private JLabel wmfExtensionLabel;
    private JLabel wmfCommandLabel;
    private JLabel emfLabel;
    private JLabel emfExtensionLabel;
    private JLabel emfCommandLabel;
    private JLabel jpegLabel;
    private JLabel jpegExtensionLabel;
    private JLabel jpegCommandLabel;
    private JLabel pngLabel;
    private JLabel pngExtensionLabel;
    private JLabel pngCommandLabel;
    private JLabel pictLabel;
    private JLabel pictExtensionLabel;
    private JLabel pictCommandLabel;
    private JLabel objectOptionsLabel;
    private JLabel modeLabel;
    private JLabel wordLinkOptionsLabel;
    private JLabel killTimeoutLabel;
    private JLabel secondsLabel;
    private JLabel debuggingLabel;
    private JLabel incomingResolutionLabel;
    private JLabel defaultDpiLabel;
    private JLabel renderingResolutionLabel;
    private JSeparator separatorTop;
    private JSeparator separatorMiddle;
    private JSeparator separatorBottom;

    /** Creates a new ConverterOptionsPanel.
     * @param parentFrame the parent frame
     * @param parameters the converter to control
     */
    public ConverterOptionsPanel(Frame parentFrame, RtfImporter parameters) {
        this.parentFrame = parentFrame;
        this.parameters = parameters;
        // Must run before initFormatChoices: it creates every control, and initFormatChoices
        // dereferences the five format combos and both note areas, which are null until then.
        buildComponents();
        // Fills the combo entries; the text fields and checkboxes keep the values set in
        // buildComponents until a caller runs loadParameters.
        initFormatChoices();
    }

    /**
     * Rebuilds the entry lists of the five format combo boxes in the order formatIndexFor,
     * formatNameFor and formatHasOptions rely on, then sets the platform-dependent visibility of
     * the two note areas. Each list is emptied before it is filled, so a repeated call produces
     * the same entries instead of appending duplicates.
     */
    private void initFormatChoices() {
        wmfFormatCombo.removeAllItems();
        // With the default combo model, adding the first element to an emptied combo makes it the
        // selected item, so each combo leaves this method with index 0, "(no change)", selected.
        wmfFormatCombo.addItem("(no change)");
        wmfFormatCombo.addItem("external cmd:");
        wmfFormatCombo.addItem("*remove*");
        wmfFormatCombo.addItem("JPEG");
        wmfFormatCombo.addItem("PNG");
        wmfFormatCombo.addItem("BMP");
        wmfFormatCombo.addItem("PICT");
        // The EMF list stops at four entries, with index 3 for the WMF substitute, so
        // formatIndexFor results 4 to 6 are outside this combo and loadParameters falls back to
        // index 0 for them.
        emfFormatCombo.removeAllItems();
        emfFormatCombo.addItem("(no change)");
        emfFormatCombo.addItem("external cmd:");
        emfFormatCombo.addItem("*remove*");
        emfFormatCombo.addItem("use WMF subst.");
        // Same seven entries as the WMF list; the PNG and PICT lists below repeat them, which
        // keeps formatHasOptions, with its seven slots, valid for all four combos.
        jpegFormatCombo.removeAllItems();
        jpegFormatCombo.addItem("(no change)");
        jpegFormatCombo.addItem("external cmd:");
        jpegFormatCombo.addItem("*remove*");
        jpegFormatCombo.addItem("JPEG");
        jpegFormatCombo.addItem("PNG");
        jpegFormatCombo.addItem("BMP");
        jpegFormatCombo.addItem("PICT");
        pngFormatCombo.removeAllItems();
        pngFormatCombo.addItem("(no change)");
        pngFormatCombo.addItem("external cmd:");
        pngFormatCombo.addItem("*remove*");
        pngFormatCombo.addItem("JPEG");
        pngFormatCombo.addItem("PNG");
        pngFormatCombo.addItem("BMP");
        pngFormatCombo.addItem("PICT");
        pictFormatCombo.removeAllItems();
        pictFormatCombo.addItem("(no change)");
        pictFormatCombo.addItem("external cmd:");
        pictFormatCombo.addItem("*remove*");
        pictFormatCombo.addItem("JPEG");
        pictFormatCombo.addItem("PNG");
        pictFormatCombo.addItem("BMP");
        pictFormatCombo.addItem("PICT");
        // Both notes use the same test: they are hidden when getHostPlatform returns 1 and shown
        // for any other value. The test runs once, at construction, not each time the panel is
        // shown.
        mathTypeNoteArea.setVisible(
                HostProperties.getHostPlatform() != 1);
        wordLinkNoteArea.setVisible(
                HostProperties.getHostPlatform() != 1);
    }

    /**
     * Creates every control first, then configures and places them tab by tab. The General and
     * Images tabs use GridBagLayout, while each image format row, the Objects tab and the WordLink
     * tab use the GroupLayout of the org.jdesktop library. Listeners added here only forward to
     * the private handler methods further down; no control gets its saved value here, which is
     * left to loadParameters.
     */
    private void buildComponents() {
        modeGroup = new ButtonGroup();
        optionsTabs = new JTabbedPane();
        generalPanel = new JPanel();
        generalOptionsLabel = new JLabel();
        sourceFileLabel = new JLabel();
        sourceFileField = new JTextField();
        chooseSourceButton = new JButton();
        formattingOptionsPanel = new JPanel();
        hoistInlinesBox = new JCheckBox();
        removeEmptyInlinesBox = new JCheckBox();
        allowClassStyleBox = new JCheckBox();
        revisionTrackingBox = new JCheckBox();
        cssPagebreaksBox = new JCheckBox();
        applyListHeuristicsBox = new JCheckBox();
        flattenPanel = new JPanel();
        flattenListBox = new JCheckBox();
        flattenOptionsLabel = new JLabel();
        flattenOptionsPanel = new JPanel();
        serializeMarkersBox = new JCheckBox();
        separatorTop = new JSeparator();
        defaultFontSizeLabel = new JLabel();
        defaultFontSizeField = new JTextField();
        pointsLabel = new JLabel();
        separatorMiddle = new JSeparator();
        noteHandlingLabel = new JLabel();
        noteHandlingHintLabel = new JLabel();
        noteHandlingPanel = new JPanel();
        noteMarkerLabel = new JLabel();
        noteHandlingCombo = new JComboBox<>();
        markerMismatchPanel = new JPanel();
        markerMismatchLabel = new JLabel();
        markerMismatchCombo = new JComboBox<>();
        separatorBottom = new JSeparator();
        literalPanel = new JPanel();
        literalProcessingBox = new JCheckBox();
        literalCharStyleField = new JTextField();
        characterStyleLabel = new JLabel();
        literalParStyleField = new JTextField();
        paragraphStyleLabel = new JLabel();
        imagesPanel = new JPanel();
        includeImagesBox = new JCheckBox();
        imageOptionsLabel = new JLabel();
        imageOptionsPanel = new JPanel();
        inlineCopiesBox = new JCheckBox();
        resolutionPanel = new JPanel();
        incomingResolutionLabel = new JLabel();
        defaultResolutionField = new JTextField();
        defaultDpiLabel = new JLabel();
        renderingResolutionLabel = new JLabel();
        renderingResolutionField = new JTextField();
        renderingDpiLabel = new JLabel();
        exportImagesPanel = new JPanel();
        exportImagesLabel = new JLabel();
        wmfPanel = new JPanel();
        wmfLabel = new JLabel();
        wmfFormatCombo = new JComboBox<>();
        wmfOptionsButton = new JButton();
        wmfExtensionLabel = new JLabel();
        wmfExtensionField = new JTextField();
        wmfCommandLabel = new JLabel();
        wmfCommandField = new JTextField();
        emfPanel = new JPanel();
        emfLabel = new JLabel();
        emfFormatCombo = new JComboBox<>();
        emfOptionsButton = new JButton();
        emfExtensionLabel = new JLabel();
        emfExtensionField = new JTextField();
        emfCommandLabel = new JLabel();
        emfCommandField = new JTextField();
        jpegPanel = new JPanel();
        jpegLabel = new JLabel();
        jpegFormatCombo = new JComboBox<>();
        jpegOptionsButton = new JButton();
        jpegExtensionLabel = new JLabel();
        jpegExtensionField = new JTextField();
        jpegCommandLabel = new JLabel();
        jpegCommandField = new JTextField();
        pngPanel = new JPanel();
        pngLabel = new JLabel();
        pngFormatCombo = new JComboBox<>();
        pngOptionsButton = new JButton();
        pngExtensionLabel = new JLabel();
        pngExtensionField = new JTextField();
        pngCommandLabel = new JLabel();
        pngCommandField = new JTextField();
        pictPanel = new JPanel();
        pictLabel = new JLabel();
        pictFormatCombo = new JComboBox<>();
        pictOptionsButton = new JButton();
        pictExtensionLabel = new JLabel();
        pictExtensionField = new JTextField();
        pictCommandLabel = new JLabel();
        pictCommandField = new JTextField();
        tempFolderLabel = new JLabel();
        tempFolderField = new JTextField();
        chooseTempFolderButton = new JButton();
        objectsPanel = new JPanel();
        objectOptionsLabel = new JLabel();
        mathTypeOptionsLabel = new JLabel();
        includeImageBox = new JCheckBox();
        embedBase64Box = new JCheckBox();
        includeMathMlBox = new JCheckBox();
        extractObjectBox = new JCheckBox();
        mathTypeNoteArea = new JTextArea();
        wordLinkPanel = new JPanel();
        modeLabel = new JLabel();
        processDocRadio = new JRadioButton();
        processAllRadio = new JRadioButton();
        wordLinkOptionsLabel = new JLabel();
        runPremacroBox = new JCheckBox();
        updateFieldsBox = new JCheckBox();
        updateLinkedImagesBox = new JCheckBox();
        pageBreakMarkupBox = new JCheckBox();
        linebreakMarkupBox = new JCheckBox();
        killTimeoutLabel = new JLabel();
        killTimeoutField = new JTextField();
        secondsLabel = new JLabel();
        debuggingLabel = new JLabel();
        copyTempRtfBox = new JCheckBox();
        updateHyperlinksBox = new JCheckBox();
        wordLinkNoteArea = new JTextArea();
        // This panel and most sub-panels are non-opaque, and checkboxes call
        // setContentAreaFilled(false), so the background of the containing window shows through
        // instead of each control painting its own.
        setOpaque(false);
        setLayout(new GridBagLayout());
        // Minimum and preferred size are both 720 by 670 pixels; the General and Images tabs
        // request the same size, while the Objects and WordLink tabs set only a preferred size.
        optionsTabs.setMinimumSize(new Dimension(720, 670));
        optionsTabs.setPreferredSize(new Dimension(720, 670));
        optionsTabs.setRequestFocusEnabled(false);
        generalPanel.setMinimumSize(new Dimension(720, 670));
        generalPanel.setOpaque(false);
        generalPanel.setPreferredSize(new Dimension(720, 670));
        generalPanel.setLayout(new GridBagLayout());
        // General tab rows: 0 source file, 1 formatting checkboxes, 2 separator, 3 default font
        // size, 4 separator, 5 and 6 note handling, 7 separator, 8 literal styles. Column 0 holds
        // the right-aligned labels.
        generalOptionsLabel.setText("Options:");
        GridBagConstraints gridBagConstraints;
        // GridBagLayout places a component by gridx and gridy, not by add order, which is why this
        // row 1 label can be added before the row 0 controls.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints.insets = new Insets(12, 20, 12, 20);
        generalPanel.add(generalOptionsLabel, gridBagConstraints);
        sourceFileLabel.setText("Source file:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new Insets(12, 20, 12, 20);
        generalPanel.add(sourceFileLabel, gridBagConstraints);
        sourceFileField.setText("jTextField1");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        // The source field spans columns 1 and 2 and, with weightx 1.0 and horizontal fill, takes
        // all spare width; the choose button sits in column 3.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(12, 0, 12, 0);
        generalPanel.add(sourceFileField, gridBagConstraints);
        chooseSourceButton.setText("Choose File...");
        chooseSourceButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chooseSourceButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(12, 12, 12, 32);
        generalPanel.add(chooseSourceButton, gridBagConstraints);
        formattingOptionsPanel.setOpaque(false);
        // BoxLayout along the Y axis stacks children in add order, so the order of the add calls
        // below is the on-screen order of the formatting checkboxes.
        formattingOptionsPanel.setLayout(new BoxLayout(formattingOptionsPanel, BoxLayout.Y_AXIS));
        hoistInlinesBox.setText("Hoist common inline properties to parent");
        hoistInlinesBox.setContentAreaFilled(false);
        hoistInlinesBox.setMargin(new Insets(0, 0, 0, 0));
        formattingOptionsPanel.add(hoistInlinesBox);
        removeEmptyInlinesBox.setText("Remove empty inlines");
        removeEmptyInlinesBox.setContentAreaFilled(false);
        removeEmptyInlinesBox.setMargin(new Insets(0, 0, 0, 0));
        formattingOptionsPanel.add(removeEmptyInlinesBox);
        allowClassStyleBox.setText("Allow 'class' and 'style' attributes simultaneously on <inline> elements");
        allowClassStyleBox.setContentAreaFilled(false);
        allowClassStyleBox.setMargin(new Insets(0, 0, 0, 0));
        formattingOptionsPanel.add(allowClassStyleBox);
        revisionTrackingBox.setText("Markup revision tracking using <inserted> and <deleted>");
        revisionTrackingBox.setContentAreaFilled(false);
        revisionTrackingBox.setMargin(new Insets(0, 0, 0, 0));
        formattingOptionsPanel.add(revisionTrackingBox);
        cssPagebreaksBox.setText("Use CSS for forced pagebreaks (where possible)");
        cssPagebreaksBox.setContentAreaFilled(false);
        cssPagebreaksBox.setMargin(new Insets(0, 0, 0, 0));
        formattingOptionsPanel.add(cssPagebreaksBox);
        applyListHeuristicsBox.setText("Apply list structuring heuristics");
        applyListHeuristicsBox.setContentAreaFilled(false);
        applyListHeuristicsBox.setMargin(new Insets(0, 0, 0, 0));
        formattingOptionsPanel.add(applyListHeuristicsBox);
        // BoxLayout positions each child by its X alignment; 0.0 puts this nested panel's left
        // edge on the alignment line of the checkbox column.
        flattenPanel.setAlignmentX(0.0F);
        flattenPanel.setOpaque(false);
        flattenPanel.setLayout(new GridBagLayout());
        flattenListBox.setText("Flatten list structures");
        flattenListBox.setToolTipText("when checked, flattens the list structures to only the content items (paragraphs, tables, etc.) and adding attributes to those elements allowing re-creation of the list structures at a later stage");
        flattenListBox.setContentAreaFilled(false);
        flattenListBox.setMargin(new Insets(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Inside flattenPanel the checkbox sits in column 0, the label in column 1 and the options
        // panel in column 2; the weights of 1.0 on column 2 give it all spare space.
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        flattenPanel.add(flattenListBox, gridBagConstraints);
        flattenOptionsLabel.setText("   Flatten options:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints.insets = new Insets(3, 0, 0, 0);
        flattenPanel.add(flattenOptionsLabel, gridBagConstraints);
        flattenOptionsPanel.setOpaque(false);
        flattenOptionsPanel.setLayout(new BoxLayout(flattenOptionsPanel, BoxLayout.Y_AXIS));
        serializeMarkersBox.setText("serialize markers");
        serializeMarkersBox.setContentAreaFilled(false);
        flattenOptionsPanel.add(serializeMarkersBox);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        flattenPanel.add(flattenOptionsPanel, gridBagConstraints);
        formattingOptionsPanel.add(flattenPanel);
        // The whole checkbox stack occupies row 1 from column 1 to the end of the row, beside the
        // Options label in column 0.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(12, 0, 12, 0);
        generalPanel.add(formattingOptionsPanel, gridBagConstraints);
        // Each separator spans all columns with horizontal fill and the same 20-pixel side insets
        // as the labels.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 20, 0, 20);
        generalPanel.add(separatorTop, gridBagConstraints);
        defaultFontSizeLabel.setText("Default font size:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new Insets(0, 20, 0, 20);
        generalPanel.add(defaultFontSizeLabel, gridBagConstraints);
        defaultFontSizeField.setText("jTextField1");
        // Equal minimum and preferred size give the field a constant 48 by 22 pixel box whatever
        // text it holds; the pt label follows in column 2.
        defaultFontSizeField.setMinimumSize(new Dimension(48, 22));
        defaultFontSizeField.setPreferredSize(new Dimension(48, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(0, 0, 0, 8);
        generalPanel.add(defaultFontSizeField, gridBagConstraints);
        pointsLabel.setText("pt");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        generalPanel.add(pointsLabel, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 20, 0, 20);
        generalPanel.add(separatorMiddle, gridBagConstraints);
        // The label in row 5 pairs with markerMismatchPanel, which is also placed in row 5, while
        // the hint label in row 6 pairs with noteHandlingPanel, so the mismatch combo appears
        // above the marker combo despite being built later.
        noteHandlingLabel.setText("Note handling options:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new Insets(0, 20, 0, 20);
        generalPanel.add(noteHandlingLabel, gridBagConstraints);
        noteHandlingHintLabel.setFont(new Font("Lucida Grande", Font.ITALIC, 10));
        noteHandlingHintLabel.setText("(foot/endnotes, annotations)");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new Insets(0, 20, 0, 20);
        generalPanel.add(noteHandlingHintLabel, gridBagConstraints);
        noteHandlingPanel.setOpaque(false);
        noteHandlingPanel.setLayout(new GridBagLayout());
        noteMarkerLabel.setText("Marker in note definition:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        noteHandlingPanel.add(noteMarkerLabel, gridBagConstraints);
        // The entry order maps to NoteMarkerHandling: 0 remove-style, 1 remove-content, 2 include.
        // loadParameters and saveParameters use these indices directly.
        noteHandlingCombo.setModel(new DefaultComboBoxModel<>(new String[]{
                "remove based on note reference character style",
                "remove based on content of reference", "include unchanged"}));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        noteHandlingPanel.add(noteHandlingCombo, gridBagConstraints);
        // noteHandlingPanel goes into row 6, next to the hint label, and spans the rest of the row
        // with horizontal fill.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 0, 20);
        generalPanel.add(noteHandlingPanel, gridBagConstraints);
        markerMismatchPanel.setOpaque(false);
        markerMismatchPanel.setLayout(new GridBagLayout());
        markerMismatchLabel.setText("On marker mismatch between reference and definition:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        markerMismatchPanel.add(markerMismatchLabel, gridBagConstraints);
        markerMismatchCombo.setModel(new DefaultComboBoxModel<>(new String[]{
                "do nothing", "issue warning", "issue error"}));
        // Index 2, "issue error", matches the "error" default that loadParameters applies when
        // NoteMarkerValidation is missing; loadParameters replaces this selection in every case.
        markerMismatchCombo.setSelectedIndex(2);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        markerMismatchPanel.add(markerMismatchCombo, gridBagConstraints);
        // markerMismatchPanel goes into row 5, next to noteHandlingLabel.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 0, 20);
        generalPanel.add(markerMismatchPanel, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 20, 0, 20);
        generalPanel.add(separatorBottom, gridBagConstraints);
        // literalPanel grid: row 0 holds the checkbox, the paragraph style label and field; row 1
        // holds the character style label and field. The character field is added first but still
        // lands in row 1.
        literalPanel.setOpaque(false);
        literalPanel.setLayout(new GridBagLayout());
        literalProcessingBox.setText("Literal pass-through styles:");
        literalProcessingBox.setContentAreaFilled(false);
        literalProcessingBox.setMargin(new Insets(0, 0, 0, 0));
        literalProcessingBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                literalProcessingBoxActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.insets = new Insets(12, 20, 12, 20);
        literalPanel.add(literalProcessingBox, gridBagConstraints);
        literalCharStyleField.setText("jTextField2");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        literalPanel.add(literalCharStyleField, gridBagConstraints);
        characterStyleLabel.setText("Character style names:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_END;
        // weighty 1.0 on the row 1 label gives that row the spare height of literalPanel, so both
        // rows stay packed at the top.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 12);
        literalPanel.add(characterStyleLabel, gridBagConstraints);
        literalParStyleField.setText("jTextField1");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(12, 0, 0, 0);
        literalPanel.add(literalParStyleField, gridBagConstraints);
        paragraphStyleLabel.setText("Paragraph style names:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints.insets = new Insets(12, 0, 0, 12);
        literalPanel.add(paragraphStyleLabel, gridBagConstraints);
        // With fill BOTH and both weights at 1.0, the literal panel in row 8 absorbs the leftover
        // height and width of the General tab.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 20);
        generalPanel.add(literalPanel, gridBagConstraints);
        optionsTabs.addTab("General", generalPanel);
        // Images tab rows: 0 include images, 1 temporary folder, 2 options, 3 resolution panel, 4
        // export panel with the five format rows.
        imagesPanel.setMinimumSize(new Dimension(720, 670));
        imagesPanel.setOpaque(false);
        imagesPanel.setPreferredSize(new Dimension(720, 670));
        imagesPanel.setLayout(new GridBagLayout());
        includeImagesBox.setText("Include images");
        includeImagesBox.setContentAreaFilled(false);
        includeImagesBox.setMargin(new Insets(0, 0, 0, 0));
        includeImagesBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                includeImagesBoxActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.insets = new Insets(0, 20, 0, 20);
        imagesPanel.add(includeImagesBox, gridBagConstraints);
        imageOptionsLabel.setText("Options:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints.insets = new Insets(12, 20, 12, 20);
        imagesPanel.add(imageOptionsLabel, gridBagConstraints);
        imageOptionsPanel.setOpaque(false);
        imageOptionsPanel.setLayout(new BoxLayout(imageOptionsPanel, BoxLayout.Y_AXIS));
        // Saved as InlineReferencedImages; disabled whenever includeImagesBox is cleared.
        inlineCopiesBox.setText("Use inline copies instead of referenced original images (if available)");
        inlineCopiesBox.setContentAreaFilled(false);
        inlineCopiesBox.setMargin(new Insets(0, 0, 0, 0));
        imageOptionsPanel.add(inlineCopiesBox);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.insets = new Insets(12, 0, 12, 20);
        imagesPanel.add(imageOptionsPanel, gridBagConstraints);
        // resolutionPanel: row 0 for the incoming default resolution, row 1 for the outgoing
        // rendering resolution, each as label, field and dpi label.
        resolutionPanel.setOpaque(false);
        resolutionPanel.setLayout(new GridBagLayout());
        incomingResolutionLabel.setText("Incoming images default resolution:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints.insets = new Insets(0, 20, 8, 20);
        resolutionPanel.add(incomingResolutionLabel, gridBagConstraints);
        defaultResolutionField.setText("jTextField1");
        // Both resolution fields get a fixed 40 by 22 pixel box, in the same way as the font size
        // field.
        defaultResolutionField.setMinimumSize(new Dimension(40, 22));
        defaultResolutionField.setPreferredSize(new Dimension(40, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        resolutionPanel.add(defaultResolutionField, gridBagConstraints);
        defaultDpiLabel.setText("dpi");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 8, 0, 20);
        resolutionPanel.add(defaultDpiLabel, gridBagConstraints);
        renderingResolutionLabel.setText("Outgoing images rendering resolution:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints.insets = new Insets(0, 20, 8, 20);
        resolutionPanel.add(renderingResolutionLabel, gridBagConstraints);
        renderingResolutionField.setText("jTextField2");
        renderingResolutionField.setMinimumSize(new Dimension(40, 22));
        renderingResolutionField.setPreferredSize(new Dimension(40, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        resolutionPanel.add(renderingResolutionField, gridBagConstraints);
        renderingDpiLabel.setText("dpi");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 8, 0, 20);
        resolutionPanel.add(renderingDpiLabel, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        imagesPanel.add(resolutionPanel, gridBagConstraints);
        // BoxLayout along the Y axis stacks the heading and then the five format rows in add
        // order: WMF, EMF, JPEG, PNG, PICT.
        exportImagesPanel.setOpaque(false);
        exportImagesPanel.setLayout(new BoxLayout(exportImagesPanel, BoxLayout.Y_AXIS));
        exportImagesLabel.setText("Export embedded images of type\u2026");
        exportImagesLabel.setVerticalAlignment(SwingConstants.TOP);
        exportImagesLabel.setAlignmentY(0.0F);
        exportImagesLabel.setHorizontalTextPosition(SwingConstants.LEADING);
        exportImagesPanel.add(exportImagesLabel);
        // Alignment 0.0 on both axes lines each format row up with the heading's left and top
        // edges in the BoxLayout column.
        wmfPanel.setAlignmentX(0.0F);
        wmfPanel.setAlignmentY(0.0F);
        wmfPanel.setOpaque(false);
        wmfLabel.setText("WMF to");
        // Every selection change in this combo reruns updateFormatControls for the WMF row, which
        // enables or disables the options button and the command and extension fields.
        wmfFormatCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                wmfFormatComboActionPerformed(evt);
            }
        });
        wmfOptionsButton.setText("Options\u2026");
        wmfOptionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                wmfOptionsButtonActionPerformed(evt);
            }
        });
        wmfExtensionLabel.setText("File extension:");
        wmfExtensionField.setText("jTextField3");
        wmfCommandLabel.setText("Command:");
        wmfCommandField.setText("jTextField4");
        // Each format row has two lines: label, combo and options button on the first; extension
        // label and field under the combo, command label and field under the button on the second.
        // The combo is fixed at 152 pixels, and the extension field, with zero minimum and
        // preferred width, takes its width from that column.
        GroupLayout wmfPanelLayout = new GroupLayout(wmfPanel);
        wmfPanel.setLayout(wmfPanelLayout);
        wmfPanelLayout.setHorizontalGroup(wmfPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(wmfPanelLayout.createSequentialGroup().add(wmfLabel).addPreferredGap(LayoutStyle.RELATED)
                .add(wmfPanelLayout.createParallelGroup(GroupLayout.LEADING, false)
                .add(wmfPanelLayout.createSequentialGroup().add(wmfExtensionLabel).addPreferredGap(LayoutStyle.RELATED)
                        .add(wmfExtensionField, 0, 0, Short.MAX_VALUE))
                .add(wmfFormatCombo, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(wmfPanelLayout.createParallelGroup(GroupLayout.LEADING).add(wmfOptionsButton)
                .add(wmfPanelLayout.createSequentialGroup().add(wmfCommandLabel).addPreferredGap(LayoutStyle.RELATED)
                        .add(wmfCommandField, GroupLayout.DEFAULT_SIZE, 512, Short.MAX_VALUE)))
                .addContainerGap()));
        // BASELINE groups align the text baselines of each line's controls; the trailing container
        // gap with Short.MAX_VALUE absorbs spare height, keeping both lines at the top of the row.
        wmfPanelLayout.setVerticalGroup(wmfPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(wmfPanelLayout.createSequentialGroup()
                .add(wmfPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(wmfLabel)
                        .add(wmfFormatCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(wmfOptionsButton))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(wmfPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(wmfExtensionLabel)
                        .add(wmfExtensionField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(wmfCommandLabel)
                        .add(wmfCommandField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        // Rows are added after their layout is complete; the add order here sets the top-to-bottom
        // order of the format rows.
        exportImagesPanel.add(wmfPanel);
        emfPanel.setAlignmentX(0.0F);
        emfPanel.setAlignmentY(0.0F);
        emfPanel.setOpaque(false);
        emfLabel.setText("EMF to");
        emfFormatCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                emfFormatComboActionPerformed(evt);
            }
        });
        emfOptionsButton.setText("Options\u2026");
        emfOptionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                emfOptionsButtonActionPerformed(evt);
            }
        });
        emfExtensionLabel.setText("File extension:");
        emfExtensionField.setText("jTextField3");
        emfCommandLabel.setText("Command:");
        emfCommandField.setText("jTextField4");
        // Same two-line structure as the WMF row; only the preferred width of the command field
        // differs (516 here, 512 for WMF).
        GroupLayout emfPanelLayout = new GroupLayout(emfPanel);
        emfPanel.setLayout(emfPanelLayout);
        emfPanelLayout.setHorizontalGroup(emfPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(emfPanelLayout.createSequentialGroup().add(emfLabel).addPreferredGap(LayoutStyle.RELATED)
                .add(emfPanelLayout.createParallelGroup(GroupLayout.LEADING, false)
                .add(emfPanelLayout.createSequentialGroup().add(emfExtensionLabel).addPreferredGap(LayoutStyle.RELATED)
                        .add(emfExtensionField, 0, 0, Short.MAX_VALUE))
                .add(emfFormatCombo, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(emfPanelLayout.createParallelGroup(GroupLayout.LEADING).add(emfOptionsButton)
                .add(emfPanelLayout.createSequentialGroup().add(emfCommandLabel).addPreferredGap(LayoutStyle.RELATED)
                        .add(emfCommandField, GroupLayout.DEFAULT_SIZE, 516, Short.MAX_VALUE)))
                .addContainerGap()));
        emfPanelLayout.setVerticalGroup(emfPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(emfPanelLayout.createSequentialGroup()
                .add(emfPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(emfLabel)
                        .add(emfFormatCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(emfOptionsButton))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(emfPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(emfExtensionLabel)
                        .add(emfExtensionField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(emfCommandLabel)
                        .add(emfCommandField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        exportImagesPanel.add(emfPanel);
        jpegPanel.setAlignmentX(0.0F);
        jpegPanel.setAlignmentY(0.0F);
        jpegPanel.setOpaque(false);
        jpegLabel.setText("JPEG to");
        jpegFormatCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jpegFormatComboActionPerformed(evt);
            }
        });
        jpegOptionsButton.setText("Options\u2026");
        jpegOptionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jpegOptionsButtonActionPerformed(evt);
            }
        });
        jpegExtensionLabel.setText("File extension:");
        jpegExtensionField.setText("jTextField3");
        jpegCommandLabel.setText("Command:");
        jpegCommandField.setText("jTextField4");
        // Same two-line structure as the WMF row, with a preferred command field width of 514.
        GroupLayout jpegPanelLayout = new GroupLayout(jpegPanel);
        jpegPanel.setLayout(jpegPanelLayout);
        jpegPanelLayout.setHorizontalGroup(jpegPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(jpegPanelLayout.createSequentialGroup().add(jpegLabel).addPreferredGap(LayoutStyle.RELATED)
                .add(jpegPanelLayout.createParallelGroup(GroupLayout.LEADING, false)
                .add(jpegPanelLayout.createSequentialGroup().add(jpegExtensionLabel).addPreferredGap(LayoutStyle.RELATED)
                        .add(jpegExtensionField, 0, 0, Short.MAX_VALUE))
                .add(jpegFormatCombo, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jpegPanelLayout.createParallelGroup(GroupLayout.LEADING).add(jpegOptionsButton)
                .add(jpegPanelLayout.createSequentialGroup().add(jpegCommandLabel).addPreferredGap(LayoutStyle.RELATED)
                        .add(jpegCommandField, GroupLayout.DEFAULT_SIZE, 514, Short.MAX_VALUE)))
                .addContainerGap()));
        jpegPanelLayout.setVerticalGroup(jpegPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(jpegPanelLayout.createSequentialGroup()
                .add(jpegPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(jpegLabel)
                        .add(jpegFormatCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(jpegOptionsButton))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jpegPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(jpegExtensionLabel)
                        .add(jpegExtensionField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(jpegCommandLabel)
                        .add(jpegCommandField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        exportImagesPanel.add(jpegPanel);
        pngPanel.setAlignmentX(0.0F);
        pngPanel.setAlignmentY(0.0F);
        pngPanel.setOpaque(false);
        pngLabel.setText("PNG to");
        pngFormatCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pngFormatComboActionPerformed(evt);
            }
        });
        pngOptionsButton.setText("Options\u2026");
        pngOptionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pngOptionsButtonActionPerformed(evt);
            }
        });
        pngExtensionLabel.setText("File extension:");
        pngExtensionField.setText("jTextField3");
        pngCommandLabel.setText("Command:");
        pngCommandField.setText("jTextField4");
        // Same two-line structure as the WMF row, with a preferred command field width of 515.
        GroupLayout pngPanelLayout = new GroupLayout(pngPanel);
        pngPanel.setLayout(pngPanelLayout);
        pngPanelLayout.setHorizontalGroup(pngPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(pngPanelLayout.createSequentialGroup().add(pngLabel).addPreferredGap(LayoutStyle.RELATED)
                .add(pngPanelLayout.createParallelGroup(GroupLayout.LEADING, false)
                .add(pngPanelLayout.createSequentialGroup().add(pngExtensionLabel).addPreferredGap(LayoutStyle.RELATED)
                        .add(pngExtensionField, 0, 0, Short.MAX_VALUE))
                .add(pngFormatCombo, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pngPanelLayout.createParallelGroup(GroupLayout.LEADING).add(pngOptionsButton)
                .add(pngPanelLayout.createSequentialGroup().add(pngCommandLabel).addPreferredGap(LayoutStyle.RELATED)
                        .add(pngCommandField, GroupLayout.DEFAULT_SIZE, 515, Short.MAX_VALUE)))
                .addContainerGap()));
        pngPanelLayout.setVerticalGroup(pngPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(pngPanelLayout.createSequentialGroup()
                .add(pngPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(pngLabel)
                        .add(pngFormatCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(pngOptionsButton))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pngPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(pngExtensionLabel)
                        .add(pngExtensionField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(pngCommandLabel)
                        .add(pngCommandField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        exportImagesPanel.add(pngPanel);
        pictPanel.setAlignmentX(0.0F);
        pictPanel.setAlignmentY(0.0F);
        pictPanel.setOpaque(false);
        pictLabel.setText("PICT to");
        pictFormatCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pictFormatComboActionPerformed(evt);
            }
        });
        pictOptionsButton.setText("Options\u2026");
        pictOptionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pictOptionsButtonActionPerformed(evt);
            }
        });
        pictExtensionLabel.setText("File extension:");
        pictExtensionField.setText("jTextField3");
        pictCommandLabel.setText("Command:");
        pictCommandField.setText("jTextField4");
        // Same two-line structure as the WMF row, with a preferred command field width of 513.
        GroupLayout pictPanelLayout = new GroupLayout(pictPanel);
        pictPanel.setLayout(pictPanelLayout);
        pictPanelLayout.setHorizontalGroup(pictPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(pictPanelLayout.createSequentialGroup().add(pictLabel).addPreferredGap(LayoutStyle.RELATED)
                .add(pictPanelLayout.createParallelGroup(GroupLayout.LEADING, false)
                .add(pictPanelLayout.createSequentialGroup().add(pictExtensionLabel).addPreferredGap(LayoutStyle.RELATED)
                        .add(pictExtensionField, 0, 0, Short.MAX_VALUE))
                .add(pictFormatCombo, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pictPanelLayout.createParallelGroup(GroupLayout.LEADING).add(pictOptionsButton)
                .add(pictPanelLayout.createSequentialGroup().add(pictCommandLabel).addPreferredGap(LayoutStyle.RELATED)
                        .add(pictCommandField, GroupLayout.DEFAULT_SIZE, 513, Short.MAX_VALUE)))
                .addContainerGap()));
        pictPanelLayout.setVerticalGroup(pictPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(pictPanelLayout.createSequentialGroup()
                .add(pictPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(pictLabel)
                        .add(pictFormatCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(pictOptionsButton))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pictPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(pictExtensionLabel)
                        .add(pictExtensionField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(pictCommandLabel)
                        .add(pictCommandField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        exportImagesPanel.add(pictPanel);
        // The export panel in row 4 spans the tab and, with weighty 1.0, takes the spare height
        // below the resolution settings.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(20, 20, 20, 0);
        imagesPanel.add(exportImagesPanel, gridBagConstraints);
        // The temporary folder row sits in row 1, between the include images checkbox and the
        // options row, even though it is built last.
        tempFolderLabel.setText("Temporary images folder:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints.insets = new Insets(12, 20, 12, 20);
        imagesPanel.add(tempFolderLabel, gridBagConstraints);
        tempFolderField.setText("jTextField1");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 12);
        imagesPanel.add(tempFolderField, gridBagConstraints);
        chooseTempFolderButton.setText("Choose\u2026");
        chooseTempFolderButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chooseTempFolderButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(0, 0, 0, 20);
        imagesPanel.add(chooseTempFolderButton, gridBagConstraints);
        optionsTabs.addTab("Images", imagesPanel);
        // The Objects tab sets only a preferred size, unlike the General and Images tabs, which
        // also set a minimum.
        objectsPanel.setOpaque(false);
        objectsPanel.setPreferredSize(new Dimension(720, 670));
        objectOptionsLabel.setText("General options:");
        mathTypeOptionsLabel.setText("MathType\u2122 Options:");
        includeImageBox.setText("Include image representation");
        includeImageBox.setContentAreaFilled(false);
        includeImageBox.setMargin(new Insets(0, 0, 0, 0));
        embedBase64Box.setText("Embed binary OLE object data as base64-encoded text");
        embedBase64Box.setContentAreaFilled(false);
        embedBase64Box.setMargin(new Insets(0, 0, 0, 0));
        includeMathMlBox.setText("Include MathML representation");
        includeMathMlBox.setContentAreaFilled(false);
        includeMathMlBox.setMargin(new Insets(0, 0, 0, 0));
        extractObjectBox.setText("Extract object from OLE object and serialize to file ");
        extractObjectBox.setContentAreaFilled(false);
        extractObjectBox.setMargin(new Insets(0, 0, 0, 0));
        // Read-only, word-wrapped, borderless and non-opaque text in red, so the note reads like a
        // multi-line label that cannot take focus from a mouse click.
        mathTypeNoteArea.setColumns(20);
        mathTypeNoteArea.setEditable(false);
        mathTypeNoteArea.setFont(new Font("Lucida Grande", Font.PLAIN, 12));
        mathTypeNoteArea.setForeground(new Color(204, 0, 0));
        mathTypeNoteArea.setLineWrap(true);
        mathTypeNoteArea.setRows(5);
        mathTypeNoteArea.setText("NOTE: This setting will only have an effect when running under Windows with MathType 5.2 and MathLink installed and active.");
        mathTypeNoteArea.setWrapStyleWord(true);
        mathTypeNoteArea.setBorder(null);
        mathTypeNoteArea.setOpaque(false);
        mathTypeNoteArea.setRequestFocusEnabled(false);
        // Horizontal layout: a 20-pixel indent, a column of right-aligned labels, a 17-pixel gap
        // and the checkbox column; the note area sits on its own line behind a fixed 194-pixel
        // indent.
        GroupLayout objectsPanelLayout = new GroupLayout(objectsPanel);
        objectsPanel.setLayout(objectsPanelLayout);
        objectsPanelLayout.setHorizontalGroup(objectsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(objectsPanelLayout.createSequentialGroup()
                .add(objectsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(objectsPanelLayout.createSequentialGroup().add(20, 20, 20)
                .add(objectsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(GroupLayout.TRAILING, mathTypeOptionsLabel)
                        .add(GroupLayout.TRAILING, objectOptionsLabel))
                .add(17, 17, 17)
                .add(objectsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(extractObjectBox).add(includeImageBox).add(embedBase64Box).add(includeMathMlBox)))
                .add(objectsPanelLayout.createSequentialGroup().add(194, 194, 194).add(mathTypeNoteArea)))
                .addContainerGap()));
        // Vertically the three object checkboxes are stacked, then after a larger gap the MathML
        // box shares a baseline with the MathType label; the note area is fixed at 42 pixels high,
        // and at least 495 pixels of gap remain below it.
        objectsPanelLayout.setVerticalGroup(objectsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(objectsPanelLayout.createSequentialGroup().addContainerGap()
                .add(objectsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(objectsPanelLayout.createSequentialGroup().add(includeImageBox).addPreferredGap(LayoutStyle.RELATED)
                        .add(embedBase64Box).addPreferredGap(LayoutStyle.RELATED).add(extractObjectBox)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(objectsPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                                .add(includeMathMlBox).add(mathTypeOptionsLabel)))
                .add(objectOptionsLabel))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(mathTypeNoteArea, GroupLayout.PREFERRED_SIZE, 42, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(495, Short.MAX_VALUE)));
        optionsTabs.addTab("Objects", objectsPanel);
        wordLinkPanel.setOpaque(false);
        wordLinkPanel.setPreferredSize(new Dimension(720, 670));
        modeLabel.setText("Mode:");
        // Adding both radios to modeGroup lets only one be selected; neither is selected until
        // loadParameters picks one.
        modeGroup.add(processDocRadio);
        processDocRadio.setText("Process .doc files only");
        processDocRadio.setContentAreaFilled(false);
        processDocRadio.setMargin(new Insets(0, 0, 0, 0));
        modeGroup.add(processAllRadio);
        processAllRadio.setText("Process all files");
        processAllRadio.setContentAreaFilled(false);
        processAllRadio.setMargin(new Insets(0, 0, 0, 0));
        wordLinkOptionsLabel.setText("Options:");
        // For this checkbox saveParameters writes the word "Premacro" into WordLinkCommand; the
        // macro name appears only in the label text.
        runPremacroBox.setText("Run macro named \"il_premacro\"");
        runPremacroBox.setContentAreaFilled(false);
        runPremacroBox.setMargin(new Insets(0, 0, 0, 0));
        updateFieldsBox.setText("Update fields");
        updateFieldsBox.setContentAreaFilled(false);
        updateFieldsBox.setMargin(new Insets(0, 0, 0, 0));
        updateLinkedImagesBox.setText("Update from linked images");
        updateLinkedImagesBox.setContentAreaFilled(false);
        updateLinkedImagesBox.setMargin(new Insets(0, 0, 0, 0));
        pageBreakMarkupBox.setText("Mark up layout page breaks using <pagestart />");
        pageBreakMarkupBox.setContentAreaFilled(false);
        pageBreakMarkupBox.setMargin(new Insets(0, 0, 0, 0));
        linebreakMarkupBox.setText("Mark up layout linebreaks using <linestart />");
        linebreakMarkupBox.setContentAreaFilled(false);
        linebreakMarkupBox.setMargin(new Insets(0, 0, 0, 0));
        killTimeoutLabel.setText("Kill timeout:");
        killTimeoutField.setText("jTextField1");
        secondsLabel.setText("seconds");
        debuggingLabel.setText("Debugging:");
        copyTempRtfBox.setText("Copy temporary .rtf file to output folder as \"<basename>-tmp.rtf\"");
        copyTempRtfBox.setContentAreaFilled(false);
        copyTempRtfBox.setMargin(new Insets(0, 0, 0, 0));
        updateHyperlinksBox.setText("Update Hyperlinks");
        updateHyperlinksBox.setContentAreaFilled(false);
        updateHyperlinksBox.setMargin(new Insets(0, 0, 0, 0));
        // Configured exactly like mathTypeNoteArea so both notes look the same.
        wordLinkNoteArea.setColumns(20);
        wordLinkNoteArea.setEditable(false);
        wordLinkNoteArea.setFont(new Font("Lucida Grande", Font.PLAIN, 12));
        wordLinkNoteArea.setForeground(new Color(204, 0, 0));
        wordLinkNoteArea.setLineWrap(true);
        wordLinkNoteArea.setRows(5);
        wordLinkNoteArea.setText("NOTE: Settings in this panel will only have an effect when running under Windows with WordLink installed and active.");
        wordLinkNoteArea.setWrapStyleWord(true);
        wordLinkNoteArea.setBorder(null);
        wordLinkNoteArea.setOpaque(false);
        wordLinkNoteArea.setRequestFocusEnabled(false);
        GroupLayout wordLinkPanelLayout = new GroupLayout(wordLinkPanel);
        wordLinkPanel.setLayout(wordLinkPanelLayout);
        // Horizontal layout: after a 24-pixel indent, a right-aligned label column (Mode, Options,
        // Debugging) and, 27 pixels on, one column holding all radios and checkboxes; the kill
        // timeout line and the note area each start at the container gap.
        wordLinkPanelLayout.setHorizontalGroup(wordLinkPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(wordLinkPanelLayout.createSequentialGroup()
                .add(wordLinkPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(wordLinkPanelLayout.createSequentialGroup().add(24, 24, 24)
                .add(wordLinkPanelLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(GroupLayout.TRAILING, modeLabel)
                        .add(GroupLayout.TRAILING, wordLinkOptionsLabel)
                        .add(GroupLayout.TRAILING, wordLinkPanelLayout.createSequentialGroup()
                                .add(debuggingLabel).add(11, 11, 11)))
                .add(27, 27, 27)
                .add(wordLinkPanelLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(linebreakMarkupBox).add(pageBreakMarkupBox).add(updateHyperlinksBox)
                        .add(copyTempRtfBox).add(updateLinkedImagesBox).add(updateFieldsBox)
                        .add(runPremacroBox).add(processAllRadio).add(processDocRadio)))
                .add(wordLinkPanelLayout.createSequentialGroup().addContainerGap().add(killTimeoutLabel)
                        .add(27, 27, 27)
                        .add(killTimeoutField, GroupLayout.PREFERRED_SIZE, 58, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED).add(secondsLabel))
                .add(wordLinkPanelLayout.createSequentialGroup().addContainerGap()
                        .add(wordLinkNoteArea, GroupLayout.DEFAULT_SIZE, 824, Short.MAX_VALUE)))
                .addContainerGap()));
        // Vertical order: mode radios, a 30-pixel gap, the six option checkboxes, an 18-pixel gap,
        // the kill timeout line, the debugging checkbox, then the 56-pixel-high note area.
        wordLinkPanelLayout.setVerticalGroup(wordLinkPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(wordLinkPanelLayout.createSequentialGroup().addContainerGap()
                .add(wordLinkPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(modeLabel).add(processDocRadio))
                .addPreferredGap(LayoutStyle.RELATED).add(processAllRadio).add(30, 30, 30)
                .add(wordLinkPanelLayout.createParallelGroup(GroupLayout.LEADING).add(wordLinkOptionsLabel).add(runPremacroBox))
                .addPreferredGap(LayoutStyle.RELATED).add(updateFieldsBox).addPreferredGap(LayoutStyle.RELATED)
                .add(updateLinkedImagesBox).addPreferredGap(LayoutStyle.RELATED).add(updateHyperlinksBox)
                .addPreferredGap(LayoutStyle.RELATED).add(pageBreakMarkupBox).addPreferredGap(LayoutStyle.RELATED)
                .add(linebreakMarkupBox).add(18, 18, 18)
                .add(wordLinkPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(killTimeoutLabel)
                        .add(killTimeoutField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(secondsLabel))
                .add(15, 15, 15)
                .add(wordLinkPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(debuggingLabel).add(copyTempRtfBox))
                .add(41, 41, 41)
                .add(wordLinkNoteArea, GroupLayout.PREFERRED_SIZE, 56, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(254, Short.MAX_VALUE)));
        optionsTabs.addTab("WordLink", wordLinkPanel);
        // Default constraints place the tabs at cell 0,0; fill BOTH with weights of 1.0 lets them
        // take all space this panel gets.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(optionsTabs, gridBagConstraints);
    }

    /**
     * Lets the user pick a folder, passing the preference key "tempfolder" and the application
     * preferences to PickFolder, and shows the pipeline's toParamRelativePath form of the folder's
     * URL string in tempFolderField.
     */
    private void chooseTempFolderButtonActionPerformed(ActionEvent evt) {
        DiskFile file = DiskFile.PickFolder(parentFrame, "Choose Temporary Image Folder", "tempfolder", null,
                parameters.getApplicationPreferences());
        // A null result leaves the field as it was. Holding Alt while clicking passes false as the
        // second argument of toParamRelativePath; the third argument is always true.
        if (file != null) {
            // modifier mask 8 is the Alt key
            tempFolderField.setText(parameters.getPipeline().toParamRelativePath(file.toURLString(),
                    (evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true));
        }
    }

    /**
     * Works like chooseTempFolderButtonActionPerformed but picks a file to open with the
     * preference key "sourcefileRTF"; a null result leaves sourceFileField as it was, and the Alt
     * key changes the second argument of toParamRelativePath in the same way.
     */
    private void chooseSourceButtonActionPerformed(ActionEvent evt) {
        DiskFile file = DiskFile.PickFileOpen(parentFrame, "Choose Source File", "sourcefileRTF", null,
                parameters.getApplicationPreferences());
        if (file != null) {
            // modifier mask 8 is the Alt key
            sourceFileField.setText(parameters.getPipeline().toParamRelativePath(file.toURLString(),
                    (evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true));
        }
    }

    /**
     * Enables both style name fields only while the checkbox is ticked; loadParameters repeats the
     * same two setEnabled calls itself after setSelected.
     */
    private void literalProcessingBoxActionPerformed(ActionEvent evt) {
        literalParStyleField.setEnabled(literalProcessingBox.isSelected());
        literalCharStyleField.setEnabled(literalProcessingBox.isSelected());
    }

    /**
     * Runs on a user click, and loadParameters calls it once the format combos are loaded, because
     * setSelected there fires no ActionEvent. updateFormatControls reads includeImagesBox itself,
     * so each options button follows the new checkbox state. The command and extension fields
     * depend only on their combo selection and stay editable at index 1 even when images are
     * excluded.
     */
    private void includeImagesBoxActionPerformed(ActionEvent evt) {
        boolean selected = includeImagesBox.isSelected();
        inlineCopiesBox.setEnabled(selected);
        renderingResolutionField.setEnabled(selected);
        defaultResolutionField.setEnabled(selected);
        // The order of setEnabled and updateFormatControls within a row does not affect the
        // result, because updateFormatControls reads includeImagesBox, not the combo's enabled
        // state.
        wmfFormatCombo.setEnabled(selected);
        updateFormatControls(wmfOptionsButton, wmfFormatCombo);
        emfFormatCombo.setEnabled(selected);
        updateFormatControls(emfOptionsButton, emfFormatCombo);
        jpegFormatCombo.setEnabled(selected);
        updateFormatControls(jpegOptionsButton, jpegFormatCombo);
        pngFormatCombo.setEnabled(selected);
        updateFormatControls(pngOptionsButton, pngFormatCombo);
        pictFormatCombo.setEnabled(selected);
        updateFormatControls(pictOptionsButton, pictFormatCombo);
    }

    /**
     * Each of the five combo handlers reruns updateFormatControls for its own row whenever that
     * combo's selection changes.
     */
    private void emfFormatComboActionPerformed(ActionEvent evt) {
        updateFormatControls(emfOptionsButton, emfFormatCombo);
    }

    private void jpegFormatComboActionPerformed(ActionEvent evt) {
        updateFormatControls(jpegOptionsButton, jpegFormatCombo);
    }

    private void pngFormatComboActionPerformed(ActionEvent evt) {
        updateFormatControls(pngOptionsButton, pngFormatCombo);
    }

    private void pictFormatComboActionPerformed(ActionEvent evt) {
        updateFormatControls(pictOptionsButton, pictFormatCombo);
    }

    /**
     * Index 3 opens the JPEG dialog and index 4 the PNG dialog, both under the "PICTDest" key.
     * Every other index has no dialog, which matches formatHasOptions. An exception from
     * initUi, initComponents or show is swallowed, so the click then has no further effect.
     */
    private void pictOptionsButtonActionPerformed(ActionEvent evt) {
        switch (pictFormatCombo.getSelectedIndex()) {
            case 3:
                {
                    JpegQualityDialog dialog = new JpegQualityDialog(parameters, "PICTDest", parentFrame);
                    try {
                        dialog.initUi();
                        dialog.show();
                        // The break inside both try and catch leaves the switch, so case 3 never
                        // falls through into case 4, even when the dialog throws.
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
            case 4:
                {
                    PNGOptionsDialog dialog = new PNGOptionsDialog(parameters, "PICTDest", parentFrame);
                    try {
                        dialog.initComponents();
                        dialog.show();
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
            default:
                break;
        }
    }

    /**
     * Same dispatch as pictOptionsButtonActionPerformed with the key "PNGDest": index 3 opens
     * JpegQualityDialog, index 4 opens PNGOptionsDialog, and any other index does nothing.
     */
    private void pngOptionsButtonActionPerformed(ActionEvent evt) {
        switch (pngFormatCombo.getSelectedIndex()) {
            case 3:
                {
                    JpegQualityDialog dialog = new JpegQualityDialog(parameters, "PNGDest", parentFrame);
                    try {
                        dialog.initUi();
                        dialog.show();
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
            case 4:
                {
                    PNGOptionsDialog dialog = new PNGOptionsDialog(parameters, "PNGDest", parentFrame);
                    try {
                        dialog.initComponents();
                        dialog.show();
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
            default:
                break;
        }
    }

    /**
     * Same dispatch as pictOptionsButtonActionPerformed with the key "JPEGDest"; exceptions from
     * building or showing either dialog are swallowed.
     */
    private void jpegOptionsButtonActionPerformed(ActionEvent evt) {
        switch (jpegFormatCombo.getSelectedIndex()) {
            case 3:
                {
                    JpegQualityDialog dialog = new JpegQualityDialog(parameters, "JPEGDest", parentFrame);
                    try {
                        dialog.initUi();
                        dialog.show();
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
            case 4:
                {
                    PNGOptionsDialog dialog = new PNGOptionsDialog(parameters, "JPEGDest", parentFrame);
                    try {
                        dialog.initComponents();
                        dialog.show();
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
            default:
                break;
        }
    }

    /**
     * Dispatches on emfFormatCombo with the key "EMFDest" in the same way as the other options
     * handlers.
     */
    private void emfOptionsButtonActionPerformed(ActionEvent evt) {
        switch (emfFormatCombo.getSelectedIndex()) {
            case 3:
                {
                    JpegQualityDialog dialog = new JpegQualityDialog(parameters, "EMFDest", parentFrame);
                    try {
                        dialog.initUi();
                        dialog.show();
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
            case 4:
                {
                    PNGOptionsDialog dialog = new PNGOptionsDialog(parameters, "EMFDest", parentFrame);
                    try {
                        dialog.initComponents();
                        dialog.show();
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
            default:
                break;
        }
    }

    /**
     * Same dispatch as pictOptionsButtonActionPerformed with the key "WMFDest"; indices other than
     * 3 and 4 open nothing.
     */
    private void wmfOptionsButtonActionPerformed(ActionEvent evt) {
        switch (wmfFormatCombo.getSelectedIndex()) {
            case 3:
                {
                    JpegQualityDialog dialog = new JpegQualityDialog(parameters, "WMFDest", parentFrame);
                    try {
                        dialog.initUi();
                        dialog.show();
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
            case 4:
                {
                    PNGOptionsDialog dialog = new PNGOptionsDialog(parameters, "WMFDest", parentFrame);
                    try {
                        dialog.initComponents();
                        dialog.show();
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
            default:
                break;
        }
    }

    private void wmfFormatComboActionPerformed(ActionEvent evt) {
        updateFormatControls(wmfOptionsButton, wmfFormatCombo);
    }

    /** Which entries of a format combo box offer an options dialog. */
    private final boolean[] formatHasOptions = {false, false, false, true, true, false, false};

    /**
     * Sets one format row's controls from its combo. The options button is enabled only when
     * images are included, the combo is not the EMF one and formatHasOptions marks the selected
     * index; the command and extension fields are enabled exactly when index 1, the external
     * command entry, is selected. Example: PNG row at index 4 with images included enables the
     * button and disables both fields; at index 1 the button is disabled and both fields are
     * enabled.
     */
    private void updateFormatControls(JButton button, JComboBox box) {
        if (includeImagesBox.isSelected()) {
            // The EMF check comes before the array lookup, so the four-entry EMF list is never
            // used as an index; for the other combos the selected index must lie in 0 to 6 for
            // formatHasOptions.
            button.setEnabled(box == emfFormatCombo ? false : formatHasOptions[box.getSelectedIndex()]);
        } else {
            button.setEnabled(false);
        }
        // The fields are found by comparing the button with the five options buttons, so a caller
        // must pass a matching button and combo pair.
        boolean externalCommand = box.getSelectedIndex() == 1;
        if (button == wmfOptionsButton) {
            wmfCommandField.setEnabled(externalCommand);
            wmfExtensionField.setEnabled(externalCommand);
        } else if (button == emfOptionsButton) {
            emfCommandField.setEnabled(externalCommand);
            emfExtensionField.setEnabled(externalCommand);
        } else if (button == jpegOptionsButton) {
            jpegCommandField.setEnabled(externalCommand);
            jpegExtensionField.setEnabled(externalCommand);
        } else if (button == pngOptionsButton) {
            pngCommandField.setEnabled(externalCommand);
            pngExtensionField.setEnabled(externalCommand);
        } else if (button == pictOptionsButton) {
            pictCommandField.setEnabled(externalCommand);
            pictExtensionField.setEnabled(externalCommand);
        }
    }

    /**
     * Maps a stored format value to a combo index with case-sensitive matches, so "jpeg" or any
     * unknown value gives 0. UseWMFSubstitute and JPEG both give 3, because index 3 is the WMF
     * substitute in the EMF combo and JPEG in the others.
     */
    private int formatIndexFor(String format) {
        if (format.equals("unchanged")) {
            return 0;
        }
        if (format.equals("ExternalCommand")) {
            return 1;
        }
        if (format.equals("dispose")) {
            return 2;
        }
        if (format.equals("UseWMFSubstitute")) {
            return 3;
        }
        if (format.equals("JPEG")) {
            return 3;
        }
        if (format.equals("PNG")) {
            return 4;
        }
        if (format.equals("BMP")) {
            return 5;
        }
        if (format.equals("PICT")) {
            return 6;
        }
        return 0;
    }

    /**
     * Inverse of formatIndexFor: the key only matters at index 3, and index 0, -1 or any other
     * unlisted index yields "unchanged". Example: ("EMFDestFormat", 3) gives "UseWMFSubstitute",
     * while ("WMFDestFormat", 3) gives "JPEG".
     */
    private String formatNameFor(String key, int index) {
        switch (index) {
            case 1:
                return "ExternalCommand";
            case 2:
                return "dispose";
            case 3:
                return key.equals("EMFDestFormat") ? "UseWMFSubstitute" : "JPEG";
            case 4:
                return "PNG";
            case 5:
                return "BMP";
            case 6:
                return "PICT";
            default:
                return "unchanged";
        }
    }

    /**
     * Copies each parameter into its control, using the given default when the parameter is
     * missing. It needs the combo entries built at construction so that indices can be selected,
     * and it sets all five format combos before includeImagesBoxActionPerformed so the enabled
     * states come from the loaded selections.
     */
    public void loadParameters() {
        sourceFileField.setText(parameters.getParameterString("SourceFile", ""));
        // The default for a missing TemporaryItemsFolder is a ${pipeline:...} reference text,
        // shown as is in the field.
        tempFolderField.setText(parameters.getParameterString("TemporaryItemsFolder", "${pipeline:TemporaryItemsFolder}"));
        defaultResolutionField.setText(parameters.getParameterString("DefaultPixmapResolution", "*"));
        renderingResolutionField.setText(parameters.getParameterString("ImageRenderingResolution", "96"));
        includeImagesBox.setSelected(parameters.getParameterBoolean("IncludeImages", true));
        inlineCopiesBox.setSelected(parameters.getParameterBoolean("InlineReferencedImages", false));
        String wmfFormat;
        // A missing format parameter leaves the combo's current selection, which after
        // construction is index 0.
        if ((wmfFormat = parameters.getParameterString("WMFDestFormat", null)) != null) {
            try {
                // setSelectedIndex throws IllegalArgumentException for an index outside the list,
                // and the catch then selects 0. Example: EMFDestFormat "PNG" gives index 4, past
                // the four-entry EMF list, so the EMF combo ends at "(no change)".
                wmfFormatCombo.setSelectedIndex(formatIndexFor(wmfFormat));
            } catch (Exception e) {
                wmfFormatCombo.setSelectedIndex(0);
            }
        }
        String emfFormat;
        if ((emfFormat = parameters.getParameterString("EMFDestFormat", null)) != null) {
            try {
                emfFormatCombo.setSelectedIndex(formatIndexFor(emfFormat));
            } catch (Exception e) {
                emfFormatCombo.setSelectedIndex(0);
            }
        }
        String jpegFormat;
        if ((jpegFormat = parameters.getParameterString("JPEGDestFormat", null)) != null) {
            try {
                jpegFormatCombo.setSelectedIndex(formatIndexFor(jpegFormat));
            } catch (Exception e) {
                jpegFormatCombo.setSelectedIndex(0);
            }
        }
        String pngFormat;
        if ((pngFormat = parameters.getParameterString("PNGDestFormat", null)) != null) {
            try {
                pngFormatCombo.setSelectedIndex(formatIndexFor(pngFormat));
            } catch (Exception e) {
                pngFormatCombo.setSelectedIndex(0);
            }
        }
        String pictFormat;
        if ((pictFormat = parameters.getParameterString("PICTDestFormat", null)) != null) {
            try {
                pictFormatCombo.setSelectedIndex(formatIndexFor(pictFormat));
            } catch (Exception e) {
                pictFormatCombo.setSelectedIndex(0);
            }
        }
        // Selects the first entry of the WMF and EMF combos if either still has no selection,
        // which getSelectedIndex reports as -1.
        if (wmfFormatCombo.getSelectedIndex() == -1) {
            wmfFormatCombo.setSelectedIndex(0);
        }
        if (emfFormatCombo.getSelectedIndex() == -1) {
            emfFormatCombo.setSelectedIndex(0);
        }
        // The handler never reads its event, so null is accepted; calling it after all five combos
        // are set refreshes every format row and the other Images tab controls at once.
        includeImagesBoxActionPerformed(null);
        // Extension and command fields are filled regardless of the selected format; their enabled
        // state was already set above from the combo selections.
        wmfExtensionField.setText(parameters.getParameterString("WMFCustomDestExtension", "wmf"));
        wmfCommandField.setText(parameters.getParameterString("WMFCustomDestCommand", ""));
        emfExtensionField.setText(parameters.getParameterString("EMFCustomDestExtension", "emf"));
        emfCommandField.setText(parameters.getParameterString("EMFCustomDestCommand", ""));
        jpegExtensionField.setText(parameters.getParameterString("JPEGCustomDestExtension", "jpg"));
        jpegCommandField.setText(parameters.getParameterString("JPEGCustomDestCommand", ""));
        pngExtensionField.setText(parameters.getParameterString("PNGCustomDestExtension", "png"));
        pngCommandField.setText(parameters.getParameterString("PNGCustomDestCommand", ""));
        pictExtensionField.setText(parameters.getParameterString("PICTCustomDestExtension", "pict"));
        pictCommandField.setText(parameters.getParameterString("PICTCustomDestCommand", ""));
        // The default style names include the double quote characters, so those quotes appear in
        // the field and are saved back with them.
        literalParStyleField.setText(parameters.getParameterString("LiteralParStyle", "\"LITERAL\""));
        literalCharStyleField.setText(parameters.getParameterString("LiteralCharStyle", "\"LITERALCHAR\""));
        hoistInlinesBox.setSelected(parameters.getParameterBoolean("HoistCommonInlines", true));
        removeEmptyInlinesBox.setSelected(parameters.getParameterBoolean("RemoveEmptyInlines", false));
        defaultFontSizeField.setText(parameters.getParameterString("DefaultFontSize", "*"));
        applyListHeuristicsBox.setSelected(parameters.getParameterBoolean("ApplyListHeuristics", true));
        flattenListBox.setSelected(parameters.getParameterBoolean("FlattenListStructures", false));
        cssPagebreaksBox.setSelected(parameters.getParameterBoolean("UseCSSForPagebreaks", false));
        allowClassStyleBox.setSelected(parameters.getParameterBoolean("CombineWithLogicalStyle", true));
        revisionTrackingBox.setSelected(parameters.getParameterBoolean("RevisionTracking", true));
        // setSelected fires no action listener, so the style fields are enabled here directly from
        // the same value.
        boolean literalProcessing = parameters.getParameterBoolean("LiteralProcessing", false);
        literalProcessingBox.setSelected(literalProcessing);
        literalParStyleField.setEnabled(literalProcessing);
        literalCharStyleField.setEnabled(literalProcessing);
        // Case-insensitive match that reads the parameter twice: "none" gives index 0, "warn"
        // index 1, and any other text, such as "fatal" or the default "error", index 2.
        if (parameters.getParameterString("NoteMarkerValidation", "error").equalsIgnoreCase("none")) {
            markerMismatchCombo.setSelectedIndex(0);
        } else if (parameters.getParameterString("NoteMarkerValidation", "error").equalsIgnoreCase("warn")) {
            markerMismatchCombo.setSelectedIndex(1);
        } else {
            markerMismatchCombo.setSelectedIndex(2);
        }
        // Case-insensitive: "include" gives index 2, "remove-content" index 1, and any other
        // value, including the default "remove-style", index 0.
        if (parameters.getParameterString("NoteMarkerHandling", "remove-style").equalsIgnoreCase("include")) {
            noteHandlingCombo.setSelectedIndex(2);
        } else if (parameters.getParameterString("NoteMarkerHandling", "remove-style").equalsIgnoreCase("remove-content")) {
            noteHandlingCombo.setSelectedIndex(1);
        } else {
            noteHandlingCombo.setSelectedIndex(0);
        }
        // Case-sensitive test: only exactly "doc" selects processDocRadio, so "DOC" or any other
        // value selects processAllRadio.
        if (parameters.getParameterString("WordLinkMode", "doc").equals("doc")) {
            processDocRadio.setSelected(true);
        } else {
            processAllRadio.setSelected(true);
        }
        // Example: "PremacroUpdatePages" splits into Premacro, Update and Pages, ticking those
        // three boxes; the membership tests are exact, so the word Updatelinks does not tick
        // updateFieldsBox.
        Set commands = splitWordLinkCommand(parameters.getParameterString("WordLinkCommand", ""));
        runPremacroBox.setSelected(commands.contains("Premacro"));
        pageBreakMarkupBox.setSelected(commands.contains("Pages"));
        updateFieldsBox.setSelected(commands.contains("Update"));
        updateHyperlinksBox.setSelected(commands.contains("Updatelinks"));
        updateLinkedImagesBox.setSelected(commands.contains("Includelinkedimages"));
        linebreakMarkupBox.setSelected(commands.contains("Lines"));
        copyTempRtfBox.setSelected(parameters.getParameterBoolean("WordLinkCopyToOutput", false));
        // The integer is turned into text by string concatenation; the default of 300 applies when
        // the parameter is missing.
        killTimeoutField.setText("" + parameters.getParameterInt("WordLinkKillTimeout", 300));
        // Each of the four object boxes is ticked when its word appears anywhere in the
        // ObjectHandling text. Example: "image mathml" ticks the image and MathML boxes. The
        // "image" default applies only when the parameter is missing; an empty value clears all
        // four.
        includeImageBox.setSelected(parameters.getParameterString("ObjectHandling", "image").indexOf("image") > -1);
        embedBase64Box.setSelected(parameters.getParameterString("ObjectHandling", "image").indexOf("embed") > -1);
        extractObjectBox.setSelected(parameters.getParameterString("ObjectHandling", "image").indexOf("extract") > -1);
        includeMathMlBox.setSelected(parameters.getParameterString("ObjectHandling", "image").indexOf("mathml") > -1);
        // A substring test, so any FlattenListOptions text containing serializemarkers ticks the
        // box.
        serializeMarkersBox.setSelected(parameters.getParameterString("FlattenListOptions", "").indexOf("serializemarkers") > -1);
    }

    /** Splits a command string into words, each starting at an upper-case letter. */
    private Set splitWordLinkCommand(String command) {
        // A HashSet collapses repeated words and keeps no order, so the result only answers
        // membership tests.
        Set set = new HashSet<>();
        String prefix = "";
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < command.length(); index++) {
            char charAt = command.charAt(index);
            // Every upper-case letter closes the word collected so far and starts a new one;
            // lower-case letters, digits and spaces stay in the current word. Example:
            // "PremacroUpdatePages" yields Premacro, Update and Pages.
            if (Character.isUpperCase(charAt)) {
                String word = buffer.toString();
                // Words that are empty or only whitespace are dropped, but a kept word is stored
                // untrimmed: "Update Pages" yields "Update " with its trailing space, which does
                // not equal Update.
                if (word.trim().length() > 0) {
                    set.add(word);
                }
                buffer = new StringBuffer();
            }
            buffer.append(charAt);
        }
        // The last word has no upper-case letter after it to close it, so it is added here; an
        // empty command returns an empty set.
        String word = buffer.toString();
        if (word.trim().length() > 0) {
            set.add(word);
        }
        return set;
    }

    /**
     * Writes every control back into the parameters, normalizing text as it goes. Numeric fields
     * are parsed, clamped or replaced by defaults; combo indices become value strings; checkbox
     * groups become the WordLinkCommand, ObjectHandling and FlattenListOptions strings. Stored
     * types vary by key: some keys get Strings, others Boolean or Integer objects, and
     * ImageRenderingResolution is an Integer while DefaultPixmapResolution is a String.
     */
    public void saveParameters() {
        parameters.setParameter("SourceFile", sourceFileField.getText());
        parameters.setParameter("TemporaryItemsFolder", tempFolderField.getText());
        try {
            // Values below 1 are raised to 1, and text that is not an integer, such as the "*"
            // default, is saved as "*". Example: "0" is saved as "1", "150" as "150".
            int parseInt = Integer.parseInt(defaultResolutionField.getText());
            if (parseInt < 1) {
                parseInt = 1;
            }
            parameters.setParameter("DefaultPixmapResolution", "" + parseInt);
        } catch (Exception e) {
            parameters.setParameter("DefaultPixmapResolution", "*");
        }
        try {
            // Clamped into 20 to 360: "10" is saved as 20, "600" as 360, and text that is not an
            // integer as 96.
            int parseInt = Integer.parseInt(renderingResolutionField.getText());
            if (parseInt < 20) {
                parseInt = 20;
            }
            if (parseInt > 360) {
                parseInt = 360;
            }
            parameters.setParameter("ImageRenderingResolution", new Integer(parseInt));
        } catch (Exception e) {
            parameters.setParameter("ImageRenderingResolution", new Integer(96));
        }
        parameters.setParameter("IncludeImages", new Boolean(includeImagesBox.isSelected()));
        parameters.setParameter("InlineReferencedImages", new Boolean(inlineCopiesBox.isSelected()));
        // The key passed to formatNameFor only changes the result at index 3, where EMFDestFormat
        // gives UseWMFSubstitute and the other keys give JPEG.
        parameters.setParameter("WMFDestFormat", new String(formatNameFor("WMFDestFormat", wmfFormatCombo.getSelectedIndex())));
        parameters.setParameter("EMFDestFormat", new String(formatNameFor("EMFDestFormat", emfFormatCombo.getSelectedIndex())));
        parameters.setParameter("JPEGDestFormat", new String(formatNameFor("JPEGDestFormat", jpegFormatCombo.getSelectedIndex())));
        parameters.setParameter("PNGDestFormat", new String(formatNameFor("PNGDestFormat", pngFormatCombo.getSelectedIndex())));
        parameters.setParameter("PICTDestFormat", new String(formatNameFor("PICTDestFormat", pictFormatCombo.getSelectedIndex())));
        // Extension and command texts are saved for every row even when its combo is not on the
        // external command entry.
        parameters.setParameter("WMFCustomDestExtension", new String(wmfExtensionField.getText()));
        parameters.setParameter("WMFCustomDestCommand", new String(wmfCommandField.getText()));
        parameters.setParameter("EMFCustomDestExtension", new String(emfExtensionField.getText()));
        parameters.setParameter("EMFCustomDestCommand", new String(emfCommandField.getText()));
        parameters.setParameter("JPEGCustomDestExtension", new String(jpegExtensionField.getText()));
        parameters.setParameter("JPEGCustomDestCommand", new String(jpegCommandField.getText()));
        parameters.setParameter("PNGCustomDestExtension", new String(pngExtensionField.getText()));
        parameters.setParameter("PNGCustomDestCommand", new String(pngCommandField.getText()));
        parameters.setParameter("PICTCustomDestExtension", new String(pictExtensionField.getText()));
        parameters.setParameter("PICTCustomDestCommand", new String(pictCommandField.getText()));
        parameters.setParameter("LiteralProcessing", new Boolean(literalProcessingBox.isSelected()));
        parameters.setParameter("LiteralParStyle", new String(literalParStyleField.getText()));
        parameters.setParameter("LiteralCharStyle", new String(literalCharStyleField.getText()));
        parameters.setParameter("HoistCommonInlines", new Boolean(hoistInlinesBox.isSelected()));
        parameters.setParameter("RemoveEmptyInlines", new Boolean(removeEmptyInlinesBox.isSelected()));
        parameters.setParameter("ApplyListHeuristics", new Boolean(applyListHeuristicsBox.isSelected()));
        parameters.setParameter("FlattenListStructures", new Boolean(flattenListBox.isSelected()));
        parameters.setParameter("UseCSSForPagebreaks", new Boolean(cssPagebreaksBox.isSelected()));
        parameters.setParameter("CombineWithLogicalStyle", new Boolean(allowClassStyleBox.isSelected()));
        parameters.setParameter("RevisionTracking", new Boolean(revisionTrackingBox.isSelected()));
        // Index 0 saves "none", index 1 "warn", and any other index, including 2, "error".
        switch (markerMismatchCombo.getSelectedIndex()) {
            case 0:
                parameters.setParameter("NoteMarkerValidation", "none");
                break;
            case 1:
                parameters.setParameter("NoteMarkerValidation", "warn");
                break;
            default:
                parameters.setParameter("NoteMarkerValidation", "error");
                break;
        }
        // Index 1 saves "remove-content", index 2 "include", and any other index, including 0,
        // "remove-style".
        switch (noteHandlingCombo.getSelectedIndex()) {
            case 1:
                parameters.setParameter("NoteMarkerHandling", "remove-content");
                break;
            case 2:
                parameters.setParameter("NoteMarkerHandling", "include");
                break;
            default:
                parameters.setParameter("NoteMarkerHandling", "remove-style");
                break;
        }
        // "all" is written only when processAllRadio is selected and the Windows bridge reached
        // through the pipeline's app object reports itself available; every other case writes
        // "doc".
        parameters.setParameter("WordLinkMode",
                processAllRadio.isSelected() && parameters.getPipeline().getAppObject().getWindowsBridge().isAvailable()
                        ? "all" : "doc");
        // Words are joined without separators in a fixed order; all six ticked gives
        // "PremacroUpdateIncludelinkedimagesUpdatelinksPagesLines", which splitWordLinkCommand
        // splits back into the same six words. None ticked gives the empty string.
        parameters.setParameter("WordLinkCommand",
                (runPremacroBox.isSelected() ? "Premacro" : "") + (updateFieldsBox.isSelected() ? "Update" : "")
                + (updateLinkedImagesBox.isSelected() ? "Includelinkedimages" : "")
                + (updateHyperlinksBox.isSelected() ? "Updatelinks" : "")
                + (pageBreakMarkupBox.isSelected() ? "Pages" : "") + (linebreakMarkupBox.isSelected() ? "Lines" : ""));
        parameters.setParameter("WordLinkCopyToOutput", new Boolean(copyTempRtfBox.isSelected()));
        try {
            // Any integer text, including zero or negative, is saved unchanged as an Integer; only
            // text that does not parse becomes 300.
            parameters.setParameter("WordLinkKillTimeout", new Integer(killTimeoutField.getText()));
        } catch (Exception e) {
            parameters.setParameter("WordLinkKillTimeout", new Integer(300));
        }
        try {
            // Same rule as DefaultPixmapResolution: values below 1 become 1 and text that is not
            // an integer is saved as "*".
            int parseInt = Integer.parseInt(defaultFontSizeField.getText());
            if (parseInt < 1) {
                parseInt = 1;
            }
            parameters.setParameter("DefaultFontSize", "" + parseInt);
        } catch (Exception e) {
            parameters.setParameter("DefaultFontSize", "*");
        }
        // Words are appended in the order image, embed, mathml, extract, each followed by a space;
        // trim removes the last space, so all four give "image embed mathml extract" and none
        // gives the empty string.
        String objectHandling = "";
        if (includeImageBox.isSelected()) {
            objectHandling = objectHandling + "image ";
        }
        if (embedBase64Box.isSelected()) {
            objectHandling = objectHandling + "embed ";
        }
        if (includeMathMlBox.isSelected()) {
            objectHandling = objectHandling + "mathml ";
        }
        if (extractObjectBox.isSelected()) {
            objectHandling = objectHandling + "extract ";
        }
        parameters.setParameter("ObjectHandling", objectHandling.trim());
        // Only one flatten option exists, so the saved value is either "serializemarkers" or the
        // empty string.
        String flattenOptions = "";
        if (serializeMarkersBox.isSelected()) {
            flattenOptions = flattenOptions + "serializemarkers ";
        }
        parameters.setParameter("FlattenListOptions", flattenOptions.trim());
    }

}
