/*
 * Converts a small XSL-FO document to RTF and checks the raw RTF for the matching control words.
 * The document holds a sized heading, a bold inline, a footnote, a one-item list, a two-column
 * table and an image. The test then checks the text read back from the RTF for order and line
 * breaks.
 */
package de.lanrovia.downcast;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XslFoToRtfHandlerTest extends ConverterTestBase
{
	@TempDir
	Path dir;

	@Test
	void convertsBlocksInlinesListTableFootnoteAndImage() throws Throwable
	{
		// The image goes into the same temp directory as in.fo, because the external-graphic names
		// it only by the relative pic.png.
		writeImage(dir, "pic.png");
		Path fo = dir.resolve("in.fo");
		Files.write(fo, ("<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
			+ "<fo:simple-page-master master-name='A4'><fo:region-body/></fo:simple-page-master></fo:layout-master-set>"
			+ "<fo:page-sequence master-reference='A4'><fo:flow flow-name='xsl-region-body'>"
			+ "<fo:block font-size='18pt'>Title</fo:block>"
			+ "<fo:block>One <fo:inline font-weight='bold'>two</fo:inline> three"
			+ "<fo:footnote><fo:inline>1</fo:inline><fo:footnote-body><fo:block>Note</fo:block></fo:footnote-body></fo:footnote></fo:block>"
			+ "<fo:list-block><fo:list-item><fo:list-item-label><fo:block>1.</fo:block></fo:list-item-label>"
			+ "<fo:list-item-body><fo:block>Item</fo:block></fo:list-item-body></fo:list-item></fo:list-block>"
			+ "<fo:table><fo:table-column column-width='60mm'/><fo:table-column column-width='40mm'/><fo:table-body><fo:table-row><fo:table-cell><fo:block>A1</fo:block></fo:table-cell>"
			+ "<fo:table-cell><fo:block>B1</fo:block></fo:table-cell></fo:table-row></fo:table-body></fo:table>"
			+ "<fo:block><fo:external-graphic src=\"url('pic.png')\"/></fo:block>"
			+ "</fo:flow></fo:page-sequence></fo:root>").getBytes("UTF-8"));
		Path rtf = dir.resolve("out.rtf");

		export(fo, rtf, "SourceFormat", "xslfo");

		String result = read(rtf);
		assertTrue(result.startsWith("{\\rtf1"), result);
		assertTrue(result.indexOf("Title") < result.indexOf("two") && result.indexOf("two") < result.indexOf("Item"), result);
		assertTrue(result.contains("\\b"), "bold inline");
		assertTrue(result.contains("\\footnote"), "footnote");
		assertTrue(result.contains("\\ls"), "list");
		assertTrue(result.contains("\\cell") && result.contains("A1") && result.contains("B1"), "table");
		// \cellx gives each cell's right edge from the start of the row in twips, at 1440 per
		// inch. 60 mm is 60 / 25.4 * 1440 = 3401.6, rounded to 3402. The second edge is at 60 + 40
		// = 100 mm, which is 5669.3, rounded to 5670.
		assertTrue(result.contains("\\cellx3402") && result.contains("\\cellx5670"), "column widths 60mm and 40mm");
		// The search starts after B1 because an evaluation picture is written first, so the first
		// \pict in the file is not the test image.
		assertTrue(result.indexOf("\\pict", result.indexOf("B1")) > 0, "image after the table (the evaluation picture comes first)");
		String text = readBack(rtf);
		// In the read-back text the footnote mark runs straight on as three1, the list label and
		// its item are parted by spaces, and each table cell stands on its own line.
		assertTrue(text.matches("(?s).*Title\\R+One two three1\\R+\\s*1\\.\\s+Item\\R+A1\\R+B1\\s*"), text);
	}
}
