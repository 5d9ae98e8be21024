/*
 * Migrates upcast-pipeline preferences from format version 2 to version 3. It copies every entry
 * into a new Preferences object, renames keys that contain one of six old names, and rewrites the
 * values of termination-mode keys. convert does all the work. accepts and delivers state the
 * source and target so a caller such as an upgrade chain can pick this step, but convert itself
 * checks only the target.
 */
package de.lanrovia.upcast.migration;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;

/**
 * Upgrader from preferences format version 2 to version 3
 * <p>
 * since version 3:
 * <li> renamed ModuleTerminationMode to FinalizationMode and updated the values
 * <li> renamed ModuleTerminationCustomcode to FinalizationCode
 * <li> renamed ModuleInitializationCustomcode to InitializationCode
 * <li> renamed PipelineErrorDialog and WorkflowErrorDialog to FinalizationMode
 * <li> renamed CustomErrorDialogCode to FinalizationCode
 */

public class FinalizationModeUpgrader implements PreferenceStore {

    public boolean accepts(String formatType, int version) {
        return formatType.equals("upcast-pipeline")
            && (version == 2);
    }

    public boolean delivers(String formatType, int version) {
        return formatType.equals("upcast-pipeline")
            && (version == 3);
    }

    @SuppressWarnings("unchecked")
    public Preferences convert(Preferences pref, String newFormatType, int newVersion) {
        // A wrong target returns null, and a chain would pass that null to its next step.
        if (!delivers(newFormatType, newVersion))
            return null;

        // The object is created as version 2, and the requested type and version are set on it
        // just before it is returned.
        Preferences newpref = new Preferences("upcast-pipeline", 2);

        for (Object key : pref.findPreferences(null)) {
            String keyStr = key.toString();
            String tgtKeyStr = keyStr;
            Object val = pref.getPreference(keyStr, null);

            // Only the first old name matched in this if-chain is renamed, and replaceFirst
            // renames only its first occurrence in the key. Values change only in this branch. A
            // ModuleTerminationMode key holding "terminate-error" is stored as FinalizationMode
            // with "signal-error". Unknown values pass through unchanged.
            if (keyStr.indexOf("ModuleTerminationMode") >= 0) {
                tgtKeyStr = keyStr.replaceFirst("ModuleTerminationMode", "FinalizationMode");
                if (val.toString().equals("terminate-custom"))
                    val = "custom";
                else if (val.toString().equals("terminate-fatal"))
                    val = "signal-fatal";
                else if (val.toString().equals("terminate-error"))
                    val = "signal-error";
                else if (val.toString().equals("terminate-warning"))
                    val = "signal-warning";
            } else if (keyStr.indexOf("ModuleTerminationCustomcode") >= 0) {
                tgtKeyStr = keyStr.replaceFirst("ModuleTerminationCustomcode",
                    "FinalizationCode");
            } else if (keyStr.indexOf("ModuleInitializationCustomcode") >= 0) {
                tgtKeyStr = keyStr.replaceFirst("ModuleInitializationCustomcode",
                    "InitializationCode");
            } else if (keyStr.indexOf("PipelineErrorDialog") >= 0) {
                // Both dialog names map to the same FinalizationMode target, but their values are
                // copied as they are, without the terminate-to-signal mapping.
                tgtKeyStr = keyStr.replaceFirst("PipelineErrorDialog",
                    "FinalizationMode");
            } else if (keyStr.indexOf("WorkflowErrorDialog") >= 0) {
                tgtKeyStr = keyStr.replaceFirst("WorkflowErrorDialog",
                    "FinalizationMode");
            } else if (keyStr.indexOf("CustomErrorDialogCode") >= 0) {
                tgtKeyStr = keyStr.replaceFirst("CustomErrorDialogCode",
                    "FinalizationCode");
            }

            // Keys that match no old name are stored unchanged.
            newpref.setPreference(tgtKeyStr, val);
        }

        newpref.setFormatType(newFormatType);
        newpref.setFormatVersion(newVersion);

        return newpref;
    }
}
