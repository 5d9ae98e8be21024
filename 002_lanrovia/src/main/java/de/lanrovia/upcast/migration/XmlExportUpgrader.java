package de.lanrovia.upcast.migration;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;

/**
 * Upgrader from preferences format version 1 to version 2
 * <p>
 * since version 2:
 * <li> the first "xmlraw" in a key is renamed to "xmlexport"
 */

public class XmlExportUpgrader implements PreferenceStore {

    /**
     * Source is version 1. convert itself checks only the target, through delivers.
     */
    public boolean accepts(String formatType, int version) {
        return formatType.equals("upcast-pipeline")
            && (version == 1);
    }

    public boolean delivers(String formatType, int version) {
        return formatType.equals("upcast-pipeline")
            && (version == 2);
    }

    @SuppressWarnings("unchecked")
    public Preferences convert(Preferences pref, String formatType, int newVersion) {
        if (!delivers(formatType, newVersion))
            return null;

        Preferences newpref = new Preferences("upcast-pipeline", 2);

        for (Object key : pref.findPreferences(null)) {
            String keyStr = key.toString();

            // Only the first "xmlraw" is replaced. replaceFirst takes a regex, and this pattern
            // has no special characters, so it matches as plain text.
            if (keyStr.indexOf("xmlraw") >= 0) {
                keyStr = keyStr.replaceFirst("xmlraw", "xmlexport");
            }

            // The value is read under the original key, since keyStr may already hold the renamed
            // one.
            newpref.setPreference(keyStr, pref.getPreference(key.toString(), null));
        }

        newpref.setFormatType(formatType);
        newpref.setFormatVersion(newVersion);

        return newpref;
    }
}
