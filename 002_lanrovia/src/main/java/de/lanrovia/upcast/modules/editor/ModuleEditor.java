package de.lanrovia.upcast.modules.editor;

import javax.swing.JPanel;

/**
 * The editor panel of a module, as the module caches it once it is built.
 */
public abstract class ModuleEditor extends JPanel
{
	/** Stores the values shown in the panel into the module's parameters. */
	public abstract void storeValues();
}
