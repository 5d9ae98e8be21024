package de.lanrovia.upcast.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.lanrovia.upcast.menu.LicenseDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateAssistantUITest {

    @TempDir
    File home;

    /** the developer entry point starts the application and shows the assistant window with the application's settings */
    @Test
    void mainShowsTheAssistant() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("user.home", home.getPath());
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
        LookAndFeel before = UIManager.getLookAndFeel();
        Timer accept = new Timer(200, e -> {
            for (Window w : Window.getWindows())
                if (w instanceof LicenseDialog && w.isShowing()) ((LicenseDialog) w).acceptLicense(null);
        });
        accept.start();
        try {
            TemplateAssistantUI.main(new String[0]);
            TemplateAssistantUI shown = null;
            for (int i = 0; i < 400 && shown == null; i++) {
                for (Window w : Window.getWindows())
                    if (w instanceof TemplateAssistantUI && w.isShowing()) shown = (TemplateAssistantUI) w;
                if (shown == null) Thread.sleep(50);
            }
            assertTrue(shown != null, "the assistant window showed");
            // without a stored preference "Show on startup" starts selected
            JCheckBox showOnStartup = null;
            for (Component c : allOf(shown.getContentPane()))
                if (c instanceof JCheckBox) showOnStartup = (JCheckBox) c;
            assertTrue(showOnStartup.isSelected());

            // a template path lists the subfolders that hold a template.ucdoc, and shows the selected one's documentation
            File report = new File(home, "templates/Report");
            report.mkdirs();
            new File(home, "templates/Notes").mkdirs();
            Files.write(new File(report, "template.ucdoc").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<preferences type=\"upcast-pipeline\" version=\"4\">\n"
                    + "<pref name=\"pipeline\u00a71\u00a7ModuleDocumentation\" type=\"String\">Makes reports.</pref>\n"
                    + "<pref name=\"pipeline\u00a71\u00a7ModuleCount\" type=\"Integer\">0</pref>\n</preferences>\n")
                    .getBytes(StandardCharsets.UTF_8));
            TemplateAssistantUI assistant = shown;
            JList list = (JList) allOf(shown.getContentPane()).stream().filter(c -> c instanceof JList).findFirst().get();
            JEditorPane info = (JEditorPane) allOf(shown.getContentPane()).stream().filter(c -> c instanceof JEditorPane).findFirst().get();
            // in one turn of the event queue, since each activation of the window reloads the list
            String[] seen = new String[2];
            SwingUtilities.invokeAndWait(() -> {
                assistant.app.setPreference("PipelineTemplatePaths", new File(home, "templates").getPath());
                for (WindowListener l : assistant.getWindowListeners()) l.windowActivated(new WindowEvent(assistant, WindowEvent.WINDOW_ACTIVATED));
                seen[0] = "" + list.getModel().getSize();
                list.setSelectedIndex(0);
                seen[1] = info.getText();
            });
            assertEquals("1", seen[0]);
            assertTrue(seen[1].contains("Makes reports."));
        } finally {
            accept.stop();
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) w.dispose();
                try { UIManager.setLookAndFeel(before); } catch (Exception e) { throw new RuntimeException(e); }
            });
        }
    }

    private static List<Component> allOf(Container c) {
        List<Component> out = new ArrayList<>();
        for (Component k : c.getComponents()) {
            out.add(k);
            if (k instanceof Container) out.addAll(allOf((Container) k));
        }
        return out;
    }
}
