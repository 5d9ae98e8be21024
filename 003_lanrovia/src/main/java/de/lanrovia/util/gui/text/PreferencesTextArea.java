package de.lanrovia.util.gui.text;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.gui.editor.EditorTextArea;

/**
 * Plain editor text area that takes its editing settings (tabs, indenting, brackets) from the
 * editor preferences; see {@link EditorTextArea}.
 */
public class PreferencesTextArea extends EditorTextArea
{
	/**
	 * @param prefs the application preferences
	 */
	public PreferencesTextArea(Preferences prefs)
	{
		super(prefs);
	}
}
