/*
 * Lays out a modules list row the way ModuleNameRowPanel does, but ends with a horizontal
 * separator in place of the name label: index, "I" and "F" markers, a type shorthand, then a
 * divider line. Its tooltip says this form is shown when a module's custom name is a single dash.
 * The index, marker and type labels are public fields, while the separator is private and only
 * configured here. initComponents, called from the constructor, creates every component before any
 * is configured or added.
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
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class ModuleRowPanel extends JPanel {
    public JLabel finalizeLabel;
    public JLabel initializeLabel;

    public ModuleRowPanel() {
        initComponents();
    }

    private void initComponents() {
        // All components are created first so every later setter and add finds a non-null field.
        indexLabel = new JLabel();
        initializeLabel = new JLabel();
        finalizeLabel = new JLabel();
        typeLabel = new JLabel();
        divider = new JSeparator();

        //======== this ========
        setBackground(UIManager.getDefaults().getColor("List.background"));
        // Row height 16 equals the fixed type label height; the 80 minimum width keeps the fixed
        // columns visible.
        setMinimumSize(new Dimension(80, 16));
        setSize(new Dimension(0, 16));
        setLayout(new GridBagLayout());

        //---- indexLabel ----
        indexLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 10));
        indexLabel.setForeground(new Color(153, 153, 153));
        indexLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        indexLabel.setText("1");
        indexLabel.setToolTipText("index of this module in modules list");
        indexLabel.setVerticalAlignment(SwingConstants.BOTTOM);
        // The index column is pinned at 20 by 13 through minimum, preferred and maximum sizes.
        indexLabel.setMaximumSize(new Dimension(20, 13));
        indexLabel.setMinimumSize(new Dimension(20, 13));
        indexLabel.setPreferredSize(new Dimension(20, 13));
        // Absolute cell (0, 0) anchors the row; every later add uses RELATIVE and lands to its
        // right.
        add(indexLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 2), 0, 0));

        //---- initializeLabel ----
        initializeLabel.setFont(new Font("Monospaced", Font.PLAIN, 12));
        initializeLabel.setForeground(new Color(0, 164, 0));
        // Unlike ModuleNameRowPanel, no horizontal alignment is set on this label, so the JLabel
        // default applies.
        initializeLabel.setText("I");
        initializeLabel.setToolTipText("an 'I' in this column indicates an active initialization() function on this module");
        add(initializeLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        //---- finalizeLabel ----
        finalizeLabel.setFont(new Font("Monospaced", Font.PLAIN, 12));
        finalizeLabel.setForeground(new Color(255, 0, 0));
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
        // Fixed at 50 by 16 in all sizes so shorthands of different lengths keep the divider
        // starting at the same x position.
        typeLabel.setMaximumSize(new Dimension(50, 16));
        typeLabel.setMinimumSize(new Dimension(50, 16));
        typeLabel.setPreferredSize(new Dimension(50, 16));
        typeLabel.setSize(new Dimension(50, 16));
        add(typeLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 2, 0, 2), 0, 0));

        //---- divider ----
        divider.setToolTipText("when the custom module name/title is exactly a single dash, it is shown as a divider line");
        divider.setMinimumSize(null);
        divider.setOpaque(true);
        // Weight 1.0 with HORIZONTAL fill lets the separator take all remaining width of the row.
        add(divider, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(0, 2, 0, 0), 0, 0));
    }

    public JLabel indexLabel;
    /**
     * Private, so outside code cannot reach the separator; it is configured only in
     * initComponents.
     */
    private JSeparator divider;
    public JLabel typeLabel;
}
