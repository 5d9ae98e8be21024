package de.lanrovia.upcast.migration;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;

/**
 * Upgrader accepting any format; it keeps all entries and only sets
 * the new format type and version on the given preferences.
 */

public class IdentityUpgrader implements PreferenceStore {

    /**
     * Accepts any source and target format.
     */
    public boolean accepts(String formatType, int version) {
        return true;
    }

    public boolean delivers(String formatType, int version) {
        return true;
    }

    @SuppressWarnings("unchecked")
    public Preferences convert(Preferences pref, String newFormatType, int newVersion) {
        // Changes the given instance in place and returns it, so the caller's object also carries
        // the new type and version.
        Preferences newpref = pref;

        newpref.setFormatType(newFormatType);
        newpref.setFormatVersion(newVersion);

        return newpref;
    }
}
