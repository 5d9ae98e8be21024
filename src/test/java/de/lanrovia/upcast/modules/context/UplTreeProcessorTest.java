package de.lanrovia.upcast.modules.context;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.modules.Module;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** The upl module's work behind its licence check (updateConfiguration, reset, performAction) on a small tree. */
class UplTreeProcessorTest {

    @Test
    void sheetChangesTheTree() throws Exception {
        UpcastApplication app = new UpcastApplication();
        app.initialize();
        Pipeline pipeline = new Pipeline(app, null, Module.ClientType.API, "j5-test", null);
        DomHelper doc = pipeline.getPipelineState();
        Element root = doc.createInternalElement("doc");
        doc.getDocument().appendChild(root);
        Element par = doc.createInternalElement("par");
        root.appendChild(par);
        Element other = doc.createInternalElement("span");
        root.appendChild(other);

        UplTreeProcessor upl = new UplTreeProcessor(pipeline);
        upl.initializeConfiguration();
        upl.setParameter("UPLCode", "#namespace uci \"http://www.infinity-loop.de/namespace/2006/upcast-internal\";\n"
                + "function shout( $s as String ) as String { return upper-case($s) + \"!\"; }\n"
                + "[element(uci:par)] {\n"
                + "  variable $n as Numeric := 0;\n"
                + "  while ($n < 3) { $n := $n + 1; }\n"
                + "  if ($n = 3) { set-attr(n, $n); } else { set-attr(n, \"other\"); }\n"
                + "  set-attr(label, shout(substring-before(\"hello world\", \" \")));\n"
                + "  set-attr(len, string-length(\"abcd\") + count(append({1, 2}, 3)));\n"
                + "}\n");
        upl.updateConfiguration();
        upl.reset();
        upl.performAction();

        assertEquals("3", par.getAttribute("n"));
        assertEquals("HELLO!", par.getAttribute("label"));
        assertEquals("7", par.getAttribute("len"));
        assertEquals(0, other.getAttributes().getLength());
    }
}
