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
    public boolean accepts(String formatType, int version) {
        return formatType.equals("")
            && (version < 0);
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
        // Each step expects the key names the previous one produced, so the order 1, 2, 3, 4 must
        // be kept. Each target version passes that step's own delivers check.
        newpref = new PipelineNameUpgrader().convert(pref, "upcast-pipeline", 1);
        newpref = new XmlExportUpgrader().convert(newpref, "upcast-pipeline", 2);
        newpref = new FinalizationModeUpgrader().convert(newpref, "upcast-pipeline", 3);
        newpref = new LoggingFilterUpgrader().convert(newpref, "upcast-pipeline", 4);

        return newpref;
    }
}
