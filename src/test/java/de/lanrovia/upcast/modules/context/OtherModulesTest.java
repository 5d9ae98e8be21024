package de.lanrovia.upcast.modules.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent.ExecutionResult;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.modules.Module;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The unicodetranslator, commandline, extpipeline, sectioner and grouper modules' work behind their
 * licence check (configuration, reset, performAction), each on a small input made here.
 */
class OtherModulesTest {
    @TempDir
    Path dir;
    Pipeline pipeline;

    @BeforeEach
    void setUp() throws Exception {
        UpcastApplication app = new UpcastApplication();
        app.initialize();
        pipeline = new Pipeline(app, null, Module.ClientType.API, "modules-test", null);
    }

    private static <M extends Module> M conf(M module, String... params) {
        module.initializeConfiguration();
        for (int i = 0; i < params.length; i += 2) module.setParameter(params[i], params[i + 1]);
        module.updateConfiguration();
        module.reset();
        return module;
    }

    @Test
    void characterMapAndOutputEncoding() throws Exception {
        Path in = Files.write(dir.resolve("in.xml"), "<doc a=\"\u00a9\">\u00a9 \u20ac \u00fc</doc>".getBytes(StandardCharsets.UTF_8));
        Path out = dir.resolve("out.xml");
        conf(new UnicodeTranslationModule(pipeline), "SourceFile", in.toString(), "DestinationFile", out.toString(),
                "OutputEncoding", "ISO-8859-1", "UnicodeTranslationMap", "0xA9=\"(c)\"\n@charref 8364 8364 hex\n").performAction();
        String xml = new String(Files.readAllBytes(out), StandardCharsets.ISO_8859_1);
        assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>"), xml);
        assertTrue(xml.contains("<doc a=\"(c)\">(c) &#x20AC; \u00fc</doc>"), xml);
    }

    @Test
    void commandRunsWithItsEnvironmentAndOutputGoesToAVariable() throws Exception {
        Path gone = Files.writeString(dir.resolve("gone.txt"), "x");
        conf(new CommandlineModule(pipeline), "Commandline", "sh -c \"echo hello $WHO\"",
                "CommandlineEnvvars", "WHO=\"there\"", "RedirectStdout", "upcast:said").performAction();
        assertEquals("hello there", pipeline.getPipelineVariable("said", "").toString().trim());
        conf(new CommandlineModule(pipeline), "Commandline", "upcast:delete-file \"" + gone + "\"").performAction();
        assertFalse(Files.exists(gone));
    }

    @Test
    void nestedPipelineLoadsAndStopsAtItsOwnLicenceCheck() throws Exception {
        Path doc = Files.copy(Path.of("src/test/resources/de/lanrovia/upcast/example.ucdoc"), dir.resolve("inner.ucdoc"));
        Path in = Files.writeString(dir.resolve("in.xml"), "<book/>");
        String vars = "SourceFile=\"" + in + "\" DestinationFolder=\"" + dir + "\"";
        assertEquals(ExecutionResult.CONTINUE, conf(new ExternalPipelineProcessor(pipeline), "SourceFile", doc.toString(),
                "RequiredComponentVersion", "0.1", "PipelineVariables", vars).performAction());
        assertEquals(ExecutionResult.TERMINATE, conf(new ExternalPipelineProcessor(pipeline), "SourceFile", doc.toString(),
                "PipelineVariables", vars).performAction());
        assertFalse(Files.exists(dir.resolve("in.xml.xml")));
    }

    @Test
    void sectionsNestByHeadingLevel() {
        DomHelper doc = pipeline.getPipelineState();
        Element body = doc.createInternalElement("body");
        doc.getDocument().appendChild(body);
        for (String level : new String[] {"", "1", "", "2", "1"}) {
            Element par = doc.createInternalElement("par");
            par.setTextContent("t" + level);
            if (!level.isEmpty()) doc.setInternalAttribute(par, "heading-level", level);
            body.appendChild(par);
        }
        conf(new Sectioner(pipeline)).performAction();
        assertEquals("par section section", names(body));
        Element first = (Element) body.getChildNodes().item(1);
        assertEquals("par par section", names(first));
        assertEquals("2", doc.getInternalAttribute((Element) first.getChildNodes().item(2), "level"));
    }

    @Test
    void markedSiblingsAreGrouped() {
        DomHelper doc = pipeline.getPipelineState();
        Element root = doc.createInternalElement("doc");
        doc.getDocument().appendChild(root);
        for (String name : new String[] {"par", "item", "item", "par", "item"}) root.appendChild(doc.createInternalElement(name));
        conf(new UplTreeProcessor(pipeline), "UPLCode", "#namespace uci \"http://www.infinity-loop.de/namespace/2006/upcast-internal\";\n"
                + "[element(uci:item)] { set-painter(list, {this}); }\n").performAction();
        conf(new GrouperModule(pipeline)).performAction();
        assertEquals("par block par block", names(root));
        Element group = (Element) root.getChildNodes().item(1);
        assertEquals("list", doc.getInternalAttribute(group, "type"));
        assertEquals("item item", names(group));
    }

    @Test
    void anEndToEndPainterStartsAfterThePreviousEnd() {
        DomHelper doc = pipeline.getPipelineState();
        Element root = doc.createInternalElement("doc");
        doc.getDocument().appendChild(root);
        for (String name : new String[] {"par", "item", "item", "par"}) root.appendChild(doc.createInternalElement(name));
        conf(new UplTreeProcessor(pipeline), "UPLCode", "#namespace uci \"http://www.infinity-loop.de/namespace/2006/upcast-internal\";\n"
                + "[element(uci:par)] { mark-end(list); }\n[element(uci:item)] { set-painter(list, {\"end*end\"}); }\n").performAction();
        conf(new GrouperModule(pipeline)).performAction();
        assertEquals("par block", names(root));
        assertEquals("item item par", names((Element) root.getChildNodes().item(1)));
    }

    private static String names(Element e) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < e.getChildNodes().getLength(); i++)
            if (e.getChildNodes().item(i) instanceof Element) sb.append(' ').append(e.getChildNodes().item(i).getLocalName());
        return sb.toString().trim();
    }
}
