/*
 * Builds a one-paragraph internal document in a fresh pipeline, configures an UplProcessor with a
 * UPL sheet and a greeting parameter, and checks what the sheet's main() does to the tree and
 * returns. Each test goes through module(), which calls initializeConfiguration, setParameter,
 * updateConfiguration and reset in that order before the test calls performAction or runUplCode.
 * Tests read tree changes through the shared par field and the return value through
 * getComponentResult.
 */
package de.lanrovia.upcast.modules.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent.ExecutionResult;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.util.UpcastException;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** The uplcode module's work behind its licence check: main() of the sheet runs on the document. */
class UplProcessorTest {

    private static final String HEADER = "#namespace uci \"http://www.infinity-loop.de/namespace/2006/upcast-internal\";\n"
            + "#namespace csso \"http://www.infinity-loop.de/namespace/2006/upcast-cssoverride\";\n";

    /**
     * Replaced on every module() call, so after a second call these fields refer only to the newer
     * document.
     */
    private Pipeline pipeline;
    private Element par;

    private UplProcessor module(String code) throws Exception {
        UpcastApplication app = new UpcastApplication();
        app.initialize();
        pipeline = new Pipeline(app, null, Module.ClientType.API, "uplcode-test", null);
        DomHelper doc = pipeline.getPipelineState();
        Element root = doc.createInternalElement("doc");
        doc.getDocument().appendChild(root);
        par = doc.createInternalElement("par");
        root.appendChild(par);
        UplProcessor upl = new UplProcessor(pipeline);
        upl.initializeConfiguration();
        // The sheet must be set before updateConfiguration, which the tests call next.
        upl.setParameter("UPLCode", code);
        // Sets $greeting to hello, overriding the sheet's default "none"; the first test's
        // expected "hello 3" depends on it.
        upl.setParameter("UPLParameters", "greeting=hello");
        upl.updateConfiguration();
        upl.reset();
        return upl;
    }

    @Test
    void mainChangesTheTreeAndGivesTheResult() throws Exception {
        // The loop appends w0, w1 and w2 before $i reaches 3, so count gives 3 and string-join
        // gives "w0,w1,w2".
        UplProcessor upl = module(HEADER + "parameter $greeting as String default \"none\";\n"
                + "function main() as Value {\n"
                + "  variable $words as List := {};\n"
                + "  variable $i as Numeric := 0;\n"
                + "  while ($i < 3) { $words := append($words, \"w\" + $i); $i := $i + 1; }\n"
                + "  set-attr(\"//uci:par\", csso:font-weight, \"bold\");\n"
                + "  set-attr(\"//uci:par\", words, string-join($words, \",\"));\n"
                + "  return $greeting + \" \" + count($words);\n"
                + "}\n");
        upl.performAction();

        assertEquals("bold", par.getAttributeNS("http://www.infinity-loop.de/namespace/2006/upcast-cssoverride", "font-weight"));
        assertEquals("w0,w1,w2", par.getAttribute("words"));
        assertEquals("hello 3", String.valueOf(upl.getComponentResult()));
    }

    @Test
    void syntaxErrorReportsItsLine() throws Exception {
        UplProcessor upl = module(HEADER + "function main() as Value {\n  return 1\n}\n");
        // runUplCode is called directly with a context over the pipeline document, so the compile
        // exception reaches assertThrows.
        UpcastException e = assertThrows(UpcastException.class,
                () -> upl.runUplCode("", new NodeContext(upl.getDoc().getDocument(), upl, upl.getUPLRunner(), true)));
        assertTrue(e.getMessage().contains(":5:"), e.getMessage());
    }

    @Test
    void builtinFamiliesAndAFailingCall() throws Exception {
        UplProcessor upl = module(HEADER + "function main() as Value {\n"
                + "  return string-join({substring-after('a=b', '='), matches('abc', 'a.c'), replace('a-b-c', '-', '+'),\n"
                + "    codepoints-to-string({72, 105}), to-numeric('12.5') * 2, min(1pt, 2pt), abs(-2.5),\n"
                + "    get-color-component(#102030, green), string-join(flatten({1, {2, 3}}), '-'), is-in(2, {1, 2}),\n"
                + "    string-join(set-value-at({1, 2, 3}, 2, 9), ''), count(eval-xpath('//uci:par')),\n"
                + "    to-id('x') instance of Id, is-null(null)}, ' ');\n"
                + "}\n");
        upl.performAction();
        // Worked values from the expected text: 12.5 times 2 gives 25, min of 1pt and 2pt comes
        // back as 20tw, set-value-at replaces the second item so {1, 9, 3} joins to 193, and
        // eval-xpath finds the single uci:par.
        assertEquals("b true a+b+c Hi 25 20tw 2.5 32 1-2-3 true 193 1 true true", String.valueOf(upl.getComponentResult()));

        // Position 5 lies beyond the two-item list, so the call fails while main runs, not while
        // the sheet compiles.
        UplProcessor failing = module(HEADER + "function main() as Value { return value-at({1, 2}, 5); }\n");
        // A failing sheet does not stop the pipeline: performAction still answers CONTINUE and
        // leaves no result.
        assertEquals(ExecutionResult.CONTINUE, failing.performAction());
        assertNull(failing.getComponentResult());
    }

    @Test
    void idAttributesSettingAndVariableTypes() throws Exception {
        // The Numeric $n refuses the string 'x', so the EvalException branch returns refused
        // before 'taken' is reached.
        UplProcessor upl = module(HEADER + "#set IDAttributes := \"uci:par/@key\";\n"
                + "function main() as Value {\n"
                + "  variable $n as Numeric := 0;\n"
                + "  try { $n := 'x'; } catch ($e as EvalException) { return 'refused'; }\n"
                + "  return 'taken';\n}\n");
        // key is named by the IDAttributes setting and lang is not; the final assertion expects
        // only key to be removed.
        par.setAttribute("key", "k1");
        par.setAttribute("lang", "en");
        upl.performAction();
        assertEquals("refused", String.valueOf(upl.getComponentResult()));
        // the setting's prefix resolves through the sheet's #namespace declarations
        upl.getUPLRunner().removeFilteredAttributes(par);
        assertEquals("false en", par.hasAttribute("key") + " " + par.getAttribute("lang"));
    }

    @Test
    void runModuleStaysBehindTheLicenceCheck() throws Exception {
        UplProcessor upl = module(HEADER + "function main() as Value {\n"
                + "  try { run-module(xmlexport, {}); } catch ($e as EvalException) { return 'refused'; }\n"
                + "  return 'ran';\n}\n");
        upl.performAction();
        assertEquals("refused", String.valueOf(upl.getComponentResult()));
    }
}
