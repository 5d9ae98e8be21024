/*
 * Checks that DifferentiatingConsoleHandler writes SEVERE records to standard error and the rest
 * to standard output, and drops records below its level. Both streams are swapped for in-memory
 * buffers for the length of the test.
 */
package de.lanrovia.util.log.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class DifferentiatingConsoleHandlerTest {

    @Test
    void severeGoesToStderrTheRestToStdoutAndRecordsBelowTheLevelAreDropped() {
        // The real streams are kept so they can be put back in finally; otherwise later tests
        // would write into the buffers.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream stdout = new ByteArrayOutputStream(), stderr = new ByteArrayOutputStream();
        // The streams are swapped before the handler is created, and autoflush lets the bytes
        // reach the buffers at once.
        System.setOut(new PrintStream(stdout, true));
        System.setErr(new PrintStream(stderr, true));
        try {
            DifferentiatingConsoleHandler handler = new DifferentiatingConsoleHandler();
            // A formatter that writes only the message and ";" keeps the expected output exact.
            handler.setFormatter(new java.util.logging.Formatter() {
                public String format(LogRecord record) {
                    return record.getMessage() + ";";
                }
            });
            handler.publish(new LogRecord(Level.INFO, "info"));
            handler.publish(new LogRecord(Level.SEVERE, "severe"));
            // Raising the level to WARNING makes the INFO record below it be dropped.
            handler.setLevel(Level.WARNING);
            handler.publish(new LogRecord(Level.INFO, "dropped"));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // "dropped" must be missing from standard output.
        assertEquals("info;", stdout.toString());
        assertEquals("severe;", stderr.toString());
    }
}
