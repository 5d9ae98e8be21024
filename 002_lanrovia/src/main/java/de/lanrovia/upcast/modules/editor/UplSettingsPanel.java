/*
 * Edits the settings of a UPL tree processor in three tabs: UPL parameters, UPL code, and post
 * processing with a grouper and an element splitter. loadParameters fills the editors, the colour
 * list, the order combo and the two checkboxes from the host's parameters. saveParameters writes
 * them back under the same keys. The order combo is stored as one of the words "alphabetic",
 * "first" or "only", not as an index, with each combo position tied to one word. host has to be
 * assigned before initComponents, because the code editor reads the host's application
 * preferences.
 */
package de.lanrovia.upcast.modules.editor;

import de.lanrovia.upcast.modules.context.UplTreeProcessor;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

public class UplSettingsPanel extends JPanel
{
	Frame 				    parentFrame;
	/**
	 * Processor whose stored parameters loadParameters reads and saveParameters writes. It also
	 * supplies the code editor's preferences.
	 */
	UplTreeProcessor		host;
	
    /**
     * host is assigned first because initComponents builds the code editor from its preferences.
     */
    public UplSettingsPanel(Frame parentFrame, UplTreeProcessor host){
        this.parentFrame    = parentFrame;
        this.host           = host;
        initComponents();
    }
    
    /**
     * The Parameters and Code tabs repeat the UplCodePanel grid: a label in row 0 and a scroll
     * pane in row 1 that takes all extra space. The third tab holds the grouper and splitter
     * sections.
     */
    private void initComponents()
    {
    	tabs = new javax.swing.JTabbedPane();
        parametersTab = new javax.swing.JPanel();
        uplParamsScroll = new javax.swing.JScrollPane();
        uplParamsArea = new javax.swing.JTextArea();
        parametersLabel = new javax.swing.JLabel();
        codeTab = new javax.swing.JPanel();
        uplCodeScroll = new org.fife.ui.rtextarea.RTextScrollPane();
        // Held in a JTextArea field, so the UPL editor is a JTextArea subclass shown inside the
        // RSyntaxTextArea scroll pane.
        uplCodeArea = new de.lanrovia.util.gui.editor.UplEditor(host.getApplicationPreferences());
        codeLabel = new javax.swing.JLabel();
        postProcessingTab = new javax.swing.JPanel();
        grouperPanel = new javax.swing.JPanel();
        grouperCheck = new javax.swing.JCheckBox();
        processingOrderLabel = new javax.swing.JLabel();
        orderCombo = new javax.swing.JComboBox();
        groupingColorsScroll = new javax.swing.JScrollPane();
        groupingColorsArea = new javax.swing.JTextArea();
        splitterPanel = new javax.swing.JPanel();
        splitterCheck = new javax.swing.JCheckBox();
        
        setMinimumSize(new java.awt.Dimension(204, 269));
        setOpaque(false);
        setLayout(new java.awt.GridBagLayout());

        parametersTab.setOpaque(false);
        parametersTab.setLayout(new java.awt.GridBagLayout());

        uplParamsScroll.setAlignmentX(0.0F);
        uplParamsScroll.setAlignmentY(0.0F);
        uplParamsScroll.setAutoscrolls(true);

        uplParamsArea.setColumns(20);
        uplParamsArea.setFont(new java.awt.Font("Monospaced", 0, 13)); // NOI18N
        uplParamsArea.setRows(5);
        uplParamsScroll.setViewportView(uplParamsArea);

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 10, 20);
        parametersTab.add(uplParamsScroll, gridBagConstraints);

