package de.lanrovia.util;

/**
 * A converter between two preferences formats, under the name the pipeline-format converters
 * use. It is a {@link PreferenceStore}, so a chain of them can be handed to
 * {@link Preferences#convertPreferencesFormat}.
 */
public interface PreferencesFormatConverter extends PreferenceStore {
}
