/*
 * Swing form for editing an ExternalPipelineProcessor's settings: the source file, how pipeline
 * variables reach the sub-pipeline, the exported-modules-only option, the required version and
 * build, and free-form parameter text. The constructor keeps the parent frame and processor and
 * builds every widget. readCurrentUIValues copies the processor's parameters into the widgets, and
 * storeCurrentUIValues writes the widget contents back. Edits stay in the widgets until
 * storeCurrentUIValues runs. The Choose button is the only handler that touches the processor
 * outside read/store, and it asks the processor's pipeline to turn the picked file into a path
 * string.
 */
package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.modules.impl.ExternalPipelineProcessor;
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

public class ExternalPipelineProcessorUI extends JPanel 
{
    /**
     * Parent window for the file picker opened by ChooseSourceActionPerformed.
     */
    Frame frame;
    /**
     * Source and target of every parameter this form reads or writes. It also supplies the
     * preferences for the file picker and the pipeline used to relativise the chosen path.
     */
    ExternalPipelineProcessor processor;
    /** Creates new form ExternalPipelineProcessorUI */
    public ExternalPipelineProcessorUI(Frame parent,ExternalPipelineProcessor p) 
    {
        frame=parent;
        processor=p;
        // Every widget field is null until initComponents assigns it, so it must finish before
        // readCurrentUIValues or storeCurrentUIValues can be called.
        initComponents ();

      
    }

    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // Widgets are created first and laid out below. Labels go in column 0, inputs in column 1
        // and the Choose button in column 2 of this panel's GridBagLayout.
        SourceLabel = new JLabel();
        SourceFile = new JTextField();
        ChooseSource = new JButton();
        WFVModeLabel = new JLabel();
        WFVMode = new JComboBox();
        OptionsLabel = new JLabel();
        CompatibilityLabel = new JLabel();
        OptionsGroup = new JPanel();
        OnlyRunExportedModules = new JCheckBox();
        ExtpipelineTabs = new JTabbedPane();
        Parameters = new JPanel();
        ParametersLabel = new JLabel();
        jScrollPane2 = new JScrollPane();
        ParametersSourcecode = new JTextArea();
        CompatibilityGroup = new JPanel();
        jLabel1 = new JLabel();
        RequireCompatibilityVersion = new JTextField();
        jLabel2 = new JLabel();
        RequirePipelineBuild = new JTextField();

        setOpaque(false);
        setLayout(new GridBagLayout());

        SourceLabel.setText("Source File:");
        GridBagConstraints gridBagConstraints1;
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.anchor = GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints1.insets = new Insets(12, 10, 0, 8);
        add(SourceLabel, gridBagConstraints1);

        // Placeholder text only; readCurrentUIValues replaces it with the stored SourceFile
        // parameter, or an empty string.
        SourceFile.setText("TextField1");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.FIRST_LINE_END;
        // weightx 1.0 lets the source path field take all spare horizontal width, so the label and
        // button keep their preferred sizes.
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new Insets(8, 0, 0, 10);
        add(SourceFile, gridBagConstraints1);

        ChooseSource.setText("Choose…");
        // The listener forwards the event itself because the handler reads its modifier keys.
        ChooseSource.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ChooseSourceActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints1.insets = new Insets(6, 0, 0, 10);
        add(ChooseSource, gridBagConstraints1);

        WFVModeLabel.setText("Pipeline Variables:");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints1.insets = new Insets(8, 10, 0, 8);
        add(WFVModeLabel, gridBagConstraints1);

        // Entry order is significant: indices 0, 1 and 2 map to the parameter values "separate",
        // "copy" and "share" in readCurrentUIValues and storeCurrentUIValues.
        WFVMode.setModel(new DefaultComboBoxModel(new String[] { "Use independent variables in sub-pipeline", "Copy variables to sub-pipeline", "Share variables with sub-pipeline" }));
        WFVMode.setMinimumSize(new Dimension(300, 27));
        WFVMode.setPreferredSize(new Dimension(360, 27));
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new Insets(8, 0, 0, 10);
        add(WFVMode, gridBagConstraints1);

        OptionsLabel.setText("Options:");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.anchor = GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints1.insets = new Insets(10, 10, 0, 8);
        add(OptionsLabel, gridBagConstraints1);

