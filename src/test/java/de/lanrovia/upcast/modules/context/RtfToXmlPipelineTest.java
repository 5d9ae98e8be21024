package de.lanrovia.upcast.modules.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.app.AbstractComponent.ExecutionResult;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.modules.Module;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A pipeline of rtfimport, xmlexport and css run from behind the licence check (each module's
 * AbstractComponent.execute, which Module.execute hands on to once its check has passed), with
 * the modules' default settings (a pipelinevars module sets the temporary items folder).
 */
class RtfToXmlPipelineTest {

    private static final String NS = "http://www.infinity-loop.de/namespace/2006/upcast-internal";
    private static final String CSS = "http://www.infinity-loop.de/namespace/2006/upcast-css";

    @Test
    void rtfBecomesAnXmlFileAndAStyleSheet(@TempDir Path dir) throws Throwable {
        String row = "\\trowd\\cellx2000\\cellx4000";
        Path rtf = Files.writeString(dir.resolve("in.rtf"), "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\froman Times;}}"
            + "{\\stylesheet{\\s0 Normal;}{\\s1\\b\\fs32 Heading 1;}}"
            + "{\\*\\listtable{\\list\\listtemplateid1{\\listlevel\\levelnfc0\\levelstartat1{\\leveltext\\'02\\'00.;}"
            + "{\\levelnumbers\\'01;}\\fi-360\\li720}\\listid100}}"
            + "{\\*\\listoverridetable{\\listoverride\\listid100\\listoverridecount0\\ls1}}"
            + "{\\s1\\b\\fs32 Title\\par}\\pard Some {\\b bold} and {\\i italic} text.\\par"
            + "{\\listtext 1.\\tab}\\pard\\ls1\\fi-360\\li720 First\\par{\\listtext 2.\\tab}\\pard\\ls1\\fi-360\\li720 Second\\par"
            + row + "\\pard\\intbl A\\cell B\\cell\\row\\pard End{\\xe {Orchard}}{\\chftn{\\footnote\\pard Note.}} with "
            + "{\\field{\\*\\fldinst HYPERLINK \"http://example.org/\"}{\\fldrslt a link}} and "
            + "{\\field{\\*\\fldinst FORMCHECKBOX {\\*\\formfield{\\fftype1\\ffres1{\\*\\ffname Box}}}}{\\fldrslt }}\\par}");
        UpcastApplication app = new UpcastApplication();
        app.initialize();
        Pipeline pipeline = new Pipeline(app, null, Module.ClientType.API, "test", null);
        Module[] modules = { new RtfImporter(pipeline), new XmlExportModule(pipeline), new CssExporter(pipeline) };
        pipeline.addModule(modules[0], "rtfimport");
        pipeline.addModule(modules[1], "xmlexport");
        pipeline.addModule(modules[2], "css");
        pipeline.setPipelineVariable("TemporaryItemsFolder", dir.toString());
        modules[0].setParameter("SourceFile", rtf.toString());
        modules[1].setParameter("DestinationFile", dir.resolve("out.xml").toString());
        modules[2].setParameter("DestinationFile", dir.resolve("out.css").toString());

        MethodHandle run = MethodHandles.privateLookupIn(Module.class, MethodHandles.lookup()).findSpecial(
                AbstractComponent.class, "execute", MethodType.methodType(ExecutionResult.class), Module.class);
        pipeline.init();
        pipeline.updateConfiguration();
        pipeline.reset();
        for (Module module : modules) {
            module.init();
            assertEquals(ExecutionResult.CONTINUE, (ExecutionResult) run.invoke(module), module.toString());
            module.cleanup();
        }

        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document xml = f.newDocumentBuilder().parse(dir.resolve("out.xml").toFile());
        Element title = (Element) xml.getElementsByTagNameNS(NS, "par").item(0);
        assertEquals("Title", title.getTextContent());
        assertEquals("Heading 1", title.getAttributeNS(NS, "rawclass"));
        String text = Files.readString(dir.resolve("out.xml"));
        assertTrue(text.contains("font-weight=\"bold\"") && text.contains("font-style=\"italic\""), text);
        assertEquals(2, xml.getElementsByTagNameNS(NS, "item").getLength());
        assertEquals("Second", xml.getElementsByTagNameNS(NS, "item").item(1).getTextContent());
        // tables are written in the HTML table model by default
        assertEquals("B", xml.getElementsByTagNameNS("http://www.w3.org/HTML/1998/html4", "td").item(1).getTextContent());

        // the index entry goes to indextargets only
        assertEquals("Orchard", xml.getElementsByTagNameNS(NS, "indextarget").item(0).getTextContent().trim());
        assertFalse(xml.getElementsByTagNameNS(NS, "body").item(0).getTextContent().contains("Orchard"), text);
        assertEquals("Note.", ((Element) xml.getElementsByTagNameNS(NS, "footnote").item(0)).getElementsByTagNameNS(NS, "content").item(0).getTextContent().trim());
        assertEquals("http://example.org/", ((Element) xml.getElementsByTagNameNS(NS, "link").item(0)).getAttributeNS(NS, "href"));
        assertEquals("1", ((Element) xml.getElementsByTagNameNS(NS, "formcheckbox").item(0)).getAttributeNS(NS, "selected-value"));
        // the default filter: paragraphs keep css:*, list items keep uci:* only, other elements
        // lose css:* and the style texts
        assertEquals("bold", title.getAttributeNS(CSS, "font-weight"));
        Element item = (Element) xml.getElementsByTagNameNS(NS, "item").item(0);
        Element link = (Element) xml.getElementsByTagNameNS(NS, "link").item(0);
        // the items' numbers are the texts of their \listtext groups, not the level's template
        assertEquals("1.\t2.\t", item.getAttributeNS(NS, "numberingtext") + ((Element) item.getNextSibling()).getAttributeNS(NS, "numberingtext"), text);
        assertFalse(item.hasAttributeNS(CSS, "widows") || link.hasAttributeNS(CSS, "font-size") || link.hasAttributeNS(NS, "fullStyle"), text);

        String css = Files.readString(dir.resolve("out.css"));
        assertTrue(css.contains("*[class~=Heading\\A0 1] {"), css);
        assertTrue(css.contains("font-weight: bold;"), css);
    }
}
