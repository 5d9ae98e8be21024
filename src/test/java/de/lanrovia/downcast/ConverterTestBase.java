package de.lanrovia.downcast;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.context.RtfExporter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Assumptions;

/**
 * An rtfexport module in a pipeline of an API application, for driving the converters directly,
 * behind the module's licence check.
 */
abstract class ConverterTestBase
{
	static RtfExporter newExporter() throws Exception
	{
		UpcastApplication app = new UpcastApplication();
		app.initialize();
		Pipeline pipeline = new Pipeline(app, null, Module.ClientType.API, "j3-test", null);
		RtfExporter exporter = new RtfExporter(pipeline);
		exporter.initializeConfiguration();
		return exporter;
	}

	static File writeImage(Path dir, String name) throws Exception
	{
		File f = dir.resolve(name).toFile();
		ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	/** the text that LibreOffice reads from an RTF file (the test is skipped where it is not installed) */
	static String readBack(Path rtf) throws Exception
	{
		Assumptions.assumeTrue(new File("/usr/bin/libreoffice").canExecute(), "libreoffice not installed");
		Path out = rtf.resolveSibling("readback");
		Process p = new ProcessBuilder("libreoffice", "-env:UserInstallation=" + out.resolve("profile").toUri(), "--headless",
			"--convert-to", "txt:Text (encoded):UTF8", "--outdir", out.toString(), rtf.toString())
			.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		p.waitFor();
		String name = rtf.getFileName().toString();
		return new String(Files.readAllBytes(out.resolve(name.substring(0, name.lastIndexOf('.')) + ".txt")), "UTF-8");
	}

	static String read(Path p) throws Exception
	{
		return new String(Files.readAllBytes(p), "ISO-8859-1");
	}
}