        // This label is pinned to row 3 so it lines up with CompatibilityGroup, which is placed at
        // gridx 1, gridy 3 further down.
        CompatibilityLabel.setText("Compatibility checking:");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new Insets(8, 10, 0, 8);
        add(CompatibilityLabel, gridBagConstraints1);

        OptionsGroup.setOpaque(false);
        OptionsGroup.setLayout(new GridBagLayout());

        // The checkbox sits inside the nested OptionsGroup panel, which is added to the main panel
        // as one cell spanning the remaining columns.
        OnlyRunExportedModules.setText("Only run modules with 'exported' status");
        OnlyRunExportedModules.setContentAreaFilled(false);
        OnlyRunExportedModules.setMargin(new Insets(0, 0, 0, 0));
        GridBagConstraints gridBagConstraints2;
        gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints2.weightx = 1.0;
        OptionsGroup.add(OnlyRunExportedModules, gridBagConstraints2);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints1.insets = new Insets(8, 0, 0, 10);
        add(OptionsGroup, gridBagConstraints1);

        Parameters.setOpaque(false);
        Parameters.setLayout(new GridBagLayout());

        ParametersLabel.setText("Parameters:");
        gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.anchor = GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints2.insets = new Insets(10, 10, 0, 8);
        Parameters.add(ParametersLabel, gridBagConstraints2);

        // Monospaced text whose contents are stored verbatim as the PipelineVariables parameter.
        ParametersSourcecode.setColumns(20);
        ParametersSourcecode.setFont(new Font("Monospaced", 0, 13));
        ParametersSourcecode.setRows(5);
        ParametersSourcecode.setName("UPLCode");
        jScrollPane2.setViewportView(ParametersSourcecode);

        gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints2.fill = GridBagConstraints.BOTH;
        gridBagConstraints2.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.weighty = 1.0;
        gridBagConstraints2.insets = new Insets(10, 0, 8, 10);
        Parameters.add(jScrollPane2, gridBagConstraints2);

        // The tabbed pane holds the single parameters tab. It sits in row 4, spans all three
        // columns and takes weighty 1.0, so it absorbs any extra height of the panel.
        ExtpipelineTabs.addTab("Sub-pipeline Parameters", Parameters);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 4;
        gridBagConstraints1.gridwidth = 3;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new Insets(10, 0, 0, 0);
        add(ExtpipelineTabs, gridBagConstraints1);

        CompatibilityGroup.setOpaque(false);
        CompatibilityGroup.setLayout(new GridBagLayout());

        jLabel1.setText("require exact version");
        gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints2.insets = new Insets(0, 0, 0, 4);
        CompatibilityGroup.add(jLabel1, gridBagConstraints2);

        // Initial text only: readCurrentUIValues overwrites it with the stored
        // RequiredComponentVersion, or "*" when none is set.
        RequireCompatibilityVersion.setText("${end:pipeline-version}");
        RequireCompatibilityVersion.setToolTipText("specify required version string or an asterisk (\'*\' = wildcard) to accept all pipeline versions");
        RequireCompatibilityVersion.setMinimumSize(new Dimension(160, 28));
        RequireCompatibilityVersion.setPreferredSize(new Dimension(160, 28));
        RequireCompatibilityVersion.setSize(new Dimension(80, 28));
        CompatibilityGroup.add(RequireCompatibilityVersion, new GridBagConstraints());

        jLabel2.setText("and/or build");
        gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints2.insets = new Insets(0, 4, 0, 4);
        CompatibilityGroup.add(jLabel2, gridBagConstraints2);

        // No initial text; readCurrentUIValues fills it with RequiredComponentBuild, defaulting to
        // "*".
        RequirePipelineBuild.setToolTipText("specify required pipeline build string or an asterisk (\'*\' = wildcard) to accept all pipeline builds");
        RequirePipelineBuild.setMinimumSize(new Dimension(160, 28));
        RequirePipelineBuild.setPreferredSize(new Dimension(160, 28));
        RequirePipelineBuild.setSize(new Dimension(80, 28));
        CompatibilityGroup.add(RequirePipelineBuild, new GridBagConstraints());

