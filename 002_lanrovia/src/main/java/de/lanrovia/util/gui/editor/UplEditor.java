/*
 * Text area for UPL source. After the preference-driven setup, it selects the "text/upl" style,
 * which SyntaxTokenMakerFactory registers, and it colours tokens with UplSyntaxScheme.DEFAULT.
 */
package de.lanrovia.util.gui.editor;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.gui.editor.syntax.scheme.UplSyntaxScheme;

public class UplEditor extends ConfigurableTextArea
{
	/*******************************************************************************************
	 * UplEditor
	 * 
	 * @param preferences
	 ******************************************************************************************/
	public UplEditor(Preferences preferences)
	{
		super(preferences);

		setSyntaxEditingStyle("text/upl");
		setSyntaxScheme(UplSyntaxScheme.DEFAULT);
	}
}
