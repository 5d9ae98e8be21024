/*
 * Row used for a divider module, one whose user name is a single dash. It has the same index, flag
 * and type labels as ModuleListCellComponent, in the same GridBagLayout order, but a horizontal
 * separator line where the name would be. The renderer writes the index, type text and flag
 * colours of both row components on every call and returns this one for dash-named modules, so the
 * public field names must stay the same as in the normal row. The separator is private and is not
 * touched after setup.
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
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * JComponent for rendering a single "divider module" row inside main JList.
 *
 */
public class ModuleListDividerCellComponent
        extends JPanel {

    public JLabel HasFinalize;
    public JLabel HasGrouper;
    public JLabel HasInitialize;
    public JLabel HasSplitter;
    public JLabel ModuleIndex;
    /**
     * Takes the last grid cell; it is the only component with horizontal weight, so the line spans
     * all width left after the type column.
     */
    private JSeparator ModuleSeparator;
    public JLabel ModuleType;

    /**
     * Ctor.
     */
    public ModuleListDividerCellComponent() {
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
        ModuleSeparator = new JSeparator();

        // Starts with the list background; the renderer replaces it with a selection, enabled or
        // disabled colour for each row.
        setBackground(UIManager.getDefaults().getColor("List.background"));
        setMinimumSize(new Dimension(80, 16));
        // Same 16-pixel row height as the normal row, so dividers and modules line up in one list.
        setSize(new Dimension(0, 16));
        setLayout(new GridBagLayout());

        ModuleIndex.setFont(new Font("Lucida Grande", 0, 10));
        ModuleIndex.setForeground(new Color(153, 153, 153));
        ModuleIndex.setHorizontalAlignment(SwingConstants.RIGHT);
        ModuleIndex.setText("1");
        ModuleIndex.setToolTipText("index of this module in modules list");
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
        // This green and the red below are only initial colours; the renderer sets every flag to
        // dark grey or to the row background on each call.
        HasInitialize.setForeground(new Color(0, 164, 0));
        HasInitialize.setText("I");
        HasInitialize.setToolTipText("an 'I' in this column indicates an active initialization() function on this module");
        add(HasInitialize, new GridBagConstraints());

        HasFinalize.setFont(new Font("Monospaced", 0, 12));
        HasFinalize.setForeground(new Color(255, 0, 0));
        HasFinalize.setText("F");
        HasFinalize.setToolTipText("an 'F' in this column indicates an active custom finalization() function on this module");
        add(HasFinalize, new GridBagConstraints());

        HasGrouper.setFont(new Font("Monospaced", 0, 12));
        HasGrouper.setHorizontalAlignment(SwingConstants.CENTER);
        HasGrouper.setText("G");
        HasGrouper.setToolTipText("a 'G' in this column indicates an active Grouper (UPLTP only)");
        add(HasGrouper, new GridBagConstraints());

        HasSplitter.setFont(new Font("Monospaced", 0, 12));
        HasSplitter.setHorizontalAlignment(SwingConstants.CENTER);
        HasSplitter.setText("S");
        HasSplitter.setToolTipText("an 'S' in this column indicates an active Splitter (UPLTP only)");
        add(HasSplitter, new GridBagConstraints());

        // Two points below the default label font, matching the normal row's type column.
        ModuleType.setFont(ModuleType.getFont().deriveFont(ModuleType.getFont().getSize() -2f));
        ModuleType.setForeground(new Color(153, 153, 0));
        ModuleType.setHorizontalAlignment(SwingConstants.CENTER);
        ModuleType.setText("MTYPE");
        ModuleType.setToolTipText("module type (shorthand)");
        ModuleType.setMaximumSize(new Dimension(50, 16));
        ModuleType.setMinimumSize(new Dimension(50, 16));
        ModuleType.setPreferredSize(new Dimension(50, 16));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 2, 0, 2);
        add(ModuleType, gridBagConstraints);

        ModuleSeparator.setToolTipText("when the custom module name/title is exactly a single dash, it is shown as a divider line");
        // null lets the separator compute its own minimum size instead of forcing one.
        ModuleSeparator.setMinimumSize(null);
        // Opaque, so its bounds are filled with the separator's own background colour, not the row
        // colour the renderer sets on the panel.
        ModuleSeparator.setOpaque(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 2, 0, 0);
        add(ModuleSeparator, gridBagConstraints);

    }

}
