package de.lanrovia.upcast.util.preferences;

import de.lanrovia.msg.Msg;
import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;
import de.lanrovia.util.Utility;
import de.lanrovia.util.log.LogEvent;

/**
 * Converts preferences from upcast-pipeline v3 to v4 format.
**/

public class PipelineV3ToV4FormatConverter implements PreferenceStore {

	/**
	 * Finds out if the implemented converter accepts a certain preferences
	 * format as source format.
	 * @param formatType format type of the preferences.
	 * @param formatVersion format version of the preferences.
	 * @return true if accepted format is found, otherwise false.
	**/

	public boolean accepts(String formatType, int formatVersion) {
		return formatType.equals("upcast-pipeline") && formatVersion == 3;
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
		
		if (!delivers(dstFormatType, dstFormatVersion))
			return null;

		// create destination preferences
		Preferences dstPreferences = new Preferences("upcast-pipeline", 3);

		// copy all preferences
		for (Object key : srcPreferences.findPreferences(null)) {
			String name = key.toString();
			// Keys are split at the last '§'. For "a§b§LoggingLevel", lname is "LoggingLevel" and
			// mname is "a§b§". Without a '§', lname is the whole key and mname is empty.
			String lname = name.substring(name.lastIndexOf('§') + 1);
			String mname = name.substring(0, name.length() - lname.length());
			Object preference = srcPreferences.getPreference(name, null);
			Object preference2 = null;
			// The level key is replaced by a combined LogFilterSpec under the same prefix. Include
			// and exclude lists are read straight from the source, so the result does not depend
			// on the order in which keys are visited.
			// Without a level key, the id lists make the spec themselves with the level "inherit".
			if (lname.equals("LoggingLevel") || ((lname.equals("LoggingIncludeIDs") || lname.equals("LoggingExcludeIDs"))
					&& srcPreferences.getPreference(mname + "LoggingLevel", null) == null)) {
				preference2 = makeFilterSpec(
					srcPreferences.getPreferenceAsString(mname + "LoggingLevel", LogEvent.getLevelName(LogEvent.INHERIT)),
					srcPreferences.getPreferenceAsString(mname + "LoggingIncludeIDs", ""),
					srcPreferences.getPreferenceAsString(mname + "LoggingExcludeIDs", ""));
				dstPreferences.setPreference(mname + "LogFilterSpec", preference2);
				}
			else if (lname.equals("LoggingIncludeIDs") || lname.equals("LoggingExcludeIDs")) {
				// just drop these
				}
			else
				dstPreferences.setPreference(name, preference);
			}
		
		// set header and return
		dstPreferences.setFormatType(dstFormatType);
		dstPreferences.setFormatVersion(dstFormatVersion);
		return dstPreferences;
		}

	//========================================================================

	private String makeFilterSpec(String isLevel, String includeIDs, String excludeIDs) {
		// Builds a space-separated filter such as "info +12 +34 -56" from the level "info", include
		// entries resolving to 12 and 34 and an exclude resolving to 56. Empty lists give the level.
		StringBuffer itemFilterSpec = new StringBuffer();

		// prepare logging level
		String level = "inherit";
		// The level "inherit" is written as "inherit", and the id lists follow it as for any level.
		if (LogEvent.getLevelId(isLevel) != LogEvent.INHERIT)
			level = isLevel;
		// the level comes first, so the combined spec keeps it
		itemFilterSpec.append(level + " ");
		
		// prepare include ids
		int iKeyId;
		String[] includes = Utility.resolveArgumentString(includeIDs, null);
		for (int il=0; il<includes.length; il++) {
			// Entries that are neither known message names nor integers throw and are skipped, so
			// one bad entry does not drop the others.
			try {
				// an unknown message name may still be a numeric id
				iKeyId = Msg.getMessageId(includes[il]);
				if (iKeyId == Msg.kUnknownMessage)
					iKeyId = Integer.parseInt(includes[il]);
				itemFilterSpec.append("+" + iKeyId + " ");
				}
			catch(Exception e) {
				// error parsing keyID, skip this message
				}
			}

		// prepare exclude ids
		String[] excludes = Utility.resolveArgumentString(excludeIDs, null);
		for (int il=0; il<excludes.length; il++) {
			try {
				iKeyId = Msg.getMessageId(excludes[il]);
				if (iKeyId == Msg.kUnknownMessage)
					iKeyId = Integer.parseInt(excludes[il]);
				itemFilterSpec.append("-" + iKeyId + " ");
				}
			catch(Exception e) {
				// error parsing keyID, skip this message
				}
			}

		// Removes the trailing space left after the last id.
		return itemFilterSpec.toString().trim();
		}

	}
