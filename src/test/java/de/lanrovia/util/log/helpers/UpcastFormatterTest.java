/*
 * Checks that UpcastFormatter fills the parameters of a record into its message, ends the line
 * with the host line separator, and writes a thrown exception.
 */
package de.lanrovia.util.log.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

import de.lanrovia.util.sys.HostProperties;

class UpcastFormatterTest {

    @Test
    void replacementValueIsFilledInAndThrowableIsWritten() {
        LogRecord withValue = new LogRecord(Level.INFO, "loaded: {0}");
        // {0} takes the first parameter, so "loaded: {0}" becomes "loaded: 3".
        withValue.setParameters(new Object[] {3});
        assertEquals("loaded: 3" + HostProperties.getLineSep(), new UpcastFormatter().format(withValue));
        // With an empty message, the output begins with the exception's class name and message.
        LogRecord withThrowable = new LogRecord(Level.SEVERE, "");
        withThrowable.setThrown(new IllegalStateException("disk full"));
        assertTrue(new UpcastFormatter().format(withThrowable).startsWith("java.lang.IllegalStateException: disk full"));
    }
}
