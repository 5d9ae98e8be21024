/*
 * Builds a Swing panel with three tabs for editing the settings of a UPLTreeProcessor: free-text
 * parameters, code in a syntax-aware editor, and post-processing options for a grouper and an
 * element splitter. The constructor creates and lays out every widget once through initComponents.
 * readCurrentUIValues then copies the processor's stored parameters into the widgets, and
 * storeCurrentUIValues writes the widget state back under the same keys. The processor is the only
 * shared state, and edits made in the widgets reach it only when storeCurrentUIValues is called.
 */
package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.modules.impl.UPLTreeProcessor;
import de.lanrovia.util.gui.editor.UPLTextArea;

import java.awt.Frame;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

public class UPLTreeProcessorUI extends javax.swing.JPanel {
	
	Frame						frame;
	/**
	 * Supplies the editor preferences during construction and is the source and target of every
	 * value that the read and store methods move.
	 */
	UPLTreeProcessor			processor;
	
	/**
	 * Both fields are set before initComponents because building UPLCode calls
	 * processor.getApplicationPreferences(), which would fail if processor were still null.
	 */
	public UPLTreeProcessorUI(java.awt.Frame parent, UPLTreeProcessor p) {
		frame = parent;
		processor = p;
		initComponents();
	}
	
	private void initComponents() {
		UPLTPTabs = new javax.swing.JTabbedPane();
		ParameterContainer = new javax.swing.JPanel();
		UPLParametersScroller = new javax.swing.JScrollPane();
		UPLParameters = new javax.swing.JTextArea();
		ParametersLabel = new javax.swing.JLabel();
		CodeContainer = new javax.swing.JPanel();
		// The scroll pane starts out wrapping a fresh RSyntaxTextArea with line numbers enabled,
		// but its viewport view is later set to UPLCode, so the panel shows the UPLTextArea.
		UPLCodeScroller = new RTextScrollPane(new RSyntaxTextArea(),true);
		UPLCode = new UPLTextArea(processor.getApplicationPreferences());
		CodeLabel = new javax.swing.JLabel();
		PostProcessingPane = new javax.swing.JPanel();
		GrouperParameters = new javax.swing.JPanel();
		RunGrouper = new javax.swing.JCheckBox();
		OptionsLabel = new javax.swing.JLabel();
		GroupingOrder = new javax.swing.JComboBox();
		ColorsScroller = new javax.swing.JScrollPane();
		Colors = new javax.swing.JTextArea();
		SplitterParameters = new javax.swing.JPanel();
		RunSplitter = new javax.swing.JCheckBox();
		
		setMinimumSize(new java.awt.Dimension(204, 269));
		setOpaque(false);
		setLayout(new java.awt.GridBagLayout());
		
		ParameterContainer.setOpaque(false);
		ParameterContainer.setLayout(new java.awt.GridBagLayout());
		
		UPLParametersScroller.setAlignmentX(0.0F);
		UPLParametersScroller.setAlignmentY(0.0F);
		UPLParametersScroller.setAutoscrolls(true);
		
		UPLParameters.setColumns(20);
		UPLParameters.setFont(new java.awt.Font("Monospaced", 0, 13));
		UPLParameters.setRows(5);
		UPLParametersScroller.setViewportView(UPLParameters);
		
		// The text area sits in row 1 and takes all the weight in both directions, so it absorbs
		// every spare pixel of the tab while the label in row 0 keeps its natural size.
		java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 1;
		gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints1.weightx = 1.0;
		gridBagConstraints1.weighty = 1.0;
		gridBagConstraints1.insets = new java.awt.Insets(10, 20, 10, 20);
		ParameterContainer.add(UPLParametersScroller, gridBagConstraints1);
		
		ParametersLabel.setText("UPL Parameters:");
		java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 0;
		gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints2.insets = new java.awt.Insets(0, 20, 0, 0);
		ParameterContainer.add(ParametersLabel, gridBagConstraints2);
		
		// Added first, this becomes tab index 0.
		UPLTPTabs.addTab("Parameters", ParameterContainer);
		
		CodeContainer.setOpaque(false);
		CodeContainer.setLayout(new java.awt.GridBagLayout());
		
		UPLCodeScroller.setAlignmentX(0.0F);
		UPLCodeScroller.setAlignmentY(0.0F);
		UPLCodeScroller.setAutoscrolls(true);
		UPLCodeScroller.setPreferredSize(new java.awt.Dimension(300, 300));
		
		UPLCode.setColumns(20);
		UPLCode.setFont(new java.awt.Font("Monospaced", 0, 13));
		UPLCode.setRows(5);
		UPLCode.setAlignmentX(0.0F);
		UPLCode.setAlignmentY(0.0F);
		UPLCode.setName("UPLCode");
		UPLCodeScroller.setViewportView(UPLCode);
		
		java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
		gridBagConstraints3.gridx = 0;
		gridBagConstraints3.gridy = 1;
		gridBagConstraints3.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints3.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints3.weightx = 1.0;
		gridBagConstraints3.weighty = 1.0;
		gridBagConstraints3.insets = new java.awt.Insets(10, 20, 10, 20);
		CodeContainer.add(UPLCodeScroller, gridBagConstraints3);
		
		CodeLabel.setText("UPL Code:");
		java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
		gridBagConstraints4.gridx = 0;
		gridBagConstraints4.gridy = 0;
		gridBagConstraints4.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints4.insets = new java.awt.Insets(10, 20, 0, 0);
		CodeContainer.add(CodeLabel, gridBagConstraints4);
		
		// This becomes tab index 1, the tab that is selected once all three tabs exist.
		UPLTPTabs.addTab("Code", CodeContainer);
		
		PostProcessingPane.setOpaque(false);
		PostProcessingPane.setLayout(new java.awt.GridBagLayout());
		
		GrouperParameters.setOpaque(false);
		GrouperParameters.setLayout(new java.awt.GridBagLayout());
		
		RunGrouper.setFont(new java.awt.Font("Lucida Grande", 1, 13));
		RunGrouper.setText("Grouper");
		RunGrouper.setContentAreaFilled(false);
		java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.gridy = 0;
		gridBagConstraints5.anchor = java.awt.GridBagConstraints.LINE_START;
		GrouperParameters.add(RunGrouper, gridBagConstraints5);
		
		OptionsLabel.setText("Processing order:");
		// Because gridy is left at RELATIVE, the label lands in the row below the last component
		// added, the checkbox at row 0, so it goes in row 1 beside the combo box at column 1.
		java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
		gridBagConstraints6.gridx = 0;
		gridBagConstraints6.insets = new java.awt.Insets(4, 26, 8, 4);
		GrouperParameters.add(OptionsLabel, gridBagConstraints6);
		
		// The order of these entries is a contract: indexes 0, 1 and 2 map to the stored values
		// "alphabetic", "first" and "only" in both readCurrentUIValues and storeCurrentUIValues,
		// so reordering or inserting entries changes what is saved.
		GroupingOrder.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "all colors in alphabetical order", "colors in specified order, then all remaining:", "only these colors in specified order:" }));
		GroupingOrder.setMinimumSize(new java.awt.Dimension(360, 27));
		java.awt.GridBagConstraints gridBagConstraints7 = new java.awt.GridBagConstraints();
		gridBagConstraints7.gridx = 1;
		gridBagConstraints7.gridy = 1;
		gridBagConstraints7.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints7.insets = new java.awt.Insets(4, 0, 8, 0);
		GrouperParameters.add(GroupingOrder, gridBagConstraints7);
		
		ColorsScroller.setAutoscrolls(true);
		Colors.setColumns(20);
		Colors.setFont(new java.awt.Font("Monospaced", 0, 13));
		Colors.setRows(4);
		// This text is replaced by the stored GroupingColors value whenever readCurrentUIValues
		// runs.
		Colors.setText("Testtext");
		Colors.setWrapStyleWord(true);
		Colors.setMinimumSize(new java.awt.Dimension(0, 32));
		ColorsScroller.setViewportView(Colors);
		
		java.awt.GridBagConstraints gridBagConstraints8 = new java.awt.GridBagConstraints();
		gridBagConstraints8.gridx = 0;
		// A gridwidth of 0 equals GridBagConstraints.REMAINDER, so the colors box spans both
		// columns in the row after the combo box, which is row 2 because gridy is RELATIVE.
		gridBagConstraints8.gridwidth = 0;
		gridBagConstraints8.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints8.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints8.weightx = 1.0;
		gridBagConstraints8.weighty = 1.0;
		gridBagConstraints8.insets = new java.awt.Insets(0, 26, 8, 0);
		GrouperParameters.add(ColorsScroller, gridBagConstraints8);
		
		java.awt.GridBagConstraints gridBagConstraints9 = new java.awt.GridBagConstraints();
		gridBagConstraints9.gridx = 0;
		gridBagConstraints9.gridy = 0;
		gridBagConstraints9.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints9.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints9.weightx = 1.0;
		// With weights 0.5 here and 1.0 for the splitter panel, spare height is split 1:2; for
		// example, 90 extra pixels give 30 to the grouper panel and 60 to the splitter panel.
		gridBagConstraints9.weighty = 0.5;
		gridBagConstraints9.insets = new java.awt.Insets(0, 10, 10, 10);
		PostProcessingPane.add(GrouperParameters, gridBagConstraints9);
		
		SplitterParameters.setOpaque(false);
		SplitterParameters.setLayout(new java.awt.GridBagLayout());
		
		RunSplitter.setFont(new java.awt.Font("Lucida Grande", 1, 13));
		RunSplitter.setText("Element Splitter");
		RunSplitter.setContentAreaFilled(false);
		// The checkbox's state reaches the processor only through storeCurrentUIValues, not
		// through this listener.
		RunSplitter.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				RunSplitterActionPerformed(evt);
			}
		});
		
		java.awt.GridBagConstraints gridBagConstraints12 = new java.awt.GridBagConstraints();
		gridBagConstraints12.gridx = 0;
		gridBagConstraints12.gridy = 0;
		gridBagConstraints12.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints12.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints12.weightx = 1.0;
		SplitterParameters.add(RunSplitter, gridBagConstraints12);
		
		java.awt.GridBagConstraints gridBagConstraints10 = new java.awt.GridBagConstraints();
		gridBagConstraints10.gridx = 0;
		gridBagConstraints10.gridy = 1;
		gridBagConstraints10.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints10.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints10.weightx = 1.0;
		gridBagConstraints10.weighty = 1.0;
		gridBagConstraints10.insets = new java.awt.Insets(0, 10, 10, 10);
		PostProcessingPane.add(SplitterParameters, gridBagConstraints10);
		
		UPLTPTabs.addTab("Post Processing", PostProcessingPane);
		UPLTPTabs.setSelectedIndex(1);
		
		// The tabbed pane is the panel's only child and fills it completely.
		java.awt.GridBagConstraints gridBagConstraints11 = new java.awt.GridBagConstraints();
		gridBagConstraints11.gridx = 0;
		gridBagConstraints11.gridy = 0;
		gridBagConstraints11.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints11.weightx = 1.0;
		gridBagConstraints11.weighty = 1.0;
		add(UPLTPTabs, gridBagConstraints11);
		
	}
	
		/**
		 * Every widget field is assigned in initComponents. UPLCode is typed as JTextArea but
		 * holds a UPLTextArea, and only JTextArea methods are called on it here.
		 */
		private JPanel				CodeContainer;
		private JLabel				CodeLabel;
		private JTextArea			Colors;
		private JScrollPane	ColorsScroller;
		private JPanel				GrouperParameters;
		private JComboBox			GroupingOrder;
		private JLabel				OptionsLabel;
		private JPanel				ParameterContainer;
		private JLabel				ParametersLabel;
		private JPanel				PostProcessingPane;
		private JCheckBox			RunGrouper;
		private JCheckBox			RunSplitter;
		private JPanel				SplitterParameters;
		private JTextArea	UPLCode;
		private JScrollPane	UPLCodeScroller;
		private JTextArea			UPLParameters;
		private JScrollPane	UPLParametersScroller;
		private JTabbedPane			UPLTPTabs;
		
	
	private void RunSplitterActionPerformed(java.awt.event.ActionEvent evt) {
	}
	
	/**
	 * Each lookup passes a default, so a processor with no stored values yields empty text areas,
	 * the alphabetic order and two unchecked boxes.
	 */
	public void readCurrentUIValues() {
		UPLCode.setText(processor.getParameterString("UPLCode",""));
		UPLParameters.setText(processor.getParameterString("UPLParameters",""));
		//call events:
		UPLCode.moveCaretPosition(0);
		// Putting the caret at 0 and collapsing the selection after the text is replaced leaves
		// each editor at its start with nothing selected.
		UPLCode.setSelectionStart(0);
		UPLCode.setSelectionEnd(0);
		UPLParameters.moveCaretPosition(0);
		UPLParameters.setSelectionStart(0);
		UPLParameters.setSelectionEnd(0);
		
		Colors.setText(processor.getParameterString("GroupingColors",""));
		// "alphabetic", which is also the default when the key is absent, selects index 0 and
		// "only" selects index 2; any other string, such as "first" or an unrecognised value,
		// falls through to index 1. An unrecognised value such as "xyz" therefore comes back as
		// "first" after the next store.
		String s = processor.getParameterString("GroupingColorOrder","alphabetic");
		if (s.equals("alphabetic"))
			GroupingOrder.setSelectedIndex(0);
		else if	(s.equals("only"))
			GroupingOrder.setSelectedIndex(2);
		else
			GroupingOrder.setSelectedIndex(1);
		
		RunSplitter.setSelected(processor.getParameterBoolean("RunSplitter",false));
		RunGrouper.setSelected(processor.getParameterBoolean("RunGrouper",false));
		
	}
	
	/**
	 * Uses exactly the keys that readCurrentUIValues reads, so running a store and then a read
	 * restores the same widget state.
	 */
	public void storeCurrentUIValues() {
		processor.setParameter("UPLCode",UPLCode.getText());
		processor.setParameter("UPLParameters",UPLParameters.getText());
		
		processor.setParameter("GroupingColors",Colors.getText());
		// The default branch covers index 1 and also -1 if nothing is selected, so both are saved
		// as "first".
		switch (GroupingOrder.getSelectedIndex()) {
			case 0:
				processor.setParameter("GroupingColorOrder","alphabetic");
				break;
			case 2:
				processor.setParameter("GroupingColorOrder","only");
				break;
			default:
				processor.setParameter("GroupingColorOrder","first");
		}
		
		// The checkbox states are stored as Boolean objects and read back through
		// getParameterBoolean, which treats a missing key as false.
		processor.setParameter("RunGrouper",new Boolean(RunGrouper.isSelected()));
		processor.setParameter("RunSplitter",new Boolean(RunSplitter.isSelected()));
		
	}
}
