/*
 * Shows a module's UPL code and UPL parameters in two text tabs and moves them to and from the
 * host's parameters under the keys "UPLCode" and "UPLParameters". The constructor builds the tabs,
 * loadParameters fills both editors and puts their caret at the start, and saveParameters stores
 * the edited text. host must be set before initComponents runs, because the code editor is built
 * from the host's application preferences.
 */
package de.lanrovia.upcast.modules.editor;

import de.lanrovia.upcast.modules.context.UplProcessor;

import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

public class UplCodePanel extends JPanel
{
	Frame 				    parentFrame;
	/**
	 * Processor whose parameters this panel loads and saves. It also supplies the preferences for
	 * the code editor.
	 */
	UplProcessor		host;
	
    /**
     * host is assigned before initComponents because the code editor reads its preferences there.
     */
    public UplCodePanel(Frame parentFrame, UplProcessor host){
        this.parentFrame    = parentFrame;
        this.host           = host;
        initComponents();
    }
    
    /**
     * Each tab uses the same grid. The label sits in row 0, and the scroll pane sits in row 1 with
     * weight 1 on both axes. The text area therefore takes all extra space, inside 10-pixel
     * vertical and 20-pixel side insets.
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
        // The UPL editor goes into an RTextScrollPane from RSyntaxTextArea. Because it is held in
        // a JTextArea field, it is a JTextArea subclass.
        uplCodeArea = new de.lanrovia.util.gui.editor.UplEditor(host.getApplicationPreferences());
        codeLabel = new javax.swing.JLabel();
        
        setMinimumSize(new java.awt.Dimension(204, 269));
        setOpaque(false);
        setLayout(new java.awt.GridBagLayout());

        parametersTab.setOpaque(false);
        parametersTab.setLayout(new java.awt.GridBagLayout());

        uplParamsScroll.setAlignmentX(0.0F);
        uplParamsScroll.setAlignmentY(0.0F);
        uplParamsScroll.setAutoscrolls(true);

        uplParamsArea.setColumns(20);
        // Font style 0 is plain, and monospaced text keeps columns of parameter text aligned.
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
        gridBagConstraints3.insets = new java.awt.Insets(0, 20, 0, 0);
        codeTab.add(codeLabel, gridBagConstraints3);

        tabs.addTab("Code", codeTab);

        // Index 1 is the Code tab (Parameters is 0), so the code shows first.
        tabs.setSelectedIndex(1);

        java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 0;
        gridBagConstraints4.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints4.weightx = 1.0;
        gridBagConstraints4.weighty = 1.0;
        // The tab pane fills the whole panel with weight 1 on both axes.
        add(tabs, gridBagConstraints4);
    }
    
    /**
     * Missing keys load as empty text in either editor.
     */
    public void loadParameters()
    {
        uplCodeArea.setText(host.getParameterString("UPLCode", ""));
        uplParamsArea.setText(host.getParameterString("UPLParameters", ""));
        
        // Moving the caret to 0 and collapsing the selection to 0..0 leaves each editor at its
        // first character with nothing selected.
        uplCodeArea.moveCaretPosition(0);
        uplCodeArea.setSelectionStart(0);
        uplCodeArea.setSelectionEnd(0);
        uplParamsArea.moveCaretPosition(0);
        uplParamsArea.setSelectionStart(0);
        uplParamsArea.setSelectionEnd(0);    	
    }
    
    /**
     * Stores the text of both editors as typed, including empty text.
     */
    public void saveParameters()
    {
    	host.setParameter("UPLCode", uplCodeArea.getText());
    	host.setParameter("UPLParameters", uplParamsArea.getText());
    }
    
    private JPanel codeTab;
    private JLabel codeLabel;
    
    private JPanel parametersTab;
    private JLabel parametersLabel;
    
    private JTextArea uplCodeArea;
    private JScrollPane uplCodeScroll;
    private JTextArea uplParamsArea;
    private JScrollPane uplParamsScroll;
    
    private JTabbedPane tabs;
}
