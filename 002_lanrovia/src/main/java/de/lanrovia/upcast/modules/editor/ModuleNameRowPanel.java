/*
 * Lays out one row of a modules list as a horizontal GridBag strip: a right-aligned index, green
 * "I" and red "F" markers, a fixed-width type shorthand and a stretching custom name. All labels
 * except none are public fields, so code holding the panel can set their text, colour or
 * visibility directly. initComponents runs from the constructor and creates every label before any
 * is configured or added, so the fields are never null after construction. The texts set here
 * ("1", "MTYPE", "Custom Module Name") are initial values only.
 */
package de.lanrovia.upcast.modules.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class ModuleNameRowPanel extends JPanel {
    public JLabel finalizeLabel;
    public JLabel initializeLabel;

    public ModuleNameRowPanel() {
        initComponents();
    }

    /**
     * Each add uses RELATIVE grid positions after the first cell, so the columns appear left to
     * right in call order.
     */
    private void initComponents() {
        indexLabel = new JLabel();
        initializeLabel = new JLabel();
        finalizeLabel = new JLabel();
        typeLabel = new JLabel();
        nameLabel = new JLabel();

        //======== this ========
        setBackground(UIManager.getDefaults().getColor("List.background"));
        // Height 16 matches the fixed type label height; the index label is 13 high and
        // bottom-aligned within the row.
        setMinimumSize(new Dimension(80, 16));
        setSize(new Dimension(0, 16));
        setLayout(new GridBagLayout());

        //---- indexLabel ----
        indexLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 10));
        indexLabel.setForeground(new Color(153, 153, 153));
        indexLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        indexLabel.setText("1");
        indexLabel.setToolTipText("index of this module in the modules list");
        indexLabel.setVerticalAlignment(SwingConstants.BOTTOM);
        // Minimum, preferred and maximum are all 20 by 13, so the index column does not resize
        // with the row.
        indexLabel.setMaximumSize(new Dimension(20, 13));
        indexLabel.setMinimumSize(new Dimension(20, 13));
        indexLabel.setPreferredSize(new Dimension(20, 13));
        // Only this cell uses absolute grid position (0, 0); the others follow it in the same row.
        add(indexLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
            new Insets(0, 0, 0, 2), 0, 0));

        //---- initializeLabel ----
        initializeLabel.setFont(new Font("Monospaced", Font.PLAIN, 12));
        initializeLabel.setForeground(new Color(0, 164, 0));
        initializeLabel.setHorizontalAlignment(SwingConstants.CENTER);
        initializeLabel.setText("I");
        initializeLabel.setToolTipText("an 'I' in this column indicates an active initialization() function on this module");
        add(initializeLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

        //---- finalizeLabel ----
        finalizeLabel.setFont(new Font("Monospaced", Font.PLAIN, 12));
        finalizeLabel.setForeground(new Color(255, 0, 0));
        finalizeLabel.setHorizontalAlignment(SwingConstants.CENTER);
        finalizeLabel.setText("F");
        finalizeLabel.setToolTipText("an 'F' in this column indicates an active custom finalization() function on this module");
        add(finalizeLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

        //---- typeLabel ----
        typeLabel.setFont(typeLabel.getFont().deriveFont(typeLabel.getFont().getSize() - 2f));
        typeLabel.setForeground(new Color(153, 153, 0));
        typeLabel.setHorizontalAlignment(SwingConstants.CENTER);
        typeLabel.setText("MTYPE");
        typeLabel.setToolTipText("module type (shorthand)");
        // All four size settings are 50 by 16, keeping the type column a constant width for any
        // shorthand length.
        typeLabel.setMaximumSize(new Dimension(50, 16));
        typeLabel.setMinimumSize(new Dimension(50, 16));
        typeLabel.setPreferredSize(new Dimension(50, 16));
        typeLabel.setSize(new Dimension(50, 16));
        add(typeLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 2, 0, 2), 0, 0));

        //---- nameLabel ----
        nameLabel.setText("Custom Module Name");
        nameLabel.setToolTipText("custom module name/title");
        nameLabel.setMinimumSize(new Dimension(40, 16));
        // A null preferred size lets the label compute it from its current text.
        nameLabel.setPreferredSize(null);
        // Weight 1.0 makes this the only column that takes extra width, with HORIZONTAL fill and
        // left alignment.
        add(nameLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
            GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
            new Insets(0, 2, 0, 0), 0, 0));
    }

    public JLabel indexLabel;
    public JLabel typeLabel;
    public JLabel nameLabel;
}
