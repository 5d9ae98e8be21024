/*
 * Edits a pipeline's settings, all stored as pipeline parameters, in a tabbed dialog. Two further
 * modal dialogs are used for typing initialization and finalization code. The constructor builds
 * every widget in initComponents, swaps in a LicenseDetailsPanel and calls loadSettings, which
 * copies each parameter into its control and sets enabled states through the update*Controls
 * helpers. Most edits stay in the controls until onWindowClosing runs saveSettings, which writes
 * every control back and then calls pipeline.updateConfiguration. The finalization mode combo,
 * both code dialogs' OK buttons, the license field and chooser, and the reset button write to the
 * pipeline at once instead. The pipeline field must be set before initComponents, because the code
 * editors are built from its preferences.
 */
package de.lanrovia.upcast.menu;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.AppUI;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.catalog.ResolverContext;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.modules.editor.MessageDialog;
import de.lanrovia.util.HexEncoder;
import de.lanrovia.util.Utility;
import de.lanrovia.util.gui.editor.UplEditor;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.log.LogEvent;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.security.MessageDigest;
import java.util.Vector;

/**
 * A dialog that allows editing details on a pipeline's parameters document.
 */
public class PipelineSettingsDialog extends javax.swing.JDialog
{
    
    /**
     * The pipeline we are to query and update.
     */
    private Pipeline pipeline;
    
    /**
     * The license status display panel hosted in this dialog.
     */
    private LicenseDetailsPanel licenseStatusPanel=new LicenseDetailsPanel();
    
    /**
     * Initialize user interface.
     */
    public PipelineSettingsDialog(Pipeline pipeline,java.awt.Frame parent, boolean modal)
    {
        super(parent, modal);
        
        // This must come before initComponents. Both UplEditor code areas are constructed with
        // pipeline.getAppPreferences(), so the pipeline field has to be set by the time
        // initComponents runs, or building those editors would fail.
        this.pipeline=pipeline;
        
        initComponents();
        
        // Runs after the widgets exist and before loadSettings fills them. The module frame
        // receives its own simple UI editor pane, so whatever it stores is taken from the frame's
        // state as it is when this dialog opens.
        pipeline.getGuiModuleFrame().storeSimpleUIValues(pipeline.getGuiModuleFrame().getSimpleUIEditorPane());
        
        // When the focused component does not consume Enter, Enter clicks Close. Close goes
        // through onCloseClicked to onWindowClosing, so the keyboard path saves settings exactly
        // as the button and the close box do.
        getRootPane().setDefaultButton(closeButton);

        // These bounds are written by onWindowClosing under the same "docsettings.bounds" key.
        // With no stored rectangle the dialog keeps the size pack() gave it at the end of
        // initComponents. A stored rectangle is reduced to integer bounds and passed through
        // Utility.ensureVisibleWindowPosition before it is applied.
        Rectangle2D stored=pipeline.getParameterRectangle("docsettings.bounds",null);
        if (stored!=null)
        {
            this.setBounds (Utility.ensureVisibleWindowPosition(stored.getBounds()));
        }
        
        // The license status display gets embedded into this dialog's license
        // tab.
        GridBagConstraints gbcc=new GridBagConstraints();
        // These constraints copy the ones initComponents gave the placeholder licenseDetailsPanel:
        // row 2, spanning the remaining columns, filling both ways, weights of 1 and 20-pixel side
        // insets. The replacement panel therefore fills the same cell below the license location
        // row.
        gbcc.gridx=0;
        gbcc.gridy=2;
        gbcc.gridwidth=GridBagConstraints.REMAINDER;
        gbcc.fill=GridBagConstraints.BOTH;
        gbcc.anchor=GridBagConstraints.PAGE_START;
        gbcc.weightx=1.0f;
        gbcc.weighty=1.0f;
        gbcc.insets = new java.awt.Insets(10, 20, 10, 20);

        // The placeholder is removed before the real panel is added, so only one component
        // occupies grid row 2 of the license tab.
        licenseTab.remove(licenseDetailsPanel);
        licenseTab.add(licenseStatusPanel,gbcc);
        
        // This is last on purpose. loadSettings ends by calling updateLicense, which writes into
        // licenseStatusPanel and calls pack(), so the panel has to be in the tab before then.
        loadSettings();
    }

