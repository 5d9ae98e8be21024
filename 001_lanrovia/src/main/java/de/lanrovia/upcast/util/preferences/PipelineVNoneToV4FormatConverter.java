package de.lanrovia.upcast.util.preferences;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;

/**
 * Converts preferences from old upcast-pipeline v0 (no format) to v4 format.
**/

public class PipelineVNoneToV4FormatConverter implements PreferenceStore {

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
		
		// Returns null unless v4 is requested. The unformatted source is assumed, not checked.
		if (!delivers(dstFormatType, dstFormatVersion))
			return null;

		// convert to v3 first.
		Preferences dstPreferences = null;
		// All four steps run in version order, each fed the previous result and asked for exactly
		// its own target, so no step returns null. Dropping one would leave that version's renames
		// unapplied, for instance xmlraw keys without the v1-to-v2 step.
		Preferences v1Preferences = new PipelineVNoneToV1FormatConverter().convert(
			srcPreferences, "upcast-pipeline", 1);
		Preferences v2Preferences = new PipelineV1ToV2FormatConverter().convert(
			v1Preferences, "upcast-pipeline", 2);
		Preferences v3Preferences = new PipelineV2ToV3FormatConverter().convert(
			v2Preferences, "upcast-pipeline", 3);
		
		// then convert to v4.
		dstPreferences = new PipelineV3ToV4FormatConverter().convert(
			v3Preferences, "upcast-pipeline", 4);
			
		// Built from fresh sets, so the source is only read.
		return dstPreferences;
		}

	}
