/*
 * Base class for syntax-highlighting text areas whose editing options are read from a Preferences
 * store, under keys built from UpcastApplication.kAppPrefPathPrefix. The constructor stores the
 * preferences and then immediately calls applyPreferences, which subclasses may call again or
 * extend. A null store is accepted; only the fixed line-wrap setting is applied then.
 */
package de.lanrovia.util.gui.editor;

import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.util.Preferences;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

public abstract class ConfigurableTextArea extends RSyntaxTextArea
{
	private Preferences preferences;

	/*******************************************************************************************
	 * ConfigurableTextArea
	 * 
	 * @param preferences
	 ******************************************************************************************/
	public ConfigurableTextArea(Preferences preferences)
	{
		super();

		this.preferences = preferences;
		// This runs inside the constructor, before the subclass constructor body and its field
		// initializers. An override therefore must not rely on subclass fields.
		this.applyPreferences();
	}

	/*******************************************************************************************
	 * applyPreferences aktualisiert die Einstellungen der TextArea
	 ******************************************************************************************/
	protected void applyPreferences()
	{
		// ------------------------------------------------------------------
		// apply preferences (only when preferences are available)
		// ------------------------------------------------------------------
		if (preferences != null)
		{
			// One key drives both bracket animation and bracket matching. Likewise, one
			// auto-balance key below drives both curly-brace closing and markup-tag closing.
			this.setAnimateBracketMatching(preferences.getPreferenceAsBoolean(
					UpcastApplication.kAppPrefPathPrefix + "EditorShowMatchingBrackets", true));
			this.setBracketMatchingEnabled(preferences.getPreferenceAsBoolean(
					UpcastApplication.kAppPrefPathPrefix + "EditorShowMatchingBrackets", true));
			this.setAutoIndentEnabled(preferences.getPreferenceAsBoolean(UpcastApplication.kAppPrefPathPrefix + "EditorAutoIndent", true));
			// Clearing whitespace-only lines and showing whitespace are always on, whatever the
			// preferences say.
			this.setClearWhitespaceLinesEnabled(true);
			this.setCloseCurlyBraces(preferences.getPreferenceAsBoolean(UpcastApplication.kAppPrefPathPrefix + "EditorAutoBalance", true));
			this.setCloseMarkupTags(preferences.getPreferenceAsBoolean(UpcastApplication.kAppPrefPathPrefix + "EditorAutoBalance", true));
			this.setHyperlinksEnabled(preferences.getPreferenceAsBoolean(UpcastApplication.kAppPrefPathPrefix + "EditorEnableHyperlinks", false));
			this.setMarkOccurrences(preferences.getPreferenceAsBoolean(UpcastApplication.kAppPrefPathPrefix + "EditorMarkOccurrences", false));
			this.setWhitespaceVisible(true);
			this.setTabsEmulated(preferences.getPreferenceAsBoolean(UpcastApplication.kAppPrefPathPrefix + "EditorTabAsSpaces", true));
			// The second argument of each lookup is the default handed to the store, for example a
			// tab width of 4.
			this.setTabSize(preferences.getPreferenceAsInt(UpcastApplication.kAppPrefPathPrefix + "EditorTabWidth", 4));
		}
		// This is outside the null check, so line wrapping is off even when no preferences were
		// given.
		this.setLineWrap(false);
	}
}
