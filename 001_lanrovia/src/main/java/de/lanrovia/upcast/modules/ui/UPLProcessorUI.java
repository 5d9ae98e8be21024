/*
 * Swing panel with a two-tab editor for a UPLProcessor: a plain text area for its UPL parameters
 * and a UPLTextArea for its UPL code. readCurrentUIValues loads both texts from the processor's
 * "UPLCode" and "UPLParameters" parameters and resets caret and selection. storeCurrentUIValues
 * writes the texts back unchanged under the same keys. The processor is assigned before the
 * widgets are built because the code editor takes the processor's application preferences.
 */
package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.modules.impl.UPLProcessor;
import de.lanrovia.util.gui.editor.UPLTextArea;

import java.awt.Frame;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

public class UPLProcessorUI extends javax.swing.JPanel
{
	
    public UPLProcessorUI( Frame frame, UPLProcessor proc ) {
		this.frame = frame;
		
		// Must come before initComponents, which calls m.getApplicationPreferences(); a null proc
		// fails there.
		m = proc;
		
        initComponents();
    }
    
    /** This method is called from within the constructor to
	  *	initialize the form.
	  */
    private void initComponents() {//GEN-BEGIN:initComponents
        UPLProcTab = new javax.swing.JTabbedPane();
        ParameterContainer = new javax.swing.JPanel();
        UPLParametersScroller = new javax.swing.JScrollPane();
        UPLParameters = new javax.swing.JTextArea();
        ParametersLabel = new javax.swing.JLabel();
        CodeContainer = new javax.swing.JPanel();
        // The scroll pane starts with its own RSyntaxTextArea, but setViewportView below replaces
        // that view with UPLCode, so UPLCode is the area the user edits.
        UPLCodeScroller = new RTextScrollPane(new RSyntaxTextArea(),true);
        UPLCode = new UPLTextArea( m.getApplicationPreferences() );
        CodeLabel = new javax.swing.JLabel();

        setMinimumSize(new java.awt.Dimension(204, 269));
        setOpaque(false);
        setLayout(new java.awt.GridBagLayout());

        ParameterContainer.setOpaque(false);
        ParameterContainer.setLayout(new java.awt.GridBagLayout());

        UPLParametersScroller.setAlignmentX(0.0F);
        UPLParametersScroller.setAlignmentY(0.0F);
        UPLParametersScroller.setAutoscrolls(true);
        UPLParameters.setColumns(20);
        // Font style 0 is Font.PLAIN, and the 13-point monospaced font matches the code area.
        UPLParameters.setFont(new java.awt.Font("Monospaced", 0, 13));
        UPLParameters.setRows(5);
        UPLParametersScroller.setViewportView(UPLParameters);

        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = 1;
        gridBagConstraints1.anchor = 23;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(10, 20, 10, 20);
        ParameterContainer.add(UPLParametersScroller, gridBagConstraints1);

        ParametersLabel.setText("UPL Parameters:");
        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 0;
        gridBagConstraints3.anchor = 17;
        gridBagConstraints3.insets = new java.awt.Insets(0, 20, 0, 0);
        ParameterContainer.add(ParametersLabel, gridBagConstraints3);

        // Parameters is tab 0 and Code is tab 1.
        UPLProcTab.addTab("Parameters", ParameterContainer);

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

        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.fill = 1;
        gridBagConstraints2.anchor = 23;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.weighty = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(10, 20, 10, 20);
        CodeContainer.add(UPLCodeScroller, gridBagConstraints2);

        CodeLabel.setText("UPL Code:");
        java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 0;
        gridBagConstraints4.anchor = 17;
        gridBagConstraints4.insets = new java.awt.Insets(0, 20, 0, 0);
        CodeContainer.add(CodeLabel, gridBagConstraints4);

        UPLProcTab.addTab("Code", CodeContainer);

        // Index 1 opens the panel on the Code tab, which depends on the Parameters tab being added
        // first.
        UPLProcTab.setSelectedIndex(1);

        java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 0;
        gridBagConstraints5.fill = 1;
        gridBagConstraints5.weightx = 1.0;
        gridBagConstraints5.weighty = 1.0;
        // The tabbed pane fills the whole panel: fill 1 is BOTH, and weights of 1.0 take all the
        // spare space.
        add(UPLProcTab, gridBagConstraints5);

    }//GEN-END:initComponents
    
    /**
     * A missing parameter yields an empty editor.
     */
    public void readCurrentUIValues() {
		UPLCode.setText( m.getParameterString("UPLCode", "") );
		UPLParameters.setText( m.getParameterString( "UPLParameters", "" ) );
		
		// After setText the caret can sit at the end of the text; moving it to 0 and collapsing
		// the selection to 0..0 leaves nothing selected, with the caret at the first character.
		UPLCode.moveCaretPosition( 0 );
		UPLCode.setSelectionStart( 0 );
		UPLCode.setSelectionEnd( 0 );
		
		UPLParameters.moveCaretPosition( 0 );
		UPLParameters.setSelectionStart( 0 );
		UPLParameters.setSelectionEnd( 0 );
	}
	
	/**
	 * Texts are stored as they are, including whitespace and empty strings, with no checks here.
	 */
	public void storeCurrentUIValues() {
		m.setParameter( "UPLCode", UPLCode.getText() );
		m.setParameter( "UPLParameters", UPLParameters.getText() );
	}
    
  private javax.swing.JPanel CodeContainer;
  private javax.swing.JLabel CodeLabel;
  private javax.swing.JPanel ParameterContainer;
  private javax.swing.JLabel ParametersLabel;
  /**
   * Declared as JTextArea but holds the UPLTextArea built in initComponents.
   */
  private javax.swing.JTextArea UPLCode;
  private javax.swing.JScrollPane UPLCodeScroller;
  private javax.swing.JTextArea UPLParameters;
  private javax.swing.JScrollPane UPLParametersScroller;
  private javax.swing.JTabbedPane UPLProcTab;
  
  	Frame frame;
  	/**
  	 * Processor whose UPLCode and UPLParameters values this panel edits.
  	 */
  	UPLProcessor m;
  
}
