package de.lanrovia.upcast.migration;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;

/**
 * Upgrade chain upgrading unversioned preferences to format version 3
 */

public class Upgrade0To3Chain implements PreferenceStore {

    public boolean containsEntry(String formatType, int version) {
        return formatType.equals("")
            && (version < 0);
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
        // Runs versions 1, 2 and 3 in order. PipelineNameUpgrader accepts the unversioned source,
        // and each later step builds on the previous key names.
        newpref = new PipelineNameUpgrader().putPreference(pref, "upcast-pipeline", 1);
        newpref = new XmlExportUpgrader().putPreference(newpref, "upcast-pipeline", 2);
        newpref = new FinalizationModeUpgrader().putPreference(newpref, "upcast-pipeline", 3);

        return newpref;
    }
}
