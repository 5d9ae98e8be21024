package de.lanrovia.upcast;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.lanrovia.upcast.menu.LicenseDialog;
import de.lanrovia.upcast.modules.ui.PipelineUI;
import de.lanrovia.util.inout.DiskFile;

import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Drives the desktop program from a test class: starts it once, finds its windows, clicks its menus, closes them at the end. */
abstract class GuiDriver {

    @TempDir
    static File home;

    static AppUI app;

    /** starts the program with its settings in the home folder, accepting the licence agreement as the user would */
    @BeforeAll
    static void start() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("user.home", home.getPath());
        // the GTK file chooser can crash the JVM in its file-filter callback; AWT's own file dialog is used
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
        Timer accept = new Timer(200, e -> {
            for (Window w : Window.getWindows())
                if (w instanceof LicenseDialog && w.isShowing()) ((LicenseDialog) w).acceptLicense(null);
        });
        accept.start();
        app = onEdt(() -> new AppUI(new String[0]));
        accept.stop();
        // the file dialogs open in the home folder
        app.getPreferences().setPreference(DiskFile.kLocationParamPrefix + "configurations", home.getPath());
    }

    /** closes the program's windows, so that later tests start without them */
    @AfterAll
    static void closeAll() throws Exception {
        onEdt(() -> { for (Window w : Window.getWindows()) w.dispose(); return null; });
    }

    static <T> T onEdt(Callable<T> c) throws Exception {
        Object[] r = new Object[1];
        Exception[] ex = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try { r[0] = c.call(); } catch (Exception e) { ex[0] = e; }
        });
        if (ex[0] != null) throw ex[0];
        @SuppressWarnings("unchecked") T t = (T) r[0];
        return t;
    }

    /** waits for a showing window of the given kind that passes the test */
    static <T extends Window> T await(Class<T> kind, Predicate<T> test) throws Exception {
        for (int i = 0; i < 400; i++) {
            for (Window w : Window.getWindows())
                if (kind.isInstance(w) && w.isShowing() && test.test(kind.cast(w))) return kind.cast(w);
            Thread.sleep(50);
        }
        throw new AssertionError("no " + kind.getSimpleName() + " showed");
    }

    static void waitWhile(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && condition.call(); i++) Thread.sleep(50);
    }

    static List<Component> all(Container c, List<Component> out) {
        for (Component k : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
            out.add(k);
            if (k instanceof Container) all((Container) k, out);
        }
        return out;
    }

    static <T extends Component> T find(Container c, Class<T> kind, Predicate<T> test) {
        for (Component k : all(c, new ArrayList<>()))
            if (kind.isInstance(k) && test.test(kind.cast(k))) return kind.cast(k);
        throw new AssertionError("no " + kind.getSimpleName() + " found");
    }

    /** clicks the menu item with the given action command on a later turn of the event queue (it may open a modal dialog) */
    static void menu(JFrame f, String command) {
        JMenuItem item = find(f.getJMenuBar(), JMenuItem.class, i -> command.equals(i.getActionCommand()));
        SwingUtilities.invokeLater(item::doClick);
    }

    /** answers the open file dialog with a file name in the folder it shows */
    static void pick(String name) throws Exception {
        FileDialog d = await(FileDialog.class, x -> true);
        onEdt(() -> { d.setFile(name); d.setVisible(false); return null; });
    }

    /** writes a pipeline document with modules of the given module.context classes */
    static File write(File file, String... classes) throws Exception {
        StringBuilder names = new StringBuilder(), ids = new StringBuilder();
        for (int i = 0; i < classes.length; i++) {
            names.append("<item type=\"String\">de.lanrovia.upcast.modules.context.").append(classes[i]).append("</item>");
            ids.append("<item type=\"String\">").append(i + 2).append("</item>");
        }
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<preferences type=\"upcast-pipeline\" version=\"4\">\n"
                + "<pref name=\"pipeline\u00a71\u00a7ModuleClasses\" type=\"List\">" + names + "</pref>\n"
                + "<pref name=\"pipeline\u00a71\u00a7ModuleCount\" type=\"Integer\">" + classes.length + "</pref>\n"
                + "<pref name=\"pipeline\u00a71\u00a7ModuleInstanceIDs\" type=\"List\">" + ids + "</pref>\n</preferences>\n")
                .getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** opens a pipeline document as Open Recent does, and gives its window */
    static PipelineUI open(AppUI app, File file) throws Exception {
        assertTrue(onEdt(() -> app.openDocument(file.getPath())));
        return await(PipelineUI.class, f -> f.getPipeline().getParamFile() != null
                && f.getPipeline().getParamFile().toLocalPathString().equals(file.getPath()));
    }
}
