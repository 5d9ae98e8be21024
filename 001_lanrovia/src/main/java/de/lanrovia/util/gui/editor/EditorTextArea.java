package de.lanrovia.util.gui.editor;

import de.lanrovia.upcast.core.AppFacelessLayer;
import de.lanrovia.util.Preferences;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/**
 * Superklasse fuer Editor-Textbereiche, fuellt sich selber mit den Einstellungen
 * aus den allgemeinen Editor-Preferences.
 *
 */
public abstract class EditorTextArea extends RSyntaxTextArea
{
	/**
	 * UID.
	 */
	private static final long serialVersionUID = 1298039096321780037L;

	/**
	 * reference auf die configuration
	 */
	private Preferences prefs = null;

	/**
	 * Der Konstruktor.
	 * @param prefs reference auf die Preferences des editors
	 */
	public EditorTextArea(Preferences prefs)
	{
		super();
		
		this.prefs = prefs;

		// This runs inside the constructor, so a subclass override executes before the subclass's
		// own field initializers.
		setupFromPrefs();
	}

	/**
	 * füllt die Basis-Einstellungen des Editors mit Parametern aus den Preferences
	 */
	protected void setupFromPrefs()
	{
		// With null prefs the library defaults stay in place, except line wrap, which is always
		// turned off.
		if (prefs != null)
		{
			// flags
			setAnimateBracketMatching(prefs.getPreferenceAsBoolean(AppFacelessLayer.kAppPrefPathPrefix + "EditorShowMatchingBrackets", true));
			// Animation and bracket matching read the same key, as do curly braces and markup tags
			// with EditorAutoBalance. Splitting them needs new keys.
			setBracketMatchingEnabled(prefs.getPreferenceAsBoolean(AppFacelessLayer.kAppPrefPathPrefix + "EditorShowMatchingBrackets", true));
			setAutoIndentEnabled(prefs.getPreferenceAsBoolean(AppFacelessLayer.kAppPrefPathPrefix + "EditorAutoIndent", true)); 
			// This setting is not controlled by preferences and is always on.
			setClearWhitespaceLinesEnabled(true);
			setCloseCurlyBraces(prefs.getPreferenceAsBoolean(AppFacelessLayer.kAppPrefPathPrefix + "EditorAutoBalance",true)); 
			setCloseMarkupTags(prefs.getPreferenceAsBoolean(AppFacelessLayer.kAppPrefPathPrefix + "EditorAutoBalance",true)); 
			setHyperlinksEnabled(prefs.getPreferenceAsBoolean(AppFacelessLayer.kAppPrefPathPrefix + "EditorEnableHyperlinks", false)); 
			setMarkOccurrences(prefs.getPreferenceAsBoolean(AppFacelessLayer.kAppPrefPathPrefix + "EditorMarkOccurrences", false)); 
			setWhitespaceVisible(prefs.getPreferenceAsBoolean(AppFacelessLayer.kAppPrefPathPrefix + "EditorShowInvisibles", false)); 
			setTabsEmulated(prefs.getPreferenceAsBoolean(AppFacelessLayer.kAppPrefPathPrefix + "EditorTabAsSpaces", true)); 
			
			// numerics
			setTabSize(prefs.getPreferenceAsInt(AppFacelessLayer.kAppPrefPathPrefix + "EditorTabWidth", 4)); 
		}
		
		setLineWrap(false);
	}

}
