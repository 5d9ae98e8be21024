package de.lanrovia.upcast.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.lanrovia.util.Preferences;

import org.junit.jupiter.api.Test;

class PipelineUpgradeTest {
    private static String key(String... parts) {
        return Preferences.calcPathFromComponents(parts);
    }

    @Test
    void unversionedDocumentIsRenamedAndMergedUpToVersion4() throws Exception {
        Preferences old = new Preferences("", -1);
        old.setPreference(key("converter", "1", "InstanceNameUser"), "old pipeline");
        old.setPreference(key("condworkflow", "5", "ModuleEnabled"), Boolean.TRUE);
        old.setPreference(key("xmlraw", "3", "DestinationFile"), "out.xml");
        old.setPreference(key("xmlraw", "3", "ModuleTerminationMode"), "terminate-error");
        old.setPreference(key("xmlraw", "3", "LoggingLevel"), "WARN");
        old.setPreference(key("xmlraw", "3", "LoggingIncludeIDs"), "12");
        old.setPreference(key("xmlraw", "3", "LoggingExcludeIDs"), "34");

        Preferences now = new FullUpgradeChain().convert(old, "upcast-pipeline", 4);

        assertEquals("old pipeline", now.getPreferenceAsString(key("pipeline", "1", "InstanceNameUser"), null));
        assertEquals(Boolean.TRUE, now.getPreference(key("extpipeline", "5", "ModuleEnabled"), null));
        assertEquals("out.xml", now.getPreferenceAsString(key("xmlexport", "3", "DestinationFile"), null));
        assertEquals("signal-error", now.getPreferenceAsString(key("xmlexport", "3", "FinalizationMode"), null));
        assertEquals("WARN +12 -34", now.getPreferenceAsString(key("xmlexport", "3", "LogFilterSpec"), null));
        assertNull(now.getPreference(key("xmlexport", "3", "LoggingIncludeIDs"), null));
    }

    @Test
    void eachChainAcceptsOnlyItsTarget() {
        Preferences v2 = new Preferences("upcast-pipeline", 2);
        v2.setPreference(key("pipeline", "1", "PipelineErrorDialog"), "terminate-fatal");
        v2.setPreference(key("pipeline", "1", "LoggingLevel"), "inherit");

        assertNull(new Upgrade2To4Chain().convert(v2, "upcast-pipeline", 3));
        Preferences v4 = new Upgrade2To4Chain().convert(v2, "upcast-pipeline", 4);
        // only ModuleTerminationMode values are rewritten, other renamed keys keep their value
        assertEquals("terminate-fatal", v4.getPreferenceAsString(key("pipeline", "1", "FinalizationMode"), null));
        assertEquals("inherit", v4.getPreferenceAsString(key("pipeline", "1", "LogFilterSpec"), null));
    }
}
