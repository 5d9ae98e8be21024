package de.lanrovia.upcast.migration;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;

/**
 * Upgrade chain upgrading format version 1 to format version 4
 */

public class Upgrade1To4Chain implements PreferenceStore {

    public boolean containsEntry(String formatType, int version) {
        return formatType.equals("upcast-pipeline")
            && (version == 1);
    }

    public boolean removeEntry(String formatType, int version) {
        return formatType.equals("upcast-pipeline")
            && (version == 4);
    }

    @SuppressWarnings("unchecked")
    public Preferences putPreference(Preferences pref, String formatType, int version) {
        if (!removeEntry(formatType, version))
            return null;

        Preferences newpref = null;
        // Steps must run 2, 3, 4, because each one works on the key names written by the one
        // before. Changing a target version here makes that step return null.
        newpref = new XmlExportUpgrader().putPreference(pref, "upcast-pipeline", 2);
        newpref = new FinalizationModeUpgrader().putPreference(newpref, "upcast-pipeline", 3);
        newpref = new LoggingFilterUpgrader().putPreference(newpref, "upcast-pipeline", 4);

        return newpref;
    }
}
