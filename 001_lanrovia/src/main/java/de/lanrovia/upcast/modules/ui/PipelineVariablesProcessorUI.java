/*
 * Edits six string parameters of a PipelineVariablesProcessor in a form: the source file, four
 * folder paths, and free text for custom pipeline variables. The constructor builds a three-column
 * GridBagLayout form of labels, text fields and "Choose…" buttons. readCurrentUIValues copies the
 * processor's parameters into the fields, and storeCurrentUIValues writes the field texts back, so
 * callers load before showing the panel and store after editing. Each Choose button opens a
 * DiskFile picker and converts the chosen URL to a pipeline-relative path through the processor's
 * pipeline. The result only fills the text field, and nothing reaches the processor until
 * storeCurrentUIValues runs.
 */
package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.modules.impl.PipelineVariablesProcessor;
import de.lanrovia.util.inout.DiskFile;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JPanel;

public class PipelineVariablesProcessorUI extends JPanel
{
    /**
     * Parent window for the file and folder pickers opened by the Choose buttons.
     */
    Frame frame;
    /**
     * Source of application preferences and the pipeline for the pickers, and the object whose
     * parameters the form reads and writes.
     */
    PipelineVariablesProcessor m;

    /** Creates new form PipelineVariablesProcessorUI */
    public PipelineVariablesProcessorUI(Frame frame, PipelineVariablesProcessor m) {
        this.frame = frame;
        this.m = m;
        // The widget fields are created only inside initComponents, so it must run before
        // readCurrentUIValues or storeCurrentUIValues touch them.
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()//GEN-BEGIN:initComponents
    {
        // Assigns the widget fields declared at the end of the class; they are null until this
        // point.
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        SourceFile = new javax.swing.JTextField();
        TemporaryItemsFolder = new javax.swing.JTextField();
        ChooseSourceFile = new javax.swing.JButton();
        ChooseTemporaryItemsFolder = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        DestinationFolder = new javax.swing.JTextField();
        ImageDestinationFolder = new javax.swing.JTextField();
        DebugFolder = new javax.swing.JTextField();
        ChooseDestinationFolder = new javax.swing.JButton();
        ChooseImageDestinationFolder = new javax.swing.JButton();
        ChooseDebugFolder = new javax.swing.JButton();
        jLabel6 = new javax.swing.JLabel();
        jScrollPane2 = new javax.swing.JScrollPane();
        CustomValues = new javax.swing.JTextArea();

        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jScrollPane1.setViewportView(jTextArea1);

        // A non-opaque panel lets the background of its container show through behind the form.
        setOpaque(false);
        // Columns: 0 holds labels, 1 holds text fields, 2 holds buttons; each entry starts a new
        // row block at gridy 0, 3, 6, 9, 12 and 15.
        setLayout(new java.awt.GridBagLayout());

        // Label text quotes the exact parameter name the field is stored under, e.g. "SourceFile".
        jLabel1.setText("\"SourceFile\" =");
        java.awt.GridBagConstraints gridBagConstraints1;
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints1.insets = new java.awt.Insets(26, 106, 0, 0);
        add(jLabel1, gridBagConstraints1);

        jLabel2.setText("\"TemporaryItemsFolder\" =");
        java.awt.GridBagConstraints gridBagConstraints2;
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 3;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints2.insets = new java.awt.Insets(15, 29, 0, 0);
        add(jLabel2, gridBagConstraints2);

        // This placeholder text stays visible until readCurrentUIValues replaces it.
        SourceFile.setText("jTextField1");
        java.awt.GridBagConstraints gridBagConstraints3;
        gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 1;
        gridBagConstraints3.gridy = 0;
        // ipadx 365 adds 365 pixels to the field's minimum width, so the path field is wide even
        // for short text; gridheight 2 spans two of the three rows in its block.
        gridBagConstraints3.gridheight = 2;
        gridBagConstraints3.ipadx = 365;
        gridBagConstraints3.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints3.insets = new java.awt.Insets(20, 10, 0, 0);
        add(SourceFile, gridBagConstraints3);

        TemporaryItemsFolder.setText("jTextField1");
        java.awt.GridBagConstraints gridBagConstraints4;
        gridBagConstraints4 = new java.awt.GridBagConstraints();
        gridBagConstraints4.gridx = 1;
        gridBagConstraints4.gridy = 3;
        gridBagConstraints4.gridheight = 2;
        gridBagConstraints4.ipadx = 365;
        gridBagConstraints4.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints4.insets = new java.awt.Insets(9, 10, 0, 0);
        add(TemporaryItemsFolder, gridBagConstraints4);

        ChooseSourceFile.setText("Choose…");
        ChooseSourceFile.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                ChooseSourceFileActionPerformed(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints5;
        gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.gridx = 2;
        gridBagConstraints5.gridy = 0;
        // The button spans three rows (0 to 2), covering the whole row block that its text field
        // starts.
        gridBagConstraints5.gridheight = 3;
        gridBagConstraints5.anchor = java.awt.GridBagConstraints.NORTHWEST;
        // The right inset of 20 keeps the button column away from the panel edge; the same insets
        // repeat for every Choose button.
        gridBagConstraints5.insets = new java.awt.Insets(21, 9, 0, 20);
        add(ChooseSourceFile, gridBagConstraints5);

        ChooseTemporaryItemsFolder.setText("Choose…");
        ChooseTemporaryItemsFolder.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                ChooseTemporaryItemsFolderActionPerformed(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints6;
        gridBagConstraints6 = new java.awt.GridBagConstraints();
        gridBagConstraints6.gridx = 2;
        gridBagConstraints6.gridy = 3;
        gridBagConstraints6.gridheight = 3;
        gridBagConstraints6.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints6.insets = new java.awt.Insets(10, 9, 0, 20);
        add(ChooseTemporaryItemsFolder, gridBagConstraints6);

        jLabel3.setText("\"DestinationFolder\" =");
        java.awt.GridBagConstraints gridBagConstraints7;
        gridBagConstraints7 = new java.awt.GridBagConstraints();
        gridBagConstraints7.gridx = 0;
        gridBagConstraints7.gridy = 6;
        gridBagConstraints7.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints7.insets = new java.awt.Insets(15, 58, 0, 0);
        add(jLabel3, gridBagConstraints7);

        jLabel4.setText("\"ImageDestinationFolder\" =");
        java.awt.GridBagConstraints gridBagConstraints8;
        gridBagConstraints8 = new java.awt.GridBagConstraints();
        gridBagConstraints8.gridx = 0;
        gridBagConstraints8.gridy = 9;
        gridBagConstraints8.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints8.insets = new java.awt.Insets(15, 20, 0, 0);
        add(jLabel4, gridBagConstraints8);

        jLabel5.setText("\"DebugFolder\" =");
        java.awt.GridBagConstraints gridBagConstraints9;
        gridBagConstraints9 = new java.awt.GridBagConstraints();
        gridBagConstraints9.gridx = 0;
        gridBagConstraints9.gridy = 12;
        gridBagConstraints9.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints9.insets = new java.awt.Insets(15, 90, 0, 0);
        add(jLabel5, gridBagConstraints9);

        DestinationFolder.setText("jTextField1");
        java.awt.GridBagConstraints gridBagConstraints10;
        gridBagConstraints10 = new java.awt.GridBagConstraints();
        gridBagConstraints10.gridx = 1;
        gridBagConstraints10.gridy = 6;
        gridBagConstraints10.gridheight = 2;
        gridBagConstraints10.ipadx = 365;
        gridBagConstraints10.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints10.insets = new java.awt.Insets(9, 10, 0, 0);
        add(DestinationFolder, gridBagConstraints10);

        ImageDestinationFolder.setText("jTextField1");
        java.awt.GridBagConstraints gridBagConstraints11;
        gridBagConstraints11 = new java.awt.GridBagConstraints();
        gridBagConstraints11.gridx = 1;
        gridBagConstraints11.gridy = 9;
        gridBagConstraints11.gridheight = 2;
        gridBagConstraints11.ipadx = 365;
        gridBagConstraints11.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints11.insets = new java.awt.Insets(9, 10, 0, 0);
        add(ImageDestinationFolder, gridBagConstraints11);

        DebugFolder.setText("jTextField1");
        java.awt.GridBagConstraints gridBagConstraints12;
        gridBagConstraints12 = new java.awt.GridBagConstraints();
        gridBagConstraints12.gridx = 1;
        gridBagConstraints12.gridy = 12;
        gridBagConstraints12.gridheight = 2;
        gridBagConstraints12.ipadx = 365;
        gridBagConstraints12.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints12.insets = new java.awt.Insets(9, 10, 0, 0);
        add(DebugFolder, gridBagConstraints12);

        ChooseDestinationFolder.setText("Choose…");
        ChooseDestinationFolder.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                ChooseDestinationFolderActionPerformed(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints13;
        gridBagConstraints13 = new java.awt.GridBagConstraints();
        gridBagConstraints13.gridx = 2;
        gridBagConstraints13.gridy = 6;
        gridBagConstraints13.gridheight = 3;
        gridBagConstraints13.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints13.insets = new java.awt.Insets(10, 9, 0, 20);
        add(ChooseDestinationFolder, gridBagConstraints13);

        ChooseImageDestinationFolder.setText("Choose…");
        ChooseImageDestinationFolder.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                ChooseImageDestinationFolderActionPerformed(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints14;
        gridBagConstraints14 = new java.awt.GridBagConstraints();
        gridBagConstraints14.gridx = 2;
        gridBagConstraints14.gridy = 9;
        gridBagConstraints14.gridheight = 3;
        gridBagConstraints14.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints14.insets = new java.awt.Insets(10, 9, 0, 20);
        add(ChooseImageDestinationFolder, gridBagConstraints14);

        ChooseDebugFolder.setText("Choose…");
        ChooseDebugFolder.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                ChooseDebugFolderActionPerformed(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints15;
        gridBagConstraints15 = new java.awt.GridBagConstraints();
        gridBagConstraints15.gridx = 2;
        gridBagConstraints15.gridy = 12;
        gridBagConstraints15.gridheight = 3;
        gridBagConstraints15.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints15.insets = new java.awt.Insets(10, 9, 0, 20);
        add(ChooseDebugFolder, gridBagConstraints15);

        // Starts the last row block at gridy 15, below the five path rows.
        jLabel6.setText("Custom pipeline variables:");
        java.awt.GridBagConstraints gridBagConstraints16;
        gridBagConstraints16 = new java.awt.GridBagConstraints();
        gridBagConstraints16.gridx = 0;
        gridBagConstraints16.gridy = 15;
        gridBagConstraints16.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints16.insets = new java.awt.Insets(9, 27, 0, 0);
        add(jLabel6, gridBagConstraints16);

        CustomValues.setColumns(20);
        CustomValues.setRows(5);
        // The custom-variables text area scrolls inside jScrollPane2, and only that scroll pane is
        // added to the panel.
        jScrollPane2.setViewportView(CustomValues);

        java.awt.GridBagConstraints gridBagConstraints17;
        gridBagConstraints17 = new java.awt.GridBagConstraints();
        gridBagConstraints17.gridx = 1;
        gridBagConstraints17.gridy = 15;
        // gridwidth 2 lets the custom-variables area span both the field and the button columns.
        gridBagConstraints17.gridwidth = 2;
        gridBagConstraints17.gridheight = 2;
        // fill BOTH with weightx and weighty of 1.0 gives all extra panel space to this area when
        // the panel is resized, so the path rows keep their size.
        gridBagConstraints17.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints17.ipadx = 469;
        // ipady 219 and ipadx 469 give the area a large minimum size even when empty.
        gridBagConstraints17.ipady = 219;
        gridBagConstraints17.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints17.weightx = 1.0;
        gridBagConstraints17.weighty = 1.0;
        gridBagConstraints17.insets = new java.awt.Insets(9, 10, 20, 20);
        add(jScrollPane2, gridBagConstraints17);

    }//GEN-END:initComponents

    /**
     * A null result from the picker leaves the field unchanged; otherwise the chosen folder's URL
     * is converted to a pipeline-relative path before display.
     */
    private void ChooseDebugFolderActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_ChooseDebugFolderActionPerformed
    {//GEN-HEADEREND:event_ChooseDebugFolderActionPerformed
        // Passes the same "tempfolder" key as the temporary items chooser, together with the
        // application preferences.
        DiskFile items = DiskFile.PickFolder( frame,
                "Choose Debug Items Folder",
                "tempfolder",
                null,
                m.getApplicationPreferences()
        );
        if ( items != null ) {
            // The second argument is true unless Alt was held when the button fired; e.g.
            // modifiers containing ALT_MASK give (mods & ALT_MASK) == ALT_MASK, so false is
            // passed.
            String it = m.getPipeline().toPipelineRelativePath(items.toURLString(), ((evt.getModifiers()&ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK), true);
            DebugFolder.setText(it);
        }
    }//GEN-LAST:event_ChooseDebugFolderActionPerformed

    /**
     * Shares the "destfolder" key with the destination folder chooser; otherwise it works like the
     * debug folder handler.
     */
    private void ChooseImageDestinationFolderActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_ChooseImageDestinationFolderActionPerformed
    {//GEN-HEADEREND:event_ChooseImageDestinationFolderActionPerformed
        DiskFile items = DiskFile.PickFolder(frame,
                "Choose Images Destination Folder",
                "destfolder",
                null,
                m.getApplicationPreferences()
        );
        if ( items != null ) {
            // Alt held at click time passes false as the second argument, exactly as in the other
            // Choose handlers.
            String it = m.getPipeline().toPipelineRelativePath(items.toURLString(), ((evt.getModifiers()&ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK), true);
            ImageDestinationFolder.setText(it);
        }
    }//GEN-LAST:event_ChooseImageDestinationFolderActionPerformed

    /**
     * Same flow as the image destination handler, but the result goes into DestinationFolder.
     */
    private void ChooseDestinationFolderActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_ChooseDestinationFolderActionPerformed
    {//GEN-HEADEREND:event_ChooseDestinationFolderActionPerformed
        DiskFile items = DiskFile.PickFolder(frame,
                "Choose Destination Folder",
                "destfolder",
                null,
                m.getApplicationPreferences()
        );
        if ( items != null ) {
            String it = m.getPipeline().toPipelineRelativePath(items.toURLString(), ((evt.getModifiers()&ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK), true);
            DestinationFolder.setText(it);
        }
    }//GEN-LAST:event_ChooseDestinationFolderActionPerformed

    /**
     * Same flow as the debug handler, writing into TemporaryItemsFolder.
     */
    private void ChooseTemporaryItemsFolderActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_ChooseTemporaryItemsFolderActionPerformed
    {//GEN-HEADEREND:event_ChooseTemporaryItemsFolderActionPerformed
        DiskFile items = DiskFile.PickFolder( frame,
                "Choose Temporary Items Folder",
                "tempfolder",
                null,
                m.getApplicationPreferences()
        );
        if ( items != null ) {
            String it = m.getPipeline().toPipelineRelativePath(items.toURLString(), ((evt.getModifiers()&ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK), true);
            TemporaryItemsFolder.setText(it);
        }
    }//GEN-LAST:event_ChooseTemporaryItemsFolderActionPerformed

    /**
     * Uses PickFileOpen rather than PickFolder because this field names a file, with its own
     * "sourcefileRTF" key.
     */
    private void ChooseSourceFileActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_ChooseSourceFileActionPerformed
    {//GEN-HEADEREND:event_ChooseSourceFileActionPerformed
        DiskFile myf = DiskFile.PickFileOpen(   frame,
                "Choose Source File",
                "sourcefileRTF",
                null,
                m.getApplicationPreferences()
        );
        if ( myf != null ) {
            // The file's URL goes through the same pipeline-relative conversion and Alt check as
            // the folder pickers.
            String it = m.getPipeline().toPipelineRelativePath(myf.toURLString(), ((evt.getModifiers()&ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK), true);
            SourceFile.setText(it);
        }
    }//GEN-LAST:event_ChooseSourceFileActionPerformed

    /**
     * Missing parameters default to "", so the fields are cleared instead of keeping the
     * placeholder text.
     */
    public void readCurrentUIValues()
    {
        SourceFile.setText(
                    m.getParameterString("SourceFile", "")
        );
        TemporaryItemsFolder.setText(
                    m.getParameterString("TemporaryItemsFolder", "")
        );
        DestinationFolder.setText(
                    m.getParameterString("DestinationFolder", "")
        );
        DebugFolder.setText(
                    m.getParameterString("DebugFolder", "")
        );
        ImageDestinationFolder.setText(
                    m.getParameterString("ImageDestinationFolder", "")
        );
        // The custom-variables area is backed by the "PipelineVariables" parameter, not by a key
        // named after the widget.
        CustomValues.setText(
                    m.getParameterString("PipelineVariables", "")
        );
    }

    /**
     * Writes all six parameters on every call, including unchanged and empty texts, exactly as
     * typed with no checking.
     */
    public void storeCurrentUIValues()
    {
        m.setParameter("SourceFile", SourceFile.getText());
        m.setParameter("TemporaryItemsFolder", TemporaryItemsFolder.getText());
        m.setParameter("DestinationFolder", DestinationFolder.getText());
        m.setParameter("DebugFolder", DebugFolder.getText());
        m.setParameter("ImageDestinationFolder", ImageDestinationFolder.getText());
        // The whole multi-line text is stored as one string under "PipelineVariables".
        m.setParameter("PipelineVariables", CustomValues.getText());
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton ChooseDebugFolder;
    private javax.swing.JButton ChooseDestinationFolder;
    private javax.swing.JButton ChooseImageDestinationFolder;
    private javax.swing.JButton ChooseSourceFile;
    private javax.swing.JButton ChooseTemporaryItemsFolder;
    private javax.swing.JTextArea CustomValues;
    private javax.swing.JTextField DebugFolder;
    private javax.swing.JTextField DestinationFolder;
    private javax.swing.JTextField ImageDestinationFolder;
    private javax.swing.JTextField SourceFile;
    private javax.swing.JTextField TemporaryItemsFolder;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JTextArea jTextArea1;
    // End of variables declaration//GEN-END:variables

}
