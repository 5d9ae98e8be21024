package de.lanrovia.upcast.modules.context;

import static de.lanrovia.upcast.modules.context.RtfImporterTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Lists, tables and sections of an RTF file in the imported tree. */
class RtfImportStructureTest {

    @Test
    void tableRowsKeepTheirCellTextsBetweenPlainParagraphs(@TempDir File dir) throws Exception {
        String row = "\\trowd\\cellx2000\\cellx4000";
        Document doc = importRtf(dir, HEAD + "\\pard Before\\par"
            + row + "\\pard\\intbl A\\cell B\\cell\\row"
            + row + "\\pard\\intbl C\\cell D\\cell\\row\\pard After\\par}");
        assertEquals(1, doc.getElementsByTagNameNS(NS, "table").getLength());
        assertEquals(2, doc.getElementsByTagNameNS(NS, "row").getLength());
        NodeList cells = doc.getElementsByTagNameNS(NS, "cell");
        assertEquals(4, cells.getLength());
        for (int i = 0; i < 4; i++)
            assertEquals("ABCD".substring(i, i + 1), cells.item(i).getTextContent());
        assertEquals("2", ((Element) doc.getElementsByTagNameNS(NS, "table").item(0)).getAttributeNS(NS, "columns"));
        assertEquals("BeforeABCDAfter", body(doc).getTextContent());
    }

    @Test
    void columnPercentagesOfSixEqualColumnsAddUpTo100(@TempDir File dir) throws Exception {
        String row = "\\trowd\\cellx1000\\cellx2000\\cellx3000\\cellx4000\\cellx5000\\cellx6000";
        Document doc = importRtf(dir, HEAD + row + "\\pard\\intbl A\\cell B\\cell C\\cell D\\cell E\\cell F\\cell\\row\\pard After\\par}");
        Element table = (Element) doc.getElementsByTagNameNS(NS, "table").item(0);
        assertEquals("17\ueeee16\ueeee17\ueeee17\ueeee16\ueeee17", table.getAttributeNS(NS, "tablecolwidths-percent"));
    }

    @Test
    void numberedParagraphsFormOneListBetweenPlainParagraphs(@TempDir File dir) throws Exception {
        // as word processors write them: the number as text in front, for readers without lists
        String item = "{\\listtext 1.\\tab}\\pard\\ls1\\ilvl0\\fi-360\\li720 ";
        Document doc = importRtf(dir, HEAD
            + "{\\*\\listtable{\\list\\listtemplateid1{\\listlevel\\levelnfc0\\levelstartat1"
            + "{\\leveltext\\'02\\'00.;}{\\levelnumbers\\'01;}\\fi-360\\li720}\\listid100}}"
            + "{\\*\\listoverridetable{\\listoverride\\listid100\\listoverridecount0\\ls1}}"
            + "\\pard Intro\\par" + item + "First\\par" + item + "Second\\par\\pard After\\par}");
        NodeList lists = doc.getElementsByTagNameNS(NS, "list");
        assertEquals(1, lists.getLength());
        NodeList items = doc.getElementsByTagNameNS(NS, "item");
        assertEquals(2, items.getLength());
        assertEquals("First", items.item(0).getTextContent());
        assertEquals("Second", items.item(1).getTextContent());
        NodeList pars = body(doc).getChildNodes();
        assertEquals("Intro", pars.item(1).getTextContent());
        assertEquals(lists.item(0), pars.item(2));
        assertEquals("After", pars.item(3).getTextContent());
    }

    @Test
    void sectionBreakStartsANewPart(@TempDir File dir) throws Exception {
        Document doc = importRtf(dir, HEAD + "\\pard One\\par\\sect\\sectd\\pard Two\\par}");
        NodeList parts = doc.getElementsByTagNameNS(NS, "part");
        assertEquals(2, parts.getLength());
        assertEquals("Two", parts.item(1).getNextSibling().getTextContent());
    }

    private static Element body(Document doc) {
        return (Element) doc.getElementsByTagNameNS(NS, "body").item(0);
    }
}
