/*
 * Runs single script bodies with no server and no request, each in a fresh application, pipeline,
 * runner and context built by main. Builtins that need a request, a started server or a known
 * pipeline throw an evaluation error, and the test checks its message. get-answer and
 * release-answer are checked across two separate runs.
 */
package de.lanrovia.upcast.upl.prg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.UPLRunner;
import de.lanrovia.util.inout.DiskFile;
import java.net.ServerSocket;
import org.junit.jupiter.api.Test;

/** The web server builtins outside a page: what needs a request refuses, answers are awaited once and released once. */
class WebServerBuiltinsTest {

    private String main(String body) throws Exception {
        UpcastApplication app = new UpcastApplication();
        app.initialize();
        Pipeline pipeline = new Pipeline(app, null, Module.ClientType.API, "t", null);
        UPLRunner runner = new UPLRunner(new DiskFile("sheet.upl"), null, null, pipeline.getLogger());
        Context context = new Context(null, pipeline, runner, true);
        runner.runProgram("function main() as Value { " + body + " }", context);
        return runner.runPreamble(context).getAsString();
    }

    @Test
    void refusalsAndAnswers() throws Exception {
        // Binding port 0 and closing the socket yields a free port, so no server listens there
        // when the sheet probes it.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        assertEquals("false", main("return test-server(" + port + ");"));
        assertTrue(assertThrows(UPLEvalException.class, () -> main("response-write(\"x\"); return 1;")).getMessage()
            .contains("only works in a server context"));
        assertTrue(assertThrows(UPLEvalException.class, () -> main("return create-app-session(" + port + ", \"a\", \"/r\", \"/\", \"/u\");"))
            .getMessage().contains("no server started on port " + port));
        // get-answer returns the given id as a string, and the same run releases it again.
        assertEquals("my-answer released", main("variable $id as String := get-answer(my-answer); release-answer(my-answer); return $id + \" released\";"));
        // In this later run my-answer is no longer held, so releasing it is refused.
        assertTrue(assertThrows(UPLEvalException.class, () -> main("release-answer(my-answer); return 1;")).getMessage()
            .contains("can not be released"));
        assertTrue(assertThrows(UPLEvalException.class, () -> main("return run-pipeline(\"nosuch\", false);")).getMessage()
            .contains("no pipeline with the id 'nosuch'"));
    }
}
