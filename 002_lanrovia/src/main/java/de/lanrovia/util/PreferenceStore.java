package de.lanrovia.util;

/**
 * Entries are addressed by a group name together with an integer key.
 */
public interface PreferenceStore
{
	boolean containsEntry( String group, int key );
	
	boolean removeEntry( String group, int key );
	
	Preferences putPreference( Preferences prefs, String group, int key);
}
