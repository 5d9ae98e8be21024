package de.lanrovia.util;

/**
 * A converter between two preferences formats, under the names the pipeline-format converters
 * use. It is a {@link PreferenceStore}, so a chain of them can be handed to
 * {@link Preferences#convertPreferencesFormat}.
 */
public interface PreferencesFormatConverter extends PreferenceStore {

	boolean accepts(String formatType, int formatVersion);

	boolean delivers(String formatType, int formatVersion);

	Preferences convert(Preferences srcPreferences, String dstFormatType, int dstFormatVersion);

	default boolean containsEntry(String formatType, int formatVersion) {
		return accepts(formatType, formatVersion);
	}

	default boolean removeEntry(String formatType, int formatVersion) {
		return delivers(formatType, formatVersion);
	}

	default Preferences putPreference(Preferences prefs, String formatType, int formatVersion) {
		return convert(prefs, formatType, formatVersion);
	}
}
