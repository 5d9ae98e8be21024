/*
 * Transparent panel that shows one large grey message centred in all the available space, with
 * 20-pixel margins, for modules without editable parameters.
 */
package de.lanrovia.upcast.modules.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Placeholder panel showing a centered message, for modules without editable parameters.
 */
public class NullUI extends javax.swing.JPanel {

   
    /**
     * initComponents must run first because it creates the label; its default text is then
     * replaced by labelText.
     */
    public NullUI(String labelText) {
        initComponents();
        NoParameters.setText(labelText);
    }
       
    private void initComponents() {
        NoParameters = new JLabel();

        // Non-opaque, so the parent's background shows through behind the message.
        setOpaque(false);
        setLayout(new GridBagLayout());
       
        NoParameters.setFont(new Font("Dialog", Font.BOLD, 18));
        NoParameters.setForeground(new Color(153, 153, 153));
        NoParameters.setHorizontalAlignment(SwingConstants.CENTER);
        NoParameters.setText("(This module has no editable parameters.)");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // Fill and both weights of 1.0 let the label take up the whole panel, and centre alignment
        // keeps the text in the middle horizontally.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(20, 20, 20, 20);
        add(NoParameters, gridBagConstraints);
    }
   
    private JLabel NoParameters;

}
