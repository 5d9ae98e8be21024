package de.lanrovia.upcast;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.common.Constants;
import de.lanrovia.upcast.gui.SystemInfoWindow;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

/** The system information window of the first part's windows, with its own menu bar. */
class SystemInfoWindowTest extends GuiDriver {

    /** without a pipeline window it shows the program's values; Save is off in its menu; Close remembers where it stood */
    @Test
    void showsTheValuesAndRemembersItsBounds() throws Exception {
        SystemInfoWindow w = onEdt(() -> {
            SystemInfoWindow s = new SystemInfoWindow(app, null);
            s.setVisible(true);
            return s;
        });
        String text = find(w.getContentPane(), JTextArea.class, t -> true).getText();
        assertTrue(text.startsWith(app.collectSystemValues("", "\n").substring(0, 20)), text);
        assertFalse(find(w.getJMenuBar(), JMenuItem.class, i -> "save".equals(i.getActionCommand())).isEnabled());
        assertTrue(find(w.getJMenuBar(), JMenuItem.class, i -> "close".equals(i.getActionCommand())).isEnabled());

        onEdt(() -> { find(w.getContentPane(), JButton.class, b -> "Close".equals(b.getText())).doClick(); return null; });
        assertFalse(w.isShowing());
        assertNotNull(app.getPreferenceAsRectangle(Constants.kWindowStateParamPrefix + "systeminfo.bounds", null));
    }
}
