package de.lanrovia.upcast.menu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.lanrovia.common.Constants;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.security.MessageDigest;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The dialogs of the Help and Pipeline menus, shown under a display (the tests are skipped without one). */
class MenuDialogsTest {

    private static <T extends Component> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static boolean tryPassword(byte[] hash, String typed) throws Exception {
        boolean[] accepted = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            PasswordDialog d = new PasswordDialog(null, false, hash);
            find(d.getContentPane(), JPasswordField.class).setText(typed);
            find(d.getContentPane(), JButton.class).doClick();
            accepted[0] = d.isPasswordAccepted();
            d.dispose();
        });
        return accepted[0];
    }

    @Test
    void editLockPasswordIsCheckedAgainstItsMd5() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        byte[] hash = MessageDigest.getInstance("MD5").digest("secret".getBytes());
        assertTrue(tryPassword(hash, "secret"));
        assertFalse(tryPassword(hash, "guess"));
    }

    @Test
    void licenseAgreementShowsTheBundledText() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        String[] text = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                LicenseDialog d = new LicenseDialog(null);
                text[0] = find(d.getContentPane(), JTextArea.class).getText();
                d.dispose();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(text[0].contains("License Agreement"));
    }

    @Test
    void statusIconsLoad() {
        assumeFalse(GraphicsEnvironment.isHeadless());
        for (Icon icon : Constants.gIcons) {
            assertNotNull(icon);
            assertTrue(icon.getIconWidth() > 0);
        }
    }
}
