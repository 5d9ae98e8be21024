/*
 * Tests LogEventFilter, which decides from a spec string whether an event passes. A spec can be a
 * level name that lets that level and more severe ones pass, or a sequence of signed tokens. Each
 * token adds or removes a level, or a message code written with its own minus sign. The tests also
 * check the empty and "inherit" specs, the system property that overrides a spec, and a
 * LogEventCollector that stores events passing its filter.
 */
package de.lanrovia.util.log.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogEventCollector;
import org.junit.jupiter.api.Test;

class LogEventFilterTest {

    /**
     * Builds an event with the given level and message code and fixed text.
     */
    private static LogEvent event(int level, int code) {
        return new LogEvent(level, code, "text");
    }

    @Test
    void levelNameLetsThatLevelAndMoreSeverePass() {
        // The level name is matched regardless of case.
        LogEventFilter filter = new LogEventFilter("info");
        assertTrue(filter.accepts(event(LogEvent.ERROR, 1)));
        assertTrue(filter.accepts(event(LogEvent.INFO, 1)));
        assertFalse(filter.accepts(event(LogEvent.DEBUG, 1)));
        assertEquals(LogEvent.INFO, filter.getLevel());
        // the -debug option: a number becomes the level name
        assertEquals("TRACE", LogEventFilter.makeFilterSpecFromLogLevel(7));
        // TRACE, the name produced for the number 7, lets TRACE events pass.
        assertTrue(new LogEventFilter("TRACE").accepts(event(LogEvent.TRACE, 1)));
        // OFF blocks everything, even FATAL.
        assertFalse(new LogEventFilter("OFF").accepts(event(LogEvent.FATAL, 1)));
    }

    @Test
    void signedTokensRunInSequence() {
        LogEventFilter types = new LogEventFilter("+OFF, +FATAL");
        assertTrue(types.accepts(event(LogEvent.FATAL, 1)));
        assertFalse(types.accepts(event(LogEvent.ERROR, 1)));

        // ALL passes everything and -DEBUG removes that level. "--7" removes code -7 and "+-8"
        // adds code -8.
        LogEventFilter codes = new LogEventFilter("ALL -DEBUG --7 +-8");
        assertFalse(codes.accepts(event(LogEvent.DEBUG, 1)));
        assertTrue(codes.accepts(event(LogEvent.VERBOSE, 1)));
        // Code -7 is rejected even though its ERROR level would pass.
        assertFalse(codes.accepts(event(LogEvent.ERROR, -7)));
        // The code token wins over the removed level, so a DEBUG event with code -8 passes.
        assertTrue(codes.accepts(event(LogEvent.DEBUG, -8)));
    }

    @Test
    void emptySpecIsInfoAndInheritTakesTheParent() {
        // An empty spec behaves like INFO, so DEBUG is rejected.
        assertFalse(new LogEventFilter("").accepts(event(LogEvent.DEBUG, 1)));
        // A spec with only a code token still lets WARN events pass.
        assertTrue(new LogEventFilter("+-8").accepts(event(LogEvent.WARN, 1)));

        // The "inherit" spec defers to the parent filter, yet getSpec still returns the literal
        // word.
        LogEventFilter child = new LogEventFilter("inherit", new LogEventFilter("DEBUG"));
        assertTrue(child.accepts(event(LogEvent.DEBUG, 1)));
        assertEquals("inherit", child.getSpec());
    }

    @Test
    void exclamationMarkOverridesTheSystemProperty() {
        // The property is cleared in finally, so it cannot leak into later tests.
        System.setProperty("de.lanrovia.logfilterspec", "ERROR");
        try {
            // When the property is set it wins over the argument, unless the argument starts with
            // "!". The "!" is then stripped and the argument is used.
            assertEquals("ERROR", LogEventFilter.calcEffectiveLogfilterspec("DEBUG"));
            assertEquals("DEBUG", LogEventFilter.calcEffectiveLogfilterspec("!DEBUG"));
        }
        finally {
            System.clearProperty("de.lanrovia.logfilterspec");
        }
        // Without the property, the argument is used as it is.
        assertEquals("DEBUG", LogEventFilter.calcEffectiveLogfilterspec("DEBUG"));
    }

    @Test
    void collectorFindsEntryByCode() {
        // The ALL filter makes the collector keep both events.
        LogEventCollector collector = new LogEventCollector("test", new LogEventFilter("ALL"));
        collector.receiveLogEvent(event(LogEvent.ERROR, -1));
        collector.receiveLogEvent(event(LogEvent.INFO, -145));
        assertEquals(-145, collector.getEntryByCode(-145).getMessageCode());
        // An unknown code gives null.
        assertEquals(null, collector.getEntryByCode(-3));
        // Lookup by type matches the level, so only the ERROR event counts.
        assertEquals(1, collector.getEntriesByType(LogEvent.ERROR).size());
    }
}
