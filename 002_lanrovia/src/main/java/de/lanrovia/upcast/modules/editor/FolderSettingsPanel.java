package de.lanrovia.upcast.modules.editor;

import de.lanrovia.util.inout.DiskFile;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;

import de.lanrovia.upcast.modules.context.PipelineVariablesModule;

/**
 * Profile-related pipeline settings available in the editor.
 */
public class FolderSettingsPanel extends JPanel {
/**
 * Set once in the constructor. The module provides the preferences, the pipeline used by
 * toParamRelativePath, and the parameter values.
 */
Frame owner;
PipelineVariablesModule module;

/**
 * Create a new panel tied to the given frame, editing the parameters of the given module.
 * The module is used to retrieve the parameter list and the application preferences object.
 */
public FolderSettingsPanel(Frame aFrame, PipelineVariablesModule aModule)
{
    // Unlike ConversionSettingsPanel, the fields are assigned before initComponents, although
    // initComponents reads neither of them.
    super();
    // Set the variables.
    owner = aFrame;
    module = aModule;
    // Create the GUI.
    initComponents();
}

/**
 * Builds the widgets with placeholder text; loadSettings must run before the panel is shown or
 * saved, or saveSettings stores "jTextField1".
 */
private void initComponents() {
    notesScroll = new javax.swing.JScrollPane();
    notesArea = new javax.swing.JTextArea();
    sourceFileLabel = new javax.swing.JLabel();
    temporaryItemsLabel = new javax.swing.JLabel();
    sourceFileField = new javax.swing.JTextField();
    temporaryItemsField = new javax.swing.JTextField();
    sourceFileButton = new javax.swing.JButton();
    temporaryFolderButton = new javax.swing.JButton();
    destinationFolderLabel = new javax.swing.JLabel();
    imageDestinationLabel = new javax.swing.JLabel();
    debugFolderLabel = new javax.swing.JLabel();
    destinationFolderField = new javax.swing.JTextField();
    imageDestinationField = new javax.swing.JTextField();
    debugFolderField = new javax.swing.JTextField();
    destinationFolderButton = new javax.swing.JButton();
    imageDestinationButton = new javax.swing.JButton();
    debugFolderButton = new javax.swing.JButton();
    pipelineVariablesLabel = new javax.swing.JLabel();
    pipelineVariablesScroll = new javax.swing.JScrollPane();
    pipelineVariablesArea = new javax.swing.JTextArea();
    
    notesArea.setColumns(20);
    notesArea.setRows(5);
    notesScroll.setViewportView(notesArea);
    
    setOpaque(false);
    // Each label shows the exact parameter key that loadSettings and saveSettings use for the
    // field beside it, so renaming a key means changing the label as well.
    sourceFileLabel.setText("\"SourceFile\" =");
    
    temporaryItemsLabel.setText("\"TemporaryItemsFolder\" =");
    
    sourceFileField.setText("jTextField1");
    
    temporaryItemsField.setText("jTextField1");
    
    sourceFileButton.setText("Choose…");
    sourceFileButton.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            chooseSourceFile(evt);
        }
    });
    
    temporaryFolderButton.setText("Choose…");
    temporaryFolderButton.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            chooseTemporaryFolder(evt);
        }
    });
    
    destinationFolderLabel.setText("\"DestinationFolder\" =");
    
    imageDestinationLabel.setText("\"ImageDestinationFolder\" =");
    
    debugFolderLabel.setText("\"DebugFolder\" =");
    
    destinationFolderField.setText("jTextField1");
    
    imageDestinationField.setText("jTextField1");
    
    debugFolderField.setText("jTextField1");
    
    destinationFolderButton.setText("Choose…");
    destinationFolderButton.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            chooseDestinationFolder(evt);
        }
    });
    
    imageDestinationButton.setText("Choose…");
    imageDestinationButton.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            chooseImageDestination(evt);
        }
    });
    
    debugFolderButton.setText("Choose…");
    debugFolderButton.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            chooseDebugFolder(evt);
        }
    });
    
    pipelineVariablesLabel.setText("Custom pipeline variables:");
    
    pipelineVariablesArea.setColumns(20);
    pipelineVariablesArea.setRows(5);
    pipelineVariablesScroll.setViewportView(pipelineVariablesArea);
    
    GroupLayout layout = new GroupLayout(this);
    setLayout(layout);
    // All five path fields share one parallel group, so they stretch to the same width, and the
    // buttons form a column to their right. The pipeline-variables area spans both columns.
    layout.setHorizontalGroup(layout.createParallelGroup(1)
            .add(layout.createSequentialGroup().addContainerGap()
            .add(layout.createParallelGroup(2).add(debugFolderLabel).add(imageDestinationLabel).add(destinationFolderLabel).add(temporaryItemsLabel).add(sourceFileLabel).add(pipelineVariablesLabel)).addPreferredGap(0)
            .add(layout.createParallelGroup(1)
            .add(layout.createSequentialGroup()
            .add(layout.createParallelGroup(1).add(2, debugFolderField, -1, 379, 32767).add(2, imageDestinationField, -1, 379, 32767)
            .add(2, destinationFolderField, -1, 379, 32767).add(2, temporaryItemsField, -1, 379, 32767).add(2, sourceFileField, -1, 379, 32767)).addPreferredGap(0)
            .add(layout.createParallelGroup(1).add(2, sourceFileButton).add(2, temporaryFolderButton).add(2, destinationFolderButton).add(2, imageDestinationButton).add(2, debugFolderButton)))
            .add(pipelineVariablesScroll, -1, 492, 32767)).addContainerGap()));
    layout.setVerticalGroup(layout.createParallelGroup(1)
            .add(layout.createSequentialGroup().addContainerGap()
            .add(layout.createParallelGroup(3).add(sourceFileLabel).add(sourceFileButton).add(sourceFileField, -2, -1, -2)).addPreferredGap(0)
            .add(layout.createParallelGroup(3).add(temporaryItemsLabel).add(temporaryFolderButton).add(temporaryItemsField, -2, -1, -2)).addPreferredGap(0)
            .add(layout.createParallelGroup(3).add(destinationFolderLabel).add(destinationFolderButton).add(destinationFolderField, -2, -1, -2)).addPreferredGap(0)
            .add(layout.createParallelGroup(3).add(imageDestinationLabel).add(imageDestinationButton).add(imageDestinationField, -2, -1, -2)).addPreferredGap(0)
            .add(layout.createParallelGroup(3).add(debugFolderLabel).add(debugFolderButton).add(debugFolderField)).addPreferredGap(0)
            .add(layout.createParallelGroup(1).add(pipelineVariablesLabel).add(pipelineVariablesScroll, -1, 242, 32767)).addContainerGap()));
  }

