package de.lanrovia.upcast.util.preferences;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;

/**
 * Converts preferences from upcast-pipeline v2 to v4 format.
**/

public class PipelineV2ToV4FormatConverter implements PreferenceStore {

	/**
	 * Finds out if the implemented converter accepts a certain preferences
	 * format as source format.
	 * @param formatType format type of the preferences.
	 * @param formatVersion format version of the preferences.
	 * @return true if accepted format is found, otherwise false.
	**/

	public boolean accepts(String formatType, int formatVersion) {
		return formatType.equals("upcast-pipeline") && formatVersion == 2;
		}

	/**
	 * Finds out if the implemented converter can deliver a certain
	 * output preferences format.
	 * @param formatType format type of the desired preferences format.
	 * @param formatVersion format version of the desired preferences format.
	 * @return true if a matching supported format is found, otherwise false.
	**/

	public boolean delivers(String formatType, int formatVersion) {
		return formatType.equals("upcast-pipeline") && formatVersion == 4;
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
		
		// Returns null unless v4 is requested. The v2 source format is assumed, not checked.
		if (!delivers(dstFormatType, dstFormatVersion))
			return null;

		// convert to v3 first.
		Preferences dstPreferences = null;
		// Passing exactly v3, then v4, satisfies both inner target checks, so neither step returns
		// null.
		Preferences v3Preferences = new PipelineV2ToV3FormatConverter().convert(
			srcPreferences, "upcast-pipeline", 3);

		// then convert to v4.
		dstPreferences = new PipelineV3ToV4FormatConverter().convert(
			v3Preferences, "upcast-pipeline", 4);
			
		// A new set built step by step. The source is only read.
		return dstPreferences;
		}

	}
