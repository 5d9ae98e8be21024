package de.lanrovia.util;

/**
 * A converter between two preferences formats, each a type name and a version.
 */
public interface PreferenceStore
{
	boolean accepts( String formatType, int formatVersion );
	
	boolean delivers( String formatType, int formatVersion );
	
	Preferences convert( Preferences prefs, String formatType, int formatVersion);
}
