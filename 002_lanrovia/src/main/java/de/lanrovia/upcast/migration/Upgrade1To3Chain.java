package de.lanrovia.upcast.migration;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;

/**
 * Upgrade chain upgrading format version 1 to format version 3
 */

public class Upgrade1To3Chain implements PreferenceStore {

    public boolean containsEntry(String formatType, int version) {
        return formatType.equals("upcast-pipeline")
            && (version == 1);
    }

    public boolean removeEntry(String formatType, int version) {
        return formatType.equals("upcast-pipeline")
            && (version == 3);
    }

    @SuppressWarnings("unchecked")
    public Preferences putPreference(Preferences pref, String formatType, int version) {
        if (!removeEntry(formatType, version))
            return null;

        Preferences newpref = null;
        // XmlExportUpgrader runs first because FinalizationModeUpgrader works on the version 2 key
        // names it produces. Both targets match their own checks.
        newpref = new XmlExportUpgrader().putPreference(pref, "upcast-pipeline", 2);
        newpref = new FinalizationModeUpgrader().putPreference(newpref, "upcast-pipeline", 3);

        return newpref;
    }
}
