package de.lanrovia.upcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.app.AbstractComponent.ExecutionResult;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.context.PipelineVariablesModule;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.ExternalLogSystemDriver;

/**
 * The example document run from behind the licence check: Pipeline.execute and Module.execute
 * refuse without a licence, so this does what they do once their check has passed (the pipeline's
 * init, configuration and reset, then each module's AbstractComponent.execute in order).
 */
class PipelineBehindLicenceTest {
    @TempDir
    Path dir;

    @Test
    void variablesImportAndExportDoTheirWork() throws Throwable {
        Path doc = Files.copy(Path.of("src/test/resources/de/lanrovia/upcast/example.ucdoc"), dir.resolve("example.ucdoc"));
        Path in = Files.writeString(dir.resolve("in.xml"), "<book><title>Hello pipeline</title><p id=\"a\">text</p></book>");
        Files.createDirectories(dir.resolve("out"));
        RunPipeline app = new RunPipeline(new DiskFile(doc.toString()), new String[] { doc.toString(),
                "-p", "SourceFile", in.toString(), "-p", "DestinationFolder", dir.resolve("out").toString() },
                ExternalLogSystemDriver.getLoggingBridge());
        Field f = RunPipeline.class.getDeclaredField("pipeline");
        f.setAccessible(true);
        Pipeline pipeline = (Pipeline) f.get(app);

        // the body of AbstractComponent.execute that the two checks hand on to
        MethodHandle run = MethodHandles.privateLookupIn(Module.class, MethodHandles.lookup()).findSpecial(
                AbstractComponent.class, "execute", MethodType.methodType(ExecutionResult.class), Module.class);
        pipeline.init();
        pipeline.updateConfiguration();
        pipeline.reset();
        assertEquals(3, pipeline.getModules().size());
        for (Object o : pipeline.getModules()) {
            Module module = (Module) o;
            module.init();
            assertEquals(ExecutionResult.CONTINUE, (ExecutionResult) run.invoke(module), module.toString());
            module.cleanup();
        }

        assertEquals("example run", pipeline.getPipelineVariableString("Stamp", null));
        String xml = Files.readString(dir.resolve("out/in.xml"));
        assertTrue(xml.contains("Hello pipeline") && xml.contains("text"), xml);
    }

    /** a module that throws stops the run with a fatal entry instead of passing for a success */
    @Test
    void moduleThatThrowsTerminatesTheRun() throws Exception {
        UpcastApplication app = new UpcastApplication();
        app.initialize();
        Pipeline pipeline = new Pipeline(app, null, Module.ClientType.API, "throwing", null);
        pipeline.addModule(new PipelineVariablesModule(pipeline) {
            @Override
            public void init() {
                throw new IllegalStateException("module failed");
            }
        }, "pipelinevars");
        assertEquals(ExecutionResult.TERMINATE, pipeline.performAction());
        assertNotNull(pipeline.getLogEventCollector().getEntryByCode(-167));
    }

    /** a pipeline that needs a newer build, checked on the event thread: Abort stops the run */
    @Test
    void abortOnTheBuildDialogTerminates() throws Exception {
        UpcastApplication app = new UpcastApplication();
        app.initialize();
        Pipeline pipeline = new Pipeline(app, null, Module.ClientType.GUI, "newer", null);
        pipeline.setParameter("RequiredBuildNumber", Integer.valueOf(app.getBuild() + 1));
        AtomicReference<Object> mode = new AtomicReference<>();
        SwingUtilities.invokeLater(() -> mode.set(pipeline.getActionMode()));
        JDialog dialog = GuiDriver.await(JDialog.class, d -> d.getTitle().startsWith("upCast Version Error"));
        JButton abort = GuiDriver.find(dialog, JButton.class, b -> "Abort".equals(b.getText()));
        SwingUtilities.invokeAndWait(abort::doClick);
        GuiDriver.waitWhile(() -> mode.get() == null);
        assertEquals(AbstractComponent.ActionMode.TERMINATE, mode.get());
    }
}
