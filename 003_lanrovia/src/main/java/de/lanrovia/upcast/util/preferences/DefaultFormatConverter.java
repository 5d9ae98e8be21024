/*
 * Accepts every target format and version, and converts by setting the target format type and
 * version on the given Preferences object, returning that same object.
 */
package de.lanrovia.upcast.util.preferences;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;

public class DefaultFormatConverter implements PreferenceStore {

	@Override
	public boolean isConvertible(String targetFormat, int targetVersion){
		return true;
	}

	@Override
	public boolean isCompatible(String targetFormat, int targetVersion){
		return true;
	}

	@Override
	public Preferences convert(Preferences oldPreferences, String targetFormat, int targetVersion){
		// The input object is changed in place, so every holder of it sees the new format type and
		// version.
		oldPreferences.setFormatType(targetFormat);
		oldPreferences.setFormatVersion(targetVersion);
		return oldPreferences;
	}
}
