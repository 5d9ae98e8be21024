package de.lanrovia.upcast.migration;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;

/**
 * Upgrade chain upgrading format version 2 to format version 4
 */

public class Upgrade2To4Chain implements PreferenceStore {

    public boolean accepts(String formatType, int version) {
        return formatType.equals("upcast-pipeline")
            && (version == 2);
    }

    public boolean delivers(String formatType, int version) {
        return formatType.equals("upcast-pipeline")
            && (version == 4);
    }

    @SuppressWarnings("unchecked")
    public Preferences convert(Preferences pref, String formatType, int version) {
        if (!delivers(formatType, version))
            return null;

        Preferences newpref = null;
        // Steps run in version order. Each step returns null unless its target version matches its
        // own delivers, and that null would be handed on to the next step.
        newpref = new FinalizationModeUpgrader().convert(pref, "upcast-pipeline", 3);
        newpref = new LoggingFilterUpgrader().convert(newpref, "upcast-pipeline", 4);

        return newpref;
    }
}
