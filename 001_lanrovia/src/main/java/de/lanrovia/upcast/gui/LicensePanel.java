/*
 * Builds a read-only Swing panel that shows the details of one UpcastLicense: a two-column grid of
 * labelled, non-editable text areas above a scrollable table of product features. The constructor
 * lays out every component once through initComponents and fills them with fixed initial text.
 * updateComponents then overwrites that text from a given license, or with "(n/a)" when passed
 * null, and rebuilds the feature table model. Both methods share the private component fields, so
 * initComponents must run before updateComponents, and the constructor ensures this. License data
 * is read through UpcastLicense getters and formatted here, mostly for the product key "upcast".
 */
package de.lanrovia.upcast.gui;

import de.lanrovia.security.UpcastLicense;
import de.lanrovia.util.Utility;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Displays details about a UpcastLicense
 * 
 */
public class LicensePanel extends JPanel
{
	/**
	 * Creates new form LicensePanel
	 */
	public LicensePanel()
	{
		// Builds the component tree only. The value areas keep their initial text until
		// updateComponents is called with a license or with null.
		initComponents();
	}
	
	/**
	 * Creates and lays out the form components.
	 */
	private void initComponents()
	{
		// Every field is constructed before any is configured, so each container already exists
		// when later steps add children into it, for example VersionPanel into FixedDetails and
		// FixedDetails into LicenseInfoPanel.
		LicenseInfoPanel = new JPanel();
		FixedDetails = new JPanel();
		LLicensee = new JLabel();
		Licensee = new JTextArea();
		LLicenseeDetails = new JLabel();
		LicenseeDetails = new JTextArea();
		LAdminContact = new JLabel();
		LicenseeAdmin = new JTextArea();
		LTechContact = new JLabel();
		LicenseeTech = new JTextArea();
		LRegistrar = new JLabel();
		Registrar = new JTextArea();
		LCreationdate = new JLabel();
		CreationDate = new JTextArea();
		LReferences = new JLabel();
		References = new JTextArea();
		LSignature = new JLabel();
		Signature = new JTextArea();
		LFromVersion = new JLabel();
		VersionPanel = new JPanel();
		FromVersion = new JTextArea();
		LToVersion = new JLabel();
		ToVersion = new JTextArea();
		LDistributionScope = new JLabel();
		DistributionScope = new JTextArea();
		LUserScope = new JLabel();
		UserScope = new JTextArea();
		LLicenseFlags = new JLabel();
		LicenseFlags = new JTextArea();
		LRunningTime = new JLabel();
		RunningTime = new JTextArea();
		FeatureTableScroller = new JScrollPane();
		FeatureTable = new JTable();
		
		// The outer panel is transparent so its parent's background shows through. Its
		// GridBagLayout holds a single cell, LicenseInfoPanel, which is added at the very end of
		// this method.
		setOpaque(false);
		setPreferredSize(new Dimension(480, 432));
		setLayout(new GridBagLayout());
		
		// LicenseInfoPanel has two rows: FixedDetails in row 0 and the feature table scroller in
		// row 1. The titled border frames both.
		LicenseInfoPanel.setBorder(BorderFactory.createTitledBorder("Active License Details"));
		LicenseInfoPanel.setAlignmentX(0.0F);
		LicenseInfoPanel.setAlignmentY(0.0F);
		LicenseInfoPanel.setOpaque(false);
		LicenseInfoPanel.setPreferredSize(new Dimension(466, 460));
		LicenseInfoPanel.setLayout(new GridBagLayout());
		
		// FixedDetails is a two-column grid. Column 0 holds right-aligned captions and column 1
		// the matching read-only value areas, one pair per row from gridy 0 to gridy 12.
		FixedDetails.setOpaque(false);
		FixedDetails.setLayout(new GridBagLayout());
		
		LLicensee.setFont(new Font("Lucida Grande", 0, 12));
		LLicensee.setHorizontalAlignment(SwingConstants.TRAILING);
		LLicensee.setText("Licensee:");
		// Each component gets its own GridBagConstraints. Captions use 8-pixel left and right
		// insets to keep space from the edge and from the value column, and LINE_END pushes the
		// caption text against its value.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new Insets(0, 8, 0, 8);
		FixedDetails.add(LLicensee, gridBagConstraints);
		
		// Value areas are non-editable, non-opaque JTextAreas rather than labels. They blend into
		// the background like labels but wrap long text at word boundaries onto extra lines;
		// rows(1) only sets the initial height.
		Licensee.setColumns(20);
		Licensee.setEditable(false);
		Licensee.setFont(new Font("Lucida Grande", 0, 12));
		Licensee.setLineWrap(true);
		Licensee.setRows(1);
		Licensee.setText("Max Mustermann");
		Licensee.setWrapStyleWord(true);
		Licensee.setAlignmentX(0.0F);
		Licensee.setAlignmentY(0.0F);
		Licensee.setOpaque(false);
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridy = 0;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.anchor = GridBagConstraints.FIRST_LINE_START;
		// weightx 1.0 lets the value column take all extra width. HORIZONTAL fill stretches the
		// area to that width, so line wrapping uses the full column instead of the 20-column
		// preferred width.
		gridBagConstraints1.weightx = 1.0;
		gridBagConstraints1.insets = new Insets(0, 0, 0, 8);
		FixedDetails.add(Licensee, gridBagConstraints1);
		
		LLicenseeDetails.setFont(new Font("Lucida Grande", 0, 12));
		LLicenseeDetails.setHorizontalAlignment(SwingConstants.TRAILING);
		LLicenseeDetails.setText("Licensee Details:");
		// TOP vertical alignment keeps this caption level with the first line when the details
		// text wraps onto several lines.
		LLicenseeDetails.setVerticalAlignment(SwingConstants.TOP);
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 1;
		gridBagConstraints2.anchor = GridBagConstraints.FIRST_LINE_END;
		gridBagConstraints2.insets = new Insets(0, 8, 0, 8);
		FixedDetails.add(LLicenseeDetails, gridBagConstraints2);
		
		LicenseeDetails.setColumns(20);
		LicenseeDetails.setEditable(false);
		LicenseeDetails.setFont(new Font("Lucida Grande", 0, 12));
		LicenseeDetails.setLineWrap(true);
		LicenseeDetails.setRows(1);
		LicenseeDetails.setText("Musterweg 1, 12345 Musterstadt");
		LicenseeDetails.setWrapStyleWord(true);
		LicenseeDetails.setAlignmentX(0.0F);
		LicenseeDetails.setAlignmentY(0.0F);
		LicenseeDetails.setOpaque(false);
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 1;
		gridBagConstraints3.gridy = 1;
		gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints3.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints3.weightx = 1.0;
		gridBagConstraints3.insets = new Insets(0, 0, 0, 8);
		FixedDetails.add(LicenseeDetails, gridBagConstraints3);
		
		LAdminContact.setFont(new Font("Lucida Grande", 0, 12));
		LAdminContact.setHorizontalAlignment(SwingConstants.TRAILING);
		LAdminContact.setText("Admin contact:");
		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.gridx = 0;
		gridBagConstraints4.gridy = 2;
		gridBagConstraints4.anchor = GridBagConstraints.FIRST_LINE_END;
		gridBagConstraints4.insets = new Insets(0, 8, 0, 8);
		FixedDetails.add(LAdminContact, gridBagConstraints4);
		
		LicenseeAdmin.setColumns(20);
		LicenseeAdmin.setEditable(false);
		LicenseeAdmin.setFont(new Font("Lucida Grande", 0, 12));
		LicenseeAdmin.setLineWrap(true);
		LicenseeAdmin.setRows(1);
		LicenseeAdmin.setText("Max Mustermann");
		LicenseeAdmin.setWrapStyleWord(true);
		LicenseeAdmin.setAlignmentX(0.0F);
		LicenseeAdmin.setAlignmentY(0.0F);
		LicenseeAdmin.setOpaque(false);
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridx = 1;
		gridBagConstraints5.gridy = 2;
		gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints5.anchor = GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints5.weightx = 1.0;
		gridBagConstraints5.insets = new Insets(0, 0, 0, 8);
		FixedDetails.add(LicenseeAdmin, gridBagConstraints5);
		
		LTechContact.setFont(new Font("Lucida Grande", 0, 12));
		LTechContact.setHorizontalAlignment(SwingConstants.TRAILING);
		LTechContact.setText("Technical contact:");
		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.gridx = 0;
		gridBagConstraints6.gridy = 3;
		gridBagConstraints6.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints6.insets = new Insets(0, 8, 0, 8);
		FixedDetails.add(LTechContact, gridBagConstraints6);
		
		LicenseeTech.setColumns(20);
		LicenseeTech.setEditable(false);
		LicenseeTech.setFont(new Font("Lucida Grande", 0, 12));
		LicenseeTech.setLineWrap(true);
		LicenseeTech.setRows(1);
		LicenseeTech.setText("Max Mustermann");
		LicenseeTech.setWrapStyleWord(true);
		LicenseeTech.setAlignmentX(0.0F);
		LicenseeTech.setAlignmentY(0.0F);
		LicenseeTech.setOpaque(false);
		GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 1;
		gridBagConstraints7.gridy = 3;
		gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.anchor = GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints7.weightx = 1.0;
		gridBagConstraints7.insets = new Insets(0, 0, 0, 8);
		FixedDetails.add(LicenseeTech, gridBagConstraints7);
		
		LRegistrar.setFont(new Font("Lucida Grande", 0, 12));
		LRegistrar.setHorizontalAlignment(SwingConstants.TRAILING);
		LRegistrar.setText("Registrar:");
		GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
		gridBagConstraints8.gridx = 0;
		gridBagConstraints8.gridy = 4;
		gridBagConstraints8.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints8.insets = new Insets(0, 8, 0, 8);
		FixedDetails.add(LRegistrar, gridBagConstraints8);
		
		Registrar.setColumns(20);
		Registrar.setEditable(false);
		Registrar.setFont(new Font("Lucida Grande", 0, 12));
		Registrar.setLineWrap(true);
		Registrar.setRows(1);
		Registrar.setText("Max Mustermann");
		Registrar.setWrapStyleWord(true);
		Registrar.setAlignmentX(0.0F);
		Registrar.setAlignmentY(0.0F);
		Registrar.setOpaque(false);
		GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
		gridBagConstraints9.gridx = 1;
		gridBagConstraints9.gridy = 4;
		gridBagConstraints9.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints9.anchor = GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints9.weightx = 1.0;
		gridBagConstraints9.insets = new Insets(0, 0, 0, 8);
		FixedDetails.add(Registrar, gridBagConstraints9);
		
		LCreationdate.setFont(new Font("Lucida Grande", 0, 12));
		LCreationdate.setHorizontalAlignment(SwingConstants.TRAILING);
		LCreationdate.setText("Creation date:");
		// This caption sits in row 5, between Registrar (row 4) and References (row 6). The row is
		// set by gridy, not by the numeric suffix of the constraints variable.
		GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
		gridBagConstraints19.gridx = 0;
		gridBagConstraints19.gridy = 5;
		gridBagConstraints19.anchor = GridBagConstraints.FIRST_LINE_END;
		gridBagConstraints19.insets = new Insets(0, 8, 0, 8);
		FixedDetails.add(LCreationdate, gridBagConstraints19);
		
		CreationDate.setColumns(20);
		CreationDate.setEditable(false);
		CreationDate.setFont(new Font("Lucida Grande", 0, 12));
		CreationDate.setLineWrap(true);
		CreationDate.setRows(1);
		CreationDate.setText("Max Mustermann");
		CreationDate.setWrapStyleWord(true);
		CreationDate.setAlignmentX(0.0F);
		CreationDate.setAlignmentY(0.0F);
		CreationDate.setOpaque(false);
		GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
		gridBagConstraints20.gridx = 1;
		gridBagConstraints20.gridy = 5;
		gridBagConstraints20.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints20.anchor = GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints20.weightx = 1.0;
		gridBagConstraints20.insets = new Insets(0, 0, 0, 8);
		FixedDetails.add(CreationDate, gridBagConstraints20);
		
		LReferences.setFont(new Font("Lucida Grande", 0, 12));
		LReferences.setHorizontalAlignment(SwingConstants.TRAILING);
		LReferences.setText("References:");
		GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
		gridBagConstraints10.gridx = 0;
		gridBagConstraints10.gridy = 6;
		gridBagConstraints10.anchor = GridBagConstraints.FIRST_LINE_END;
		gridBagConstraints10.insets = new Insets(0, 8, 0, 8);
		FixedDetails.add(LReferences, gridBagConstraints10);
		
		References.setColumns(20);
		References.setEditable(false);
		References.setFont(new Font("Lucida Grande", 0, 12));
		References.setLineWrap(true);
		References.setRows(1);
		References.setText("Musterweg 1, 12345 Musterstadt");
		References.setWrapStyleWord(true);
		References.setAlignmentX(0.0F);
		References.setAlignmentY(0.0F);
		References.setOpaque(false);
		// There is no weightx on this cell. Other cells in column 1 carry weight 1.0 and
		// GridBagLayout gives a column the largest weight among its cells, so the column still
		// widens and HORIZONTAL fill stretches this area with it.
		GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
		gridBagConstraints11.gridx = 1;
		gridBagConstraints11.gridy = 6;
		gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints11.anchor = GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints11.insets = new Insets(0, 0, 0, 8);
		FixedDetails.add(References, gridBagConstraints11);
		
		LSignature.setFont(new Font("Lucida Grande", 0, 12));
		LSignature.setHorizontalAlignment(SwingConstants.TRAILING);
		LSignature.setText("Signature:");
		GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
		gridBagConstraints12.gridx = 0;
		gridBagConstraints12.gridy = 7;
		gridBagConstraints12.anchor = GridBagConstraints.FIRST_LINE_END;
		gridBagConstraints12.insets = new Insets(0, 8, 0, 8);
		FixedDetails.add(LSignature, gridBagConstraints12);
		
		Signature.setColumns(20);
		Signature.setEditable(false);
		// Signature uses a monospaced font. updateComponents fills it with the license UUID.
		Signature.setFont(new Font("Monospaced", 0, 12));
		Signature.setLineWrap(true);
		Signature.setRows(1);
		Signature.setText("Max Mustermann");
		Signature.setWrapStyleWord(true);
		Signature.setAlignmentX(0.0F);
		Signature.setAlignmentY(0.0F);
		Signature.setOpaque(false);
		GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
		gridBagConstraints13.gridx = 1;
		gridBagConstraints13.gridy = 7;
		gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints13.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints13.weightx = 1.0;
		gridBagConstraints13.insets = new Insets(2, 0, 0, 8);
		FixedDetails.add(Signature, gridBagConstraints13);
		
		LFromVersion.setFont(new Font("Lucida Grande", 0, 12));
		LFromVersion.setHorizontalAlignment(SwingConstants.TRAILING);
		LFromVersion.setText("from Version:");
		GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
		gridBagConstraints14.gridx = 0;
		gridBagConstraints14.gridy = 8;
		gridBagConstraints14.anchor = GridBagConstraints.FIRST_LINE_END;
		gridBagConstraints14.insets = new Insets(0, 8, 0, 8);
		FixedDetails.add(LFromVersion, gridBagConstraints14);
		
		// VersionPanel puts the from-version value, the "to Version:" caption and the to-version
		// value side by side. Both bounds therefore share row 8 of FixedDetails under a single
		// caption in column 0.
		VersionPanel.setOpaque(false);
		VersionPanel.setLayout(new GridBagLayout());
		
		FromVersion.setColumns(10);
		FromVersion.setEditable(false);
		FromVersion.setFont(new Font("Lucida Grande", 0, 12));
		FromVersion.setLineWrap(true);
		FromVersion.setRows(1);
		FromVersion.setText("10.11.12\n");
		FromVersion.setWrapStyleWord(true);
		FromVersion.setAlignmentX(0.0F);
		FromVersion.setAlignmentY(0.0F);
		// Explicit minimum and preferred sizes fix the width of the from-version field, so the "to
		// Version:" caption stays in place whatever version text is shown.
		FromVersion.setMinimumSize(new Dimension(100, 30));
		FromVersion.setOpaque(false);
		FromVersion.setPreferredSize(new Dimension(110, 15));
		GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
		gridBagConstraints21.gridx = 0;
		gridBagConstraints21.gridy = 0;
		gridBagConstraints21.anchor = GridBagConstraints.LINE_START;
		VersionPanel.add(FromVersion, gridBagConstraints21);
		
		LToVersion.setFont(new Font("Lucida Grande", 0, 12));
		LToVersion.setText("to Version:");
		LToVersion.setHorizontalTextPosition(SwingConstants.LEADING);
		GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
		gridBagConstraints22.gridx = 1;
		gridBagConstraints22.gridy = 0;
		gridBagConstraints22.anchor = GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints22.insets = new Insets(0, 8, 0, 8);
		VersionPanel.add(LToVersion, gridBagConstraints22);
		
		ToVersion.setColumns(10);
		ToVersion.setEditable(false);
		ToVersion.setFont(new Font("Lucida Grande", 0, 12));
		ToVersion.setLineWrap(true);
		ToVersion.setRows(1);
		ToVersion.setText("10.11.12\n");
		ToVersion.setWrapStyleWord(true);
		ToVersion.setAlignmentX(0.0F);
		ToVersion.setAlignmentY(0.0F);
		ToVersion.setOpaque(false);
		ToVersion.setPreferredSize(new Dimension(110, 15));
		GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
		gridBagConstraints23.gridx = 2;
		gridBagConstraints23.gridy = 0;
		// Only the to-version cell has weight and fill, so any spare width inside VersionPanel
		// goes to it.
		gridBagConstraints23.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints23.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints23.weightx = 1.0;
		VersionPanel.add(ToVersion, gridBagConstraints23);
		
		// VersionPanel has no fill or weight in FixedDetails. It keeps its preferred width and
		// sits at the start of the value column.
		GridBagConstraints gridBagConstraints24 = new GridBagConstraints();
		gridBagConstraints24.gridx = 1;
		gridBagConstraints24.gridy = 8;
		gridBagConstraints24.anchor = GridBagConstraints.FIRST_LINE_START;
		FixedDetails.add(VersionPanel, gridBagConstraints24);
		
		LDistributionScope.setFont(new Font("Lucida Grande", 0, 12));
		LDistributionScope.setHorizontalAlignment(SwingConstants.TRAILING);
		LDistributionScope.setText("Distribution scope:");
		GridBagConstraints gridBagConstraints25 = new GridBagConstraints();
		gridBagConstraints25.gridx = 0;
		gridBagConstraints25.gridy = 9;
		gridBagConstraints25.anchor = GridBagConstraints.FIRST_LINE_END;
		gridBagConstraints25.insets = new Insets(0, 8, 0, 8);
		FixedDetails.add(LDistributionScope, gridBagConstraints25);
		
		DistributionScope.setColumns(20);
		DistributionScope.setEditable(false);
		DistributionScope.setFont(new Font("Lucida Grande", 0, 12));
		DistributionScope.setLineWrap(true);
		DistributionScope.setRows(1);
		DistributionScope.setText("Max Mustermann");
		DistributionScope.setWrapStyleWord(true);
		DistributionScope.setAlignmentX(0.0F);
		DistributionScope.setAlignmentY(0.0F);
		DistributionScope.setOpaque(false);
		GridBagConstraints gridBagConstraints26 = new GridBagConstraints();
		gridBagConstraints26.gridx = 1;
		gridBagConstraints26.gridy = 9;
		gridBagConstraints26.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints26.anchor = GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints26.weightx = 1.0;
		gridBagConstraints26.insets = new Insets(0, 0, 0, 8);
		FixedDetails.add(DistributionScope, gridBagConstraints26);
		
		LUserScope.setFont(new Font("Lucida Grande", 0, 12));
		LUserScope.setHorizontalAlignment(SwingConstants.TRAILING);
		LUserScope.setText("User scope:");
		GridBagConstraints gridBagConstraints27 = new GridBagConstraints();
		gridBagConstraints27.gridx = 0;
		gridBagConstraints27.gridy = 10;
		gridBagConstraints27.anchor = GridBagConstraints.FIRST_LINE_END;
		gridBagConstraints27.insets = new Insets(0, 8, 0, 8);
		FixedDetails.add(LUserScope, gridBagConstraints27);
		
		UserScope.setColumns(20);
		UserScope.setEditable(false);
		UserScope.setFont(new Font("Lucida Grande", 0, 12));
		UserScope.setLineWrap(true);
		UserScope.setRows(1);
		UserScope.setText("Max Mustermann");
		UserScope.setWrapStyleWord(true);
		UserScope.setAlignmentX(0.0F);
		UserScope.setAlignmentY(0.0F);
		UserScope.setOpaque(false);
		GridBagConstraints gridBagConstraints28 = new GridBagConstraints();
		gridBagConstraints28.gridx = 1;
		gridBagConstraints28.gridy = 10;
		gridBagConstraints28.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints28.anchor = GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints28.insets = new Insets(0, 0, 0, 8);
		FixedDetails.add(UserScope, gridBagConstraints28);
		
		LLicenseFlags.setFont(new Font("Lucida Grande", 0, 12));
		LLicenseFlags.setHorizontalAlignment(SwingConstants.TRAILING);
		LLicenseFlags.setText("License flags:");
		GridBagConstraints gridBagConstraints29 = new GridBagConstraints();
		gridBagConstraints29.gridx = 0;
		gridBagConstraints29.gridy = 11;
		gridBagConstraints29.anchor = GridBagConstraints.FIRST_LINE_END;
		gridBagConstraints29.insets = new Insets(0, 8, 0, 8);
		FixedDetails.add(LLicenseFlags, gridBagConstraints29);
		
		LicenseFlags.setColumns(20);
		LicenseFlags.setEditable(false);
		LicenseFlags.setFont(new Font("Lucida Grande", 0, 12));
		LicenseFlags.setLineWrap(true);
		LicenseFlags.setRows(1);
		LicenseFlags.setText("Max Mustermann");
		LicenseFlags.setWrapStyleWord(true);
		LicenseFlags.setAlignmentX(0.0F);
		LicenseFlags.setAlignmentY(0.0F);
		LicenseFlags.setOpaque(false);
		GridBagConstraints gridBagConstraints30 = new GridBagConstraints();
		gridBagConstraints30.gridx = 1;
		gridBagConstraints30.gridy = 11;
		gridBagConstraints30.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints30.anchor = GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints30.weightx = 1.0;
		gridBagConstraints30.insets = new Insets(0, 0, 0, 8);
		FixedDetails.add(LicenseFlags, gridBagConstraints30);
		
		LRunningTime.setFont(new Font("Lucida Grande", 0, 12));
		LRunningTime.setHorizontalAlignment(SwingConstants.TRAILING);
		LRunningTime.setText("Max. conversion running time:");
		GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
		gridBagConstraints31.gridx = 0;
		gridBagConstraints31.gridy = 12;
		gridBagConstraints31.anchor = GridBagConstraints.FIRST_LINE_END;
		gridBagConstraints31.insets = new Insets(0, 8, 0, 8);
		FixedDetails.add(LRunningTime, gridBagConstraints31);
		
		RunningTime.setColumns(20);
		RunningTime.setEditable(false);
		RunningTime.setFont(new Font("Lucida Grande", 0, 12));
		RunningTime.setLineWrap(true);
		RunningTime.setRows(1);
		RunningTime.setText("Max Mustermann");
		RunningTime.setWrapStyleWord(true);
		RunningTime.setAlignmentX(0.0F);
		RunningTime.setAlignmentY(0.0F);
		RunningTime.setOpaque(false);
		GridBagConstraints gridBagConstraints32 = new GridBagConstraints();
		gridBagConstraints32.gridx = 1;
		gridBagConstraints32.gridy = 12;
		gridBagConstraints32.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints32.anchor = GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints32.weightx = 1.0;
		gridBagConstraints32.insets = new Insets(0, 0, 0, 8);
		FixedDetails.add(RunningTime, gridBagConstraints32);
		
		// FixedDetails spans the full width of LicenseInfoPanel but has no vertical weight. It
		// keeps its preferred height, and all extra height goes to the table row below.
		GridBagConstraints gridBagConstraints34 = new GridBagConstraints();
		gridBagConstraints34.gridx = 0;
		gridBagConstraints34.gridy = 0;
		gridBagConstraints34.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints34.anchor = GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints34.weightx = 1.0;
		LicenseInfoPanel.add(FixedDetails, gridBagConstraints34);
		
		// Passing null for the maximum and minimum sizes makes the scroll pane compute them from
		// its content again. The preferred size sets the initial area offered to the table.
		FeatureTableScroller.setAlignmentY(0.0F);
		FeatureTableScroller.setMaximumSize(null);
		FeatureTableScroller.setMinimumSize(null);
		FeatureTableScroller.setOpaque(false);
		FeatureTableScroller.setPreferredSize(new Dimension(454, 440));
		
		// The initial model has five numbered rows with empty cells. updateComponents replaces the
		// whole model, so these rows show only until the first update.
		FeatureTable.setModel(new DefaultTableModel(new Object[][]{
				{"1", null, null, null, null},
				{"2", null, null, null, null},
				{"3", null, null, null, null},
				{"4", null, null, null, null},
				{"5", null, null, null, null}
		}, new String[]{
				"Feature", "Valid", "Functionality", "Expires", "Description"
		})
		{
			// Holds one flag per column, indexed by columnIndex in isCellEditable. Its length must
			// match the five column names, or a higher index throws
			// ArrayIndexOutOfBoundsException.
			boolean[] canEdit = new boolean[]{false, false, false, false, false};
			
			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex)
			{
				return canEdit[columnIndex];
			}
		});
		FeatureTable.setAlignmentX(0.0F);
		FeatureTable.setAlignmentY(0.0F);
		// AUTO_RESIZE_ALL_COLUMNS spreads any width change over every column. Each column is
		// bounded by the minimum widths that updateComponents sets.
		FeatureTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		FeatureTable.setAutoscrolls(false);
		// A disabled, unfocusable table ignores selection and keyboard input, so it serves only as
		// a display.
		FeatureTable.setEnabled(false);
		FeatureTable.setFocusable(false);
		FeatureTable.setMaximumSize(null);
		FeatureTable.setMinimumSize(new Dimension(75, 160));
		FeatureTable.setPreferredSize(null);
		// The table goes into the scroll pane's viewport, where JTable also places its column
		// header.
		FeatureTableScroller.setViewportView(FeatureTable);
		
