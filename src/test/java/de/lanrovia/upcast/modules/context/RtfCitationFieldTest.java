package de.lanrovia.upcast.modules.context;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.modules.Module;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** A CITATION field of an RTF file becomes a citation with one sourceref per source in the imported tree. */
class RtfCitationFieldTest {

    private static final String NS = "http://www.infinity-loop.de/namespace/2006/upcast-internal";

    @Test
    void citationSourcesWithPagesAndLanguage(@TempDir Path dir) throws Exception {
        Path rtf = Files.writeString(dir.resolve("in.rtf"), "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\froman Times;}}"
                + "\\pard As shown {\\field{\\*\\fldinst CITATION Smith01 \\\\p \"12-14\" \\\\l 1031 \\\\m Doe99}{\\fldrslt (Smith)}}.\\par}");
        UpcastApplication app = new UpcastApplication();
        app.initialize();
        Pipeline pipeline = new Pipeline(app, null, Module.ClientType.API, "citation", null);
        RtfImporter importer = new RtfImporter(pipeline);
        pipeline.addModule(importer, "rtfimport");
        importer.setParameter("SourceFile", rtf.toString());
        importer.performAction();

        Document doc = pipeline.getDomHelper().getDocument();
        NodeList refs = doc.getElementsByTagNameNS(NS, "sourceref");
        assertEquals(2, refs.getLength());
        Element first = (Element) refs.item(0);
        assertEquals("Smith01", first.getAttributeNS(NS, "tag"));
        assertEquals("12-14", first.getAttributeNS(NS, "pageref-text"));
        assertEquals(false, first.getAttributeNS("http://www.w3.org/XML/1998/namespace", "lang").isEmpty());
        assertEquals("Doe99", ((Element) refs.item(1)).getAttributeNS(NS, "tag"));
        assertEquals("citation", ((Element) first.getParentNode()).getLocalName());
    }
}