    /** This method is called from within the constructor to
     * initialize the form of the dialog panel.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // Builds three windows: the finalization code dialog, the initialization code dialog, and
        // this dialog's tabbed pane with the Close button under it. Every listener only forwards
        // to a private on* handler. No parameter values are read here, so several text fields hold
        // the placeholder "jTextField1" until loadSettings overwrites them.
        java.awt.GridBagConstraints gridBagConstraints1;

        finalizationDialog = new javax.swing.JDialog();
        finalizationPanel = new javax.swing.JPanel();
        finalizationLabel = new javax.swing.JLabel();
        finalizationScrollPane = new org.fife.ui.rtextarea.RTextScrollPane();
        // Both code areas are UplEditor instances held in JTextArea-typed fields. Each one sits in
        // an RTextScrollPane rather than a plain JScrollPane, and both get their settings from the
        // same application preferences object.
        finalizationArea = new UplEditor(pipeline.getAppPreferences());
        finalizationButtonPanel = new javax.swing.JPanel();
        finalizationInsertTemplateButton = new javax.swing.JButton();
        finalizationCancelButton = new javax.swing.JButton();
        finalizationOkButton = new javax.swing.JButton();
        initDialog = new javax.swing.JDialog();
        initCodePanel = new javax.swing.JPanel();
        initCodeLabel = new javax.swing.JLabel();
        initScrollPane = new org.fife.ui.rtextarea.RTextScrollPane();
        initArea = new UplEditor(pipeline.getAppPreferences());
        initButtonPanel = new javax.swing.JPanel();
        initInsertTemplateButton = new javax.swing.JButton();
        initCancelButton = new javax.swing.JButton();
        initOkButton = new javax.swing.JButton();
        tabbedPane = new javax.swing.JTabbedPane();
        parameterPanel = new javax.swing.JPanel();
        paramDefLabel = new javax.swing.JLabel();
        paramDefScrollPane = new javax.swing.JScrollPane();
        paramDefArea = new javax.swing.JTextArea();
        resetPanel = new javax.swing.JPanel();
        resetValuesButton = new javax.swing.JButton();
        settingsPanel = new javax.swing.JPanel();
        editLockPasswordField = new javax.swing.JPasswordField();
        finalizationModeLabel = new javax.swing.JLabel();
        logFilterLabel = new javax.swing.JLabel();
        editLockLabel = new javax.swing.JLabel();
        finalizationSeparator = new javax.swing.JSeparator();
        editLockSeparator = new javax.swing.JSeparator();
        uidLabel = new javax.swing.JLabel();
        uidWarningLabel = new javax.swing.JLabel();
        pipelineUuidField = new javax.swing.JTextField();
        finalizationModeCombo = new javax.swing.JComboBox();
        editFinalizationButton = new javax.swing.JButton();
        versionSeparator = new javax.swing.JSeparator();
        requiredBuildLabel = new javax.swing.JLabel();
        requiredBuildField = new javax.swing.JTextField();
        logFilterCombo = new javax.swing.JComboBox();
        logFilterSeparator = new javax.swing.JSeparator();
        initLabel = new javax.swing.JLabel();
        editInitializationButton = new javax.swing.JButton();
        runnableLabel = new javax.swing.JLabel();
        runnableCombo = new javax.swing.JComboBox();
        compatibilityVersionLabel = new javax.swing.JLabel();
        componentVersionField = new javax.swing.JTextField();
        buildIdLabel = new javax.swing.JLabel();
        componentBuildField = new javax.swing.JTextField();
        catalogsPanel = new javax.swing.JPanel();
        catalogLabel = new javax.swing.JLabel();
        addCatalogButton = new javax.swing.JButton();
        catalogHintLabel = new javax.swing.JLabel();
        inheritCatalogsBox = new javax.swing.JCheckBox();
        catalogScrollPane = new javax.swing.JScrollPane();
        catalogArea = new javax.swing.JTextArea();
        fontConfigPanel = new javax.swing.JPanel();
        fontConfigLabel = new javax.swing.JLabel();
        fontConfigHintLabel = new javax.swing.JLabel();
        fontConfigScrollPane = new javax.swing.JScrollPane();
        fontConfigArea = new javax.swing.JTextArea();
        inheritFontConfigBox = new javax.swing.JCheckBox();
        encodingsPanel = new javax.swing.JPanel();
        encodingsLabel = new javax.swing.JLabel();
        encodingHintLabel = new javax.swing.JLabel();
        encodingsScrollPane = new javax.swing.JScrollPane();
        encodingsArea = new javax.swing.JTextArea();
        inheritEncodingsBox = new javax.swing.JCheckBox();
        encodingButtonsPanel = new javax.swing.JPanel();
        addEncodingFolderButton = new javax.swing.JButton();
        addEncodingButton = new javax.swing.JButton();
        licenseTab = new javax.swing.JPanel();
        licenseDetailsPanel = new javax.swing.JPanel();
        licenseLocationLabel = new javax.swing.JLabel();
        licenseFileField = new javax.swing.JTextField();
        chooseLicenseButton = new javax.swing.JButton();
        inheritLicenseBox = new javax.swing.JCheckBox();
        exportPanel = new javax.swing.JPanel();
        javaExportLabel = new javax.swing.JLabel();
        javaClassLabel = new javax.swing.JLabel();
        javaClassField = new javax.swing.JTextField();
        antExportLabel = new javax.swing.JLabel();
        antJarLocationLabel = new javax.swing.JLabel();
        antJarLocationField = new javax.swing.JTextField();
        sourceRootLabel = new javax.swing.JLabel();
        javaSourceRootField = new javax.swing.JTextField();
        sourceRootChooseButton = new javax.swing.JButton();
        antBasedirLabel = new javax.swing.JLabel();
        antBasedirField = new javax.swing.JTextField();
        basedirChooseButton = new javax.swing.JButton();
        antSourceLabel = new javax.swing.JLabel();
        antSourceScrollPane = new javax.swing.JScrollPane();
        antSourceArea = new javax.swing.JTextArea();
        addSourceButton = new javax.swing.JButton();
        documentationPanel = new javax.swing.JPanel();
        documentationLabel = new javax.swing.JLabel();
        documentationScrollPane = new javax.swing.JScrollPane();
        documentationArea = new javax.swing.JTextArea();
        closeButton = new javax.swing.JButton();

        // With DO_NOTHING_ON_CLOSE the window's close box does nothing. The dialog is hidden only
        // by OK or Cancel, and both record its bounds before hiding it.
        finalizationDialog.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        finalizationDialog.setTitle("Pipeline Finalization & Message Generation (UPL code)");
        // Because the dialog is modal, the show() call in onEditFinalization blocks until OK or
        // Cancel hides it.
        finalizationDialog.setModal(true);
        finalizationDialog.getContentPane().setLayout(new java.awt.GridBagLayout());

        finalizationPanel.setPreferredSize(new java.awt.Dimension(520, 320));
        finalizationPanel.setLayout(new java.awt.GridBagLayout());

        finalizationLabel.setText("Finalization & message generation code:");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints1.insets = new java.awt.Insets(10, 10, 0, 8);
        finalizationPanel.add(finalizationLabel, gridBagConstraints1);

        finalizationArea.setColumns(20);
        finalizationArea.setFont(new java.awt.Font("Monospaced", 0, 13));
        finalizationArea.setRows(5);
        finalizationArea.setName("UPLCode");
        finalizationScrollPane.setViewportView(finalizationArea);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(10, 0, 8, 10);
        finalizationPanel.add(finalizationScrollPane, gridBagConstraints1);

        java.awt.GridBagConstraints gridBagConstraints;
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        finalizationDialog.getContentPane().add(finalizationPanel, gridBagConstraints);

        finalizationButtonPanel.setLayout(new java.awt.GridBagLayout());

        finalizationInsertTemplateButton.setText("Insert code template");
        // Replaces the area's text with a template; any code that was already there is kept inside
        // a trailing block comment (see onInsertFinalizationTemplate).
        finalizationInsertTemplateButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onInsertFinalizationTemplate(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.insets = new java.awt.Insets(0, 0, 0, 20);
        finalizationButtonPanel.add(finalizationInsertTemplateButton, gridBagConstraints1);

        finalizationCancelButton.setText("Cancel");
        finalizationCancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onFinalizationCancel(evt);
            }
        });

        finalizationButtonPanel.add(finalizationCancelButton, new java.awt.GridBagConstraints());

        finalizationOkButton.setText("OK");
        finalizationOkButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onFinalizationOk(evt);
            }
        });

        finalizationButtonPanel.add(finalizationOkButton, new java.awt.GridBagConstraints());

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 10);
        finalizationDialog.getContentPane().add(finalizationButtonPanel, gridBagConstraints);

        // The initialization dialog closes the same way: only onInitOk and onInitCancel hide it,
        // and both store its bounds under "custominitializationcode.bounds".
        initDialog.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        initDialog.setTitle("Module Initialization (UPL code)");
        initDialog.setModal(true);
        initDialog.getContentPane().setLayout(new java.awt.GridBagLayout());

        initCodePanel.setPreferredSize(new java.awt.Dimension(520, 400));
        initCodePanel.setLayout(new java.awt.GridBagLayout());

        initCodeLabel.setText("Initialization UPL code:");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new java.awt.Insets(10, 10, 0, 8);
        initCodePanel.add(initCodeLabel, gridBagConstraints1);

        initArea.setColumns(20);
        initArea.setFont(new java.awt.Font("Monospaced", 0, 13));
        initArea.setRows(5);
        initArea.setName("UPLCode");
        initScrollPane.setViewportView(initArea);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(10, 10, 8, 10);
        initCodePanel.add(initScrollPane, gridBagConstraints1);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        initDialog.getContentPane().add(initCodePanel, gridBagConstraints);

        initButtonPanel.setLayout(new java.awt.GridBagLayout());

        initInsertTemplateButton.setText("Insert code template");
        initInsertTemplateButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onInsertInitializationTemplate(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.insets = new java.awt.Insets(0, 0, 0, 20);
        initButtonPanel.add(initInsertTemplateButton, gridBagConstraints1);

        initCancelButton.setText("Cancel");
        initCancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onInitCancel(evt);
            }
        });

        initButtonPanel.add(initCancelButton, new java.awt.GridBagConstraints());

        initOkButton.setText("OK");
        initOkButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onInitOk(evt);
            }
        });

        initButtonPanel.add(initOkButton, new java.awt.GridBagConstraints());

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 10);
        initDialog.getContentPane().add(initButtonPanel, gridBagConstraints);

        // The close box must not hide this dialog directly. onWindowClosing saves first and then
        // keeps the dialog open if pipeline.checkParameterDefinitions rejects the parameter
        // definitions.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Pipeline Settings");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                onWindowClosing(evt);
            }
        });

        getContentPane().setLayout(new java.awt.GridBagLayout());

        parameterPanel.setOpaque(false);
        parameterPanel.setLayout(new java.awt.GridBagLayout());

        paramDefLabel.setText("Interface element and parameter definitions:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(20, 20, 8, 20);
        parameterPanel.add(paramDefLabel, gridBagConstraints);

        paramDefArea.setColumns(20);
        paramDefArea.setRows(5);
        paramDefScrollPane.setViewportView(paramDefArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 20, 10, 20);
        parameterPanel.add(paramDefScrollPane, gridBagConstraints);

        resetPanel.setOpaque(false);
        resetPanel.setLayout(new java.awt.GridBagLayout());

        resetValuesButton.setText("Reset persistent values");
        // This action changes the pipeline at once. It does not wait for the dialog to close and
        // does not ask for confirmation.
        resetValuesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onResetPersistentValues(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 4, 0);
        resetPanel.add(resetValuesButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 20);
        parameterPanel.add(resetPanel, gridBagConstraints);

        tabbedPane.addTab("Pipeline Parameters", parameterPanel);

        settingsPanel.setOpaque(false);

        editLockPasswordField.setPreferredSize(new java.awt.Dimension(120, 22));

        finalizationModeLabel.setText("Finalization:");

        logFilterLabel.setText("Log filter:");

        editLockLabel.setText("Edit-Lock password:");

        uidLabel.setText("Pipeline UID:");

        uidWarningLabel.setFont(new java.awt.Font("Lucida Grande", 0, 10));
        uidWarningLabel.setText("WARNING: When you change this value after you have already created *.ucpar documents, they will lose their link to this pipeline document! ");

        // The placeholder text is replaced in loadSettings with the stored UUID or a newly
        // generated one.
        pipelineUuidField.setText("jTextField1");

        // Item order is a contract. Indexes 0 to 4 stand for continue, signal-fatal, signal-error,
        // signal-warning and custom in onFinalizationModeChanged, saveSettings and loadSettings,
        // and index 4 is the one that enables editFinalizationButton. Adding or reordering items
        // means changing all three methods.
        finalizationModeCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "continue", "signal on FATAL", "signal on ERROR", "signal on WARN", "custom finalization:" }));
        finalizationModeCombo.setMinimumSize(new java.awt.Dimension(320, 27));
        // JComboBox fires this listener from setSelectedIndex too. loadSettings therefore triggers
        // it, which sets the initial enabled state of editFinalizationButton.
        finalizationModeCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onFinalizationModeChanged(evt);
            }
        });

        editFinalizationButton.setText("Edit finalization code\u2026");
        editFinalizationButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onEditFinalization(evt);
            }
        });

        requiredBuildLabel.setText("Required upCast build number:");

        requiredBuildField.setText("jTextField1");

        // The combo is editable, so a free filter expression can be typed in addition to the
        // listed levels. saveSettings reads the editor's text rather than the selected item, which
        // keeps typed text. No listener is attached, so the value reaches the pipeline only when
        // the dialog closes.
        logFilterCombo.setEditable(true);
        logFilterCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "inherit", "OFF", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "VERBOSE", "DETAIL", "TRACE" }));
        logFilterCombo.setToolTipText("<html><p>SYNTAX: whitespace- or comma-separated tokens executed in the specified sequence.</p> <p></p> <p><code>+off, +fatal, +error, +warn, +info, +debug, +verbose, +detail, +all</code> : enable the respective message type</p> <p><code>-off, -fatal, -error, -warn, -info, -debug, -verbose, -detail, -all</code> : disable the respective message type</p> <p><code>+msgconstantname</code> : enable that message</p> <p><code>-msgconstantname</code> : disable that message</p> <p></p> <p>When empty, default settings (<code>INFO</code> and higher) apply. When the filter specification string starts with an exclamation mark, it overrides an externally (via Java system property <code>de.lanrovia.logfilterspec</code> supplied configuration.</p> </html> ");

        initLabel.setText("Initialization:");

        editInitializationButton.setText("Edit initialization code\u2026");
        editInitializationButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onEditInitialization(evt);
            }
        });

        runnableLabel.setText("Runnable:");

        // Index 1 maps to the RunnableAs value parameter-set and index 2 to sub-pipeline; any
        // other index maps to always. loadSettings and saveSettings both use this mapping.
        runnableCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "always", "as parameter-set and sub-pipeline only", "as sub-pipeline only" }));

        compatibilityVersionLabel.setText("Compatibility version:");

        componentVersionField.setText("jTextField1");
        componentVersionField.setMinimumSize(new java.awt.Dimension(80, 28));
        componentVersionField.setPreferredSize(new java.awt.Dimension(80, 28));

        buildIdLabel.setText("Build-ID:");

        componentBuildField.setText("jTextField1");
        componentBuildField.setMinimumSize(new java.awt.Dimension(80, 28));
        componentBuildField.setPreferredSize(new java.awt.Dimension(80, 28));

        // The Settings tab uses GroupLayout from the org.jdesktop.layout package. Every control
        // added must appear in both the horizontal group here and the vertical group below, or the
        // layout rejects it when the panel is laid out.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(settingsPanel);
        settingsPanel.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(logFilterSeparator, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 934, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(logFilterLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(logFilterCombo, 0, 868, Short.MAX_VALUE))
                    .add(finalizationSeparator, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 934, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(editLockLabel)
                        .add(18, 18, 18)
                        .add(editLockPasswordField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 160, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, uidWarningLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 934, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(uidLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(pipelineUuidField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 844, Short.MAX_VALUE))
                    .add(layout.createSequentialGroup()
                        .add(54, 54, 54)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                            .add(initLabel)
                            .add(finalizationModeLabel))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(editInitializationButton)
                            .add(layout.createSequentialGroup()
                                .add(finalizationModeCombo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(editFinalizationButton))))
                    .add(layout.createSequentialGroup()
                        .add(requiredBuildLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(requiredBuildField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 138, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(editLockSeparator, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 934, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(compatibilityVersionLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(componentVersionField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(buildIdLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(componentBuildField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 95, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(versionSeparator, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 934, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(runnableLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(runnableCombo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 345, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Rows from the top: initialization, finalization mode, log filter, edit-lock password,
        // UID with its warning, required build, version with build ID, and runnable. The
        // separators divide these groups. The bottom gap of 54 pixels can grow without limit, so
        // extra height collects under the last row.
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(21, 21, 21)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(initLabel)
                    .add(editInitializationButton))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(finalizationModeLabel)
                    .add(finalizationModeCombo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(editFinalizationButton))
                .add(18, 18, 18)
                .add(logFilterSeparator, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(logFilterLabel)
                    .add(logFilterCombo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(finalizationSeparator, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(editLockLabel)
                    .add(editLockPasswordField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(editLockSeparator, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(10, 10, 10)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(uidLabel)
                    .add(pipelineUuidField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(uidWarningLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(requiredBuildLabel)
                    .add(requiredBuildField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(componentVersionField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(compatibilityVersionLabel)
                    .add(buildIdLabel)
                    .add(componentBuildField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(versionSeparator, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(runnableLabel)
                    .add(runnableCombo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(54, Short.MAX_VALUE))
        );
        // The Settings tab is added second, after the Pipeline Parameters tab.
        tabbedPane.addTab("Settings", settingsPanel);

        catalogsPanel.setOpaque(false);
        // Catalogs grid: row 0 holds the inherit box, row 1 the title and hint, row 2 the text
        // area spanning four columns, and row 3 the Add Catalog button in column 3.
        catalogsPanel.setLayout(new java.awt.GridBagLayout());

        catalogLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13));
        catalogLabel.setText("Catalog files");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 20);
        catalogsPanel.add(catalogLabel, gridBagConstraints);

        addCatalogButton.setText("Add Catalog\u2026");
        addCatalogButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onAddCatalog(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 20);
        catalogsPanel.add(addCatalogButton, gridBagConstraints);

        catalogHintLabel.setFont(new java.awt.Font("Lucida Grande", 0, 10));
        catalogHintLabel.setText("(One catalog entry per line. Only  ${pipeline:PipelineBase}  can be used at the beginning of paths.)");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 20);
        catalogsPanel.add(catalogHintLabel, gridBagConstraints);

        inheritCatalogsBox.setText("Inherit from parent");
        inheritCatalogsBox.setContentAreaFilled(false);
        inheritCatalogsBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
        // Toggling the box only enables or disables the catalog controls. The box state is saved
        // to UseGlobalCatalogs when the dialog closes.
        inheritCatalogsBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onInheritCatalogsToggled(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 0);
        catalogsPanel.add(inheritCatalogsBox, gridBagConstraints);

        catalogArea.setColumns(20);
        catalogArea.setRows(5);
        catalogScrollPane.setViewportView(catalogArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 10, 20);
        catalogsPanel.add(catalogScrollPane, gridBagConstraints);

        tabbedPane.addTab("Catalogs", catalogsPanel);

        fontConfigPanel.setOpaque(false);
        fontConfigPanel.setLayout(new java.awt.GridBagLayout());

        fontConfigLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13));
        fontConfigLabel.setText("Font configuration");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 20);
        fontConfigPanel.add(fontConfigLabel, gridBagConstraints);

        fontConfigHintLabel.setFont(new java.awt.Font("Lucida Grande", 0, 10));
        fontConfigHintLabel.setText("(use to override or append to the default font configuration, see manual for syntax and semantics)");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 20);
        fontConfigPanel.add(fontConfigHintLabel, gridBagConstraints);

        fontConfigArea.setColumns(20);
        fontConfigArea.setRows(5);
        fontConfigScrollPane.setViewportView(fontConfigArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 10, 20);
        fontConfigPanel.add(fontConfigScrollPane, gridBagConstraints);

        inheritFontConfigBox.setText("Inherit from parent");
        inheritFontConfigBox.setContentAreaFilled(false);
        inheritFontConfigBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
        // When inheriting, only the font configuration area is disabled. The tab has no picker
        // button.
        inheritFontConfigBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onInheritFontConfigToggled(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 0);
        fontConfigPanel.add(inheritFontConfigBox, gridBagConstraints);

        tabbedPane.addTab("Font Configuration", fontConfigPanel);

        encodingsPanel.setOpaque(false);
        encodingsPanel.setLayout(new java.awt.GridBagLayout());

        encodingsLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13));
        encodingsLabel.setText("Custom Encodings");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 20);
        encodingsPanel.add(encodingsLabel, gridBagConstraints);

        encodingHintLabel.setFont(new java.awt.Font("Lucida Grande", 0, 10));
        encodingHintLabel.setText("(One custom encoding file reference per line. Only  ${pipeline:PipelineBase}  can be used at the beginning of paths.)");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 20);
        encodingsPanel.add(encodingHintLabel, gridBagConstraints);

        encodingsArea.setColumns(20);
        encodingsArea.setRows(5);
        encodingsScrollPane.setViewportView(encodingsArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 10, 20);
        encodingsPanel.add(encodingsScrollPane, gridBagConstraints);

        inheritEncodingsBox.setText("Inherit from parent");
        inheritEncodingsBox.setContentAreaFilled(false);
        inheritEncodingsBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
        // Toggling changes only enabled states: the encodings area and both add buttons follow the
        // negated checkbox value.
        inheritEncodingsBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onInheritEncodingsToggled(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 0);
        encodingsPanel.add(inheritEncodingsBox, gridBagConstraints);

        encodingButtonsPanel.setOpaque(false);
        // A right-aligned flow layout puts the two encoding buttons at the end of row 3, under the
        // list.
        encodingButtonsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        addEncodingFolderButton.setText("Add Encodings Folder\u2026");
        addEncodingFolderButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onAddEncodingFolder(evt);
            }
        });

        encodingButtonsPanel.add(addEncodingFolderButton);

        addEncodingButton.setText("Add Encoding\u2026");
        addEncodingButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onAddEncoding(evt);
            }
        });

        encodingButtonsPanel.add(addEncodingButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 20);
        encodingsPanel.add(encodingButtonsPanel, gridBagConstraints);

        tabbedPane.addTab("Encodings", encodingsPanel);

        licenseTab.setAlignmentX(0.0F);
        licenseTab.setAlignmentY(0.0F);
        licenseTab.setOpaque(false);
        // License tab grid: row 0 holds the inherit box, row 1 the location label, field and
        // chooser button, and row 2 the details panel, which the constructor replaces.
        licenseTab.setLayout(new java.awt.GridBagLayout());

        // This panel is only a placeholder. The constructor removes it and puts the
        // LicenseDetailsPanel held in licenseStatusPanel in its place.
        licenseDetailsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Active License Details"));
        licenseDetailsPanel.setAlignmentX(0.0F);
        licenseDetailsPanel.setAlignmentY(0.0F);
        licenseDetailsPanel.setOpaque(false);
        licenseDetailsPanel.setLayout(new java.awt.GridBagLayout());

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.PAGE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 10, 20);
        licenseTab.add(licenseDetailsPanel, gridBagConstraints);

        licenseLocationLabel.setText("License location:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 12);
        licenseTab.add(licenseLocationLabel, gridBagConstraints);

        // Pressing Enter runs onLicenseAction with a real event, so a failed load shows an error
        // dialog there. Leaving the field runs onLicenseFocusLost, so the license is reloaded
        // twice when Enter is followed by moving focus away.
        licenseFileField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onLicenseAction(evt);
            }
        });
        licenseFileField.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                onLicenseFocusLost(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 4;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(8, 0, 0, 20);
        licenseTab.add(licenseFileField, gridBagConstraints);

        chooseLicenseButton.setText("Choose license file\u2026");
        chooseLicenseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onChooseLicenseFile(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(8, 0, 0, 20);
        licenseTab.add(chooseLicenseButton, gridBagConstraints);

        inheritLicenseBox.setText("Inherit from parent");
        inheritLicenseBox.setContentAreaFilled(false);
        inheritLicenseBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
        inheritLicenseBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onInheritLicenseToggled(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 0);
        licenseTab.add(inheritLicenseBox, gridBagConstraints);

        tabbedPane.addTab("License", licenseTab);

        exportPanel.setOpaque(false);
        exportPanel.setLayout(new java.awt.GridBagLayout());

        javaExportLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13));
        javaExportLabel.setText("Java source export");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 0);
        exportPanel.add(javaExportLabel, gridBagConstraints);

        javaClassLabel.setText("Fully qualified class name:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(8, 40, 8, 10);
        exportPanel.add(javaClassLabel, gridBagConstraints);

        javaClassField.setText("jTextField1");
        javaClassField.setPreferredSize(new java.awt.Dimension(240, 22));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 20);
        exportPanel.add(javaClassField, gridBagConstraints);

        antExportLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13));
        antExportLabel.setText("Ant build module export");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(40, 10, 0, 0);
        exportPanel.add(antExportLabel, gridBagConstraints);

        antJarLocationLabel.setText("'upcast.jar' location (or Ant expression):");
        antJarLocationLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        antJarLocationLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(8, 40, 8, 10);
        exportPanel.add(antJarLocationLabel, gridBagConstraints);

        antJarLocationField.setText("jTextField1");
        antJarLocationField.setPreferredSize(new java.awt.Dimension(240, 22));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(4, 0, 0, 20);
        exportPanel.add(antJarLocationField, gridBagConstraints);

        sourceRootLabel.setText("Source root folder:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(8, 40, 8, 10);
        exportPanel.add(sourceRootLabel, gridBagConstraints);

        javaSourceRootField.setText("jTextField1");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 10);
        exportPanel.add(javaSourceRootField, gridBagConstraints);

        sourceRootChooseButton.setText("Choose\u2026");
        sourceRootChooseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onChooseSourceRoot(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 20);
        exportPanel.add(sourceRootChooseButton, gridBagConstraints);

        antSourceLabel.setText("literal Ant code for <source> selection:");
        antSourceLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        antSourceLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(8, 40, 8, 10);
        exportPanel.add(antSourceLabel, gridBagConstraints);

        antBasedirField.setText("jTextField1");
        // When the field loses focus with blank text, it is refilled with ${pipeline:base}, the
        // same default loadSettings uses. The field therefore never stays empty for long.
        antBasedirField.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                onBasedirFocusLost(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(4, 0, 0, 20);
        exportPanel.add(antBasedirField, gridBagConstraints);

        basedirChooseButton.setText("Choose\u2026");
        basedirChooseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onChooseBasedir(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 20);
        exportPanel.add(basedirChooseButton, gridBagConstraints);

        antBasedirLabel.setText("literal Ant value for task's 'basedir' attribute:");
        antBasedirLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        antBasedirLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(8, 40, 8, 10);
        exportPanel.add(antBasedirLabel, gridBagConstraints);

        antSourceArea.setColumns(20);
        antSourceArea.setRows(5);
        // The focus listener is wired, but its handler has an empty body.
        antSourceArea.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                onSourceAreaFocusLost(evt);
            }
        });

        antSourceScrollPane.setViewportView(antSourceArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(4, 0, 0, 20);
        exportPanel.add(antSourceScrollPane, gridBagConstraints);

        addSourceButton.setText("Add source\u2026");
        addSourceButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onAddSource(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 20);
        exportPanel.add(addSourceButton, gridBagConstraints);

        tabbedPane.addTab("Export", exportPanel);

        documentationPanel.setOpaque(false);
        documentationPanel.setLayout(new java.awt.GridBagLayout());

        documentationLabel.setText("Pipeline Documentation (HTML allowed):");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(20, 20, 8, 20);
        documentationPanel.add(documentationLabel, gridBagConstraints);

        documentationArea.setLineWrap(true);
        documentationArea.setTabSize(4);
        documentationArea.setWrapStyleWord(true);
        documentationScrollPane.setViewportView(documentationArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 20, 10, 20);
        documentationPanel.add(documentationScrollPane, gridBagConstraints);

        // The Documentation tab is the only tab with a tooltip. Its text is saved as
        // ModuleDocumentation.
        tabbedPane.addTab("Documentation", null, documentationPanel, "Documentation for this pipeline, used in the documentation generation function. HTML allowed.");

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // The tabbed pane takes all spare space in row 0, and the Close button sits at the right
        // in row 1.
        getContentPane().add(tabbedPane, gridBagConstraints);

        closeButton.setText("Close");
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCloseClicked(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(4, 0, 16, 20);
        getContentPane().add(closeButton, gridBagConstraints);

        // This sizes only the main dialog. The two code dialogs are packed in onEditFinalization
        // or onEditInitialization when they have no stored bounds.
        pack();
    }//GEN-END:initComponents

    private void onFinalizationOk(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onFinalizationOk
    {//GEN-HEADEREND:event_onFinalizationOk
        // The trimmed code is written immediately, not in saveSettings. onEditFinalization reloads
        // the area from "FinalizationCode" each time it opens, so text discarded with Cancel does
        // not come back.
        pipeline.setParameter("FinalizationCode",finalizationArea.getText().trim());
        // This key is the one onEditFinalization reads to place the dialog next time, so position
        // and size survive between openings.
        pipeline.setParameter("customterminationcode.bounds",finalizationDialog.getBounds());
        finalizationDialog.hide();
    }//GEN-LAST:event_onFinalizationOk

    private void onFinalizationCancel(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onFinalizationCancel
    {//GEN-HEADEREND:event_onFinalizationCancel
        // Cancel keeps only the window bounds. The edited code is dropped.
        pipeline.setParameter("customterminationcode.bounds",finalizationDialog.getBounds());
        finalizationDialog.hide();
    }//GEN-LAST:event_onFinalizationCancel

    private void onAddEncoding(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onAddEncoding
    {//GEN-HEADEREND:event_onAddEncoding
        // Only the single-encoding picker passes a filter list: one EncodingFileFilter from
        // UnicodeEncodingConverter. The folder, catalog and source pickers pass null instead.
        Vector filefilters=new Vector();
        filefilters.add(new de.lanrovia.util.enc.UnicodeEncodingConverter.EncodingFileFilter());
        
        DiskFile load=DiskFile.PickFileOpen(new javax.swing.JFrame(),
            "Select custom encoding (*.encoding)","customencodings",filefilters,
            pipeline.getPreferences());
        
        // Holding Alt here and in the following pickers keeps the picked
        // location from being made relative.
        if (load!=null)
        {
            // The area text is trimmed first, so it can never end in a line break when checked
            // below. A newline is therefore added exactly when non-blank text was present.
            // Example: "a.encoding\n" trims to "a.encoding", then becomes "a.encoding\n" followed
            // by the new path. An empty area receives just the path.
            String text=encodingsArea.getText().trim();
            
            if (!text.endsWith("\n") && !text.endsWith("\r\n") && !text.endsWith("\r") && text.trim().length()!=0)
                text+="\n";
            
            // The picked file's URL goes through pipeline.toParamRelativePath. The second argument
            // is true unless Alt was held; the third is always true in this dialog.
            text+=pipeline.toParamRelativePath(load.toURLString(),
                    (evt.getModifiers()&ActionEvent.ALT_MASK)!=ActionEvent.ALT_MASK,true);
            encodingsArea.setText(text);
        }
    }//GEN-LAST:event_onAddEncoding

    private void onAddEncodingFolder(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onAddEncodingFolder
    {//GEN-HEADEREND:event_onAddEncodingFolder
        // Same flow as onAddEncoding, but it picks a folder with no filter, and the folder's URL
        // becomes one line of the list.
        DiskFile load=DiskFile.PickFolder(new javax.swing.JFrame(),
            "Select folder with custom encoding (*.encoding) files","customencodings",null,
            pipeline.getPreferences());
        
        if (load!=null)
        {
            String text=encodingsArea.getText().trim();
            
            if (!text.endsWith("\n") && !text.endsWith("\r\n") && !text.endsWith("\r") && text.trim().length()!=0)
                text+="\n";
            
            text+=pipeline.toParamRelativePath(load.toURLString(),
                    (evt.getModifiers()&ActionEvent.ALT_MASK)!=ActionEvent.ALT_MASK,true);
            encodingsArea.setText(text);
        }
    }//GEN-LAST:event_onAddEncodingFolder

    private void onResetPersistentValues(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onResetPersistentValues
    {//GEN-HEADEREND:event_onResetPersistentValues
        // Removes the pipeline parameter "saved." right away. The dialog's controls do not show
        // that key, so nothing on screen changes.
        pipeline.removeParameter("saved.");
    }//GEN-LAST:event_onResetPersistentValues

    private void onBasedirFocusLost(java.awt.event.FocusEvent evt)//GEN-FIRST:event_onBasedirFocusLost
    {//GEN-HEADEREND:event_onBasedirFocusLost
        // Only blank input is replaced; any other text, valid or not, is left as typed.
        if (antBasedirField.getText().trim().length()==0)
        {
            antBasedirField.setText("${pipeline:base}");
        }
    }//GEN-LAST:event_onBasedirFocusLost

    private void onAddSource(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onAddSource
    {//GEN-HEADEREND:event_onAddSource
        DiskFile load;
        
        // Meta-click: reference a whole folder of source files.
        if ((evt.getModifiers()&ActionEvent.META_MASK)==ActionEvent.META_MASK)
        {
            load=DiskFile.PickFolder(new javax.swing.JFrame(),
                "Select folder of source files","standard",null,
                pipeline.getPreferences());

            if (load!=null)
            {
                // The same trimming rule as in the encoding pickers applies: a newline separates
                // the new entry from existing non-blank text.
                String text=antSourceArea.getText().trim();

                if (!text.endsWith("\n") && !text.endsWith("\r\n") && !text.endsWith("\r") && text.trim().length()!=0)
                    text+="\n";

                // Builds the location exactly as the other pickers do, including the Alt rule. The
                // result is then adjusted for use in the Ant export.
                String loc=pipeline.toParamRelativePath(load.toURLString(),
                        (evt.getModifiers()&ActionEvent.ALT_MASK)!=ActionEvent.ALT_MASK,true);

                // The pipeline-relative and parameter-relative prefixes are both replaced by
                // ${taskbase}/. substring skips the prefix plus one more character, the separator
                // after it. Example: "${pipeline:PipelineBase}/src/a.xml" becomes
                // "${taskbase}/src/a.xml". Any other location is kept unchanged.
                if (loc.startsWith("${pipeline:PipelineBase}"))
                    loc="${taskbase}/"+loc.substring("${pipeline:PipelineBase}".length()+1);
                else if (loc.startsWith("${pipeline:ParamBase}"))
                    loc="${taskbase}/"+loc.substring("${pipeline:ParamBase}".length()+1);
                
                // The folder entry is a <source dir=...> element holding a commented-out include
                // line for the user to edit. It ends without a newline, but the next append still
                // inserts one because of the trim-and-check rule.
                String include="<source dir=\""+loc+"\">\n"+
                               "  <!-- <include name=\"*.EXT\" /> -->\n"+
                               "</source>";
                text+=include;
                antSourceArea.setText(text);
            }
        }
        // Otherwise: reference a single source file.
        else
        {
            load=DiskFile.PickFileOpen(new javax.swing.JFrame(),
                "Select source file","standard",null,
                pipeline.getPreferences());

            if (load!=null)
            {
                String text=antSourceArea.getText().trim();

                if (!text.endsWith("\n") && !text.endsWith("\r\n") && !text.endsWith("\r") && text.trim().length()!=0)
                    text+="\n";

                String loc=pipeline.toParamRelativePath(load.toURLString(),
                        (evt.getModifiers()&ActionEvent.ALT_MASK)!=ActionEvent.ALT_MASK,true);

                if (loc.startsWith("${pipeline:PipelineBase}"))
                    loc="${taskbase}/"+loc.substring("${pipeline:PipelineBase}".length()+1);
                else if (loc.startsWith("${pipeline:ParamBase}"))
                    loc="${taskbase}/"+loc.substring("${pipeline:ParamBase}".length()+1);
                
                // A single file becomes a self-closing <source file=...> element followed by a
                // newline, which the trim on the next append removes again.
                String include="<source file=\""+loc+"\" />\n";
                text+=include;
                antSourceArea.setText(text);
            }
        }
    }//GEN-LAST:event_onAddSource

    private void onSourceAreaFocusLost(java.awt.event.FocusEvent evt)//GEN-FIRST:event_onSourceAreaFocusLost
    {//GEN-HEADEREND:event_onSourceAreaFocusLost
        // Nothing to do.
    }//GEN-LAST:event_onSourceAreaFocusLost

    private void onChooseBasedir(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onChooseBasedir
    {//GEN-HEADEREND:event_onChooseBasedir
        ResolverContext ctx=new ResolverContext(pipeline.getAppObject(),pipeline,null);
        
        String folder=VariableResolver.expandDefault(ctx,antBasedirField.getText());
        
        // This picker has its own key "antbasedir" and passes null for both the filter list and
        // the preferences. If the picker returns null, the field keeps its text.
        DiskFile select=DiskFile.PickFolder(new javax.swing.JFrame(),
            "Select base directory to use for pipeline",
            "antbasedir",
            null,
            null);
        
        if (select!=null)
        {
            // The picked folder replaces the field's content instead of being appended, and the
            // Alt rule for relative paths applies.
            antBasedirField.setText(pipeline.toParamRelativePath(
                    select.toURLString(),
                    (evt.getModifiers()&ActionEvent.ALT_MASK)!=ActionEvent.ALT_MASK,true));
        }
    }//GEN-LAST:event_onChooseBasedir

    private void onChooseSourceRoot(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onChooseSourceRoot
    {//GEN-HEADEREND:event_onChooseSourceRoot
        ResolverContext ctx=new ResolverContext(pipeline.getAppObject(),pipeline,null);
        
        String folder=VariableResolver.expandDefault(ctx,javaSourceRootField.getText());
        
        // The title quotes the class name currently in the field. For example, with "a.b.Conv" it
        // reads Choose Java source root folder for "a.b.Conv".
        DiskFile select=DiskFile.PickFolder(new javax.swing.JFrame(),
            "Choose Java source root folder for \""+javaClassField.getText()+"\"",
            "javasourceroot",
            null,
            null);
        
        if (select!=null)
        {
            javaSourceRootField.setText(pipeline.toParamRelativePath(
                    select.toURLString(),
                    (evt.getModifiers()&ActionEvent.ALT_MASK)!=ActionEvent.ALT_MASK,true));
        }
    }//GEN-LAST:event_onChooseSourceRoot

    private void onCloseClicked(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onCloseClicked
    {//GEN-HEADEREND:event_onCloseClicked
        // onWindowClosing never reads its argument, so passing null makes the Close button behave
        // exactly like the window's close box: save, check, then close.
        onWindowClosing((java.awt.event.WindowEvent)null);
    }//GEN-LAST:event_onCloseClicked

    private void onLicenseFocusLost(java.awt.event.FocusEvent evt)//GEN-FIRST:event_onLicenseFocusLost
    {//GEN-HEADEREND:event_onLicenseFocusLost
        // Focus-loss variant of the license reload. It shows an error dialog for every failed load
        // and for every exception, whereas onLicenseAction is silent when called without an event.
        String location=licenseFileField.getText();
        try
        {
            if (location!=null && location.trim().length()>0)
            {
                UpcastLicense l=new UpcastLicense();
                
                ResolverContext ctx=new ResolverContext(pipeline.getAppObject(),pipeline,null);
                // The raw text is replaced by its expansion through VariableResolver, so the error
                // dialog below shows the resolved path rather than the typed one.
                location=VariableResolver.expandDefault(ctx,location);
                
                // The license is loaded from an InputProxy built on the expanded location. On
                // success it becomes the pipeline's license at once, without waiting for
                // saveSettings.
                if (l.load(new InputProxy(location)))
                {
                    pipeline.setLicense(l);
                }
                else
                {
                    // The expansion can be blank even when the raw text was not, for example when
                    // a variable resolves to nothing. In that case the license is cleared without
                    // a dialog.
                    if (location.trim().length()>0)
                    {
                        MessageDialog dlg=new MessageDialog(getRootPane(),0,-1,"License file error",
                            "The license file\n\n"+location+"\n\ncould not be read. It either "+
                            "is defect, not readable or does not exist.");
                        dlg.showDialog();
                    }
                    pipeline.setLicense(null);
                }
            }
            else
            {
                // A blank field clears the pipeline's license.
                pipeline.setLicense(null);
            }
        }
        catch (Exception ex)
        {
            // Any exception, from expansion or from loading, is reported like a failed load.
            // location then holds the expanded text if expansion had finished before the failure.
            if (location.trim().length()>0)
            {
                MessageDialog dlg=new MessageDialog(getRootPane(),0,-1,"License file error",
                    "The license file\n\n"+location+"\n\ncould not be read. It either "+
                    "is defect, not readable or does not exist.");
                dlg.showDialog();
            }
            pipeline.setLicense(null);
        }
        // Refreshes the status panel from pipeline.getBaseLicense(). With forceStore false the
        // field is refilled only if it is blank.
        updateLicense(pipeline.getBaseLicense(),false,false);
    }//GEN-LAST:event_onLicenseFocusLost

    private void onLicenseAction(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onLicenseAction
    {//GEN-HEADEREND:event_onLicenseAction
        // Same reload as onLicenseFocusLost, but the expanded path goes into a separate variable,
        // so the raw location is left unchanged.
        String location=licenseFileField.getText();
        try
        {
            if (location!=null && location.trim().length()>0)
            {
                UpcastLicense l=new UpcastLicense();
                
                ResolverContext ctx=new ResolverContext(pipeline.getAppObject(),pipeline,null);
                String expanded=VariableResolver.expandDefault(ctx,location);
                
                if (l.load(new InputProxy(expanded)))
                {
                    pipeline.setLicense(l);
                }
                else
                {
                    // The check on evt makes calls without an event, such as the one from
                    // onInheritLicenseToggled, clear the license without showing a dialog.
                    if (expanded.trim().length()>0 && evt!=null)
                    {
                        MessageDialog dlg=new MessageDialog(getRootPane(),0,-1,"License file error",
                            "The license file "+expanded+"could not be read.\n"+
                            "It either is defect, not readable or does not exist.");
                        dlg.showDialog();
                    }
                    pipeline.setLicense(null);
                }
            }
            else
            {
                pipeline.setLicense(null);
            }
        }
        catch (Exception ex)
        {
            // Exceptions are not reported here. The license is simply cleared, unlike in the
            // focus-loss variant.
            pipeline.setLicense(null);
        }
        updateLicense(pipeline.getBaseLicense(),false,false);
    }//GEN-LAST:event_onLicenseAction

    private void onInheritLicenseToggled(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onInheritLicenseToggled
    {//GEN-HEADEREND:event_onInheritLicenseToggled
        // First re-applies whatever the location field holds, silently. Then updateLicenseControls
        // enables or disables the field and shows either the application license or the pipeline's
        // own.
        onLicenseAction(null);
        updateLicenseControls();
    }//GEN-LAST:event_onInheritLicenseToggled

    private void onInheritEncodingsToggled(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onInheritEncodingsToggled
    {//GEN-HEADEREND:event_onInheritEncodingsToggled
        // The encodings, font and catalog toggles change only enabled states. Their checkbox
        // values reach the pipeline in saveSettings.
        updateEncodingControls();
    }//GEN-LAST:event_onInheritEncodingsToggled

    private void onInheritFontConfigToggled(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onInheritFontConfigToggled
    {//GEN-HEADEREND:event_onInheritFontConfigToggled
        updateFontConfigControls();
    }//GEN-LAST:event_onInheritFontConfigToggled

    private void onInheritCatalogsToggled(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onInheritCatalogsToggled
    {//GEN-HEADEREND:event_onInheritCatalogsToggled
        updateCatalogControls();
    }//GEN-LAST:event_onInheritCatalogsToggled

    private void onChooseLicenseFile(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onChooseLicenseFile
    {//GEN-HEADEREND:event_onChooseLicenseFile
        // The pipeline's application object must be an AppUI for this cast to succeed. Whatever
        // chooseLicenseFile returns, including null, becomes the pipeline's license.
        UpcastLicense l=((AppUI)pipeline.getAppObject()).chooseLicenseFile(getRootPane());
        
        pipeline.setLicense(l);
        
        // forceStore is true, so the field is overwritten with the chosen license's URL, made
        // relative unless Alt was held. If the result is null, the field is cleared.
        updateLicense(pipeline.getBaseLicense(),true,
            (evt.getModifiers()&ActionEvent.ALT_MASK)!=ActionEvent.ALT_MASK);
    }//GEN-LAST:event_onChooseLicenseFile

    private void onAddCatalog(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onAddCatalog
    {//GEN-HEADEREND:event_onAddCatalog
        // The catalog picker uses the key "xmlcatalog" and passes no filter. Appending follows the
        // same newline rule as the encoding pickers.
        DiskFile load=DiskFile.PickFileOpen(new javax.swing.JFrame(),
            "Select OASIS or XML catalog file","xmlcatalog",null,
            pipeline.getPreferences());
        
        if (load!=null)
        {
            String text=catalogArea.getText().trim();
            
            if (!text.endsWith("\n") && !text.endsWith("\r\n") && !text.endsWith("\r") && text.trim().length()!=0)
                text+="\n";
            
            text+=pipeline.toParamRelativePath(load.toURLString(),
                    (evt.getModifiers()&ActionEvent.ALT_MASK)!=ActionEvent.ALT_MASK,true);
            catalogArea.setText(text);
        }
    }//GEN-LAST:event_onAddCatalog

    /** Store the settings and close the dialog. */
    private void onWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_onWindowClosing
        // Remember the dialog position.
        pipeline.setParameter("docsettings.bounds",getBounds());
        
