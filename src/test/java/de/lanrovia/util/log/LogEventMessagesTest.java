/*
 * Checks that a LogEvent built from a numeric code and arguments gets its message text and
 * severity from that code. Known codes fill their arguments into a template, and an unknown code
 * falls back to INFO.
 */
package de.lanrovia.util.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LogEventMessagesTest {

    @Test
    void codedEventReadsItsTemplateAndLevelFromTheBundle() {
        // The four arguments fill the file name, line, column and detail into the template for
        // code -23.
        LogEvent event = new LogEvent(-23, new Object[] {"in.xml", 12, 7, "bad element"});
        assertEquals("XML error in in.xml at line 12, column 7: bad element", event.getRawMessage());
        assertEquals(LogEvent.ERROR, event.getMessageLevel());
        LogEvent licence = new LogEvent(-40, new Object[] {"no feature"});
        // The level name and the filled message are checked together, as they would appear in a
        // log line.
        assertEquals("ERROR licence refused: no feature", licence.getMessageLevelName() + " " + licence.getRawMessage());
    }

    @Test
    void plainLevelCodeShowsItsTextAndUnlistedCodeIsInfo() {
        // For this code the message is just the argument text, and the level is WARN.
        LogEvent warning = new LogEvent(-161, new Object[] {"disk full"});
        assertEquals("WARN disk full", warning.getMessageLevelName() + " " + warning.getRawMessage());
        // An unlisted code with null arguments neither throws nor fails; it is INFO.
        assertEquals(LogEvent.INFO, new LogEvent(-99999, (Object[]) null).getMessageLevel());
    }
}
