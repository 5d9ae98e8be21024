package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.modules.ModuleBase;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * Renders a module row inside main JList of modules. Handles both normal module types and -divider module type.
 *
 */
public class ModuleListCellRenderer
        implements ListCellRenderer {

    /**
     * GUI component for rendering a normal module row in main ModulesList JList.
     */
    private ModuleListCellComponent moduleRenderer = null;

    /**
     * GUI component for rendering a "divider module" (a module whose user name is a single dash).
     */
    private ModuleListDividerCellComponent moduleRendererDivider = null;


    /**
     * Ctor
     */
    public ModuleListCellRenderer() {
        if (moduleRenderer == null) {
            moduleRenderer = new ModuleListCellComponent();
        }
        if (moduleRendererDivider == null) {
            moduleRendererDivider = new ModuleListDividerCellComponent();
        }
    }


    /**
     * Renders a single line for the current module. Uses two GUI component types dependent on whether
     * the current module is a normal one or a "divider module" (user name is a single dash).
     *
     * @param jlist JList
     * @param object Object (ModuleBase)
     * @param indx int
     * @param flag boolean
     * @param flag1 boolean
     * @return Component
     */
    public Component getListCellRendererComponent(JList jlist, Object object, int indx, boolean flag, boolean flag1) {

        // Every list element must be a ModuleBase, or this cast throws ClassCastException.
        ModuleBase currentModule = (ModuleBase) object;

        @SuppressWarnings("unused")
        Color currentModuleBGColor = null;

        // use a different cell renderer for -rule modules (modules with moduleName="-");
        Component moduleRendererCurrent = null;

        //Common #0:
        moduleRenderer.ModuleIndex.setText(Integer.toString(indx + 1));
        // Both panels are updated on every call because either one may be returned for the next
        // row. The displayed index is 1-based: row 0 shows "1".
        moduleRenderer.ModuleType.setText(currentModule.getModuleUIShorthand());
        moduleRenderer.ModuleName.setText(currentModule.getModuleInstanceNameUser());

        //Common #1:
        moduleRendererDivider.ModuleIndex.setText(Integer.toString(indx + 1));
        moduleRendererDivider.ModuleType.setText(currentModule.getModuleUIShorthand());

        //Choose active cell renderer:
        if (currentModule.getModuleInstanceNameUser().equalsIgnoreCase("-"))  {
            // Only a user name of exactly "-" selects the divider panel. Any other name, including
            // an empty one, gets the normal panel.
            moduleRendererCurrent = moduleRendererDivider;
        } else {
            moduleRendererCurrent = moduleRenderer;
        }

        //Set row background/foreground colors:
        Color moduleBGColor = null;

        // flag is the selected state. Disabled modules use the inactive selection colors so they
        // stay distinguishable while selected.
        if (flag) {
            moduleBGColor = (currentModule.isEnabled()) ?
                    UIManager.getDefaults().getColor("List.selectionBackground") :
                    UIManager.getDefaults().getColor("List.selectionInactiveBackground");

            moduleRendererCurrent.setBackground(moduleBGColor);

            // The object parameter is reused here to hold the foreground Color. The module itself
            // is no longer needed.
            object = (currentModule.isEnabled()) ?
                    UIManager.getDefaults().getColor("List.selectionForeground") :
                    UIManager.getDefaults().getColor("List.selectionInactiveForeground");

            moduleRendererCurrent.setForeground(((Color) object));
        } else {
            // Unselected disabled rows use the button background to set them apart.
            moduleBGColor = (currentModule.isEnabled()) ?
                    UIManager.getDefaults().getColor("List.background") :
                    UIManager.getDefaults().getColor("Button.background");

            moduleRendererCurrent.setBackground(moduleBGColor);

            moduleRendererCurrent.setForeground(UIManager.getDefaults().getColor("List.foreground"));
        }

        //Handle fore/background colors for both module types
        if (currentModule.isEnabled()) {

            moduleRenderer.ModuleName.setForeground(UIManager.getDefaults().getColor("Label.foreground"));
            moduleRenderer.ModuleType.setForeground(new Color(153, 153, 0));

            moduleRendererDivider.ModuleType.setForeground(new Color(153, 153, 0));

        } else {

            moduleRenderer.ModuleName.setForeground(UIManager.getDefaults().getColor("Label.disabledForeground"));
            moduleRenderer.ModuleType.setForeground(UIManager.getDefaults().getColor("Label.disabledForeground"));

            moduleRendererDivider.ModuleType.setForeground(UIManager.getDefaults().getColor("Label.disabledForeground"));

        }

        //Handling the I F S G flags: Visible ones will have a color, invisible ones don't (get same
        //color as background color above):
        if (currentModule.getParameterString("InitializationCode", "").trim().length() == 0) {
            // Hiding works by matching moduleBGColor, so the background must be chosen above
            // before this point. A blank or whitespace-only InitializationCode counts as none.
            moduleRenderer.HasInitialize.setForeground(moduleBGColor);
            moduleRendererDivider.HasInitialize.setForeground(moduleBGColor);

        } else {
            moduleRenderer.HasInitialize.setForeground(java.awt.Color.DARK_GRAY);
            moduleRendererDivider.HasInitialize.setForeground(java.awt.Color.DARK_GRAY);
        }
        //Finalization
        if (currentModule.getParameterStringResolve("FinalizationMode", "signal-error").
                equalsIgnoreCase("custom")) {
            // The F flag shows only when FinalizationMode resolves to "custom",
            // case-insensitively. The default is "signal-error".
            moduleRenderer.HasFinalize.setForeground(java.awt.Color.DARK_GRAY);
            moduleRendererDivider.HasFinalize.setForeground(java.awt.Color.DARK_GRAY);
        } else {
            moduleRenderer.HasFinalize.setForeground(moduleBGColor);
            moduleRendererDivider.HasFinalize.setForeground(moduleBGColor);
        }
        //Grouper/Splitter
        if (currentModule.getParameterBooleanResolve("RunGrouper", false)) {
            moduleRenderer.HasGrouper.setForeground(java.awt.Color.DARK_GRAY);
            moduleRendererDivider.HasGrouper.setForeground(java.awt.Color.DARK_GRAY);
            // A GroupingColorOrder of "only" shows a lowercase "g". The text is set even when the
            // flag is hidden, because the panel is reused across rows.
            if (currentModule.getParameterStringResolve("GroupingColorOrder", "alphabetic").equalsIgnoreCase("only")) {
                moduleRenderer.HasGrouper.setText("g");
                moduleRendererDivider.HasGrouper.setText("g");
            } else {
                moduleRenderer.HasGrouper.setText("G");
                moduleRendererDivider.HasGrouper.setText("G");
            }
        } else {
            moduleRenderer.HasGrouper.setForeground(moduleBGColor);
            moduleRendererDivider.HasGrouper.setForeground(moduleBGColor);
            if (currentModule.getParameterStringResolve("GroupingColorOrder", "alphabetic").equalsIgnoreCase("only")) {
                moduleRenderer.HasGrouper.setText("g");
                moduleRendererDivider.HasGrouper.setText("g");
            } else {
                moduleRenderer.HasGrouper.setText("G");
                moduleRendererDivider.HasGrouper.setText("G");
            }
        }

        if (currentModule.getParameterBooleanResolve("RunSplitter", false)) {
            moduleRenderer.HasSplitter.setForeground(java.awt.Color.DARK_GRAY);
            moduleRendererDivider.HasSplitter.setForeground(java.awt.Color.DARK_GRAY);
        } else {
            moduleRenderer.HasSplitter.setForeground(moduleBGColor);
            moduleRendererDivider.HasSplitter.setForeground(moduleBGColor);
        }

        // validate the active cell renderer component
        moduleRendererCurrent.validate();
        // flag1 is the cell-has-focus state.
        if (flag1) {
            moduleRendererCurrent.requestFocus();
        }

        return moduleRendererCurrent;
    }

}
