/*
 * Upgrades upcast-pipeline version 1 preferences to version 3. It runs the xmlexport rename and
 * then the finalization-mode rename, passing each result on to the next step.
 */
package de.lanrovia.upcast.migration;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;

/**
 * Upgrade chain upgrading format version 1 to format version 3
 */

public class Upgrade1To3Chain implements PreferenceStore {

    public boolean accepts(String formatType, int version) {
        return formatType.equals("upcast-pipeline")
            && (version == 1);
    }

    public boolean delivers(String formatType, int version) {
        return formatType.equals("upcast-pipeline")
            && (version == 3);
    }

    @SuppressWarnings("unchecked")
    public Preferences convert(Preferences pref, String formatType, int version) {
        // Any target other than upcast-pipeline version 3 returns null before any step runs.
        if (!delivers(formatType, version))
            return null;

        Preferences newpref = null;
        // The input goes straight to the version 2 step, because the name upgrade to version 1 is
        // not part of this chain.
        newpref = new XmlExportUpgrader().convert(pref, "upcast-pipeline", 2);
        newpref = new FinalizationModeUpgrader().convert(newpref, "upcast-pipeline", 3);

        return newpref;
    }
}
