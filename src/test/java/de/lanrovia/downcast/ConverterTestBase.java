package de.lanrovia.downcast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.app.AbstractComponent.ExecutionResult;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.context.RtfExporter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Assumptions;

/**
 * The rtfexport module in a pipeline of an API application, run from behind the licence check.
 */
abstract class ConverterTestBase
{
	/** runs the module on in, writing out */
	static void export(Path in, Path out, String... params) throws Throwable
	{
		Pipeline pipeline = newPipeline();
		RtfExporter exporter = new RtfExporter(pipeline);
		pipeline.addModule(exporter, "rtfexport");
		exporter.setParameter("SourceFile", in.toString());
		exporter.setParameter("DestinationFile", out.toString());
		for (int i = 0; i < params.length; i += 2)
			exporter.setParameter(params[i], params[i + 1]);
		run(pipeline, exporter);
	}

	static Pipeline newPipeline() throws Exception
	{
		UpcastApplication app = new UpcastApplication();
		app.initialize();
		return new Pipeline(app, null, Module.ClientType.API, "rtfexport-test", null);
	}

	/** runs the pipeline's modules in order: the body of AbstractComponent.execute that the licence checks hand on to */
	static void run(Pipeline pipeline, Module... modules) throws Throwable
	{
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
