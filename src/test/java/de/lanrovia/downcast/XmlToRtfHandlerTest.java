package de.lanrovia.downcast;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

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
}
