package de.lanrovia.upcast.util.preferences;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;

/**
 * Converts preferences from upcast-pipeline v1 to v2 format.
**/

public class PipelineV1ToV2FormatConverter implements PreferenceStore {

	/**
	 * Finds out if the implemented converter accepts a certain preferences
	 * format as source format.
	 * @param formatType format type of the preferences.
	 * @param formatVersion format version of the preferences.
	 * @return true if accepted format is found, otherwise false.
	**/

	public boolean accepts(String formatType, int formatVersion) {
		return formatType.equals("upcast-pipeline") && formatVersion == 1;
		}

	/**
	 * Finds out if the implemented converter can deliver a certain
	 * output preferences format.
	 * @param formatType format type of the desired preferences format.
	 * @param formatVersion format version of the desired preferences format.
	 * @return true if a matching supported format is found, otherwise false.
	**/

	public boolean delivers(String formatType, int formatVersion) {
		return formatType.equals("upcast-pipeline") && formatVersion == 2;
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
		
		// Only the exact target upcast-pipeline v2 is produced, and any other request yields null.
		// The source format itself is not checked here.
		if (!delivers(dstFormatType, dstFormatVersion))
			return null;

		// create destination preferences
		Preferences dstPreferences = 
			new Preferences("upcast-pipeline", 2);

		// copy all preferences
		for (Object key : srcPreferences.findPreferences(null)) {
			String name = key.toString();
			String rename = name;
			// Matches anywhere in the key and replaces only the first occurrence, e.g.
			// "xmlrawFile" becomes "xmlexportFile". All other keys and every value are copied
			// unchanged into a new set, and the source is only read.
			if (name.indexOf("xmlraw") >= 0)
				rename = name.replaceFirst("xmlraw", "xmlexport");
			dstPreferences.setPreference(rename,
				srcPreferences.getPreference(name, null));
			}
		
		// set header and return
		dstPreferences.setFormatType(dstFormatType);
		// Overwrites the header given at construction. After the check above this is always
		// upcast-pipeline 2.
		dstPreferences.setFormatVersion(dstFormatVersion);
		return dstPreferences;
		}

	}
