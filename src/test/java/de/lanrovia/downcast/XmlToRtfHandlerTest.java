package de.lanrovia.downcast;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.modules.context.XmlExportModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlToRtfHandlerTest extends ConverterTestBase
{
	@TempDir
	Path dir;

	@Test
	void convertsXmlWithItsCssStylesheet() throws Throwable
	{
		Files.write(dir.resolve("doc.css"), (".Head { display: block; font-weight: bold; font-size: 16pt; }\n.Em { display: inline; font-style: italic; }\n"
			+ "list { list-style-type: decimal; }\n").getBytes("UTF-8"));
		Path xml = dir.resolve("doc.xml");
		Files.write(xml, ("<?xml version='1.0'?>\n<?xml-stylesheet href=\"doc.css\" type=\"text/css\"?>\n"
			+ "<document><par class='Head'>Heading text</par><par>Body <inline class='Em'>stressed</inline> end</par>"
			+ "<list><item><par>First</par></item><item><par>Second</par></item></list>"
			+ "<table><tr><td><par>A1</par></td><td><par>B1</par></td></tr></table></document>").getBytes("UTF-8"));
		Path rtf = dir.resolve("doc.rtf");

		export(xml, rtf);

		String result = read(rtf);
		assertTrue(result.startsWith("{\\rtf1"), result);
		assertTrue(result.contains("Head;") && result.contains("Em;"), "styles of the CSS classes in the style sheet");
		assertTrue(result.indexOf("Heading text") < result.indexOf("stressed"), result);
		assertTrue(result.contains("\\b") && result.contains("\\i"), "bold heading, italic inline");
		String text = readBack(rtf);
		assertTrue(text.matches("(?s).*Heading text\\R+Body stressed end\\R+\\s*1\\s+First\\R+\\s*2\\s+Second\\R+A1\\R+B1\\s*"), text);
	}

	/** a table whose head rows follow its body keeps each row's height */
	@Test
	void rowHeightsFollowReorderedRows() throws Throwable
	{
		Path xml = dir.resolve("doc.xml");
		Files.write(xml, ("<document><table><tbody><tr><td style='height: 2in'><par>Body</par></td></tr></tbody>"
			+ "<thead><tr><td><par>Head</par></td></tr></thead></table></document>").getBytes("UTF-8"));
		Path rtf = dir.resolve("doc.rtf");

		export(xml, rtf);

		String result = read(rtf);
		assertTrue(result.indexOf("\\trrh") > result.indexOf("Head"), result);
	}

	/** the XML that rtfimport and xmlexport write of an RTF file goes back to RTF */
	@Test
	void ownXmlExportGoesBackToRtf() throws Throwable
	{
		String png = HexFormat.of().formatHex(Files.readAllBytes(writeImage(dir, "pic.png").toPath()));
		Path rtf = Files.writeString(dir.resolve("in.rtf"), "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Times;}}{\\info{\\title Round trip}}"
			+ "{\\*\\listtable{\\list\\listtemplateid1{\\listlevel\\levelnfc0\\levelstartat1{\\leveltext\\'02\\'00.;}{\\levelnumbers\\'01;}}\\listid1}}"
			+ "{\\*\\listoverridetable{\\listoverride\\listid1\\listoverridecount0\\ls1}}"
			+ "\\pard Some {\\b bold} text.{\\xe {Orchard}}\\par\\pard\\ls1 First\\par\\pard\\ls1 Second\\par"
			+ "\\trowd\\cellx2000\\cellx4000\\pard\\intbl A1\\cell B1\\cell\\row"
			+ "\\pard Picture {\\pict\\pngblip\\picw16\\pich8 " + png + "} end\\par}");
		Pipeline pipeline = newPipeline();
		Module importer = new RtfImporter(pipeline), xmlExport = new XmlExportModule(pipeline);
		pipeline.addModule(importer, "rtfimport");
		pipeline.addModule(xmlExport, "xmlexport");
		pipeline.setPipelineVariable("TemporaryItemsFolder", dir.toString());
		importer.setParameter("SourceFile", rtf.toString());
		xmlExport.setParameter("DestinationFile", dir.resolve("out.xml").toString());
		run(pipeline, importer, xmlExport);

		export(dir.resolve("out.xml"), dir.resolve("back.rtf"));

		String result = read(dir.resolve("back.rtf"));
		assertTrue(result.contains("{\\title Round trip}") && result.contains("\\pngblip"), "document info and picture");
		String text = readBack(dir.resolve("back.rtf"));
		assertTrue(text.matches("(?s).*Some bold text\\.\\R+.*First\\R+.*Second\\R+A1\\R+B1\\R+Picture\\s+end\\s*"), text);
	}

	/** the columns of a table's second colgroup keep their widths */
	@Test
	void widthsOfTwoColgroups() throws Throwable
	{
		Path xml = dir.resolve("doc.xml");
		Files.write(xml, ("<document><table><colgroup><col width='1in'/></colgroup><colgroup><col width='2in'/></colgroup>"
			+ "<tr><td><par>A1</par></td><td><par>B1</par></td></tr></table></document>").getBytes("UTF-8"));
		Path rtf = dir.resolve("doc.rtf");

		export(xml, rtf);

		String result = read(rtf);
		assertTrue(result.contains("\\cellx1440") && result.contains("\\cellx4320"), result);
	}

	/** a stylesheet PI whose href is in single quotes */
	@Test
	void stylesheetHrefInSingleQuotes() throws Throwable
	{
		Files.write(dir.resolve("doc.css"), ".Head { display: block; font-weight: bold; }\n".getBytes("UTF-8"));
		Path xml = dir.resolve("doc.xml");
		Files.write(xml, ("<?xml version='1.0'?>\n<?xml-stylesheet href='doc.css' type='text/css'?>\n"
			+ "<document><par class='Head'>Heading text</par><par>Body</par></document>").getBytes("UTF-8"));
		Path rtf = dir.resolve("doc.rtf");

		export(xml, rtf);

		String result = read(rtf);
		assertTrue(result.contains("Head;") && result.contains("\\b"), result);
		assertTrue(result.indexOf("Heading text") < result.indexOf("Body"), result);
	}

	/** a heading in a section without list numbering */
	@Test
	void headingOfAnUnnumberedSection() throws Throwable
	{
		Path xml = dir.resolve("doc.xml");
		Files.write(xml, "<document><part><section><heading>Chapter</heading><par>Body text</par></section></part></document>".getBytes("UTF-8"));
		Path rtf = dir.resolve("doc.rtf");

		export(xml, rtf);

		String text = readBack(rtf);
		assertTrue(text.matches("(?s).*Chapter\\R+Body text\\s*"), text);
	}

	/** a document info number that is not numeric is written as 0 */
	@Test
	void nonNumericDocumentInfoNumber() throws Throwable
	{
		Path xml = dir.resolve("doc.xml");
		Files.write(xml, ("<document><documentinfo><property name='numberOfPages' type='number' value='many'/></documentinfo>"
			+ "<par>Body text</par></document>").getBytes("UTF-8"));
		Path rtf = dir.resolve("doc.rtf");

		export(xml, rtf);

		String result = read(rtf);
		assertTrue(result.contains("{\\nofpages0}"), result);
		String text = readBack(rtf);
		assertTrue(text.matches("(?s).*Body text\\s*"), text);
	}

	/** a downcast PI whose instruction follows a blank line sets the whitespace handler */
	@Test
	void downcastInstructionAfterBlankLine() throws Throwable
	{
		Path xml = dir.resolve("doc.xml");
		Files.write(xml, ("<document><?downcast # handler\n\nsetglobalparameter WhitespaceHandlerClass de.lanrovia.downcast.rtflib.CSS3WhiteSpaceHandler?>"
			+ "<par>one    two</par></document>").getBytes("UTF-8"));
		Path rtf = dir.resolve("doc.rtf");

		export(xml, rtf);

		String result = read(rtf);
		assertTrue(result.contains("one two"), result);
	}

	/** a textbox's line is as wide as its widest border */
	@Test
	void textboxLineWidthIsTheWidestBorder() throws Throwable
	{
		Path xml = dir.resolve("doc.xml");
		Files.write(xml, "<document><par>Before <textbox style='border: solid 1pt; border-top-width: 3pt'><par>Boxed</par></textbox></par></document>".getBytes("UTF-8"));
		Path rtf = dir.resolve("doc.rtf");

		export(xml, rtf);

		String result = read(rtf);
		assertTrue(result.contains("{\\sn lineWidth}{\\sv 38100}"), result);
	}
}
