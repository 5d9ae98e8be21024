package de.lanrovia.upcast.util.preferences;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;

/**
 * Converts preferences from old upcast-pipeline v0 (no format) to v1 format.
**/

public class PipelineVNoneToV1FormatConverter implements PreferenceStore {

	/**
	 * Finds out if the implemented converter accepts a certain preferences
	 * format as source format.
	 * @param formatType format type of the preferences.
	 * @param formatVersion format version of the preferences.
	 * @return true if accepted format is found, otherwise false.
	**/

	public boolean accepts(String formatType, int formatVersion) {
		// Only an unformatted source matches: an empty type and a negative version.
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
		return formatType.equals("upcast-pipeline") && formatVersion == 1;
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
		
		// Returns null unless upcast-pipeline v1 is requested.
		if (!delivers(dstFormatType, dstFormatVersion))
			return null;

		// create destination preferences
		Preferences dstPreferences = 
			new Preferences("upcast-pipeline", 1);

		// copy all preferences
		for (Object key : srcPreferences.findPreferences(null)) {
			String name = key.toString();
			String rename = name;
			// Only the first matching rule applies. "globalvars" must be tested before "global",
			// otherwise "globalvarsX" would become "pipelinevarsvarsX". Matches are substrings and
			// replace the first occurrence, except "rtf", which is renamed only as the whole key.
			if (name.indexOf("condworkflow") >= 0)
				rename = name.replaceFirst("condworkflow", "extpipeline");
			else if (name.indexOf("globalvars") >= 0)
				rename = name.replaceFirst("globalvars", "pipelinevars");
			else if (name.indexOf("global") >= 0)
				rename = name.replaceFirst("global", "pipelinevars");
			else if (name.indexOf("converter") >= 0)
				rename = name.replaceFirst("converter", "pipeline");
			else if (name.equals("rtf"))
				rename = "rtfimport";
			dstPreferences.setPreference(rename,
				srcPreferences.getPreference(name, null));
			}
		
		// set header and return
		dstPreferences.setFormatType(dstFormatType);
		// Replaces the construction header with the requested v1 one.
		dstPreferences.setFormatVersion(dstFormatVersion);
		return dstPreferences;
		}

	}
