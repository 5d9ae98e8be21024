/*
 * Builds one row of the module list: a panel of labels in a single GridBagLayout row holding the
 * index, four flag letters (I, F, G, S), a type shorthand and the module's user name. The labels
 * are public because ModuleListCellRenderer reuses one instance for every normal row and
 * overwrites their text and foreground colours before each paint, so the values set here only last
 * until then. The name label is the only cell with horizontal weight, so it absorbs all width
 * beyond the fixed-size columns.
 */
package de.lanrovia.upcast.modules.ui;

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

/**
 * JComponent for rendering a single module row inside main JList.
 *
 */
public class ModuleListCellComponent
        extends JPanel {

    /**
     * Flag labels keep their letters at all times; the renderer hides an inactive flag by painting
     * it in the row background colour, which keeps the columns aligned across rows.
     */
    public JLabel HasFinalize;
    public JLabel HasGrouper;
    public JLabel HasInitialize;
    public JLabel HasSplitter;
    public JLabel ModuleIndex;
    public JLabel ModuleName;
    public JLabel ModuleType;

    /**
     * Ctor
     */
    public ModuleListCellComponent() {
        initComponents();
    }

    /**
     * Initialize GUI.
     */
    private void initComponents() {
        ModuleIndex = new JLabel();
        HasInitialize = new JLabel();
        HasFinalize = new JLabel();
        HasGrouper = new JLabel();
        HasSplitter = new JLabel();
        ModuleType = new JLabel();
        ModuleName = new JLabel();

        setBackground(UIManager.getDefaults().getColor("List.background"));
        setMinimumSize(new Dimension(80, 16));
        // Fixes the row height at 16 pixels; the width of 0 is replaced when the list sets the
        // cell's bounds for painting.
        setSize(new Dimension(0, 16));
        setLayout(new GridBagLayout());

        // Style 0 is Font.PLAIN; the fixed 20x13 size keeps the right-aligned index column the
        // same width on every row so the numbers line up.
        ModuleIndex.setFont(new Font("Lucida Grande", 0, 10));
        ModuleIndex.setForeground(new Color(153, 153, 153));
        ModuleIndex.setHorizontalAlignment(SwingConstants.RIGHT);
        ModuleIndex.setText("1");
        ModuleIndex.setToolTipText("index of this module in the modules list");
        ModuleIndex.setVerticalAlignment(SwingConstants.BOTTOM);
        ModuleIndex.setMaximumSize(new Dimension(20, 13));
        ModuleIndex.setMinimumSize(new Dimension(20, 13));
        ModuleIndex.setPreferredSize(new Dimension(20, 13));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 2);
        add(ModuleIndex, gridBagConstraints);

        HasInitialize.setFont(new Font("Monospaced", 0, 12));
        HasInitialize.setForeground(new Color(0, 164, 0));
        HasInitialize.setHorizontalAlignment(SwingConstants.CENTER);
        HasInitialize.setText("I");
        HasInitialize.setToolTipText("an 'I' in this column indicates an active initialization() function on" +
                " this module");
        // Default constraints place each flag in the next column of the same row at its preferred
        // size, with no weight or insets.
        add(HasInitialize, new GridBagConstraints());

        HasFinalize.setFont(new Font("Monospaced", 0, 12));
        HasFinalize.setForeground(new Color(255, 0, 0));
        HasFinalize.setHorizontalAlignment(SwingConstants.CENTER);
        HasFinalize.setText("F");
        HasFinalize.setToolTipText("an 'F' in this column indicates an active custom finalization() function on" +
                " this module");
        add(HasFinalize, new GridBagConstraints());

        HasGrouper.setFont(new Font("Monospaced", 0, 12));
        HasGrouper.setHorizontalAlignment(SwingConstants.CENTER);
        HasGrouper.setText("G");
        HasGrouper.setToolTipText(
                "a 'G' in this column indicates an active Grouper (UPLTP only)");
        add(HasGrouper, new GridBagConstraints());

        HasSplitter.setFont(new Font("Monospaced", 0, 12));
        HasSplitter.setHorizontalAlignment(SwingConstants.CENTER);
        HasSplitter.setText("S");
        HasSplitter.setToolTipText("an 'S' in this column indicates an active Splitter (UPLTP only)");
        add(HasSplitter, new GridBagConstraints());

        // Derives a font 2 points smaller than the label's default, e.g. a 12-point default
        // becomes 10-point.
        ModuleType.setFont(ModuleType.getFont().deriveFont(ModuleType.getFont().getSize() -2f));
        ModuleType.setForeground(new Color(102, 102, 0));
        ModuleType.setHorizontalAlignment(SwingConstants.CENTER);
        ModuleType.setText("MTYPE");
        ModuleType.setToolTipText("module type (shorthand)");
        ModuleType.setMaximumSize(new Dimension(50, 16));
        ModuleType.setMinimumSize(new Dimension(50, 16));
        ModuleType.setPreferredSize(new Dimension(50, 16));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 2, 0, 2);
        add(ModuleType, gridBagConstraints);

        ModuleName.setText("Custom Module Name");
        ModuleName.setToolTipText("custom module name/title");
        ModuleName.setMinimumSize(new Dimension(40, 16));
        // A null preferred size lets the label compute it from its text, while the 40x16 minimum
        // keeps some of the name visible when the row is narrow.
        ModuleName.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        // weightx 1.0 plus horizontal fill give this cell all leftover width, so the name starts
        // right after the type column and stretches to the row's end.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 2, 0, 0);
        add(ModuleName, gridBagConstraints);

    }

}
