/*
 * Builds a tabbed preferences dialog that copies settings out of the AppUI into Swing controls
 * when it is built, and writes them back when it closes. The constructor creates the widgets and
 * puts a LicenseDetailsPanel into the license tab. It then calls loadPreferences, which reads each
 * preference and finishes by refreshing and packing the license display. Button handlers append
 * picked file or folder URLs to the multi-line text areas, prepend default blocks, start update
 * checks or change the active license through the AppUI. The Close button, its Enter default and
 * the window's close box all end in onWindowClosing, which runs savePreferences before disposing;
 * an Alt-click on Close also calls the AppUI's saveUserPreferences.
 */
package de.lanrovia.upcast.menu;

import de.lanrovia.upcast.AppUI;
import de.lanrovia.util.IntegerCache;
import de.lanrovia.util.UpdateChecker;
import de.lanrovia.util.enc.UnicodeEncodingConverter;
import de.lanrovia.util.inout.DiskFile;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.jdesktop.layout.GroupLayout;

/**
 * The dialog keeps no settings of its own beyond what its widgets hold while it is open; every
 * value shown is read from the AppUI's preferences at construction and written back to them on
 * close.
 */
@SuppressWarnings({"serial"})
public class PreferencesDialog
extends JDialog
{
    // Every value this dialog edits is read and written through this object. It is assigned in the
    // constructor after initComponents and before loadPreferences, and every button handler
    // dereferences it.
    private AppUI                  app;
    // The field initializer runs after the superclass constructor but before the constructor body,
    // so this panel already exists when the constructor moves it into licensePanel.
    // refreshLicenseDisplay fills it with the current license.
    private LicenseDetailsPanel    licenseDetailsPanel     = new LicenseDetailsPanel();
    private static int             dialogResult            = -2;

    /** Creates new form PreferencesDialog */
    public PreferencesDialog(AppUI upcastApp, java.awt.Frame parent, boolean modal)
    {
        // The parent and modal flag go straight to JDialog. initComponents must run next, because
        // every widget field is null until it assigns them.
        super(parent, modal);
        initComponents();

        // Must be set before loadPreferences below, which reads every value through app.
        app = upcastApp;

        // Enter presses Close, which runs onCloseClicked and therefore applies the edited values
        // before the dialog goes away.
        this.getRootPane().setDefaultButton(this.closeButton);

        // and now: complicated piecing together of various UI elements...
        java.awt.GridBagConstraints c;

        // These constraints repeat the ones initComponents gives licenseDetailsPanel2: row 1,
        // spanning to the end of the row, filling both ways, weight 1 and insets 10/20/10/20. The
        // replacement panel therefore takes exactly the same cell, below the license path row and
        // above the pick button.
        c = new java.awt.GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        c.fill = java.awt.GridBagConstraints.BOTH;
        c.anchor = java.awt.GridBagConstraints.PAGE_START;
        c.weightx = 1;
        c.weighty = 1;
        c.insets = new java.awt.Insets(10, 20, 10, 20);

        // The panel laid out in initComponents is removed and the LicenseDetailsPanel is added
        // into its cell. invalidate marks the license tab for a new layout pass, which the pack in
        // refreshLicenseDisplay later carries out.
        this.licensePanel.remove(this.licenseDetailsPanel2);
        this.licensePanel.add(this.licenseDetailsPanel, c);
        this.licensePanel.invalidate();

        // Runs last so that every widget exists and app is set. It overwrites the initial texts
        // from initComponents, such as the 20 in the recent-documents field and the tab size
        // field's text, and it ends by packing the dialog around the license details.
        loadPreferences();
    }


    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {
        // All components are created first and configured afterwards, so the listeners and layouts
        // below can refer to any of them whatever their order.
        popupMenu = new javax.swing.JPopupMenu();
        offMenuItem = new javax.swing.JMenuItem();
        fatalMenuItem = new javax.swing.JMenuItem();
        settingsTabs = new javax.swing.JTabbedPane();
        applicationSettingsPanel = new javax.swing.JPanel();
        createDocOnLaunchCheck = new javax.swing.JCheckBox();
        reopenDocsOnLaunchCheck = new javax.swing.JCheckBox();
        checkUpdatesOnLaunchCheck = new javax.swing.JCheckBox();
        checkUpdatesNowButton = new javax.swing.JButton();
        logFilterLabel = new javax.swing.JLabel();
        pipelinePanel = new javax.swing.JPanel();
        pipelinePathsScroll = new javax.swing.JScrollPane();
        pipelinePathsArea = new javax.swing.JTextArea();
        pipelinePathsLabel = new javax.swing.JLabel();
        addPipelinePathButton = new javax.swing.JButton();
        recentDocsLabel = new javax.swing.JLabel();
        recentDocsCountField = new javax.swing.JTextField();
        recentDocsSuffixLabel = new javax.swing.JLabel();
        logFilterCombo = new javax.swing.JComboBox<>();
        viewSwitchLabel = new javax.swing.JLabel();
        viewSwitchCombo = new javax.swing.JComboBox<>();
        logFileSizeLabel = new javax.swing.JLabel();
        logFileSizeField = new javax.swing.JTextField();
        logFileKbLabel = new javax.swing.JLabel();
        logFileHintLabel = new javax.swing.JLabel();
        catalogsPanel = new javax.swing.JPanel();
        catalogsScroll = new javax.swing.JScrollPane();
        catalogsArea = new javax.swing.JTextArea();
        catalogFilesLabel = new javax.swing.JLabel();
        addCatalogButton = new javax.swing.JButton();
        catalogStatusLabel = new javax.swing.JLabel();
        insertCatalogDefaultsButton = new javax.swing.JButton();
        fontConfigPanel = new javax.swing.JPanel();
        fontConfigLabel = new javax.swing.JLabel();
        fontConfigHintLabel = new javax.swing.JLabel();
        fontConfigScroll = new javax.swing.JScrollPane();
        fontConfigArea = new javax.swing.JTextArea();
        encodingsPanel = new javax.swing.JPanel();
        customEncodingsLabel = new javax.swing.JLabel();
        customEncodingsHintLabel = new javax.swing.JLabel();
        customEncodingsScroll = new javax.swing.JScrollPane();
        customEncodingsArea = new javax.swing.JTextArea();
        encodingButtonsPanel = new javax.swing.JPanel();
        addEncodingsFolderButton = new javax.swing.JButton();
        addEncodingButton = new javax.swing.JButton();
        insertEncodingDefaultsButton = new javax.swing.JButton();
        licensePanel = new javax.swing.JPanel();
        licenseDetailsPanel2 = new javax.swing.JPanel();
        licenseLocationLabel = new javax.swing.JLabel();
        licensePathField = new javax.swing.JTextField();
        importLicenseButton = new javax.swing.JButton();
        pickLicenseButton = new javax.swing.JButton();
        editorPanel = new javax.swing.JPanel();
        autoBalanceCheck = new javax.swing.JCheckBox();
        highlightBracketsCheck = new javax.swing.JCheckBox();
        optionsLabel = new javax.swing.JLabel();
        autoIndentCheck = new javax.swing.JCheckBox();
        enableHyperlinksCheck = new javax.swing.JCheckBox();
        markOccurrencesCheck = new javax.swing.JCheckBox();
        showInvisiblesCheck = new javax.swing.JCheckBox();
        tabulatorsLabel = new javax.swing.JLabel();
        insertTabsAsSpacesCheck = new javax.swing.JCheckBox();
        tabSizePanel = new javax.swing.JPanel();
        tabSizeLabel = new javax.swing.JLabel();
        tabSizeField = new javax.swing.JTextField();
        spacesLabel = new javax.swing.JLabel();
        editorSpacerPanel = new javax.swing.JPanel();
        restartNoticeLabel = new javax.swing.JLabel();
        closeButton = new javax.swing.JButton();

        popupMenu.setComponentPopupMenu(popupMenu);

        offMenuItem.setText("OFF");
        popupMenu.add(offMenuItem);

        fatalMenuItem.setText("FATAL");
        popupMenu.add(fatalMenuItem);

        // The close box does nothing by itself; the listener below routes it to onWindowClosing.
        // Closing the window therefore applies the edited values just as the Close button does,
        // instead of dropping them.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("upCast RT Preferences");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                onWindowClosing(evt);
            }
        });
        // The content pane is a two-row grid: the tabbed pane in row 0 takes all spare space, and
        // the Close button sits right-aligned in row 1, as set at the end of this method.
        getContentPane().setLayout(new java.awt.GridBagLayout());

        applicationSettingsPanel.setOpaque(false);

        // The launch check boxes have zero margins and no content fill, so only their box and text
        // take space in the GroupLayout rows below.
        createDocOnLaunchCheck.setText("Create new document on launch when no others are open");
        createDocOnLaunchCheck.setContentAreaFilled(false);
        createDocOnLaunchCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));

        reopenDocsOnLaunchCheck.setText("Re-open documents that were open when last quitting");
        reopenDocsOnLaunchCheck.setContentAreaFilled(false);
        reopenDocsOnLaunchCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));

        checkUpdatesOnLaunchCheck.setText("Check for updates on launch");
        checkUpdatesOnLaunchCheck.setContentAreaFilled(false);
        checkUpdatesOnLaunchCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));

        checkUpdatesNowButton.setText("Check for updates now…");
        // Starts an update check straight away, whatever the state of the check box above.
        checkUpdatesNowButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkForUpdates(evt);
            }
        });

        logFilterLabel.setText("Log filter:");

        // The pipeline paths sub-panel uses its own GridBagLayout and is then placed as one block
        // at the bottom of the application tab's GroupLayout, where it takes all remaining height.
        pipelinePanel.setOpaque(false);
        pipelinePanel.setLayout(new java.awt.GridBagLayout());

        pipelinePathsArea.setColumns(20);
        pipelinePathsArea.setRows(5);
        pipelinePathsScroll.setViewportView(pipelinePathsArea);

        // The text area sits in row 1, spans four columns and takes all extra width and height;
        // the Add Path button goes below it in column 3, right-aligned, in the same arrangement as
        // the catalogs tab.
        java.awt.GridBagConstraints gridBagConstraints;
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.PAGE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 10, 20);
        pipelinePanel.add(pipelinePathsScroll, gridBagConstraints);

        pipelinePathsLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13)); // NOI18N
        pipelinePathsLabel.setText("Pipeline Template Paths");
        // Added with default constraints, so GridBagLayout's relative placement chooses this
        // heading's cell rather than an explicit row and column.
        pipelinePanel.add(pipelinePathsLabel, new java.awt.GridBagConstraints());

        addPipelinePathButton.setText("Add Path…");
        addPipelinePathButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addPipelinePathFromFolder(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 20);
        pipelinePanel.add(addPipelinePathButton, gridBagConstraints);

        recentDocsLabel.setText("Remember the most recent");

        // Shown only until loadPreferences replaces it with the stored count. The GroupLayout
        // below fixes the field at 57 pixels wide, using 57 as both its preferred and maximum
        // width.
        recentDocsCountField.setText("20");
        recentDocsCountField.setMinimumSize(new java.awt.Dimension(32, 22));
        recentDocsCountField.setPreferredSize(new java.awt.Dimension(32, 22));

        recentDocsSuffixLabel.setText("pipeline documents.");

        // Editable so the user can type a full filter specification in the syntax described in the
        // tool tip, not only a level name; the nine listed levels are shortcuts. savePreferences
        // reads the typed editor text, not the selected list entry.
        logFilterCombo.setEditable(true);
        logFilterCombo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "OFF", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "VERBOSE", "DETAIL", "TRACE" }));
        // Index 4 is INFO. loadPreferences then replaces it with the text of the logger's current
        // filter.
        logFilterCombo.setSelectedIndex(4);
        logFilterCombo.setToolTipText("<html><p>SYNTAX: whitespace- or comma-separated tokens executed in the specified sequence.</p> <p></p> <p><code>+off, +fatal, +error, +warn, +info, +debug, +verbose, +detail, +all</code> : enable the respective message type</p> <p><code>-off, -fatal, -error, -warn, -info, -debug, -verbose, -detail, -all</code> : disable the respective message type</p> <p><code>+msgconstantname</code> : enable that message</p> <p><code>-msgconstantname</code> : disable that message</p> <p></p> <p>When empty, default settings (<code>INFO</code> and higher) apply. When the filter specification string starts with an exclamation mark, it overrides an externally (via Java system property <code>de.lanrovia.logfilterspec</code> supplied configuration.</p> </html> ");

        viewSwitchLabel.setText("When switching between Simple View and Edit View:");

        // The order of these entries matters. Indices 0, 1 and 2 map to the stored values keep,
        // restore-size and restore-all in both loadPreferences and savePreferences, so reordering
        // or inserting entries here must be mirrored in both methods.
        viewSwitchCombo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "keep current window size and position", "remember and restore window size", "remember and restore all, window size and position" }));
        viewSwitchCombo.setToolTipText("set whether you want to remember and recall window size, window position or both for each of the pipeline window display modes, Simple View and Edit View");

        logFileSizeLabel.setText("Log file size limit:");

        // The value is in kilobytes. savePreferences multiplies by 1024 and loadPreferences
        // divides by 1024, so 8192 here stands for 8388608 bytes.
        logFileSizeField.setText("8192");
        logFileSizeField.setMinimumSize(new java.awt.Dimension(60, 22));
        logFileSizeField.setPreferredSize(new java.awt.Dimension(60, 22));

        logFileKbLabel.setText("kb");

        logFileHintLabel.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        logFileHintLabel.setText("(re-launch upCast RT for the new value to take effect)");

        // GroupLayout from the swing-layout library arranges the application tab. Horizontally
        // each row starts at the container gap, and the recent-documents row and the update-now
        // button are indented a fixed 26 pixels under their check boxes. The log filter combo and
        // the pipeline panel may stretch to Short.MAX_VALUE.
        GroupLayout applicationSettingsPanelLayout = new GroupLayout(applicationSettingsPanel);
        applicationSettingsPanel.setLayout(applicationSettingsPanelLayout);
        applicationSettingsPanelLayout.setHorizontalGroup(
            applicationSettingsPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(applicationSettingsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(applicationSettingsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(applicationSettingsPanelLayout.createSequentialGroup()
                        .add(applicationSettingsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(createDocOnLaunchCheck, GroupLayout.PREFERRED_SIZE, 813, GroupLayout.PREFERRED_SIZE)
                            .add(applicationSettingsPanelLayout.createSequentialGroup()
                                .add(26, 26, 26)
                                .add(recentDocsLabel)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(recentDocsCountField, GroupLayout.PREFERRED_SIZE, 57, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(recentDocsSuffixLabel))
                            .add(reopenDocsOnLaunchCheck)
                            .add(applicationSettingsPanelLayout.createSequentialGroup()
                                .add(logFilterLabel)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(logFilterCombo, 0, 861, Short.MAX_VALUE)))
                        .addContainerGap())
                    .add(applicationSettingsPanelLayout.createSequentialGroup()
                        .add(applicationSettingsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(applicationSettingsPanelLayout.createSequentialGroup()
                                .add(26, 26, 26)
                                .add(checkUpdatesNowButton, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE))
                            .add(checkUpdatesOnLaunchCheck, GroupLayout.PREFERRED_SIZE, 370, GroupLayout.PREFERRED_SIZE)
                            .add(applicationSettingsPanelLayout.createSequentialGroup()
                                .add(viewSwitchLabel)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(viewSwitchCombo, GroupLayout.PREFERRED_SIZE, 412, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 175, GroupLayout.PREFERRED_SIZE))
                            .add(pipelinePanel, GroupLayout.DEFAULT_SIZE, 918, Short.MAX_VALUE))
                        .add(26, 26, 26))
                    .add(applicationSettingsPanelLayout.createSequentialGroup()
                        .add(logFileSizeLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(logFileSizeField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(logFileKbLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(logFileHintLabel, GroupLayout.PREFERRED_SIZE, 290, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())))
        );
        // The vertical order is independent of the horizontal grouping: create-new, reopen, recent
        // documents, log filter, log file size, then after a larger gap the update check box and
        // button, the view switch row and finally the pipeline panel. The pipeline panel has a
        // preferred height of 180 pixels and can grow without limit.
        applicationSettingsPanelLayout.setVerticalGroup(
            applicationSettingsPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(applicationSettingsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(createDocOnLaunchCheck)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(reopenDocsOnLaunchCheck)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(applicationSettingsPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(recentDocsLabel)
                    .add(recentDocsCountField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .add(recentDocsSuffixLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(applicationSettingsPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(logFilterLabel, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                    .add(logFilterCombo, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .add(4, 4, 4)
                .add(applicationSettingsPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(logFileSizeLabel)
                    .add(logFileSizeField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .add(logFileKbLabel)
                    .add(logFileHintLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(checkUpdatesOnLaunchCheck)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(checkUpdatesNowButton)
                .add(2, 2, 2)
                .add(applicationSettingsPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(viewSwitchLabel, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                    .add(viewSwitchCombo, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pipelinePanel, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE))
        );

        // Tabs appear in the order they are added here: Application Settings, Catalogs, Font
        // Configuration, Encodings, License, Editor.
        settingsTabs.addTab("Application Settings", applicationSettingsPanel);

        // The catalogs tab grid puts the heading and a small status label in row 0, the text area
        // across four columns in row 1, and the defaults and add buttons at opposite ends of row
        // 2.
        catalogsPanel.setOpaque(false);
        catalogsPanel.setLayout(new java.awt.GridBagLayout());

        catalogsArea.setColumns(20);
        catalogsArea.setRows(5);
        catalogsScroll.setViewportView(catalogsArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.PAGE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 10, 20);
        catalogsPanel.add(catalogsScroll, gridBagConstraints);

        catalogFilesLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13)); // NOI18N
        catalogFilesLabel.setText("Catalog files");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 20);
        catalogsPanel.add(catalogFilesLabel, gridBagConstraints);

        addCatalogButton.setText("Add Catalog…");
        addCatalogButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addCatalogFile(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 20);
        catalogsPanel.add(addCatalogButton, gridBagConstraints);

        // The status label shares row 0 with the heading and takes the spare width to its right,
        // across columns 1 to 3.
        catalogStatusLabel.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        catalogStatusLabel.setText("   ");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 20);
        catalogsPanel.add(catalogStatusLabel, gridBagConstraints);

        insertCatalogDefaultsButton.setText("Insert upCast defaults");
        insertCatalogDefaultsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                insertCatalogDefaults(evt);
            }
        });
        // Column 0 of row 2, left-aligned with the heading and opposite the Add Catalog button in
        // column 3.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 20, 10, 0);
        catalogsPanel.add(insertCatalogDefaultsButton, gridBagConstraints);

        settingsTabs.addTab("Catalogs", catalogsPanel);

        // The font tab has no buttons. Row 1 holds the heading and hint, and row 2 holds the
        // free-text area across both columns; savePreferences stores its content verbatim under
        // FontConfiguration.
        fontConfigPanel.setOpaque(false);
        fontConfigPanel.setLayout(new java.awt.GridBagLayout());

        fontConfigLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13)); // NOI18N
        fontConfigLabel.setText("Font configuration");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 20);
        fontConfigPanel.add(fontConfigLabel, gridBagConstraints);

        fontConfigHintLabel.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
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
        fontConfigScroll.setViewportView(fontConfigArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 10, 20);
        fontConfigPanel.add(fontConfigScroll, gridBagConstraints);

        settingsTabs.addTab("Font Configuration", fontConfigPanel);

        // The encodings tab follows the catalogs layout, shifted down one row. The heading and
        // hint are in row 1, the text area across three columns in row 2, and row 3 has the
        // defaults button on the left and a panel with both add buttons on the right.
        encodingsPanel.setOpaque(false);
        encodingsPanel.setLayout(new java.awt.GridBagLayout());

        customEncodingsLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13)); // NOI18N
        customEncodingsLabel.setText("Custom Encodings");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 20);
        encodingsPanel.add(customEncodingsLabel, gridBagConstraints);

        customEncodingsHintLabel.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        customEncodingsHintLabel.setText("(One custom encoding file reference per line. Use absolute file references in URL format.)");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 20);
        encodingsPanel.add(customEncodingsHintLabel, gridBagConstraints);

        customEncodingsArea.setColumns(20);
        customEncodingsArea.setRows(5);
        customEncodingsScroll.setViewportView(customEncodingsArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 10, 20);
        encodingsPanel.add(customEncodingsScroll, gridBagConstraints);

        encodingButtonsPanel.setOpaque(false);
        // A right-aligned flow with 5-pixel horizontal gaps and no vertical gap keeps the two add
        // buttons together at the right end of row 3.
        encodingButtonsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 5, 0));

        addEncodingsFolderButton.setText("Add Encodings Folder…");
        addEncodingsFolderButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addEncodingsFolder(evt);
            }
        });
        encodingButtonsPanel.add(addEncodingsFolderButton);

        addEncodingButton.setText("Add Encoding…");
        addEncodingButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addEncodingFile(evt);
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

        insertEncodingDefaultsButton.setText("Insert upCast defaults");
        insertEncodingDefaultsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                insertEncodingDefaults(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new java.awt.Insets(0, 20, 10, 0);
        encodingsPanel.add(insertEncodingDefaultsButton, gridBagConstraints);

        settingsTabs.addTab("Encodings", encodingsPanel);

        // The license tab grid puts the label, the read-only path field (which takes the spare
        // width) and the import button in row 0. The details panel goes in row 1, and the pick
        // button is centred across all columns in row 2.
        licensePanel.setAlignmentX(0.0F);
        licensePanel.setAlignmentY(0.0F);
        licensePanel.setOpaque(false);
        licensePanel.setLayout(new java.awt.GridBagLayout());

        // The constructor removes this panel again, so its titled border is not shown; any border
        // on the replacement comes from LicenseDetailsPanel itself.
        licenseDetailsPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder("Active License Details"));
        licenseDetailsPanel2.setAlignmentX(0.0F);
        licenseDetailsPanel2.setAlignmentY(0.0F);
        licenseDetailsPanel2.setOpaque(false);
        licenseDetailsPanel2.setLayout(new java.awt.GridBagLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.PAGE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 10, 20);
        licensePanel.add(licenseDetailsPanel2, gridBagConstraints);

        licenseLocationLabel.setText("License location:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 12);
        licensePanel.add(licenseLocationLabel, gridBagConstraints);

        // Read-only: the path changes only through the import and pick buttons.
        // refreshLicenseDisplay overwrites this initial text with the license location or a
        // no-license notice.
        licensePathField.setEditable(false);
        licensePathField.setText("jTextField1");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 4;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(8, 0, 0, 20);
        licensePanel.add(licensePathField, gridBagConstraints);

        importLicenseButton.setText("Import new License…");
        importLicenseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                importLicense(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(8, 0, 0, 20);
        licensePanel.add(importLicenseButton, gridBagConstraints);

        pickLicenseButton.setText("Pick from available Licenses…");
        pickLicenseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pickLicense(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 20, 0);
        licensePanel.add(pickLicenseButton, gridBagConstraints);

        settingsTabs.addTab("License", licensePanel);

        // The editor tab grid has labels in column 0 and controls in column 1, rows 0 to 9, with
        // row 2 left empty. The weighted spacer in row 10 takes all extra space, so the controls
        // stay packed at the top left.
        editorPanel.setOpaque(false);
        editorPanel.setLayout(new java.awt.GridBagLayout());

        autoBalanceCheck.setText("Auto-insert closing bracket");
        autoBalanceCheck.setContentAreaFilled(false);
        autoBalanceCheck.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        editorPanel.add(autoBalanceCheck, gridBagConstraints);

        highlightBracketsCheck.setText("Highlight matching bracket");
        highlightBracketsCheck.setContentAreaFilled(false);
        highlightBracketsCheck.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        editorPanel.add(highlightBracketsCheck, gridBagConstraints);

        optionsLabel.setText("Options:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        editorPanel.add(optionsLabel, gridBagConstraints);

        autoIndentCheck.setText("Auto-indent");
        autoIndentCheck.setContentAreaFilled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        editorPanel.add(autoIndentCheck, gridBagConstraints);

        // This box is disabled, yet loadPreferences still sets it and savePreferences still stores
        // its state, so the stored value passes through every open and close unchanged.
        enableHyperlinksCheck.setText("Enable hyperlinks");
        enableHyperlinksCheck.setToolTipText("opening hyperlinks is not yet supported");
        enableHyperlinksCheck.setContentAreaFilled(false);
        enableHyperlinksCheck.setEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        editorPanel.add(enableHyperlinksCheck, gridBagConstraints);

        markOccurrencesCheck.setText("Mark occurrences");
        markOccurrencesCheck.setContentAreaFilled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        editorPanel.add(markOccurrencesCheck, gridBagConstraints);

        // Disabled like the hyperlink box above, and loaded and stored in the same way.
        showInvisiblesCheck.setText("Show invisibles");
        showInvisiblesCheck.setToolTipText("showing invisible characters is not implemented yet - SORRY!");
        showInvisiblesCheck.setContentAreaFilled(false);
        showInvisiblesCheck.setEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        editorPanel.add(showInvisiblesCheck, gridBagConstraints);

        tabulatorsLabel.setText("Tabulators:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.insets = new java.awt.Insets(40, 20, 0, 0);
        editorPanel.add(tabulatorsLabel, gridBagConstraints);

        insertTabsAsSpacesCheck.setText("Insert tabs as spaces");
        insertTabsAsSpacesCheck.setContentAreaFilled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(40, 0, 0, 0);
        editorPanel.add(insertTabsAsSpacesCheck, gridBagConstraints);

        tabSizePanel.setOpaque(false);
        // One row of three equal cells with 3-pixel gaps, holding the label, the three-column
        // field and the unit.
        tabSizePanel.setLayout(new java.awt.GridLayout(1, 3, 3, 0));

        tabSizeLabel.setText("Tab size:");
        tabSizePanel.add(tabSizeLabel);

        tabSizeField.setColumns(3);
        // loadPreferences replaces this text with the stored width, and savePreferences parses it
        // as an int.
        tabSizeField.setText("jTextField1");
        tabSizePanel.add(tabSizeField);

        spacesLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        spacesLabel.setText("spaces");
        tabSizePanel.add(spacesLabel);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(0, 4, 0, 0);
        editorPanel.add(tabSizePanel, gridBagConstraints);

        editorSpacerPanel.setOpaque(false);

        // Minimum 0, preferred 10 and maximum Short.MAX_VALUE in both directions, so together with
        // its grid weights the spacer can take all remaining space.
        GroupLayout editorSpacerPanelLayout = new GroupLayout(editorSpacerPanel);
        editorSpacerPanel.setLayout(editorSpacerPanelLayout);
        editorSpacerPanelLayout.setHorizontalGroup(
            editorSpacerPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 10, Short.MAX_VALUE)
        );
        editorSpacerPanelLayout.setVerticalGroup(
            editorSpacerPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 10, Short.MAX_VALUE)
        );

        // Row 10, below the restart notice in row 9. Weights of 1 in both directions make this the
        // only cell that grows.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        editorPanel.add(editorSpacerPanel, gridBagConstraints);

        // setEnabled(false) makes the look and feel draw the notice in its disabled colour.
        restartNoticeLabel.setText("Any changes on this page require a restart of the application to take effect.");
        restartNoticeLabel.setEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(20, 0, 0, 0);
        editorPanel.add(restartNoticeLabel, gridBagConstraints);

        settingsTabs.addTab("Editor", editorPanel);

        // The tabbed pane fills row 0 of the content pane and receives all extra space when the
        // dialog is resized.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        getContentPane().add(settingsTabs, gridBagConstraints);

        closeButton.setText("Close");
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCloseClicked(evt);
            }
        });
        // The Close button gets weightx 1 but no fill, so its cell spans the width while the EAST
        // anchor keeps the button at the right edge, 20 pixels in.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 20, 20);
        getContentPane().add(closeButton, gridBagConstraints);

        // Sizes the dialog to its preferred size now; refreshLicenseDisplay packs again once the
        // license details are filled in.
        pack();
    }//GEN-END:initComponents

    // Lets the user choose a folder and appends its URL form as a new line of the pipeline paths;
    // a null result from the picker leaves the text unchanged. The string key passed to the picker
    // differs for each add handler and goes to DiskFile together with app.getPreferences().
    private void addPipelinePathFromFolder(ActionEvent evt)//GEN-FIRST:event_addPipelinePathFromFolder
    {//GEN-HEADEREND:event_addPipelinePathFromFolder
        java.util.Vector             ff = new java.util.Vector();
        DiskFile resolved = DiskFile.PickFolder(new JFrame(), "Select pipeline templates folder", "pipelinetemplates", null, app.getPreferences());

        if (resolved != null)
        {
            // trim removes trailing line breaks, so the endsWith tests never match and a newline
            // is added exactly when some text remains. For example, "a\n\n" becomes "a", then
            // "a\n" plus the URL, while an area holding only blanks ends up with the URL alone.
            // Leading blank lines are dropped as well.
            String newValue = pipelinePathsArea.getText().trim();

            if (!newValue.endsWith("\n") && !newValue.endsWith("\r\n")  && !newValue.endsWith("\r")  && newValue.trim().length() != 0)
                newValue += "\n";

            // Entries are written as URL strings, the form the encodings hint asks for.
            newValue += resolved.toURLString();

            pipelinePathsArea.setText(newValue);
        }
    }//GEN-LAST:event_addPipelinePathFromFolder

    // Puts the default block, the same text loadPreferences falls back to for CustomEncodings, in
    // front of whatever is already there. Nothing checks for an existing copy, so each click adds
    // another block. The ${application:BundledResources} token is written literally; this dialog
    // does not expand it.
    private void insertEncodingDefaults(ActionEvent evt)//GEN-FIRST:event_insertEncodingDefaults
    {//GEN-HEADEREND:event_insertEncodingDefaults
        String defaults = "// upCast's bundled default encoding files:\n${application:BundledResources}/encodings/\n\n// add your own custom *.encoding files or search folders below here:\n";

        customEncodingsArea.setText(defaults + customEncodingsArea.getText());
    }//GEN-LAST:event_insertEncodingDefaults

    // Same as insertEncodingDefaults, but with the catalog block that loadPreferences uses for
    // Catalogs. The text only reaches the AppUI when savePreferences runs on close.
    private void insertCatalogDefaults(ActionEvent evt)//GEN-FIRST:event_insertCatalogDefaults
    {//GEN-HEADEREND:event_insertCatalogDefaults
        String defaults = "// upCast's bundled default catalog file:\n${application:BundledResources}/root-catalog\n\n// add your own catalogs below here:\n";

        catalogsArea.setText(defaults + catalogsArea.getText());
    }//GEN-LAST:event_insertCatalogDefaults

    // Same append steps as addPipelinePathFromFolder, but into the custom encodings area and with
    // its own picker key. A folder entry sits alongside single files, one per line.
    private void addEncodingsFolder(ActionEvent evt)//GEN-FIRST:event_addEncodingsFolder
    {//GEN-HEADEREND:event_addEncodingsFolder
        java.util.Vector             ff = new java.util.Vector();
        DiskFile resolved = DiskFile.PickFolder(new JFrame(), "Select folder with custom encoding (*.encoding) files", "customencodings", null, app.getPreferences());

        if (resolved != null)
        {
            String newValue = this.customEncodingsArea.getText().trim();

            if (!newValue.endsWith("\n") && !newValue.endsWith("\r\n")  && !newValue.endsWith("\r")  && newValue.trim().length() != 0)
                newValue += "\n";

            newValue += resolved.toURLString();

            customEncodingsArea.setText(newValue);
        }
    }//GEN-LAST:event_addEncodingsFolder

    // Like addEncodingsFolder but picks a single file. ff carries the encoding file filter that
    // PickFileOpen receives, and the result is appended by the same newline rule.
    private void addEncodingFile(ActionEvent evt)//GEN-FIRST:event_addEncodingFile
    {//GEN-HEADEREND:event_addEncodingFile
        java.util.Vector             ff = new java.util.Vector();
        ff.add(new UnicodeEncodingConverter.EncodingFileFilter());
        DiskFile resolved = DiskFile.PickFileOpen(new JFrame(), "Select custom encoding (*.encoding)", "customencodings", ff, app.getPreferences());

        if (resolved != null)
        {
            String newValue = this.customEncodingsArea.getText().trim();

            if (!newValue.endsWith("\n") && !newValue.endsWith("\r\n")  && !newValue.endsWith("\r")  && newValue.trim().length() != 0)
                newValue += "\n";

            newValue += resolved.toURLString();

            customEncodingsArea.setText(newValue);
        }
    }//GEN-LAST:event_addEncodingFile

    // A plain click only applies the values to the AppUI, through onWindowClosing. With Alt held,
    // the values are applied, saveUserPreferences is called, and onWindowClosing then applies them
    // a second time before disposing.
    private void onCloseClicked(ActionEvent evt)//GEN-FIRST:event_onCloseClicked
    {//GEN-HEADEREND:event_onCloseClicked
        // getModifiers returns a bit set; masking with ALT_MASK and comparing tests the Alt bit
        // alone, so Alt pressed together with Shift or other keys still counts.
        if ((evt.getModifiers() & ActionEvent.ALT_MASK) == ActionEvent.ALT_MASK)
        {//alt-click to store prefs permanently
            this.savePreferences();
            app.saveUserPreferences();
        }

        // evt is passed as null; onWindowClosing never reads its argument.
        onWindowClosing(null);
    }//GEN-LAST:event_onCloseClicked

    // Shared end of every close path: the Close button, Enter on the default button and the
    // window's close box. Each of these applies the values before disposal, so closing the dialog
    // never discards edits.
    private void onWindowClosing(WindowEvent evt)//GEN-FIRST:event_onWindowClosing
    {//GEN-HEADEREND:event_onWindowClosing
        this.savePreferences();

        // dispose releases the native window resources; a new PreferencesDialog loads all values
        // again through its constructor.
        this.setVisible(false);
        this.dispose();
    }//GEN-LAST:event_onWindowClosing

    // Delegates to app.checkLicense and then redraws the license tab from whatever license app
    // reports afterwards; the redraw runs even if nothing changed.
    private void pickLicense(ActionEvent evt)//GEN-FIRST:event_pickLicense
    {//GEN-HEADEREND:event_pickLicense
        app.checkLicense();

        refreshLicenseDisplay();
    }//GEN-LAST:event_pickLicense

    // Appends one picked catalog file, with no file filter, using the same newline rule as the
    // other add handlers.
    private void addCatalogFile(ActionEvent evt)//GEN-FIRST:event_addCatalogFile
    {//GEN-HEADEREND:event_addCatalogFile
        DiskFile resolved = DiskFile.PickFileOpen(new JFrame(), "Select OASIS or XML catalog file", "xmlcatalog", null, app.getPreferences());

        if (resolved != null)
        {
            String newValue = this.catalogsArea.getText().trim();

            if (!newValue.endsWith("\n") && !newValue.endsWith("\r\n")  && !newValue.endsWith("\r")  && newValue.trim().length() != 0)
                newValue += "\n";

            newValue += resolved.toURLString();

            catalogsArea.setText(newValue);
        }
    }//GEN-LAST:event_addCatalogFile

    // Creates a new UpdateChecker for the AppUI on each click and runs its check with the flag set
    // to true; this dialog does nothing with the outcome.
    private void checkForUpdates(ActionEvent evt)//GEN-FIRST:event_checkForUpdates
    {//GEN-HEADEREND:event_checkForUpdates
        (new UpdateChecker(app)).performUpdateCheckWithUI(true);
    }//GEN-LAST:event_checkForUpdates

    // chooseLicenseFile receives this dialog's root pane, and its result goes straight to
    // setApplicationLicense. The license tab is then redrawn from whatever app reports.
    private void importLicense(ActionEvent evt)//GEN-FIRST:event_importLicense
    {//GEN-HEADEREND:event_importLicense
        app.setApplicationLicense(app.chooseLicenseFile(this.getRootPane()));

        refreshLicenseDisplay();
    }//GEN-LAST:event_importLicense

    // Copies each preference into its widget. The second argument of each getter is the value
    // shown when nothing is stored, and several of them match the fallbacks savePreferences writes
    // for unparseable input.
    private void loadPreferences()
    {
        // Read from the live external logger rather than from the LogFilterSpec preference that
        // savePreferences writes, so the combo shows the logger's current filter text.
        this.logFilterCombo.setSelectedItem(app.getExternalLogger().getFilter().toString());

        this.checkUpdatesOnLaunchCheck.setSelected(app.getPreferenceAsBoolean("CheckVersionOnLaunch", false));
        this.createDocOnLaunchCheck.setSelected(app.getPreferenceAsBoolean("OpenNewDocOnLaunch", true));
        this.reopenDocsOnLaunchCheck.setSelected(app.getPreferenceAsBoolean("OpenLastOpenDocsOnLaunch", true));
        // Read as a string so any stored form goes straight into the text field; savePreferences
        // writes it back as a Long.
        this.recentDocsCountField.setText(app.getPreferenceAsString("RecentDocumentsCount", "10"));

        // The catalog and encoding defaults here are the same texts the two Insert defaults
        // buttons prepend; they have to be changed together.
        String defaults = "// upCast's bundled default catalog file:\n${application:BundledResources}/root-catalog\n\n// add your own catalogs below here:\n";
        this.catalogsArea.setText(app.getPreferenceAsString("Catalogs", defaults));

        defaults = "// upCast's bundled default encoding files:\n${application:BundledResources}/encodings/\n\n// add your own custom *.encoding files or search folders below here:\n";
        this.customEncodingsArea.setText(app.getPreferenceAsString("CustomEncodings", defaults));

        // With the empty fallback, the font area starts blank when nothing is stored.
        this.fontConfigArea.setText(app.getPreferenceAsString("FontConfiguration", ""));

        // The pipeline paths default has no matching insert button; this is the only place it
        // appears.
        defaults = "// upCast's bundled templates:\n${application:BundledResources}/templates\n\n// add your own pipeline template paths here:\n";
        this.pipelinePathsArea.setText(app.getPreferenceAsString("PipelineTemplatePaths", defaults));

        this.highlightBracketsCheck.setSelected(app.getPreferenceAsBoolean("EditorShowMatchingBrackets", true));
        this.autoIndentCheck.setSelected(app.getPreferenceAsBoolean("EditorAutoIndent", true));
        this.autoBalanceCheck.setSelected(app.getPreferenceAsBoolean("EditorAutoBalance", true));
        // The two disabled editor boxes are loaded like the others.
        this.enableHyperlinksCheck.setSelected(app.getPreferenceAsBoolean("EditorEnableHyperlinks", false));
        this.markOccurrencesCheck.setSelected(app.getPreferenceAsBoolean("EditorMarkOccurrences", false));
        this.showInvisiblesCheck.setSelected(app.getPreferenceAsBoolean("EditorShowInvisibles", false));
        this.insertTabsAsSpacesCheck.setSelected(app.getPreferenceAsBoolean("EditorTabAsSpaces", false));
        // Concatenation with the empty string turns the int into its decimal text, so 4 becomes
        // "4".
        this.tabSizeField.setText("" + app.getPreferenceAsInt("EditorTabWidth", 4));

        // Stored values are matched without regard to case, and anything other than restore-size
        // or restore-all, including an unknown string, selects index 0. For example, "Restore-All"
        // selects index 2, and savePreferences later writes it back as "restore-all".
        String behaviour = app.getPreferenceAsString("ViewSwitchBehaviour", "keep");

        if (behaviour.equalsIgnoreCase("restore-size"))
            viewSwitchCombo.setSelectedIndex(1);
        else if (behaviour.equalsIgnoreCase("restore-all"))
            viewSwitchCombo.setSelectedIndex(2);
        else
            viewSwitchCombo.setSelectedIndex(0);

        // Stored in bytes and shown in kilobytes: the fallback 8192 * 1024 = 8388608 displays as
        // 8192. Integer division truncates, so a stored 10000 would show as 9 and be saved back as
        // 9216.
        logFileSizeField.setText("" + ((app.getPreferenceAsInt("LogfileSizeLimit", 8192 * 1024) / 1024)));

        // This also packs the dialog, sizing it around the filled-in license details.
        refreshLicenseDisplay();
    }

    // Writes every widget back into the AppUI's preferences. Invalid numbers in the three numeric
    // fields are replaced by fixed fallbacks instead of being rejected, and the method ends by
    // calling the AppUI's XML catalog update after all values are set.
    private void savePreferences()
    {
        // getEditor().getItem() returns the text in the editable field, which may be a typed spec
        // that is not in the list. The logger is updated first, and the filterspec it reports
        // afterwards is what gets stored, not the raw text.
        app.updateExternalLoggerFilter(this.logFilterCombo.getEditor().getItem().toString());
        app.setPreference("LogFilterSpec", app.getExternalLogger().getFilterspec());

        // Check box states are stored as Boolean objects.
        app.setPreference("CheckVersionOnLaunch", new Boolean(this.checkUpdatesOnLaunchCheck.isSelected()));
        app.setPreference("OpenNewDocOnLaunch", new Boolean(this.createDocOnLaunchCheck.isSelected()));
        app.setPreference("OpenLastOpenDocsOnLaunch", new Boolean(this.reopenDocsOnLaunchCheck.isSelected()));

        try
        {
            // Parsed as a decimal long after trimming, so " 25 " stores 25 and "-3" stores -3;
            // only text that fails to parse, such as an empty field, reaches the catch.
            app.setPreference("RecentDocumentsCount", new Long(this.recentDocsCountField.getText().trim()));
        }
        catch (NumberFormatException ex)
        {
            // Text that is not a decimal number falls back to 10, the default loadPreferences uses.
            app.setPreference("RecentDocumentsCount", new Long(10));
        }

        // Text areas are stored verbatim, including comment lines and blank lines.
        app.setPreference("Catalogs", this.catalogsArea.getText());
        app.setPreference("CustomEncodings", this.customEncodingsArea.getText());

        app.setPreference("FontConfiguration", this.fontConfigArea.getText());

        app.setPreference("PipelineTemplatePaths", this.pipelinePathsArea.getText());

        // Stored for all seven editor boxes, including the two disabled ones.
        app.setPreference("EditorAutoBalance", this.autoBalanceCheck.isSelected());
        app.setPreference("EditorAutoIndent", this.autoIndentCheck.isSelected());
        app.setPreference("EditorEnableHyperlinks", this.enableHyperlinksCheck.isSelected());
        app.setPreference("EditorMarkOccurrences", this.markOccurrencesCheck.isSelected());
        app.setPreference("EditorShowInvisibles", this.showInvisiblesCheck.isSelected());
        app.setPreference("EditorShowMatchingBrackets", this.highlightBracketsCheck.isSelected());
        app.setPreference("EditorTabAsSpaces", this.insertTabsAsSpacesCheck.isSelected());
        try
        {
            // Unlike the recent-documents count, this text is not trimmed, so " 4" fails to parse.
            // Any exception, not only NumberFormatException, leads to a debug log entry and a
            // width of 4, the same value loadPreferences shows when nothing is stored.
            app.setPreference("EditorTabWidth", Integer.parseInt(this.tabSizeField.getText()));
        }
        catch (Exception ex)
        {
            app.getLogger().debug("tab size must be an integer (" + this.tabSizeField.getText() + " is not parseable as an integer!) - setting 4 as default [" + ex.toString() + "]");
            app.setPreference("EditorTabWidth", IntegerCache.valueOf(4));
        }

        // Index 1 stores restore-size, index 2 stores restore-all, and any other index, including
        // -1 for no selection, stores keep; this is the reverse of the mapping in loadPreferences.
        switch (viewSwitchCombo.getSelectedIndex())
        {
            case 1:
                app.setPreference("ViewSwitchBehaviour", "restore-size");
                break;
            case 2:
                app.setPreference("ViewSwitchBehaviour", "restore-all");
                break;
            default:
                app.setPreference("ViewSwitchBehaviour", "keep");
                break;
        }

        try
        {
            // Kilobytes are multiplied by 1024 in int arithmetic, so 8192 gives 8388608. An entry
            // above 2097151 overflows int instead of throwing and is stored wrapped. Text that
            // does not parse stores the 8192 KB fallback.
            app.setPreference("LogfileSizeLimit", IntegerCache.valueOf(Integer.parseInt(logFileSizeField.getText()) * 1024));
        }
        catch (Exception ignore)
        {
            app.setPreference("LogfileSizeLimit", IntegerCache.valueOf(8192 * 1024));
        }

        // Called after every preference, Catalogs included, has been set, and on every save
        // whether or not the catalog text changed.
        app.updateXMLCatalogInfoFromPreferences();
    }

    // Shows the AppUI's current license in the details panel, and its location in the path field
    // or a notice when app reports none. invalidate followed by pack resizes the whole dialog to
    // fit, so the window can change size after a license change.
    private void refreshLicenseDisplay()
    {
        this.licenseDetailsPanel.showLicense(app.getApplicationLicense());

        if (app.getApplicationLicense() != null)
            this.licensePathField.setText(app.getApplicationLicense().getLocation());
        else
            this.licensePathField.setText("*** no license found ***");

        this.licenseDetailsPanel.invalidate();
        this.pack();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton addCatalogButton;
    // This button and addEncodingsFolderButton are the only components of encodingButtonsPanel.
    private javax.swing.JButton addEncodingButton;
    private javax.swing.JButton addEncodingsFolderButton;
    private javax.swing.JButton addPipelinePathButton;
    private javax.swing.JPanel applicationSettingsPanel;
    private javax.swing.JCheckBox autoBalanceCheck;
    private javax.swing.JCheckBox autoIndentCheck;
    private javax.swing.JButton checkUpdatesNowButton;
    private javax.swing.JCheckBox checkUpdatesOnLaunchCheck;
    // One entry per line. addCatalogFile appends URLs at the end and insertCatalogDefaults
    // prepends a block; the whole text is stored as Catalogs.
    private javax.swing.JTextArea catalogsArea;
    private javax.swing.JLabel catalogFilesLabel;
    private javax.swing.JPanel catalogsPanel;
    private javax.swing.JScrollPane catalogsScroll;
    private javax.swing.JLabel catalogStatusLabel;
    // The root pane's default button, so Enter closes the dialog and applies the values.
    private javax.swing.JButton closeButton;
    private javax.swing.JCheckBox createDocOnLaunchCheck;
    private javax.swing.JLabel customEncodingsLabel;
    private javax.swing.JPanel encodingButtonsPanel;
    private javax.swing.JPanel encodingsPanel;
    // Holds one file or folder reference per line, filled by two add handlers and one defaults
    // handler; the text is stored as CustomEncodings.
    private javax.swing.JTextArea customEncodingsArea;
    private javax.swing.JLabel customEncodingsHintLabel;
    private javax.swing.JScrollPane customEncodingsScroll;
    // Disabled in initComponents but still loaded and saved.
    private javax.swing.JCheckBox enableHyperlinksCheck;
    private javax.swing.JPanel editorPanel;
    private javax.swing.JPanel editorSpacerPanel;
    private javax.swing.JTextArea fontConfigArea;
    private javax.swing.JLabel fontConfigHintLabel;
    private javax.swing.JLabel fontConfigLabel;
    private javax.swing.JPanel fontConfigPanel;
    private javax.swing.JScrollPane fontConfigScroll;
    private javax.swing.JMenuItem fatalMenuItem;
    private javax.swing.JCheckBox highlightBracketsCheck;
    private javax.swing.JButton importLicenseButton;
    private javax.swing.JButton insertCatalogDefaultsButton;
    private javax.swing.JButton insertEncodingDefaultsButton;
    private javax.swing.JCheckBox insertTabsAsSpacesCheck;
    private javax.swing.JLabel licenseLocationLabel;
    // Used only during construction: initComponents lays it out and the constructor removes it
    // again.
    private javax.swing.JPanel licenseDetailsPanel2;
    // Written only by refreshLicenseDisplay; the user cannot edit it.
    private javax.swing.JTextField licensePathField;
    private javax.swing.JPanel licensePanel;
    private javax.swing.JLabel logFileHintLabel;
    private javax.swing.JLabel logFileKbLabel;
    // Holds kilobytes; the stored preference is this number times 1024.
    private javax.swing.JTextField logFileSizeField;
    private javax.swing.JLabel logFileSizeLabel;
    // Raw type: loadPreferences selects an item by string, and savePreferences reads the editor
    // text rather than the selection.
    private javax.swing.JComboBox logFilterCombo;
    private javax.swing.JLabel logFilterLabel;
    private javax.swing.JCheckBox markOccurrencesCheck;
    private javax.swing.JMenuItem offMenuItem;
    private javax.swing.JLabel optionsLabel;
    private javax.swing.JButton pickLicenseButton;
    private javax.swing.JPanel pipelinePanel;
    private javax.swing.JLabel pipelinePathsLabel;
    // Filled only by addPipelinePathFromFolder and loadPreferences; stored verbatim as
    // PipelineTemplatePaths.
    private javax.swing.JTextArea pipelinePathsArea;
    private javax.swing.JScrollPane pipelinePathsScroll;
    private javax.swing.JPopupMenu popupMenu;
    // Parsed with Long after trimming; unparseable text is saved as 10.
    private javax.swing.JTextField recentDocsCountField;
    private javax.swing.JLabel recentDocsLabel;
    private javax.swing.JLabel recentDocsSuffixLabel;
    private javax.swing.JCheckBox reopenDocsOnLaunchCheck;
    private javax.swing.JLabel restartNoticeLabel;
    private javax.swing.JLabel spacesLabel;
    // Disabled in initComponents but still loaded and saved.
    private javax.swing.JCheckBox showInvisiblesCheck;
    private javax.swing.JTabbedPane settingsTabs;
    // Parsed with Integer.parseInt without trimming; unparseable text is saved as 4.
    private javax.swing.JTextField tabSizeField;
    private javax.swing.JLabel tabSizeLabel;
    private javax.swing.JPanel tabSizePanel;
    private javax.swing.JLabel tabulatorsLabel;
    private javax.swing.JLabel viewSwitchLabel;
    // Only its selected index is stored, through the three-way mapping shared by loadPreferences
    // and savePreferences.
    private javax.swing.JComboBox viewSwitchCombo;
    // End of variables declaration//GEN-END:variables

}
