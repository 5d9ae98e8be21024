package de.lanrovia.upcast.migration;

import de.lanrovia.msg.Msg;
import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;
import de.lanrovia.util.Utility;
import de.lanrovia.util.log.LogEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Upgrader from preferences format version 3 to version 4
 * <p>
 * up to version 3:
 * <pre>
 *    [modulename]§LoggingLevel:[level]
 *    [modulename]§LoggingIncludeIDs:[list of ids]
 *    [modulename]§LoggingExcludeIDs:[list of ids]
 * </pre>
 * <p>
 * since version 4:
 * <li> "LoggingLevel", "LoggingIncludeIDs" and "LoggingExcludeIDs" are merged into "LogFilterSpec"</li>
 * <li> included ids are written as "+id", excluded ids as "-id"</li>
 */

public class LoggingFilterUpgrader implements PreferenceStore {

    /**
     * Accepts only "upcast-pipeline" preferences at version 3 as the source format.
     */
    public boolean accepts(String formatType, int version) {
        return formatType.equals("upcast-pipeline")
            && (version == 3);
    }

    /**
     * Matches only the version 4 target. convert returns null for any other target.
     */
    public boolean delivers(String formatType, int version) {
        return formatType.equals("upcast-pipeline")
            && (version == 4);
    }

    @SuppressWarnings("unchecked")
    public Preferences convert(Preferences pref, String newFormatType, int newVersion) {
        if (!delivers(newFormatType, newVersion))
            return null;

        Preferences newpref = new Preferences("upcast-pipeline", 3);

        // Include and exclude lists are read together with the LoggingLevel of the same prefix, so
        // the result does not depend on the order in which keys are returned.
        for (Object key : pref.findPreferences(null)) {
            String keyStr = key.toString();
            String tgtKeyStr;
            // the part after the last '§' is the key name, the part before it the module prefix
            String modStr = keyStr.substring(keyStr.lastIndexOf(167) + 1);
            // Without a '§' lastIndexOf gives -1, so modStr is the whole key and prefixStr is
            // empty. For example, "conv§LoggingLevel" gives the prefix "conv§".
            String prefixStr = keyStr.substring(0, keyStr.length() - modStr.length());
            Object val = pref.getPreference(keyStr, null);

            // Without a level key, the id lists make the spec themselves with the level -2.
            if (modStr.equals("LoggingLevel") || ((modStr.equals("LoggingIncludeIDs") || modStr.equals("LoggingExcludeIDs"))
                && pref.getPreference(prefixStr + "LoggingLevel", null) == null)) {
                String inclStr = pref.getPreferenceAsString(prefixStr
                    + "LoggingIncludeIDs", "");
                String exclStr = pref.getPreferenceAsString(prefixStr
                    + "LoggingExcludeIDs", "");
                // A missing level defaults to the name of level -2.
                String levelStr = pref.getPreferenceAsString(prefixStr + "LoggingLevel", LogEvent
                    .getLevelName(-2));

                tgtKeyStr = prefixStr + "LogFilterSpec";
                val = buildFilterSpec(levelStr, inclStr, exclStr);

            } else if (!(modStr.equals("LoggingIncludeIDs") || modStr
                .equals("LoggingExcludeIDs"))) {
                tgtKeyStr = keyStr;
            } else {
                // These are not copied as separate keys because their ids are already merged into
                // LogFilterSpec.
                continue;
            }

            newpref.setPreference(tgtKeyStr, val);
        }

        newpref.setFormatType(newFormatType);
        newpref.setFormatVersion(newVersion);

        return newpref;
    }

    private String buildFilterSpec(String levelStr, String inclStr, String exclStr) {
        StringBuffer b = new StringBuffer();
        int level = LogEvent.getLevelId(levelStr);

        // the level comes first, so the merged spec keeps it; level -2 is written as "inherit"
        b.append(LogEvent.getLevelName(level) + " ");

        List incl = new ArrayList();
        String[] vars = Utility.resolveArgumentString(inclStr, null);
        int idFilter;
        for (int i = 0; i < vars.length; i++) {
            // An id that is neither a known message name nor an integer throws and is left out of
            // the spec.
            try {
                idFilter = Msg.getMessageId(vars[i]);

                // not a known message name, so take it as a numeric id
                if (idFilter == -190)
                    idFilter = Integer.parseInt(vars[i]);

                b.append("+" + idFilter + " ");
            } catch (Exception ex) {
            }
        }

        vars = Utility.resolveArgumentString(exclStr, null);
        for (int i = 0; i < vars.length; i++) {
            try {
                idFilter = Msg.getMessageId(vars[i]);

                if (idFilter == -190)
                    idFilter = Integer.parseInt(vars[i]);

                b.append("-" + idFilter + " ");
            } catch (Exception ex) {
            }
        }

        // Trim drops the trailing space. Level WARN with included 12 and 34 and excluded 56 gives
        // "WARN +12 +34 -56", and no ids give "WARN".
        return b.toString().trim();
    }
}
