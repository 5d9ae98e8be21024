/*
 * Edits a pipeline's stored parameters in one tabbed dialog covering parameter definitions, run
 * settings, catalogs, fonts, encodings, license, export options and documentation. The constructor
 * lays out the components, and readFromPreferences then copies the owner pipeline's values into
 * the fields. Closing through the window or the Close button runs WindowClosing, which writes
 * every field back with writeToPreferences and disposes the dialog only when the pipeline accepts
 * the new parameter definitions. Two auxiliary modal dialogs edit initialization and finalization
 * code and store it on the pipeline as soon as their OK button is pressed. The "Inherit from
 * parent" check boxes only enable or disable the matching editors until closing stores their
 * state.
 */
package de.lanrovia.upcast.gui;

import de.lanrovia.security.UpcastLicense;
import de.lanrovia.upcast.AppUI;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.ui.FlexDialog;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
import de.lanrovia.upcast.util.variable.VariableResolutionDispatcher;
import de.lanrovia.util.Base64;
import de.lanrovia.util.Utility;
import de.lanrovia.util.enc.UnicodeTranslator;
import de.lanrovia.util.gui.editor.UPLTextArea;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.log.LogEvent;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.MessageDigest;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * This is the pipeline settings dialog for upCast.
 */
public class PipelineSettingsUI
        extends javax.swing.JDialog
{
    /**
     *  inspectable window bounds preferences key.
     */
    private static final String kDocSettingsWindowPositionKey = "docsettings.bounds";
    
    /**
     * Saved password string replacement.
     */
    private static final String kSamePassword = "__________";
    
    /**
     *  Our owner (mandatory!)
     */
    private Pipeline owner = null;
    
    /**
     * The license panel.
     */
    private LicensePanel licensePanel = new LicensePanel();
 
    /**
     *  Standard constructor.
     *
     *  @param owner the pipeline for which to adjust settings
     *  @param parent reference to the parent frame
     *  @param modal whether this is a modal dialog
     */
    public PipelineSettingsUI( Pipeline owner, java.awt.Frame parent, boolean modal )
    {
        super( parent, modal );

        // Must be assigned before initComponents, because creating both UPL code editors there
        // calls owner.getApplicationPreferences(); with the field still null, construction would
        // fail inside initComponents.
        this.owner = owner;

        initComponents();
        // collect simple UI values into parameter set:
        owner.getPipelineUI().storeSimpleUIValues( owner.getPipelineUI().getSimpleUIEditorPane() );

        // The button referenced as Apply is labelled Close, so pressing Enter anywhere in the
        // dialog takes the same save-and-close path as clicking it.
        getRootPane().setDefaultButton( Apply );

        // position window:
        java.awt.geom.Rectangle2D pos = owner.getParameterRectangle( kDocSettingsWindowPositionKey, null );
        // Bounds exist under this key only after the dialog has been closed at least once, because
        // WindowClosing stores them there. The saved rectangle goes through
        // Utility.ensureVisibleWindowPosition before it is applied. With nothing stored, the size
        // and position from pack() in initComponents stay in effect.
        if( pos != null )
        {
            setBounds( Utility.ensureVisibleWindowPosition( pos.getBounds() ));
        }

        // These constraints repeat the ones LicenseInfoPanel got in initComponents: column 0, row
        // 2, the full width, fill in both directions, weights of 1.0 and insets of 10/20/10/20.
        // The license panel therefore takes exactly the slot of the panel it replaces, below the
        // row holding the location label, field and button.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.PAGE_START;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.insets = new Insets( 10, 20, 10, 20 );
        // The titled LicenseInfoPanel is taken out before licensePanel is added. This leaves the
        // license tab with the inherit check box in row 0, the location row in row 1 and
        // licensePanel in row 2.
        LicensingTab.remove( LicenseInfoPanel );
        LicensingTab.add( licensePanel, constraints );        
        
        // Runs last because it ends with updateLicenseInfo, which needs licensePanel already in
        // the tab and calls pack() to size the dialog around it. It also fills every editable
        // field from the owner's parameters, replacing the placeholder texts set in
        // initComponents.
        readFromPreferences();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()//GEN-BEGIN:initComponents
    {
        // All components are created first and laid out afterwards. The two JDialogs built here,
        // the finalization code editor and the initialization code editor, are separate windows.
        // They are not part of the tabbed pane and appear only when EditConditionActionPerformed
        // or EditInitializationActionPerformed shows them.
        CustomDialogCodeDialog = new javax.swing.JDialog();
        EditPanel = new javax.swing.JPanel();
        ConditionLabel = new javax.swing.JLabel();
        // The scroll pane is built around a fresh RSyntaxTextArea with line numbers enabled.
        // setViewportView further down replaces that view with the UPL editor created on the next
        // line, and that UPL editor is the text area the user types into.
        CodeScroller = new RTextScrollPane( new RSyntaxTextArea(), true );
        ErrorDialogContentsCode = new UPLTextArea( owner.getApplicationPreferences() );
        ButtonGroup = new javax.swing.JPanel();
        InsertTemplate = new javax.swing.JButton();
        Cancel = new javax.swing.JButton();
        OK = new javax.swing.JButton();
        InitConditionDialog = new javax.swing.JDialog();
        InitEditPanel = new javax.swing.JPanel();
        InitializationLabel = new javax.swing.JLabel();
        InitCodeScroller = new RTextScrollPane( new RSyntaxTextArea(), true );
        InitSourcecode = new UPLTextArea(  owner.getApplicationPreferences() );
        ButtonGroup1 = new javax.swing.JPanel();
        InsertInitTemplate = new javax.swing.JButton();
        InitCancel = new javax.swing.JButton();
        InitOK = new javax.swing.JButton();
        TabbedPane = new javax.swing.JTabbedPane();
        WorkflowParametersTab = new javax.swing.JPanel();
        OptionsLabel = new javax.swing.JLabel();
        DefinitionScroller = new javax.swing.JScrollPane();
        ParameterDefinitions = new javax.swing.JTextArea();
        BottomPanel = new javax.swing.JPanel();
        ResetPersistentValues = new javax.swing.JButton();
        Settings = new javax.swing.JPanel();
        InitLabel = new javax.swing.JLabel();
        EditInitialization = new javax.swing.JButton();
        FinalizationLabel = new javax.swing.JLabel();
        FinalizationPanel = new javax.swing.JPanel();
        ErrorHandling = new javax.swing.JComboBox();
        EditCondition = new javax.swing.JButton();
        LoggingLabel = new javax.swing.JLabel();
        LogFilterSpec = new javax.swing.JComboBox();
        EditLockPWDLabel = new javax.swing.JLabel();
        EditLockPassword = new javax.swing.JPasswordField();
        PipelineUIDLabel = new javax.swing.JLabel();
        PipelineUUID = new javax.swing.JTextField();
        InfoTextFont1 = new javax.swing.JLabel();
        ReqBuildNumPanel = new javax.swing.JPanel();
        RequiredUpcastBuildLabel = new javax.swing.JLabel();
        RequiredUpcastBuild = new javax.swing.JTextField();
        CompatibilityVersionLabel = new javax.swing.JLabel();
        VersionPanel = new javax.swing.JPanel();
        CompatibilityVersion = new javax.swing.JTextField();
        BuildIDLabel = new javax.swing.JLabel();
        PipelineBuild = new javax.swing.JTextField();
        RunnableLabel = new javax.swing.JLabel();
        RunnableAs = new javax.swing.JComboBox();
        CatalogTab = new javax.swing.JPanel();
        CatalogLabel = new javax.swing.JLabel();
        AddCatalog = new javax.swing.JButton();
        InfoText = new javax.swing.JLabel();
        CatalogUseGlobalSettings = new javax.swing.JCheckBox();
        CatalogScroller = new javax.swing.JScrollPane();
        CatalogList = new javax.swing.JTextArea();
        FontTab = new javax.swing.JPanel();
        FontLabel = new javax.swing.JLabel();
        InfoTextFont = new javax.swing.JLabel();
        FontConfigurationScroller = new javax.swing.JScrollPane();
        FontConfiguration = new javax.swing.JTextArea();
        FontUseGlobalSettings = new javax.swing.JCheckBox();
        EncodingsTab = new javax.swing.JPanel();
        EncodingsLabel = new javax.swing.JLabel();
        InfoTextEncodings = new javax.swing.JLabel();
        EncodingsScroller = new javax.swing.JScrollPane();
        Encodings = new javax.swing.JTextArea();
        EncodingsUseGlobalSettings = new javax.swing.JCheckBox();
        EncodingsButtonPanel = new javax.swing.JPanel();
        AddEncodingFolder = new javax.swing.JButton();
        AddEncoding = new javax.swing.JButton();
        LicensingTab = new javax.swing.JPanel();
        LicenseInfoPanel = new javax.swing.JPanel();
        jLabel11 = new javax.swing.JLabel();
        LicenseLocation = new javax.swing.JTextField();
        ImportLicense = new javax.swing.JButton();
        LicenseUseGlobalSettings = new javax.swing.JCheckBox();
        ExportTab = new javax.swing.JPanel();
        jLabel12 = new javax.swing.JLabel();
        jLabel13 = new javax.swing.JLabel();
        JavaClassName = new javax.swing.JTextField();
        jLabel14 = new javax.swing.JLabel();
        jLabel16 = new javax.swing.JLabel();
        UpcastJarPath = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        JavaSourceRoot = new javax.swing.JTextField();
        ChooseJavaSourceRoot = new javax.swing.JButton();
        jLabel17 = new javax.swing.JLabel();
        BasedirValue = new javax.swing.JTextField();
        ChooseAntBasedir = new javax.swing.JButton();
        jLabel18 = new javax.swing.JLabel();
        AntSourceCodeScroller = new javax.swing.JScrollPane();
        AntSourceSourcecode = new javax.swing.JTextArea();
        AddAntSource = new javax.swing.JButton();
        DocumentationTab = new javax.swing.JPanel();
        OptionsLabel1 = new javax.swing.JLabel();
        DocumentationScroller = new javax.swing.JScrollPane();
        Documentation = new javax.swing.JTextArea();
        Apply = new javax.swing.JButton();

        // With DO_NOTHING_ON_CLOSE the window's own close control does nothing, so only the Cancel
        // and OK handlers hide this dialog, and both save its bounds first. Because the dialog is
        // modal, the show() call in EditConditionActionPerformed blocks until one of those
        // handlers runs.
        CustomDialogCodeDialog.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        CustomDialogCodeDialog.setTitle("Pipeline Finalization & Message Generation (UPL code)");
        CustomDialogCodeDialog.setModal(true);
        CustomDialogCodeDialog.getContentPane().setLayout(new java.awt.GridBagLayout());

        EditPanel.setPreferredSize(new java.awt.Dimension(520, 320));
        EditPanel.setLayout(new java.awt.GridBagLayout());

        ConditionLabel.setText("Finalization & message generation code:");
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints1.insets = new Insets( 10, 10, 0, 8 );
        EditPanel.add( ConditionLabel, gridBagConstraints1 );

        ErrorDialogContentsCode.setColumns( 20 );
        ErrorDialogContentsCode.setFont( new java.awt.Font( "Monospaced", 0, 13 ) );
        ErrorDialogContentsCode.setRows( 5 );
        ErrorDialogContentsCode.setName( "UPLCode" );
        CodeScroller.setViewportView( ErrorDialogContentsCode );

        // The editor takes row 1 with weights of 1.0 and BOTH fill, so when the dialog is resized
        // all extra space goes to the code. The label in row 0 keeps its natural height and stays
        // at the top left.
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 1;
        gridBagConstraints3.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints3.fill = GridBagConstraints.BOTH;
        gridBagConstraints3.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints3.weightx = 1.0;
        gridBagConstraints3.weighty = 1.0;
        gridBagConstraints3.insets = new Insets( 10, 0, 8, 10 );
        EditPanel.add( CodeScroller, gridBagConstraints3 );

        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.fill = GridBagConstraints.BOTH;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.weighty = 1.0;
        CustomDialogCodeDialog.getContentPane().add( EditPanel, gridBagConstraints2 );

        // The three buttons sit in a single GridBag row in the order they are added: template
        // button with a 20 pixel gap on its right, then Cancel, then OK. The whole group is
        // anchored LINE_END in row 1 of the dialog, which puts it at the lower right.
        ButtonGroup.setLayout(new GridBagLayout());

        InsertTemplate.setText( "Insert code template" );
        InsertTemplate.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent evt )
            {
                InsertTemplateActionPerformed( evt );
            }
        });

        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.insets = new Insets( 0, 0, 0, 20 );
        ButtonGroup.add( InsertTemplate, gridBagConstraints5 );

        Cancel.setText( "Cancel" );
        Cancel.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent evt )
            {
                CancelActionPerformed( evt );
            }
        });

        ButtonGroup.add( Cancel, new GridBagConstraints());

        OK.setText( "OK" );
        OK.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent evt )
            {
                OKActionPerformed( evt );
            }
        });

        ButtonGroup.add( OK, new GridBagConstraints());

        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 1;
        gridBagConstraints4.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints4.insets = new Insets( 0, 0, 10, 10 );
        CustomDialogCodeDialog.getContentPane().add( ButtonGroup, gridBagConstraints4 );

        // Built the same way as the finalization dialog, but with a taller preferred panel (520 by
        // 400 instead of 520 by 320) and with its buttons wired to InitCancel and InitOK. Its
        // window close control is likewise disabled.
        InitConditionDialog.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        InitConditionDialog.setTitle("Module Initialization (UPL code)");
        InitConditionDialog.setModal(true);
        InitConditionDialog.getContentPane().setLayout( new GridBagLayout());

        InitEditPanel.setPreferredSize(new java.awt.Dimension(520, 400));
        InitEditPanel.setLayout(new GridBagLayout());

        InitializationLabel.setText("Initialization UPL code:");
        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 0;
        gridBagConstraints11.gridy = 0;
        gridBagConstraints11.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints11.insets = new Insets( 10, 10, 0, 8 );
        InitEditPanel.add( InitializationLabel, gridBagConstraints11 );

        InitSourcecode.setColumns( 20 );
        InitSourcecode.setFont( new java.awt.Font( "Monospaced", 0, 13 ) );
        InitSourcecode.setRows( 5 );
        InitSourcecode.setName("UPLCode");
        InitCodeScroller.setViewportView( InitSourcecode );

        GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 1;
        gridBagConstraints15.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints15.fill = GridBagConstraints.BOTH;
        gridBagConstraints15.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints15.weightx = 1.0;
        gridBagConstraints15.weighty = 1.0;
        gridBagConstraints15.insets = new Insets( 10, 10, 8, 10);
        InitEditPanel.add( InitCodeScroller, gridBagConstraints15 );

        GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
        gridBagConstraints13.gridx = 0;
        gridBagConstraints13.gridy = 0;
        gridBagConstraints13.fill = GridBagConstraints.BOTH;
        gridBagConstraints13.weightx = 1.0;
        gridBagConstraints13.weighty = 1.0;
        InitConditionDialog.getContentPane().add( InitEditPanel, gridBagConstraints13 );

        ButtonGroup1.setLayout( new GridBagLayout());

        InsertInitTemplate.setText("Insert code template");
        InsertInitTemplate.addActionListener( new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                InsertInitTemplateActionPerformed(evt);
            }
        });

        GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
        gridBagConstraints18.insets = new Insets( 0, 0, 0, 20 );
        ButtonGroup1.add( InsertInitTemplate, gridBagConstraints18 );

        InitCancel.setText("Cancel");
        InitCancel.addActionListener( new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                InitCancelActionPerformed(evt);
            }
        });

        ButtonGroup1.add( InitCancel, new GridBagConstraints() );

        InitOK.setText("OK");
        InitOK.addActionListener( new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                InitOKActionPerformed( evt );
            }
        });

        ButtonGroup1.add( InitOK, new GridBagConstraints() );

        GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
        gridBagConstraints14.gridx = 0;
        gridBagConstraints14.gridy = 1;
        gridBagConstraints14.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints14.insets = new Insets( 0, 0, 10, 10);
        InitConditionDialog.getContentPane().add( ButtonGroup1, gridBagConstraints14 );

        // The main dialog also ignores the plain close action. The listener below sends that close
        // to WindowClosing instead, which can leave the dialog open when the pipeline rejects the
        // parameter definitions.
        setDefaultCloseOperation( javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE );
        setTitle("Pipeline Settings");
        addWindowListener(new WindowAdapter() {
            public void windowClosing( WindowEvent evt )
            {
                WindowClosing( evt );
            }
        });

        getContentPane().setLayout( new GridBagLayout());

        // Each tab panel is non-opaque so the tabbed pane's background shows through it.
        WorkflowParametersTab.setOpaque(false);
        WorkflowParametersTab.setLayout(new GridBagLayout());

        OptionsLabel.setText("Interface element and parameter definitions:");
        // gridy is left RELATIVE while gridx is 0, so the label, the definition scroller and the
        // bottom panel stack downward in the order they are added. Only the scroller gets vertical
        // weight, so it absorbs any height change.
        GridBagConstraints gridBagConstraints40 = new GridBagConstraints();
        gridBagConstraints40.gridx = 0;
        gridBagConstraints40.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints40.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints40.insets = new Insets( 20, 20, 8, 20 );
        WorkflowParametersTab.add( OptionsLabel, gridBagConstraints40 );

        ParameterDefinitions.setColumns( 20 );
        ParameterDefinitions.setRows( 5 );
        DefinitionScroller.setViewportView( ParameterDefinitions );

        GridBagConstraints gridBagConstraints74 = new GridBagConstraints();
        gridBagConstraints74.gridx = 0;
        gridBagConstraints74.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints74.fill = GridBagConstraints.BOTH;
        gridBagConstraints74.weightx = 1.0;
        gridBagConstraints74.weighty = 1.0;
        gridBagConstraints74.insets = new Insets( 0, 20, 10, 20 );
        WorkflowParametersTab.add( DefinitionScroller, gridBagConstraints74 );

        BottomPanel.setOpaque(false);
        BottomPanel.setLayout(new GridBagLayout());

        ResetPersistentValues.setText("Reset persistent values");
        ResetPersistentValues.addActionListener( new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                ResetPersistentValuesActionPerformed(evt);
            }
        });

        // Placed in column 2 with weightx 1.0 and a LINE_END anchor, which pushes the reset button
        // to the right edge of the bottom panel.
        GridBagConstraints gridBagConstraints75 = new GridBagConstraints();
        gridBagConstraints75.gridx = 2;
        gridBagConstraints75.gridy = 0;
        gridBagConstraints75.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints75.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints75.weightx = 1.0;
        gridBagConstraints75.insets = new Insets( 0, 0, 4, 0 );
        BottomPanel.add( ResetPersistentValues, gridBagConstraints75 );

        GridBagConstraints gridBagConstraints39 = new GridBagConstraints();
        gridBagConstraints39.gridx = 0;
        gridBagConstraints39.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints39.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints39.insets = new Insets( 0, 20, 0, 20 );
        WorkflowParametersTab.add( BottomPanel, gridBagConstraints39 );

        TabbedPane.addTab("Pipeline Parameters", WorkflowParametersTab);

        Settings.setOpaque(false);
        Settings.setLayout(new GridBagLayout());

        // The Settings grid uses these rows: 0 initialization, 1 finalization, 2 log filter, 3
        // password, 4 UID, 5 UID warning, 6 required build number, 7 version and build ID, 8
        // runnable mode. Labels in column 0 are right-aligned, and editors span from column 1 to
        // the end of the row.
        InitLabel.setText("Initialization:");
        GridBagConstraints gridBagConstraints27 = new GridBagConstraints();
        gridBagConstraints27.gridx = 0;
        gridBagConstraints27.gridy = 0;
        gridBagConstraints27.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints27.insets = new Insets( 0, 8, 0, 8 );
        Settings.add( InitLabel, gridBagConstraints27 );

        EditInitialization.setText("Edit initialization code\u2026");
        EditInitialization.addActionListener( new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                EditInitializationActionPerformed( evt);
            }
        });

        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 1;
        gridBagConstraints7.gridy = 0;
        gridBagConstraints7.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints7.anchor = GridBagConstraints.LINE_START;
        Settings.add( EditInitialization, gridBagConstraints7 );

        FinalizationLabel.setText("Finalization:");
        GridBagConstraints gridBagConstraints46 = new GridBagConstraints();
        gridBagConstraints46.gridx = 0;
        gridBagConstraints46.gridy = 1;
        gridBagConstraints46.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints46.insets = new Insets( 0, 8, 0, 8 );
        Settings.add( FinalizationLabel, gridBagConstraints46 );

        FinalizationPanel.setOpaque(false);
        FinalizationPanel.setLayout( new FlowLayout(FlowLayout.LEFT, 0, 5 ));

        // The order of these items is what the index switches rely on in
        // ErrorHandlingActionPerformed, readFromPreferences and writeToPreferences: 0 continue, 1
        // signal-fatal, 2 signal-error, 3 signal-warning, 4 custom. Reordering the strings without
        // changing all three switches would store a different mode than the one shown.
        ErrorHandling.setModel( new DefaultComboBoxModel( new String[] { "continue", "signal on FATAL", "signal on ERROR", "signal on WARN", "custom finalization:" } ));
        ErrorHandling.setMinimumSize(new java.awt.Dimension(320, 27));
        // The listener is added after the model is set, so building the list fires no event. The
        // setSelectedIndex call in readFromPreferences does fire it, since JComboBox sends an
        // action event on every selection. That first call is what enables or disables
        // EditCondition and writes FinalizationMode.
        ErrorHandling.addActionListener( new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                ErrorHandlingActionPerformed(evt);
            }
        });

        FinalizationPanel.add( ErrorHandling );

        // Clickable only while index 4, "custom finalization:", is selected.
        // ErrorHandlingActionPerformed toggles its enabled state on every selection.
        EditCondition.setText("Edit finalization code\u2026");
        EditCondition.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent evt)
            {
                EditConditionActionPerformed(evt);
            }
        });

        FinalizationPanel.add( EditCondition );

        GridBagConstraints gridBagConstraints49 = new GridBagConstraints();
        gridBagConstraints49.gridx = 1;
        gridBagConstraints49.gridy = 1;
        gridBagConstraints49.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints49.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints49.anchor = GridBagConstraints.LINE_START;
        Settings.add( FinalizationPanel, gridBagConstraints49 );

        LoggingLabel.setText("Log filter:");
        GridBagConstraints gridBagConstraints58 = new GridBagConstraints();
        gridBagConstraints58.gridx = 0;
        gridBagConstraints58.gridy = 2;
        gridBagConstraints58.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints58.insets = new Insets( 0, 8, 0, 8 );
        Settings.add( LoggingLabel, gridBagConstraints58 );

        // Editable, so the stored value can be any filter string in the syntax the tooltip
        // describes, not only one of the listed levels. For that reason writeToPreferences reads
        // the editor's current text rather than the selected item.
        LogFilterSpec.setEditable(true);
        LogFilterSpec.setModel( new DefaultComboBoxModel(new String[] { "inherit", "OFF", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "VERBOSE", "DETAIL", "TRACE" } ));
        LogFilterSpec.setToolTipText("<html>" +
                "<p>SYNTAX: whitespace- or comma-separated tokens executed in the specified sequence.</p> " +
                "<p></p> " +
                "<p><code>+off, +fatal, +error, +warn, +info, +debug, +verbose, +detail, +all</code> : enable the respective message type</p> " +
                "<p><code>-off, -fatal, -error, -warn, -info, -debug, -verbose, -detail, -all</code> : disable the respective message type</p> " +
                "<p><code>+msgconstantname</code> : enable that message</p> " +
                "<p><code>-msgconstantname</code> : disable that message</p> " +
                "<p></p> " +
                "<p>When empty, default settings (<code>INFO</code> and higher) apply. When the filter specification string starts with an exclamation mark, it overrides an externally (via Java system property <code>de.lanrovia.logfilterspec</code> supplied configuration.</p> " +
                "</html> ");
        GridBagConstraints gridBagConstraints78 = new GridBagConstraints();
        gridBagConstraints78.gridx = 1;
        gridBagConstraints78.gridy = 2;
        gridBagConstraints78.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints78.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints78.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints78.weightx = 1.0;
        gridBagConstraints78.insets = new Insets( 0, 0, 0, 8 );
        Settings.add( LogFilterSpec, gridBagConstraints78 );

        EditLockPWDLabel.setText("Edit-Lock password:");
        GridBagConstraints gridBagConstraints47 = new GridBagConstraints();
        gridBagConstraints47.gridx = 0;
        gridBagConstraints47.gridy = 3;
        gridBagConstraints47.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints47.insets = new Insets( 10, 8, 0, 8 );
        Settings.add( EditLockPWDLabel, gridBagConstraints47 );

        // This field never shows the stored value. readFromPreferences fills it with kSamePassword
        // when a password hash exists, and writeToPreferences treats that exact text as
        // "unchanged".
        EditLockPassword.setPreferredSize(new java.awt.Dimension(120, 22));
        GridBagConstraints gridBagConstraints36 = new GridBagConstraints();
        gridBagConstraints36.gridx = 1;
        gridBagConstraints36.gridy = 3;
        gridBagConstraints36.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints36.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints36.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints36.insets = new Insets( 10, 0, 0, 8 );
        Settings.add( EditLockPassword, gridBagConstraints36 );

        PipelineUIDLabel.setText("Pipeline UID:");
        GridBagConstraints gridBagConstraints35 = new GridBagConstraints();
        gridBagConstraints35.gridx = 0;
        gridBagConstraints35.gridy = 4;
        gridBagConstraints35.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints35.insets = new Insets( 10, 8, 0, 8 );
        Settings.add( PipelineUIDLabel, gridBagConstraints35 );

        // The "jTextField1" texts in this and the other text fields are replaced by
        // readFromPreferences before the constructor returns.
        PipelineUUID.setText("jTextField1");
        GridBagConstraints gridBagConstraints34 = new GridBagConstraints();
        gridBagConstraints34.gridx = 1;
        gridBagConstraints34.gridy = 4;
        gridBagConstraints34.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints34.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints34.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints34.insets = new Insets( 10, 0, 0, 8 );
        Settings.add(PipelineUUID, gridBagConstraints34);

        // Row 5, column 1: the warning sits directly under the UID field and lines up with it.
        InfoTextFont1.setFont(new java.awt.Font("Lucida Grande", 0, 10));
        InfoTextFont1.setText("WARNING: When you change this value after you have already created *.ucpar documents, they will lose their link to this pipeline document! ");
        GridBagConstraints gridBagConstraints37 = new GridBagConstraints();
        gridBagConstraints37.gridx = 1;
        gridBagConstraints37.gridy = 5;
        gridBagConstraints37.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints37.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints37.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints37.insets = new Insets( 2, 4, 10, 8 );
        Settings.add( InfoTextFont1, gridBagConstraints37 );

        ReqBuildNumPanel.setOpaque(false);
        ReqBuildNumPanel.setLayout(new GridBagLayout());

        RequiredUpcastBuildLabel.setText("Required upCast build number:");
        GridBagConstraints gridBagConstraints40a = new GridBagConstraints();
        gridBagConstraints40a.gridx = 0;
        gridBagConstraints40a.gridy = 0;
        gridBagConstraints40a.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints40a.insets = new Insets( 0, 8, 0, 8 );
        ReqBuildNumPanel.add( RequiredUpcastBuildLabel, gridBagConstraints40a );

        RequiredUpcastBuild.setText("jTextField1");
        RequiredUpcastBuild.setMinimumSize(new java.awt.Dimension(80, 28));
        RequiredUpcastBuild.setPreferredSize(new java.awt.Dimension(80, 28));
        GridBagConstraints gridBagConstraints39a = new GridBagConstraints();
        gridBagConstraints39a.gridx = 1;
        gridBagConstraints39a.gridy = 0;
        gridBagConstraints39a.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints39a.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints39a.weightx = 1.0;
        ReqBuildNumPanel.add( RequiredUpcastBuild, gridBagConstraints39a);

        // Unlike the other rows, this panel carries its own label and spans from column 0 to the
        // end of the row.
        GridBagConstraints gridBagConstraints38a = new GridBagConstraints();
        gridBagConstraints38a.gridx = 0;
        gridBagConstraints38a.gridy = 6;
        gridBagConstraints38a.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints38a.anchor = GridBagConstraints.LINE_START;
        Settings.add( ReqBuildNumPanel, gridBagConstraints38a );

        CompatibilityVersionLabel.setText("Compatibility version:");
        GridBagConstraints gridBagConstraints38b = new GridBagConstraints();
        gridBagConstraints38b.gridx = 0;
        gridBagConstraints38b.gridy = 7;
        gridBagConstraints38b.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints38b.insets = new Insets( 0, 8, 0, 8 );
        Settings.add( CompatibilityVersionLabel, gridBagConstraints38b );

        // The version field, the Build-ID label and the build field share one panel placed in
        // column 1 of row 7, so they stay together on one line.
        VersionPanel.setOpaque(false);
        VersionPanel.setLayout(new GridBagLayout());

        CompatibilityVersion.setText("jTextField1");
        CompatibilityVersion.setMinimumSize(new java.awt.Dimension(80, 28));
        CompatibilityVersion.setPreferredSize(new java.awt.Dimension(80, 28));
        GridBagConstraints gridBagConstraints38c = new GridBagConstraints();
        gridBagConstraints38c.gridx = 0;
        gridBagConstraints38c.gridy = 0;
        gridBagConstraints38c.anchor = GridBagConstraints.LINE_START;
        VersionPanel.add( CompatibilityVersion, gridBagConstraints38c );

        BuildIDLabel.setText("Build-ID:");
        GridBagConstraints gridBagConstraints38d = new GridBagConstraints();
        gridBagConstraints38d.gridx = 1;
        gridBagConstraints38d.gridy = 0;
        gridBagConstraints38d.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints38d.insets = new Insets( 0, 8, 0, 0 );
        VersionPanel.add( BuildIDLabel, gridBagConstraints38d );

        PipelineBuild.setText("jTextField1");
        PipelineBuild.setMinimumSize(new java.awt.Dimension(80, 28));
        PipelineBuild.setPreferredSize(new java.awt.Dimension(80, 28));
        GridBagConstraints gridBagConstraints38e = new GridBagConstraints();
        gridBagConstraints38e.gridx = 2;
        gridBagConstraints38e.gridy = 0;
        gridBagConstraints38e.anchor = GridBagConstraints.LINE_START;
        VersionPanel.add( PipelineBuild, gridBagConstraints38e );

        GridBagConstraints gridBagConstraints38f = new GridBagConstraints();
        gridBagConstraints38f.gridx = 1;
        gridBagConstraints38f.gridy = 7;
        gridBagConstraints38f.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints38f.anchor = GridBagConstraints.LINE_START;
        Settings.add( VersionPanel, gridBagConstraints38f );

        RunnableLabel.setText("Runnable:");
        RunnableLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        RunnableLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        // The label in the last row gets weighty 1.0 and vertical fill, so it absorbs all leftover
        // height and keeps rows 0 to 7 packed at the top. The TOP alignment and FIRST_LINE_END
        // anchor keep its text level with the combo box next to it.
        GridBagConstraints gridBagConstraints38g = new GridBagConstraints();
        gridBagConstraints38g.gridx = 0;
        gridBagConstraints38g.gridy = 8;
        gridBagConstraints38g.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints38g.anchor = GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints38g.weighty = 1.0;
        gridBagConstraints38g.insets = new Insets( 14, 8, 0, 8);
        Settings.add( RunnableLabel, gridBagConstraints38g );

        // Item order matters: readFromPreferences and writeToPreferences map index 1 to
        // "parameter-set", index 2 to "sub-pipeline" and any other index to "always".
        RunnableAs.setModel( new DefaultComboBoxModel( new String[] { "always", "as parameter-set and sub-pipeline only", "as sub-pipeline only" } ));
        GridBagConstraints gridBagConstraints35a = new GridBagConstraints();
        gridBagConstraints35a.gridx = 1;
        gridBagConstraints35a.gridy = 8;
        gridBagConstraints35a.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints35a.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints35a.insets = new Insets( 10, 0, 0, 0 );
        Settings.add( RunnableAs, gridBagConstraints35a );

        TabbedPane.addTab("Settings", Settings);

        // Catalog tab grid: row 0 holds the inherit check box, row 1 the heading and hint, row 2
        // the list spanning four columns, and row 3 the add button in column 3.
        CatalogTab.setOpaque(false);
        CatalogTab.setLayout(new GridBagLayout());

        CatalogLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13));
        CatalogLabel.setText("Catalog files");
        GridBagConstraints gridBagConstraints32 = new GridBagConstraints();
        gridBagConstraints32.gridx = 0;
        gridBagConstraints32.gridy = 1;
        gridBagConstraints32.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints32.insets = new Insets( 10, 20, 0, 20 );
        CatalogTab.add( CatalogLabel, gridBagConstraints32 );

        AddCatalog.setText("Add Catalog\u2026");
        AddCatalog.addActionListener( new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                AddCatalogActionPerformed(evt);
            }
        });

        GridBagConstraints gridBagConstraints30 = new GridBagConstraints();
        gridBagConstraints30.gridx = 3;
        gridBagConstraints30.gridy = 3;
        gridBagConstraints30.anchor = GridBagConstraints.EAST;
        gridBagConstraints30.insets = new Insets( 0, 0, 10, 20 );
        CatalogTab.add( AddCatalog, gridBagConstraints30 );

        InfoText.setFont(new java.awt.Font("Lucida Grande", 0, 10));
        // The add buttons on this and the encodings tab insert whatever
        // owner.toPipelineRelativePath returns. As AddAntSourceActionPerformed shows, that result
        // can start with ${pipeline:PipelineBase} or ${pipeline:ParamBase}.
        InfoText.setText("(One catalog entry per line. Only  ${pipeline:PipelineBase}  can be used at the beginning of paths.)");
        GridBagConstraints gridBagConstraints49a = new GridBagConstraints();
        gridBagConstraints49a.gridx = 1;
        gridBagConstraints49a.gridy = 1;
        gridBagConstraints49a.gridwidth = 3;
        gridBagConstraints49a.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints49a.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints49a.weightx = 1.0;
        gridBagConstraints49a.insets = new Insets( 10, 20, 0, 20);
        CatalogTab.add( InfoText, gridBagConstraints49a );

        CatalogUseGlobalSettings.setText("Inherit from parent");
        CatalogUseGlobalSettings.setContentAreaFilled(false);
        CatalogUseGlobalSettings.setMargin(new Insets( 0, 0, 0, 0 ));
        // Clicking only changes which catalog controls are enabled. The check box state itself is
        // stored as UseGlobalCatalogs when the dialog closes.
        CatalogUseGlobalSettings.addActionListener( new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                CatalogUseGlobalSettingsActionPerformed(evt);
            }
        });

        GridBagConstraints gridBagConstraints28a = new GridBagConstraints();
        gridBagConstraints28a.gridx = 0;
        gridBagConstraints28a.gridy = 0;
        gridBagConstraints28a.gridwidth = 2;
        gridBagConstraints28a.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints28a.insets = new Insets( 0, 20, 0, 0 );
        CatalogTab.add( CatalogUseGlobalSettings, gridBagConstraints28a );

        CatalogList.setColumns( 20 );
        CatalogList.setRows( 5 );
        CatalogScroller.setViewportView( CatalogList );

        GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
        gridBagConstraints31.gridx = 0;
        gridBagConstraints31.gridy = 2;
        gridBagConstraints31.gridwidth = 4;
        gridBagConstraints31.fill = GridBagConstraints.BOTH;
        gridBagConstraints31.weightx = 1.0;
        gridBagConstraints31.weighty = 1.0;
        gridBagConstraints31.insets = new Insets( 10, 20, 10, 20 );
        CatalogTab.add( CatalogScroller, gridBagConstraints31 );

        TabbedPane.addTab("Catalogs", CatalogTab);

        // Laid out like the catalog tab but without an add button: inherit check box in row 0,
        // heading and hint in row 1, configuration text spanning two columns in row 2.
        FontTab.setOpaque(false);
        FontTab.setLayout(new GridBagLayout());

        FontLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13));
        FontLabel.setText("Font configuration");

        GridBagConstraints gridBagConstraints33a = new GridBagConstraints();
        gridBagConstraints33a.gridx = 0;
        gridBagConstraints33a.gridy = 1;
        gridBagConstraints33a.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints33a.insets = new Insets( 10, 20, 0, 20);
        FontTab.add( FontLabel, gridBagConstraints33a );

        InfoTextFont.setFont(new java.awt.Font("Lucida Grande", 0, 10));
        InfoTextFont.setText("(use to override or append to the default font configuration, see manual for syntax and semantics)");
        GridBagConstraints gridBagConstraints26b = new GridBagConstraints();
        gridBagConstraints26b.gridx = 1;
        gridBagConstraints26b.gridy = 1;
        gridBagConstraints26b.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints26b.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints26b.weightx = 1.0;
        gridBagConstraints26b.insets = new Insets( 10, 20, 0, 20);
        FontTab.add( InfoTextFont, gridBagConstraints26b );

        FontConfiguration.setColumns( 20 );
        FontConfiguration.setRows( 5 );
        FontConfigurationScroller.setViewportView( FontConfiguration );

        GridBagConstraints gridBagConstraints28b = new GridBagConstraints();
        gridBagConstraints28b.gridx = 0;
        gridBagConstraints28b.gridy = 2;
        gridBagConstraints28b.gridwidth = 2;
        gridBagConstraints28b.fill = GridBagConstraints.BOTH;
        gridBagConstraints28b.weightx = 1.0;
        gridBagConstraints28b.weighty = 1.0;
        gridBagConstraints28b.insets = new Insets( 10, 20, 10, 20 );
        FontTab.add( FontConfigurationScroller, gridBagConstraints28b );

        FontUseGlobalSettings.setText("Inherit from parent");
        FontUseGlobalSettings.setContentAreaFilled(false);
        FontUseGlobalSettings.setMargin(new java.awt.Insets(0, 0, 0, 0));
        FontUseGlobalSettings.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                FontUseGlobalSettingsActionPerformed(evt);
            }
        });

        GridBagConstraints gridBagConstraints31b = new GridBagConstraints();
        gridBagConstraints31b.gridx = 0;
        gridBagConstraints31b.gridy = 0;
        gridBagConstraints31b.gridwidth = 2;
        gridBagConstraints31b.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints31b.insets = new Insets( 0, 20, 0, 0 );
        FontTab.add( FontUseGlobalSettings, gridBagConstraints31b );

        TabbedPane.addTab("Font Configuration", FontTab);

        // Encodings tab grid: row 0 inherit check box, row 1 heading and hint, row 2 list spanning
        // three columns, row 3 the button panel in column 2.
        EncodingsTab.setOpaque(false);
        EncodingsTab.setLayout(new GridBagLayout());

        EncodingsLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13));
        EncodingsLabel.setText("Custom Encodings");
        GridBagConstraints gridBagConstraints32a = new GridBagConstraints();
        gridBagConstraints32a.gridx = 0;
        gridBagConstraints32a.gridy = 1;
        gridBagConstraints32a.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints32a.insets = new Insets( 10, 20, 0, 20);
        EncodingsTab.add( EncodingsLabel, gridBagConstraints32a );

        InfoTextEncodings.setFont(new java.awt.Font("Lucida Grande", 0, 10));
        InfoTextEncodings.setText("(One custom encoding file reference per line. Only  ${pipeline:PipelineBase}  can be used at the beginning of paths.)");
        GridBagConstraints gridBagConstraints27a = new GridBagConstraints();
        gridBagConstraints27a.gridx = 1;
        gridBagConstraints27a.gridy = 1;
        gridBagConstraints27a.gridwidth = 2;
        gridBagConstraints27a.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints27a.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints27a.weightx = 1.0;
        gridBagConstraints27a.insets = new Insets( 10, 20, 0, 20);
        EncodingsTab.add( InfoTextEncodings, gridBagConstraints27a );

        Encodings.setColumns( 20 );
        Encodings.setRows( 5 );
        EncodingsScroller.setViewportView( Encodings );

        GridBagConstraints gridBagConstraints28c = new GridBagConstraints();
        gridBagConstraints28c.gridx = 0;
        gridBagConstraints28c.gridy = 2;
        gridBagConstraints28c.gridwidth = 3;
        gridBagConstraints28c.fill = GridBagConstraints.BOTH;
        gridBagConstraints28c.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints28c.weightx = 1.0;
        gridBagConstraints28c.weighty = 1.0;
        gridBagConstraints28c.insets = new Insets( 10, 20, 10, 20 );
        EncodingsTab.add( EncodingsScroller, gridBagConstraints28c );

        EncodingsUseGlobalSettings.setText("Inherit from parent");
        EncodingsUseGlobalSettings.setContentAreaFilled(false);
        EncodingsUseGlobalSettings.setMargin(new java.awt.Insets(0, 0, 0, 0));
        EncodingsUseGlobalSettings.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                EncodingsUseGlobalSettingsActionPerformed(evt);
            }
        });

        GridBagConstraints gridBagConstraints31c = new GridBagConstraints();
        gridBagConstraints31c.gridx = 0;
        gridBagConstraints31c.gridy = 0;
        gridBagConstraints31c.gridwidth = 2;
        gridBagConstraints31c.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints31c.insets = new Insets( 0, 20, 0, 0 );
        EncodingsTab.add( EncodingsUseGlobalSettings, gridBagConstraints31c );

        EncodingsButtonPanel.setOpaque(false);
        // A right-aligned FlowLayout keeps both add buttons together at the right edge of row 3.
        EncodingsButtonPanel.setLayout(new java.awt.FlowLayout( FlowLayout.RIGHT ));

        AddEncodingFolder.setText("Add Encodings Folder\u2026");
        AddEncodingFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                AddEncodingFolderActionPerformed(evt);
            }
        });

        EncodingsButtonPanel.add(AddEncodingFolder);

        AddEncoding.setText("Add Encoding\u2026");
        AddEncoding.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                AddEncodingActionPerformed(evt);
            }
        });

        EncodingsButtonPanel.add(AddEncoding);
        GridBagConstraints gridBagConstraints30a = new GridBagConstraints();
        gridBagConstraints30a.gridx = 2;
        gridBagConstraints30a.gridy = 3;
        gridBagConstraints30a.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints30a.anchor = GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints30a.weightx = 1.0;
        gridBagConstraints30a.insets = new Insets( 0, 0, 0, 20 );
        EncodingsTab.add( EncodingsButtonPanel, gridBagConstraints30a );

        TabbedPane.addTab("Encodings", EncodingsTab);

        LicensingTab.setAlignmentX(0.0F);
        LicensingTab.setAlignmentY(0.0F);
        LicensingTab.setOpaque(false);
        LicensingTab.setLayout(new GridBagLayout());

        // This titled panel is only a placeholder. The constructor removes it and puts
        // licensePanel in the same row 2 slot.
        LicenseInfoPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Active License Details"));
        LicenseInfoPanel.setAlignmentX(0.0F);
        LicenseInfoPanel.setAlignmentY(0.0F);
        LicenseInfoPanel.setOpaque(false);
        LicenseInfoPanel.setLayout(new GridBagLayout());

        GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
        gridBagConstraints12.gridx = 0;
        gridBagConstraints12.gridy = 2;
        gridBagConstraints12.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints12.fill = GridBagConstraints.BOTH;
        gridBagConstraints12.anchor = GridBagConstraints.PAGE_START;
        gridBagConstraints12.weightx = 1.0;
        gridBagConstraints12.weighty = 1.0;
        gridBagConstraints12.insets = new Insets( 10, 20, 10, 20 );
        LicensingTab.add( LicenseInfoPanel, gridBagConstraints12 );

        jLabel11.setText("License location:");
        GridBagConstraints gridBagConstraints30b = new GridBagConstraints();
        gridBagConstraints30b.gridx = 0;
        gridBagConstraints30b.gridy = 1;
        gridBagConstraints30b.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints30b.insets = new Insets( 10, 20, 0, 12 );
        LicensingTab.add( jLabel11, gridBagConstraints30b );

        // Pressing Enter runs LicenseLocationActionPerformed and leaving the field runs
        // LicenseLocationFocusLost. Both re-parse the location, so pressing Enter and then moving
        // focus parses the same file twice.
        LicenseLocation.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent evt )
            {
                LicenseLocationActionPerformed( evt );
            }
        });

        LicenseLocation.addFocusListener(new FocusAdapter() {
            public void focusLost( FocusEvent evt )
            {
                LicenseLocationFocusLost( evt );
            }
        });

        GridBagConstraints gridBagConstraints32b = new GridBagConstraints();
        gridBagConstraints32b.gridx = 1;
        gridBagConstraints32b.gridy = 1;
        gridBagConstraints32b.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints32b.ipadx = 4;
        gridBagConstraints32b.ipady = 4;
        gridBagConstraints32b.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints32b.weightx = 1.0;
        gridBagConstraints32b.insets = new Insets( 8, 0, 0, 20 );
        LicensingTab.add( LicenseLocation, gridBagConstraints32b );

        ImportLicense.setText("Choose license file\u2026");
        // This button opens the application's license import UI rather than a plain file chooser;
        // see ImportLicenseActionPerformed.
        ImportLicense.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent evt )
            {
                ImportLicenseActionPerformed(evt);
            }
        });

        GridBagConstraints gridBagConstraints33b = new GridBagConstraints();
        gridBagConstraints33b.gridx = 2;
        gridBagConstraints33b.gridy = 1;
        gridBagConstraints33b.insets = new Insets( 8, 0, 0, 20 );
        LicensingTab.add( ImportLicense, gridBagConstraints33b );

        LicenseUseGlobalSettings.setText("Inherit from parent");
        LicenseUseGlobalSettings.setContentAreaFilled(false);
        LicenseUseGlobalSettings.setMargin(new java.awt.Insets(0, 0, 0, 0));
        LicenseUseGlobalSettings.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent evt)
            {
                LicenseUseGlobalSettingsActionPerformed(evt);
            }
        });

        GridBagConstraints gridBagConstraints31a = new GridBagConstraints();
        gridBagConstraints31a.gridx = 0;
        gridBagConstraints31a.gridy = 0;
        gridBagConstraints31a.gridwidth = 2;
        gridBagConstraints31a.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints31a.insets = new Insets( 0, 20, 0, 0 );
        LicensingTab.add( LicenseUseGlobalSettings, gridBagConstraints31a );

        TabbedPane.addTab("License", LicensingTab);

        // Export tab rows: 0 Java heading, 1 class name, 2 source root with Choose, 3 Ant heading,
        // 4 jar location, 5 basedir with Choose, 6 Ant source code, 7 add-source button. Several
        // rows are added out of this order, which does not matter because gridy, not the order of
        // adding, fixes where each component appears.
        ExportTab.setOpaque(false);
        ExportTab.setLayout(new GridBagLayout());

        jLabel12.setFont(new java.awt.Font("Lucida Grande", 1, 13));
        jLabel12.setText("Java source export");
        GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
        gridBagConstraints19.gridx = 0;
        gridBagConstraints19.gridy = 0;
        gridBagConstraints19.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints19.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints19.insets = new Insets( 10, 10, 0, 0);
        ExportTab.add( jLabel12, gridBagConstraints19 );

        jLabel13.setText("Fully qualified class name:");
        GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
        gridBagConstraints20.gridx = 0;
        gridBagConstraints20.gridy = 1;
        gridBagConstraints20.anchor = GridBagConstraints.EAST;
        gridBagConstraints20.insets = new Insets( 8, 40, 8, 10 );
        ExportTab.add( jLabel13, gridBagConstraints20 );

        JavaClassName.setText("jTextField1");
        JavaClassName.setPreferredSize(new java.awt.Dimension(240, 22));
        GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
        gridBagConstraints21.gridx = 1;
        gridBagConstraints21.gridy = 1;
        gridBagConstraints21.gridwidth = 2;
        gridBagConstraints21.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints21.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints21.weightx = 1.0;
        gridBagConstraints21.insets = new Insets( 0, 0, 0, 20 );
        ExportTab.add( JavaClassName, gridBagConstraints21 );

        jLabel14.setFont(new java.awt.Font("Lucida Grande", 1, 13));
        jLabel14.setText("Ant build module export");
        GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
        gridBagConstraints22.gridx = 0;
        gridBagConstraints22.gridy = 3;
        gridBagConstraints22.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints22.anchor = GridBagConstraints.FIRST_LINE_START;
        // The 40 pixel top inset visually separates the Ant section from the Java section above
        // it.
        gridBagConstraints22.insets = new Insets( 40, 10, 0, 0 );
        ExportTab.add( jLabel14, gridBagConstraints22 );

        jLabel16.setText("'upcast.jar' location (or Ant expression):");
        jLabel16.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jLabel16.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.gridx = 0;
        gridBagConstraints9.gridy = 4;
        gridBagConstraints9.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints9.insets = new Insets( 8, 40, 8, 10 );
        ExportTab.add( jLabel16, gridBagConstraints9 );

        UpcastJarPath.setText("jTextField1");
        UpcastJarPath.setPreferredSize(new java.awt.Dimension(240, 22));
        GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
        gridBagConstraints17.gridx = 1;
        gridBagConstraints17.gridy = 4;
        gridBagConstraints17.gridwidth = 2;
        gridBagConstraints17.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints17.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints17.weightx = 1.0;
        gridBagConstraints17.insets = new Insets( 4, 0, 0, 20 );
        ExportTab.add( UpcastJarPath, gridBagConstraints17 );

        jLabel1.setText("Source root folder:");
        GridBagConstraints gridBagConstraints26 = new GridBagConstraints();
        gridBagConstraints26.gridx = 0;
        gridBagConstraints26.gridy = 2;
        gridBagConstraints26.anchor = GridBagConstraints.EAST;
        gridBagConstraints26.insets = new Insets( 8, 40, 8, 10 );
        ExportTab.add( jLabel1, gridBagConstraints26 );

        JavaSourceRoot.setText("jTextField1");
        GridBagConstraints gridBagConstraints27b = new GridBagConstraints();
        gridBagConstraints27b.gridx = 1;
        gridBagConstraints27b.gridy = 2;
        gridBagConstraints27b.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints27b.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints27b.weightx = 1.0;
        gridBagConstraints27b.insets = new Insets( 0, 0, 0, 10 );
        ExportTab.add( JavaSourceRoot, gridBagConstraints27b );

        ChooseJavaSourceRoot.setText("Choose\u2026");
        ChooseJavaSourceRoot.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent evt )
            {
                ChooseJavaSourceRootActionPerformed( evt );
            }
        });

        GridBagConstraints gridBagConstraints28d = new GridBagConstraints();
        gridBagConstraints28d.gridx = 2;
        gridBagConstraints28d.gridy = 2;
        gridBagConstraints28d.insets = new Insets( 0, 0, 0, 20 );
        ExportTab.add( ChooseJavaSourceRoot, gridBagConstraints28d );

        jLabel17.setText("literal Ant code for <source> selection:");
        jLabel17.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jLabel17.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        GridBagConstraints gridBagConstraints29b = new GridBagConstraints();
        gridBagConstraints29b.gridx = 0;
        gridBagConstraints29b.gridy = 6;
        gridBagConstraints29b.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints29b.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints29b.weighty = 1.0;
        gridBagConstraints29b.insets = new Insets( 8, 40, 8, 10 );
        ExportTab.add( jLabel17, gridBagConstraints29b );

        BasedirValue.setText("jTextField1");
        // When the field is left blank, its focus-lost handler puts the default basedir back.
        BasedirValue.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt)
            {
                BasedirValueFocusLost(evt);
            }
        });

        GridBagConstraints gridBagConstraints30c = new GridBagConstraints();
        gridBagConstraints30c.gridx = 1;
        gridBagConstraints30c.gridy = 5;
        gridBagConstraints30c.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints30c.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints30c.insets = new Insets( 4, 0, 0, 20 );
        ExportTab.add( BasedirValue, gridBagConstraints30c );

        ChooseAntBasedir.setText("Choose\u2026");
        ChooseAntBasedir.addActionListener( new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                ChooseAntBasedirActionPerformed(evt);
            }
        });

        GridBagConstraints gridBagConstraints31d = new GridBagConstraints();
        gridBagConstraints31d.gridx = 2;
        gridBagConstraints31d.gridy = 5;
        gridBagConstraints31d.anchor = GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints31d.insets = new Insets( 0, 0, 0, 20 );
        ExportTab.add( ChooseAntBasedir, gridBagConstraints31d );

        jLabel18.setText("literal Ant value for task's 'basedir' attribute:");
        jLabel18.setVerticalAlignment(JLabel.TOP);
        jLabel18.setVerticalTextPosition(JLabel.TOP);
        GridBagConstraints gridBagConstraints32d = new GridBagConstraints();
        gridBagConstraints32d.gridx = 0;
        gridBagConstraints32d.gridy = 5;
        gridBagConstraints32d.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints32d.insets = new Insets( 8, 40, 8, 10 );
        ExportTab.add( jLabel18, gridBagConstraints32d );

        AntSourceSourcecode.setColumns( 20 );
        AntSourceSourcecode.setRows( 5 );
        AntSourceSourcecode.addFocusListener( new FocusAdapter()
        {
            public void focusLost(FocusEvent evt)
            {
                AntSourceSourcecodeFocusLost( evt );
            }
        });

        AntSourceCodeScroller.setViewportView( AntSourceSourcecode );

        GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
        gridBagConstraints16.gridx = 1;
        gridBagConstraints16.gridy = 6;
        gridBagConstraints16.gridwidth = 2;
        gridBagConstraints16.fill = GridBagConstraints.BOTH;
        gridBagConstraints16.anchor = GridBagConstraints.WEST;
        gridBagConstraints16.weightx = 1.0;
        gridBagConstraints16.weighty = 1.0;
        gridBagConstraints16.insets = new Insets( 4, 0, 0, 20 );
        ExportTab.add( AntSourceCodeScroller, gridBagConstraints16 );

        AddAntSource.setText("Add source\u2026");
        AddAntSource.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent evt )
            {
                AddAntSourceActionPerformed( evt );
            }
        });

        GridBagConstraints gridBagConstraints18a = new GridBagConstraints();
        gridBagConstraints18a.gridx = 1;
        gridBagConstraints18a.gridy = 7;
        gridBagConstraints18a.gridwidth = 2;
        gridBagConstraints18a.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints18a.insets = new Insets( 0, 0, 10, 20 );
        ExportTab.add( AddAntSource, gridBagConstraints18a );

        TabbedPane.addTab("Export", ExportTab);

        DocumentationTab.setOpaque(false);
        DocumentationTab.setLayout(new GridBagLayout());

        OptionsLabel1.setText("Pipeline Documentation (HTML allowed):");
        GridBagConstraints gridBagConstraints48 = new GridBagConstraints();
        gridBagConstraints48.gridx = 0;
        gridBagConstraints48.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints48.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints48.insets = new Insets( 20, 20, 8, 20 );
        DocumentationTab.add( OptionsLabel1, gridBagConstraints48 );

        // Unlike the other text areas, which scroll sideways, the documentation area wraps at word
        // boundaries.
        Documentation.setLineWrap(true);
        Documentation.setTabSize(4);
        Documentation.setWrapStyleWord(true);
        DocumentationScroller.setViewportView( Documentation );

        GridBagConstraints gridBagConstraints76 = new GridBagConstraints();
        gridBagConstraints76.gridx = 0;
        gridBagConstraints76.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints76.fill = GridBagConstraints.BOTH;
        gridBagConstraints76.weightx = 1.0;
        gridBagConstraints76.weighty = 1.0;
        gridBagConstraints76.insets = new Insets( 0, 20, 10, 20 );
        DocumentationTab.add( DocumentationScroller, gridBagConstraints76 );

        TabbedPane.addTab("Documentation", null,DocumentationTab,"Documentation for this pipeline, used in the documentation generation function. HTML allowed.");

        // With no gridx or gridy set, the tabbed pane takes the first cell and all extra space.
        // The Close button is placed in row 1, anchored to the right.
        GridBagConstraints gridBagConstraints2b = new GridBagConstraints();
        gridBagConstraints2b.fill = GridBagConstraints.BOTH;
        gridBagConstraints2b.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints2b.weightx = 1.0;
        gridBagConstraints2b.weighty = 1.0;
        getContentPane().add( TabbedPane, gridBagConstraints2b );

        // Although the field is named Apply, the button reads Close, and ApplyActionPerformed runs
        // the full closing path. Saving and closing therefore always happen together.
        Apply.setText("Close");
        Apply.addActionListener( new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                ApplyActionPerformed(evt);
            }
        });

        GridBagConstraints gridBagConstraints2c = new GridBagConstraints();
        gridBagConstraints2c.gridx = 0;
        gridBagConstraints2c.gridy = 1;
        gridBagConstraints2c.anchor = GridBagConstraints.EAST;
        gridBagConstraints2c.insets = new Insets( 4, 0, 16, 20 );
        getContentPane().add( Apply, gridBagConstraints2c );

        // pack() sizes the dialog to its preferred layout. The constructor may then apply stored
        // bounds, and updateLicenseInfo calls pack() again.
        pack();
    }//GEN-END:initComponents

    // OK clicked in item editing panel:
    private void OKActionPerformed(ActionEvent evt)//GEN-FIRST:event_OKActionPerformed
    {//GEN-HEADEREND:event_OKActionPerformed
        // Stores the trimmed code, so leading and trailing blank lines are dropped. The code goes
        // into the pipeline parameters right away, independent of how the settings dialog is
        // closed later. Saving the bounds on both OK and Cancel makes the editor reopen where the
        // user left it.
        owner.setParameter( "FinalizationCode", ErrorDialogContentsCode.getText().trim() );
        owner.setParameter( "customterminationcode.bounds", CustomDialogCodeDialog.getBounds() );
        CustomDialogCodeDialog.hide();
    }//GEN-LAST:event_OKActionPerformed

    // Cancel item editing.
    private void CancelActionPerformed(ActionEvent evt)//GEN-FIRST:event_CancelActionPerformed
    {//GEN-HEADEREND:event_CancelActionPerformed
        // The edited text is simply discarded, because EditConditionActionPerformed reloads
        // FinalizationCode each time. Only the window bounds are kept.
        owner.setParameter( "customterminationcode.bounds", CustomDialogCodeDialog.getBounds() );
        CustomDialogCodeDialog.hide();
    }//GEN-LAST:event_CancelActionPerformed

    // Add encoding file clicked.
    private void AddEncodingActionPerformed(ActionEvent evt)//GEN-FIRST:event_AddEncodingActionPerformed
    {//GEN-HEADEREND:event_AddEncodingActionPerformed
        // The chooser gets a single filter for encoding files. It is given a new, unshown JFrame
        // as parent and the owner's preferences.
        Vector fileFilters = new Vector();
        fileFilters.add( new UnicodeTranslator.EncodingFileFilter() );

        DiskFile encodingFile = DiskFile.PickFileOpen( new javax.swing.JFrame(),
                                                       "Select custom encoding (*.encoding)",
                                                       "customencodings",
                                                       fileFilters,
                                                       owner.getPreferences() );
        // A null result means the chooser returned no file, and the list stays as it was.
        if( encodingFile != null )
        {
            // append current contents (if any):
            String currentEncodings = Encodings.getText().trim();
                // The text was trimmed just before, so it can never end with a line break here,
                // and the test comes down to "list is not empty". For example, "a.encoding"
                // becomes "a.encoding\n" before the new entry is added, while an empty list takes
                // the entry with no blank first line. Any trailing blank lines the user left are
                // dropped by the trim.
                if( !currentEncodings.endsWith( "\n" ) &&
                    !currentEncodings.endsWith( "\r\n" ) &&
                    !currentEncodings.endsWith( "\r" ) &&
                    currentEncodings.trim().length() != 0 )
                {
                currentEncodings += "\n";
                }

            // Clicking with Alt held passes false as the relativize argument of
            // toPipelineRelativePath, and a plain click passes true. Every call in this dialog
            // passes true as the third argument.
            currentEncodings += owner.toPipelineRelativePath( encodingFile.toURLString(), ( evt.getModifiers() & ActionEvent.ALT_MASK ) != ActionEvent.ALT_MASK, true );
            Encodings.setText( currentEncodings );
        }
    }//GEN-LAST:event_AddEncodingActionPerformed

    /**
     * Works like AddEncodingActionPerformed, but picks a folder, applies no file filter, and
     * appends the folder's path to the same encodings list.
     */
    private void AddEncodingFolderActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_AddEncodingFolderActionPerformed
    {//GEN-HEADEREND:event_AddEncodingFolderActionPerformed
        DiskFile encodingFolder = DiskFile.PickFolder( new javax.swing.JFrame(),
                                                       "Select folder with custom encoding (*.encoding) files",
                                                       "customencodings",
                                                       null,
                                                       owner.getPreferences() );
        if( encodingFolder != null )
        {
            // append current contents (if any):
            String currentEncodings = Encodings.getText().trim();
                if( !currentEncodings.endsWith( "\n" ) &&
                    !currentEncodings.endsWith( "\r\n" ) &&
                    !currentEncodings.endsWith( "\r" ) &&
                    currentEncodings.trim().length() != 0 )
                {
                currentEncodings += "\n";
                }

            currentEncodings += owner.toPipelineRelativePath( encodingFolder.toURLString(), ( evt.getModifiers() & ActionEvent.ALT_MASK ) != ActionEvent.ALT_MASK, true );
            Encodings.setText( currentEncodings );
        }
    }//GEN-LAST:event_AddEncodingFolderActionPerformed

    // Reset persistent value clicked.
    private void ResetPersistentValuesActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_ResetPersistentValuesActionPerformed
    {//GEN-HEADEREND:event_ResetPersistentValuesActionPerformed
        // The pipeline is asked to remove its "saved." entry. None of the dialog's fields are
        // re-read afterwards.
        owner.removeParameter( "saved." );
    }//GEN-LAST:event_ResetPersistentValuesActionPerformed

    /**
     * A blank basedir falls back to "${pipeline:base}", the same default readFromPreferences uses,
     * so leaving the field empty and moving on restores the default.
     */
    private void BasedirValueFocusLost(java.awt.event.FocusEvent evt)//GEN-FIRST:event_BasedirValueFocusLost
    {//GEN-HEADEREND:event_BasedirValueFocusLost
        if( BasedirValue.getText().trim().length() == 0 )
        {
            BasedirValue.setText( "${pipeline:base}" );
        }
    }//GEN-LAST:event_BasedirValueFocusLost

    /**
     * With Meta held, the user picks a folder and a <source dir> block is added; otherwise a
     * single file is picked and a <source file> element is added. In both branches Alt controls
     * relativization as in the other add handlers.
     */
    private void AddAntSourceActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_AddAntSourceActionPerformed
    {//GEN-HEADEREND:event_AddAntSourceActionPerformed
        // with the meta modifier a folder is added, otherwise a single file:
        if( ( evt.getModifiers() & ActionEvent.META_MASK ) == ActionEvent.META_MASK )
        {
            DiskFile addedFolder = DiskFile.PickFolder( new javax.swing.JFrame(),
                                                        "Select folder of source files",
                                                        "standard",
                                                        null,
                                                        owner.getPreferences() );
            if( addedFolder != null )
            {
                String currentContent = AntSourceSourcecode.getText().trim();
                if( !currentContent.endsWith( "\n" ) &&
                    !currentContent.endsWith( "\r\n" ) &&
                    !currentContent.endsWith( "\r" ) &&
                    currentContent.trim().length() != 0 )
                {
                    currentContent += "\n";
                }

                String pipelineRelativePath = owner.toPipelineRelativePath( addedFolder.toURLString(), ( evt.getModifiers() & ActionEvent.ALT_MASK ) != ActionEvent.ALT_MASK, true );
                // Pipeline variables are rewritten to ${taskbase}. The substring skips the
                // variable plus one more character, the separator that follows it. For example
                // "${pipeline:PipelineBase}/src/x" becomes "${taskbase}/src/x", and ParamBase
                // paths are handled the same way. A path starting any other way is inserted
                // unchanged.
                if( pipelineRelativePath.startsWith( "${pipeline:PipelineBase}" ))
                {
                    pipelineRelativePath = "${taskbase}/" + pipelineRelativePath.substring( "${pipeline:PipelineBase}".length() + 1 );
                }
                else if( pipelineRelativePath.startsWith( "${pipeline:ParamBase}" ))
                {
                    pipelineRelativePath = "${taskbase}/" + pipelineRelativePath.substring( "${pipeline:ParamBase}".length() + 1 );
                }

                // The folder block contains a commented-out include pattern for the user to
                // complete. It has no trailing newline, but the next add still starts on a new
                // line because of the trim-and-append step above.
                AntSourceSourcecode.setText( currentContent +
                    "<source dir=\"" + pipelineRelativePath + "\">\n" +
                    "  <!-- <include name=\"*.EXT\" /> -->\n" +
                    "</source>"
                );
            }
        }
        else
        {
            DiskFile addedFile = DiskFile.PickFileOpen( new javax.swing.JFrame(),
                                                        "Select source file",
                                                        "standard",
                                                        null,
                                                        owner.getPreferences() );
            if( addedFile != null )
            {
                String currentContent = AntSourceSourcecode.getText().trim();
                if( !currentContent.endsWith( "\n" ) &&
                    !currentContent.endsWith( "\r\n" ) &&
                    !currentContent.endsWith( "\r" ) &&
                    currentContent.trim().length() != 0 )
                {
                    currentContent += "\n";
                }

                // Same relativization and variable rewriting as in the folder branch. Only the
                // element differs: a self-closing <source file> followed by a newline.
                String pipelineRelativePath = owner.toPipelineRelativePath( addedFile.toURLString(), ( evt.getModifiers() & ActionEvent.ALT_MASK ) != ActionEvent.ALT_MASK, true );
                if( pipelineRelativePath.startsWith( "${pipeline:PipelineBase}" ))
                {
                    pipelineRelativePath = "${taskbase}/" + pipelineRelativePath.substring( "${pipeline:PipelineBase}".length() + 1 );
                }
                else if( pipelineRelativePath.startsWith( "${pipeline:ParamBase}" ))
                {
                    pipelineRelativePath = "${taskbase}/" + pipelineRelativePath.substring( "${pipeline:ParamBase}".length() + 1 );
                }

                AntSourceSourcecode.setText( currentContent +
                    "<source file=\"" + pipelineRelativePath + "\" />\n"
                );
            }
        }
    }//GEN-LAST:event_AddAntSourceActionPerformed

    private void AntSourceSourcecodeFocusLost(java.awt.event.FocusEvent evt)//GEN-FIRST:event_AntSourceSourcecodeFocusLost
    {//GEN-HEADEREND:event_AntSourceSourcecodeFocusLost
        // nothing to do on focus loss
    }//GEN-LAST:event_AntSourceSourcecodeFocusLost

    private void ChooseAntBasedirActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_ChooseAntBasedirActionPerformed
    {//GEN-HEADEREND:event_ChooseAntBasedirActionPerformed
        // Expand any variables before choosing the basedir:
        String adjustedContent = VariableResolutionDispatcher.expandVariables( new VariableResolutionContext( owner.getAppObject(), owner, null ),
                                                                               BasedirValue.getText(), true );
        // Unlike the add handlers, this call passes a starting DiskFile instead of a preference
        // key, and passes null for the preferences.
        DiskFile basedir = DiskFile.PickFolder( new javax.swing.JFrame(),
                                                "Select base directory to use for pipeline",
                                                new DiskFile( adjustedContent, true ),
                                                null,
                                                null );
        if( basedir != null )
        {
            BasedirValue.setText( owner.toPipelineRelativePath( basedir.toURLString(), ( evt.getModifiers() & ActionEvent.ALT_MASK ) != ActionEvent.ALT_MASK, true ) );
        }
    }//GEN-LAST:event_ChooseAntBasedirActionPerformed

    private void ChooseJavaSourceRootActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_ChooseJavaSourceRootActionPerformed
    {//GEN-HEADEREND:event_ChooseJavaSourceRootActionPerformed
        // Expand any variables before choosing the source root:
        String adjustedContent = VariableResolutionDispatcher.expandVariables( new VariableResolutionContext( owner.getAppObject(), owner, null ),
                                                                               JavaSourceRoot.getText(), true );
        DiskFile javasourceroot = DiskFile.PickFolder( new javax.swing.JFrame(),
                                                       "Choose Java source root folder for \"" + JavaClassName.getText() + "\"",
                                                       new DiskFile( adjustedContent, true ),
                                                       null,
                                                       null );
        if( javasourceroot != null )
        {
            JavaSourceRoot.setText( owner.toPipelineRelativePath( javasourceroot.toURLString(), ( evt.getModifiers() & ActionEvent.ALT_MASK ) != ActionEvent.ALT_MASK, true ) );
        }
    }//GEN-LAST:event_ChooseJavaSourceRootActionPerformed

    // Close clicked in settings dialog:
    private void ApplyActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_ApplyActionPerformed
    {//GEN-HEADEREND:event_ApplyActionPerformed
        // Passes null because WindowClosing does not use its event argument.
        WindowClosing( null );
    }//GEN-LAST:event_ApplyActionPerformed

    /**
     * A blank location clears the pipeline license. Otherwise variables are expanded and the file
     * is parsed. On success the parsed license becomes the pipeline license. A failed parse or any
     * exception shows an error dialog naming the location and clears the license. In every case
     * the license panel is refreshed at the end.
     */
    private void LicenseLocationFocusLost( FocusEvent evt )//GEN-FIRST:event_LicenseLocationFocusLost
    {//GEN-HEADEREND:event_LicenseLocationFocusLost
        // Determine new licensing information and adjust license panel to reflect it:
        String licenseLoc = LicenseLocation.getText();
        try
        {
            if( licenseLoc == null )
            {
                owner.setPipelineLicense( (UpcastLicense)null );
            }
            else if( licenseLoc.trim().length() > 0 )
            {
                UpcastLicense installedLicense = new UpcastLicense();
                // The location is expanded before parsing, so text written with ${...} variables
                // is resolved for reading while the field keeps what the user typed.
                licenseLoc = VariableResolutionDispatcher.expandVariables( new VariableResolutionContext( owner.getAppObject(), owner, null ),
                                                                           licenseLoc,
                                                                           true );
                if( installedLicense.parseLicense( new InputProxy( licenseLoc )))
                {
                    owner.setPipelineLicense( installedLicense );
                }
                else
                {
                    if( licenseLoc.trim().length() > 0 )
                    {
                         FlexDialog dlg = new FlexDialog( this.getRootPane(),
                                                          0,
                                                          -1,
                                                          "License file error",
                                                          "The license file\n" +
                                                          "\n" +
                                                          licenseLoc + "\n" +
                                                          "\n" +
                                                          "could not be read. " +
                                                          "It either is defect, not readable or " +
                                                          "does not exist." );
                        dlg.handleDialog();
                    }
                    owner.setPipelineLicense( (UpcastLicense)null );
                }
            }
            else
            {
                owner.setPipelineLicense( (UpcastLicense)null );
            }
        }
        catch( Exception ex )
        {
            // If the exception happened after expansion, licenseLoc already holds the expanded
            // value, and the dialog names the resolved location.
            if( licenseLoc.trim().length() > 0 )
            {
                FlexDialog dlg = new FlexDialog( this.getRootPane(),
                                                 0,
                                                 -1,
                                                 "License file error",
                                                 "The license file\n" +
                                                 "\n" +
                                                 licenseLoc + "\n" +
                                                 "\n" +
                                                 "could not be read. " +
                                                 "It either is defect, not readable or " +
                                                 "does not exist." );
                dlg.handleDialog();
            }

            owner.setPipelineLicense( (UpcastLicense)null );
        }

        // Calling with false/false fills the location field from the license only when the field
        // is empty, and never clears it.
        updateLicenseInfo( owner.getSpecifiedPipelineLicense(), false, false );
    }//GEN-LAST:event_LicenseLocationFocusLost

    /**
     * Same parsing as LicenseLocationFocusLost, with two differences. The error dialog appears
     * only when evt is non-null, that is on a real Enter press and not on the internal call from
     * LicenseUseGlobalSettingsActionPerformed. An exception clears the license without any dialog.
     */
    private void LicenseLocationActionPerformed( java.awt.event.ActionEvent evt )//GEN-FIRST:event_LicenseLocationActionPerformed
    {//GEN-HEADEREND:event_LicenseLocationActionPerformed
        // Determine new licensing information and adjust license panel to reflect it:
        String licenseLoc = LicenseLocation.getText();
        try
        {
            if( licenseLoc == null )
            {
                owner.setPipelineLicense( (UpcastLicense)null );
            }
            else if( licenseLoc.trim().length() > 0 )
            {
                UpcastLicense installedLicense = new UpcastLicense();
                licenseLoc = VariableResolutionDispatcher.expandVariables( new VariableResolutionContext( owner.getAppObject(), owner, null ),
                                                                           licenseLoc,
                                                                           true );
                if( installedLicense.parseLicense( new InputProxy( licenseLoc )))
                {
                    owner.setPipelineLicense( installedLicense );
                }
                else
                {
                    if( licenseLoc.trim().length() > 0 && evt != null )
                    {
                        FlexDialog dlg = new FlexDialog( this.getRootPane(),
                                                         0,
                                                         -1,
                                                         "License file error",
                                                         "The license file " + licenseLoc +
                                                         " could not be read.\n" +
                                                         "It either is defect, not readable or " +
                                                         "does not exist." );
                        dlg.handleDialog();
                    }
                    owner.setPipelineLicense( (UpcastLicense)null );
                }
            }
            else
            {
                owner.setPipelineLicense( (UpcastLicense)null );
            }
        }
        catch( Exception ex )
        {
            owner.setPipelineLicense( (UpcastLicense)null );
        }

        updateLicenseInfo( owner.getSpecifiedPipelineLicense(), false, false );
    }//GEN-LAST:event_LicenseLocationActionPerformed

    private void LicenseUseGlobalSettingsActionPerformed( java.awt.event.ActionEvent evt )//GEN-FIRST:event_LicenseUseGlobalSettingsActionPerformed
    {//GEN-HEADEREND:event_LicenseUseGlobalSettingsActionPerformed
        // The null event re-parses the current location without showing a dialog. The pipeline's
        // specified license then matches the field before adjustLicenseDisplay decides which
        // license to show.
        LicenseLocationActionPerformed( null );
        adjustLicenseDisplay();
    }//GEN-LAST:event_LicenseUseGlobalSettingsActionPerformed

    private void EncodingsUseGlobalSettingsActionPerformed( java.awt.event.ActionEvent evt )//GEN-FIRST:event_EncodingsUseGlobalSettingsActionPerformed
    {//GEN-HEADEREND:event_EncodingsUseGlobalSettingsActionPerformed
        // Only changes which encodings controls are enabled. UseGlobalEncodings is written when
        // the dialog closes.
        adjustEncodingsDisplay();
    }//GEN-LAST:event_EncodingsUseGlobalSettingsActionPerformed

    private void FontUseGlobalSettingsActionPerformed( java.awt.event.ActionEvent evt )//GEN-FIRST:event_FontUseGlobalSettingsActionPerformed
    {//GEN-HEADEREND:event_FontUseGlobalSettingsActionPerformed
        // Only enables or disables the font text. UseGlobalFontConfig is written when the dialog
        // closes.
        adjustFontConfigDisplay();
    }//GEN-LAST:event_FontUseGlobalSettingsActionPerformed

    private void CatalogUseGlobalSettingsActionPerformed( java.awt.event.ActionEvent evt )//GEN-FIRST:event_CatalogUseGlobalSettingsActionPerformed
    {//GEN-HEADEREND:event_CatalogUseGlobalSettingsActionPerformed
        // Only enables or disables the catalog controls. UseGlobalCatalogs is written when the
        // dialog closes.
        adjustCatalogDisplay();
    }//GEN-LAST:event_CatalogUseGlobalSettingsActionPerformed

    
    // Chosen by file selection.
    private void ImportLicenseActionPerformed( java.awt.event.ActionEvent evt )//GEN-FIRST:event_ImportLicenseActionPerformed
    {//GEN-HEADEREND:event_ImportLicenseActionPerformed
        // The cast requires the pipeline's application object to be an AppUI. Whatever the import
        // UI returns, including null, becomes the pipeline license.
        UpcastLicense l = ((AppUI)owner.getAppObject()).importLicenseUI( this.getRootPane() );
        owner.setPipelineLicense( l );
        // importWizardInitiated is true, so the location field is overwritten from the license, or
        // cleared when it is null. Alt held passes relativize false.
        updateLicenseInfo( owner.getSpecifiedPipelineLicense(), true, ( evt.getModifiers() & ActionEvent.ALT_MASK ) != ActionEvent.ALT_MASK );
    }//GEN-LAST:event_ImportLicenseActionPerformed

    private void AddCatalogActionPerformed( java.awt.event.ActionEvent evt )//GEN-FIRST:event_AddCatalogActionPerformed
    {//GEN-HEADEREND:event_AddCatalogActionPerformed
        DiskFile catalogFile = DiskFile.PickFileOpen( new javax.swing.JFrame(),
                                                     "Select OASIS or XML catalog file",
                                                     "xmlcatalog",
                                                     null,
                                                     owner.getPreferences() );
        // Appends to the catalog list with the same trim-and-newline rule as the encoding
        // handlers.
        if( catalogFile != null )
        {
            // append current contents (if any):
            String currentCatalog = CatalogList.getText().trim();
                if( !currentCatalog.endsWith( "\n" ) &&
                    !currentCatalog.endsWith( "\r\n" ) &&
                    !currentCatalog.endsWith( "\r" ) &&
                    currentCatalog.trim().length() != 0 )
                {
                currentCatalog += "\n";
                }

            currentCatalog += owner.toPipelineRelativePath( catalogFile.toURLString(), ( evt.getModifiers() & ActionEvent.ALT_MASK ) != ActionEvent.ALT_MASK, true );
            CatalogList.setText( currentCatalog );
        }
    }//GEN-LAST:event_AddCatalogActionPerformed

    // Window closing.
    private void WindowClosing( java.awt.event.WindowEvent evt )//GEN-FIRST:event_WindowClosing
    {//GEN-HEADEREND:event_WindowClosing
        // update any changed parameters:
        owner.setParameter( kDocSettingsWindowPositionKey, getBounds() );
        // Bounds are saved before anything else, so they are recorded even when closing is
        // refused. writeToPreferences runs before the definitions check, so the check sees the
        // definitions text already stored. If the check fails, the dialog stays open with its
        // fields intact, and every other parameter remains written.
        writeToPreferences();
        if( !owner.updatePipelineParameterDefinitions( this ))
        {
            // reactivate window for further update:
            return;
        }

        // update UI display to reflect changes:
        setVisible( false );
        // After disposal the pipeline UI refreshes its view mode and the state of its run-related
        // controls.
        dispose();
        owner.getPipelineUI().updateViewMode( false );
        owner.getPipelineUI().setUIStatesForRunning( owner.getPipelineUI().isRunning() );
    }//GEN-LAST:event_WindowClosing

    // Edit custom condition clicked.
    private void EditConditionActionPerformed( java.awt.event.ActionEvent evt )//GEN-FIRST:event_EditConditionActionPerformed
    {//GEN-HEADEREND:event_EditConditionActionPerformed
        // edit custom termination condition:
        ErrorDialogContentsCode.setText( owner.getParameterString( "FinalizationCode", "" ));
        // Reloads the stored code every time, so text left over from a cancelled edit is
        // discarded. Saved bounds are reused, and when there are none the dialog is packed. The
        // show() call blocks because the dialog is modal.
        java.awt.geom.Rectangle2D pos = owner.getParameterRectangle( "customterminationcode.bounds", null );
        if( pos != null )
        {
            CustomDialogCodeDialog.setBounds( Utility.ensureVisibleWindowPosition( pos.getBounds() ));
        }
        else
        {
            CustomDialogCodeDialog.pack();
        }
        CustomDialogCodeDialog.show();
    }//GEN-LAST:event_EditConditionActionPerformed

    // Finalization mode selection changed.
    private void ErrorHandlingActionPerformed( java.awt.event.ActionEvent evt )//GEN-FIRST:event_ErrorHandlingActionPerformed
    {//GEN-HEADEREND:event_ErrorHandlingActionPerformed
        // EditCondition is enabled only while index 4, the custom finalization entry, is selected.
        if( ErrorHandling.getSelectedIndex() == 4 )
        {
            EditCondition.setEnabled( true );
        }
        else
        {
            EditCondition.setEnabled( false );
        }
        
        // The mode is written on every selection, including the programmatic one from
        // readFromPreferences. writeToPreferences writes the same value again on close. Index 2
        // and any index outside the list both store "signal-error".
        switch( ErrorHandling.getSelectedIndex() )
        {
            case 0:
                owner.setParameter( "FinalizationMode", "continue" );
                break;
                
            case 1:
                owner.setParameter( "FinalizationMode", "signal-fatal" );
                break;

            case 3:
                owner.setParameter( "FinalizationMode", "signal-warning" );
                break;

            case 4:
                owner.setParameter( "FinalizationMode", "custom" );
                break;

            case 2:
            default:
                owner.setParameter( "FinalizationMode", "signal-error" );
                break;
        }
    }//GEN-LAST:event_ErrorHandlingActionPerformed

    // Insert custom UPL condition template clicked.
    private void InsertTemplateActionPerformed( java.awt.event.ActionEvent evt )//GEN-FIRST:event_InsertTemplateActionPerformed
    {//GEN-HEADEREND:event_InsertTemplateActionPerformed
        ErrorDialogContentsCode.setText( "#namespace module \"http://www.infinity-loop.de/namespace/upcast-realm/module\";\n" +
                                         "#namespace pipeline \"http://www.infinity-loop.de/namespace/upcast-realm/pipeline\";\n" +
                                         "\n" +
                                         "function finalize( $childFinalizationResult as Id ) as Id {\n" +
                                         "  variable $result as Id := $childFinalizationResult;\n" +
                                         "\n" +
                                         "  /* Perform any cleanup/log message forwarding here. */\n" +
                                         "\n" +
                                         "  return $result;\n" +
                                         "}\n" +
                                         "\n" +
                                         "\n" +
                                         "function message-text() as String {\n" +
                                         "  variable $result as String := \"\";\n" +
                                         "\n" +
                                         "  /* Return a non-empty message string to display an error dialog or write the error text to the log. */\n" +
                                         "\n" +
                                         "  return $result;\n" +
                                         "}" +
                                         ( ErrorDialogContentsCode.getText().trim().length() > 0 ?
                                           "\n\n/* ***** Previous code: *****\n" +
                                           ErrorDialogContentsCode.getText() +
                                           "\n*/\n" :
                                           "" ));
    }//GEN-LAST:event_InsertTemplateActionPerformed

    // Custom initialization clicked.
    private void EditInitializationActionPerformed( java.awt.event.ActionEvent evt )//GEN-FIRST:event_EditInitializationActionPerformed
    {//GEN-HEADEREND:event_EditInitializationActionPerformed
        // edit custom initialization:
        InitSourcecode.setText( owner.getParameterString( "InitializationCode", "" ));
        // Same pattern as EditConditionActionPerformed: reload InitializationCode, restore the
        // saved bounds or pack, then show modally.
        java.awt.geom.Rectangle2D pos = owner.getParameterRectangle( "custominitializationcode.bounds", null );
        if( pos != null )
        {
            InitConditionDialog.setBounds( Utility.ensureVisibleWindowPosition( pos.getBounds() ));
        }
        else
        {
            InitConditionDialog.pack();
        }
        InitConditionDialog.show();
    }//GEN-LAST:event_EditInitializationActionPerformed

    // Insert custom initialization template clicked.
    private void InsertInitTemplateActionPerformed( java.awt.event.ActionEvent evt )//GEN-FIRST:event_InsertInitTemplateActionPerformed
    {//GEN-HEADEREND:event_InsertInitTemplateActionPerformed
        // Inserts an initialize function that returns EXECUTE by default; its comment says
        // returning SKIP skips the module. Earlier non-blank code is kept in a trailing block
        // comment, as in InsertTemplateActionPerformed.
        InitSourcecode.setText( "#namespace module \"http://www.infinity-loop.de/namespace/upcast-realm/module\";\n" +
                                "#namespace pipeline \"http://www.infinity-loop.de/namespace/upcast-realm/pipeline\";\n" +
                                "\n" +
                                "function initialize() as Id {\n" +
                                "  variable $result as Id := EXECUTE;\n" +
                                "\n" +
                                "  /* Set parameter overrides.\n" +
                                "     Return SKIP when you do not want to execute this module. */\n" +
                                "\n" +
                                "  return $result;\n" +
                                "}\n" +
                                ( InitSourcecode.getText().trim().length() > 0 ?
                                  "\n\n/* ***** Previous code: *****\n" +
                                  InitSourcecode.getText() +
                                  "\n*/\n" :
                                  "" ));
    }//GEN-LAST:event_InsertInitTemplateActionPerformed

    // Initialization cancel clicked.
    private void InitCancelActionPerformed( java.awt.event.ActionEvent evt )//GEN-FIRST:event_InitCancelActionPerformed
    {//GEN-HEADEREND:event_InitCancelActionPerformed
        // Cancelling keeps the edited text out of the parameters but remembers the window bounds.
        owner.getPipeline().setParameter( "custominitializationcode.bounds", InitConditionDialog.getBounds() );
        InitConditionDialog.hide();
    }//GEN-LAST:event_InitCancelActionPerformed

    // Initialization OK clicked.
    private void InitOKActionPerformed( java.awt.event.ActionEvent evt )//GEN-FIRST:event_InitOKActionPerformed
    {//GEN-HEADEREND:event_InitOKActionPerformed
        // Stores the trimmed code right away, independent of how the settings dialog closes later.
        owner.setParameter( "InitializationCode", InitSourcecode.getText().trim() );
        owner.getPipeline().setParameter( "custominitializationcode.bounds", InitConditionDialog.getBounds() );
        InitConditionDialog.hide();
        
        // A bold button label signals that initialization code exists. readFromPreferences applies
        // the same rule when the dialog opens.
        if( InitSourcecode.getText().trim().length() > 0 )
        {
            EditInitialization.setFont( new Font( InitOK.getFont().getFontName(), Font.BOLD, InitOK.getFont().getSize()));
        }
        else
        {
            EditInitialization.setFont( new Font( InitOK.getFont().getFontName(), Font.PLAIN, InitOK.getFont().getSize()));
        }
    }//GEN-LAST:event_InitOKActionPerformed

    /**
     * Actual license update code.
     *
     * @param installedLicense the new license (can be null to indicate no license or unlicensed version)
     * @param importWizardInitiated whether this is initiated from the license import
     * @param relativize passed on to toPipelineRelativePath when the license location is set
     */
    private void updateLicenseInfo( UpcastLicense installedLicense, boolean importWizardInitiated, boolean relativize )
    {
        // With a license present, the location field is filled from the license's source URL only
        // when the field is empty or the import UI started the update. With no license, the field
        // is cleared only in the import case, so text the user typed that failed to parse stays
        // visible.
        if( installedLicense != null )
        {
            if( LicenseLocation.getText().trim().length() == 0 || importWizardInitiated )
            {
                LicenseLocation.setText( owner.toPipelineRelativePath( installedLicense.getSourceURL(), relativize, true ));
            } 
        }
        else if( importWizardInitiated )
        {
            LicenseLocation.setText( "" );
        }       

        // licensePanel is refreshed even when the license is null, so it always reflects the
        // current state.
        licensePanel.updateComponents( installedLicense );

        // pack() resizes the dialog to its preferred size on every license update, including the
        // update reached from readFromPreferences after the constructor has applied saved bounds.
        // The window location is kept.
        pack();
    }

    /**
     * refresh parameter window contents.
     */
    private void readFromPreferences()
    {
        // Reset parameter definitions:
        ParameterDefinitions.setText( owner.getParameterString( "ParameterDefinitions", "" ));

        // Reset pw:
        if( !owner.getParameterString( "EditLockPassword", "" ).equals(  "" ))
        {
            // Any stored hash shows as this placeholder, never as the hash itself.
            // writeToPreferences leaves the hash untouched while the field still holds exactly
            // this text.
            EditLockPassword.setText( kSamePassword );
        }
        else
        {
            EditLockPassword.setText( "" );
        }

        // Reset Java Export settings:
        JavaClassName.setText( owner.getParameterString( "ExportJavaClass", "UpcastConversion" ));
        JavaSourceRoot.setText( owner.getParameterString( "ExportJavaSourceRoot", "" ));

        // Default export values apply when the pipeline gives no other value: "UpcastConversion"
        // for the class name and "upcast.jar" for the jar location.
        UpcastJarPath.setText( owner.getParameterString( "ExportAntJarLocation", "upcast.jar" ));
        BasedirValue.setText( owner.getParameterString( "ExportAntBasedir", "${pipeline:base}" ));

        // A stored basedir that is blank is also replaced with the default, matching
        // BasedirValueFocusLost.
        if( BasedirValue.getText().trim().length() == 0 )
        {
            BasedirValue.setText( "${pipeline:base}" );
        }
        AntSourceSourcecode.setText( owner.getParameterString( "ExportAntSourceCode", "" ));

        // Reset UI settings:
        CatalogList.setText( owner.getParameterString( "Catalogs", "" ));
        FontConfiguration.setText( owner.getParameterString( "FontConfiguration", "" ));
        Encodings.setText( owner.getParameterString( "CustomEncodings", "" ));

        LicenseLocation.setText( owner.getParameterString( "LicenseFile", "" ));

        // All four inherit flags default to true, so a pipeline without these parameters starts
        // with every per-pipeline editor disabled.
        LicenseUseGlobalSettings.setSelected( owner.getParameterBoolean( "UseGlobalLicense", true ));
        CatalogUseGlobalSettings.setSelected( owner.getParameterBoolean( "UseGlobalCatalogs", true ));
        EncodingsUseGlobalSettings.setSelected( owner.getParameterBoolean( "UseGlobalEncodings", true ));
        FontUseGlobalSettings.setSelected( owner.getParameterBoolean( "UseGlobalFontConfig", true ));

        // Because the combo box is editable, setSelectedItem also shows a stored value that is not
        // in the list.
        LogFilterSpec.setSelectedItem( owner.getParameterString( "LogFilterSpec", LogEvent.getLevelName( -2 )));

        // Set condition method:
        String sCond = owner.getParameterString( "FinalizationMode", "signal-error" );
        // Matching ignores case, and each setSelectedIndex fires ErrorHandlingActionPerformed,
        // which writes back the lower-case form. For example, a stored "Signal-Warning" selects
        // index 3 and is rewritten as "signal-warning". An unknown value selects index 2 and
        // issues a warning.
        if( sCond.equalsIgnoreCase( "continue" ))
        {
            ErrorHandling.setSelectedIndex( 0 );
        }
        else if( sCond.equalsIgnoreCase( "signal-fatal" ))
        {
            ErrorHandling.setSelectedIndex( 1 );
        }
        else if( sCond.equalsIgnoreCase( "signal-error" ))
        {
            ErrorHandling.setSelectedIndex( 2 );
        }
        else if( sCond.equalsIgnoreCase( "signal-warning" ))
        {
            ErrorHandling.setSelectedIndex( 3 );
        }
        else if( sCond.equalsIgnoreCase( "custom" ))
        {
            ErrorHandling.setSelectedIndex( 4 );
        }
        else
        {
            ErrorHandling.setSelectedIndex( 2 );
            owner.issueWarning( "invalid parameter value for 'FinalizationMode': "+ sCond +
                                "; using '"+ "signal-error" +"' as fallback" );
        }

        // Reset initialization code:
        InitSourcecode.setText( owner.getParameterString( "InitializationCode", "" ));
        if( InitSourcecode.getText().trim().length() > 0 )
        {
            EditInitialization.setFont( new Font( InitOK.getFont().getFontName(), Font.BOLD, InitOK.getFont().getSize()));
        }
        else
        {
            EditInitialization.setFont( new Font( InitOK.getFont().getFontName(), Font.PLAIN, InitOK.getFont().getSize()));
        }

        // When no UID is stored, a new one is generated each time the dialog opens, and
        // writeToPreferences stores it on close. The warning label explains that changing the UID
        // breaks links from existing documents.
        PipelineUUID.setText( owner.getParameterString( "PipelineUUID", Utility.generateUUID()));

        // Reset build and version information:
        RequiredUpcastBuild.setText( owner.getParameterString( "RequiredBuildNumber", "" ));

        CompatibilityVersion.setText( owner.getParameterString( "ComponentVersion", "" ));
        PipelineBuild.setText( owner.getParameterString( "ComponentBuild", "" ));

        // Case-insensitive. Any value other than "sub-pipeline" or "parameter-set" selects
        // "always".
        String sRunnable = owner.getParameterString( "RunnableAs", "always" );
        if( sRunnable.equalsIgnoreCase( "sub-pipeline" ))
        {
            RunnableAs.setSelectedIndex( 2 );
        }
        else if( sRunnable.equalsIgnoreCase( "parameter-set" ))
        {
            RunnableAs.setSelectedIndex( 1 );
        }
        else
        {
            RunnableAs.setSelectedIndex( 0 );
        }

        // Reset documentation:
        Documentation.setText( owner.getParameterString( "ModuleDocumentation", "" ));

        // With the inherit box selected, adjustLicenseDisplay below calls updateLicenseInfo again
        // with the application license, so the panel ends up showing that license.
        updateLicenseInfo( owner.getSpecifiedPipelineLicense(), false, false );

        adjustCatalogDisplay();
        adjustEncodingsDisplay();
        adjustFontConfigDisplay();

        adjustLicenseDisplay();
    }

    /**
     * refresh parameters with contents.
     */
    private void writeToPreferences()
    {
        // Every field is written back in a fixed sequence, and updateConfiguration comes last,
        // once all parameters are set.
        owner.setParameter( "ParameterDefinitions", ParameterDefinitions.getText() );

        // Set edit lock password:
        if( !EditLockPassword.getText().equals( kSamePassword ))
        {
            // Only reached when the field no longer holds the placeholder. An empty field removes
            // the lock password. Any other text is hashed. Either change also calls
            // setUnlocked(false).
            if( EditLockPassword.getText().equals( "" ))
            {
                owner.setParameter( "EditLockPassword", "" );
                owner.setUnlocked( false );
            }
            else
            {
                try
                {
                    // The text is encoded with the platform default charset, hashed with MD5, and
                    // the 16-byte digest is stored as Base64 text, 24 characters with padding.
                    MessageDigest md = MessageDigest.getInstance( "MD5" );
                    md.update( EditLockPassword.getText().getBytes() );
                    owner.setParameter( "EditLockPassword", Base64.byteArrayToBase64( md.digest() ) );
                    owner.setUnlocked( false );
                }
                catch( Exception ignored )
                {
                    // If hashing fails, only an error is issued and the stored password value is
                    // left unchanged.
                    owner.issueError( "MD5 hashing not implemented - cannot update the edit-lock password, leaving as-is" );
                }
            }
        }

        // Set UI settings:
        owner.setParameter( "UseGlobalLicense", LicenseUseGlobalSettings.isSelected() );
        owner.setParameter( "UseGlobalCatalogs", CatalogUseGlobalSettings.isSelected() );
        owner.setParameter( "UseGlobalEncodings", EncodingsUseGlobalSettings.isSelected() );
        owner.setParameter( "UseGlobalFontConfig", FontUseGlobalSettings.isSelected() );

        // Index 1 stores "parameter-set", index 2 "sub-pipeline", and any other index "always",
        // the reverse of the mapping in readFromPreferences.
        switch( RunnableAs.getSelectedIndex() )
        {
            case 1:
            {
                owner.setParameter( "RunnableAs", "parameter-set" );
                break;
            }

            case 2:
            {
                owner.setParameter( "RunnableAs", "sub-pipeline" );
                break;
            }

            default:
            {
                owner.setParameter( "RunnableAs", "always" );
                break;
            }
        }

        // Set Java export settings:
        owner.setParameter( "ExportJavaClass", JavaClassName.getText() );
        owner.setParameter( "ExportJavaSourceRoot", JavaSourceRoot.getText() );

        // Set Ant build export settings:
        owner.setParameter( "ExportAntJarLocation", UpcastJarPath.getText() );
        // The basedir is stored as typed. It is not blank if BasedirValueFocusLost ran after the
        // user cleared it.
        owner.setParameter( "ExportAntBasedir", BasedirValue.getText() );
        owner.setParameter( "ExportAntSourceCode", AntSourceSourcecode.getText() );

        // set log message filter spec:
        owner.setParameter( "LogFilterSpec", LogFilterSpec.getEditor().getItem().toString() );

        // Set rest of UI settings:
        owner.setParameter( "Catalogs", CatalogList.getText() );
        owner.setParameter( "FontConfiguration", FontConfiguration.getText() );
        owner.setParameter( "CustomEncodings", Encodings.getText() );

        // The location text is stored as typed, unexpanded, whether or not it parsed as a license.
        owner.setParameter( "LicenseFile", LicenseLocation.getText() );

        // Repeats the index-to-mode mapping from ErrorHandlingActionPerformed, so the stored mode
        // matches the selection even without a selection event.
        switch( ErrorHandling.getSelectedIndex() )
        {
            case 0:
            {
                owner.setParameter( "FinalizationMode", "continue" );
                break;
            }

            case 1:
            {
                owner.setParameter( "FinalizationMode", "signal-fatal" );
                break;
            }

            case 3:
            {
                owner.setParameter( "FinalizationMode", "signal-warning" );
                break;
            }

            case 4:
            {
                owner.setParameter( "FinalizationMode", "custom" );
                break;
            }

            case 2:
            default:
            {
                owner.setParameter( "FinalizationMode", "signal-error" );
                break;
            }
        }

        // The UID is stored even when readFromPreferences has just generated it, which makes a
        // generated UID permanent once the dialog is closed.
        owner.setParameter( "PipelineUUID", PipelineUUID.getText() );
        owner.setParameter( "RequiredBuildNumber", RequiredUpcastBuild.getText() );

        // Set documentation:
        owner.setParameter( "ModuleDocumentation", Documentation.getText() );

        owner.setParameter( "ComponentVersion", CompatibilityVersion.getText() );
        owner.setParameter( "ComponentBuild", PipelineBuild.getText() );

        // Runs after all parameters above have been set.
        owner.updateConfiguration();
    }

    /**
     * Update license display in license panel.
     */
    private void adjustLicenseDisplay()
    {
        // The location field and import button are usable only when the pipeline does not inherit
        // its license. While inheriting, the panel shows the application's license instead of the
        // pipeline's own.
        LicenseLocation.setEnabled( !LicenseUseGlobalSettings.isSelected() );
        ImportLicense.setEnabled( !LicenseUseGlobalSettings.isSelected() );
        if( LicenseUseGlobalSettings.isSelected() )
        {
            updateLicenseInfo( owner.getAppObject().getApplicationLicense(), false, false );
        }
        else
        {
            updateLicenseInfo( owner.getSpecifiedPipelineLicense(), false, false );
        }
    }

    /**
     * Adjust enable status of encodings components depending on currently selected settings.
     */
    private void adjustEncodingsDisplay()
    {
        // All three encodings controls follow the inherit box, disabled while it is selected.
        Encodings.setEnabled( !EncodingsUseGlobalSettings.isSelected() );
        AddEncoding.setEnabled( !EncodingsUseGlobalSettings.isSelected() );
        AddEncodingFolder.setEnabled( !EncodingsUseGlobalSettings.isSelected() );
    }

    /**
     * Adjust enable status of font configuration components depending on currently selected settings.
     */
    private void adjustFontConfigDisplay()
    {
        // The font configuration text is read-only in effect while inheriting.
        FontConfiguration.setEnabled( !FontUseGlobalSettings.isSelected() );
    }

    /**
     * Adjust enable status of catalog use components depending on currently selected settings.
     */
    private void adjustCatalogDisplay()
    {
        // The catalog list and add button follow the inherit box, disabled while it is selected.
        CatalogList.setEnabled( !CatalogUseGlobalSettings.isSelected() );
        AddCatalog.setEnabled( !CatalogUseGlobalSettings.isSelected() );
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton AddAntSource;
    private javax.swing.JButton AddCatalog;
    private javax.swing.JButton AddEncoding;
    private javax.swing.JButton AddEncodingFolder;
    private javax.swing.JScrollPane AntSourceCodeScroller;
    private javax.swing.JTextArea AntSourceSourcecode;
    /**
     * Labelled Close and set as the root pane's default button.
     */
    private javax.swing.JButton Apply;
    private javax.swing.JTextField BasedirValue;
    private javax.swing.JPanel BottomPanel;
    private javax.swing.JLabel BuildIDLabel;
    private javax.swing.JPanel ButtonGroup;
    private javax.swing.JPanel ButtonGroup1;
    private javax.swing.JButton Cancel;
    private javax.swing.JLabel CatalogLabel;
    private javax.swing.JTextArea CatalogList;
    private javax.swing.JScrollPane CatalogScroller;
    private javax.swing.JPanel CatalogTab;
    private javax.swing.JCheckBox CatalogUseGlobalSettings;
    private javax.swing.JButton ChooseAntBasedir;
    private javax.swing.JButton ChooseJavaSourceRoot;
    private javax.swing.JScrollPane CodeScroller;
    private javax.swing.JTextField CompatibilityVersion;
    private javax.swing.JLabel CompatibilityVersionLabel;
    private javax.swing.JLabel ConditionLabel;
    /**
     * Holds the finalization code editor. OK stores FinalizationCode, and both OK and Cancel store
     * customterminationcode.bounds.
     */
    private javax.swing.JDialog CustomDialogCodeDialog;
    private javax.swing.JScrollPane DefinitionScroller;
    private javax.swing.JTextArea Documentation;
    private javax.swing.JScrollPane DocumentationScroller;
    /**
     * Public, like TabbedPane and WorkflowParametersTab.
     */
    public javax.swing.JPanel DocumentationTab;
    private javax.swing.JButton EditCondition;
    private javax.swing.JButton EditInitialization;
    private javax.swing.JLabel EditLockPWDLabel;
    /**
     * Holds either the placeholder, an empty string or a newly typed password. Only the last two
     * change the stored hash.
     */
    private javax.swing.JPasswordField EditLockPassword;
    private javax.swing.JPanel EditPanel;
    private javax.swing.JTextArea Encodings;
    private javax.swing.JPanel EncodingsButtonPanel;
    private javax.swing.JLabel EncodingsLabel;
    private javax.swing.JScrollPane EncodingsScroller;
    private javax.swing.JPanel EncodingsTab;
    private javax.swing.JCheckBox EncodingsUseGlobalSettings;
    /**
     * Holds the finalization UPL code shown in CustomDialogCodeDialog.
     */
    private javax.swing.JTextArea ErrorDialogContentsCode;
    /**
     * Selects FinalizationMode by index; see the item order set in initComponents.
     */
    private javax.swing.JComboBox ErrorHandling;
    private javax.swing.JPanel ExportTab;
    private javax.swing.JLabel FinalizationLabel;
    private javax.swing.JPanel FinalizationPanel;
    private javax.swing.JTextArea FontConfiguration;
    private javax.swing.JScrollPane FontConfigurationScroller;
    private javax.swing.JLabel FontLabel;
    private javax.swing.JPanel FontTab;
    private javax.swing.JCheckBox FontUseGlobalSettings;
    private javax.swing.JButton ImportLicense;
    private javax.swing.JLabel InfoText;
    private javax.swing.JLabel InfoTextEncodings;
    private javax.swing.JLabel InfoTextFont;
    private javax.swing.JLabel InfoTextFont1;
    private javax.swing.JButton InitCancel;
    private javax.swing.JScrollPane InitCodeScroller;
    /**
     * Holds the initialization code editor. Its bounds are stored as
     * custominitializationcode.bounds.
     */
    private javax.swing.JDialog InitConditionDialog;
    private javax.swing.JPanel InitEditPanel;
    private javax.swing.JLabel InitLabel;
    private javax.swing.JButton InitOK;
    /**
     * Holds the initialization UPL code, which InitOK stores as InitializationCode.
     */
    private javax.swing.JTextArea InitSourcecode;
    private javax.swing.JLabel InitializationLabel;
    private javax.swing.JButton InsertInitTemplate;
    private javax.swing.JButton InsertTemplate;
    private javax.swing.JTextField JavaClassName;
    private javax.swing.JTextField JavaSourceRoot;
    /**
     * Removed from LicensingTab by the constructor and replaced by licensePanel.
     */
    private javax.swing.JPanel LicenseInfoPanel;
    /**
     * Edited location of the pipeline license, possibly containing ${...} variables. It is stored
     * as LicenseFile.
     */
    private javax.swing.JTextField LicenseLocation;
    private javax.swing.JCheckBox LicenseUseGlobalSettings;
    private javax.swing.JPanel LicensingTab;
    /**
     * Editable; its editor text is what writeToPreferences stores as LogFilterSpec.
     */
    private javax.swing.JComboBox LogFilterSpec;
    private javax.swing.JLabel LoggingLabel;
    private javax.swing.JButton OK;
    private javax.swing.JLabel OptionsLabel;
    private javax.swing.JLabel OptionsLabel1;
    private javax.swing.JTextArea ParameterDefinitions;
    private javax.swing.JTextField PipelineBuild;
    private javax.swing.JLabel PipelineUIDLabel;
    /**
     * Stored as PipelineUUID when the dialog closes.
     */
    private javax.swing.JTextField PipelineUUID;
    private javax.swing.JPanel ReqBuildNumPanel;
    private javax.swing.JTextField RequiredUpcastBuild;
    private javax.swing.JLabel RequiredUpcastBuildLabel;
    private javax.swing.JButton ResetPersistentValues;
    /**
     * Selects RunnableAs by index: 0 always, 1 parameter-set, 2 sub-pipeline.
     */
    private javax.swing.JComboBox RunnableAs;
    private javax.swing.JLabel RunnableLabel;
    private javax.swing.JPanel Settings;
    /**
     * Public container of all seven tabs.
     */
    public javax.swing.JTabbedPane TabbedPane;
    private javax.swing.JTextField UpcastJarPath;
    private javax.swing.JPanel VersionPanel;
    /**
     * Public tab holding the parameter definitions editor and the reset button.
     */
    public javax.swing.JPanel WorkflowParametersTab;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel16;
    private javax.swing.JLabel jLabel17;
    private javax.swing.JLabel jLabel18;
    // End of variables declaration//GEN-END:variables

}