        // Save all settings.
        saveSettings();
        
        // Keep the dialog open when the pipeline refuses the close.
        if (!pipeline.checkParameterDefinitions(this))
            return;
        
        // Reached only after checkParameterDefinitions accepted the definitions. saveSettings has
        // already run before that check, so the values are on the pipeline even when the dialog
        // stays open.
        setVisible(false);
        dispose();
        // After disposal the owning module frame is refreshed: updateViewMode(false), then
        // setUIStatesForRunning with the frame's current running flag.
        pipeline.getGuiModuleFrame().updateViewMode(false);
        pipeline.getGuiModuleFrame().setUIStatesForRunning(pipeline.getGuiModuleFrame().isRunning());
    }//GEN-LAST:event_onWindowClosing

    private void onEditFinalization(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onEditFinalization
    {//GEN-HEADEREND:event_onEditFinalization
        // The area is reloaded from the stored parameter each time the dialog opens, so it always
        // starts from the last accepted code, not from text left behind by a Cancel.
        finalizationArea.setText(pipeline.getParameterString("FinalizationCode",""));
        
        // Uses the bounds saved by OK or Cancel. Without them, pack() gives the preferred size,
        // 520 by 320 for the code panel plus the button row.
        Rectangle2D stored=pipeline.getParameterRectangle("customterminationcode.bounds",null);
        if (stored!=null)
            finalizationDialog.setBounds(Utility.ensureVisibleWindowPosition(stored.getBounds()));
        else
            finalizationDialog.pack();
        finalizationDialog.show();
    }//GEN-LAST:event_onEditFinalization

    private void onFinalizationModeChanged(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onFinalizationModeChanged
    {//GEN-HEADEREND:event_onFinalizationModeChanged
        // The edit button is usable only for the custom mode at index 4.
        if (finalizationModeCombo.getSelectedIndex()==4)
            editFinalizationButton.setEnabled(true);
        else
            editFinalizationButton.setEnabled(false);
        
        // The mode is written immediately and again in saveSettings with the same mapping. Index
        // 2, "signal on ERROR", has no case of its own and falls to the default, signal-error.
        switch (finalizationModeCombo.getSelectedIndex())
        {
            case 0:
                pipeline.setParameter("FinalizationMode","continue");
                break;
            case 1:
                pipeline.setParameter("FinalizationMode","signal-fatal");
                break;
            case 3:
                pipeline.setParameter("FinalizationMode","signal-warning");
                break;
            case 4:
                pipeline.setParameter("FinalizationMode","custom");
                break;
            default:
                pipeline.setParameter("FinalizationMode","signal-error");
                break;
        }
    }//GEN-LAST:event_onFinalizationModeChanged

    private void onInsertFinalizationTemplate(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onInsertFinalizationTemplate
    {//GEN-HEADEREND:event_onInsertFinalizationTemplate
        // The template declares two namespaces and two functions, finalize and message-text. If
        // the area already has non-blank text, that text is appended inside a block comment headed
        // "Previous code", so nothing typed is lost. An empty area gets only the template.
        finalizationArea.setText(
            "#namespace module \"http://www.infinity-loop.de/namespace/upcast-realm/module\";\n"+
            "#namespace pipeline \"http://www.infinity-loop.de/namespace/upcast-realm/pipeline\";\n\n"+
            "function finalize( $childFinalizationResult as Id ) as Id {\n"+
            "  variable $result as Id := $childFinalizationResult;\n\n"+
            "  /* Perform any cleanup/log message forwarding here. */\n\n"+
            "  return $result;\n"+
            "}\n\n\n"+
            "function message-text() as String {\n"+
            "  variable $result as String := \"\";\n\n"+
            "  /* Return a non-empty message string to display an error dialog or write the error text to the log. */\n\n"+
            "  return $result;\n"+
            "}"+
            (finalizationArea.getText().trim().length()>0
            ?"\n\n/* ***** Previous code: *****\n"+
            finalizationArea.getText()+
            "\n*/\n"
            :""));
    }//GEN-LAST:event_onInsertFinalizationTemplate

    private void onEditInitialization(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onEditInitialization
    {//GEN-HEADEREND:event_onEditInitialization
        // Same reload-on-open pattern as the finalization dialog, using the key
        // "InitializationCode" and its own bounds key.
        initArea.setText(pipeline.getParameterString("InitializationCode",""));
        
        Rectangle2D stored=pipeline.getParameterRectangle("custominitializationcode.bounds",null);
        if (stored!=null)
            initDialog.setBounds(Utility.ensureVisibleWindowPosition(stored.getBounds()));
        else
            initDialog.pack();
        // Blocks until onInitOk or onInitCancel hides the modal dialog.
        initDialog.show();
    }//GEN-LAST:event_onEditInitialization

    private void onInsertInitializationTemplate(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onInsertInitializationTemplate
    {//GEN-HEADEREND:event_onInsertInitializationTemplate
        // The template's initialize function returns EXECUTE by default. Existing non-blank code
        // is kept in a trailing "Previous code" block comment, as in the finalization template.
        initArea.setText(
            "#namespace module \"http://www.infinity-loop.de/namespace/upcast-realm/module\";\n"+
            "#namespace pipeline \"http://www.infinity-loop.de/namespace/upcast-realm/pipeline\";\n\n"+
            "function initialize() as Id {\n"+
            "  variable $result as Id := EXECUTE;\n\n"+
            "  /* Set parameter overrides.\n"+
            "     Return SKIP when you do not want to execute this module. */\n\n"+
            "  return $result;\n"+
            "}\n"+
            (initArea.getText().trim().length()>0
            ?"\n\n/* ***** Previous code: *****\n"+
            initArea.getText()+
            "\n*/\n"
            :""));
    }//GEN-LAST:event_onInsertInitializationTemplate

    private void onInitCancel(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onInitCancel
    {//GEN-HEADEREND:event_onInitCancel
        // The bounds are stored through pipeline.getPipeline(). onFinalizationCancel instead calls
        // setParameter on pipeline directly.
        pipeline.getPipeline().setParameter("custominitializationcode.bounds",initDialog.getBounds());
        initDialog.hide();
    }//GEN-LAST:event_onInitCancel

    private void onInitOk(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onInitOk
    {//GEN-HEADEREND:event_onInitOk
        // The code is written immediately and trimmed, so input made only of whitespace is stored
        // as an empty string.
        pipeline.setParameter("InitializationCode",initArea.getText().trim());
        pipeline.getPipeline().setParameter("custominitializationcode.bounds",initDialog.getBounds());
        initDialog.hide();
        // A bold button font marks that initialization code exists. loadSettings applies the same
        // rule when the dialog opens, so the marker matches the stored code.
        if (initArea.getText().trim().length()>0)
            editInitializationButton.setFont(new Font(
                initOkButton.getFont().getFontName(),Font.BOLD,initOkButton.getFont().getSize()));
        else
            editInitializationButton.setFont(new Font(
                initOkButton.getFont().getFontName(),Font.PLAIN,initOkButton.getFont().getSize()));
    }//GEN-LAST:event_onInitOk
    
    /**
     * Show the given license in the location field and the status panel.
     */
    private void updateLicense(UpcastLicense l, boolean forceStore, boolean makeLocationRelative)
    {
        // Shows a license in the location field and the status panel. For a non-null license the
        // field is filled only if it is blank or forceStore is true. A null license clears the
        // field only when forceStore is true.
        if (l!=null)
        {
            // Fill in the location when the field is empty or an update is
            // forced.
            if (licenseFileField.getText().trim().length()==0 || forceStore)
            {
                // The license URL is converted with toParamRelativePath, using the caller's
                // relative flag.
                licenseFileField.setText(pipeline.toParamRelativePath(l.getUrl(),makeLocationRelative,true));
            }
        }
        else
        {
            if (forceStore)
                licenseFileField.setText("");
        }
        
        // The status panel receives the license as given, null included, and pack() then resizes
        // the dialog to fit it. This runs on every license update, including the one loadSettings
        // makes right after the constructor applied stored bounds.
        licenseStatusPanel.showLicense(l);
        pack();
    }

    /**
     * Update all controls to represent the current module configuration
     * values and states. Generally called once at initialization time.
     *
     * <p>For parameter fields, the password is stored in a MD5 hash and
     * substituted by a series of ten underscores in the field, indicating
     * that a new password may be set in this dialog for the owning module.
     * </p>
     */
    private void loadSettings()
    {
        // Each control is filled from a parameter with a default for a missing key. The order
        // matters in one place: the finalization combo's selection fires its listener, which
        // writes the mode back.
        paramDefArea.setText(pipeline.getParameterString("ParameterDefinitions",""));
        // Only the presence of a stored hash is tested. The stored value is never put into the
        // field.
        if (!pipeline.getParameterString("EditLockPassword","").equals(""))
            // We substitute a special 10-character string to indicate that
            // there is a password set and that it (except alteration) cannot
            // be viewed by the user.
            editLockPasswordField.setText("__________");
        else
            editLockPasswordField.setText("");
        // The defaults here are UpcastConversion for the class, an empty source root, and
        // upcast.jar for the jar location.
        javaClassField.setText(pipeline.getParameterString("ExportJavaClass","UpcastConversion"));
        javaSourceRootField.setText(pipeline.getParameterString("ExportJavaSourceRoot",""));
        antJarLocationField.setText(pipeline.getParameterString("ExportAntJarLocation","upcast.jar"));
        
        // The getter's default covers a missing key, and the blank check below covers a stored
        // empty value. Either way the field shows ${pipeline:base}.
        antBasedirField.setText(pipeline.getParameterString("ExportAntBasedir","${pipeline:base}"));
        if (antBasedirField.getText().trim().length()==0)
            antBasedirField.setText("${pipeline:base}");
        
        antSourceArea.setText(pipeline.getParameterString("ExportAntSourceCode",""));
        catalogArea.setText(pipeline.getParameterString("Catalogs",""));
        fontConfigArea.setText(pipeline.getParameterString("FontConfiguration",""));
        encodingsArea.setText(pipeline.getParameterString("CustomEncodings",""));
        licenseFileField.setText(pipeline.getParameterString("LicenseFile",""));
        // All four inherit checkboxes default to true, so a pipeline without these keys inherits
        // license, catalogs, encodings and font configuration.
        inheritLicenseBox.setSelected(pipeline.getParameterBoolean("UseGlobalLicense",true));
        inheritCatalogsBox.setSelected(pipeline.getParameterBoolean("UseGlobalCatalogs",true));
        inheritEncodingsBox.setSelected(pipeline.getParameterBoolean("UseGlobalEncodings",true));
        inheritFontConfigBox.setSelected(pipeline.getParameterBoolean("UseGlobalFontConfig",true));
        // On the editable combo, setSelectedItem also shows a stored spec that is not one of the
        // listed items. The default is the name LogEvent.getLevelName returns for -2.
        logFilterCombo.setSelectedItem(pipeline.getParameterString("LogFilterSpec",LogEvent.getLevelName(-2)));
        
        // The mode is matched without regard to case. Example: "SIGNAL-FATAL" selects index 1, and
        // the combo's listener then writes back "signal-fatal" in lower case.
        String finalization=pipeline.getParameterString("FinalizationMode","signal-error");
        if (finalization.equalsIgnoreCase("continue"))
            finalizationModeCombo.setSelectedIndex(0);
        else if (finalization.equalsIgnoreCase("signal-fatal"))
            finalizationModeCombo.setSelectedIndex(1);
        else if (finalization.equalsIgnoreCase("signal-error"))
            finalizationModeCombo.setSelectedIndex(2);
        else if (finalization.equalsIgnoreCase("signal-warning"))
            finalizationModeCombo.setSelectedIndex(3);
        else if (finalization.equalsIgnoreCase("custom"))
            finalizationModeCombo.setSelectedIndex(4);
        else
        {
            // An unrecognized value selects index 2. Through the listener this stores signal-error
            // in place of the bad value, and a warning names the rejected text.
            finalizationModeCombo.setSelectedIndex(2);
            pipeline.issueWarning("invalid parameter value for 'FinalizationMode': "+
                finalization+"; using '"+"signal-error"+"' as fallback");
        }
        
        // The initialization area is preloaded only to decide the button font.
        // onEditInitialization reloads it anyway.
        initArea.setText(pipeline.getParameterString("InitializationCode",""));
        if (initArea.getText().trim().length()>0)
            editInitializationButton.setFont(new Font(
                initOkButton.getFont().getFontName(),Font.BOLD,initOkButton.getFont().getSize()));
        else
            editInitializationButton.setFont(new Font(
                initOkButton.getFont().getFontName(),Font.PLAIN,initOkButton.getFont().getSize()));
        
        // If the pipeline has no UUID, a new one is generated for display. saveSettings writes the
        // field back, so the generated UUID becomes permanent when the dialog closes.
        pipelineUuidField.setText(pipeline.getParameterString("PipelineUUID",Utility.generateUUID()));
        requiredBuildField.setText(pipeline.getParameterString("RequiredBuildNumber",""));
        
        componentVersionField.setText(pipeline.getParameterString("ComponentVersion",""));
        componentBuildField.setText(pipeline.getParameterString("ComponentBuild",""));
        // RunnableAs is compared without regard to case. Values other than sub-pipeline and
        // parameter-set, including an empty one, select "always".
        String mode=pipeline.getParameterString("RunnableAs","always");
        if (mode.equalsIgnoreCase("sub-pipeline"))
            runnableCombo.setSelectedIndex(2);
        else if (mode.equalsIgnoreCase("parameter-set"))
            runnableCombo.setSelectedIndex(1);
        else
            runnableCombo.setSelectedIndex(0);
        
        documentationArea.setText(pipeline.getParameterString("ModuleDocumentation",""));
        
        // The license panel is filled here from the base license. updateLicenseControls, called
        // last, fills it again with the application license when the inherit box is checked.
        updateLicense(pipeline.getBaseLicense(),false,false);
        updateCatalogControls();
        updateEncodingControls();
        updateFontConfigControls();
        updateLicenseControls();
    }
    
    /**
     * Store any changes applied to the various controls in this dialog.
     */
    private void saveSettings()
    {
        // Writes every control back to the pipeline in one pass. The finalization mode is written
        // here again even though its listener already stored it.
        pipeline.setParameter("ParameterDefinitions",paramDefArea.getText());
        // The ten-underscore marker that loadSettings puts in the field means "unchanged", so the
        // stored hash is kept. A password typed as exactly ten underscores is therefore also
        // treated as unchanged.
        if (!editLockPasswordField.getText().equals("__________"))
        {
            // An emptied field removes the password by storing an empty string, which loadSettings
            // then treats as "no password set".
            if (editLockPasswordField.getText().equals(""))
            {
                pipeline.setParameter("EditLockPassword","");
                pipeline.setDirty(false);
            }
            else
            {
                try
                {
                    // The stored value is the MD5 digest of the typed text, hex-encoded by
                    // HexEncoder. The text is turned into bytes with getBytes() and no charset
                    // argument, so the platform's default charset decides the bytes.
                    MessageDigest md=MessageDigest.getInstance("MD5");
                    md.update(editLockPasswordField.getText().getBytes());
                    pipeline.setParameter("EditLockPassword",HexEncoder.encode(md.digest()));
                    pipeline.setDirty(false);
                }
                catch (Exception ex)
                {
                    // Report why the password isn't updated.
                    pipeline.issueError("MD5 hashing not implemented - cannot update the edit-lock password, "+
                        "leaving as-is");
                }
            }
        }
        
        // The checkbox states are stored as booleans under the keys that loadSettings reads with a
        // default of true.
        pipeline.setParameter("UseGlobalLicense",inheritLicenseBox.isSelected());
        pipeline.setParameter("UseGlobalCatalogs",inheritCatalogsBox.isSelected());
        pipeline.setParameter("UseGlobalEncodings",inheritEncodingsBox.isSelected());
        pipeline.setParameter("UseGlobalFontConfig",inheritFontConfigBox.isSelected());
        
        // This is the reverse of the RunnableAs mapping in loadSettings: index 1 gives
        // parameter-set, index 2 gives sub-pipeline, and anything else gives always.
        switch (runnableCombo.getSelectedIndex())
        {
            case 1:
                pipeline.setParameter("RunnableAs","parameter-set");
                break;
            case 2:
                pipeline.setParameter("RunnableAs","sub-pipeline");
                break;
            default:
                pipeline.setParameter("RunnableAs","always");
                break;
        }
        
        pipeline.setParameter("ExportJavaClass",javaClassField.getText());
        pipeline.setParameter("ExportJavaSourceRoot",javaSourceRootField.getText());
        pipeline.setParameter("ExportAntJarLocation",antJarLocationField.getText());
        pipeline.setParameter("ExportAntBasedir",antBasedirField.getText());
        pipeline.setParameter("ExportAntSourceCode",antSourceArea.getText());
        
        // Reads the combo's editor rather than getSelectedItem, so text typed but not yet
        // confirmed is saved as well.
        pipeline.setParameter("LogFilterSpec",logFilterCombo.getEditor().getItem().toString());

        pipeline.setParameter("Catalogs",catalogArea.getText());
        pipeline.setParameter("FontConfiguration",fontConfigArea.getText());
        pipeline.setParameter("CustomEncodings",encodingsArea.getText());
        // The location text is stored as typed. The loaded license itself was already set by the
        // license handlers.
        pipeline.setParameter("LicenseFile",licenseFileField.getText());
        
        // This mapping must stay in step with onFinalizationModeChanged and with the item order of
        // finalizationModeCombo. Index 2 falls to the default, signal-error.
        switch (finalizationModeCombo.getSelectedIndex())
        {
            case 0:
                pipeline.setParameter("FinalizationMode","continue");
                break;
            case 1:
                pipeline.setParameter("FinalizationMode","signal-fatal");
                break;
            case 3:
                pipeline.setParameter("FinalizationMode","signal-warning");
                break;
            case 4:
                pipeline.setParameter("FinalizationMode","custom");
                break;
            default:
                pipeline.setParameter("FinalizationMode","signal-error");
                break;
        }
        
        // Storing the UUID even when unchanged is what makes a freshly generated UUID permanent.
        pipeline.setParameter("PipelineUUID",pipelineUuidField.getText());
        pipeline.setParameter("RequiredBuildNumber",requiredBuildField.getText());
        pipeline.setParameter("ModuleDocumentation",documentationArea.getText());
        pipeline.setParameter("ComponentVersion",componentVersionField.getText());
        pipeline.setParameter("ComponentBuild",componentBuildField.getText());
        
        // Called after every setParameter above, so the pipeline applies the new configuration
        // with all values already in place.
        pipeline.updateConfiguration();
    }

    /**
     * Update the enabled state and markup of the license configuration
     * according to the state of the inheritLicenseBox.
     */
    private void updateLicenseControls()
    {
        // When the inherit box is checked, the location field and the chooser are disabled. The
        // field text stays as it is and is still saved.
        licenseFileField.setEnabled(!inheritLicenseBox.isSelected());
        chooseLicenseButton.setEnabled(!inheritLicenseBox.isSelected());
        // When inheriting, the panel shows the application's license. Otherwise it shows the
        // pipeline's base license. forceStore is false, so the field changes only if it is blank.
        if (inheritLicenseBox.isSelected())
            updateLicense(pipeline.getAppObject().getApplicationLicense(),false,false);
        else
            updateLicense(pipeline.getBaseLicense(),false,false);
    }

    /**
     * Update the enabled state and markup of the custom encodings configuration
     * according to the state of the inheritEncodingsBox.
     */
    private void updateEncodingControls()
    {
        // All three encoding controls follow the negated checkbox value. Their contents are kept
        // and saved either way.
        encodingsArea.setEnabled(!inheritEncodingsBox.isSelected());
        addEncodingButton.setEnabled(!inheritEncodingsBox.isSelected());
        addEncodingFolderButton.setEnabled(!inheritEncodingsBox.isSelected());
    }
    
    /**
     * Update the enabled state and markup of the font configuration
     * according to the state of the inheritFontConfigBox.
     */
    private void updateFontConfigControls()
    {
        // The font configuration has a single control, so only the text area is toggled.
        fontConfigArea.setEnabled(!inheritFontConfigBox.isSelected());
    }

    /**
     * Update the enabled state and markup of the catalog configuration
     * according to the state of the inheritCatalogsBox.
     */
    private void updateCatalogControls()
    {
        // The catalog list and its Add button are disabled together while the box is checked.
        catalogArea.setEnabled(!inheritCatalogsBox.isSelected());
        addCatalogButton.setEnabled(!inheritCatalogsBox.isSelected());
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTextArea antSourceArea;
    private javax.swing.JScrollPane antSourceScrollPane;
    private javax.swing.JButton closeButton;
    private javax.swing.JTextField antBasedirField;
    private javax.swing.JPanel resetPanel;
    private javax.swing.JPanel finalizationButtonPanel;
    private javax.swing.JPanel initButtonPanel;
    private javax.swing.JButton finalizationCancelButton;
    private javax.swing.JLabel catalogLabel;
    private javax.swing.JTextArea catalogArea;
    private javax.swing.JScrollPane catalogScrollPane;
    private javax.swing.JPanel catalogsPanel;
    private javax.swing.JCheckBox inheritCatalogsBox;
    private javax.swing.JButton basedirChooseButton;
    private javax.swing.JButton sourceRootChooseButton;
    private javax.swing.JScrollPane finalizationScrollPane;
    private javax.swing.JTextField componentVersionField;
    private javax.swing.JLabel finalizationLabel;
    /**
     * This is the modal window for finalization code. It is built once in initComponents and shown
     * or hidden again each time, never disposed by this class.
     */
    private javax.swing.JDialog finalizationDialog;
    private javax.swing.JScrollPane paramDefScrollPane;
    private javax.swing.JTextArea documentationArea;
    private javax.swing.JScrollPane documentationScrollPane;
    /**
     * This panel is public, like tabbedPane and parameterPanel, so code outside this class can
     * reach it.
     */
    public javax.swing.JPanel documentationPanel;
    private javax.swing.JButton editFinalizationButton;
    private javax.swing.JButton editInitializationButton;
    /**
     * The field holds either nothing, typed plaintext, or the ten-underscore marker that stands
     * for an existing stored hash.
     */
    private javax.swing.JPasswordField editLockPasswordField;
    private javax.swing.JPanel finalizationPanel;
    private javax.swing.JTextArea encodingsArea;
    private javax.swing.JPanel encodingButtonsPanel;
    private javax.swing.JLabel encodingsLabel;
    private javax.swing.JScrollPane encodingsScrollPane;
    private javax.swing.JPanel encodingsPanel;
    private javax.swing.JCheckBox inheritEncodingsBox;
    /**
     * The declared type is JTextArea, but initComponents assigns a UplEditor. The field holds the
     * finalization code only while its dialog is open.
     */
    private javax.swing.JTextArea finalizationArea;
    /**
     * The index of the selected item encodes the finalization mode, with values 0 to 4. Its order
     * must match the switch statements in this class.
     */
    private javax.swing.JComboBox finalizationModeCombo;
    private javax.swing.JPanel exportPanel;
    private javax.swing.JTextArea fontConfigArea;
    private javax.swing.JScrollPane fontConfigScrollPane;
    private javax.swing.JLabel fontConfigLabel;
    private javax.swing.JPanel fontConfigPanel;
    private javax.swing.JCheckBox inheritFontConfigBox;
    private javax.swing.JButton chooseLicenseButton;
    private javax.swing.JLabel catalogHintLabel;
    private javax.swing.JLabel encodingHintLabel;
    private javax.swing.JLabel fontConfigHintLabel;
    private javax.swing.JLabel uidWarningLabel;
    private javax.swing.JButton initCancelButton;
    private javax.swing.JScrollPane initScrollPane;
    /**
     * This is the modal window for initialization code. Its bounds persist under
     * "custominitializationcode.bounds".
     */
    private javax.swing.JDialog initDialog;
    private javax.swing.JPanel initCodePanel;
    private javax.swing.JLabel initLabel;
    private javax.swing.JButton initOkButton;
    /**
     * This field is also a UplEditor. Besides the dialog, loadSettings and onInitOk use its text
     * to decide the bold marker on editInitializationButton.
     */
    private javax.swing.JTextArea initArea;
    private javax.swing.JLabel initCodeLabel;
    private javax.swing.JButton initInsertTemplateButton;
    private javax.swing.JButton finalizationInsertTemplateButton;
    private javax.swing.JTextField javaClassField;
    private javax.swing.JTextField javaSourceRootField;
    /**
     * This panel exists only from initComponents until the constructor removes it from licenseTab.
     */
    private javax.swing.JPanel licenseDetailsPanel;
    private javax.swing.JTextField licenseFileField;
    private javax.swing.JCheckBox inheritLicenseBox;
    private javax.swing.JPanel licenseTab;
    /**
     * Editable combo box. Its editor text, not its selection, is what gets saved.
     */
    private javax.swing.JComboBox logFilterCombo;
    private javax.swing.JLabel logFilterLabel;
    private javax.swing.JLabel runnableLabel;
    private javax.swing.JButton finalizationOkButton;
    private javax.swing.JLabel paramDefLabel;
    private javax.swing.JLabel documentationLabel;
    /**
     * The tabs are added in this order: Pipeline Parameters, Settings, Catalogs, Font
     * Configuration, Encodings, License, Export and Documentation. Selecting tabs by index from
     * outside depends on this order.
     */
    public javax.swing.JTabbedPane tabbedPane;
    private javax.swing.JTextArea paramDefArea;
    private javax.swing.JLabel editLockLabel;
    private javax.swing.JLabel uidLabel;
    private javax.swing.JLabel requiredBuildLabel;
    private javax.swing.JLabel compatibilityVersionLabel;
    private javax.swing.JLabel buildIdLabel;
    private javax.swing.JTextField componentBuildField;
    private javax.swing.JLabel finalizationModeLabel;
    private javax.swing.JTextField pipelineUuidField;
    private javax.swing.JTextField requiredBuildField;
    private javax.swing.JButton resetValuesButton;
    /**
     * Index 0 means always, 1 means parameter-set, 2 means sub-pipeline.
     */
    private javax.swing.JComboBox runnableCombo;
    private javax.swing.JSeparator finalizationSeparator;
    private javax.swing.JSeparator editLockSeparator;
    private javax.swing.JSeparator versionSeparator;
    private javax.swing.JSeparator logFilterSeparator;
    private javax.swing.JPanel settingsPanel;
    private javax.swing.JTextField antJarLocationField;
    private javax.swing.JLabel sourceRootLabel;
    private javax.swing.JLabel licenseLocationLabel;
    private javax.swing.JLabel javaExportLabel;
    private javax.swing.JLabel javaClassLabel;
    private javax.swing.JLabel antExportLabel;
    private javax.swing.JLabel antJarLocationLabel;
    private javax.swing.JButton addSourceButton;
    private javax.swing.JLabel antSourceLabel;
    private javax.swing.JButton addEncodingFolderButton;
    private javax.swing.JButton addEncodingButton;
    private javax.swing.JButton addCatalogButton;
    private javax.swing.JLabel antBasedirLabel;
    /**
     * This panel is public and is the first tab's content, holding the parameter definitions area
     * and the reset button.
     */
    public javax.swing.JPanel parameterPanel;
    // End of variables declaration//GEN-END:variables
    
}
