package de.lanrovia.upcast.util.preferences;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;

/**
 * Converts preferences from upcast-pipeline v2 to v3 format.
**/

public class PipelineV2ToV3FormatConverter implements PreferenceStore {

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
		return formatType.equals("upcast-pipeline") && formatVersion == 3;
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
		
		// Returns null for any target other than upcast-pipeline v3.
		if (!delivers(dstFormatType, dstFormatVersion))
			return null;

		// create destination preferences
		Preferences dstPreferences = 
			new Preferences("upcast-pipeline", 2);

		// copy all preferences
		for (Object key : srcPreferences.findPreferences(null)) {
			String name = key.toString();
			String rename = name;
			Object value = srcPreferences.getPreference(name, null);
			// Only the first matching rule applies to a key, so the order of these checks decides
			// the rename. Only termination-mode values are mapped: "terminate-fatal" becomes
			// "signal-fatal", while an unlisted mode value is kept as is.
			if (name.indexOf("ModuleTerminationMode") >= 0) {
				rename = name.replaceFirst("ModuleTerminationMode", "FinalizationMode");
				if (value.toString().equals("terminate-custom"))
					value = "custom";
				else if (value.toString().equals("terminate-fatal"))
					value = "signal-fatal";
				else if (value.toString().equals("terminate-error"))
					value = "signal-error";
				else if (value.toString().equals("terminate-warning"))
					value = "signal-warning";
				}
			else if (name.indexOf("ModuleTerminationCustomcode") >= 0) {
				rename = name.replaceFirst("ModuleTerminationCustomcode", "FinalizationCode");
				}
			else if (name.indexOf("ModuleInitializationCustomcode") >= 0) {
				rename = name.replaceFirst("ModuleInitializationCustomcode", "InitializationCode");
				}
			else if (name.indexOf("PipelineErrorDialog") >= 0)
				rename = name.replaceFirst("PipelineErrorDialog", "FinalizationMode");
			else if (name.indexOf("WorkflowErrorDialog") >= 0)
				rename = name.replaceFirst("WorkflowErrorDialog", "FinalizationMode");
			else if (name.indexOf("CustomErrorDialogCode") >= 0)
				rename = name.replaceFirst("CustomErrorDialogCode", "FinalizationCode");
			dstPreferences.setPreference(rename, value);
			}
		
		// set header and return
		dstPreferences.setFormatType(dstFormatType);
		// Replaces the v2 label given at construction with the requested v3 header.
		dstPreferences.setFormatVersion(dstFormatVersion);
		return dstPreferences;
		}

	}
