/*
 * Presents the application's preferences as a tabbed Swing dialog. The constructor builds the
 * form, swaps the license placeholder for a LicenseDetailsPanel, and fills every control from the
 * owner's preferences through readFromPreferences. Edits stay in the controls until
 * writeToPreferences copies them back to the owner under the same keys. That happens whenever
 * WindowClosing runs, which both the title-bar close and the Close button reach; holding Alt on
 * the button also asks the owner to save user preferences. The Add and Insert buttons only edit
 * the multi-line text areas, while the license buttons delegate to the owner and then refresh the
 * license display.
 */
package de.lanrovia.upcast.gui;

import de.lanrovia.upcast.AppUI;
import de.lanrovia.upcast.menu.LicenseDetailsPanel;
import de.lanrovia.util.IntegerFactory;
import de.lanrovia.util.UpdateChecker;
import de.lanrovia.util.enc.UnicodeEncodingConverter;
import de.lanrovia.util.inout.DiskFile;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * Each preference key that readFromPreferences loads is written back under the same key by
 * writeToPreferences. Adding a setting therefore means creating its control in initComponents and
 * touching both of those methods.
 */
public class PreferencesUI extends javax.swing.JDialog
{
    /**
     * Source and sink of every setting, logger, license and file picker used here. It is assigned
     * in the constructor after initComponents, and every handler and both preference methods
     * dereference it without a check, so it must be non-null.
     */
    private AppUI owner;
    /**
     * Created during field initialisation, before the constructor body runs, so it already exists
     * when the constructor puts it in place of the designer's LicenseInfoPanel placeholder.
     */
    private LicenseDetailsPanel licensePanel = new LicenseDetailsPanel();
    
    /** Creates new form PreferencesUI */
    public PreferencesUI(AppUI owner, Frame parent, boolean modal)
    {
        super(parent, modal);
        // Must run first: every component field is null until initComponents creates it, and the
        // lines below use Apply, LicensingTab and LicenseInfoPanel.
        initComponents();

        // Assigning owner after initComponents is fine because initComponents only registers
        // listeners; nothing in it calls owner. The handlers that do can only fire once the dialog
        // is shown.
        this.owner = owner;
        
        // Pressing Enter anywhere in the dialog fires the Close button, which runs the same
        // closing path as the title bar, so Enter also stores the preferences.
        getRootPane().setDefaultButton(Apply);
        
        // These constraints copy the ones initComponents gives LicenseInfoPanel: column 0, row 1,
        // full width, filling both ways, weights 1 and insets 10/20/10/20. The replacement
        // therefore lands in exactly the placeholder's cell, between the location row and the
        // chooser button.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = c.REMAINDER;
        c.fill = c.BOTH;
        c.anchor = c.PAGE_START;
        c.weightx = 1d;
        c.weighty = 1d;
        c.insets = new Insets(10, 20, 10, 20);
        // The placeholder is removed before the new panel is added, so the two never share row 1.
        LicensingTab.remove(LicenseInfoPanel);
        LicensingTab.add(licensePanel, c);
        // Marks the tab's layout as stale; the actual resize happens in the pack() that
        // updateLicenseInfo performs during readFromPreferences.
        LicensingTab.invalidate();
        
        // Needs owner, so it must stay after the assignment above. It also ends in
        // updateLicenseInfo, which fills the license panel and packs the dialog to its final size.
        readFromPreferences();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()//GEN-BEGIN:initComponents
    {
        // Every component is instantiated before any is configured, because later blocks add
        // components to containers created further down this list.
        jPopupMenu1 = new javax.swing.JPopupMenu();
        jMenuItem1 = new javax.swing.JMenuItem();
        jMenuItem2 = new javax.swing.JMenuItem();
        TabbedPane = new javax.swing.JTabbedPane();
        GeneralTab = new javax.swing.JPanel();
        CreateNewOnLaunch = new javax.swing.JCheckBox();
        ReopenDocuments = new javax.swing.JCheckBox();
        LastOpenCountPanel = new javax.swing.JPanel();
        jLabel12 = new javax.swing.JLabel();
        RecentDocumentsCount = new javax.swing.JTextField();
        jLabel13 = new javax.swing.JLabel();
        CheckForUpdatesPanel = new javax.swing.JPanel();
        CheckOnLaunch = new javax.swing.JCheckBox();
        CheckNow = new javax.swing.JButton();
        ShowTemplateAssistant = new javax.swing.JCheckBox();
        EditModeSwitchPanel = new javax.swing.JPanel();
        ViewSwitchLabel = new javax.swing.JLabel();
        ViewSwitchBehavior = new javax.swing.JComboBox();
        LoggingSettingsPanel = new javax.swing.JPanel();
        LogFilterLabel = new javax.swing.JLabel();
        LogFilterSpec = new javax.swing.JComboBox();
        LogSizeLimitLabel = new javax.swing.JLabel();
        LogSizePanel = new javax.swing.JPanel();
        LogFileSizeLimit = new javax.swing.JTextField();
        kbLabel = new javax.swing.JLabel();
        InfoTextLogSize = new javax.swing.JLabel();
        TemplatePathsPane = new javax.swing.JPanel();
        TemplatePathScroller = new javax.swing.JScrollPane();
        TemplatePathList = new javax.swing.JTextArea();
        WFTemplatePathLabel = new javax.swing.JLabel();
        AddTemplatePath = new javax.swing.JButton();
        CatalogTab = new javax.swing.JPanel();
        CatalogScroller = new javax.swing.JScrollPane();
        CatalogList = new javax.swing.JTextArea();
        CatalogLabel = new javax.swing.JLabel();
        AddCatalog = new javax.swing.JButton();
        InfoLabel = new javax.swing.JLabel();
        InsertCatalogDefaults = new javax.swing.JButton();
        FontTab = new javax.swing.JPanel();
        FontLabel = new javax.swing.JLabel();
        InfoTextFont = new javax.swing.JLabel();
        FontConfigurationScroller = new javax.swing.JScrollPane();
        FontConfiguration = new javax.swing.JTextArea();
        EncodingsTab = new javax.swing.JPanel();
        EncodingsLabel = new javax.swing.JLabel();
        InfoTextEncodings = new javax.swing.JLabel();
        EncodingsScroller = new javax.swing.JScrollPane();
        Encodings = new javax.swing.JTextArea();
        EncodingsButtonPanel = new javax.swing.JPanel();
        AddEncodingFolder = new javax.swing.JButton();
        AddEncoding = new javax.swing.JButton();
        InsertEncodingDefaults = new javax.swing.JButton();
        LicensingTab = new javax.swing.JPanel();
        LicenseInfoPanel = new javax.swing.JPanel();
        LLicenseLocation = new javax.swing.JLabel();
        LicenseLocation = new javax.swing.JTextField();
        ImportLicense = new javax.swing.JButton();
        OpenLicenseChooser = new javax.swing.JButton();
        EditorTab = new javax.swing.JPanel();
        AutoInsertClosingBracket = new javax.swing.JCheckBox();
        AutoHighlightMatchingBracket = new javax.swing.JCheckBox();
        jLabel2 = new javax.swing.JLabel();
        AutoIndent = new javax.swing.JCheckBox();
        EnableHyperlinks = new javax.swing.JCheckBox();
        MarkOccurrences = new javax.swing.JCheckBox();
        ShowInvisibles = new javax.swing.JCheckBox();
        jLabel3 = new javax.swing.JLabel();
        InsertTabsAsSpaces = new javax.swing.JCheckBox();
        TabSizePanel = new javax.swing.JPanel();
        jLabel4 = new javax.swing.JLabel();
        TabSize = new javax.swing.JTextField();
        jLabel5 = new javax.swing.JLabel();
        SpacerPanel = new javax.swing.JPanel();
        jLabel6 = new javax.swing.JLabel();
        Apply = new javax.swing.JButton();

        jPopupMenu1.setComponentPopupMenu(jPopupMenu1);
        jMenuItem1.setText("OFF");
        jPopupMenu1.add(jMenuItem1);

        jMenuItem2.setText("FATAL");
        jPopupMenu1.add(jMenuItem2);

        // The dialog never closes itself. A close request only reaches the listener below, and
        // WindowClosing then stores the preferences, hides the dialog and disposes it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("upCast RT Preferences");
        addWindowListener(new java.awt.event.WindowAdapter()
            {
                public void windowClosing(java.awt.event.WindowEvent evt)
                {
                    // Routing the title-bar close through WindowClosing means closing the window
                    // keeps the user's edits instead of discarding them.
                    WindowClosing(evt);
                }
            });
        // The content pane has two rows: row 0 holds the tabbed pane, which takes all extra space,
        // and row 1 holds the right-aligned Close button.
        getContentPane().setLayout(new java.awt.GridBagLayout());

        // Each tab panel is non-opaque so it paints no background of its own and the tabbed pane's
        // background shows through.
        GeneralTab.setOpaque(false);
        GeneralTab.setLayout(new java.awt.GridBagLayout());

        CreateNewOnLaunch.setText("Create new document on launch when no others are open");
        CreateNewOnLaunch.setContentAreaFilled(false);
        CreateNewOnLaunch.setMargin(new java.awt.Insets(0, 0, 0, 0));
        // GeneralTab stacks its content in column 0, rows 0 to 7: new-document checkbox, reopen
        // checkbox, recent-documents count, update check, assistant checkbox, view-switch choice,
        // logging settings, and the template-path pane.
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new java.awt.Insets(0, 8, 0, 0);
        GeneralTab.add(CreateNewOnLaunch, gridBagConstraints1);

        ReopenDocuments.setText("Re-open documents that were open when last quitting");
        ReopenDocuments.setContentAreaFilled(false);
        ReopenDocuments.setMargin(new java.awt.Insets(0, 0, 0, 0));
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new java.awt.Insets(0, 8, 0, 0);
        GeneralTab.add(ReopenDocuments, gridBagConstraints1);

        LastOpenCountPanel.setOpaque(false);
        LastOpenCountPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEADING, 2, 0));

