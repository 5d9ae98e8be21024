/*
 * Builds preference documents at older pipeline format versions, converts them to version 4, and
 * checks the renamed modules, keys and values. Keys have the form module§index§name, and the
 * logging level and the message id keys are merged into one LogFilterSpec value.
 */
package de.lanrovia.upcast.util.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import de.lanrovia.upcast.migration.LoggingFilterUpgrader;
import de.lanrovia.util.PreferenceStore;
import de.lanrovia.util.Preferences;

/** A version-1 pipeline document brought to version 4 by the chain of pipeline-format converters. */
class PipelineFormatConverterTest {
    /**
     * convertPreferencesFormat gets both converters and must find one that accepts a version-1
     * pipeline document; the last test shows it returns null when none fits.
     */
    private static final PreferenceStore[] CONVERTERS = {new PipelineV2ToV4FormatConverter(), new PipelineV1ToV4FormatConverter()};

    @Test
    void version1DocumentIsUpgradedToVersion4() {
        Preferences v1 = new Preferences("upcast-pipeline", 1);
        v1.setPreference("xmlraw§3§ModuleTerminationMode", "terminate-fatal");
        v1.setPreference("xmlraw§3§DestinationFile", "out.xml");
        v1.setPreference("pipeline§1§LoggingLevel", "info");
        v1.setPreference("pipeline§1§LoggingIncludeIDs", "12");

        // The xmlraw module becomes xmlexport, ModuleTerminationMode terminate-fatal becomes
        // FinalizationMode signal-fatal, and level info with include id 12 becomes info +12.
        Preferences v4 = v1.convertPreferencesFormat("upcast-pipeline", 4, CONVERTERS);

        assertEquals(4, v4.getFormatVersion());
        assertEquals("signal-fatal", v4.getPreferenceAsString("xmlexport§3§FinalizationMode", null));
        assertEquals("out.xml", v4.getPreferenceAsString("xmlexport§3§DestinationFile", null));
        assertEquals("info +12", v4.getPreferenceAsString("pipeline§1§LogFilterSpec", null));
        assertFalse(v4.existsPreference("pipeline§1§LoggingIncludeIDs"));
    }

    @Test
    void inheritedOrMissingLevelKeepsTheMessageIds() {
        Preferences v3 = new Preferences("upcast-pipeline", 3);
        v3.setPreference("xmlexport§3§LoggingLevel", "inherit");
        v3.setPreference("xmlexport§3§LoggingIncludeIDs", "12");
        v3.setPreference("xmlexport§3§LoggingExcludeIDs", "34");
        // Included ids get a + and excluded ids a - after the level. xmlimport has no level key,
        // so its spec starts with inherit.
        v3.setPreference("xmlimport§2§LoggingIncludeIDs", "56");

        // The version-3 converter and the logging filter upgrader must give the same specs for the
        // same input.
        for (PreferenceStore converter : new PreferenceStore[] {new PipelineV3ToV4FormatConverter(), new LoggingFilterUpgrader()}) {
            Preferences v4 = converter.convert(v3, "upcast-pipeline", 4);
            assertEquals("inherit +12 -34", v4.getPreferenceAsString("xmlexport§3§LogFilterSpec", null));
            assertEquals("inherit +56", v4.getPreferenceAsString("xmlimport§2§LogFilterSpec", null));
        }
    }

    @Test
    void noConverterForTheFormatGivesNull() {
        // A document of another type matches no converter in the list.
        assertNull(new Preferences("upcast-prefs", 1).convertPreferencesFormat("upcast-pipeline", 4, CONVERTERS));
    }
}
