/*
 * Drives the running application's Swing UI from the test thread. It opens pipeline documents and
 * opens the Preferences and Pipeline Settings dialogs from their menu entry and button. It visits
 * each tab and checks that text typed there is saved on Close. It also opens the About, system
 * information and log windows. Component work goes through onEdt, and waiting goes through await
 * and waitWhile, inherited from GuiDriver.
 */
package de.lanrovia.upcast;

import static org.junit.jupiter.api.Assertions.*;

import de.lanrovia.upcast.menu.LogWindow;
import de.lanrovia.upcast.menu.PipelineSettingsDialog;
import de.lanrovia.upcast.menu.PreferencesDialog;
import de.lanrovia.upcast.menu.SystemInfoWindow;
import de.lanrovia.upcast.modules.ui.PipelineUI;

import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/** The Preferences and Pipeline Settings dialogs with their tabs, and the Help menu's windows. */
class AppUIDialogsTest extends GuiDriver {

    /** shows each tab, types into the text area of the named one and closes with the dialog's Close button */
    static void eachTab(Window d, String tab, String text) throws Exception {
        // The first tabbed pane found in the dialog holds all of its tabs.
        JTabbedPane tabs = find(d, JTabbedPane.class, t -> true);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // k is an effectively final copy of i for use in the lambdas.
            int k = i;
            // Selecting a tab must make its component show, and onEdt hands that back as the
            // asserted value.
            assertTrue(onEdt(() -> { tabs.setSelectedIndex(k); return tabs.getSelectedComponent().isShowing(); }), tabs.getTitleAt(i));
            if (tabs.getTitleAt(i).equals(tab))
                onEdt(() -> { find((Container) tabs.getSelectedComponent(), JTextArea.class, a -> true).setText(text); return null; });
        }
        AbstractButton close = find(d, AbstractButton.class, b -> "Close".equals(b.getText()));
        // The click is queued rather than run with invokeAndWait, so the test thread goes on to
        // wait until the dialog is hidden.
        SwingUtilities.invokeLater(close::doClick);
        waitWhile(d::isShowing);
        assertFalse(d.isShowing());
    }

    @Test
    void preferencesAndPipelineSettingsWithEachTab() throws Exception {
        PipelineUI f = open(app, write(new File(home, "settings.ucdoc"), "PipelineVariablesModule"));
        menu(f, "prefs");
        eachTab(await(PreferencesDialog.class, d -> true), "Font Configuration", "Arial=/fonts/arial.ttf");
        // Closing the dialog stores the typed text as the FontConfiguration preference.
        assertEquals("Arial=/fonts/arial.ttf", app.getPreferenceAsString("FontConfiguration", ""));

        AbstractButton settings = find(f, AbstractButton.class, b -> b.getText() != null && b.getText().startsWith("Pipeline Settings"));
        // The click is queued for the same reason: the test thread must be free to await the
        // dialog it opens.
        SwingUtilities.invokeLater(settings::doClick);
        eachTab(await(PipelineSettingsDialog.class, d -> true), "Documentation", "Converts the test files.");
        // The Documentation tab's text ends up as the pipeline's ModuleDocumentation parameter.
        assertEquals("Converts the test files.", f.getPipeline().getParameterString("ModuleDocumentation", ""));
    }

    @Test
    void preferencesWithARecentCountThatIsNoNumberStillCloseAndSave() throws Exception {
        PipelineUI f = open(app, write(new File(home, "recent.ucdoc"), "PipelineVariablesModule"));
        // The count is stored as a Long and shown in a text field as 17, which is then given text
        // that is no number. Close must still work and save the other tab's value.
        onEdt(() -> { app.setPreference("RecentDocumentsCount", Long.valueOf(17)); return null; });
        menu(f, "prefs");
        PreferencesDialog d = await(PreferencesDialog.class, x -> true);
        onEdt(() -> { find(d, JTextField.class, t -> "17".equals(t.getText())).setText("ten"); return null; });
        eachTab(d, "Font Configuration", "Courier=/fonts/cour.ttf");
        assertEquals("Courier=/fonts/cour.ttf", app.getPreferenceAsString("FontConfiguration", ""));
    }

    @Test
    void closingAWindowWhenNoRecentDocumentsAreKept() throws Exception {
        PipelineUI a = open(app, write(new File(home, "kept.ucdoc"), "PipelineVariablesModule"));
        PipelineUI b = open(app, write(new File(home, "notkept.ucdoc"), "PipelineVariablesModule"));
        // After a is closed the count of kept documents is set to 0, so closing b runs with no
        // recent documents kept. The test passes as long as that does not throw.
        onEdt(() -> { app.removeDocument(a); app.setPreference("RecentDocumentsCount", Long.valueOf(0)); return null; });
        try {
            onEdt(() -> { app.removeDocument(b); return null; });
        } finally {
            // The count goes back to 10 even on failure, so the preference is not left at 0.
            onEdt(() -> { app.setPreference("RecentDocumentsCount", Long.valueOf(10)); return null; });
        }
    }

    @Test
    void helpAboutInformationLogfile() throws Exception {
        PipelineUI f = open(app, write(new File(home, "help.ucdoc"), "PipelineVariablesModule"));
        menu(f, "about");
        // The About window is a plain JFrame, found by its title.
        Window about = await(JFrame.class, w -> w.getTitle().startsWith("About"));
        assertTrue(find(about, JTextComponent.class, t -> true).getText().contains("Website"));
        onEdt(() -> { about.dispose(); return null; });

        menu(f, "sysinfo");
        SystemInfoWindow info = await(SystemInfoWindow.class, w -> true);
        String text = find(info, JTextArea.class, t -> true).getText();
        // The system information names the open document, help.ucdoc.
        assertTrue(text.contains("SYSTEM EXECUTION ENVIRONMENT") && text.contains("help.ucdoc"), text);
        menu(info, "close");

        // the log window shows the log file, with what the program logged
        app.getLogger().error("a message for the log window");
        // The error is logged before the window opens, so the window has to show it from the log
        // file.
        menu(f, "logfile");
        LogWindow log = await(LogWindow.class, w -> true);
        JTextPane pane = find(log, JTextPane.class, t -> true);
        // The pane's text is polled until the message appears, then checked.
        waitWhile(() -> !pane.getText().contains("a message for the log window"));
        assertTrue(pane.getText().contains("a message for the log window"), pane.getText());
        menu(log, "close");
    }
}
