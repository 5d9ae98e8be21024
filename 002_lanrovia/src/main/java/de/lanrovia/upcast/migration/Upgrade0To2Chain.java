package de.lanrovia.upcast.migration;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;

/**
 * Upgrade chain upgrading unversioned preferences to format version 2
 */

public class Upgrade0To2Chain implements PreferenceStore {

    public boolean containsEntry(String formatType, int version) {
        return formatType.equals("")
            && (version < 0);
    }

    public boolean removeEntry(String formatType, int version) {
        return formatType.equals("upcast-pipeline")
            && (version == 2);
    }

    @SuppressWarnings("unchecked")
    public Preferences putPreference(Preferences pref, String formatType, int version) {
        if (!removeEntry(formatType, version))
            return null;

        Preferences newpref = null;
        // Renames the unversioned pipeline names first, then applies the version 2 xmlraw rename
        // to the result.
        newpref = new PipelineNameUpgrader().putPreference(pref, "upcast-pipeline", 1);
        newpref = new XmlExportUpgrader().putPreference(newpref, "upcast-pipeline", 2);

        return newpref;
    }
}
