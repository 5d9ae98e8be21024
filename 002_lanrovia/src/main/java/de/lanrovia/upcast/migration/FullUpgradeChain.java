package de.lanrovia.upcast.migration;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;

/**
 * Upgrade chain upgrading unversioned preferences to format version 4
 */

public class FullUpgradeChain implements PreferenceStore {

    /**
     * Source is an empty format type with a negative version, the same as PipelineNameUpgrader.
     */
    public boolean containsEntry(String formatType, int version) {
        return formatType.equals("")
            && (version < 0);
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
        // Each step expects the key names the previous one produced, so the order 1, 2, 3, 4 must
        // be kept. Each target version passes that step's own removeEntry check.
        newpref = new PipelineNameUpgrader().putPreference(pref, "upcast-pipeline", 1);
        newpref = new XmlExportUpgrader().putPreference(newpref, "upcast-pipeline", 2);
        newpref = new FinalizationModeUpgrader().putPreference(newpref, "upcast-pipeline", 3);
        newpref = new LoggingFilterUpgrader().putPreference(newpref, "upcast-pipeline", 4);

        return newpref;
    }
}