/**
 * Shares the 'tempfolder' preference key with chooseTemporaryFolder. Holding Alt passes false as
 * the second toParamRelativePath argument, and a null result leaves the field unchanged.
 */
private void chooseDebugFolder(java.awt.event.ActionEvent evt)
{
    // Get a folder, using the 'tempfolder' preference key.
    DiskFile debugFolder = DiskFile.PickFolder(owner, "Choose Debug Items Folder", "tempfolder", null, module.getApplicationPreferences());
    // Put path into the text field if one is returned.
    if (debugFolder != null) {
        // Pass the name through the pipeline to possibly get a nicely formatted string.
        debugFolderField.setText(module.getPipeline().toParamRelativePath(debugFolder.toURLString(), (evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true));
    }
}

/**
 * Shares the 'destfolder' preference key with chooseDestinationFolder.
 */
private void chooseImageDestination(java.awt.event.ActionEvent evt)
{
    // Get a folder, using the 'destfolder' preference key.
    DiskFile imageDestination = DiskFile.PickFolder(owner, "Choose Images Destination Folder", "destfolder", null, module.getApplicationPreferences());
    // Put path into the text field if one is returned.
    if (imageDestination != null) {
        // Pass the name through the pipeline to possibly get a nicely formatted string.
        imageDestinationField.setText(module.getPipeline().toParamRelativePath(imageDestination.toURLString(), (evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true));
    }
}

/**
 * Same pattern as chooseImageDestination, with the same 'destfolder' key.
 */
private void chooseDestinationFolder(java.awt.event.ActionEvent evt)
{
    // Get a folder, using the 'destfolder' preference key.
    DiskFile destinationFolder = DiskFile.PickFolder(owner, "Choose Destination Folder", "destfolder", null, module.getApplicationPreferences());
    // Put path into the text field if one is returned.
    if (destinationFolder != null) {
        // Pass the name through the pipeline to possibly get a nicely formatted string.
        destinationFolderField.setText(module.getPipeline().toParamRelativePath(destinationFolder.toURLString(), (evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true));
    }
}

/**
 * Same pattern as chooseDebugFolder, with the same 'tempfolder' key.
 */
private void chooseTemporaryFolder(java.awt.event.ActionEvent evt)
{
    // Get a folder, using the 'tempfolder' preference key.
    DiskFile temporary = DiskFile.PickFolder(owner, "Choose Temporary Items Folder", "tempfolder", null, module.getApplicationPreferences());
    // Put path into the text field if one is returned.
    if (temporary != null) {
        // Pass the name through the pipeline to possibly get a nicely formatted string.
        temporaryItemsField.setText(module.getPipeline().toParamRelativePath(temporary.toURLString(), (evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true));
    }
}

/**
 * This panel uses 'sourcefileRTF', while ConversionSettingsPanel uses 'sourcefileXML' for its
 * source file, so the two dialogs keep separate preference entries.
 */
private void chooseSourceFile(java.awt.event.ActionEvent evt)
{
    // Get a file, using the 'sourcefileRTF' preference key.
    DiskFile sourceFile = DiskFile.PickFileOpen(owner, "Choose Source File", "sourcefileRTF", null, module.getApplicationPreferences());
    // Put path into the text field if one is returned.
    if (sourceFile != null) {
        // Pass the name through the pipeline to possibly get a nicely formatted string.
        sourceFileField.setText(module.getPipeline().toParamRelativePath(sourceFile.toURLString(), (evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true));
    }
}

    private JButton debugFolderButton;

    private JButton destinationFolderButton;

    private JButton imageDestinationButton;

    private JButton sourceFileButton;

    private JButton temporaryFolderButton;

    private JTextArea pipelineVariablesArea;

    private JTextField debugFolderField;

    private JTextField destinationFolderField;

    private JTextField imageDestinationField;

    private JTextField sourceFileField;

    private JTextField temporaryItemsField;

    private JLabel sourceFileLabel;

    private JLabel temporaryItemsLabel;

    private JLabel destinationFolderLabel;

    private JLabel imageDestinationLabel;

    private JLabel debugFolderLabel;

    private JLabel pipelineVariablesLabel;

    private JScrollPane notesScroll;

    private JScrollPane pipelineVariablesScroll;

    private JTextArea notesArea;

/**
 * Every key defaults to an empty string, so a missing parameter shows an empty field.
 */
public void loadSettings()
    {
        // Make the property sheet display the matching properties.
        sourceFileField.setText(module.getParameterString("SourceFile", ""));
        temporaryItemsField.setText(module.getParameterString("TemporaryItemsFolder", ""));
        destinationFolderField.setText(module.getParameterString("DestinationFolder", ""));
        debugFolderField.setText(module.getParameterString("DebugFolder", ""));
        imageDestinationField.setText(module.getParameterString("ImageDestinationFolder", ""));
        // The custom variables are kept as one multi-line string, exactly as typed, with no
        // parsing here.
        pipelineVariablesArea.setText(module.getParameterString("PipelineVariables", ""));
    }

    /**
     * Writes every field back unconditionally, so an emptied field is stored as an empty string
     * rather than left at its previous value.
     */
    public void saveSettings()
    {
        module.setParameter("SourceFile", sourceFileField.getText());
        module.setParameter("TemporaryItemsFolder", temporaryItemsField.getText());
        module.setParameter("DestinationFolder", destinationFolderField.getText());
        module.setParameter("DebugFolder", debugFolderField.getText());
        module.setParameter("ImageDestinationFolder", imageDestinationField.getText());
        module.setParameter("PipelineVariables", pipelineVariablesArea.getText());
    }
}
