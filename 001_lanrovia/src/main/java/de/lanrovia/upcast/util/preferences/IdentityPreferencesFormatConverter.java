package de.lanrovia.upcast.util.preferences;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;

/**
 * Simple converter which accepts and delivers any format and just
 * relabels the given preferences with the requested format type and version.
**/

public class IdentityPreferencesFormatConverter implements 
	PreferenceStore {
	
	/**
	 * Preferences format converter constructor.
	**/

	public IdentityPreferencesFormatConverter() {
		}
		
	/**
	 * Finds out if the implemented converter accepts a certain preferences
	 * format as source format.
	 * @param formatType format type of the preferences.
	 * @param formatVersion format version of the preferences.
	 * @return true if accepted format is found, otherwise false.
	**/

	public boolean accepts(String formatType, int formatVersion) {
		// Always true, so this converter matches every source format, including an unformatted one
		// with an empty type.
		return true;
		}

	/**
	 * Finds out if the implemented converter can deliver a certain
	 * output preferences format.
	 * @param formatType format type of the desired preferences format.
	 * @param formatVersion format version of the desired preferences format.
	 * @return true if a matching supported format is found, otherwise false.
	**/

	public boolean delivers(String formatType, int formatVersion) {
		// Always true as well, so any requested type and version is reported as deliverable.
		return true;
		}

	/**
	 * Converts a certain preferences set from any preferences format into
	 * another format. This method enables automatic format updates while importing.
	 * @param srcPreferences preferences set to convert.
	 * @param dstFormatType preferences type to convert to.
	 * @param dstFormatVersion preferences version to convert to.
	 * @return the converted preferences set.
	**/

	public Preferences convert(Preferences srcPreferences, 
		String dstFormatType, int dstFormatVersion) {
		
		// The passed-in set is relabelled in place and returned as the same object. Keys and
		// values stay untouched, so the caller's original now carries the new header.
		srcPreferences.setFormatType(dstFormatType);
		srcPreferences.setFormatVersion(dstFormatVersion);
		return srcPreferences;
		}
		
	}