        jLabel12.setText("Remember the most recent");
        LastOpenCountPanel.add(jLabel12);

        // This designer value is never seen: readFromPreferences overwrites it during
        // construction, using "10" when no preference exists.
        RecentDocumentsCount.setText("20");
        RecentDocumentsCount.setMinimumSize(new java.awt.Dimension(60, 22));
        RecentDocumentsCount.setPreferredSize(new java.awt.Dimension(60, 22));
        LastOpenCountPanel.add(RecentDocumentsCount);

        jLabel13.setText("pipeline documents.");
        LastOpenCountPanel.add(jLabel13);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        // A left inset of 60 indents the recent-count row under the reopen checkbox. This row has
        // no REMAINDER width, unlike its neighbours.
        gridBagConstraints1.insets = new java.awt.Insets(0, 60, 8, 0);
        GeneralTab.add(LastOpenCountPanel, gridBagConstraints1);

        CheckForUpdatesPanel.setOpaque(false);
        CheckForUpdatesPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));

        CheckOnLaunch.setText("Check for updates on launch");
        CheckOnLaunch.setContentAreaFilled(false);
        CheckOnLaunch.setMargin(new java.awt.Insets(0, 0, 0, 0));
        CheckForUpdatesPanel.add(CheckOnLaunch);

        CheckNow.setText("Check for updates now…");
        // The button runs an update check at once through CheckNowActionPerformed; the
        // CheckOnLaunch checkbox beside it is only a stored preference.
        CheckNow.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent evt)
                {
                    CheckNowActionPerformed(evt);
                }
            });
        CheckForUpdatesPanel.add(CheckNow);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new java.awt.Insets(0, 8, 0, 0);
        GeneralTab.add(CheckForUpdatesPanel, gridBagConstraints1);

        ShowTemplateAssistant.setText("Show template assistant on launch");
        ShowTemplateAssistant.setContentAreaFilled(false);
        ShowTemplateAssistant.setMargin(new java.awt.Insets(0, 0, 0, 0));
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 4;
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new java.awt.Insets(0, 8, 0, 0);
        GeneralTab.add(ShowTemplateAssistant, gridBagConstraints1);

        EditModeSwitchPanel.setOpaque(false);
        EditModeSwitchPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEADING, 0, 0));

        ViewSwitchLabel.setText("When switching between Simple View and Edit View:");
        EditModeSwitchPanel.add(ViewSwitchLabel);

        // The order of these three entries is part of the preference format. Indexes 0, 1 and 2
        // map to the stored tokens "keep", "restore-size" and "restore-all" in both
        // readFromPreferences and writeToPreferences.
        ViewSwitchBehavior.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "keep current window size and position", "remember and restore window size", "remember and restore all, window size and position" }));
        ViewSwitchBehavior.setToolTipText("set whether you want to remember and recall window size, window position or both for each of the pipeline window display modes, Simple View and Edit View");
        EditModeSwitchPanel.add(ViewSwitchBehavior);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 5;
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new java.awt.Insets(0, 14, 0, 0);
        GeneralTab.add(EditModeSwitchPanel, gridBagConstraints1);

        LoggingSettingsPanel.setOpaque(false);
        LoggingSettingsPanel.setLayout(new java.awt.GridBagLayout());

        LogFilterLabel.setText("Log filter:");
        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints2.insets = new java.awt.Insets(0, 8, 0, 8);
        LoggingSettingsPanel.add(LogFilterLabel, gridBagConstraints2);

        // Editable so the user can type a free filter specification instead of one of the preset
        // levels. writeToPreferences reads the editor's text rather than the selected item, so
        // typed text is what gets applied.
        LogFilterSpec.setEditable(true);
        LogFilterSpec.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "OFF", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "VERBOSE", "DETAIL", "TRACE" }));
        // Index 4 is "INFO" in the model above. This initial choice is replaced in
        // readFromPreferences by the text of the logger's current filter.
        LogFilterSpec.setSelectedIndex(4);
        LogFilterSpec.setToolTipText("<html><p>SYNTAX: whitespace- or comma-separated tokens executed in the specified sequence.</p> <p></p> <p><code>+off, +fatal, +error, +warn, +info, +debug, +verbose, +detail, +all</code> : enable the respective message type</p> <p><code>-off, -fatal, -error, -warn, -info, -debug, -verbose, -detail, -all</code> : disable the respective message type</p> <p><code>+msgconstantname</code> : enable that message</p> <p><code>-msgconstantname</code> : disable that message</p> <p></p> <p>When empty, default settings (<code>INFO</code> and higher) apply. When the filter specification string starts with an exclamation mark, it overrides an externally (via Java system property <code>de.lanrovia.logfilterspec</code> supplied configuration.</p> </html> ");
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints2.weightx = 1.0;
        LoggingSettingsPanel.add(LogFilterSpec, gridBagConstraints2);

        LogSizeLimitLabel.setText("Log file size limit:");
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints2.insets = new java.awt.Insets(0, 8, 0, 8);
        LoggingSettingsPanel.add(LogSizeLimitLabel, gridBagConstraints2);

        LogSizePanel.setOpaque(false);
        LogSizePanel.setLayout(new java.awt.GridBagLayout());

        // The field is in kilobytes, while the stored LogfileSizeLimit preference is in bytes. The
        // designer text "8192" is overwritten from the preference during construction.
        LogFileSizeLimit.setText("8192");
        LogFileSizeLimit.setMinimumSize(new java.awt.Dimension(60, 22));
        LogFileSizeLimit.setPreferredSize(new java.awt.Dimension(60, 22));
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.LINE_START;
        LogSizePanel.add(LogFileSizeLimit, gridBagConstraints2);

        kbLabel.setText("kb");
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.LINE_START;
        LogSizePanel.add(kbLabel, gridBagConstraints2);

        InfoTextLogSize.setFont(new java.awt.Font("Lucida Grande", 0, 10));
        InfoTextLogSize.setText("(re-launch upCast RT for the new value to take effect)");
        InfoTextLogSize.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 2;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(2, 12, 0, 8);
        LogSizePanel.add(InfoTextLogSize, gridBagConstraints2);

        // The size field, its "kb" unit and the restart hint sit together in LogSizePanel, which
        // occupies column 1 of row 1 beside the size label.
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.LINE_START;
        LoggingSettingsPanel.add(LogSizePanel, gridBagConstraints2);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 6;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(10, 6, 10, 0);
        // FIRST_LINE_START with horizontal fill lets the logging block stretch across the tab
        // while staying top-left.
        GeneralTab.add(LoggingSettingsPanel, gridBagConstraints1);

        TemplatePathsPane.setOpaque(false);
        TemplatePathsPane.setLayout(new java.awt.GridBagLayout());

        // Rows and columns only set the preferred size; the scroll pane provides scrolling when
        // the list grows.
        TemplatePathList.setColumns(20);
        TemplatePathList.setRows(5);
        TemplatePathScroller.setViewportView(TemplatePathList);

        // The template list spans four columns of row 1 and carries both weights, so it takes the
        // pane's spare width and height.
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridwidth = 4;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.PAGE_START;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(10, 20, 10, 20);
        TemplatePathsPane.add(TemplatePathScroller, gridBagConstraints1);

        WFTemplatePathLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13));
        WFTemplatePathLabel.setText("Pipeline Template Paths");
        // Default constraints leave both grid coordinates RELATIVE, so GridBagLayout places this
        // heading itself instead of in a fixed row like the other children.
        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        TemplatePathsPane.add(WFTemplatePathLabel, gridBagConstraints3);

        AddTemplatePath.setText("Add Path…");
        AddTemplatePath.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent evt)
                {
                    AddTemplatePathActionPerformed(evt);
                }
            });
        // Column 3 of row 2, anchored east, puts the Add button under the right edge of the
        // four-column list.
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 3;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 0, 10, 20);
        TemplatePathsPane.add(AddTemplatePath, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 7;
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        // Weight 1 in both directions makes the template-path pane absorb the tab's leftover
        // space, keeping the rows above at their preferred heights.
        gridBagConstraints1.insets = new java.awt.Insets(20, 14, 0, 0);
        GeneralTab.add(TemplatePathsPane, gridBagConstraints1);

        TabbedPane.addTab("Application Settings", GeneralTab);

        // The Catalogs tab uses a small grid: the heading and info label on row 0, the catalog
        // list across four columns on row 1, then the defaults button at the left and the Add
        // button at the right of row 2.
        CatalogTab.setOpaque(false);
        CatalogTab.setLayout(new java.awt.GridBagLayout());

        CatalogList.setColumns(20);
        CatalogList.setRows(5);
        CatalogScroller.setViewportView(CatalogList);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridwidth = 4;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.PAGE_START;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(10, 20, 10, 20);
        CatalogTab.add(CatalogScroller, gridBagConstraints1);

        CatalogLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13));
        CatalogLabel.setText("Catalog files");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new java.awt.Insets(10, 20, 0, 20);
        CatalogTab.add(CatalogLabel, gridBagConstraints1);

        AddCatalog.setText("Add Catalog…");
        AddCatalog.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent evt)
                {
                    AddCatalogActionPerformed(evt);
                }
            });
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 3;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 0, 10, 20);
        CatalogTab.add(AddCatalog, gridBagConstraints1);

        InfoLabel.setFont(new java.awt.Font("Lucida Grande", 0, 10));
        // Blank but non-empty text gives the label a line of height, so row 0 keeps its size.
        // Nothing in this class sets the label's text later.
        InfoLabel.setText("   ");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridwidth = 3;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(10, 20, 0, 20);
        CatalogTab.add(InfoLabel, gridBagConstraints1);

        InsertCatalogDefaults.setText("Insert upCast defaults");
        InsertCatalogDefaults.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent evt)
                {
                    InsertCatalogDefaultsActionPerformed(evt);
                }
            });
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.insets = new java.awt.Insets(0, 20, 10, 0);
        CatalogTab.add(InsertCatalogDefaults, gridBagConstraints1);

        TabbedPane.addTab("Catalogs", CatalogTab);

        // The font tab uses rows 1 and 2 only: the heading and hint on row 1, and the free-text
        // configuration area spanning both columns on row 2.
        FontTab.setOpaque(false);
        FontTab.setLayout(new java.awt.GridBagLayout());

        FontLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13));
        FontLabel.setText("Font configuration");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new java.awt.Insets(10, 20, 0, 20);
        FontTab.add(FontLabel, gridBagConstraints1);

        InfoTextFont.setFont(new java.awt.Font("Lucida Grande", 0, 10));
        InfoTextFont.setText("(use to override or append to the default font configuration, see manual for syntax and semantics)");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(10, 20, 0, 20);
        FontTab.add(InfoTextFont, gridBagConstraints1);

        FontConfiguration.setColumns(20);
        FontConfiguration.setRows(5);
        FontConfigurationScroller.setViewportView(FontConfiguration);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(10, 20, 10, 20);
        FontTab.add(FontConfigurationScroller, gridBagConstraints1);

        TabbedPane.addTab("Font Configuration", FontTab);

        // The encodings tab uses rows 1 to 3: the heading and hint, then the list across three
        // columns, then the defaults button on the left and the two Add buttons right-aligned in
        // column 2.
        EncodingsTab.setOpaque(false);
        EncodingsTab.setLayout(new java.awt.GridBagLayout());

        EncodingsLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13));
        EncodingsLabel.setText("Custom Encodings");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new java.awt.Insets(10, 20, 0, 20);
        EncodingsTab.add(EncodingsLabel, gridBagConstraints1);

        InfoTextEncodings.setFont(new java.awt.Font("Lucida Grande", 0, 10));
        InfoTextEncodings.setText("(One custom encoding file reference per line. Use absolute file references in URL format.)");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(10, 20, 0, 20);
        EncodingsTab.add(InfoTextEncodings, gridBagConstraints1);

        Encodings.setColumns(20);
        Encodings.setRows(5);
        EncodingsScroller.setViewportView(Encodings);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.gridwidth = 3;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(10, 20, 10, 20);
        EncodingsTab.add(EncodingsScroller, gridBagConstraints1);

        EncodingsButtonPanel.setOpaque(false);
        // A right-aligned flow keeps the folder and file buttons together at the right edge
        // regardless of the tab's width.
        EncodingsButtonPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 5, 0));

        AddEncodingFolder.setText("Add Encodings Folder…");
        AddEncodingFolder.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent evt)
                {
                    AddEncodingFolderActionPerformed(evt);
                }
            });
        EncodingsButtonPanel.add(AddEncodingFolder);

        AddEncoding.setText("Add Encoding…");
        AddEncoding.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent evt)
                {
                    AddEncodingActionPerformed(evt);
                }
            });
        EncodingsButtonPanel.add(AddEncoding);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(0, 0, 0, 20);
        EncodingsTab.add(EncodingsButtonPanel, gridBagConstraints1);

        InsertEncodingDefaults.setText("Insert upCast defaults");
        InsertEncodingDefaults.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent evt)
                {
                    InsertEncodingDefaultsActionPerformed(evt);
                }
            });
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.insets = new java.awt.Insets(0, 20, 10, 0);
        EncodingsTab.add(InsertEncodingDefaults, gridBagConstraints1);

        TabbedPane.addTab("Encodings", EncodingsTab);

        // The license tab has three rows: the location label, field and import button on row 0,
        // the details panel on row 1, and the chooser button centred across row 2.
        LicensingTab.setAlignmentX(0.0F);
        LicensingTab.setAlignmentY(0.0F);
        LicensingTab.setOpaque(false);
        LicensingTab.setLayout(new java.awt.GridBagLayout());

        LicenseInfoPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Active License Details"));
        LicenseInfoPanel.setAlignmentX(0.0F);
        LicenseInfoPanel.setAlignmentY(0.0F);
        LicenseInfoPanel.setOpaque(false);
        LicenseInfoPanel.setLayout(new java.awt.GridBagLayout());

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.PAGE_START;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(10, 20, 10, 20);
        // This panel is only a placeholder: the constructor removes it and puts licensePanel into
        // the same cell.
        LicensingTab.add(LicenseInfoPanel, gridBagConstraints1);

        LLicenseLocation.setText("License location:");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new java.awt.Insets(10, 20, 0, 12);
        LicensingTab.add(LLicenseLocation, gridBagConstraints1);

        // Read-only because the location only changes through the import and chooser actions,
        // which refresh it via updateLicenseInfo.
        LicenseLocation.setEditable(false);
        // Replaced during construction by updateLicenseInfo with the license URL or the no-license
        // message.
        LicenseLocation.setText("jTextField1");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.ipadx = 4;
        gridBagConstraints1.ipady = 4;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(8, 0, 0, 20);
        LicensingTab.add(LicenseLocation, gridBagConstraints1);

        ImportLicense.setText("Import new License…");
        ImportLicense.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent evt)
                {
                    ImportLicenseActionPerformed(evt);
                }
            });
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.insets = new java.awt.Insets(8, 0, 0, 20);
        LicensingTab.add(ImportLicense, gridBagConstraints1);

        OpenLicenseChooser.setText("Pick from available Licenses…");
        OpenLicenseChooser.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent evt)
                {
                    OpenLicenseChooserActionPerformed(evt);
                }
            });
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.insets = new java.awt.Insets(0, 0, 20, 0);
        LicensingTab.add(OpenLicenseChooser, gridBagConstraints1);

        TabbedPane.addTab("License", LicensingTab);

        // The Editor tab puts section labels in column 0 ("Options:" on row 0, "Tabulators:" on
        // row 7) and the controls in column 1. A weighted spacer on row 10 pushes everything to
        // the top left.
        EditorTab.setOpaque(false);
        EditorTab.setLayout(new java.awt.GridBagLayout());

        AutoInsertClosingBracket.setText("Auto-insert closing bracket");
        AutoInsertClosingBracket.setContentAreaFilled(false);
        AutoInsertClosingBracket.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        EditorTab.add(AutoInsertClosingBracket, gridBagConstraints1);

        AutoHighlightMatchingBracket.setText("Highlight matching bracket");
        AutoHighlightMatchingBracket.setContentAreaFilled(false);
        AutoHighlightMatchingBracket.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        EditorTab.add(AutoHighlightMatchingBracket, gridBagConstraints1);

        jLabel2.setText("Options:");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        EditorTab.add(jLabel2, gridBagConstraints1);

        AutoIndent.setText("Auto-indent");
        AutoIndent.setContentAreaFilled(false);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        EditorTab.add(AutoIndent, gridBagConstraints1);

        EnableHyperlinks.setText("Enable hyperlinks");
        EnableHyperlinks.setToolTipText("opening hyperlinks is not yet supported");
        EnableHyperlinks.setContentAreaFilled(false);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 4;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        EditorTab.add(EnableHyperlinks, gridBagConstraints1);

        MarkOccurrences.setText("Mark occurrences");
        MarkOccurrences.setContentAreaFilled(false);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 5;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        EditorTab.add(MarkOccurrences, gridBagConstraints1);

        ShowInvisibles.setText("Show invisibles");
        ShowInvisibles.setToolTipText("showing invisible characters is not implemented yet - SORRY!");
        ShowInvisibles.setContentAreaFilled(false);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 6;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        EditorTab.add(ShowInvisibles, gridBagConstraints1);

        jLabel3.setText("Tabulators:");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 7;
        // The 40-pixel top inset on both the label and the checkbox of row 7 separates the
        // tabulator section from the option checkboxes.
        gridBagConstraints1.insets = new java.awt.Insets(40, 20, 0, 0);
        EditorTab.add(jLabel3, gridBagConstraints1);

        InsertTabsAsSpaces.setText("Insert tabs as spaces");
        InsertTabsAsSpaces.setContentAreaFilled(false);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 7;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new java.awt.Insets(40, 0, 0, 0);
        EditorTab.add(InsertTabsAsSpaces, gridBagConstraints1);

        TabSizePanel.setOpaque(false);
        // A one-row, three-cell GridLayout gives the label, the field and "spaces" equal widths
        // with a 3-pixel gap.
        TabSizePanel.setLayout(new java.awt.GridLayout(1, 3, 3, 0));

        jLabel4.setText("Tab size:");
        TabSizePanel.add(jLabel4);

        TabSize.setColumns(3);
        // Overwritten by readFromPreferences with the stored tab width, 4 by default.
        TabSize.setText("jTextField1");
        TabSizePanel.add(TabSize);

        jLabel5.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jLabel5.setText("spaces");
        TabSizePanel.add(jLabel5);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 8;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new java.awt.Insets(0, 4, 0, 0);
        EditorTab.add(TabSizePanel, gridBagConstraints1);

        SpacerPanel.setOpaque(false);
        
        // The spacer is 10 by 10 preferred with minimum 0 and unbounded maximum, so GridBagLayout
        // can shrink or grow it freely.
        javax.swing.GroupLayout SpacerPanelLayout = new javax.swing.GroupLayout(SpacerPanel);
        SpacerPanel.setLayout(SpacerPanelLayout);
        SpacerPanelLayout.setHorizontalGroup(
            SpacerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 10, Short.MAX_VALUE)
        );
        SpacerPanelLayout.setVerticalGroup(
            SpacerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 10, Short.MAX_VALUE)
        );
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 10;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        // Weights of 1 in both directions on the last row and column make this empty panel take
        // all leftover space, so the editor controls stay packed at the top left.
        EditorTab.add(SpacerPanel, gridBagConstraints1);

        jLabel6.setText("Any changes on this page require a restart of the application to take effect.");
        jLabel6.setEnabled(false);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 9;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new java.awt.Insets(20, 0, 0, 0);
        EditorTab.add(jLabel6, gridBagConstraints1);

        TabbedPane.addTab("Editor", EditorTab);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        // The tabbed pane fills row 0 with both weights, so resizing the dialog resizes the tabs
        // and leaves the button row at its natural height.
        getContentPane().add(TabbedPane, gridBagConstraints1);

        // Although named Apply, the button reads "Close"; every click closes the dialog, and
        // ApplyActionPerformed decides whether it also saves.
        Apply.setText("Close");
        Apply.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent evt)
                {
                    ApplyActionPerformed(evt);
                }
            });
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(0, 0, 20, 20);
        getContentPane().add(Apply, gridBagConstraints1);

        // Sizes the dialog to its preferred layout. updateLicenseInfo packs again once the license
        // panel has content.
        pack();
    }//GEN-END:initComponents

    /**
     * Asks for a folder with DiskFile.PickFolder, passing the dialog title, the string
     * "pipelinetemplates", no filters and the owner's preferences. A non-null result is appended
     * to the template list as a URL on its own line; a null result, presumably a cancelled picker,
     * changes nothing.
     */
    private void AddTemplatePathActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_AddTemplatePathActionPerformed
    {//GEN-HEADEREND:event_AddTemplatePathActionPerformed
        Vector<Object> files = new Vector<Object>();
        
        DiskFile catalog = DiskFile.PickFolder(
                new JFrame(),
                "Select pipeline templates folder",
                "pipelinetemplates",
                null,
                owner.getPreferences()
        );
        
        if (catalog!=null)
        {
            // Since trim already strips trailing line breaks, the net effect is: trailing
            // whitespace is dropped, and non-empty text gets exactly one "\n" before the new
            // entry. For example, "a\n\n" plus the URL u becomes "a\nu", and an empty area becomes
            // just "u". Leading whitespace is dropped too.
            String list = TemplatePathList.getText().trim();
            if (!list.endsWith("\n") && !list.endsWith("\r\n") && !list.endsWith("\r"))
            {
                if (list.trim().length() != 0)
                {
                    list = list + "\n";
                }
            }
            list = list + catalog.toURLString();
            // Replaces the whole text, so any unsaved edits in the area are kept, because they
            // were part of what was read above.
            TemplatePathList.setText(list);
        }
    }//GEN-LAST:event_AddTemplatePathActionPerformed

    /**
     * Prepends the bundled-defaults block, the same text readFromPreferences uses when
     * CustomEncodings is unset, in front of whatever is already there. Pressing the button twice
     * inserts the block twice.
     */
    private void InsertEncodingDefaultsActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_InsertEncodingDefaultsActionPerformed
    {//GEN-HEADEREND:event_InsertEncodingDefaultsActionPerformed
        Encodings.setText("// upCast's bundled default encoding files:\n${application:BundledResources}/encodings/\n\n// add your own custom *.encoding files or search folders below here:\n" + Encodings.getText());
    }//GEN-LAST:event_InsertEncodingDefaultsActionPerformed

    /**
     * Same as the encodings variant, but for the catalog list: it prepends the root-catalog
     * default block that readFromPreferences uses when Catalogs is unset, and repeated presses
     * duplicate it.
     */
    private void InsertCatalogDefaultsActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_InsertCatalogDefaultsActionPerformed
    {//GEN-HEADEREND:event_InsertCatalogDefaultsActionPerformed
        CatalogList.setText("// upCast's bundled default catalog file:\n${application:BundledResources}/root-catalog\n\n// add your own catalogs below here:\n" + CatalogList.getText());
    }//GEN-LAST:event_InsertCatalogDefaultsActionPerformed

    /**
     * Picks a folder of encoding files and appends its URL as a new line of the encodings list,
     * using the same trim-and-newline joining as the other Add handlers. It passes the same
     * "customencodings" string as AddEncodingActionPerformed.
     */
    private void AddEncodingFolderActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_AddEncodingFolderActionPerformed
    {//GEN-HEADEREND:event_AddEncodingFolderActionPerformed
        Vector<Object> files = new Vector<Object>();
        
        DiskFile catalog = DiskFile.PickFolder(
                new JFrame(),
                "Select folder with custom encoding (*.encoding) files",
                "customencodings",
                null,
                owner.getPreferences()
        );
        
        if (catalog!=null)
        {
            String list = Encodings.getText().trim();
            if (!list.endsWith("\n") && !list.endsWith("\r\n") && !list.endsWith("\r"))
            {
                if (list.trim().length() != 0)
                {
                    list = list + "\n";
                }
            }
            list = list + catalog.toURLString();
            Encodings.setText(list);
        }
    }//GEN-LAST:event_AddEncodingFolderActionPerformed

    /**
     * Like the folder variant, but picks a single file through DiskFile.PickFileOpen, with a
     * one-entry filter list holding UnicodeEncodingConverter's EncodingFileFilter.
     */
    private void AddEncodingActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_AddEncodingActionPerformed
    {//GEN-HEADEREND:event_AddEncodingActionPerformed
        Vector<Object> files = new Vector<Object>();
        files.add(new UnicodeEncodingConverter.EncodingFileFilter());
        
        DiskFile catalog = DiskFile.PickFileOpen(
                new JFrame(),
                "Select custom encoding (*.encoding)",
                "customencodings",
                files,
                owner.getPreferences()
        );
        
        if (catalog!=null)
        {
            String list = Encodings.getText().trim();
            if (!list.endsWith("\n") && !list.endsWith("\r\n") && !list.endsWith("\r"))
            {
                if (list.trim().length() != 0)
                {
                    list = list + "\n";
                }
            }
            list = list + catalog.toURLString();
            Encodings.setText(list);
        }
    }//GEN-LAST:event_AddEncodingActionPerformed

    /**
     * The Alt test uses the ActionEvent's modifier bits, so only a click or activation with Alt
     * held takes the branch. That branch writes the controls to the owner and then calls
     * saveUserPreferences. Every activation, with or without Alt, ends in WindowClosing.
     */
    private void ApplyActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_ApplyActionPerformed
    {//GEN-HEADEREND:event_ApplyActionPerformed
        if ((evt.getModifiers() & java.awt.event.KeyEvent.ALT_MASK) == java.awt.event.KeyEvent.ALT_MASK)
        {
            // The write comes before saveUserPreferences, so the save sees the current control
            // values.
            writeToPreferences();
            owner.saveUserPreferences();
        }
        // null is enough because WindowClosing never reads its event argument.
        WindowClosing(null);
    }//GEN-LAST:event_ApplyActionPerformed

    /**
    * Stores the preferences and closes the dialog
    */
    private void WindowClosing(java.awt.event.WindowEvent evt)//GEN-FIRST:event_WindowClosing
    {//GEN-HEADEREND:event_WindowClosing
        // Writing happens before hiding and disposing, while the controls still hold the user's
        // values. This runs for the title-bar close, for Enter through the default button, and for
        // the Close button.
        writeToPreferences();
        setVisible(false);
        dispose();
    }//GEN-LAST:event_WindowClosing

    /**
     * Lets the owner run its license check or chooser, then reloads the panel and location field
     * from whatever license the owner now holds.
     */
    private void OpenLicenseChooserActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_OpenLicenseChooserActionPerformed
    {//GEN-HEADEREND:event_OpenLicenseChooserActionPerformed
        owner.checkLicense();
        updateLicenseInfo();
    }//GEN-LAST:event_OpenLicenseChooserActionPerformed

    private void AddCatalogActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_AddCatalogActionPerformed
    {//GEN-HEADEREND:event_AddCatalogActionPerformed
        DiskFile catalog = DiskFile.PickFileOpen(
                new JFrame(),
                "Select OASIS or XML catalog file",
                "xmlcatalog",
                null,
                owner.getPreferences()
        );
        
        if (catalog!=null)
        {
            String list = CatalogList.getText().trim();
            if (!list.endsWith("\n") && !list.endsWith("\r\n") && !list.endsWith("\r"))
            {
                if (list.trim().length() != 0)
                {
                    list = list + "\n";
                }
            }
            list = list + catalog.toURLString();
            CatalogList.setText(list);
        }
    }//GEN-LAST:event_AddCatalogActionPerformed

    private void CheckNowActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_CheckNowActionPerformed
    {//GEN-HEADEREND:event_CheckNowActionPerformed
        // A fresh UpdateChecker is built for each click and given the owner, and the check runs
        // with its UI flag set to true.
        new UpdateChecker(owner).performUpdateCheckWithUI(true);
    }//GEN-LAST:event_CheckNowActionPerformed

    private void ImportLicenseActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_ImportLicenseActionPerformed
    {//GEN-HEADEREND:event_ImportLicenseActionPerformed
        // Whatever chooseLicenseFile returns is installed as the application license, and then the
        // display is refreshed to show it. The root pane serves as the parent for the import UI.
        owner.setApplicationLicense(owner.chooseLicenseFile(getRootPane()));
        updateLicenseInfo();
    }//GEN-LAST:event_ImportLicenseActionPerformed

    /**
     * Loads every control from the owner. The second argument of each getPreferenceAs call is the
     * fallback used when the key is absent. It runs once, from the constructor, and finishes with
     * updateLicenseInfo.
     */
    private void readFromPreferences()
    {
        // The log filter is shown from the live logger filter rather than the stored LogFilterSpec
        // preference. An editable combo accepts a string that is not in its list, so a custom spec
        // still displays.
        LogFilterSpec.setSelectedItem(owner.getExternalLogger().getFilter().toString());
        
        CheckOnLaunch.setSelected(owner.getPreferenceAsBoolean("CheckVersionOnLaunch", false));
        CreateNewOnLaunch.setSelected(owner.getPreferenceAsBoolean("OpenNewDocOnLaunch", true));
        ReopenDocuments.setSelected(owner.getPreferenceAsBoolean("OpenLastOpenDocsOnLaunch", true));
        // Read as a string and shown verbatim; its numeric conversion only happens on write.
        RecentDocumentsCount.setText(owner.getPreferenceAsString("RecentDocumentsCount", "10"));
        // The defaults for the catalog, encoding and template lists are the same commented blocks
        // the Insert defaults buttons prepend. Lines beginning "//" and
        // ${application:BundledResources} placeholders are stored as typed and interpreted
        // elsewhere.
        CatalogList.setText(owner.getPreferenceAsString("Catalogs", "// upCast's bundled default catalog file:\n${application:BundledResources}/root-catalog\n\n// add your own catalogs below here:\n"));
        Encodings.setText(owner.getPreferenceAsString("CustomEncodings", "// upCast's bundled default encoding files:\n${application:BundledResources}/encodings/\n\n// add your own custom *.encoding files or search folders below here:\n"));
        FontConfiguration.setText(owner.getPreferenceAsString("FontConfiguration", ""));
        TemplatePathList.setText(owner.getPreferenceAsString("PipelineTemplatePaths", "// upCast's bundled templates:\n${application:BundledResources}/templates\n\n// add your own pipeline template paths here:\n"));
        
        AutoHighlightMatchingBracket.setSelected(owner.getPreferenceAsBoolean("EditorShowMatchingBrackets", true));
        AutoIndent.setSelected(owner.getPreferenceAsBoolean("EditorAutoIndent", true));
        AutoInsertClosingBracket.setSelected(owner.getPreferenceAsBoolean("EditorAutoBalance", true));
        EnableHyperlinks.setSelected(owner.getPreferenceAsBoolean("EditorEnableHyperlinks", false));
        MarkOccurrences.setSelected(owner.getPreferenceAsBoolean("EditorMarkOccurrences", false));
        ShowInvisibles.setSelected(owner.getPreferenceAsBoolean("EditorShowInvisibles", false));
        InsertTabsAsSpaces.setSelected(owner.getPreferenceAsBoolean("EditorTabAsSpaces", false));
        // The stored integer becomes text by string concatenation; a missing preference shows "4".
        TabSize.setText(""+owner.getPreferenceAsInt("EditorTabWidth", 4));
        
        // The stored token is matched case-insensitively, so "RESTORE-ALL" selects index 2. Any
        // other value, including "keep" or an unknown token, selects index 0.
        String behaviour = owner.getPreferenceAsString("ViewSwitchBehaviour", "keep");
        if (behaviour.equalsIgnoreCase("restore-size"))
        {
            ViewSwitchBehavior.setSelectedIndex(1);
        }
        else if (behaviour.equalsIgnoreCase("restore-all"))
        {
            ViewSwitchBehavior.setSelectedIndex(2);
        }
        else
        {
            ViewSwitchBehavior.setSelectedIndex(0);
        }

        // The preference is in bytes and the field in kilobytes, with integer division. For
        // example, the default 8192*1024 = 8388608 shows as "8192", and 1500 bytes would show as
        // "1".
        LogFileSizeLimit.setText(""+(owner.getPreferenceAsInt("LogfileSizeLimit", 8192*1024)/1024));
        ShowTemplateAssistant.setSelected(owner.getPreferenceAsBoolean("ShowAssistantOnLaunch", true));
        
        updateLicenseInfo();
    }
    
    /**
     * Copies every control back into the owner's preferences. It does not itself persist them;
     * only the Alt path of the Close button calls saveUserPreferences. Invalid numbers fall back
     * to their defaults instead of failing.
     */
    private void writeToPreferences()
    {
        // The editor's text is applied first, so getFilterspec on the next line returns the
        // logger's accepted spec, not the raw text. Swapping the two lines would store the old
        // filter.
        owner.updateExternalLoggerFilter(LogFilterSpec.getEditor().getItem().toString());
        owner.setPreference("LogFilterSpec", owner.getExternalLogger().getFilterspec());
        
        // These three use explicit Boolean objects, while the editor flags below rely on
        // autoboxing; either way a Boolean reaches setPreference.
        owner.setPreference("CheckVersionOnLaunch", new Boolean(CheckOnLaunch.isSelected()));
        owner.setPreference("OpenNewDocOnLaunch", new Boolean(CreateNewOnLaunch.isSelected()));
        owner.setPreference("OpenLastOpenDocsOnLaunch", new Boolean(ReopenDocuments.isSelected()));
        // The recent-documents count is stored as a Long built from the field text. Text that is
        // not a decimal number falls back to 10, the default readFromPreferences uses.
        try
        {
            // The text is trimmed, so " 15 " stores 15. Empty text, letters, or a number outside
            // long range throw NumberFormatException and store 10 instead.
            owner.setPreference("RecentDocumentsCount", new Long(RecentDocumentsCount.getText().trim()));
        }
        catch (NumberFormatException e)
        {
            owner.setPreference("RecentDocumentsCount", new Long(10));
        }
        // The four text areas are stored exactly as typed, comment lines and blank lines included.
        owner.setPreference("Catalogs", CatalogList.getText());
        owner.setPreference("CustomEncodings", Encodings.getText());
        owner.setPreference("FontConfiguration", FontConfiguration.getText());
        owner.setPreference("PipelineTemplatePaths", TemplatePathList.getText());
        
        owner.setPreference("EditorAutoBalance", AutoInsertClosingBracket.isSelected());
        owner.setPreference("EditorAutoIndent", AutoIndent.isSelected());
        owner.setPreference("EditorEnableHyperlinks", EnableHyperlinks.isSelected());
        owner.setPreference("EditorMarkOccurrences", MarkOccurrences.isSelected());
        owner.setPreference("EditorShowInvisibles", ShowInvisibles.isSelected());
        owner.setPreference("EditorShowMatchingBrackets", AutoHighlightMatchingBracket.isSelected());
        owner.setPreference("EditorTabAsSpaces", InsertTabsAsSpaces.isSelected());
        try
        {
            // Unlike the recent count, this text is not trimmed, so " 4" fails to parse. Any
            // failure logs at debug level and stores 4, the same default readFromPreferences uses.
            owner.setPreference("EditorTabWidth", Integer.parseInt(TabSize.getText()));
        }
        catch (Exception e)
        {
            owner.getLogger().debug("tab size must be an integer ("+TabSize.getText()+" is not parseable as an integer!) - setting 4 as default ["+e.toString()+"]");
            owner.setPreference("EditorTabWidth", IntegerFactory.get(4));
        }
        
        // The reverse of the mapping in readFromPreferences. Index 1 and 2 store their tokens, and
        // anything else, including -1 when nothing is selected, stores "keep".
        switch (ViewSwitchBehavior.getSelectedIndex())
        {
            case 1: owner.setPreference("ViewSwitchBehaviour", "restore-size"); break;
            case 2: owner.setPreference("ViewSwitchBehaviour", "restore-all"); break;
            default: owner.setPreference("ViewSwitchBehaviour", "keep"); break;
        }
        try
        {
            // Kilobytes from the field become bytes, so "100" stores 102400. Text that does not
            // parse stores the 8192 kb default, 8388608 bytes.
            owner.setPreference("LogfileSizeLimit", IntegerFactory.get(Integer.parseInt(LogFileSizeLimit.getText())*1024));
        }
        catch (Exception e)
        {
            owner.setPreference("LogfileSizeLimit", IntegerFactory.get(8192*1024));
        }
        owner.setPreference("ShowAssistantOnLaunch", ShowTemplateAssistant.isSelected());
        // Must follow the Catalogs write at 1022, so the owner rebuilds its XML catalog
        // information from the newly stored list.
        owner.updateXMLCatalogInfoFromPreferences();
    }
    
    /**
     * Refreshes the license display from the owner's current license. The details panel is given
     * the license even when it is null, while the location field shows the license URL or a
     * no-license message. The dialog is then packed, because new license details can change its
     * preferred size.
     */
    private void updateLicenseInfo()
    {
        licensePanel.showLicense(owner.getApplicationLicense());
        if (owner.getApplicationLicense() != null) LicenseLocation.setText(owner.getApplicationLicense().getUrl());
        else LicenseLocation.setText("*** no license found ***");
        licensePanel.invalidate();
        // Packing here also gives the dialog its final size during construction, since
        // readFromPreferences ends with this method.
        pack();
    }
    
    //Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton AddCatalog;
    private javax.swing.JButton AddEncoding;
    private javax.swing.JButton AddEncodingFolder;
    private javax.swing.JButton AddTemplatePath;
    /**
     * The default button; its visible label is "Close", set in initComponents.
     */
    private javax.swing.JButton Apply;
    private javax.swing.JCheckBox AutoHighlightMatchingBracket;
    private javax.swing.JCheckBox AutoIndent;
    private javax.swing.JCheckBox AutoInsertClosingBracket;
    private javax.swing.JLabel CatalogLabel;
    /**
     * Stored under the Catalogs key, one entry per line, as plain text.
     */
    private javax.swing.JTextArea CatalogList;
    private javax.swing.JScrollPane CatalogScroller;
    private javax.swing.JPanel CatalogTab;
    private javax.swing.JPanel CheckForUpdatesPanel;
    private javax.swing.JButton CheckNow;
    private javax.swing.JCheckBox CheckOnLaunch;
    private javax.swing.JCheckBox CreateNewOnLaunch;
    private javax.swing.JPanel EditModeSwitchPanel;
    private javax.swing.JPanel EditorTab;
    private javax.swing.JCheckBox EnableHyperlinks;
    /**
     * Stored under CustomEncodings; the Add buttons append file URLs to it one per line.
     */
    private javax.swing.JTextArea Encodings;
    private javax.swing.JPanel EncodingsButtonPanel;
    private javax.swing.JLabel EncodingsLabel;
    private javax.swing.JScrollPane EncodingsScroller;
    private javax.swing.JPanel EncodingsTab;
    /**
     * Stored under FontConfiguration as free text, empty by default.
     */
    private javax.swing.JTextArea FontConfiguration;
    private javax.swing.JScrollPane FontConfigurationScroller;
    private javax.swing.JLabel FontLabel;
    private javax.swing.JPanel FontTab;
    private javax.swing.JPanel GeneralTab;
    private javax.swing.JButton ImportLicense;
    private javax.swing.JLabel InfoLabel;
    private javax.swing.JLabel InfoTextEncodings;
    private javax.swing.JLabel InfoTextFont;
    private javax.swing.JLabel InfoTextLogSize;
    private javax.swing.JButton InsertCatalogDefaults;
    private javax.swing.JButton InsertEncodingDefaults;
    private javax.swing.JCheckBox InsertTabsAsSpaces;
    private javax.swing.JLabel LLicenseLocation;
    private javax.swing.JPanel LastOpenCountPanel;
    private javax.swing.JPanel LicenseInfoPanel;
    /**
     * Display only; updateLicenseInfo is the only place that changes its text after construction.
     */
    private javax.swing.JTextField LicenseLocation;
    private javax.swing.JPanel LicensingTab;
    /**
     * Holds kilobytes, while the LogfileSizeLimit preference holds bytes.
     */
    private javax.swing.JTextField LogFileSizeLimit;
    private javax.swing.JLabel LogFilterLabel;
    /**
     * Editable; its editor text, not its selected item, is what writeToPreferences applies.
     */
    private javax.swing.JComboBox LogFilterSpec;
    private javax.swing.JLabel LogSizeLimitLabel;
    private javax.swing.JPanel LogSizePanel;
    private javax.swing.JPanel LoggingSettingsPanel;
    private javax.swing.JCheckBox MarkOccurrences;
    private javax.swing.JButton OpenLicenseChooser;
    /**
     * Holds the count as text; it is parsed to a Long only when written.
     */
    private javax.swing.JTextField RecentDocumentsCount;
    private javax.swing.JCheckBox ReopenDocuments;
    private javax.swing.JCheckBox ShowInvisibles;
    private javax.swing.JCheckBox ShowTemplateAssistant;
    private javax.swing.JPanel SpacerPanel;
    /**
     * Holds the tab width as text; an unparseable value is written as 4.
     */
    private javax.swing.JTextField TabSize;
    private javax.swing.JPanel TabSizePanel;
    private javax.swing.JTabbedPane TabbedPane;
    /**
     * Stored under PipelineTemplatePaths; AddTemplatePath appends folder URLs to it one per line.
     */
    private javax.swing.JTextArea TemplatePathList;
    private javax.swing.JScrollPane TemplatePathScroller;
    private javax.swing.JPanel TemplatePathsPane;
    /**
     * Its item order defines the token mapping between indexes 0 to 2 and "keep", "restore-size"
     * and "restore-all".
     */
    private javax.swing.JComboBox ViewSwitchBehavior;
    private javax.swing.JLabel ViewSwitchLabel;
    private javax.swing.JLabel WFTemplatePathLabel;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JMenuItem jMenuItem1;
    private javax.swing.JMenuItem jMenuItem2;
    private javax.swing.JPopupMenu jPopupMenu1;
    private javax.swing.JLabel kbLabel;
    // End of variables declaration//GEN-END:variables
    private static int kLogLevelMenuOffset = -2;
    
}
