/*
 * Edits a module's conversion parameters in a Swing panel: source and destination files, output
 * resolution, whitespace handler class, user stylesheet, source format, ID rendering, style name
 * format, image error handling and table frame borders. The constructor builds the widgets and
 * then stores the frame and module. loadSettings copies module parameters into the widgets, and
 * saveSettings writes them back, turning combo box indexes into keyword strings and back. The
 * three Choose buttons open DiskFile dialogs that use the module's application preferences. Each
 * puts the chosen URL, passed through the module pipeline's toParamRelativePath, into its text
 * field.
 */
package de.lanrovia.upcast.modules.editor;

import de.lanrovia.util.inout.DiskFile;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;

import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.context.RtfExporter;

/**
 * Profile-related settings available in the editor.
 */
public class ConversionSettingsPanel extends JPanel {

/**
 * Parent frame for the file dialogs. It is assigned after initComponents, which is harmless
 * because the button listeners read it only when clicked.
 */
Frame owner;
/**
 * Supplies the application preferences, the pipeline and the parameter store. It must be set
 * before loadSettings, saveSettings or any Choose click, or those calls dereference null.
 */
Module module;

/**
 * Create a new panel tied to the given frame, editing the parameters of the given module.
 */
public ConversionSettingsPanel(Frame aFrame, Module aModule)
{
    // initComponents runs before owner and module are assigned; it must not read either field,
    // since both are still null at that point.
    super();
    // Create the GUI.
    initComponents();
    // Set the variables.
    owner = aFrame;
    module = aModule;
}


/**
 * Creates, labels and lays out every widget. The placeholder texts such as "jTextField1" stay
 * visible only until loadSettings overwrites them. The item order of each combo box is part of the
 * mapping used by loadSettings and saveSettings, so reordering items changes which keyword is
 * saved.
 */
private void initComponents() {
    sourceFileLabel = new javax.swing.JLabel();
    destinationFileLabel = new javax.swing.JLabel();
    outputResolutionLabel = new javax.swing.JLabel();
    sourceField = new javax.swing.JTextField();
    sourceButton = new javax.swing.JButton();
    destinationButton = new javax.swing.JButton();
    destinationField = new javax.swing.JTextField();
    outputResolutionField = new javax.swing.JTextField();
    dpiLabel = new javax.swing.JLabel();
    whitespaceHandlerLabel = new javax.swing.JLabel();
    whitespaceHandlerField = new javax.swing.JTextField();
    userStylesheetLabel = new javax.swing.JLabel();
    stylesheetField = new javax.swing.JTextField();
    stylesheetButton = new javax.swing.JButton();
    sourceFormatLabel = new javax.swing.JLabel();
    sourceFormatBox = new javax.swing.JComboBox();
    idRenderModeLabel = new javax.swing.JLabel();
    idRenderModeBox = new javax.swing.JComboBox();
    frameOverridesCellsBox = new javax.swing.JCheckBox();
    styleNameFormatLabel = new javax.swing.JLabel();
    styleNameFormatBox = new javax.swing.JComboBox();
    imageErrorLabel = new javax.swing.JLabel();
    imageErrorBox = new javax.swing.JComboBox();
    issueRuntimeErrorBox = new javax.swing.JCheckBox();
    
    setOpaque(false);
    sourceFileLabel.setText("Source File:");
    
    destinationFileLabel.setText("Destination File:");
    
    outputResolutionLabel.setText("Output Resolution:");
    
    sourceField.setText("jTextField1");
    
    sourceButton.setText("Choose…");
    sourceButton.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            chooseSource(evt);
        }
    });
    
    destinationButton.setText("Choose…");
    destinationButton.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            chooseDestination(evt);
        }
    });
    
    destinationField.setText("jTextField2");
    
    outputResolutionField.setText("jTextField3");
    
    dpiLabel.setText("dpi");
    
    whitespaceHandlerLabel.setText("Whitespace Handler class:");
    
    whitespaceHandlerField.setText("jTextField1");
    
    userStylesheetLabel.setText("User Stylesheet:");
    
    stylesheetField.setText("jTextField1");
    
    stylesheetButton.setText("Choose…");
    stylesheetButton.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            chooseStylesheet(evt);
        }
    });
    
    sourceFormatLabel.setText("Source format:");
    
    // Index 0 maps to the keyword "upcast" and index 1 to "xslfo" in loadSettings and
    // saveSettings.
    sourceFormatBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "upCast DTD", "XSL-FO (experimental!)" }));
    
    idRenderModeLabel.setText("ID rendering mode:");
    
    // Indexes 0 to 3 map to the keywords "ignore", "before", "after" and "surround".
    idRenderModeBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "don't render", "before element only", "after element only", "surround element" }));
    
    frameOverridesCellsBox.setText("Table 'frame' attribute overrides cell border definitions");
    frameOverridesCellsBox.setContentAreaFilled(false);
    frameOverridesCellsBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
    
    styleNameFormatLabel.setText("Style name output format:");
    
    // Index 0 maps to "normal" and index 1 to "unicode".
    styleNameFormatBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "normal (use document encoding)", "Unicode" }));
    
    imageErrorLabel.setText("Missing/unsupported images:");
    
    // Entry i is selected for the RtfExporter.OutputDetail constant with ordinal i, and saved back
    // through values()[i]. The entries must therefore stay in enum order.
    imageErrorBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "discard", "show filename only as inline text", "show full path as inline text", "show detailed error message as inline text", "replace with generic image" }));
    // Initial selection only; loadSettings replaces it with the stored value.
    imageErrorBox.setSelectedIndex(3);
    
    issueRuntimeErrorBox.setText("issue runtime error");
    issueRuntimeErrorBox.setContentAreaFilled(false);
    
    // Uses the org.jdesktop GroupLayout numeric constants: 1 is LEADING, 2 is TRAILING and 3 is
    // BASELINE alignment; -1 is DEFAULT_SIZE and -2 is PREFERRED_SIZE. Sizes with a 32767 maximum
    // let a field stretch with the panel. A size of (-2, n, -2) pins a widget at n pixels.
    GroupLayout layout = new GroupLayout(this);
    setLayout(layout);
    // Two columns: a trailing-aligned column of labels, then a column of fields. Each file field
    // is followed by its button, so the text fields take up any extra width.
    layout.setHorizontalGroup(layout.createParallelGroup(1)
            .add(layout.createSequentialGroup().addContainerGap()
            .add(layout.createParallelGroup(2).add(outputResolutionLabel).add(sourceFormatLabel).add(imageErrorLabel).add(sourceFileLabel).add(destinationFileLabel).add(userStylesheetLabel).add(styleNameFormatLabel).add(idRenderModeLabel).add(whitespaceHandlerLabel))
            .addPreferredGap(0)
            .add(layout.createParallelGroup(2)
            .add(1,
            layout.createSequentialGroup()
            .add(layout.createParallelGroup(1)
            .add(2, layout.createSequentialGroup().add(stylesheetField, -1, 519, 32767).addPreferredGap(0).add(stylesheetButton))
            .add(layout.createParallelGroup(2, false).add(1, styleNameFormatBox, 0, -1, 32767).add(1, idRenderModeBox, -2, 291, -2).add(1, frameOverridesCellsBox)))
            .add(6, 6, 6)).add(1, layout.createSequentialGroup().add(sourceField, -1, 525, 32767).addPreferredGap(0).add(sourceButton))
            .add(layout.createSequentialGroup().add(destinationField, -1, 525, 32767).addPreferredGap(0).add(destinationButton))
            .add(1, layout.createSequentialGroup().add(outputResolutionField, -2, 52, -2).add(1, 1, 1).add(dpiLabel)).add(1, sourceFormatBox, -2, 288, -2)
            .add(1, layout.createSequentialGroup().add(imageErrorBox, -2, 384, -2).addPreferredGap(1).add(issueRuntimeErrorBox, -1, 247, 32767))
            .add(layout.createSequentialGroup().add(whitespaceHandlerField, -1, 635, 32767).addPreferredGap(0, 3, -2))).addContainerGap()));
    // Each row is baseline-aligned with its label. The gap below the image error row has a minimum
    // of 8 and can grow to 32767, so it absorbs extra panel height.
    layout.setVerticalGroup(layout.createParallelGroup(1)
            .add(layout.createSequentialGroup().addContainerGap()
            .add(layout.createParallelGroup(3).add(sourceButton).add(sourceField, -2, -1, -2).add(sourceFileLabel)).addPreferredGap(0)
            .add(layout.createParallelGroup(3).add(destinationButton).add(destinationField, -2, -1, -2).add(destinationFileLabel)).add(14, 14, 14)
            .add(layout.createParallelGroup(3).add(sourceFormatLabel).add(sourceFormatBox, -2, -1, -2)).addPreferredGap(0)
            .add(layout.createParallelGroup(3).add(outputResolutionLabel).add(outputResolutionField, -2, -1, -2).add(dpiLabel)).addPreferredGap(0)
            .add(layout.createParallelGroup(3).add(imageErrorLabel).add(imageErrorBox, -2, -1, -2).add(issueRuntimeErrorBox)).addPreferredGap(0, 8, 32767)
            .add(layout.createParallelGroup(3).add(stylesheetButton).add(stylesheetField, -2, -1, -2).add(userStylesheetLabel)).add(18, 18, 18)
            .add(layout.createParallelGroup(3).add(whitespaceHandlerField, -2, -1, -2).add(whitespaceHandlerLabel)).add(18, 18, 18)
            .add(layout.createParallelGroup(3).add(idRenderModeBox, -2, -1, -2).add(idRenderModeLabel)).addPreferredGap(0)
            .add(layout.createParallelGroup(3).add(styleNameFormatBox, -2, -1, -2).add(styleNameFormatLabel)).addPreferredGap(0).add(frameOverridesCellsBox).add(4, 4, 4)));
  }