		// The scroller gets weight in both directions and BOTH fill, so it takes whatever space
		// FixedDetails leaves.
		GridBagConstraints gridBagConstraints33 = new GridBagConstraints();
		gridBagConstraints33.gridx = 0;
		gridBagConstraints33.gridy = 1;
		gridBagConstraints33.fill = GridBagConstraints.BOTH;
		gridBagConstraints33.anchor = GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints33.weightx = 1.0;
		gridBagConstraints33.weighty = 1.0;
		LicenseInfoPanel.add(FeatureTableScroller, gridBagConstraints33);
		
		// The single outer cell makes LicenseInfoPanel fill the whole panel in both directions.
		GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
		gridBagConstraints18.gridx = 0;
		gridBagConstraints18.gridy = 0;
		gridBagConstraints18.fill = GridBagConstraints.BOTH;
		gridBagConstraints18.anchor = GridBagConstraints.PAGE_START;
		gridBagConstraints18.weightx = 1.0;
		gridBagConstraints18.weighty = 1.0;
		add(LicenseInfoPanel, gridBagConstraints18);
	}
	
	/**
	 * Shows the given license, or "(n/a)" in every value area when license is null, then rebuilds
	 * the feature table. It changes Swing components, so call it on the event dispatch thread.
	 * Repeated calls are fine: each one overwrites all fourteen value areas and replaces the table
	 * model.
	 */
	public void updateComponents(UpcastLicense license)
	{
		if ( license != null )
		{
			// The creation date is formatted by Utility.makeISODateString.
			CreationDate.setText(de.lanrovia.util.Utility.makeISODateString(license.getCreationDate()));
			Registrar.setText(license.getRegistrar());
			Signature.setText(license.getUUID());
			// Each contact joins a name and an email, so a name N with email E gives "N <E>". The
			// parts are concatenated as returned, so a null getter result appears as the text
			// "null".
			LicenseeAdmin.setText(license.getLicenseeAdminContactName() + " <" + license.getLicenseeAdminContactEmail() + ">");
			LicenseeTech.setText(license.getLicenseeTechContactName() + " <" + license.getLicenseeTechContactEmail() + ">");
			Licensee.setText(license.getLicenseeRegisterTo());
			// References, distribution scope and user type are shown by their toString results, so
			// their text form decides what appears.
			References.setText(license.getReferences().toString());
			LicenseeDetails.setText(license.getLicenseeDetails());
			// A version bound of 0 is shown as "(any)"; any other value goes through
			// Utility.makeVersionString. The getter is called twice, once for the test and once
			// for formatting, and the to-version line below works the same way.
			FromVersion.setText(license.getProductVersionFrom("upcast") == 0 ? "(any)" : de.lanrovia.util.Utility.makeVersionString(license.getProductVersionFrom("upcast")));
			ToVersion.setText(license.getProductVersionTo("upcast") == 0 ? "(any)" : de.lanrovia.util.Utility.makeVersionString(license.getProductVersionTo("upcast")));
			DistributionScope.setText(license.getProductScope().toString());
			UserScope.setText(license.getProductType().toString());
			LicenseFlags.setText(license.getProductFlags("upcast"));
			// Zero minutes shows "unlimited"; otherwise, for example, 90 gives "90 minutes".
			RunningTime.setText("" + ( license.getMaxRunningMinutes() == 0 ? "unlimited" : license.getMaxRunningMinutes() + " minutes" ));
		}
		else
		{
			// Without a license every value area gets the same "(n/a)" text, so none keeps data
			// from an earlier call.
			String na = "(n/a)";
			CreationDate.setText(na);
			Registrar.setText(na);
			Signature.setText(na);
			LicenseeAdmin.setText(na);
			LicenseeTech.setText(na);
			Licensee.setText(na);
			References.setText(na);
			LicenseeDetails.setText(na);
			FromVersion.setText(na);
			ToVersion.setText(na);
			DistributionScope.setText(na);
			UserScope.setText(na);
			LicenseFlags.setText(na);
			RunningTime.setText(na);
		}
		
		// For null input the table is built from a newly constructed UpcastLicense. Its rows are
		// whatever features that default object reports for "upcast".
		if ( license == null ) license = new UpcastLicense();
		
		//------------------
		// feature table
		//------------------
		UpcastLicense.Feature[] features = UpcastLicense.Feature.values();
		// The first pass collects, in enum declaration order, only the features the license has
		// for product "upcast". This fixes the row count before the data array is allocated.
		ArrayList<UpcastLicense.Feature> licenseFeatures = new ArrayList<>();
		for (int i = 0; i < features.length; i++)
		{
			if ( license.hasProductFeature("upcast", features[i].toString()) ) licenseFeatures.add(features[i]);
		}
		// Each row has five cells, matching the five column names below. If no feature matches,
		// the array has zero rows and the table shows only its header.
		Object[][] data = new Object[licenseFeatures.size()][5];
		for (int i = 0; i < licenseFeatures.size(); i++)
		{
			UpcastLicense.Feature feature = licenseFeatures.get(i);
			data[i][0] = feature.toString();
			// The Valid column reads "yes" only when the feature is also active, so a listed
			// feature can still show "no".
			data[i][1] = license.hasActiveProductFeature("upcast", feature.toString()) ? "yes" : "no";
			data[i][2] = license.getFeatureVariant(feature.toString()).toString();
			// When the feature has an expiration, the text depends on getDaysToExpiration with D
			// as getExpirationDateString: 0 gives "**expired on D**", 1 gives "today (D)", 2 gives
			// "tomorrow (D)", and any other n gives "in n-1 days (D)". For example, 5 gives "in 4
			// days (D)". Without an expiration the cell reads "- (D)".
			data[i][3] = license.hasExpiration(feature) ?
					( license.getDaysToExpiration(feature) == 0 ? "**expired on " + license.getExpirationDateString(feature) + "**" :
							( license.getDaysToExpiration(feature) == 2 ? "tomorrow (" + license.getExpirationDateString(feature) + ")" :
									( license.getDaysToExpiration(feature) == 1 ? "today (" + license.getExpirationDateString(feature) + ")" :
											"in " + ( license.getDaysToExpiration(feature) - 1 ) + " days (" + license.getExpirationDateString(feature) + ")" ) ) ) : "- (" + license.getExpirationDateString(feature) + ")";
			data[i][4] = license.getFeatureDescription(feature);
		}
		// Setting a new model makes the JTable rebuild its columns from these names, which drops
		// any earlier column widths. That is why the widths below are set again on every call.
		DefaultTableModel model = new DefaultTableModel(data, new String[]{
				"Feature", "Valid", "Functionality",
				"Expires", "Description"
		});
		FeatureTable.setModel(model);
		// Columns get fixed minimum and preferred widths of 110, 40, 100, 100 and 360 pixels, a
		// total minimum of 710, with the widest for descriptions. The getColumn indexes depend on
		// the five-column order above.
		TableColumn tc = FeatureTable.getColumnModel().getColumn(0);
		tc.setPreferredWidth(110);
		tc.setMinWidth(110);
		tc = FeatureTable.getColumnModel().getColumn(1);
		tc.setPreferredWidth(40);
		tc.setMinWidth(40);
		tc = FeatureTable.getColumnModel().getColumn(2);
		tc.setPreferredWidth(100);
		tc.setMinWidth(100);
		tc = FeatureTable.getColumnModel().getColumn(3);
		tc.setPreferredWidth(100);
		tc.setMinWidth(100);
		tc = FeatureTable.getColumnModel().getColumn(4);
		tc.setMinWidth(360);
		tc.setPreferredWidth(360);
		// Raises the table minimum size from the initial 75x160 to 420x160.
		FeatureTable.setMinimumSize(new Dimension(420, 160));
		// invalidate marks the scroller as needing layout, so the next validation pass uses the
		// new model and column sizes.
		FeatureTableScroller.invalidate();
	}
	
	// Variables declaration
	private JTextArea CreationDate;
	private JTextArea DistributionScope;
	/**
	 * Shows one row per feature the displayed license has. Its model is replaced on every
	 * updateComponents call.
	 */
	private JTable FeatureTable;
	private JScrollPane FeatureTableScroller;
	/**
	 * The two-column caption and value grid inside LicenseInfoPanel.
	 */
	private JPanel FixedDetails;
	private JTextArea FromVersion;
	private JLabel LAdminContact;
	private JLabel LCreationdate;
	private JLabel LDistributionScope;
	private JLabel LFromVersion;
	private JLabel LLicenseFlags;
	private JLabel LLicensee;
	private JLabel LLicenseeDetails;
	private JLabel LReferences;
	private JLabel LRegistrar;
	private JLabel LRunningTime;
	private JLabel LSignature;
	private JLabel LTechContact;
	private JLabel LToVersion;
	private JLabel LUserScope;
	private JTextArea LicenseFlags;
	/**
	 * The titled container holding FixedDetails above FeatureTableScroller, and the only child of
	 * this panel.
	 */
	private JPanel LicenseInfoPanel;
	private JTextArea Licensee;
	private JTextArea LicenseeAdmin;
	private JTextArea LicenseeDetails;
	private JTextArea LicenseeTech;
	private JTextArea References;
	private JTextArea Registrar;
	private JTextArea RunningTime;
	private JTextArea Signature;
	private JTextArea ToVersion;
	private JTextArea UserScope;
	/**
	 * The nested panel in row 8 of FixedDetails that holds both version bounds.
	 */
	private JPanel VersionPanel;
}