        // Placed in row 3, column 1, beside CompatibilityLabel.
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new Insets(8, 0, 0, 0);
        add(CompatibilityGroup, gridBagConstraints1);

    }//GEN-END:initComponents

    /**
     * Opens a file picker with the processor's application preferences. A null result, such as
     * when the picker yields no file, leaves the field unchanged. Otherwise the chosen file's URL
     * string is converted by the pipeline before it is shown.
     */
    private void ChooseSourceActionPerformed (ActionEvent evt) {//GEN-FIRST:event_ChooseSourceActionPerformed
        DiskFile file=DiskFile.PickFileOpen(frame, "Source File", "sourcefileXML", null, processor.getApplicationPreferences());
        if (file != null) {
            // holding Alt keeps the chosen path absolute
            SourceFile.setText(processor.getPipeline().toPipelineRelativePath(file.toURLString(),(evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK,true));
        }
    }//GEN-LAST:event_ChooseSourceActionPerformed

    
    /**
     * Loads each widget from the processor. Missing parameters fall back to an empty string for
     * the source and variables, false for the checkbox and "*" for version and build.
     */
    public void readCurrentUIValues ()
    {
        SourceFile.setText(processor.getParameterString("SourceFile",""));

        ParametersSourcecode.setText(processor.getParameterString("PipelineVariables",""));

        // Matching ignores case, and any unrecognised value selects index 0. The default "clean"
        // matches no branch, so a processor without this parameter shows index 0 and will be saved
        // as "separate" by storeCurrentUIValues.
        String s=processor.getParameterString("PipelineRealmMode","clean");
        if (s.equalsIgnoreCase("separate"))     WFVMode.setSelectedIndex(0);
        else if (s.equalsIgnoreCase("copy"))    WFVMode.setSelectedIndex(1);
        else if (s.equalsIgnoreCase("share"))   WFVMode.setSelectedIndex(2);
        else                                    WFVMode.setSelectedIndex(0);
        
        OnlyRunExportedModules.setSelected(processor.getParameterBoolean("OnlyRunExportedModules",false));

        RequireCompatibilityVersion.setText(processor.getParameterString("RequiredComponentVersion", "*"));
        RequirePipelineBuild.setText(processor.getParameterString("RequiredComponentBuild", "*"));
    }
    
    /**
     * Writes all six parameters back from the widgets as plain text without validation. An empty
     * version or build field is stored as an empty string, not as "*".
     */
    public void storeCurrentUIValues ()
    {
        processor.setParameter("SourceFile",SourceFile.getText());
        processor.setParameter("PipelineVariables", ParametersSourcecode.getText());
        processor.setParameter("RequiredComponentVersion", RequireCompatibilityVersion.getText());
        processor.setParameter("RequiredComponentBuild", RequirePipelineBuild.getText());

        // The checkbox state is stored as a boxed Boolean, matching the getParameterBoolean read
        // in readCurrentUIValues.
        processor.setParameter("OnlyRunExportedModules",new Boolean(OnlyRunExportedModules.isSelected()));

        // default falls through into case 0, so an unexpected index such as -1 (nothing selected)
        // is saved as "separate".
        switch (WFVMode.getSelectedIndex())
        {
            case 1:     processor.setParameter("PipelineRealmMode","copy");     break;
            case 2:     processor.setParameter("PipelineRealmMode","share");    break;
            default:
            case 0:     processor.setParameter("PipelineRealmMode","separate"); break;
        }
    }
    
    
    /**
     * Widget fields, all assigned in initComponents.
     */
    private JButton ChooseSource;
    private JPanel CompatibilityGroup;
    private JLabel CompatibilityLabel;
    private JTabbedPane ExtpipelineTabs;
    private JCheckBox OnlyRunExportedModules;
    private JPanel OptionsGroup;
    private JLabel OptionsLabel;
    private JPanel Parameters;
    private JLabel ParametersLabel;
    private JTextArea ParametersSourcecode;
    private JTextField RequireCompatibilityVersion;
    private JTextField RequirePipelineBuild;
    private JTextField SourceFile;
    private JLabel SourceLabel;
    private JComboBox WFVMode;
    private JLabel WFVModeLabel;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JScrollPane jScrollPane2;
    // End of variables declaration//GEN-END:variables
    
}
