/*
 * Checks that Preferences keeps typed values (an int, a Rectangle and a list) through a write to
 * text and a read back into an empty instance. It also checks that a document without a format
 * version is read with version -1 and can be raised to version 4 by FullUpgradeChain, but not to
 * version 9.
 */
package de.lanrovia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.upcast.migration.FullUpgradeChain;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;

import java.awt.Rectangle;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PreferencesTest {
    @Test
    void typedValuesSurviveWriteAndRead() {
        Preferences p = new Preferences("upcast-pipeline", 4);
        // The key is joined from its components, and later it is the only match for the prefix
        // pipeline§.
        String key = Preferences.calcPathFromComponents(new String[] {"pipeline", "1", "ModuleCount"});
        p.setPreference(key, 3);
        p.setPreference("windows§main", new Rectangle(1, 2, 30, 40));
        p.setPreference("list", Arrays.asList("a", "<b>"));
        StringWriter out = new StringWriter();
        assertTrue(p.write(new OutputProxy(out)));

        // The reader starts with an empty format type and version 0, and read restores the written
        // type upcast-pipeline.
        Preferences q = new Preferences("", 0);
        assertTrue(q.read(new InputProxy(new StringReader(out.toString()))));
        assertEquals("upcast-pipeline", q.getFormatType());
        assertEquals(3, q.getPreference(key, null));
        assertEquals(new Rectangle(1, 2, 30, 40), q.getPreferenceAsRectangle("windows§main", null));
        assertEquals(Arrays.asList("a", "<b>"), q.getPreferenceAsArray("list", null));
        assertEquals(Arrays.asList(key), q.findPreferences("pipeline§"));
    }

    @Test
    void unversionedDocumentIsUpgradedOrRefused() {
        Preferences old = new Preferences("", 0);
        assertTrue(old.read(new InputProxy(new StringReader("<preferences><pref name=\"converter§1§InstanceNameUser\">x</pref></preferences>"))));
        assertEquals(-1, old.getFormatVersion());
        // Conversion moves the value of the old converter§1 key to the pipeline§1 key. Asking for
        // version 9 gives null instead of a result.
        Preferences now = old.convertPreferencesFormat("upcast-pipeline", 4, new PreferenceStore[] {new FullUpgradeChain()});
        assertEquals("x", now.getPreferenceAsString("pipeline§1§InstanceNameUser", null));
        assertNull(old.convertPreferencesFormat("upcast-pipeline", 9, new PreferenceStore[] {new FullUpgradeChain()}));
    }
}
