/*
 * Builds a four-tab Swing panel (General, Images, Objects, WordLink) for editing the parameters of
 * an RTFImporter, and moves values between the widgets and that importer. The constructor lays out
 * every widget in initComponents. initializeCustom then refills the five image destination lists,
 * and the index tables further down depend on their item order. readCurrentUIValues copies the
 * importer's parameters into the widgets, and storeCurrentUIValues writes them back: it turns list
 * indexes into names, clamps numbers and joins checkbox groups into word strings. Between those
 * calls, action listeners enable or disable dependent widgets, open option dialogs and turn picked
 * files into pipeline-relative paths.
 */
package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.modules.impl.RTFImporter;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.sys.HostProperties;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/** <p>RTFImporterUI: A user interface class for the RTFImporter module.</p>
  * @see RTFImporter
  */

public class RTFImporterUI extends JPanel
   {    
    // instance variables
    
    Frame frame;				// anchor point of the panel

    /**
     * Every parameter that readCurrentUIValues reads comes from this object, and every value that
     * storeCurrentUIValues writes goes to it. It also supplies the application preferences handed
     * to the file pickers and the pipeline used to make picked paths relative, and it is passed to
     * each image options dialog.
     */
    RTFImporter importer;		// associated importer object    
    
	// generated instance and widget declarations    
	
    private JCheckBox ApplyListHeuristics;
    private JLabel CharStyleLabel;
    private JButton ChooseImageFolder;
    private JButton ChooseSourceFile;
    private JCheckBox CombineClassAndStyle;
    private JCheckBox CopyTemporaryFile;
    private JTextField DefaultFontSize;
    private JLabel DefaultFontSizeLabel;
    private JTextField EMFCommandline;
    /**
     * After initializeCustom this list holds four entries while the other destination lists hold
     * seven or eight, so indexes 4 and up cannot be selected in it. getImageDestinationName and
     * updateOptionsButton single it out by its identifier or by identity.
     */
    private JComboBox EMFDestFormat;
    private JTextField EMFExtension;
    private JPanel EMFOptions;
    private JButton EMFOptionsButton;
    private JCheckBox FlattenLists;
    private JPanel FlattenListsGroup;
    private JPanel FlattenListsOptions;
    private JLabel FuzzyRangeLabel;
    private JLabel GeneralOptionsLabel;
    private JPanel GeneralPanel;
    private JCheckBox HoistCommonInlines;
    private JPanel ImageFormatsGroup;
    private JPanel ImageOptionsGroup;
    private JLabel ImageOptionsLabel;
    private JPanel ImageParametersGroup;
    private JLabel ImageTempFolderLabel;
    private JPanel ImagesPanel;
    private JTextField ImagesTempFolder;
    private JCheckBox IncludeImages;
    /**
     * A read-only note at the bottom of the WordLink tab. initializeCustom hides it, together with
     * InfoTextWordLink1 on the Objects tab, when HostProperties.getHostPlatform returns 1.
     */
    private JTextArea InfoTextWordLink;
    private JTextArea InfoTextWordLink1;
    private JTextField InputResolutionDefault;
    private JTextField JPEGCommandline;
    private JComboBox JPEGDestFormat;
    private JTextField JPEGExtension;
    private JPanel JPEGOptions;
    private JButton JPEGOptionsButton;
    private JTextField KillTimeout;
    private JLabel KillTimeoutLabel;
    private JCheckBox LFSerializeMarkers;
    private JTextField ListFuzzyRange;
    private JPanel ListHeuristicsGroup;
    private JTextField LiteralCharStyleName;
    private JCheckBox LiteralCheckbox;
    private JTextField LiteralParStyleName;
    private JPanel LiteralStyleGroup;
    private JCheckBox MarkupLayoutLinebreaks;
    private JCheckBox MarkupLayoutPagebreaks;
    private JCheckBox MarkupRevision;
    private JLabel MathTypeLabel;
    /**
     * Holds the two WordLink mode radio buttons so that selecting one deselects the other.
     * readCurrentUIValues selects one of them, and storeCurrentUIValues looks only at
     * WordLinkAllFiles.
     */
    private ButtonGroup ModeButtonGroup;
    private JLabel NoteHandlingInfoLabel;
    private JLabel NoteHandlingLabel;
    private JComboBox NoteMarkerHandling;
    private JLabel NoteMarkerHandlingLabel;
    private JPanel NoteMarkerHandlingPanel;
    private JComboBox NoteMarkerValidation;
    private JLabel NoteMarkerValidationLabel;
    private JPanel NoteMarkerValidationPanel;
    private JCheckBox ObjectExtractToFile;
    private JCheckBox ObjectIncludeBindata;
    private JCheckBox ObjectIncludeImage;
    private JCheckBox ObjectIncludeMathML;
    private JPanel ObjectsTab;
    private JPanel OptionsGroup;
    private JLabel OptionsLabel;
    private JTextField OutputResolution;
    private JTextField PICTCommandline;
    private JComboBox PICTDestFormat;
    private JTextField PICTExtension;
    private JPanel PICTOptions;
    private JButton PICTOptionsButton;
    private JTextField PNGCommandline;
    private JComboBox PNGDestFormat;
    private JTextField PNGExtension;
    private JPanel PNGOptions;
    private JButton PNGOptionsButton;
    private JLabel ParStyleLabel;
    private JLabel PtLabel;
    private JTabbedPane RTFImporterTabbedPane;
    private JCheckBox RemoveEmpties;
    private JCheckBox RunPremacro;
    private JLabel SecondsLabel;
    private JTextField SourceFile;
    private JLabel SourceFileLabel;
    private JCheckBox UpdateFields;
    private JCheckBox UpdateHyperlinks;
    private JCheckBox UpdateLinkedImages;
    private JCheckBox UseCSSForPagebreaks;
    private JCheckBox UseInlinedImagesForReferences;
    private JLabel WLDebuggingLabel;
    private JLabel WLModeLabel;
    private JLabel WLOptionsLabel;
    private JTextField WMFCommandline;
    private JComboBox WMFDestFormat;
    private JTextField WMFExtension;
    private JPanel WMFOptions;
    private JButton WMFOptionsButton;
    private JRadioButton WordLinkAllFiles;
    private JRadioButton WordLinkDocFiles;
    private JPanel WordLinkPanel;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JLabel jLabel14;
    private JLabel jLabel15;
    private JLabel jLabel16;
    private JLabel jLabel18;
    private JLabel jLabel19;
    private JLabel jLabel20;
    private JLabel jLabel21;
    private JLabel jLabel22;
    private JLabel jLabel23;
    private JLabel jLabel24;
    private JLabel jLabel25;
    private JLabel jLabel26;
    private JLabel jLabel27;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JSeparator sep1;
    private JSeparator sep2;
    private JSeparator sep3;

	
    /** Creates a new RTFImporter user interface instance. 	
	  * @param f a Frame object acting as anchor point for the ui panel
	  * @param i the RTFImporter object this UI is attached to
	  */	    	    
    public RTFImporterUI(Frame f, RTFImporter i)
       {super();
        
        // Both references are stored before any widget exists. The listeners installed by
        // initComponents use frame as the owner of pickers and dialogs, and use importer for
        // preferences, the pipeline and the option dialogs whenever they fire.
        this.frame=f;
        this.importer=i;
        
        // initComponents must run first, because initializeCustom calls removeAllItems and addItem
        // on combo boxes that exist only afterwards. The constructor loads no parameter values, so
        // text fields keep placeholders such as "jTextField1" until a caller invokes
        // readCurrentUIValues.
        initComponents();
        initializeCustom();
       }
       

	/** Initialize non-generated parts of this panel. */

    private void initializeCustom()
       {WMFDestFormat.removeAllItems();
        // The entry order is a contract. getImageDestinationIndex, getImageDestinationName,
        // DestImageFormatHasOptions and the switch in each options button handler all address
        // entries by position. Index 1 must stay the external command entry and indexes 3 and 4
        // the JPEG and PNG entries. For example, "PNG" is stored from, and read back into, index
        // 4.
        WMFDestFormat.addItem("(no change)");
        WMFDestFormat.addItem("external cmd:");
        WMFDestFormat.addItem("*remove*");
        WMFDestFormat.addItem("JPEG");
        WMFDestFormat.addItem("PNG");
        WMFDestFormat.addItem("BMP");
        WMFDestFormat.addItem("PICT");
        WMFDestFormat.addItem("SVG");
        // The EMF list stops after four entries. Index 3, where the other lists show JPEG, is a
        // WMF substitution entry here, and getImageDestinationName saves it as "UseWMFSubstitute"
        // for this list only.
        EMFDestFormat.removeAllItems();
        EMFDestFormat.addItem("(no change)");
        EMFDestFormat.addItem("external cmd:");
        EMFDestFormat.addItem("*remove*");
        EMFDestFormat.addItem("use WMF subst.");
        // The JPEG, PNG and PICT lists share the same seven entries, ending at PICT (index 6).
        // They have no SVG entry, so index 7, the position of "SVG", lies outside them when a
        // value is read back.
        JPEGDestFormat.removeAllItems();
        JPEGDestFormat.addItem("(no change)");
        JPEGDestFormat.addItem("external cmd:");
        JPEGDestFormat.addItem("*remove*");
        JPEGDestFormat.addItem("JPEG");
        JPEGDestFormat.addItem("PNG");
        JPEGDestFormat.addItem("BMP");
        JPEGDestFormat.addItem("PICT");
        PNGDestFormat.removeAllItems();
        PNGDestFormat.addItem("(no change)");
        PNGDestFormat.addItem("external cmd:");
        PNGDestFormat.addItem("*remove*");
        PNGDestFormat.addItem("JPEG");
        PNGDestFormat.addItem("PNG");
        PNGDestFormat.addItem("BMP");
        PNGDestFormat.addItem("PICT");
        PICTDestFormat.removeAllItems();
        PICTDestFormat.addItem("(no change)");
        PICTDestFormat.addItem("external cmd:");
        PICTDestFormat.addItem("*remove*");
        PICTDestFormat.addItem("JPEG");
        PICTDestFormat.addItem("PNG");
        PICTDestFormat.addItem("BMP");
        PICTDestFormat.addItem("PICT");
        
        // Both warning texts are hidden when HostProperties.getHostPlatform returns 1 and shown
        // for any other value. The check runs once, here, and nothing in this class changes the
        // visibility later.
        InfoTextWordLink1.setVisible(HostProperties.getHostPlatform()!=1);
        InfoTextWordLink.setVisible(HostProperties.getHostPlatform()!=1);
       }

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
		// A fresh GridBagConstraints is assigned to this one variable before each add.
		// GridBagLayout copies the constraints when a component is added, so reusing the variable
		// does not link the components' settings.
		java.awt.GridBagConstraints gridBagConstraints;

		// Every widget is constructed first in one block, then configured and placed in tab order
		// below. This way, setup code can refer to any widget, such as ModeButtonGroup in the
		// WordLink section, whatever tab it belongs to.
		ModeButtonGroup = new javax.swing.ButtonGroup();
		RTFImporterTabbedPane = new javax.swing.JTabbedPane();
		GeneralPanel = new javax.swing.JPanel();
		OptionsLabel = new javax.swing.JLabel();
		SourceFileLabel = new javax.swing.JLabel();
		SourceFile = new javax.swing.JTextField();
		ChooseSourceFile = new javax.swing.JButton();
		OptionsGroup = new javax.swing.JPanel();
		HoistCommonInlines = new javax.swing.JCheckBox();
		RemoveEmpties = new javax.swing.JCheckBox();
		CombineClassAndStyle = new javax.swing.JCheckBox();
		MarkupRevision = new javax.swing.JCheckBox();
		UseCSSForPagebreaks = new javax.swing.JCheckBox();
		ListHeuristicsGroup = new javax.swing.JPanel();
		ApplyListHeuristics = new javax.swing.JCheckBox();
		FuzzyRangeLabel = new javax.swing.JLabel();
		ListFuzzyRange = new javax.swing.JTextField();
		FlattenListsGroup = new javax.swing.JPanel();
		FlattenLists = new javax.swing.JCheckBox();
		jLabel1 = new javax.swing.JLabel();
		FlattenListsOptions = new javax.swing.JPanel();
		LFSerializeMarkers = new javax.swing.JCheckBox();
		sep1 = new javax.swing.JSeparator();
		DefaultFontSizeLabel = new javax.swing.JLabel();
		DefaultFontSize = new javax.swing.JTextField();
		PtLabel = new javax.swing.JLabel();
		sep2 = new javax.swing.JSeparator();
		NoteHandlingLabel = new javax.swing.JLabel();
		NoteHandlingInfoLabel = new javax.swing.JLabel();
		NoteMarkerHandlingPanel = new javax.swing.JPanel();
		NoteMarkerHandlingLabel = new javax.swing.JLabel();
		NoteMarkerHandling = new javax.swing.JComboBox();
		NoteMarkerValidationPanel = new javax.swing.JPanel();
		NoteMarkerValidationLabel = new javax.swing.JLabel();
		NoteMarkerValidation = new javax.swing.JComboBox();
		sep3 = new javax.swing.JSeparator();
		LiteralStyleGroup = new javax.swing.JPanel();
		LiteralCheckbox = new javax.swing.JCheckBox();
		LiteralCharStyleName = new javax.swing.JTextField();
		CharStyleLabel = new javax.swing.JLabel();
		LiteralParStyleName = new javax.swing.JTextField();
		ParStyleLabel = new javax.swing.JLabel();
		ImagesPanel = new javax.swing.JPanel();
		IncludeImages = new javax.swing.JCheckBox();
		ImageOptionsLabel = new javax.swing.JLabel();
		ImageOptionsGroup = new javax.swing.JPanel();
		UseInlinedImagesForReferences = new javax.swing.JCheckBox();
		ImageParametersGroup = new javax.swing.JPanel();
		jLabel7 = new javax.swing.JLabel();
		InputResolutionDefault = new javax.swing.JTextField();
		jLabel8 = new javax.swing.JLabel();
		jLabel9 = new javax.swing.JLabel();
		OutputResolution = new javax.swing.JTextField();
		jLabel10 = new javax.swing.JLabel();
		ImageFormatsGroup = new javax.swing.JPanel();
		jLabel11 = new javax.swing.JLabel();
		WMFOptions = new javax.swing.JPanel();
		jLabel12 = new javax.swing.JLabel();
		WMFDestFormat = new javax.swing.JComboBox();
		WMFOptionsButton = new javax.swing.JButton();
		jLabel13 = new javax.swing.JLabel();
		WMFExtension = new javax.swing.JTextField();
		jLabel14 = new javax.swing.JLabel();
		WMFCommandline = new javax.swing.JTextField();
		EMFOptions = new javax.swing.JPanel();
		jLabel15 = new javax.swing.JLabel();
		EMFDestFormat = new javax.swing.JComboBox();
		EMFOptionsButton = new javax.swing.JButton();
		jLabel16 = new javax.swing.JLabel();
		EMFExtension = new javax.swing.JTextField();
		jLabel18 = new javax.swing.JLabel();
		EMFCommandline = new javax.swing.JTextField();
		JPEGOptions = new javax.swing.JPanel();
		jLabel19 = new javax.swing.JLabel();
		JPEGDestFormat = new javax.swing.JComboBox();
		JPEGOptionsButton = new javax.swing.JButton();
		jLabel20 = new javax.swing.JLabel();
		JPEGExtension = new javax.swing.JTextField();
		jLabel21 = new javax.swing.JLabel();
		JPEGCommandline = new javax.swing.JTextField();
		PNGOptions = new javax.swing.JPanel();
		jLabel22 = new javax.swing.JLabel();
		PNGDestFormat = new javax.swing.JComboBox();
		PNGOptionsButton = new javax.swing.JButton();
		jLabel23 = new javax.swing.JLabel();
		PNGExtension = new javax.swing.JTextField();
		jLabel24 = new javax.swing.JLabel();
		PNGCommandline = new javax.swing.JTextField();
		PICTOptions = new javax.swing.JPanel();
		jLabel25 = new javax.swing.JLabel();
		PICTDestFormat = new javax.swing.JComboBox();
		PICTOptionsButton = new javax.swing.JButton();
		jLabel26 = new javax.swing.JLabel();
		PICTExtension = new javax.swing.JTextField();
		jLabel27 = new javax.swing.JLabel();
		PICTCommandline = new javax.swing.JTextField();
		ImageTempFolderLabel = new javax.swing.JLabel();
		ImagesTempFolder = new javax.swing.JTextField();
		ChooseImageFolder = new javax.swing.JButton();
		ObjectsTab = new javax.swing.JPanel();
		GeneralOptionsLabel = new javax.swing.JLabel();
		MathTypeLabel = new javax.swing.JLabel();
		ObjectIncludeImage = new javax.swing.JCheckBox();
		ObjectIncludeBindata = new javax.swing.JCheckBox();
		ObjectIncludeMathML = new javax.swing.JCheckBox();
		ObjectExtractToFile = new javax.swing.JCheckBox();
		InfoTextWordLink1 = new javax.swing.JTextArea();
		WordLinkPanel = new javax.swing.JPanel();
		WLModeLabel = new javax.swing.JLabel();
		WordLinkDocFiles = new javax.swing.JRadioButton();
		WordLinkAllFiles = new javax.swing.JRadioButton();
		WLOptionsLabel = new javax.swing.JLabel();
		RunPremacro = new javax.swing.JCheckBox();
		UpdateFields = new javax.swing.JCheckBox();
		UpdateLinkedImages = new javax.swing.JCheckBox();
		UpdateHyperlinks = new javax.swing.JCheckBox();
		MarkupLayoutPagebreaks = new javax.swing.JCheckBox();
		MarkupLayoutLinebreaks = new javax.swing.JCheckBox();
		KillTimeoutLabel = new javax.swing.JLabel();
		KillTimeout = new javax.swing.JTextField();
		SecondsLabel = new javax.swing.JLabel();
		WLDebuggingLabel = new javax.swing.JLabel();
		CopyTemporaryFile = new javax.swing.JCheckBox();
		InfoTextWordLink = new javax.swing.JTextArea();

		// The outer panel is transparent and uses a GridBagLayout with a single cell, which the
		// tabbed pane fills at the end of this method.
		setOpaque(false);
		setLayout(new java.awt.GridBagLayout());

		// The tabbed pane and the General and Images tabs get a 720 by 670 minimum and preferred
		// size. The Objects and WordLink tabs set only the preferred size.
		RTFImporterTabbedPane.setMinimumSize(new java.awt.Dimension(720, 670));
		RTFImporterTabbedPane.setPreferredSize(new java.awt.Dimension(720, 670));
		RTFImporterTabbedPane.setRequestFocusEnabled(false);
		GeneralPanel.setMinimumSize(new java.awt.Dimension(720, 670));
		GeneralPanel.setOpaque(false);
		GeneralPanel.setPreferredSize(new java.awt.Dimension(720, 670));
		GeneralPanel.setLayout(new java.awt.GridBagLayout());

		// The General tab is a grid: column 0 holds right-aligned captions, and columns 1 onward
		// hold the controls. The rows are: 0 source file, 1 options, 2 separator, 3 font size, 4
		// separator, 5 and 6 note handling, 7 separator, 8 literal styles.
		OptionsLabel.setText("Options:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_END;
		gridBagConstraints.insets = new java.awt.Insets(12, 20, 12, 20);
		GeneralPanel.add(OptionsLabel, gridBagConstraints);

		SourceFileLabel.setText("Source file:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new java.awt.Insets(12, 20, 12, 20);
		GeneralPanel.add(SourceFileLabel, gridBagConstraints);

		SourceFile.setText("jTextField1");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		// Spanning columns 1 and 2 with weightx 1.0 makes this field take all extra width, so the
		// Choose File button in column 3 keeps its natural size.
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(12, 0, 12, 0);
		GeneralPanel.add(SourceFile, gridBagConstraints);

		ChooseSourceFile.setText("Choose File...");
		// A picked file replaces the text of SourceFile. Text typed straight into the field is
		// kept as well, because storeCurrentUIValues saves whatever the field holds.
		ChooseSourceFile.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				ChooseSourceFileActionPerformed(evt);
			}
		}
		);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(12, 12, 12, 32);
		GeneralPanel.add(ChooseSourceFile, gridBagConstraints);

		OptionsGroup.setOpaque(false);
		OptionsGroup.setLayout(new javax.swing.BoxLayout(OptionsGroup, javax.swing.BoxLayout.Y_AXIS));

		HoistCommonInlines.setText("Hoist common inline properties to parent");
		HoistCommonInlines.setContentAreaFilled(false);
		HoistCommonInlines.setMargin(new java.awt.Insets(0, 0, 0, 0));
		OptionsGroup.add(HoistCommonInlines);

		RemoveEmpties.setText("Remove empty inlines");
		RemoveEmpties.setContentAreaFilled(false);
		RemoveEmpties.setMargin(new java.awt.Insets(0, 0, 0, 0));
		OptionsGroup.add(RemoveEmpties);

		CombineClassAndStyle.setText("Allow 'class' and 'style' attributes simultaneously on <inline> elements");
		CombineClassAndStyle.setContentAreaFilled(false);
		CombineClassAndStyle.setMargin(new java.awt.Insets(0, 0, 0, 0));
		OptionsGroup.add(CombineClassAndStyle);

		MarkupRevision.setText("Markup revision tracking using <inserted> and <deleted>");
		MarkupRevision.setContentAreaFilled(false);
		MarkupRevision.setMargin(new java.awt.Insets(0, 0, 0, 0));
		OptionsGroup.add(MarkupRevision);

		UseCSSForPagebreaks.setText("Use CSS for forced pagebreaks (where possible)");
		UseCSSForPagebreaks.setContentAreaFilled(false);
		UseCSSForPagebreaks.setMargin(new java.awt.Insets(0, 0, 0, 0));
		OptionsGroup.add(UseCSSForPagebreaks);

		// ListHeuristicsGroup and FlattenListsGroup both set alignmentX to 0.0, so the vertical
		// BoxLayout of OptionsGroup places their left edges on its alignment axis instead of
		// centring them.
		ListHeuristicsGroup.setAlignmentX(0.0F);
		ListHeuristicsGroup.setOpaque(false);
		ListHeuristicsGroup.setLayout(new java.awt.GridBagLayout());

		ApplyListHeuristics.setText("Apply list structuring heuristics");
		ApplyListHeuristics.setContentAreaFilled(false);
		ApplyListHeuristics.setMargin(new java.awt.Insets(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		ListHeuristicsGroup.add(ApplyListHeuristics, gridBagConstraints);

		FuzzyRangeLabel.setText("  Indentation tolerance:");
		FuzzyRangeLabel.setEnabled(false);
		ListHeuristicsGroup.add(FuzzyRangeLabel, new java.awt.GridBagConstraints());

		ListFuzzyRange.setText("200tw");
		ListFuzzyRange.setEnabled(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		ListHeuristicsGroup.add(ListFuzzyRange, gridBagConstraints);

		OptionsGroup.add(ListHeuristicsGroup);

		FlattenListsGroup.setAlignmentX(0.0F);
		FlattenListsGroup.setOpaque(false);
		FlattenListsGroup.setLayout(new java.awt.GridBagLayout());

		// The choice is stored as FlattenListStructures. The serialize markers checkbox beside it
		// is stored separately, as FlattenListOptions, and the tooltip is the only explanation the
		// user sees.
		FlattenLists.setText("Flatten list structures");
		FlattenLists.setToolTipText("when checked, flattens the list structures to only the content items (paragraphs, tables, etc.) and adding attributes to those elements allowing re-creation of the list structures at a later stage");
		FlattenLists.setContentAreaFilled(false);
		FlattenLists.setMargin(new java.awt.Insets(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		FlattenListsGroup.add(FlattenLists, gridBagConstraints);

		jLabel1.setText("   Flatten options:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_END;
		gridBagConstraints.insets = new java.awt.Insets(3, 0, 0, 0);
		FlattenListsGroup.add(jLabel1, gridBagConstraints);

		FlattenListsOptions.setOpaque(false);
		FlattenListsOptions.setLayout(new javax.swing.BoxLayout(FlattenListsOptions, javax.swing.BoxLayout.Y_AXIS));

		// This checkbox is the only source of the "serializemarkers" word in FlattenListOptions.
		// No handler ties it to FlattenLists, so it can be saved as checked while flattening is
		// off.
		LFSerializeMarkers.setText("serialize markers");
		LFSerializeMarkers.setContentAreaFilled(false);
		FlattenListsOptions.add(LFSerializeMarkers);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		FlattenListsGroup.add(FlattenListsOptions, gridBagConstraints);

		OptionsGroup.add(FlattenListsGroup);

		// OptionsGroup sits beside the Options caption in row 1 and spans to the last column
		// (REMAINDER), sharing the width of the source file row.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(12, 0, 12, 0);
		GeneralPanel.add(OptionsGroup, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 20);
		GeneralPanel.add(sep1, gridBagConstraints);

		DefaultFontSizeLabel.setText("Default font size:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 20);
		GeneralPanel.add(DefaultFontSizeLabel, gridBagConstraints);

		// A fixed 48 by 22 size keeps the field short next to the pt label. storeCurrentUIValues
		// accepts a whole number of points here and falls back to "*" for anything else.
		DefaultFontSize.setText("jTextField1");
		DefaultFontSize.setMinimumSize(new java.awt.Dimension(48, 22));
		DefaultFontSize.setPreferredSize(new java.awt.Dimension(48, 22));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 8);
		GeneralPanel.add(DefaultFontSize, gridBagConstraints);

		PtLabel.setText("pt");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		GeneralPanel.add(PtLabel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 20);
		GeneralPanel.add(sep2, gridBagConstraints);

		NoteHandlingLabel.setText("Note handling options:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 20);
		GeneralPanel.add(NoteHandlingLabel, gridBagConstraints);

		NoteHandlingInfoLabel.setFont(new java.awt.Font("Lucida Grande", java.awt.Font.ITALIC, 10));
		NoteHandlingInfoLabel.setText("(foot/endnotes, annotations)");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 20);
		GeneralPanel.add(NoteHandlingInfoLabel, gridBagConstraints);

		NoteMarkerHandlingPanel.setOpaque(false);
		NoteMarkerHandlingPanel.setLayout(new java.awt.GridBagLayout());

		NoteMarkerHandlingLabel.setText("Marker in note definition:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		NoteMarkerHandlingPanel.add(NoteMarkerHandlingLabel, gridBagConstraints);

		// The entry order fixes the meaning. readCurrentUIValues maps "include" to index 2,
		// "remove-content" to 1 and anything else to 0, and storeCurrentUIValues reverses that, so
		// reordering these strings changes what each choice saves.
		NoteMarkerHandling.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "remove based on note reference character style", "remove based on content of reference", "include unchanged" }));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		NoteMarkerHandlingPanel.add(NoteMarkerHandling, gridBagConstraints);

		// The handling panel goes to row 6 and the validation panel to row 5. In column 1 the
		// mismatch choice therefore appears above the marker choice, next to NoteHandlingLabel
		// (row 5) and its info line (row 6).
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 20);
		GeneralPanel.add(NoteMarkerHandlingPanel, gridBagConstraints);

		NoteMarkerValidationPanel.setOpaque(false);
		NoteMarkerValidationPanel.setLayout(new java.awt.GridBagLayout());

		NoteMarkerValidationLabel.setText("On marker mismatch between reference and definition:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		NoteMarkerValidationPanel.add(NoteMarkerValidationLabel, gridBagConstraints);

		// setSelectedIndex(2) makes "issue error" the initial choice. readCurrentUIValues picks
		// the same index for a missing or unrecognised NoteMarkerValidation value.
		NoteMarkerValidation.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "do nothing", "issue warning", "issue error" }));
		NoteMarkerValidation.setSelectedIndex(2);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		NoteMarkerValidationPanel.add(NoteMarkerValidation, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 20);
		GeneralPanel.add(NoteMarkerValidationPanel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 20);
		GeneralPanel.add(sep3, gridBagConstraints);

		LiteralStyleGroup.setOpaque(false);
		LiteralStyleGroup.setLayout(new java.awt.GridBagLayout());

		LiteralCheckbox.setText("Literal pass-through styles:");
		LiteralCheckbox.setContentAreaFilled(false);
		LiteralCheckbox.setMargin(new java.awt.Insets(0, 0, 0, 0));
		// Clicking the checkbox runs LiteralCheckboxActionPerformed, which enables or disables
		// both style name fields. After loading LiteralProcessing, readCurrentUIValues sets that
		// state itself.
		LiteralCheckbox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				LiteralCheckboxActionPerformed(evt);
			}
		}
		);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(12, 20, 12, 20);
		LiteralStyleGroup.add(LiteralCheckbox, gridBagConstraints);

		LiteralCharStyleName.setText("jTextField2");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.weightx = 1.0;
		LiteralStyleGroup.add(LiteralCharStyleName, gridBagConstraints);

		CharStyleLabel.setText("Character style names:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_END;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 12);
		LiteralStyleGroup.add(CharStyleLabel, gridBagConstraints);

		// The paragraph style row (row 0) is added after the character style row (row 1). Grid
		// positions, not add order, decide where the rows appear.
		LiteralParStyleName.setText("jTextField1");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(12, 0, 0, 0);
		LiteralStyleGroup.add(LiteralParStyleName, gridBagConstraints);

		ParStyleLabel.setText("Paragraph style names:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_END;
		gridBagConstraints.insets = new java.awt.Insets(12, 0, 0, 12);
		LiteralStyleGroup.add(ParStyleLabel, gridBagConstraints);

		// This is the only direct child of the General tab with vertical weight (weighty 1.0). It
		// absorbs all spare height, so the rows above stay packed at the top.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 20);
		GeneralPanel.add(LiteralStyleGroup, gridBagConstraints);

		// Tabs appear in the order they are added: General, Images, Objects, WordLink.
		RTFImporterTabbedPane.addTab("General", GeneralPanel);

		ImagesPanel.setMinimumSize(new java.awt.Dimension(720, 670));
		ImagesPanel.setOpaque(false);
		ImagesPanel.setPreferredSize(new java.awt.Dimension(720, 670));
		ImagesPanel.setLayout(new java.awt.GridBagLayout());

		// This checkbox is row 0 of the Images tab. Its listener runs
		// IncludeImagesActionPerformed, which enables or disables every image widget below it
		// except the temporary folder row.
		IncludeImages.setText("Include images");
		IncludeImages.setContentAreaFilled(false);
		IncludeImages.setMargin(new java.awt.Insets(0, 0, 0, 0));
		IncludeImages.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				IncludeImagesActionPerformed(evt);
			}
		}
		);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 20);
		ImagesPanel.add(IncludeImages, gridBagConstraints);

		ImageOptionsLabel.setText("Options:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_END;
		gridBagConstraints.insets = new java.awt.Insets(12, 20, 12, 20);
		ImagesPanel.add(ImageOptionsLabel, gridBagConstraints);

		ImageOptionsGroup.setOpaque(false);
		ImageOptionsGroup.setLayout(new BoxLayout(ImageOptionsGroup, BoxLayout.Y_AXIS));

		UseInlinedImagesForReferences.setText("Use inline copies instead of referenced original images (if available)");
		UseInlinedImagesForReferences.setContentAreaFilled(false);
		UseInlinedImagesForReferences.setMargin(new java.awt.Insets(0, 0, 0, 0));
		ImageOptionsGroup.add(UseInlinedImagesForReferences);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(12, 0, 12, 20);
		ImagesPanel.add(ImageOptionsGroup, gridBagConstraints);

		ImageParametersGroup.setOpaque(false);
		ImageParametersGroup.setLayout(new java.awt.GridBagLayout());

		// Both resolutions are in dpi. On store, the input default accepts any whole number
		// (raised to at least 1) or falls back to "*". The rendering value is clamped to 20
		// through 360.
		jLabel7.setText("Incoming images default resolution:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_END;
		gridBagConstraints.insets = new java.awt.Insets(0, 20, 8, 20);
		ImageParametersGroup.add(jLabel7, gridBagConstraints);

		InputResolutionDefault.setText("jTextField1");
		InputResolutionDefault.setMinimumSize(new java.awt.Dimension(40, 22));
		InputResolutionDefault.setPreferredSize(new java.awt.Dimension(40, 22));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		ImageParametersGroup.add(InputResolutionDefault, gridBagConstraints);

		jLabel8.setText("dpi");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 8, 0, 20);
		ImageParametersGroup.add(jLabel8, gridBagConstraints);

		jLabel9.setText("Outgoing images rendering resolution:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_END;
		gridBagConstraints.insets = new java.awt.Insets(0, 20, 8, 20);
		ImageParametersGroup.add(jLabel9, gridBagConstraints);

		OutputResolution.setText("jTextField2");
		OutputResolution.setMinimumSize(new java.awt.Dimension(40, 22));
		OutputResolution.setPreferredSize(new java.awt.Dimension(40, 22));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		ImageParametersGroup.add(OutputResolution, gridBagConstraints);

		jLabel10.setText("dpi");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 8, 0, 20);
		ImageParametersGroup.add(jLabel10, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.weightx = 1.0;
		ImagesPanel.add(ImageParametersGroup, gridBagConstraints);

		ImageFormatsGroup.setOpaque(false);
		ImageFormatsGroup.setLayout(new BoxLayout(ImageFormatsGroup, BoxLayout.Y_AXIS));

		// The format section is a vertical box: this heading, then one GroupLayout row panel each
		// for WMF, EMF, JPEG, PNG and PICT, added in that order.
		jLabel11.setText("Export embedded images of type\u2026");
		jLabel11.setVerticalAlignment(SwingConstants.TOP);
		jLabel11.setAlignmentY(0.0F);
		jLabel11.setHorizontalTextPosition(SwingConstants.LEADING);
		ImageFormatsGroup.add(jLabel11);

		// Each format row panel is aligned at 0.0 on both axes, so the BoxLayout stacks the five
		// rows flush left and top instead of centring them.
		WMFOptions.setAlignmentX(0.0F);
		WMFOptions.setAlignmentY(0.0F);
		WMFOptions.setOpaque(false);
		jLabel12.setText("WMF to");
		// Changing the selection calls updateOptionsButton, which recomputes the Options button
		// and the command and extension fields for the new entry.
		WMFDestFormat.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				WMFDestFormatActionPerformed(evt);
			}
		}
		);
		WMFOptionsButton.setText("Options\u2026");
		WMFOptionsButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				WMFOptionsButtonActionPerformed(evt);
			}
		}
		);
		jLabel13.setText("File extension:");
		WMFExtension.setText("jTextField3");
		jLabel14.setText("Command:");
		WMFCommandline.setText("jTextField4");
		// Horizontally, a row is the caption, then a non-resizable column with the 152-pixel list
		// above the extension caption and field, then a column with the Options button above the
		// command caption and field. The extension field has minimum 0, preferred 1 and an
		// unbounded maximum, so it stretches to the list's width, while the command field grows
		// with the panel.
		javax.swing.GroupLayout wmfLayout = new javax.swing.GroupLayout(WMFOptions);
		WMFOptions.setLayout(wmfLayout);
		wmfLayout.setHorizontalGroup(wmfLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(wmfLayout.createSequentialGroup().addComponent(jLabel12).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
							  wmfLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false).addGroup(
									  wmfLayout.createSequentialGroup().addComponent(jLabel13).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(WMFExtension, 0, 1, Short.MAX_VALUE)).addComponent(
									  WMFDestFormat, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
							  wmfLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(WMFOptionsButton).addGroup(
									  wmfLayout.createSequentialGroup().addComponent(jLabel14).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(WMFCommandline, GroupLayout.DEFAULT_SIZE, 512, Short.MAX_VALUE))).addContainerGap()));
		// Vertically, a row has two baseline-aligned lines: caption, list and Options button
		// above, and extension and command fields below. The trailing container gap may grow
		// without limit, which keeps both lines at the top.
		wmfLayout.setVerticalGroup(wmfLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(wmfLayout.createSequentialGroup().addGroup(wmfLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel12).addComponent(WMFDestFormat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(WMFOptionsButton)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(wmfLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel13).addComponent(WMFExtension, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jLabel14).addComponent(WMFCommandline, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		ImageFormatsGroup.add(WMFOptions);

		// The EMF, JPEG, PNG and PICT rows repeat the WMF layout with their own widgets. Only the
		// preferred width of the command field differs, between 512 and 516.
		EMFOptions.setAlignmentX(0.0F);
		EMFOptions.setAlignmentY(0.0F);
		EMFOptions.setOpaque(false);
		jLabel15.setText("EMF to");
		EMFDestFormat.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				EMFDestFormatActionPerformed(evt);
			}
		}
		);
		EMFOptionsButton.setText("Options\u2026");
		EMFOptionsButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				EMFOptionsButtonActionPerformed(evt);
			}
		}
		);
		jLabel16.setText("File extension:");
		EMFExtension.setText("jTextField3");
		jLabel18.setText("Command:");
		EMFCommandline.setText("jTextField4");
		javax.swing.GroupLayout emfLayout = new javax.swing.GroupLayout(EMFOptions);
		EMFOptions.setLayout(emfLayout);
		emfLayout.setHorizontalGroup(emfLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(emfLayout.createSequentialGroup().addComponent(jLabel15).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
							  emfLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false).addGroup(
									  emfLayout.createSequentialGroup().addComponent(jLabel16).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(EMFExtension, 0, 1, Short.MAX_VALUE)).addComponent(
									  EMFDestFormat, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
							  emfLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(EMFOptionsButton).addGroup(
									  emfLayout.createSequentialGroup().addComponent(jLabel18).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(EMFCommandline, GroupLayout.DEFAULT_SIZE, 516, Short.MAX_VALUE))).addContainerGap()));
		emfLayout.setVerticalGroup(emfLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(emfLayout.createSequentialGroup().addGroup(emfLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel15).addComponent(EMFDestFormat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(EMFOptionsButton)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(emfLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel16).addComponent(EMFExtension, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jLabel18).addComponent(EMFCommandline, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		ImageFormatsGroup.add(EMFOptions);

		JPEGOptions.setAlignmentX(0.0F);
		JPEGOptions.setAlignmentY(0.0F);
		JPEGOptions.setOpaque(false);
		jLabel19.setText("JPEG to");
		JPEGDestFormat.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				JPEGDestFormatActionPerformed(evt);
			}
		}
		);
		JPEGOptionsButton.setText("Options\u2026");
		JPEGOptionsButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				JPEGOptionsButtonActionPerformed(evt);
			}
		}
		);
		jLabel20.setText("File extension:");
		JPEGExtension.setText("jTextField3");
		jLabel21.setText("Command:");
		JPEGCommandline.setText("jTextField4");
		javax.swing.GroupLayout jpegLayout = new javax.swing.GroupLayout(JPEGOptions);
		JPEGOptions.setLayout(jpegLayout);
		jpegLayout.setHorizontalGroup(jpegLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jpegLayout.createSequentialGroup().addComponent(jLabel19).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
							  jpegLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false).addGroup(
									  jpegLayout.createSequentialGroup().addComponent(jLabel20).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(JPEGExtension, 0, 1, Short.MAX_VALUE)).addComponent(
									  JPEGDestFormat, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
							  jpegLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(JPEGOptionsButton).addGroup(
									  jpegLayout.createSequentialGroup().addComponent(jLabel21).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(JPEGCommandline, GroupLayout.DEFAULT_SIZE, 514, Short.MAX_VALUE))).addContainerGap()));
		jpegLayout.setVerticalGroup(jpegLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jpegLayout.createSequentialGroup().addGroup(jpegLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel19).addComponent(JPEGDestFormat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(JPEGOptionsButton)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(jpegLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel20).addComponent(JPEGExtension, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jLabel21).addComponent(JPEGCommandline, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		ImageFormatsGroup.add(JPEGOptions);

		PNGOptions.setAlignmentX(0.0F);
		PNGOptions.setAlignmentY(0.0F);
		PNGOptions.setOpaque(false);
		jLabel22.setText("PNG to");
		PNGDestFormat.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				PNGDestFormatActionPerformed(evt);
			}
		}
		);
		PNGOptionsButton.setText("Options\u2026");
		PNGOptionsButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				PNGOptionsButtonActionPerformed(evt);
			}
		}
		);
		jLabel23.setText("File extension:");
		PNGExtension.setText("jTextField3");
		jLabel24.setText("Command:");
		PNGCommandline.setText("jTextField4");
		javax.swing.GroupLayout pngLayout = new javax.swing.GroupLayout(PNGOptions);
		PNGOptions.setLayout(pngLayout);
		pngLayout.setHorizontalGroup(pngLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(pngLayout.createSequentialGroup().addComponent(jLabel22).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
							  pngLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false).addGroup(
									  pngLayout.createSequentialGroup().addComponent(jLabel23).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(PNGExtension, 0, 1, Short.MAX_VALUE)).addComponent(
									  PNGDestFormat, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
							  pngLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(PNGOptionsButton).addGroup(
									  pngLayout.createSequentialGroup().addComponent(jLabel24).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(PNGCommandline, GroupLayout.DEFAULT_SIZE, 515, Short.MAX_VALUE))).addContainerGap()));
		pngLayout.setVerticalGroup(pngLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(pngLayout.createSequentialGroup().addGroup(pngLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel22).addComponent(PNGDestFormat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(PNGOptionsButton)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(pngLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel23).addComponent(PNGExtension, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jLabel24).addComponent(PNGCommandline, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		ImageFormatsGroup.add(PNGOptions);

		PICTOptions.setAlignmentX(0.0F);
		PICTOptions.setAlignmentY(0.0F);
		PICTOptions.setOpaque(false);
		jLabel25.setText("PICT to");
		PICTDestFormat.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				PICTDestFormatActionPerformed(evt);
			}
		}
		);
		PICTOptionsButton.setText("Options\u2026");
		PICTOptionsButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				PICTOptionsButtonActionPerformed(evt);
			}
		}
		);
		jLabel26.setText("File extension:");
		PICTExtension.setText("jTextField3");
		jLabel27.setText("Command:");
		PICTCommandline.setText("jTextField4");
		javax.swing.GroupLayout pictLayout = new javax.swing.GroupLayout(PICTOptions);
		PICTOptions.setLayout(pictLayout);
		pictLayout.setHorizontalGroup(pictLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(pictLayout.createSequentialGroup().addComponent(jLabel25).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
							  pictLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false).addGroup(
									  pictLayout.createSequentialGroup().addComponent(jLabel26).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(PICTExtension, 0, 1, Short.MAX_VALUE)).addComponent(
									  PICTDestFormat, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
							  pictLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(PICTOptionsButton).addGroup(
									  pictLayout.createSequentialGroup().addComponent(jLabel27).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(PICTCommandline, GroupLayout.DEFAULT_SIZE, 513, Short.MAX_VALUE))).addContainerGap()));
		pictLayout.setVerticalGroup(pictLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(pictLayout.createSequentialGroup().addGroup(pictLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel25).addComponent(PICTDestFormat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(PICTOptionsButton)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(pictLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel26).addComponent(PICTExtension, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jLabel27).addComponent(PICTCommandline, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		ImageFormatsGroup.add(PICTOptions);

		// ImageFormatsGroup spans the full width in row 4 and is the only part of the Images tab
		// with vertical weight, so spare height collects below the format rows.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(20, 20, 20, 0);
		ImagesPanel.add(ImageFormatsGroup, gridBagConstraints);

		// The temporary folder widgets are created last in this tab but placed in row 1, between
		// the Include images checkbox (row 0) and the options (row 2).
		ImageTempFolderLabel.setText("Temporary images folder:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_END;
		gridBagConstraints.insets = new java.awt.Insets(12, 20, 12, 20);
		ImagesPanel.add(ImageTempFolderLabel, gridBagConstraints);

		ImagesTempFolder.setText("jTextField1");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 12);
		ImagesPanel.add(ImagesTempFolder, gridBagConstraints);

		// The folder may also be typed in by hand. storeCurrentUIValues saves the field's text as
		// TemporaryItemsFolder exactly as shown.
		ChooseImageFolder.setText("Choose\u2026");
		ChooseImageFolder.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				ChooseImageFolderActionPerformed(evt);
			}
		}
		);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 20);
		ImagesPanel.add(ChooseImageFolder, gridBagConstraints);

		RTFImporterTabbedPane.addTab("Images", ImagesPanel);

		ObjectsTab.setOpaque(false);
		ObjectsTab.setPreferredSize(new java.awt.Dimension(720, 670));
		ObjectsTab.setLayout(new java.awt.GridBagLayout());

		// The Objects tab has two caption groups: general options in rows 0 to 2, and the math
		// options with their note in rows 4 and 5. Row 3 is empty, and the larger top inset on row
		// 4 separates the groups.
		GeneralOptionsLabel.setText("General options:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_END;
		gridBagConstraints.insets = new java.awt.Insets(4, 20, 0, 8);
		ObjectsTab.add(GeneralOptionsLabel, gridBagConstraints);

		MathTypeLabel.setText("MathType\u2122 Options:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_END;
		gridBagConstraints.insets = new java.awt.Insets(24, 20, 0, 8);
		ObjectsTab.add(MathTypeLabel, gridBagConstraints);

		// The four object checkboxes together make up the ObjectHandling value.
		// storeCurrentUIValues appends one word per checked box, and readCurrentUIValues looks for
		// each word as a substring.
		ObjectIncludeImage.setText("Include image representation");
		ObjectIncludeImage.setContentAreaFilled(false);
		ObjectIncludeImage.setMargin(new java.awt.Insets(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		ObjectsTab.add(ObjectIncludeImage, gridBagConstraints);

		ObjectIncludeBindata.setText("Embed binary OLE object data as base64-encoded text");
		ObjectIncludeBindata.setContentAreaFilled(false);
		ObjectIncludeBindata.setMargin(new java.awt.Insets(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		ObjectsTab.add(ObjectIncludeBindata, gridBagConstraints);

		ObjectIncludeMathML.setText("Include MathML representation");
		ObjectIncludeMathML.setContentAreaFilled(false);
		ObjectIncludeMathML.setMargin(new java.awt.Insets(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(20, 0, 0, 0);
		ObjectsTab.add(ObjectIncludeMathML, gridBagConstraints);

		ObjectExtractToFile.setText("Extract object from OLE object and serialize to file ");
		ObjectExtractToFile.setContentAreaFilled(false);
		ObjectExtractToFile.setMargin(new java.awt.Insets(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		ObjectsTab.add(ObjectExtractToFile, gridBagConstraints);

		// A non-editable, borderless, transparent text area that wraps at word boundaries serves
		// as a multi-line red note. weighty 1.0 lets it take the Objects tab's spare height.
		InfoTextWordLink1.setColumns(20);
		InfoTextWordLink1.setEditable(false);
		InfoTextWordLink1.setFont(new java.awt.Font("Lucida Grande", java.awt.Font.PLAIN, 12));
		InfoTextWordLink1.setForeground(new java.awt.Color(204, 0, 0));
		InfoTextWordLink1.setLineWrap(true);
		InfoTextWordLink1.setRows(5);
		InfoTextWordLink1.setText("NOTE: This setting will only have an effect when running under Windows with MathType 5.2 and MathLink installed and active.");
		InfoTextWordLink1.setWrapStyleWord(true);
		InfoTextWordLink1.setBorder(null);
		InfoTextWordLink1.setOpaque(false);
		InfoTextWordLink1.setRequestFocusEnabled(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 20);
		ObjectsTab.add(InfoTextWordLink1, gridBagConstraints);

		RTFImporterTabbedPane.addTab("Objects", ObjectsTab);

		WordLinkPanel.setOpaque(false);
		WordLinkPanel.setPreferredSize(new java.awt.Dimension(720, 670));
		WordLinkPanel.setLayout(new java.awt.GridBagLayout());

		WLModeLabel.setText("Mode:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_END;
		gridBagConstraints.insets = new java.awt.Insets(2, 8, 0, 8);
		WordLinkPanel.add(WLModeLabel, gridBagConstraints);

		// Adding both radio buttons to ModeButtonGroup makes them mutually exclusive.
		// readCurrentUIValues decides which one is selected, from WordLinkMode.
		ModeButtonGroup.add(WordLinkDocFiles);
		WordLinkDocFiles.setText("Process .doc files only");
		WordLinkDocFiles.setContentAreaFilled(false);
		WordLinkDocFiles.setMargin(new java.awt.Insets(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		WordLinkPanel.add(WordLinkDocFiles, gridBagConstraints);

		ModeButtonGroup.add(WordLinkAllFiles);
		WordLinkAllFiles.setText("Process all files");
		WordLinkAllFiles.setContentAreaFilled(false);
		WordLinkAllFiles.setMargin(new java.awt.Insets(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		WordLinkPanel.add(WordLinkAllFiles, gridBagConstraints);

		WLOptionsLabel.setText("Options:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new java.awt.Insets(20, 8, 0, 8);
		WordLinkPanel.add(WLOptionsLabel, gridBagConstraints);

		// Each of the six checkboxes from here to MarkupLayoutLinebreaks stands for one command
		// word in WordLinkCommand: Premacro, Update, Includelinkedimages, Updatelinks, Pages and
		// Lines.
		RunPremacro.setText("Run macro named \"il_premacro\"");
		RunPremacro.setContentAreaFilled(false);
		RunPremacro.setMargin(new java.awt.Insets(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(20, 0, 0, 0);
		WordLinkPanel.add(RunPremacro, gridBagConstraints);

		UpdateFields.setText("Update fields");
		UpdateFields.setContentAreaFilled(false);
		UpdateFields.setMargin(new java.awt.Insets(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		WordLinkPanel.add(UpdateFields, gridBagConstraints);

		UpdateLinkedImages.setText("Update from linked images");
		UpdateLinkedImages.setContentAreaFilled(false);
		UpdateLinkedImages.setMargin(new java.awt.Insets(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		WordLinkPanel.add(UpdateLinkedImages, gridBagConstraints);

		UpdateHyperlinks.setText("Update Hyperlinks");
		UpdateHyperlinks.setContentAreaFilled(false);
		UpdateHyperlinks.setMargin(new java.awt.Insets(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		WordLinkPanel.add(UpdateHyperlinks, gridBagConstraints);

		MarkupLayoutPagebreaks.setText("Mark up layout page breaks using <pagestart />");
		MarkupLayoutPagebreaks.setContentAreaFilled(false);
		MarkupLayoutPagebreaks.setMargin(new java.awt.Insets(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		WordLinkPanel.add(MarkupLayoutPagebreaks, gridBagConstraints);

		MarkupLayoutLinebreaks.setText("Mark up layout linebreaks using <linestart />");
		MarkupLayoutLinebreaks.setContentAreaFilled(false);
		MarkupLayoutLinebreaks.setMargin(new java.awt.Insets(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		WordLinkPanel.add(MarkupLayoutLinebreaks, gridBagConstraints);

		KillTimeoutLabel.setText("Kill timeout:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new java.awt.Insets(20, 8, 0, 8);
		WordLinkPanel.add(KillTimeoutLabel, gridBagConstraints);

		// The field's text is saved as an Integer number of seconds, with 300 used when it does
		// not parse. The 84 by 28 minimum size keeps GridBagLayout from shrinking the field to
		// nothing when space is short.
		KillTimeout.setText("jTextField1");
		KillTimeout.setMinimumSize(new java.awt.Dimension(84, 28));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(20, 0, 0, 0);
		WordLinkPanel.add(KillTimeout, gridBagConstraints);

		SecondsLabel.setText("seconds");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(20, 0, 0, 0);
		WordLinkPanel.add(SecondsLabel, gridBagConstraints);

		WLDebuggingLabel.setText("Debugging:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new java.awt.Insets(20, 0, 0, 8);
		WordLinkPanel.add(WLDebuggingLabel, gridBagConstraints);

		// Stored as WordLinkCopyToOutput. fill and weightx 1.0 let this long label use the full
		// width of its row.
		CopyTemporaryFile.setText("Copy temporary .rtf file to output folder as \"<basename>-tmp.rtf\"");
		CopyTemporaryFile.setContentAreaFilled(false);
		CopyTemporaryFile.setMargin(new java.awt.Insets(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(20, 0, 0, 0);
		WordLinkPanel.add(CopyTemporaryFile, gridBagConstraints);

		// Styled the same way as InfoTextWordLink1 on the Objects tab. It spans to the last column
		// and takes the WordLink tab's vertical weight, pushing spare height to the bottom.
		InfoTextWordLink.setColumns(20);
		InfoTextWordLink.setEditable(false);
		InfoTextWordLink.setFont(new java.awt.Font("Lucida Grande", java.awt.Font.PLAIN, 12));
		InfoTextWordLink.setForeground(new java.awt.Color(204, 0, 0));
		InfoTextWordLink.setLineWrap(true);
		InfoTextWordLink.setRows(5);
		InfoTextWordLink.setText("NOTE: Settings in this panel will only have an effect when running under Windows with WordLink installed and active.");
		InfoTextWordLink.setWrapStyleWord(true);
		InfoTextWordLink.setBorder(null);
		InfoTextWordLink.setOpaque(false);
		InfoTextWordLink.setRequestFocusEnabled(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.weighty = 1.0;
		WordLinkPanel.add(InfoTextWordLink, gridBagConstraints);

		RTFImporterTabbedPane.addTab("WordLink", WordLinkPanel);

		// The tabbed pane fills the outer panel's only cell in both directions, so resizing the
		// panel resizes every tab.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		add(RTFImporterTabbedPane, gridBagConstraints);

	}//GEN-END:initComponents

    private void ChooseImageFolderActionPerformed(ActionEvent evt)//GEN-FIRST:event_ChooseImageFolderActionPerformed
    {//GEN-HEADEREND:event_ChooseImageFolderActionPerformed
        
        // The picker is owned by frame and gets the importer's application preferences. A picked
        // folder is turned into a URL string before the pipeline makes it relative.
        DiskFile df=DiskFile.PickFolder(frame,"Choose Temporary Image Folder","tempfolder",null,importer.getApplicationPreferences());
        // A null result leaves the field unchanged. Holding Alt while clicking passes false as the
        // second argument of toPipelineRelativePath; otherwise it passes true. The third argument is
        // always true.
        if (df!=null) ImagesTempFolder.setText(importer.getPipeline().toPipelineRelativePath(df.toURLString(),(evt.getModifiers()&ActionEvent.ALT_MASK)!=ActionEvent.ALT_MASK,true));
        
    }//GEN-LAST:event_ChooseImageFolderActionPerformed

    private void ChooseSourceFileActionPerformed(ActionEvent evt)//GEN-FIRST:event_ChooseSourceFileActionPerformed
    {//GEN-HEADEREND:event_ChooseSourceFileActionPerformed
        
        // Same flow as the folder chooser, but with a file-open picker. The result goes into
        // SourceFile, which storeCurrentUIValues saves as the SourceFile parameter.
        DiskFile df=DiskFile.PickFileOpen(frame,"Choose Source File","sourcefileRTF",null,importer.getApplicationPreferences());
        // Same rule as the image folder picker: a null result changes nothing, and Alt flips the
        // second argument of toPipelineRelativePath to false.
        if (df!=null) SourceFile.setText(importer.getPipeline().toPipelineRelativePath(df.toURLString(),(evt.getModifiers()&ActionEvent.ALT_MASK)!=ActionEvent.ALT_MASK,true));
        
    }//GEN-LAST:event_ChooseSourceFileActionPerformed

    private void LiteralCheckboxActionPerformed(ActionEvent evt)//GEN-FIRST:event_LiteralCheckboxActionPerformed
    {//GEN-HEADEREND:event_LiteralCheckboxActionPerformed
        // Both style name fields follow the checkbox on each click. Their text is kept while they
        // are disabled, and storeCurrentUIValues still saves it.
        LiteralParStyleName.setEnabled(LiteralCheckbox.isSelected());
        LiteralCharStyleName.setEnabled(LiteralCheckbox.isSelected());
    }//GEN-LAST:event_LiteralCheckboxActionPerformed

    private void IncludeImagesActionPerformed(ActionEvent evt)//GEN-FIRST:event_IncludeImagesActionPerformed
    {//GEN-HEADEREND:event_IncludeImagesActionPerformed
        // The resolution fields, the inline-copy checkbox and the five lists follow the checkbox.
        // Each updateOptionsButton call reads IncludeImages on its own to recompute its Options
        // button. It also resets the command and extension fields from the list selection alone.
        // A user click (or doClick) runs this method, and readCurrentUIValues calls it once the
        // lists are loaded.
        boolean writeimages=IncludeImages.isSelected();
        // Disabling these widgets changes neither their selections nor their text, so
        // storeCurrentUIValues still saves every image setting while IncludeImages is off.
        UseInlinedImagesForReferences.setEnabled(writeimages);
        OutputResolution.setEnabled(writeimages);
        InputResolutionDefault.setEnabled(writeimages);
        WMFDestFormat.setEnabled(writeimages);
        // Each call comes after its list's setEnabled. updateOptionsButton checks IncludeImages
        // itself rather than the list's enabled flag, so the order affects only readability.
        updateOptionsButton(WMFOptionsButton,WMFDestFormat);
        EMFDestFormat.setEnabled(writeimages);
        updateOptionsButton(EMFOptionsButton,EMFDestFormat);
        JPEGDestFormat.setEnabled(writeimages);
        updateOptionsButton(JPEGOptionsButton,JPEGDestFormat);
        PNGDestFormat.setEnabled(writeimages);
        updateOptionsButton(PNGOptionsButton,PNGDestFormat);
        PICTDestFormat.setEnabled(writeimages);
        updateOptionsButton(PICTOptionsButton,PICTDestFormat);
    }//GEN-LAST:event_IncludeImagesActionPerformed

    private void EMFDestFormatActionPerformed(ActionEvent evt)//GEN-FIRST:event_EMFDestFormatActionPerformed
    {//GEN-HEADEREND:event_EMFDestFormatActionPerformed
        updateOptionsButton(EMFOptionsButton,EMFDestFormat);
    }//GEN-LAST:event_EMFDestFormatActionPerformed

    private void JPEGDestFormatActionPerformed(ActionEvent evt)//GEN-FIRST:event_JPEGDestFormatActionPerformed
    {//GEN-HEADEREND:event_JPEGDestFormatActionPerformed
        updateOptionsButton(JPEGOptionsButton,JPEGDestFormat);
    }//GEN-LAST:event_JPEGDestFormatActionPerformed

    private void PNGDestFormatActionPerformed(ActionEvent evt)//GEN-FIRST:event_PNGDestFormatActionPerformed
    {//GEN-HEADEREND:event_PNGDestFormatActionPerformed
        updateOptionsButton(PNGOptionsButton,PNGDestFormat);
    }//GEN-LAST:event_PNGDestFormatActionPerformed

    private void PICTDestFormatActionPerformed(ActionEvent evt)//GEN-FIRST:event_PICTDestFormatActionPerformed
    {//GEN-HEADEREND:event_PICTDestFormatActionPerformed
        updateOptionsButton(PICTOptionsButton,PICTDestFormat);
    }//GEN-LAST:event_PICTDestFormatActionPerformed

    private void PICTOptionsButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_PICTOptionsButtonActionPerformed
    {//GEN-HEADEREND:event_PICTOptionsButtonActionPerformed
        // Only index 3 (JPEG) and index 4 (PNG) open a dialog. Indexes 0 to 2 do nothing
        // explicitly, and 5, 6 or -1 match no case and also do nothing. The string given to the
        // dialog names the source list, so one dialog class serves several lists.
        switch (PICTDestFormat.getSelectedIndex())
            {case 0: // no change
            case 1: // external command
                /* ignore */
                break;
             case 2: // remove (no options)
                break;
            case 3:
                // initComponents is called on the dialog before show. Any exception from either is
                // caught and dropped, so a failing dialog leaves the panel as it was and shows no
                // message.
                JPEGOptionsDialog dlg=new JPEGOptionsDialog(importer,"PICTDest",frame);
                try {dlg.initComponents(); dlg.show();} catch (Exception excp) {/* handle silently */}
                break;
            case 4:
                PNGOptionsDialog dlg2=new PNGOptionsDialog(importer,"PICTDest",frame);
                try {dlg2.initComponents(); dlg2.show();} catch (Exception excp) {/* handle silently */}
                break;
            }
    }//GEN-LAST:event_PICTOptionsButtonActionPerformed

    private void PNGOptionsButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_PNGOptionsButtonActionPerformed
    {//GEN-HEADEREND:event_PNGOptionsButtonActionPerformed
        // Same dispatch as the PICT button, with "PNGDest" as the string. On the PNG list, index 4
        // is PNG itself, and selecting it still opens PNGOptionsDialog.
        switch (PNGDestFormat.getSelectedIndex())
            {case 0: // no change
            case 1: // external command
                /* ignore */
                break;
             case 2: // remove (no options)
                break;
            case 3:
                JPEGOptionsDialog dlg=new JPEGOptionsDialog(importer,"PNGDest",frame);
                try {dlg.initComponents(); dlg.show();} catch (Exception excp) {/* handle silently */}
                break;
            case 4:
                PNGOptionsDialog dlg2=new PNGOptionsDialog(importer,"PNGDest",frame);
                try {dlg2.initComponents(); dlg2.show();} catch (Exception excp) {/* handle silently */}
                break;
            }
    }//GEN-LAST:event_PNGOptionsButtonActionPerformed

    private void JPEGOptionsButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_JPEGOptionsButtonActionPerformed
    {//GEN-HEADEREND:event_JPEGOptionsButtonActionPerformed
        // Same dispatch with "JPEGDest". JPEG selected in the JPEG list (index 3) opens a
        // JPEGOptionsDialog, just as it does for the other source formats.
        switch (JPEGDestFormat.getSelectedIndex())
            {case 0: // no change
            case 1: // external command
                /* ignore */
                break;
             case 2: // remove (no options)
                break;
            case 3:
                JPEGOptionsDialog dlg=new JPEGOptionsDialog(importer,"JPEGDest",frame);
                try {dlg.initComponents(); dlg.show();} catch (Exception excp) {/* handle silently */}
                break;
            case 4:
                PNGOptionsDialog dlg2=new PNGOptionsDialog(importer,"JPEGDest",frame);
                try {dlg2.initComponents(); dlg2.show();} catch (Exception excp) {/* handle silently */}
                break;
            }
    }//GEN-LAST:event_JPEGOptionsButtonActionPerformed

    private void EMFOptionsButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_EMFOptionsButtonActionPerformed
    {//GEN-HEADEREND:event_EMFOptionsButtonActionPerformed
        // In the EMF list, index 3 is the WMF substitution entry, not JPEG. Whenever
        // updateOptionsButton runs for this button, it disables it. The cases mirror the other
        // handlers, with "EMFDest" as the string.
        switch (EMFDestFormat.getSelectedIndex())
            {case 0: // no change
            case 1: // external command
                /* ignore */
                break;
            case 2: // remove (no options)
                break;
            case 3:
                JPEGOptionsDialog dlg=new JPEGOptionsDialog(importer,"EMFDest",frame);
                try {dlg.initComponents(); dlg.show();} catch (Exception excp) {/* handle silently */}
                break;
            case 4:
                PNGOptionsDialog dlg2=new PNGOptionsDialog(importer,"EMFDest",frame);
                try {dlg2.initComponents(); dlg2.show();} catch (Exception excp) {/* handle silently */}
                break;
            }
    }//GEN-LAST:event_EMFOptionsButtonActionPerformed

    private void WMFOptionsButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_WMFOptionsButtonActionPerformed
    {//GEN-HEADEREND:event_WMFOptionsButtonActionPerformed
        // Same dispatch with "WMFDest". WMF is the only list that has index 7 (SVG), which, like 5
        // and 6, matches no case.
        switch (WMFDestFormat.getSelectedIndex())
            {case 0: // no change
            case 1: // external command
                /* ignore */
                break;
             case 2: // remove (no options)
                break;
            case 3:
                JPEGOptionsDialog dlg=new JPEGOptionsDialog(importer,"WMFDest",frame);
                try {dlg.initComponents(); dlg.show();} catch (Exception excp) {/* handle silently */}
                break;
            case 4:
                PNGOptionsDialog dlg2=new PNGOptionsDialog(importer,"WMFDest",frame);
                try {dlg2.initComponents(); dlg2.show();} catch (Exception excp) {/* handle silently */}
                break;
            }
    }//GEN-LAST:event_WMFOptionsButtonActionPerformed

    private void WMFDestFormatActionPerformed(ActionEvent evt)//GEN-FIRST:event_WMFDestFormatActionPerformed
    {//GEN-HEADEREND:event_WMFDestFormatActionPerformed
        updateOptionsButton(WMFOptionsButton,WMFDestFormat);
    }//GEN-LAST:event_WMFDestFormatActionPerformed
    
    // Helper methods
    
    private final boolean DestImageFormatHasOptions[]={
        false, // unchanged
        false, // external
        false, // remove
        true, // JPEG,UseWMFSubstitute
        true, // PNG
        false, // BMP
        false, // PICT
        false, // SVG
    };
    
    /** Update the options button next to a drop-down list so that it is enabled
      * if the selected destination image format has options that can be set.
      */
    
    private void updateOptionsButton(JButton btn,JComboBox cbx)
       {if (IncludeImages.isSelected()) btn.setEnabled((cbx==EMFDestFormat?false:DestImageFormatHasOptions[cbx.getSelectedIndex()]));
        else btn.setEnabled(false);
        // The Options button is enabled only when IncludeImages is checked, the list is not
        // EMFDestFormat, and DestImageFormatHasOptions is true at the selected index, which holds
        // only for 3 and 4. For example, the PNG list at index 4 with images on gives an enabled
        // button, while index 5 (BMP) disables it.
        boolean external=(cbx.getSelectedIndex()==1);
        // Index 1 is the external command entry in every list, and only then are that list's
        // command and extension fields enabled. Buttons are told apart by identity, so each caller
        // must pass a list with its own button.
        if (btn==WMFOptionsButton) {WMFCommandline.setEnabled(external); WMFExtension.setEnabled(external);}
        else if (btn==EMFOptionsButton) {EMFCommandline.setEnabled(external); EMFExtension.setEnabled(external);}
        else if (btn==JPEGOptionsButton) {JPEGCommandline.setEnabled(external); JPEGExtension.setEnabled(external);}
        else if (btn==PNGOptionsButton) {PNGCommandline.setEnabled(external); PNGExtension.setEnabled(external);}
        else if (btn==PICTOptionsButton) {PICTCommandline.setEnabled(external); PICTExtension.setEnabled(external);}
       }
    
    /**
     * Maps a stored destination name to a list index by exact, case-sensitive comparison.
     * "UseWMFSubstitute" and "JPEG" both give 3, and an unknown name gives 0 (unchanged). For
     * example, "dispose" returns 2, the remove entry. readCurrentUIValues checks for null before
     * calling, so name is never null here.
     */
    private int getImageDestinationIndex(String name)
       {if (name.equals("unchanged")) return 0;
        if (name.equals("ExternalCommand")) return 1;
        if (name.equals("dispose")) return 2;
        if (name.equals("UseWMFSubstitute")) return 3;       
        if (name.equals("JPEG")) return 3;
        if (name.equals("PNG")) return 4;
        if (name.equals("BMP")) return 5;
        if (name.equals("PICT")) return 6;
        if (name.equals("SVG")) return 7;
        return 0;
       }
    
    /** Maps a drop-down index back to the destination format name, taking into account
      * that the EMF destination formats know "use WMF substitute" instead of "JPEG".
      */
    
    private String getImageDestinationName(String identifier,int index)
       {switch (index)
           {case 1: return "ExternalCommand";
            // The reverse of getImageDestinationIndex. Index 0, -1 and anything above 7 fall to
            // the default and are saved as "unchanged", and index 2 is saved as "dispose".
            case 2: return "dispose";
            // Only the identifier "EMFDestFormat", matched exactly, saves index 3 as
            // "UseWMFSubstitute". Every other list saves index 3 as "JPEG".
            case 3: return (identifier.equals("EMFDestFormat")?"UseWMFSubstitute":"JPEG");
            case 4: return "PNG";
            case 5: return "BMP";
            case 6: return "PICT";
            case 7: return "SVG";
            default: return "unchanged";
           }
       }
    
    // Reading and storing configuration to/from the UI
    
    /** Read the current parameter settings from the importer pipeline module
      * and initialize the UI widgets accordingly.
      */
    
    public void readCurrentUIValues()
       {SourceFile.setText(importer.getParameterString("SourceFile",""));
        // The default text "${pipeline:TemporaryItemsFolder}" goes into the field as written. If
        // the user leaves it alone, storeCurrentUIValues saves it back unchanged.
        ImagesTempFolder.setText(importer.getParameterString("TemporaryItemsFolder","${pipeline:TemporaryItemsFolder}"));
        // The defaults "*" and "96" match the fallbacks that storeCurrentUIValues writes when
        // these fields do not parse as whole numbers.
        InputResolutionDefault.setText(importer.getParameterString("DefaultPixmapResolution","*"));
        OutputResolution.setText(importer.getParameterString("ImageRenderingResolution","96"));
        // IncludeImages is set before the five lists are loaded. setSelectedIndex fires each
        // list's action listener, and the updateOptionsButton calls they make see the loaded
        // value. setSelected fires no action event, so IncludeImagesActionPerformed is called
        // directly once the lists are loaded to sync the enabled state of the lists, the
        // resolution fields and the inline-copy checkbox.
        IncludeImages.setSelected(importer.getParameterBoolean("IncludeImages",true));
        // Only the checked state is loaded here. The enabled state comes later, from the
        // IncludeImagesActionPerformed call.
        UseInlinedImagesForReferences.setSelected(importer.getParameterBoolean("InlineReferencedImages",false));
        
        Object obj;
        // A list is changed only when its parameter is non-null; otherwise it keeps its current
        // selection. A name whose index lies beyond a list's size makes setSelectedIndex throw
        // IllegalArgumentException, and the catch selects 0 instead. Examples are "SVG" (7) for
        // the PICT list and "PNG" (4) for the four-entry EMF list.
        if ((obj=importer.getParameterString("WMFDestFormat",null))!=null)
           {try {WMFDestFormat.setSelectedIndex(getImageDestinationIndex((String)obj));}
            catch (Exception excp) {WMFDestFormat.setSelectedIndex(0);}
           }
        if ((obj=importer.getParameterString("EMFDestFormat",null))!=null)
           {try {EMFDestFormat.setSelectedIndex(getImageDestinationIndex((String)obj));}
            catch (Exception excp) {EMFDestFormat.setSelectedIndex(0);}
           }
        if ((obj=importer.getParameterString("JPEGDestFormat",null))!=null)
           {try {JPEGDestFormat.setSelectedIndex(getImageDestinationIndex((String)obj));}
            catch (Exception excp) {JPEGDestFormat.setSelectedIndex(0);}
           }
        if ((obj=importer.getParameterString("PNGDestFormat",null))!=null)
           {try {PNGDestFormat.setSelectedIndex(getImageDestinationIndex((String)obj));}
            catch (Exception excp) {PNGDestFormat.setSelectedIndex(0);}
           }
        if ((obj=importer.getParameterString("PICTDestFormat",null))!=null)
           {try {PICTDestFormat.setSelectedIndex(getImageDestinationIndex((String)obj));}
            catch (Exception excp) {PICTDestFormat.setSelectedIndex(0);}
           }
        // If the WMF or EMF list is still without a selection, entry 0 is selected, so the indexes
        // read by the following IncludeImagesActionPerformed call are valid.
        if (WMFDestFormat.getSelectedIndex()==-1) WMFDestFormat.setSelectedIndex(0);
        if (EMFDestFormat.getSelectedIndex()==-1) EMFDestFormat.setSelectedIndex(0);
        IncludeImagesActionPerformed(null);
        
        // Extensions default to each format's usual suffix without a dot (wmf, emf, jpg, png,
        // pict), and commands default to empty text. IncludeImagesActionPerformed ran just before
        // and only changes the enabled state of these fields, so loading their text afterwards
        // loses nothing.
        WMFExtension.setText(importer.getParameterString("WMFCustomDestExtension","wmf"));
        WMFCommandline.setText(importer.getParameterString("WMFCustomDestCommand",""));
        EMFExtension.setText(importer.getParameterString("EMFCustomDestExtension","emf"));
        EMFCommandline.setText(importer.getParameterString("EMFCustomDestCommand",""));
        JPEGExtension.setText(importer.getParameterString("JPEGCustomDestExtension","jpg"));
        JPEGCommandline.setText(importer.getParameterString("JPEGCustomDestCommand",""));
        PNGExtension.setText(importer.getParameterString("PNGCustomDestExtension","png"));
        PNGCommandline.setText(importer.getParameterString("PNGCustomDestCommand",""));
        PICTExtension.setText(importer.getParameterString("PICTCustomDestExtension","pict"));
        PICTCommandline.setText(importer.getParameterString("PICTCustomDestCommand",""));
        
        // Both default style names contain literal double quotes. A fresh panel shows "LITERAL"
        // and "LITERALCHAR" with their quotes, and storeCurrentUIValues saves them with the quotes
        // included.
        LiteralParStyleName.setText(importer.getParameterString("LiteralParStyle","\"LITERAL\""));
        LiteralCharStyleName.setText(importer.getParameterString("LiteralCharStyle","\"LITERALCHAR\""));
        // The defaults passed here: hoisting, list heuristics, class-with-style and revision
        // tracking start checked, while empty inline removal, list flattening and CSS page breaks
        // start unchecked.
        HoistCommonInlines.setSelected(importer.getParameterBoolean("HoistCommonInlines",true));
        RemoveEmpties.setSelected(importer.getParameterBoolean("RemoveEmptyInlines",false));
        DefaultFontSize.setText(importer.getParameterString("DefaultFontSize","*"));
        ApplyListHeuristics.setSelected(importer.getParameterBoolean("ApplyListHeuristics",true));
        FlattenLists.setSelected(importer.getParameterBoolean("FlattenListStructures",false));
        UseCSSForPagebreaks.setSelected(importer.getParameterBoolean("UseCSSForPagebreaks",false));
        CombineClassAndStyle.setSelected(importer.getParameterBoolean("CombineWithLogicalStyle",true));
        MarkupRevision.setSelected(importer.getParameterBoolean("RevisionTracking",true));
         
        // The field state is set directly instead of through LiteralCheckboxActionPerformed, with
        // the same result: both style fields are editable only when LiteralProcessing is true.
        boolean use=importer.getParameterBoolean("LiteralProcessing",false);
        LiteralCheckbox.setSelected(use);
        LiteralParStyleName.setEnabled(use);
        LiteralCharStyleName.setEnabled(use);
        
        // Compared case-insensitively: "none" selects 0, "warn" selects 1, and "error" or any
        // other text selects 2. The parameter is fetched again for each test, with the same
        // default.
        if (importer.getParameterString("NoteMarkerValidation","error").equalsIgnoreCase("none")) NoteMarkerValidation.setSelectedIndex(0);
        else if (importer.getParameterString("NoteMarkerValidation","error").equalsIgnoreCase("warn")) NoteMarkerValidation.setSelectedIndex(1);
        else NoteMarkerValidation.setSelectedIndex(2);
        
        // Likewise, "include" selects 2, "remove-content" selects 1, and "remove-style" or
        // anything unrecognised selects 0.
        if (importer.getParameterString("NoteMarkerHandling","remove-style").equalsIgnoreCase("include")) NoteMarkerHandling.setSelectedIndex(2);
        else if (importer.getParameterString("NoteMarkerHandling","remove-style").equalsIgnoreCase("remove-content")) NoteMarkerHandling.setSelectedIndex(1);
        else NoteMarkerHandling.setSelectedIndex(0);
        
        // Only the exact, case-sensitive value "doc", which is also the default, selects the
        // doc-files mode. Any other value, "DOC" included, selects all files.
        if (importer.getParameterString("WordLinkMode","doc").equals("doc")) {WordLinkDocFiles.setSelected(true);}
        else WordLinkAllFiles.setSelected(true);
        
        // The command string is split into words at capital letters, and each checkbox is checked
        // only when its whole word is in the set. "Update" and "Updatelinks" are separate entries,
        // so one never checks the other's box. For example, "PremacroUpdatelinksLines" checks
        // RunPremacro, UpdateHyperlinks and MarkupLayoutLinebreaks only.
        Set wlcommands=parseWordLinkCommands(importer.getParameterString("WordLinkCommand",""));
        RunPremacro.setSelected(wlcommands.contains("Premacro"));
        MarkupLayoutPagebreaks.setSelected(wlcommands.contains("Pages"));
        UpdateFields.setSelected(wlcommands.contains("Update"));
        UpdateHyperlinks.setSelected(wlcommands.contains("Updatelinks"));
        UpdateLinkedImages.setSelected(wlcommands.contains("Includelinkedimages"));
        MarkupLayoutLinebreaks.setSelected(wlcommands.contains("Lines"));
        CopyTemporaryFile.setSelected(importer.getParameterBoolean("WordLinkCopyToOutput",false));
        
        // The int from getParameterInt, with 300 passed as the default, becomes field text by
        // concatenation with an empty string.
        KillTimeout.setText((importer.getParameterInt("WordLinkKillTimeout",300))+"");
        
        // ObjectHandling is searched by substring, so word order and separators do not matter. For
        // example, "image mathml" checks the image and math boxes and clears the other two. The
        // default "image" checks only ObjectIncludeImage, and an empty value clears all four.
        ObjectIncludeImage.setSelected(importer.getParameterString("ObjectHandling","image").indexOf("image")>-1);
        ObjectIncludeBindata.setSelected(importer.getParameterString("ObjectHandling","image").indexOf("embed")>-1);
        ObjectExtractToFile.setSelected(importer.getParameterString("ObjectHandling","image").indexOf("extract")>-1);
        ObjectIncludeMathML.setSelected(importer.getParameterString("ObjectHandling","image").indexOf("mathml")>-1);
        
        // Checked when "serializemarkers" occurs anywhere in FlattenListOptions. The empty default
        // leaves it unchecked.
        LFSerializeMarkers.setSelected(importer.getParameterString("FlattenListOptions","").indexOf("serializemarkers")>-1);
       }
       
    /** Splits a WordLink command string into its commands, each starting with an uppercase letter. */
    
    private Set parseWordLinkCommands(String wlCommandstr)
       {Set cmds=new HashSet();
        // Walks the string once. Each uppercase character closes the word collected so far and
        // starts a new one with itself. For example, "PremacroPages" gives {"Premacro", "Pages"},
        // and "" gives an empty set. Words are stored untrimmed, so "Premacro Pages" yields
        // "Premacro " with a trailing space, which contains("Premacro") does not match.
        String tp="";
        StringBuffer cmd=new StringBuffer();
        for (int cix=0; cix<wlCommandstr.length(); cix++)
            {char ch=wlCommandstr.charAt(cix);
             // Text before the first capital becomes an entry of its own if it is not blank, so
             // "xUpdate" gives {"x", "Update"}. Blank pieces are skipped, so leading spaces add
             // nothing.
             if (Character.isUpperCase(ch))
                {tp=cmd.toString(); if (tp.trim().length()>0) cmds.add(tp); cmd=new StringBuffer();}
             cmd.append(ch);
            }
        // Adds the last word, which has no following capital to close it. Without this step the
        // final command would never reach the set.
        tp=cmd.toString(); if (tp.trim().length()>0) cmds.add(tp);
        return (cmds);
       }
    
    /** Store the current parameter settings from the UI into the importer pipeline module. */
    
    public void storeCurrentUIValues()
       {importer.setParameter("SourceFile",SourceFile.getText());
        // Writes every parameter each time, including those of disabled widgets. Texts are saved
        // as shown, numbers are parsed and clamped, list indexes become names, and checkbox groups
        // become word strings.
        importer.setParameter("TemporaryItemsFolder",ImagesTempFolder.getText());
        try
            {int res=Integer.parseInt(InputResolutionDefault.getText());
             if (res<1) res=1;
             importer.setParameter("DefaultPixmapResolution",res+"");
            }
        catch (Exception excp) {importer.setParameter("DefaultPixmapResolution","*");}
        try
            {int res=Integer.parseInt(OutputResolution.getText());
             if (res<20) res=20; if (res>360) res=360;
             importer.setParameter("ImageRenderingResolution",new Integer(res));
            }
        catch (Exception excp) {importer.setParameter("ImageRenderingResolution",new Integer(96));}
        
        // Booleans are saved as Boolean objects, and readCurrentUIValues reads them back through
        // getParameterBoolean.
        importer.setParameter("IncludeImages",new Boolean(IncludeImages.isSelected()));
        importer.setParameter("InlineReferencedImages",new Boolean(UseInlinedImagesForReferences.isSelected()));
        
        // Each list is saved by name through getImageDestinationName. Only the EMF call passes the
        // identifier that turns index 3 into "UseWMFSubstitute".
        importer.setParameter("WMFDestFormat",new String(getImageDestinationName("WMFDestFormat",WMFDestFormat.getSelectedIndex())));
        importer.setParameter("EMFDestFormat",new String(getImageDestinationName("EMFDestFormat",EMFDestFormat.getSelectedIndex())));
        importer.setParameter("JPEGDestFormat",new String(getImageDestinationName("JPEGDestFormat",JPEGDestFormat.getSelectedIndex())));
        importer.setParameter("PNGDestFormat",new String(getImageDestinationName("PNGDestFormat",PNGDestFormat.getSelectedIndex())));
        importer.setParameter("PICTDestFormat",new String(getImageDestinationName("PICTDestFormat",PICTDestFormat.getSelectedIndex())));
        
        // Extensions and commands are saved as typed, even when their fields are disabled because
        // the list is not on the external command entry.
        importer.setParameter("WMFCustomDestExtension",new String(WMFExtension.getText()));
        importer.setParameter("WMFCustomDestCommand",new String(WMFCommandline.getText()));
        importer.setParameter("EMFCustomDestExtension",new String(EMFExtension.getText()));
        importer.setParameter("EMFCustomDestCommand",new String(EMFCommandline.getText()));
        importer.setParameter("JPEGCustomDestExtension",new String(JPEGExtension.getText()));
        importer.setParameter("JPEGCustomDestCommand",new String(JPEGCommandline.getText()));
        importer.setParameter("PNGCustomDestExtension",new String(PNGExtension.getText()));
        importer.setParameter("PNGCustomDestCommand",new String(PNGCommandline.getText()));
        importer.setParameter("PICTCustomDestExtension",new String(PICTExtension.getText()));
        importer.setParameter("PICTCustomDestCommand",new String(PICTCommandline.getText()));
                
        // The style names are saved as typed, quotes included, whether or not literal processing
        // is checked.
        importer.setParameter("LiteralProcessing",new Boolean(LiteralCheckbox.isSelected()));
        importer.setParameter("LiteralParStyle",new String(LiteralParStyleName.getText()));
        importer.setParameter("LiteralCharStyle",new String(LiteralCharStyleName.getText()));
        importer.setParameter("HoistCommonInlines",new Boolean(HoistCommonInlines.isSelected()));
        importer.setParameter("RemoveEmptyInlines",new Boolean(RemoveEmpties.isSelected()));
        importer.setParameter("ApplyListHeuristics",new Boolean(ApplyListHeuristics.isSelected()));
        importer.setParameter("FlattenListStructures",new Boolean(FlattenLists.isSelected()));        
        importer.setParameter("UseCSSForPagebreaks",new Boolean(UseCSSForPagebreaks.isSelected()));
        importer.setParameter("CombineWithLogicalStyle",new Boolean(CombineClassAndStyle.isSelected()));
        importer.setParameter("RevisionTracking",new Boolean(MarkupRevision.isSelected()));
        
        // The reverse of the read mapping: index 0 saves "none", 1 saves "warn", and 2 or -1 falls
        // to the default, "error".
        switch (NoteMarkerValidation.getSelectedIndex())
            {case 0: importer.setParameter("NoteMarkerValidation","none"); break;
             case 1: importer.setParameter("NoteMarkerValidation","warn"); break;
             default: importer.setParameter("NoteMarkerValidation","error");
            }
        
        // Index 1 saves "remove-content", 2 saves "include", and 0 or any other index saves
        // "remove-style".
        switch (NoteMarkerHandling.getSelectedIndex())
            {case 1: importer.setParameter("NoteMarkerHandling","remove-content"); break;
             case 2: importer.setParameter("NoteMarkerHandling","include"); break;
             default: importer.setParameter("NoteMarkerHandling","remove-style");
            }
        
        // Saves "all" only when the all-files button is selected and getMSWordIsInstalled on the
        // pipeline's Windows bridge returns true; otherwise it saves "doc", and the next read then
        // selects doc files. Because && stops early, the bridge is queried only when all files is
        // selected.
        importer.setParameter("WordLinkMode",(WordLinkAllFiles.isSelected() && importer.getPipeline().getAppObject().getWindowsBridge().getMSWordIsInstalled()?"all":"doc"));
        // The command words are joined in a fixed order with no separator. parseWordLinkCommands
        // can split them again because each word starts with its only capital letter. For example,
        // only premacro and page marks checked gives "PremacroPages", and nothing checked gives an
        // empty string.
        importer.setParameter("WordLinkCommand",(RunPremacro.isSelected()?"Premacro":"")+
                                                (UpdateFields.isSelected()?"Update":"")+
                                                (UpdateLinkedImages.isSelected()?"Includelinkedimages":"")+
                                                (UpdateHyperlinks.isSelected()?"Updatelinks":"")+
                                                (MarkupLayoutPagebreaks.isSelected()?"Pages":"")+
                                                (MarkupLayoutLinebreaks.isSelected()?"Lines":""));
        importer.setParameter("WordLinkCopyToOutput",new Boolean(CopyTemporaryFile.isSelected()));
        // new Integer(String) throws NumberFormatException for empty or non-numeric text, and 300
        // is then saved. Any value that parses, zero or negative included, is saved as it is.
        try {importer.setParameter("WordLinkKillTimeout",new Integer(KillTimeout.getText()));}
        catch (Exception excp) {importer.setParameter("WordLinkKillTimeout",new Integer(300));}
        
        try
            {int points=Integer.parseInt(DefaultFontSize.getText());
             if (points<1) points=1;
             importer.setParameter("DefaultFontSize",points+"");
            }
        catch (Exception excp) {importer.setParameter("DefaultFontSize","*");}
        
        // Builds a space-separated word list in a fixed order: image, embed, mathml, extract. Each
        // word carries a trailing space, which trim removes at the end. For example, image and
        // mathml checked gives "image mathml", and nothing checked gives an empty string.
        String objhandling=""; if (ObjectIncludeImage.isSelected()) objhandling+="image ";
        if (ObjectIncludeBindata.isSelected()) objhandling+="embed ";
        if (ObjectIncludeMathML.isSelected()) objhandling+="mathml ";
        if (ObjectExtractToFile.isSelected()) objhandling+="extract ";
        importer.setParameter("ObjectHandling",objhandling.trim());
        
        // Either "serializemarkers" or empty after trim, which matches the substring test in
        // readCurrentUIValues.
        String flattenOptions=""; if (LFSerializeMarkers.isSelected()) flattenOptions+="serializemarkers ";
        importer.setParameter("FlattenListOptions",flattenOptions.trim());
       }

   }
