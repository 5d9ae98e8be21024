package de.lanrovia.upcast.upl.prg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.upl.parser.UPLParsingException;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.UPLRunner;
import de.lanrovia.upcast.upl.util.UPLTranslator;
import de.lanrovia.util.inout.DiskFile;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Sheets of the 001/003 dialect parsed by UPLParser and run through UPLRunner and Context. */
class FunctionCallTest {

    private UPLRunner runner;
    private Context context;

    @BeforeEach
    void setUp() throws Exception {
        UpcastApplication app = new UpcastApplication();
        app.initialize();
        Pipeline pipeline = new Pipeline(app, null, Module.ClientType.API, "t", null);
        runner = new UPLRunner(new DiskFile("sheet.upl"), null, null, pipeline.getLogger());
        context = new Context(null, pipeline, runner, true);
    }

    private String main(String body) throws Exception {
        runner.runProgram("function twice($x as Numeric) as Numeric { return $x * 2; }\n"
            + "function main() as Value { " + body + " }", context);
        return runner.runPreamble(context).getAsString();
    }

    @Test
    void statementsAndUserFunctions() throws Exception {
        assertEquals("56", main("variable $s as Numeric := 0; variable $i as Numeric := 0;"
            + " for ($i := 0; $i < 5; $i++) { if ($i = 3) { continue; } $s := $s + $i; }"
            + " while ($s < 100) { $s := $s * 2; if ($s > 50) { break; } } return $s;"));
        assertEquals("42 true 7", main("return '' + twice(21) + ' ' + ('5' castable as Numeric) + ' ' + ('7' cast as Numeric);"));
        assertEquals("caught", main("try { throw(oops, 'bad'); } catch ($e as Exception) { return 'caught'; } return 'no';"));
    }

    @Test
    void builtins() throws Exception {
        assertEquals("1 2 3 3", main("return sort({3, 1, 2, 3}, ascending);"));
        assertEquals("3 2 1", main("return sort({3, 1, 2, 3}, descendingRemoveDuplicates);"));
        assertEquals("9 3", main("variable $l as List := {1, 2}; list-push($l, 9); return '' + list-pop($l) + ' ' + (count($l) + 1);"));
        assertEquals("Hello Big World 8 6", main("return title-case('hello BIG world') + ' ' + bitwise-and(12, 10) + ' ' + bitwise-xor(12, 10);"));
        // these run through the engine's implementation of the same builtin
        assertEquals("def 3.14 Hi", main("return substring-tail('abcdef', 3) + ' ' + format-numeric(3.14159, decimal, 2)"
            + " + ' ' + codepoints-to-string({72, 105});"));
    }

    @Test
    void callsBuiltInCodeResolveThemselves() throws Exception {
        runner.runProgram("parameter $p as String default 'x'; function twice($s as String) as String { return $s + $s; }", context);
        // no initialize() in the sheet: the entry point yields 0
        assertEquals("0", runner.runMain(context).getAsString());
        FunctionCall call = new UPLTranslator().translateFunctionCall("twice(upper-case($p))", runner.getProgram().getDefinitions(), null, null, context);
        assertEquals("XX", call.eval(context).getAsString());
        UPLEvalException e = assertThrows(UPLEvalException.class, () -> runner.evaluateOptionalString(context));
        assertTrue(e.toString().contains("No function 'message-text'"), e.toString());
    }

    @Test
    void parseErrors() {
        UPLParsingException e = assertThrows(UPLParsingException.class, () -> new UPLTranslator().translateSheet("[]{ a := 1; }", null, null, null));
        assertTrue(e.toString().contains("You may not assign a value to an Id."), e.toString());
        assertThrows(UPLParsingException.class, () -> new UPLTranslator().translateSheet("[]{ nosuch(1); }", null, null, null));
    }
}
