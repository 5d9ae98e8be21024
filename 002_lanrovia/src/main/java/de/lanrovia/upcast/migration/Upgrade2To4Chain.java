package de.lanrovia.upcast.migration;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;

/**
 * Upgrade chain upgrading format version 2 to format version 4
 */

public class Upgrade2To4Chain implements PreferenceStore {

    public boolean containsEntry(String formatType, int version) {
        return formatType.equals("upcast-pipeline")
            && (version == 2);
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
        // Steps run in version order. Each step returns null unless its target version matches its
        // own removeEntry, and that null would be handed on to the next step.
        newpref = new FinalizationModeUpgrader().putPreference(pref, "upcast-pipeline", 3);
        newpref = new LoggingFilterUpgrader().putPreference(newpref, "upcast-pipeline", 4);

        return newpref;
    }
}
