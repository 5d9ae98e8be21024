package de.lanrovia.upcast.util.preferences;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;

/**
 * Converts preferences from old upcast-pipeline v0 (no format) to v2 format.
**/

public class PipelineVNoneToV2FormatConverter implements PreferenceStore {

	/**
	 * Finds out if the implemented converter accepts a certain preferences
	 * format as source format.
	 * @param formatType format type of the preferences.
	 * @param formatVersion format version of the preferences.
	 * @return true if accepted format is found, otherwise false.
	**/

	public boolean accepts(String formatType, int formatVersion) {
		return formatType.equals("") && formatVersion < 0;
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
		
		// Returns null unless v2 is requested. The unformatted source is assumed, not checked.
		if (!delivers(dstFormatType, dstFormatVersion))
			return null;

		// convert to v1 first.
		Preferences dstPreferences = null;
		// The v1 step's output feeds the v2 step. Each is asked for exactly the format it
		// delivers, so neither returns null and both rename sets are applied in version order.
		Preferences v1Preferences = new PipelineVNoneToV1FormatConverter().convert(
			srcPreferences, "upcast-pipeline", 1);
		
		// then convert to v2.
		dstPreferences = new PipelineV1ToV2FormatConverter().convert(
			v1Preferences, "upcast-pipeline", 2);
			
		// A new set is returned; the source keys and values are only read.
		return dstPreferences;
		}

	}
