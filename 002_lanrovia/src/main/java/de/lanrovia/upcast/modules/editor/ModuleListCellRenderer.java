/*
 * Draws each Module entry of the editor's module list using one of two panels that are created
 * once and reused for every cell. An entry whose user name is "-" gets the compact row (index and
 * type only), and any other entry gets the normal row, which also shows the name. Each call
 * rewrites the text of both panels and then chooses colors by selection and enabled state from
 * UIManager. The initialize and finalize markers are painted in the cell background, which hides
 * them, unless the module has initialization code or a custom finalization mode.
 */
package de.lanrovia.upcast.modules.editor;

import de.lanrovia.upcast.modules.Module;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * Renderer for one cell in the module list of the editor frame.
 *
 */
public class ModuleListCellRenderer implements ListCellRenderer {

    /**
     * Shared across all cells: the list paints the returned component right away, so every call
     * must set all text and colors again instead of relying on an earlier cell's state.
     */
    private ModuleNameRowPanel normalRow = null;
    private ModuleRowPanel compactRow = null;

    public ModuleListCellRenderer() {
        super();
        if (normalRow == null)
            normalRow = new ModuleNameRowPanel();
        if (compactRow == null)
            compactRow = new ModuleRowPanel();
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Module valueM = (Module) value;
        Component comp = null;

        // The index is shown 1-based: the first entry, index 0, shows "1".
        normalRow.indexLabel.setText(Integer.toString(index + 1));
        normalRow.typeLabel.setText(valueM.getModuleUIShorthand());
        normalRow.nameLabel.setText(valueM.getModuleInstanceNameUser());

        compactRow.indexLabel.setText(Integer.toString(index + 1));
        compactRow.typeLabel.setText(valueM.getModuleUIShorthand());

        // Only the exact name "-" selects the compact row; the comparison ignores case, but "-"
        // has no case.
        if (valueM.getModuleInstanceNameUser().equalsIgnoreCase("-"))
            comp = compactRow;
        else
            comp = normalRow;


        // Holds the background chosen below so the markers can be painted in it and disappear.
        Color activeColor = null;
        if (isSelected) {
            // Disabled modules that are selected use the inactive selection colors, so a selected
            // disabled entry still looks different from a selected enabled one.
            comp.setBackground(activeColor = valueM.isEnabled() ? UIManager.getDefaults().getColor("List.selectionBackground") : UIManager.getDefaults().getColor("List.selectionInactiveBackground"));
            comp.setForeground(valueM.isEnabled() ? UIManager.getDefaults().getColor("List.selectionForeground") : UIManager.getDefaults().getColor("List.selectionInactiveForeground"));
        } else {
            // Unselected disabled modules use the button background instead of the list
            // background.
            comp.setBackground(activeColor = valueM.isEnabled() ? UIManager.getDefaults().getColor("List.background") : UIManager.getDefaults().getColor("Button.background"));
            comp.setForeground(UIManager.getDefaults().getColor("List.foreground"));
        }

        // These label colors override the panel foreground set above; enabled type labels get
        // olive (153, 153, 0), and disabled modules get the disabled label color for both name and
        // type.
        if (valueM.isEnabled()) {
            normalRow.nameLabel.setForeground(UIManager.getDefaults().getColor("Label.foreground"));
            normalRow.typeLabel.setForeground(new Color(153, 153, 0));
            compactRow.typeLabel.setForeground(new Color(153, 153, 0));
        } else {
            normalRow.nameLabel.setForeground(UIManager.getDefaults().getColor("Label.disabledForeground"));
            normalRow.typeLabel.setForeground(UIManager.getDefaults().getColor("Label.disabledForeground"));
            compactRow.typeLabel.setForeground(UIManager.getDefaults().getColor("Label.disabledForeground"));
        }

        // the markers blend into the background unless custom code is configured
        if ((valueM.getParameterString("InitializationCode", "")).trim().length() == 0) {
            normalRow.initializeLabel.setForeground(activeColor);
            compactRow.initializeLabel.setForeground(activeColor);
        } else {
            normalRow.initializeLabel.setForeground(Color.DARK_GRAY);
            compactRow.initializeLabel.setForeground(Color.DARK_GRAY);
        }

        // The mode is resolved with "signal-error" as the default, and only "custom" (in any case)
        // shows the finalize marker.
        if (valueM.getParameterStringResolve("FinalizationMode", "signal-error").equalsIgnoreCase("custom")) {
            normalRow.finalizeLabel.setForeground(Color.DARK_GRAY);
            compactRow.finalizeLabel.setForeground(Color.DARK_GRAY);
        } else {
            normalRow.finalizeLabel.setForeground(activeColor);
            compactRow.finalizeLabel.setForeground(activeColor);
        }

        // Re-lays out the panel after the label text changes, so the labels are sized to their new
        // text before painting.
        comp.validate();
        if (cellHasFocus)
            comp.requestFocus();
        return comp;
    }
}
