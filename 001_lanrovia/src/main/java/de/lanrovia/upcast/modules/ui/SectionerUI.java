/*
 * Swing panel that edits the sectioning options of a SectioningProcessor, laid out with nested
 * GridBagLayouts. It has an options column with two checkboxes plus an intro checkbox and mode
 * combo, and a sectioning-roots column with a default/custom radio pair above a UPL code editor.
 * Values move only through readCurrentUIValues, which copies processor parameters into the
 * widgets, and storeCurrentUIValues, which writes widget state back under the same parameter keys.
 * Three action handlers keep enabled states in step with user clicks, while the read method sets
 * those states itself. The processor must be assigned before initComponents runs, since the editor
 * is built from its application preferences.
 */
package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.modules.impl.SectioningProcessor;
import de.lanrovia.util.gui.editor.UPLTextArea;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class SectionerUI
	extends javax.swing.JPanel
{
	
    /**
     * UPL template put into the custom-root editor when the stored custom code is empty or
     * whitespace. Its main() returns a Bool telling whether the children of the context node get
     * sectioned; here it is true only for a uci:body node, which matches the default radio choice.
     */
    private static String kSectioningRootDefaultCode =
		"#namespace uci \"http://www.vendor.example/namespace/2006/upcast-internal\";\n" +
		"\n" +
		"function main() as Bool {\n" +
		"\n" +
		"  /* Return a Bool that is:\n" +
		"   * - true, when you want to apply sectioning to the children of the context node\n" +
		"   * - false otherwise\n" +
		"   */\n" +
		"   \n" +
		"  return test-xpath( \"self::uci:body\" ); // the default\n" +
		"\n" +
		"}\n" +
		"\n";
	
    /**
     * Keeps the owning frame and the processor; proc must be non-null because initComponents calls
     * its getApplicationPreferences while building the editor.
     */
    public SectionerUI( Frame frame, SectioningProcessor proc ) {
		this.frame = frame;
		
		// Assigned before initComponents so the UPLTextArea construction can reach the processor;
		// swapping these two steps would dereference a null field.
		m = proc;
		
        initComponents();
    }
    
    /** This method is called from within the constructor to
	  *	initialize the form.
	  */
    private void initComponents() {//GEN-BEGIN:initComponents
        // Every widget is created first, then configured and placed. The editor is a UPLTextArea
        // held in a JTextArea field, so only JTextArea methods are used on it elsewhere.
        SectioningRootsToggleGroup = new javax.swing.ButtonGroup();
        OptionsLabel = new javax.swing.JLabel();
        OptionsGroup = new javax.swing.JPanel();
        CreateEmptySections = new javax.swing.JCheckBox();
        PartIsGrouping = new javax.swing.JCheckBox();
        IntroSectionGroup = new javax.swing.JPanel();
        CreateIntro = new javax.swing.JCheckBox();
        CreateIntroMode = new javax.swing.JComboBox();
        SectionRootsLabel = new javax.swing.JLabel();
        SectioningRootsGroup = new javax.swing.JPanel();
        DefaultSectioningRoot = new javax.swing.JRadioButton();
        CustomSectionRootPanel = new javax.swing.JPanel();
        CustomSectioningRoot = new javax.swing.JRadioButton();
        SectionRootSelectorCode = new javax.swing.JScrollPane();
        SectionRootUPLCode = new UPLTextArea( m.getApplicationPreferences() );

        // The outer grid has labels in column 0 and the option groups in column 1, in rows 0 and
        // 1; minimum and preferred size are both 720 by 160 pixels.
        setMinimumSize(new java.awt.Dimension(720, 160));
        setOpaque(false);
        setPreferredSize(new java.awt.Dimension(720, 160));
        setLayout(new java.awt.GridBagLayout());

        OptionsLabel.setText("Options:");
        OptionsLabel.setAlignmentY(0.0F);
        java.awt.GridBagConstraints gridBagConstraints41 = new java.awt.GridBagConstraints();
        gridBagConstraints41.gridx = 0;
        gridBagConstraints41.gridy = 0;
        // Anchor 23 is GridBagConstraints.FIRST_LINE_START, which keeps the label at the top-left
        // of its cell beside the taller group.
        gridBagConstraints41.anchor = 23;
        gridBagConstraints41.insets = new java.awt.Insets(4, 20, 0, 20);
        add(OptionsLabel, gridBagConstraints41);

        OptionsGroup.setAlignmentX(0.0F);
        OptionsGroup.setAlignmentY(0.0F);
        OptionsGroup.setOpaque(false);
        OptionsGroup.setLayout(new java.awt.GridBagLayout());

        CreateEmptySections.setText("Create Sections for empty headings");
        CreateEmptySections.setContentAreaFilled(false);
        CreateEmptySections.setMargin(new java.awt.Insets(0, 0, 0, 0));
        CreateEmptySections.setMaximumSize(new java.awt.Dimension(245, 27));
        CreateEmptySections.setMinimumSize(new java.awt.Dimension(245, 27));
        // A null preferred size lets the checkbox compute its own size from its text, while
        // minimum and maximum stay pinned at 245 by 27.
        CreateEmptySections.setPreferredSize(null);
        java.awt.GridBagConstraints gridBagConstraints39 = new java.awt.GridBagConstraints();
        gridBagConstraints39.gridx = 0;
        gridBagConstraints39.gridy = 0;
        gridBagConstraints39.anchor = 17;
        OptionsGroup.add(CreateEmptySections, gridBagConstraints39);

        PartIsGrouping.setText("<part> is grouping (by default)");
        PartIsGrouping.setAlignmentY(0.0F);
        PartIsGrouping.setContentAreaFilled(false);
        PartIsGrouping.setMargin(new java.awt.Insets(0, 0, 0, 0));
        PartIsGrouping.setMaximumSize(new java.awt.Dimension(218, 27));
        PartIsGrouping.setMinimumSize(new java.awt.Dimension(218, 27));
        PartIsGrouping.setPreferredSize(null);
        java.awt.GridBagConstraints gridBagConstraints38 = new java.awt.GridBagConstraints();
        gridBagConstraints38.gridx = 0;
        gridBagConstraints38.gridy = 1;
        gridBagConstraints38.anchor = 17;
        OptionsGroup.add(PartIsGrouping, gridBagConstraints38);

        IntroSectionGroup.setAlignmentX(0.0F);
        IntroSectionGroup.setAlignmentY(1.0F);
        IntroSectionGroup.setOpaque(false);
        IntroSectionGroup.setLayout(new java.awt.GridBagLayout());

        CreateIntro.setText("Create <sectionintro> around leading section content:  ");
        CreateIntro.setAlignmentY(0.0F);
        CreateIntro.setContentAreaFilled(false);
        CreateIntro.setMargin(new java.awt.Insets(0, 0, 0, 0));
        // Clicking the intro checkbox enables or disables the mode combo through
        // CreateIntroActionPerformed.
        CreateIntro.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CreateIntroActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints37 = new java.awt.GridBagConstraints();
        gridBagConstraints37.gridx = 0;
        gridBagConstraints37.gridy = 0;
        gridBagConstraints37.anchor = 17;
        IntroSectionGroup.add(CreateIntro, gridBagConstraints37);

        // Item order matters: readCurrentUIValues and storeCurrentUIValues map index 0 to "always"
        // and index 1 to "child", so reordering or inserting entries changes which parameter value
        // is saved.
        CreateIntroMode.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "always", "when sub-sections exist" }));
        CreateIntroMode.setAlignmentX(0.0F);
        CreateIntroMode.setAlignmentY(0.0F);
        CreateIntroMode.setMinimumSize(new java.awt.Dimension(260, 27));
        CreateIntroMode.setPreferredSize(new java.awt.Dimension(260, 27));
        java.awt.GridBagConstraints gridBagConstraints40 = new java.awt.GridBagConstraints();
        gridBagConstraints40.gridx = 1;
        gridBagConstraints40.gridy = 0;
        // Fill 2 is HORIZONTAL, and weightx 1.0 lets the combo take the spare width of the intro
        // row.
        gridBagConstraints40.fill = 2;
        gridBagConstraints40.anchor = 17;
        gridBagConstraints40.weightx = 1.0;
        IntroSectionGroup.add(CreateIntroMode, gridBagConstraints40);

        java.awt.GridBagConstraints gridBagConstraints36 = new java.awt.GridBagConstraints();
        gridBagConstraints36.gridx = 0;
        gridBagConstraints36.gridy = 2;
        gridBagConstraints36.fill = 2;
        gridBagConstraints36.anchor = 17;
        gridBagConstraints36.weightx = 1.0;
        OptionsGroup.add(IntroSectionGroup, gridBagConstraints36);

        java.awt.GridBagConstraints gridBagConstraints35 = new java.awt.GridBagConstraints();
        gridBagConstraints35.gridx = 1;
        gridBagConstraints35.gridy = 0;
        gridBagConstraints35.fill = 2;
        gridBagConstraints35.anchor = 23;
        gridBagConstraints35.weightx = 1.0;
        // The bottom inset of 20 separates the options row from the sectioning-roots row below it.
        gridBagConstraints35.insets = new java.awt.Insets(0, 0, 20, 20);
        add(OptionsGroup, gridBagConstraints35);

        SectionRootsLabel.setText("Sectioning roots:");
        SectionRootsLabel.setAlignmentY(0.0F);
        java.awt.GridBagConstraints gridBagConstraints32 = new java.awt.GridBagConstraints();
        gridBagConstraints32.gridx = 0;
        gridBagConstraints32.gridy = 1;
        gridBagConstraints32.anchor = 23;
        gridBagConstraints32.insets = new java.awt.Insets(4, 20, 0, 20);
        add(SectionRootsLabel, gridBagConstraints32);

        SectioningRootsGroup.setOpaque(false);
        SectioningRootsGroup.setLayout(new java.awt.GridBagLayout());

        // Both radio buttons join one ButtonGroup, so selecting one deselects the other; until
        // readCurrentUIValues runs, neither is selected.
        SectioningRootsToggleGroup.add(DefaultSectioningRoot);
        DefaultSectioningRoot.setText("uci:body (default)");
        DefaultSectioningRoot.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                DefaultSectioningRootActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints33 = new java.awt.GridBagConstraints();
        gridBagConstraints33.gridx = 1;
        gridBagConstraints33.gridy = 1;
        gridBagConstraints33.fill = 2;
        SectioningRootsGroup.add(DefaultSectioningRoot, gridBagConstraints33);

        CustomSectionRootPanel.setOpaque(false);
        CustomSectionRootPanel.setLayout(new java.awt.GridBagLayout());

        SectioningRootsToggleGroup.add(CustomSectioningRoot);
        CustomSectioningRoot.setText("custom:");
        CustomSectioningRoot.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CustomSectioningRootActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints34 = new java.awt.GridBagConstraints();
        gridBagConstraints34.gridx = 0;
        gridBagConstraints34.gridy = 0;
        // The custom radio spans the top of its panel, and the scrolling editor sits below it,
        // indented 28 pixels under that choice.
        gridBagConstraints34.gridwidth = 2;
        gridBagConstraints34.fill = 2;
        CustomSectionRootPanel.add(CustomSectioningRoot, gridBagConstraints34);

        SectionRootUPLCode.setColumns(20);
        SectionRootUPLCode.setRows(5);
        // The editor sits inside a scroll pane; 20 columns by 5 rows only sets its preferred size,
        // while fill 1 (BOTH) and weights of 1.0 let it grow with the panel.
        SectionRootSelectorCode.setViewportView(SectionRootUPLCode);

        java.awt.GridBagConstraints gridBagConstraints30 = new java.awt.GridBagConstraints();
        gridBagConstraints30.gridx = 0;
        gridBagConstraints30.gridy = 1;
        gridBagConstraints30.fill = 1;
        gridBagConstraints30.weightx = 1.0;
        gridBagConstraints30.weighty = 1.0;
        gridBagConstraints30.insets = new java.awt.Insets(4, 28, 0, 0);
        CustomSectionRootPanel.add(SectionRootSelectorCode, gridBagConstraints30);

        java.awt.GridBagConstraints gridBagConstraints19 = new java.awt.GridBagConstraints();
        gridBagConstraints19.gridx = 1;
        gridBagConstraints19.gridy = 2;
        gridBagConstraints19.fill = 1;
        gridBagConstraints19.anchor = 21;
        gridBagConstraints19.weightx = 1.0;
        gridBagConstraints19.weighty = 1.0;
        SectioningRootsGroup.add(CustomSectionRootPanel, gridBagConstraints19);

        java.awt.GridBagConstraints gridBagConstraints31 = new java.awt.GridBagConstraints();
        gridBagConstraints31.gridx = 1;
        gridBagConstraints31.gridy = 1;
        gridBagConstraints31.fill = 1;
        gridBagConstraints31.anchor = 21;
        gridBagConstraints31.weightx = 1.0;
        gridBagConstraints31.weighty = 1.0;
        gridBagConstraints31.insets = new java.awt.Insets(0, 0, 20, 20);
        add(SectioningRootsGroup, gridBagConstraints31);

    }//GEN-END:initComponents
    
    /**
     * Reads the checkbox state at click time, so the combo is enabled exactly when intro creation
     * is on. Programmatic setSelected calls fire no action event, which is why readCurrentUIValues
     * sets the enabled state itself.
     */
    private void CreateIntroActionPerformed( java.awt.event.ActionEvent e ) {
		CreateIntroMode.setEnabled( CreateIntro.isSelected() );
	}
	
	/**
	 * Choosing the default root greys out the code editor, but its text is kept and
	 * storeCurrentUIValues still saves it.
	 */
	private void DefaultSectioningRootActionPerformed( ActionEvent e ) {
		SectionRootUPLCode.setEnabled( false );
	}
	
	/**
	 * Re-enables the editor when the custom root is chosen.
	 */
	private void CustomSectioningRootActionPerformed( ActionEvent e ) {
		SectionRootUPLCode.setEnabled( true );
	}
	
	/**
	 * Copies processor parameters into the widgets; without this call, neither radio is selected
	 * and the editor is empty.
	 */
	public void readCurrentUIValues() {
		String sectionIntroMode = m.getParameterString("GroupSectionIntro", "never");
		// GroupSectionIntro is compared case-insensitively: "never" clears the box and disables
		// the combo, "always" picks index 0 and "child" picks index 1. For example "Child" checks
		// the box and selects "when sub-sections exist". Any other value leaves the intro widgets
		// as they were.
		if( sectionIntroMode.equalsIgnoreCase( "never" ) ) {
			CreateIntro.setSelected( false );
			CreateIntroMode.setEnabled( false );
		} else if( sectionIntroMode.equalsIgnoreCase( "always" ) ) {
			CreateIntro.setSelected( true );
			CreateIntroMode.setEnabled( true );
			CreateIntroMode.setSelectedIndex( 0 );
		} else if( sectionIntroMode.equalsIgnoreCase( "child" ) ) {
			CreateIntro.setSelected( true );
			CreateIntroMode.setEnabled( true );
			CreateIntroMode.setSelectedIndex( 1 );
		}
		
		// A missing GroupEmptyHeadings parameter leaves the checkbox cleared, while a missing
		// PartIsGrouping parameter leaves its checkbox checked.
		CreateEmptySections.setSelected( m.getParameterBoolean("GroupEmptyHeadings", false) );
		
		PartIsGrouping.setSelected( m.getParameterBoolean("PartIsGrouping", true ) );
		
		// custom sectioning root twiddling
		String sectioningRootMode = m.getParameterString( "SectioningRoot", "default" );
		// Only "default", in any case, selects the default root; every other value, including an
		// unknown one, selects custom and enables the editor.
		if( sectioningRootMode.equalsIgnoreCase( "default" ) ) {
			DefaultSectioningRoot.setSelected( true );
			SectionRootUPLCode.setEnabled( false );
		} else {
			CustomSectioningRoot.setSelected( true );
			SectionRootUPLCode.setEnabled( true );
		}
		// The editor is filled whichever radio is selected, so switching to custom later shows the
		// stored code.
		SectionRootUPLCode.setText( m.getParameterString( "SectioningRootCustomCode", "" ) );
		
		// Blank or whitespace-only stored code is replaced by the template. For example, a stored
		// value of two spaces and a newline shows kSectioningRootDefaultCode, which
		// storeCurrentUIValues then writes back as the custom code.
		if( SectionRootUPLCode.getText().trim().equals("") ) {
			SectionRootUPLCode.setText( kSectioningRootDefaultCode );
		}
	}
	
	/**
	 * Writes widget state back under the keys readCurrentUIValues reads, so a read followed by a
	 * store with no edits gives the same parameters. The exceptions are that blank custom code
	 * becomes the template, case is normalized, and an unrecognized root mode becomes "custom".
	 */
	public void storeCurrentUIValues() {
		if( CreateIntro.isSelected() == false ) {
			m.setParameter("GroupSectionIntro", "never");
		} else {
			// Index 0 stores "always"; any other index stores "child".
			if( CreateIntroMode.getSelectedIndex() == 0 )
				m.setParameter("GroupSectionIntro", "always");
			else
				m.setParameter("GroupSectionIntro", "child");
		}
		
		// Flags are passed as Boolean objects, and readCurrentUIValues reads them back through
		// getParameterBoolean.
		m.setParameter("PartIsGrouping", new Boolean( PartIsGrouping.isSelected() ) );
		m.setParameter("GroupEmptyHeadings", new Boolean( CreateEmptySections.isSelected() ) );
		
		// Custom code is saved even while the default root is selected, so it survives switching
		// back and forth.
		m.setParameter("SectioningRootCustomCode", SectionRootUPLCode.getText() );
		if( DefaultSectioningRoot.isSelected() ) {
			m.setParameter("SectioningRoot", "default");
		} else {
			m.setParameter("SectioningRoot", "custom" );
		}
	}
    
  /**
   * CreateIntroMode is enabled only while CreateIntro is checked; the handlers and
   * readCurrentUIValues keep that pairing.
   */
  private JCheckBox CreateEmptySections;
  private JCheckBox CreateIntro;
  private JComboBox CreateIntroMode;
  private JPanel CustomSectionRootPanel;
  private JRadioButton CustomSectioningRoot;
  private JRadioButton DefaultSectioningRoot;
  private JPanel IntroSectionGroup;
  private JPanel OptionsGroup;
  private JLabel OptionsLabel;
  private JCheckBox PartIsGrouping;
  private JScrollPane SectionRootSelectorCode;
  /**
   * Declared as JTextArea but holds the UPLTextArea built in initComponents; its text is the
   * custom sectioning-root code.
   */
  private JTextArea SectionRootUPLCode;
  private JLabel SectionRootsLabel;
  private JPanel SectioningRootsGroup;
  private ButtonGroup SectioningRootsToggleGroup;

	Frame frame;
	/**
	 * Processor whose parameters this panel reads and writes; it also supplies the preferences for
	 * the code editor.
	 */
	SectioningProcessor m;
	
}
