/*
 * Builds a read-only Swing view of one license: an upper grid of labelled text areas for the
 * license's header fields and, below it, a table with one row per feature. The constructor builds
 * and lays out every component once through buildComponents, filling the fields and table with
 * fixed sample content. showLicense must then be called to overwrite every field and to replace
 * the table model with rows built from the given license. A null license puts "(n/a)" in every
 * field, and the table is then built from a newly constructed UpcastLicense.
 */
package de.lanrovia.upcast.menu;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.util.Utility;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Panel showing the details and the features of the active license.
 */

public class LicenseDetailsPanel extends JPanel
{
    /**
     * Each value field is a non-editable JTextArea paired with a JLabel, and showLicense writes
     * into these areas; the labels stay fixed after buildComponents.
     */
    private JTextArea creationDateArea;
    private JTextArea distributionScopeArea;
    private JTable    featureTable;
    private JScrollPane tableScroll;
    private JPanel    innerPanel;
    private JTextArea fromVersionArea;
    private JLabel adminContactLabel;
    private JLabel creationDateLabel;
    private JLabel distributionScopeLabel;
    private JLabel fromVersionLabel;
    private JLabel licenseFlagsLabel;
    private JLabel licenseeLabel;
    private JLabel licenseeDetailsLabel;
    private JLabel referencesLabel;
    private JLabel registrarLabel;
    private JLabel maxRuntimeLabel;
    private JLabel signatureLabel;
    private JLabel technicalContactLabel;
    private JLabel toVersionLabel;
    private JLabel userScopeLabel;
    private JTextArea licenseFlagsArea;
    private JPanel    detailsPanel;
    private JTextArea licenseeArea;
    private JTextArea adminContactArea;
    private JTextArea licenseeDetailsArea;
    private JTextArea technicalContactArea;
    private JTextArea referencesArea;
    private JTextArea registrarArea;
    private JTextArea maxRuntimeArea;
    private JTextArea signatureArea;
    private JTextArea toVersionArea;
    private JTextArea userScopeArea;

  
     /**
      * Constructor
      */
    public LicenseDetailsPanel()
    {
        // All components are created and laid out here, so showLicense can be called right after
        // construction without further setup.
        buildComponents();
    }
    
       
    /**
     * Initialize all components and lay them out
     */
    private void buildComponents ()
    {    
      // The containers are created first; innerPanel holds the label/value grid and detailsPanel
      // stacks innerPanel above the feature table.
      detailsPanel = new JPanel();
      innerPanel = new JPanel();
      
      adminContactLabel = new JLabel();
      licenseeLabel = new JLabel();
      adminContactArea = new JTextArea();
      licenseeDetailsArea = new JTextArea();
      technicalContactLabel = new JLabel();
      technicalContactArea = new JTextArea();
      licenseeArea = new JTextArea();
      licenseeDetailsLabel = new JLabel();
      registrarLabel = new JLabel();
      registrarArea = new JTextArea();
      creationDateLabel = new JLabel();
      creationDateArea = new JTextArea();
      referencesLabel = new JLabel();
      referencesArea = new JTextArea();
      signatureLabel = new JLabel();
      signatureArea = new JTextArea();
      fromVersionLabel = new JLabel();
      fromVersionArea = new JTextArea();
      toVersionLabel = new JLabel();
      toVersionArea = new JTextArea();
      distributionScopeLabel = new JLabel();
      distributionScopeArea = new JTextArea();
      userScopeLabel = new JLabel();
      userScopeArea = new JTextArea();
      licenseFlagsLabel = new JLabel();
      licenseFlagsArea = new JTextArea();
      maxRuntimeLabel = new JLabel();
      maxRuntimeArea = new JTextArea();

      // The scroll pane wraps featureTable so that long feature lists and the wide Description
      // column can scroll instead of stretching the panel.
      tableScroll = new JScrollPane();
      featureTable = new JTable();

      // This panel and its children are non-opaque, so the parent's background shows through.
      setOpaque(false);
      // The preferred size is 480x432 pixels, while detailsPanel below asks for 466x460; the
      // GridBagLayout with fill BOTH stretches or squeezes detailsPanel to whatever space this
      // panel actually gets.
      setPreferredSize(new Dimension(480, 432));
      setLayout(new GridBagLayout());

      // The titled border is the only frame around the combined field grid and feature table.
      detailsPanel.setBorder(BorderFactory.createTitledBorder("Active License Details"));
      detailsPanel.setAlignmentX(0.0F);
      detailsPanel.setAlignmentY(0.0F);
      detailsPanel.setOpaque(false);
      // detailsPanel uses a GridBagLayout with one column: row 0 is innerPanel and row 1 is the
      // table scroll pane.
      detailsPanel.setPreferredSize(new Dimension(466, 460));
      detailsPanel.setLayout(new GridBagLayout());

      // A null maximum size makes innerPanel report its maximum from its layout instead of from a
      // fixed value.
      innerPanel.setMaximumSize(null);
      innerPanel.setOpaque(false);

      // Every label uses the same 12 pt plain font with trailing alignment, so the label column
      // lines up on its right edge next to the values.
      adminContactLabel.setFont(new Font("Lucida Grande", 0, 12));
      adminContactLabel.setHorizontalAlignment(SwingConstants.TRAILING);
      adminContactLabel.setText("Admin contact:");

      licenseeLabel.setFont(new Font("Lucida Grande", 0, 12));
      licenseeLabel.setHorizontalAlignment(SwingConstants.TRAILING);
      licenseeLabel.setText("Licensee:");

      // Each value area follows the same recipe: 20 columns, one row, not editable, word wrapping
      // and no background. Long values such as addresses therefore wrap onto extra lines instead
      // of being cut off, and showLicense overwrites the initial text.
      adminContactArea.setColumns(20);
      adminContactArea.setEditable(false);
      adminContactArea.setFont(new Font("Lucida Grande", 0, 12));
      adminContactArea.setLineWrap(true);
      adminContactArea.setRows(1);
      adminContactArea.setText("Jane Doe");
      adminContactArea.setWrapStyleWord(true);
      adminContactArea.setAlignmentX(0.0F);
      adminContactArea.setAlignmentY(0.0F);
      adminContactArea.setOpaque(false);

      licenseeDetailsArea.setColumns(20);
      licenseeDetailsArea.setEditable(false);
      licenseeDetailsArea.setFont(new Font("Lucida Grande", 0, 12));
      licenseeDetailsArea.setLineWrap(true);
      licenseeDetailsArea.setRows(1);
      licenseeDetailsArea.setText("Sample Street 1, 00000 Sampletown");
      licenseeDetailsArea.setWrapStyleWord(true);
      licenseeDetailsArea.setAlignmentX(0.0F);
      licenseeDetailsArea.setAlignmentY(0.0F);
      licenseeDetailsArea.setOpaque(false);

      technicalContactLabel.setFont(new Font("Lucida Grande", 0, 12));
      technicalContactLabel.setHorizontalAlignment(SwingConstants.TRAILING);
      technicalContactLabel.setText("Technical contact:");

      technicalContactArea.setColumns(20);
      technicalContactArea.setEditable(false);
      technicalContactArea.setFont(new Font("Lucida Grande", 0, 12));
      technicalContactArea.setLineWrap(true);
      technicalContactArea.setRows(1);
      technicalContactArea.setText("Jane Doe");
      technicalContactArea.setWrapStyleWord(true);
      technicalContactArea.setAlignmentX(0.0F);
      technicalContactArea.setAlignmentY(0.0F);
      technicalContactArea.setOpaque(false);

      licenseeArea.setColumns(20);
      licenseeArea.setEditable(false);
      licenseeArea.setFont(new Font("Lucida Grande", 0, 12));
      licenseeArea.setLineWrap(true);
      licenseeArea.setRows(1);
      licenseeArea.setText("Jane Doe");
      licenseeArea.setWrapStyleWord(true);
      licenseeArea.setAlignmentX(0.0F);
      licenseeArea.setAlignmentY(0.0F);
      licenseeArea.setOpaque(false);

      licenseeDetailsLabel.setFont(new Font("Lucida Grande", 0, 12));
      licenseeDetailsLabel.setHorizontalAlignment(SwingConstants.TRAILING);
      licenseeDetailsLabel.setText("Licensee Details:");
      // Only this label is pinned to the top, because its area can wrap to several lines and the
      // label should stay beside the first line.
      licenseeDetailsLabel.setVerticalAlignment(SwingConstants.TOP);

      registrarLabel.setFont(new Font("Lucida Grande", 0, 12));
      registrarLabel.setHorizontalAlignment(SwingConstants.TRAILING);
      registrarLabel.setText("Registrar:");

      registrarArea.setColumns(20);
      registrarArea.setEditable(false);
      registrarArea.setFont(new Font("Lucida Grande", 0, 12));
      registrarArea.setLineWrap(true);
      registrarArea.setRows(1);
      registrarArea.setText("Jane Doe");
      registrarArea.setWrapStyleWord(true);
      registrarArea.setAlignmentX(0.0F);
      registrarArea.setAlignmentY(0.0F);
      registrarArea.setOpaque(false);

      creationDateLabel.setFont(new Font("Lucida Grande", 0, 12));
      creationDateLabel.setHorizontalAlignment(SwingConstants.TRAILING);
      creationDateLabel.setText("Creation date:");

      creationDateArea.setColumns(20);
      creationDateArea.setEditable(false);
      creationDateArea.setFont(new Font("Lucida Grande", 0, 12));
      creationDateArea.setLineWrap(true);
      creationDateArea.setRows(1);
      creationDateArea.setText("Jane Doe");
      creationDateArea.setWrapStyleWord(true);
      creationDateArea.setAlignmentX(0.0F);
      creationDateArea.setAlignmentY(0.0F);
      creationDateArea.setOpaque(false);

      referencesLabel.setFont(new Font("Lucida Grande", 0, 12));
      referencesLabel.setHorizontalAlignment(SwingConstants.TRAILING);
      referencesLabel.setText("References:");

      referencesArea.setColumns(20);
      referencesArea.setEditable(false);
      referencesArea.setFont(new Font("Lucida Grande", 0, 12));
      referencesArea.setLineWrap(true);
      referencesArea.setRows(1);
      referencesArea.setText("Sample Street 1, 00000 Sampletown");
      referencesArea.setWrapStyleWord(true);
      referencesArea.setAlignmentX(0.0F);
      referencesArea.setAlignmentY(0.0F);
      referencesArea.setOpaque(false);

      signatureLabel.setFont(new Font("Lucida Grande", 0, 12));
      signatureLabel.setHorizontalAlignment(SwingConstants.TRAILING);
      signatureLabel.setText("Signature:");

      signatureArea.setColumns(20);
      signatureArea.setEditable(false);
      // The signature area uses a monospaced font, unlike the other areas, so each character of
      // the identifier takes the same width.
      signatureArea.setFont(new Font("Monospaced", 0, 12));
      signatureArea.setLineWrap(true);
      signatureArea.setRows(1);
      signatureArea.setText("Jane Doe");
      signatureArea.setWrapStyleWord(true);
      signatureArea.setAlignmentX(0.0F);
      signatureArea.setAlignmentY(0.0F);
      signatureArea.setOpaque(false);

      fromVersionLabel.setFont(new Font("Lucida Grande", 0, 12));
      fromVersionLabel.setHorizontalAlignment(SwingConstants.TRAILING);
      fromVersionLabel.setText("from Version:");

      fromVersionArea.setColumns(20);
      fromVersionArea.setEditable(false);
      fromVersionArea.setFont(new Font("Lucida Grande", 0, 12));
      fromVersionArea.setLineWrap(true);
      fromVersionArea.setRows(1);
      // The version areas are later given a fixed width of 64 pixels in the layout, so the
      // from-version and to-version values fit side by side on one row.
      fromVersionArea.setText("10.11.12\n");
      fromVersionArea.setWrapStyleWord(true);
      fromVersionArea.setAlignmentX(0.0F);
      fromVersionArea.setAlignmentY(0.0F);
      fromVersionArea.setOpaque(false);

      toVersionLabel.setFont(new Font("Lucida Grande", 0, 12));
      toVersionLabel.setHorizontalAlignment(SwingConstants.TRAILING);
      toVersionLabel.setText("to Version:");

      toVersionArea.setColumns(20);
      toVersionArea.setEditable(false);
      toVersionArea.setFont(new Font("Lucida Grande", 0, 12));
      toVersionArea.setLineWrap(true);
      toVersionArea.setRows(1);
      toVersionArea.setText("10.11.12\n");
      toVersionArea.setWrapStyleWord(true);
      toVersionArea.setAlignmentX(0.0F);
      toVersionArea.setAlignmentY(0.0F);
      toVersionArea.setOpaque(false);

      distributionScopeLabel.setFont(new Font("Lucida Grande", 0, 12));
      distributionScopeLabel.setHorizontalAlignment(SwingConstants.TRAILING);
      distributionScopeLabel.setText("Distribution scope:");

      distributionScopeArea.setColumns(20);
      distributionScopeArea.setEditable(false);
      distributionScopeArea.setFont(new Font("Lucida Grande", 0, 12));
      distributionScopeArea.setLineWrap(true);
      distributionScopeArea.setRows(1);
      distributionScopeArea.setText("Jane Doe");
      distributionScopeArea.setWrapStyleWord(true);
      distributionScopeArea.setAlignmentX(0.0F);
      distributionScopeArea.setAlignmentY(0.0F);
      distributionScopeArea.setOpaque(false);

      userScopeLabel.setFont(new Font("Lucida Grande", 0, 12));
      userScopeLabel.setHorizontalAlignment(SwingConstants.TRAILING);
      userScopeLabel.setText("User scope:");

      userScopeArea.setColumns(20);
      userScopeArea.setEditable(false);
      userScopeArea.setFont(new Font("Lucida Grande", 0, 12));
      userScopeArea.setLineWrap(true);
      userScopeArea.setRows(1);
      userScopeArea.setText("Jane Doe");
      userScopeArea.setWrapStyleWord(true);
      userScopeArea.setAlignmentX(0.0F);
      userScopeArea.setAlignmentY(0.0F);
      userScopeArea.setOpaque(false);

      licenseFlagsLabel.setFont(new Font("Lucida Grande", 0, 12));
      licenseFlagsLabel.setHorizontalAlignment(SwingConstants.TRAILING);
      licenseFlagsLabel.setText("License flags:");

      licenseFlagsArea.setColumns(20);
      licenseFlagsArea.setEditable(false);
      licenseFlagsArea.setFont(new Font("Lucida Grande", 0, 12));
      licenseFlagsArea.setLineWrap(true);
      licenseFlagsArea.setRows(1);
      licenseFlagsArea.setText("Jane Doe");
      licenseFlagsArea.setWrapStyleWord(true);
      licenseFlagsArea.setAlignmentX(0.0F);
      licenseFlagsArea.setAlignmentY(0.0F);
      licenseFlagsArea.setOpaque(false);

      maxRuntimeLabel.setFont(new Font("Lucida Grande", 0, 12));
      maxRuntimeLabel.setHorizontalAlignment(SwingConstants.TRAILING);
      maxRuntimeLabel.setText("Max. conversion running time:");

      maxRuntimeArea.setColumns(20);
      maxRuntimeArea.setEditable(false);
      maxRuntimeArea.setFont(new Font("Lucida Grande", 0, 12));
      maxRuntimeArea.setLineWrap(true);
      maxRuntimeArea.setRows(1);
      maxRuntimeArea.setText("Jane Doe");
      maxRuntimeArea.setWrapStyleWord(true);
      maxRuntimeArea.setAlignmentX(0.0F);
      maxRuntimeArea.setAlignmentY(0.0F);
      maxRuntimeArea.setOpaque(false);

      // innerPanel uses the swing-layout GroupLayout; the horizontal and vertical groups below
      // must each contain every component, or the layout fails at runtime.
      GroupLayout layout = new GroupLayout(innerPanel);
      innerPanel.setLayout(layout);
      // Horizontally there are two columns: the labels in a trailing-aligned group and the areas
      // in a leading-aligned group. toVersionLabel sits inside the value column between the two
      // 64-pixel version areas, so both versions share one row. licenseeArea and
      // licenseeDetailsArea are added outside the inner sequence, so they skip the extra related
      // gap the other areas get.
      layout.setHorizontalGroup(
          layout.createParallelGroup(GroupLayout.LEADING)
          .add(layout.createSequentialGroup()
              .addContainerGap()
              .add(layout.createParallelGroup(GroupLayout.TRAILING)
                  .add(licenseeDetailsLabel)
                  .add(licenseeLabel)
                  .add(adminContactLabel)
                  .add(technicalContactLabel)
                  .add(registrarLabel)
                  .add(creationDateLabel)
                  .add(referencesLabel)
                  .add(signatureLabel)
                  .add(fromVersionLabel)
                  .add(distributionScopeLabel)
                  .add(userScopeLabel)
                  .add(licenseFlagsLabel)
                  .add(maxRuntimeLabel))
                  .addPreferredGap(LayoutStyle.RELATED)
              .add(layout.createParallelGroup(GroupLayout.LEADING)
                  .add(layout.createSequentialGroup()
                      .addPreferredGap(LayoutStyle.RELATED)
                      .add(layout.createParallelGroup(GroupLayout.LEADING)
                          .add(layout.createSequentialGroup()
                              .add(fromVersionArea, GroupLayout.PREFERRED_SIZE, 64, GroupLayout.PREFERRED_SIZE)
                              .addPreferredGap(LayoutStyle.RELATED)
                              .add(toVersionLabel)
                              .addPreferredGap(LayoutStyle.RELATED)
                              .add(toVersionArea, GroupLayout.PREFERRED_SIZE, 64, GroupLayout.PREFERRED_SIZE))
                          .add(adminContactArea)
                          .add(technicalContactArea)
                          .add(registrarArea)
                          .add(creationDateArea)
                          .add(referencesArea)
                          .add(signatureArea)
                          .add(distributionScopeArea)
                          .add(userScopeArea)
                          .add(licenseFlagsArea)
                          .add(maxRuntimeArea)))
                  .add(licenseeArea)
                  .add(licenseeDetailsArea))
                  .addContainerGap())
          );
      // Vertically each row is a group separated by related gaps. BASELINE groups line up the
      // label text with the first text line of its area. The licensee-details row uses a TRAILING
      // group so its multi-line area and top-pinned label share a bottom edge. Most areas are held
      // at a fixed height of 15 pixels, while the licensee, licensee-details, admin-contact and
      // references areas keep their preferred height and can grow when their text wraps. The
      // closing container gap absorbs any spare height.
      layout.setVerticalGroup(
          layout.createParallelGroup(GroupLayout.LEADING)
          .add(layout.createSequentialGroup()
              .add(layout.createParallelGroup(GroupLayout.BASELINE)
                  .add(licenseeLabel)
                  .add(licenseeArea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
              .addPreferredGap(LayoutStyle.RELATED)
              .add(layout.createParallelGroup(GroupLayout.TRAILING)
                  .add(licenseeDetailsLabel)
                  .add(licenseeDetailsArea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
              .addPreferredGap(LayoutStyle.RELATED)
              .add(layout.createParallelGroup(GroupLayout.BASELINE)
                  .add(adminContactLabel)
                  .add(adminContactArea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
              .addPreferredGap(LayoutStyle.RELATED)
              .add(layout.createParallelGroup(GroupLayout.BASELINE)
                  .add(technicalContactLabel)
                  .add(technicalContactArea, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE))
              .addPreferredGap(LayoutStyle.RELATED)
              .add(layout.createParallelGroup(GroupLayout.BASELINE)
                  .add(registrarLabel)
                  .add(registrarArea, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE))
              .addPreferredGap(LayoutStyle.RELATED)
              .add(layout.createParallelGroup(GroupLayout.BASELINE)
                  .add(creationDateLabel)
                  .add(creationDateArea, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE))
              .addPreferredGap(LayoutStyle.RELATED)
              .add(layout.createParallelGroup(GroupLayout.BASELINE)
                  .add(referencesLabel)
                  .add(referencesArea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
              .addPreferredGap(LayoutStyle.RELATED)
              .add(layout.createParallelGroup(GroupLayout.BASELINE)
                  .add(signatureLabel)
                  .add(signatureArea, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE))
              .addPreferredGap(LayoutStyle.RELATED)
              .add(layout.createParallelGroup(GroupLayout.BASELINE)
                  .add(fromVersionLabel)
                  .add(fromVersionArea, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
                  .add(toVersionLabel)
                  .add(toVersionArea, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE))
              .addPreferredGap(LayoutStyle.RELATED)
              .add(layout.createParallelGroup(GroupLayout.BASELINE)
                  .add(distributionScopeLabel)
                  .add(distributionScopeArea, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE))
              .addPreferredGap(LayoutStyle.RELATED)
              .add(layout.createParallelGroup(GroupLayout.BASELINE)
                  .add(userScopeLabel)
                  .add(userScopeArea, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE))
              .addPreferredGap(LayoutStyle.RELATED)
              .add(layout.createParallelGroup(GroupLayout.BASELINE)
                  .add(licenseFlagsLabel)
                  .add(licenseFlagsArea, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE))
              .addPreferredGap(LayoutStyle.RELATED)
              .add(layout.createParallelGroup(GroupLayout.BASELINE)
                  .add(maxRuntimeLabel)
                  .add(maxRuntimeArea, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE))
              .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
          );
      // innerPanel sits at row 0 of detailsPanel and fills only horizontally with no vertical
      // weight, so it keeps its preferred height and the table row below gets all extra height.
      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
      gridBagConstraints.weightx = 1.0;
      detailsPanel.add(innerPanel, gridBagConstraints);

      // Like the other containers, the scroll pane is non-opaque, with zero Y alignment and no
      // fixed maximum or minimum size.
      tableScroll.setAlignmentY(0.0F);
      tableScroll.setMaximumSize(null);
      tableScroll.setMinimumSize(null);
      tableScroll.setOpaque(false);
      // The scroll pane asks for 454x440 pixels; the GridBag constraints further down let it grow
      // or shrink with detailsPanel.
      tableScroll.setPreferredSize(new Dimension(454, 440));

      // The initial model holds five rows that show only a row number, under the same five column
      // headers that showLicense uses later.
      featureTable.setModel(
          new DefaultTableModel(
              new Object[][] {
                  {"1", null, null, null, null},
                  {"2", null, null, null, null},
                  {"3", null, null, null, null},
                  {"4", null, null, null, null},
                  {"5", null, null, null, null},
              },
              new String[] {
                  "Feature", "Valid", "Functionality", "Expires", "Description"
              }
          )
          {
            // Each entry of this array says whether one column is editable, indexed by column
            // number; it has one entry for each of the five columns.
            boolean[] editable = {false, false, false, false, false};
            @Override
            public boolean isCellEditable(int row, int column)
            {
              // The answer depends only on the column, so a whole column is either editable or
              // read-only for every row.
              return editable[column];
            }
          }
          );
      featureTable.setAlignmentX(0.0F);
      featureTable.setAlignmentY(0.0F);
      // With AUTO_RESIZE_ALL_COLUMNS the table spreads width changes across all columns, within
      // each column's minimum width.
      featureTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_ALL_COLUMNS);
      featureTable.setAutoscrolls(false);
      // A disabled, non-focusable table ignores clicks and keyboard input, so rows cannot be
      // selected or edited whatever model is installed.
      featureTable.setEnabled(false);
      featureTable.setFocusable(false);
      featureTable.setMaximumSize(null);
      // This first minimum size of 75x160 is later replaced in showLicense by 420x160.
      featureTable.setMinimumSize(new Dimension(75, 160));
      featureTable.setPreferredSize(null);
      tableScroll.setViewportView(featureTable);

      // The scroll pane takes row 1 of detailsPanel with fill BOTH and weightx and weighty of 1.0,
      // so it takes all space that innerPanel does not need.
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.weighty = 1.0;
      detailsPanel.add(tableScroll, gridBagConstraints);

      // detailsPanel is the only child of this panel and fills its whole area in both directions.
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      gridBagConstraints.anchor = GridBagConstraints.PAGE_START;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.weighty = 1.0;
      add(detailsPanel, gridBagConstraints);
    }

    /**
     * Fills every value area from the license and rebuilds the feature table. It touches Swing
     * components directly, so it has to run on the event dispatch thread like any other Swing
     * update.
     */
    public void showLicense(UpcastLicense license)
    {
        // With a license present, each area gets a formatted value; without one, the else branch
        // puts "(n/a)" in every area.
        if(license != null)
        {
          // The creation date is turned into text by Utility.makeISODateString before display.
          creationDateArea.setText(Utility.makeISODateString(license.getCreationDate()));
          registrarArea.setText(license.getRegistrar());
          signatureArea.setText(license.getUuid());
          adminContactArea.setText(license.getAdminName()+" <"+license.getAdminEmail()+">");
          technicalContactArea.setText(license.getTechName()+" <"+license.getTechEmail()+">");
          licenseeArea.setText(license.getRegisteredTo());
          // The references, scope and type values are shown through their toString text.
          referencesArea.setText(license.getReferences().toString());
          licenseeDetailsArea.setText(license.getLicenseeDetails());
          // A version value of 0 is shown as "(any)"; any other value is formatted by
          // Utility.makeVersionString. The from-version and to-version both come from the "upcast"
          // entry.
          fromVersionArea.setText(license.getFromVersion("upcast")==0 ? "(any)" : Utility.makeVersionString(license.getFromVersion("upcast")));
          toVersionArea.setText(license.getToVersion("upcast")==0 ? "(any)" : Utility.makeVersionString(license.getToVersion("upcast")));
          distributionScopeArea.setText(license.getScope().toString());
          userScopeArea.setText(license.getType().toString());
          licenseFlagsArea.setText(license.getFlags("upcast"));
          // A maximum running time of 0 shows "unlimited"; otherwise the number gets a minutes
          // suffix, e.g. 30 becomes "30 minutes".
          maxRuntimeArea.setText(""+(license.getMaxRunningTime()==0?"unlimited":license.getMaxRunningTime()+" minutes"));
        }else{
          // One shared marker text is used for every field, so all fields look the same when no
          // license is given.
          final String empty = "(n/a)";
          creationDateArea.setText(empty);
          registrarArea.setText(empty);
          signatureArea.setText(empty);
          adminContactArea.setText(empty);
          technicalContactArea.setText(empty);
          licenseeArea.setText(empty);
          referencesArea.setText(empty);
          licenseeDetailsArea.setText(empty);
          fromVersionArea.setText(empty);
          toVersionArea.setText(empty);
          distributionScopeArea.setText(empty);
          userScopeArea.setText(empty);
          licenseFlagsArea.setText(empty);
          maxRuntimeArea.setText(empty);
        }
        
        // Replacing null with a newly constructed UpcastLicense lets the feature-table code below
        // run without null checks. The table then shows whatever features that new license
        // reports.
        if (license == null) {
          license = new UpcastLicense();
        }
        // The table's candidate rows are every constant of UpcastLicense.Feature, in declaration
        // order.
        UpcastLicense.Feature[] features = UpcastLicense.Feature.values();

        // fetch information about all features
        List<UpcastLicense.Feature> activeFeatures = new ArrayList<>();
        // Only features for which the license has an "upcast" entry get a row, and rows keep the
        // enum order. If no feature has an entry, the table has no rows.
        for (int i = 0; i < features.length; i++) {
          if (license.hasEntry("upcast", features[i].toString())) {
            activeFeatures.add(features[i]);
          }

        }

        // Each row has five cells, matching the five column headers used below.
        Object[][] featureTableEntries = new Object[activeFeatures.size()][5];
        for (int i = 0; i < activeFeatures.size(); i++) {
          UpcastLicense.Feature feature = activeFeatures.get(i);
          featureTableEntries[i][0] = feature.toString();

          // The Valid column reads "yes" when the entry is active and "no" when it is only
          // present.
          if (license.hasActiveEntry("upcast", feature.toString())) {
            featureTableEntries[i][1] = "yes";
          } else {
            featureTableEntries[i][1] = "no";
          }

          // The Functionality column shows the toString of the license's variant for the feature
          // name.
          featureTableEntries[i][2] = license.getVariant(feature.toString()).toString();
          // The Expires column depends on hasFeature and the days-left count. Without the feature
          // it shows "- (date)". With the feature, 0 days gives "**expired on date**", 2 gives
          // "tomorrow", 1 gives "today", and any other value n gives "in n-1 days". For example, 5
          // days left shows "in 4 days (date)". The expiry date is added in parentheses in every
          // case.
          featureTableEntries[i][3] = 
              (license.hasFeature(feature)
                  ? (license.getFeatureDaysLeft(feature) == 0
                  ? "**expired on " + license.getFeatureExpiryDate(feature) + "**"
                  : (license.getFeatureDaysLeft(feature) == 2
                  ? "tomorrow (" + license.getFeatureExpiryDate(feature) + ")"
                  : (license.getFeatureDaysLeft(feature) == 1
                  ? "today (" + license.getFeatureExpiryDate(feature) + ")"
                  : "in " + (license.getFeatureDaysLeft(feature) - 1) + " days (" + license.getFeatureExpiryDate(feature) + ")")))
                  : "- (" + license.getFeatureExpiryDate(feature) + ")");
          // The Description column takes the license's own description text for the feature.
          featureTableEntries[i][4] = license.getFeatureDescription(feature);
        }

        // The new model uses the same five headers as the initial one but has no isCellEditable
        // override; editing stays blocked because the table was disabled in buildComponents.
        DefaultTableModel model = new DefaultTableModel(featureTableEntries, new String[]{"Feature", "Valid", "Functionality", "Expires", "Description"});
        // setModel rebuilds the table's columns from the new model, which drops earlier width
        // settings, so the widths below must be set again after every call.
        featureTable.setModel(model);

        // Column 0 (Feature) gets a preferred and minimum width of 110 pixels.
        TableColumn col = featureTable.getColumnModel().getColumn(0);
        col.setPreferredWidth(110);
        col.setMinWidth(110);

        col = featureTable.getColumnModel().getColumn(1);
        col.setPreferredWidth(40);
        col.setMinWidth(40);

        col = featureTable.getColumnModel().getColumn(2);
        col.setPreferredWidth(100);
        col.setMinWidth(100);

        col = featureTable.getColumnModel().getColumn(3);
        col.setPreferredWidth(100);
        col.setMinWidth(100);

        // The Description column gets 360 pixels. The five minimum widths add up to 710 pixels,
        // which is what the table needs before columns start to shrink.
        col = featureTable.getColumnModel().getColumn(4);
        col.setMinWidth(360);
        col.setPreferredWidth(360);

        // The new minimum of 420x160 lets the layout keep room for several columns and rows.
        featureTable.setMinimumSize(new Dimension(420, 160));
        // Invalidating the scroll pane marks it for a new layout, so the new columns and rows are
        // measured on the next validation.
        tableScroll.invalidate();

    }
}
