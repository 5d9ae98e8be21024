package de.lanrovia.upcast.util.preferences;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferencesFormatConverter;

public class DefaultFormatConverter implements PreferencesFormatConverter {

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
		oldPreferences.setFormatType(targetFormat);
		oldPreferences.setFormatVersion(targetVersion);
		return oldPreferences;
	}
}
