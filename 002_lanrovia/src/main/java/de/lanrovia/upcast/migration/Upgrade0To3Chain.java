/*
 * Upgrades unversioned preferences to upcast-pipeline version 3 by chaining three single-step
 * upgraders: the pipeline-name, xmlexport and finalization-mode renames, each fed the previous
 * step's result. convert checks only the requested target; accepts states the source type and
 * version, but convert does not test them.
 */
package de.lanrovia.upcast.migration;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;

/**
 * Upgrade chain upgrading unversioned preferences to format version 3
 */

public class Upgrade0To3Chain implements PreferenceStore {

    public boolean accepts(String formatType, int version) {
        return formatType.equals("")
            && (version < 0);
    }

    public boolean delivers(String formatType, int version) {
        return formatType.equals("upcast-pipeline")
            && (version == 3);
    }

    @SuppressWarnings("unchecked")
    public Preferences convert(Preferences pref, String formatType, int version) {
        if (!delivers(formatType, version))
            return null;

        Preferences newpref = null;
        // Each fixed target matches that step's own delivers check, so no step returns null here.
        newpref = new PipelineNameUpgrader().convert(pref, "upcast-pipeline", 1);
        newpref = new XmlExportUpgrader().convert(newpref, "upcast-pipeline", 2);
        newpref = new FinalizationModeUpgrader().convert(newpref, "upcast-pipeline", 3);

        return newpref;
    }
}
