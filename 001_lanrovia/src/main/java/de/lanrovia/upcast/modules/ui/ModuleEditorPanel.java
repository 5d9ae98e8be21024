package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.modules.ModuleBase;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The editor of one module in the pipeline window. It holds the module's own editor and is built
 * once and cached on the module.
 */
public class ModuleEditorPanel
        extends JPanel {

    public ModuleEditorPanel(JFrame owner, ModuleBase module) {
        super(new GridLayout(1, 1));
    }

    /** Puts the module's own editor into this panel and returns the panel. */
    public ModuleEditorPanel attachCustomEditor(JComponent editor) {
        add(editor);
        return this;
    }
}
