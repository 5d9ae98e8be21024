package de.lanrovia.upcast.modules.editor;

import javax.swing.JPanel;

/**
 * The editor panel of a module, as the module caches it once it is built.
 */
public class ModuleEditor extends JPanel
{
}
