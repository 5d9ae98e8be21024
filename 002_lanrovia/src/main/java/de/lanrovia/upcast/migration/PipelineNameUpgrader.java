package de.lanrovia.upcast.migration;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;

/**
 * Upgrader from unversioned preferences to format version 1
 * <p>
 * since version 1:
 * <li> "condworkflow" is renamed to "extpipeline"
 * <li> "globalvars" and "global" are renamed to "pipelinevars"
 * <li> "converter" is renamed to "pipeline"
 * <li> the key "rtf" is renamed to "rtfimport"
 */

public class PipelineNameUpgrader implements PreferenceStore {

    /**
     * Source is an empty format type with a negative version.
     */
    public boolean accepts(String formatType, int version) {
        return formatType.equals("")
            && (version < 0);
    }

    public boolean delivers(String formatType, int version) {
        return formatType.equals("upcast-pipeline")
            && (version == 1);
    }

    @SuppressWarnings("unchecked")
    public Preferences convert(Preferences pref, String formatType, int newVersion) {
        if (!delivers(formatType, newVersion))
            return null;

        Preferences newpref = new Preferences("upcast-pipeline", 1);

        // At most one rename is applied per key, and the first match in the chain below wins.
        for (Object key : pref.findPreferences(null)) {
            String keyStr = key.toString();

            if (keyStr.indexOf("condworkflow") >= 0) {
                keyStr = keyStr.replaceFirst("condworkflow", "extpipeline");
            } else if (keyStr.indexOf("globalvars") >= 0) {
                keyStr = keyStr.replaceFirst("globalvars", "pipelinevars");
            } else if (keyStr.indexOf("global") >= 0) {
                keyStr = keyStr.replaceFirst("global", "pipelinevars");
            } else if (keyStr.indexOf("converter") >= 0) {
                keyStr = keyStr.replaceFirst("converter", "pipeline");
            } else if (keyStr.equals("rtf")) {
                keyStr = "rtfimport";
            }

            // The value is read under the original key, because keyStr may hold the renamed one.
            newpref.setPreference(keyStr, pref.getPreference(key.toString(), null));
        }

        newpref.setFormatType(formatType);
        newpref.setFormatVersion(newVersion);

        return newpref;
    }
}
