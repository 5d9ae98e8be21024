package de.lanrovia.upcast.modules.context;

import static de.lanrovia.upcast.modules.context.RtfImporterTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Footnotes, fields (hyperlink, form fields, page reference, citation) and index entries of an RTF file in the imported tree. */
class RtfImportNotesAndFieldsTest {

    @Test
    void footnoteGoesToTheNoteFlowAndTheParagraphContinues(@TempDir File dir) throws Exception {
        Document doc = importRtf(dir, HEAD + "{\\stylesheet{\\s0 Normal;}{\\cs15\\super footnote reference;}}"
            + "\\pard Text{\\cs15\\super\\chftn{\\footnote\\pard{\\cs15\\super\\chftn} The note.}} here.\\par\\pard Next\\par}");
        NodeList notes = doc.getElementsByTagNameNS(NS, "footnote");
        assertEquals(1, notes.getLength());
        Element note = (Element) notes.item(0);
        assertEquals("The note.", note.getElementsByTagNameNS(NS, "content").item(0).getTextContent().trim());
        assertEquals("1", note.getElementsByTagNameNS(NS, "reference").item(0).getTextContent());
        Element ref = (Element) doc.getElementsByTagNameNS(NS, "contentref").item(0);
        assertEquals(note.getAttributeNS(NS, "id"), ref.getAttributeNS(NS, "idref"));
        NodeList pars = ((Element) doc.getElementsByTagNameNS(NS, "body").item(0)).getElementsByTagNameNS(NS, "par");
        assertEquals("Text here.", pars.item(0).getTextContent());
        assertEquals("Next", pars.item(1).getTextContent());
    }

    @Test
    void hyperlinkKeepsItsTargetAndText(@TempDir File dir) throws Exception {
        Document doc = importRtf(dir, HEAD + "\\pard See {\\field{\\*\\fldinst HYPERLINK \"http://example.org/page\"}"
            + "{\\fldrslt the page}} now.\\par}");
        Element link = (Element) doc.getElementsByTagNameNS(NS, "link").item(0);
        assertEquals("http://example.org/page", link.getAttributeNS(NS, "href"));
        assertEquals("the page", link.getTextContent());
        assertEquals("See the page now.", doc.getElementsByTagNameNS(NS, "par").item(0).getTextContent());
    }

    /** a SYMBOL field with only its character code, without font or size */
    @Test
    void symbolFieldWithoutSwitchesGivesItsCharacter(@TempDir File dir) throws Exception {
        Document doc = importRtf(dir, HEAD + "\\pard A{\\field{\\*\\fldinst SYMBOL 66}{\\fldrslt X}}C\\par}");
        // without a font the character is kept in the private use area
        assertEquals("A\uF042C", doc.getElementsByTagNameNS(NS, "par").item(0).getTextContent());
    }

    /** a field group without an instruction leaves the text around it */
    @Test
    void fieldWithoutInstructionKeepsTheParagraph(@TempDir File dir) throws Exception {
        Document doc = importRtf(dir, HEAD + "\\pard A{\\field}B\\par}");
        assertEquals("AB", doc.getElementsByTagNameNS(NS, "par").item(0).getTextContent());
    }

    @Test
    void formFieldsKeepTheirNamesAndValues(@TempDir File dir) throws Exception {
        Document doc = importRtf(dir, HEAD + "\\pard Box {\\field{\\*\\fldinst FORMCHECKBOX {\\*\\formfield{\\fftype1\\ffres1"
            + "{\\*\\ffname Check1}}}}{\\fldrslt }} and {\\field{\\*\\fldinst FORMTEXT {\\*\\formfield{\\fftype0{\\*\\ffname Name1}"
            + "{\\*\\ffdeftext Hello}}}}{\\fldrslt Typed}} or {\\field{\\*\\fldinst FORMDROPDOWN {\\*\\formfield{\\fftype2\\ffres1"
            + "{\\*\\ffname Drop1}{\\*\\ffl One}{\\*\\ffl Two}}}}{\\fldrslt }} end.\\par}");
        Element box = (Element) doc.getElementsByTagNameNS(NS, "formcheckbox").item(0);
        assertEquals("Check1", box.getAttributeNS(NS, "fieldname"));
        assertEquals("1", box.getAttributeNS(NS, "selected-value"));
        Element text = (Element) doc.getElementsByTagNameNS(NS, "formtext").item(0);
        assertEquals("Name1", text.getAttributeNS(NS, "fieldname"));
        assertEquals("Hello", text.getAttributeNS(NS, "default-value"));
        assertEquals("Typed", text.getTextContent());
        Element drop = (Element) doc.getElementsByTagNameNS(NS, "formdropdown").item(0);
        assertEquals("1", drop.getAttributeNS(NS, "selected-value"));
        Element list = (Element) doc.getElementsByTagNameNS(NS, "choicelist").item(0);
        assertEquals(drop.getAttributeNS(NS, "choicelistref"), list.getAttributeNS(NS, "id"));
        assertEquals("OneTwo", list.getTextContent());
        assertEquals("Box  and Typed or  end.", doc.getElementsByTagNameNS(NS, "par").item(0).getTextContent());
    }

    @Test
    void bookmarkIndexEntryAndPageReference(@TempDir File dir) throws Exception {
        Document doc = importRtf(dir, HEAD + "\\pard {\\*\\bkmkstart sec1}Target{\\*\\bkmkend sec1}{\\xe {Term}}.\\par"
            + "\\pard See page {\\field{\\*\\fldinst PAGEREF sec1 \\\\h}{\\fldrslt 1}}.\\par}");
        assertEquals("sec1", ((Element) doc.getElementsByTagNameNS(NS, "target").item(0)).getAttributeNS(NS, "id"));
        Element entry = (Element) doc.getElementsByTagNameNS(NS, "indexentry").item(0);
        assertEquals("Term", entry.getTextContent());
        assertEquals("1", entry.getAttributeNS(NS, "indexlevel"));
        Element ref = (Element) doc.getElementsByTagNameNS(NS, "reference").item(0);
        assertEquals("#sec1", ref.getAttributeNS(NS, "href"));
        assertEquals("pagenumber", ref.getAttributeNS(NS, "refdisplay"));
    }

    @Test
    void referenceToALoneQuoteKeepsTheImport(@TempDir File dir) throws Exception {
        Document doc = importRtf(dir, HEAD + "\\pard See {\\field{\\*\\fldinst PAGEREF \" sec1\"}{\\fldrslt 1}}.\\par\\pard After\\par}");
        assertEquals("After", doc.getElementsByTagNameNS(NS, "par").item(1).getTextContent());
    }

    /** a note reference to a bookmark outside any footnote leaves the tree processors running */
    @Test
    void noteReferenceWithoutFootnoteStopsNoTreeProcessor(@TempDir File dir) throws Exception {
        RtfImporter importer = rtfImporter(dir, HEAD + "\\pard {\\*\\bkmkstart b1}X{\\*\\bkmkend b1} see "
            + "{\\field{\\*\\fldinst NOTEREF b1 \\\\h}{\\fldrslt 1}}.\\par}");
        importer.performAction();
        assertNull(importer.getLogEventCollector().getEntryByCode(-1));
    }

    /** a CITATION field becomes a citation with one sourceref per source */
    @Test
    void citationSourcesWithPagesAndLanguage(@TempDir File dir) throws Exception {
        Document doc = importRtf(dir, HEAD
                + "\\pard As shown {\\field{\\*\\fldinst CITATION Smith01 \\\\p \"12-14\" \\\\l 1031 \\\\m Doe99}{\\fldrslt (Smith)}}.\\par}");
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
