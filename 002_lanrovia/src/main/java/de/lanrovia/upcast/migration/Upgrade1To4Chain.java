/*
 * Upgrades upcast-pipeline version 1 preferences to version 4 in three steps run in version order.
 * First xmlraw is renamed to xmlexport, then the finalization keys are renamed, then the logging
 * keys are merged into LogFilterSpec. Each step builds a new Preferences object from the previous
 * result.
 */
package de.lanrovia.upcast.migration;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;

/**
 * Upgrade chain upgrading format version 1 to format version 4
 */

public class Upgrade1To4Chain implements PreferenceStore {

    public boolean accepts(String formatType, int version) {
        return formatType.equals("upcast-pipeline")
            && (version == 1);
    }

    public boolean delivers(String formatType, int version) {
        return formatType.equals("upcast-pipeline")
            && (version == 4);
    }

    @SuppressWarnings("unchecked")
    public Preferences convert(Preferences pref, String formatType, int version) {
        // A wrong target returns null before any step runs, so callers must check the result for
        // null.
        if (!delivers(formatType, version))
            return null;

        Preferences newpref = null;
        newpref = new XmlExportUpgrader().convert(pref, "upcast-pipeline", 2);
        newpref = new FinalizationModeUpgrader().convert(newpref, "upcast-pipeline", 3);
        newpref = new LoggingFilterUpgrader().convert(newpref, "upcast-pipeline", 4);

        return newpref;
    }
}
