package de.lanrovia.upcast.modules.editor;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.lanrovia.upcast.AppUI;
import de.lanrovia.upcast.menu.LicenseDialog;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The document window of the desktop program on a pipeline document: add a module, save, reopen. */
class ModuleFrameTest {

    @TempDir
    File home;

    private static <T> T onEdt(Callable<T> c) throws Exception {
        Object[] r = new Object[1];
        Exception[] ex = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try { r[0] = c.call(); } catch (Exception e) { ex[0] = e; }
        });
        if (ex[0] != null) throw ex[0];
        @SuppressWarnings("unchecked") T t = (T) r[0];
        return t;
    }

    @Test
    void opensAddsSavesAndReopens() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("user.home", home.getPath());
        File doc = new File(home, "test.ucdoc");
        Files.write(doc.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<preferences type=\"upcast-pipeline\" version=\"4\">\n"
                + "  <pref name=\"pipeline\u00a71\u00a7ModuleClasses\" type=\"List\"><item type=\"String\">de.lanrovia.upcast.modules.context.PipelineVariablesModule</item></pref>\n"
                + "  <pref name=\"pipeline\u00a71\u00a7ModuleCount\" type=\"Integer\">1</pref>\n"
                + "  <pref name=\"pipeline\u00a71\u00a7ModuleInstanceIDs\" type=\"List\"><item type=\"String\">2</item></pref>\n"
                + "</preferences>\n").getBytes(StandardCharsets.UTF_8));

        // the first launch shows the licence agreement; accept it as the user would
        Timer accept = new Timer(200, e -> {
            for (Window w : Window.getWindows())
                if (w instanceof LicenseDialog && w.isShowing()) ((LicenseDialog) w).acceptLicense(null);
        });
        accept.start();
        AppUI app = onEdt(() -> new AppUI(new String[0]));
        accept.stop();

        ModuleFrame f = onEdt(() -> new ModuleFrame(doc.getPath(), app));
        onEdt(() -> { app.addDocument(f); f.setVisible(true); return null; });
        assertTrue(f.isShowing());
        assertEquals(1, f.getPipeline().getModules().size());

        assertNotNull(onEdt(() -> f.addModule("xmlimport")));
        assertEquals(2, f.getPipeline().getModules().size());
        assertTrue(onEdt(() -> f.saveDocument(ModuleFrame.kSaveModeInvokedByUser)));

        ModuleFrame g = onEdt(() -> new ModuleFrame(doc.getPath(), app));
        assertEquals(2, g.getPipeline().getModules().size());
        assertEquals("de.lanrovia.upcast.modules.context.XmlImporter", g.getPipeline().getModules().get(1).getClass().getName());
        onEdt(() -> { f.dispose(); g.dispose(); return null; });
    }
}