        parametersLabel.setText("UPL Parameters:");
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 20, 0, 0);
        parametersTab.add(parametersLabel, gridBagConstraints1);

        tabs.addTab("Parameters", parametersTab);

        codeTab.setOpaque(false);
        codeTab.setLayout(new java.awt.GridBagLayout());

        uplCodeScroll.setAlignmentX(0.0F);
        uplCodeScroll.setAlignmentY(0.0F);
        uplCodeScroll.setAutoscrolls(true);
        uplCodeScroll.setPreferredSize(new java.awt.Dimension(300, 300));

        uplCodeArea.setColumns(20);
        uplCodeArea.setFont(new java.awt.Font("Monospaced", 0, 13)); // NOI18N
        uplCodeArea.setRows(5);
        uplCodeArea.setAlignmentX(0.0F);
        uplCodeArea.setAlignmentY(0.0F);
        uplCodeArea.setName("UPLCode"); // NOI18N
        uplCodeScroll.setViewportView(uplCodeArea);

        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.weighty = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(10, 20, 10, 20);
        codeTab.add(uplCodeScroll, gridBagConstraints2);

        codeLabel.setText("UPL Code:");
        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 0;
        gridBagConstraints3.anchor = java.awt.GridBagConstraints.WEST;
        // Unlike the parameters label, the code label gets a 10-pixel top inset.
        gridBagConstraints3.insets = new java.awt.Insets(10, 20, 0, 0);
        codeTab.add(codeLabel, gridBagConstraints3);

        tabs.addTab("Code", codeTab);

        postProcessingTab.setOpaque(false);
        postProcessingTab.setLayout(new java.awt.GridBagLayout());

        grouperPanel.setOpaque(false);
        grouperPanel.setLayout(new java.awt.GridBagLayout());

        // Font style 1 is bold, so the two section checkboxes read as headings.
        grouperCheck.setFont(new java.awt.Font("Lucida Grande", 1, 13)); // NOI18N
        grouperCheck.setText("Grouper");
        grouperCheck.setContentAreaFilled(false);
        java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 0;
        gridBagConstraints4.anchor = java.awt.GridBagConstraints.LINE_START;
        grouperPanel.add(grouperCheck, gridBagConstraints4);

        processingOrderLabel.setText("Processing order:");
        java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        // gridy stays RELATIVE, so the label goes into the first free row of column 0, which is
        // row 1, beside orderCombo in column 1.
        gridBagConstraints5.insets = new java.awt.Insets(4, 26, 8, 4);
        grouperPanel.add(processingOrderLabel, gridBagConstraints5);

        // The order of these labels matters. loadParameters and saveParameters map index 0 to
        // "alphabetic", 1 to "first" and 2 to "only", so reordering them changes what gets stored.
        orderCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "all colors in alphabetical order", "colors in specified order, then all remaining:", "only these colors in specified order:" }));
        orderCombo.setMinimumSize(new java.awt.Dimension(360, 27));
        java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
        gridBagConstraints6.gridx = 1;
        gridBagConstraints6.gridy = 1;
        gridBagConstraints6.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints6.insets = new java.awt.Insets(4, 0, 8, 0);
        grouperPanel.add(orderCombo, gridBagConstraints6);

        groupingColorsScroll.setAutoscrolls(true);

        groupingColorsArea.setColumns(20);
        groupingColorsArea.setFont(new java.awt.Font("Monospaced", 0, 13)); // NOI18N
        groupingColorsArea.setRows(4);
        // loadParameters replaces this text with the stored colour list.
        groupingColorsArea.setText("Testtext");
        groupingColorsArea.setWrapStyleWord(true);
        groupingColorsArea.setMinimumSize(new java.awt.Dimension(0, 32));
        groupingColorsScroll.setViewportView(groupingColorsArea);

        java.awt.GridBagConstraints gridBagConstraints7 = new java.awt.GridBagConstraints();
        gridBagConstraints7.gridx = 0;
        // Placed below the label in row 2 and spanning to the last column. The colour list is
        // therefore as wide as the label and combo together and takes all spare space in
        // grouperPanel.
        gridBagConstraints7.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints7.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints7.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints7.weightx = 1.0;
        gridBagConstraints7.weighty = 1.0;
        gridBagConstraints7.insets = new java.awt.Insets(0, 26, 8, 0);
        grouperPanel.add(groupingColorsScroll, gridBagConstraints7);

        java.awt.GridBagConstraints gridBagConstraints8 = new java.awt.GridBagConstraints();
        gridBagConstraints8.gridx = 0;
        gridBagConstraints8.gridy = 0;
        gridBagConstraints8.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints8.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints8.weightx = 1.0;
        // The weights 0.5 here and 1.0 for the splitter panel split extra height one third to two
        // thirds. For example, 90 spare pixels give 30 to the grouper row and 60 to the splitter
        // row.
        gridBagConstraints8.weighty = 0.5;
        gridBagConstraints8.insets = new java.awt.Insets(0, 10, 10, 10);
        postProcessingTab.add(grouperPanel, gridBagConstraints8);

        splitterPanel.setOpaque(false);
        splitterPanel.setLayout(new java.awt.GridBagLayout());

        splitterCheck.setFont(new java.awt.Font("Lucida Grande", 1, 13)); // NOI18N
        splitterCheck.setText("Element Splitter");
        splitterCheck.setContentAreaFilled(false);
        splitterCheck.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onSplitterToggled(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints9 = new java.awt.GridBagConstraints();
        gridBagConstraints9.gridx = 0;
        gridBagConstraints9.gridy = 0;
        gridBagConstraints9.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints9.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints9.weightx = 1.0;
        splitterPanel.add(splitterCheck, gridBagConstraints9);

        java.awt.GridBagConstraints gridBagConstraints10 = new java.awt.GridBagConstraints();
        gridBagConstraints10.gridx = 0;
        gridBagConstraints10.gridy = 1;
        // Fill is horizontal only, so the splitter panel keeps its preferred height at the top of
        // its row, and the row's extra height stays empty.
        gridBagConstraints10.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints10.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints10.weightx = 1.0;
        gridBagConstraints10.weighty = 1.0;
        gridBagConstraints10.insets = new java.awt.Insets(0, 10, 10, 10);
        postProcessingTab.add(splitterPanel, gridBagConstraints10);

        tabs.addTab("Post Processing", postProcessingTab);

        // Index 1 is the Code tab, shown first. Parameters is 0 and Post Processing is 2.
        tabs.setSelectedIndex(1);

        java.awt.GridBagConstraints gridBagConstraints11 = new java.awt.GridBagConstraints();
        gridBagConstraints11.gridx = 0;
        gridBagConstraints11.gridy = 0;
        gridBagConstraints11.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints11.weightx = 1.0;
        gridBagConstraints11.weighty = 1.0;
        add(tabs, gridBagConstraints11);
    }
    
    private void onSplitterToggled(ActionEvent evt)
    {
    }
    
    /**
     * Missing keys give empty text, alphabetic order and both post-processing boxes unchecked.
     */
    public void loadParameters()
    {
        uplCodeArea.setText(host.getParameterString("UPLCode", ""));
        uplParamsArea.setText(host.getParameterString("UPLParameters", ""));
        
        // Moving the caret to 0 and collapsing the selection to 0..0 leaves both editors at their
        // first character with nothing selected.
        uplCodeArea.moveCaretPosition(0);
        uplCodeArea.setSelectionStart(0);
        uplCodeArea.setSelectionEnd(0);
        uplParamsArea.moveCaretPosition(0);
        uplParamsArea.setSelectionStart(0);
        uplParamsArea.setSelectionEnd(0);
	
		groupingColorsArea.setText(host.getParameterString("GroupingColors",""));
		// Any stored value other than "alphabetic" or "only" selects position 1. For example,
		// "first" and an unknown word such as "random" both show "colors in specified order, then
		// all remaining:".
		String tmp2 = host.getParameterString("GroupingColorOrder","alphabetic");
		if (tmp2.equals("alphabetic"))
			orderCombo.setSelectedIndex(0);
		else if (tmp2.equals("only"))
			orderCombo.setSelectedIndex(2);
		else
			orderCombo.setSelectedIndex(1);
		// Both booleans default to false. The grouper box has no listener, so its state only
		// matters when saveParameters reads it.
		splitterCheck.setSelected(host.getParameterBoolean("RunSplitter",false));
		grouperCheck.setSelected(host.getParameterBoolean("RunGrouper",false));
    }
    
    /**
     * Writes each widget back under the keys loadParameters reads, so the host holds the panel's
     * current state afterwards.
     */
    public void saveParameters()
    {
    	host.setParameter("UPLCode", uplCodeArea.getText());
    	host.setParameter("UPLParameters", uplParamsArea.getText());
    	
    	// The colour list is stored as typed, without any parsing or splitting here.
    	host.setParameter("GroupingColors", groupingColorsArea.getText());
    	// This is the inverse of the load mapping. 0 stores "alphabetic", 2 stores "only", and 1
    	// or any other index, including -1 for no selection, stores "first". A stored unknown word
    	// therefore comes back as "first" after a load and a save.
    	switch (orderCombo.getSelectedIndex())
    	{
			case 0:
				host.setParameter("GroupingColorOrder","alphabetic");
				break;
			case 2:
				host.setParameter("GroupingColorOrder","only");
				break;
			default:
				host.setParameter("GroupingColorOrder","first");
				break;
    	}
    	// The checkbox states are stored as Boolean objects under the keys that loadParameters
    	// reads with getParameterBoolean.
    	host.setParameter("RunGrouper", new Boolean(grouperCheck.isSelected()));
    	host.setParameter("RunSplitter", new Boolean(splitterCheck.isSelected()));
    }
    
    private JPanel codeTab;
    private JLabel codeLabel;
    
    /**
     * Free-text colour list edited in the grouper section of the Post Processing tab.
     */
    private JTextArea groupingColorsArea;
    private JScrollPane groupingColorsScroll;
    
    private JPanel grouperPanel;
    /**
     * Its position, not its label text, decides the stored GroupingColorOrder word.
     */
    private JComboBox orderCombo;
    private JLabel processingOrderLabel;
    private JPanel parametersTab;
    private JLabel parametersLabel;
    private JPanel postProcessingTab;
    private JCheckBox grouperCheck;
    private JCheckBox splitterCheck;
    private JPanel splitterPanel;
    
    private JTextArea uplCodeArea;
    private JScrollPane uplCodeScroll;
    private JTextArea uplParamsArea;
    private JScrollPane uplParamsScroll;
    
    private JTabbedPane tabs;
}
