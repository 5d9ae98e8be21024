/*
 * Upgrades unversioned preferences (empty format type, negative version) to upcast-pipeline
 * version 2. It runs the name upgrader to version 1 and then the xmlraw-to-xmlexport upgrader to
 * version 2.
 */
package de.lanrovia.upcast.migration;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;

/**
 * Upgrade chain upgrading unversioned preferences to format version 2
 */

public class Upgrade0To2Chain implements PreferenceStore {

    public boolean accepts(String formatType, int version) {
        return formatType.equals("")
            && (version < 0);
    }

    public boolean delivers(String formatType, int version) {
        return formatType.equals("upcast-pipeline")
            && (version == 2);
    }

    @SuppressWarnings("unchecked")
    public Preferences convert(Preferences pref, String formatType, int version) {
        if (!delivers(formatType, version))
            return null;

        Preferences newpref = null;
        // Each step's output is the next step's input, so the steps must run in version order.
        newpref = new PipelineNameUpgrader().convert(pref, "upcast-pipeline", 1);
        newpref = new XmlExportUpgrader().convert(newpref, "upcast-pipeline", 2);

        return newpref;
    }
}
