package de.lanrovia.downcast;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.upcast.modules.context.RtfExporter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlToRtfHandlerTest extends ConverterTestBase
{
	@TempDir
	Path dir;

	@Test
	void convertsXmlWithItsCssStylesheet() throws Exception
	{
		Files.write(dir.resolve("doc.css"), ".Head { display: block; font-weight: bold; font-size: 16pt; }\n.Em { display: inline; font-style: italic; }\n".getBytes("UTF-8"));
		Path xml = dir.resolve("doc.xml");
		Files.write(xml, ("<?xml version='1.0'?>\n<?xml-stylesheet href=\"doc.css\" type=\"text/css\"?>\n"
			+ "<document><par class='Head'>Heading text</par><par>Body <inline class='Em'>stressed</inline> end</par></document>").getBytes("UTF-8"));
		Path rtf = dir.resolve("doc.rtf");

		RtfExporter exporter = newExporter();
		XmlToRtfHandler handler = new XmlToRtfHandler(exporter);
		try (FileInputStream in = new FileInputStream(xml.toFile()); FileOutputStream out = new FileOutputStream(rtf.toFile()))
		{
			handler.convert(in, xml.toUri().toString(), out, rtf.toUri().toString());
		}

		String result = read(rtf);
		assertTrue(result.startsWith("{\\rtf1"), result);
		assertTrue(result.contains("Head;") && result.contains("Em;"), "styles of the CSS classes in the style sheet");
		assertTrue(result.indexOf("Heading text") < result.indexOf("stressed"), result);
		assertTrue(result.contains("\\b") && result.contains("\\i"), "bold heading, italic inline");
		String text = readBack(rtf);
		assertTrue(text.matches("(?s).*Heading text\\R+Body stressed end\\s*"), text);
	}
}