/**
 * Puts the chosen stylesheet path into stylesheetField. Holding Alt while clicking passes false as
 * the second toParamRelativePath argument. If the dialog returns null, the field is left as it was.
 */
private void chooseStylesheet(java.awt.event.ActionEvent evt)
{
    // Get a file, using the 'sourcefileCSS' preference key.
    DiskFile stylesheet = DiskFile.PickFileOpen(owner, "Choose User Stylesheet", "sourcefileCSS", null, module.getApplicationPreferences());
    // Put path into the text field if one is returned.
    if (stylesheet != null) {
        // Pass the name through the pipeline to possibly get a nicely formatted string.
        stylesheetField.setText(module.getPipeline().toParamRelativePath(stylesheet.toURLString(), (evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true));
    }
}

/**
 * Works like chooseStylesheet but uses a save dialog under the 'destfileRTF' key. When Alt is not
 * held, the modifier test yields true. A null result from the dialog leaves destinationField
 * unchanged.
 */
private void chooseDestination(java.awt.event.ActionEvent evt)
{
    // Get a file, using the 'destfileRTF' preference key.
    DiskFile destination = DiskFile.PickFileSave(owner, "Choose Destination File", "destfileRTF", null, module.getApplicationPreferences());
    // Put path into the text field if one is returned.
    if (destination != null) {
        // Pass the name through the pipeline to possibly get a nicely formatted string.
        destinationField.setText(module.getPipeline().toParamRelativePath(destination.toURLString(), (evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true));
    }
}

/**
 * Same pattern as chooseStylesheet, with an open dialog under the 'sourcefileXML' key. The Alt key
 * toggles the second toParamRelativePath argument.
 */
private void chooseSource(java.awt.event.ActionEvent evt)
{
    // Get a file, using the 'sourcefileXML' preference key.
    DiskFile source = DiskFile.PickFileOpen(owner, "Choose Source XML File", "sourcefileXML", null, module.getApplicationPreferences());
    // Put path into the text field if one is returned.
    if (source != null) {
        // Pass the name through the pipeline to possibly get a nicely formatted string.
        sourceField.setText(module.getPipeline().toParamRelativePath(source.toURLString(), (evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true));
    }
}

    /**
     * The widget fields below are assigned only in initComponents and are non-null after
     * construction.
     */
    private JButton destinationButton;

    private JButton sourceButton;

    private JButton stylesheetButton;

    private JTextField destinationField;

    private JCheckBox frameOverridesCellsBox;

    private JComboBox idRenderModeBox;

    private JComboBox imageErrorBox;

    private JCheckBox issueRuntimeErrorBox;

    private JTextField outputResolutionField;

    private JTextField sourceField;

    private JComboBox sourceFormatBox;

    private JComboBox styleNameFormatBox;

    private JTextField stylesheetField;

    private JTextField whitespaceHandlerField;

    private JLabel sourceFileLabel;

    private JLabel imageErrorLabel;

    private JLabel destinationFileLabel;

    private JLabel outputResolutionLabel;

    private JLabel whitespaceHandlerLabel;

    private JLabel dpiLabel;

    private JLabel userStylesheetLabel;

    private JLabel sourceFormatLabel;

    private JLabel idRenderModeLabel;

    private JLabel styleNameFormatLabel;

/**
 * Overwrites every widget with the module's stored value or a default. Text fields default to "",
 * except resolution, which defaults to "96", and the whitespace handler class, which defaults to
 * "*". Each combo box keyword is compared without regard to case.
 */
public void loadSettings()
    {
        destinationField.setText(module.getParameterString("DestinationFile", ""));
        sourceField.setText(module.getParameterString("SourceFile", ""));
        stylesheetField.setText(module.getParameterString("UserStylesheet", ""));
        outputResolutionField.setText(module.getParameterString("OutputResolution", "96"));
        whitespaceHandlerField.setText(module.getParameterString("WhitespaceHandlerClass", "*"));
        // The stored value, or "DETAILS" if it is absent, is uppercased and passed to
        // Enum.valueOf. A saved "details" therefore selects the entry at the ordinal of DETAILS. A
        // value that names no constant makes valueOf throw IllegalArgumentException.
        imageErrorBox.setSelectedIndex(RtfExporter.OutputDetail.valueOf(module.getParameterStringResolve("ImageErrorHandling",RtfExporter.OutputDetail.DETAILS.name()).toUpperCase()).ordinal());
        // Checked only for "error" in any case. "warning" and every other value leave the box
        // unchecked.
        issueRuntimeErrorBox.setSelected(module.getParameterString("ImageErrorSignalling", "error").equalsIgnoreCase("error"));
        // Convert source format.
        String sf = module.getParameterString("SourceFormat", "upcast");
        // An unknown keyword falls back to index 0, the same entry as "upcast".
        if (sf.equalsIgnoreCase("upcast")) {
            sourceFormatBox.setSelectedIndex(0);
        } else if (sf.equalsIgnoreCase("xslfo")) {
            sourceFormatBox.setSelectedIndex(1);
        } else {
            sourceFormatBox.setSelectedIndex(0);
        }
        // Convert ID-render option.
        String idRender = module.getParameterString("IDRenderMode", "surround");
        // Any value other than the four keywords selects index 3, the same entry as the default
        // "surround".
        if (idRender.equalsIgnoreCase("ignore")) {
            idRenderModeBox.setSelectedIndex(0);
        } else if (idRender.equalsIgnoreCase("before")) {
            idRenderModeBox.setSelectedIndex(1);
        } else if (idRender.equalsIgnoreCase("after")) {
            idRenderModeBox.setSelectedIndex(2);
        } else if (idRender.equalsIgnoreCase("surround")) {
            idRenderModeBox.setSelectedIndex(3);
        } else {
            idRenderModeBox.setSelectedIndex(3);
        }
        // Style name format.
        String styleNameFormat = module.getParameterString("StyleNameFormat", "normal");
        // An unrecognised value is shown as "normal", index 0.
        if (styleNameFormat.equalsIgnoreCase("normal")) {
            styleNameFormatBox.setSelectedIndex(0);
        } else if (styleNameFormat.equalsIgnoreCase("unicode")) {
            styleNameFormatBox.setSelectedIndex(1);
        } else {
            styleNameFormatBox.setSelectedIndex(0);
        }
        // Frame Overrides Cells.
        frameOverridesCellsBox.setSelected(module.getParameterBoolean("FrameOverridesCells", true));
    }

    /**
     * Inverse of loadSettings: it writes every widget back to the module. Text fields are stored
     * exactly as typed; the resolution, for example, is saved as a string without any numeric
     * check.
     */
    public void saveSettings()
    {
        module.setParameter("DestinationFile", destinationField.getText());
        module.setParameter("SourceFile", sourceField.getText());
        module.setParameter("UserStylesheet", stylesheetField.getText());
        module.setParameter("OutputResolution", outputResolutionField.getText());
        module.setParameter("WhitespaceHandlerClass", whitespaceHandlerField.getText());
        // Converts the selected index to the enum constant's lowercase name. For example, the
        // entry at DETAILS's ordinal is saved as "details", which loadSettings uppercases again on
        // reload.
        module.setParameter("ImageErrorHandling", RtfExporter.OutputDetail.values()[imageErrorBox.getSelectedIndex()].name().toLowerCase());
        // Unchecked writes "warning", which loadSettings reads back as unchecked because it is not
        // "error".
        module.setParameter("ImageErrorSignalling", (issueRuntimeErrorBox.isSelected()) ? "error" : "warning");
        // Stored as a Boolean object, matching the getParameterBoolean read in loadSettings.
        module.setParameter("FrameOverridesCells", new Boolean(frameOverridesCellsBox.isSelected()));
        // Only index 1 produces "xslfo"; index 0 and any other value fall to "upcast".
        switch (sourceFormatBox.getSelectedIndex()) {
            case 1:
                module.setParameter("SourceFormat", "xslfo");
                break;
            default:
                module.setParameter("SourceFormat", "upcast");
        }
        switch (styleNameFormatBox.getSelectedIndex()) {
            case 1:
                module.setParameter("StyleNameFormat", "unicode");
                break;
            default:
                module.setParameter("StyleNameFormat", "normal");
        }
        // Index 3 has no case of its own and reaches "surround" through default, the same keyword
        // loadSettings uses for unknown values.
        switch (idRenderModeBox.getSelectedIndex()) {
            case 0:
                module.setParameter("IDRenderMode", "ignore");
                break;
            case 1:
                module.setParameter("IDRenderMode", "before");
                break;
            case 2:
                module.setParameter("IDRenderMode", "after");
                break;
            default:
                module.setParameter("IDRenderMode", "surround");
        }
    }
}
