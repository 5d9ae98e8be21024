/*
 * Tests OfficeBridge, which runs an external gateway program, against small /bin/sh scripts that
 * stand in for that program. The bridge asks the gateway for version information, passes commands
 * to it and reports the exit code. A WatchedCommandExecutor stops a command that runs longer than
 * its limit. The scripts need a POSIX shell.
 */
package de.lanrovia.util.sys.bridges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.util.log.LogSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OfficeBridgeTest {

    /**
     * JUnit provides a new empty folder for each test.
     */
    @TempDir
    File dir;

    /**
     * Writes a shell script with a shebang and marks it executable so it can be started directly.
     */
    private File script(String name, String body) throws Exception {
        File f = new File(dir, name);
        Files.writeString(f.toPath(), "#!/bin/sh\n" + body + "\n");
        f.setExecutable(true);
        return f;
    }

    @Test
    void missingConverterIsUnavailable() {
        // Neither program exists, so the bridge is unavailable, gives -1 as the DLL version and
        // returns kUNAVAILABLE from every conversion.
        OfficeBridge bridge = new OfficeBridge(new File(dir, "il-gw.exe").getPath(), new File(dir, "il-mt.exe").getPath());
        LogSource log = new LogSource("test");
        assertFalse(bridge.isAvailable());
        assertFalse(bridge.isMathTypeAvailable());
        assertEquals(-1, bridge.getDllVersion());
        assertEquals(OfficeBridge.kUNAVAILABLE, bridge.convertDocToRtf(log, "", "a.doc", "a.rtf"));
        assertEquals(OfficeBridge.kUNAVAILABLE, bridge.convert(log, "a.mtef", "a.xml", "mathml", "p.tdl"));
    }

    @Test
    void gatewayIsAskedAndRun() throws Exception {
        File out = new File(dir, "args.txt");
        // Called with "info", the script prints key=value lines and exits 0. With any other
        // argument it writes its arguments to a file and exits 3.
        File gw = script("il-gw", "if [ \"$1\" = info ]; then echo version=2.1; echo word=16.0; echo dll=7; exit 0; fi\n"
                + "echo \"$@\" > " + out.getPath() + "\nexit 3");
        OfficeBridge bridge = new OfficeBridge(gw.getPath(), new File(dir, "none").getPath());
        LogSource log = new LogSource("test");
        // The version getters return the values from the info lines: version, word and dll.
        assertTrue(bridge.isAvailable());
        assertEquals("2.1", bridge.getGatewayVersion());
        assertEquals("16.0", bridge.getWordVersion());
        assertEquals(7, bridge.getDllVersion());
        // The script's exit code 3 is returned. The gateway is called with "run", the macro name
        // and each argument as text, so the Integer 1 becomes "1".
        assertEquals(3, bridge.runCommand(log, "Macro1", Arrays.asList("x", 1), 10));
        assertEquals("run Macro1 x 1", Files.readString(out.toPath()).trim());
    }

    @Test
    void slowCommandIsKilled() throws Exception {
        File slow = script("slow", "sleep 20");
        // The script sleeps 20 seconds, and the expected result is kTimedOut, so the limit of 300
        // is shorter than that sleep.
        WatchedCommandExecutor exe = new WatchedCommandExecutor(new String[] {slow.getPath()}, 300);
        assertEquals(WatchedCommandExecutor.kTimedOut, exe.startCommand(new LogSource("test")));
    }
}
