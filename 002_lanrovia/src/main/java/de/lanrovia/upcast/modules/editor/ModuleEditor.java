package de.lanrovia.upcast.modules.editor;

import de.lanrovia.upcast.modules.Module;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The editor panel of a module, as the module caches it once it is built: it holds the module's
 * own editor.
 */
public class ModuleEditor extends JPanel
{
	public ModuleEditor(JFrame owner, Module module)
	{
		super(new GridLayout(1, 1));
	}

	/** Puts the module's own editor into this panel and returns the panel. */
	public ModuleEditor attachCustomEditor(JComponent editor)
	{
		add(editor);
		return this;
	}

	/** Shows the module's parameters in the panel; the module's own editor reads its values itself. */
	public void readCurrentUIValues()
	{
	}

	/** Stores the values shown in the panel into the module's parameters; the module's own editor stores its values itself. */
	public void storeValues()
	{
	}
}
