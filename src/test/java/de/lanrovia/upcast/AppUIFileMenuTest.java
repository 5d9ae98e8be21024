package de.lanrovia.upcast;

import static org.junit.jupiter.api.Assertions.*;

import de.lanrovia.upcast.modules.Module;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.upcast.gui.PasswordDialog;
import de.lanrovia.upcast.gui.TemplateAssistantUI;
import de.lanrovia.upcast.menu.PipelineSettingsDialog;
import de.lanrovia.upcast.modules.ui.PipelineUI;
import de.lanrovia.util.HexEncoder;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The main window's File and Pipeline menus: new, new from template, open, add a module, save, save as, run. */
class AppUIFileMenuTest extends GuiDriver {

    static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static String clipboard() throws Exception {
        Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
        return c.isDataFlavorAvailable(DataFlavor.stringFlavor) ? (String) c.getData(DataFlavor.stringFlavor) : "";
    }

    @Test
    void newOpenAddModuleSaveAndSaveAs() throws Exception {
        // the program starts with an untitled pipeline; File New gives another
        PipelineUI untitled = await(PipelineUI.class, f -> f.getPipeline().getParamFile() == null);
        menu(untitled, "new");
        PipelineUI fresh = await(PipelineUI.class, f -> f != untitled && f.getPipeline().getParamFile() == null);
        assertEquals(0, fresh.getPipeline().getModules().size());

        File file = write(new File(home, "open.ucdoc"), "PipelineVariablesModule");
        menu(fresh, "open");
        pick(file.getName());
        PipelineUI opened = await(PipelineUI.class, f -> f.getPipeline().getParamFile() != null
                && f.getPipeline().getParamFile().getName().equals("open.ucdoc"));
        assertEquals(1, opened.getPipeline().getModules().size());

        // what the Add button's popup item does: add the module and select it
        onEdt(() -> {
            ((PipelineUI.ModuleListModel) opened.ModulesList.getModel()).addNewModuleInstance("xmlimport");
            opened.ModulesList.setSelectedIndex(1);
            return null;
        });
        assertEquals(2, opened.getPipeline().getModules().size());
        // Edit > Copy as UPL on the module list gives the module's run-module call
        waitWhile(() -> onEdt(() -> {
            opened.toFront();
            opened.ModulesList.requestFocus();
            return opened.getFocusOwner() != opened.ModulesList;
        }));
        menu(opened, "copyupl");
        waitWhile(() -> !clipboard().startsWith("run-module( xmlimport"));
        assertTrue(clipboard().startsWith("run-module( xmlimport"), clipboard());
        menu(opened, "save");
        waitWhile(() -> !text(file).contains("XmlImporter"));
        assertTrue(text(file).contains("XmlImporter"));

        menu(opened, "saveas");
        pick("copy.ucdoc");
        File copy = new File(home, "copy.ucdoc");
        waitWhile(() -> !copy.exists() || !text(copy).contains("XmlImporter"));
        assertTrue(text(copy).contains("XmlImporter"));
        assertEquals(copy.getPath(), opened.getPipeline().getParamFile().toLocalPathString());
        // the saved document reads back with its modules
        PipelineUI reread = onEdt(() -> new PipelineUI(copy.getPath(), app));
        assertEquals("XmlImporter", reread.getPipeline().getModules().get(1).getClass().getSimpleName());
        onEdt(() -> { reread.dispose(); return null; });
    }

    @Test
    void newFromTemplateListsTheTemplatesAndCreatesACopy() throws Exception {
        File templates = new File(home, "templates");
        new File(templates, "Report").mkdirs();
        write(new File(templates, "Report/template.ucdoc"), "PipelineVariablesModule", "XmlImporter");
        PipelineUI f = open(app, write(new File(home, "from.ucdoc"), "PipelineVariablesModule"));
        onEdt(() -> {
            app.setPreference("PipelineTemplatePaths", templates.getPath());
            app.getPreferences().setPreference(DiskFile.kLocationParamPrefix + "pipeline", home.getPath());
            return null;
        });
        menu(f, "newfromtemplate");
        TemplateAssistantUI assistant = await(TemplateAssistantUI.class, x -> true);
        JList list = onEdt(() -> find(assistant, JList.class, x -> true));
        assertEquals(1, (int) onEdt(() -> list.getModel().getSize()));
        onEdt(() -> { list.setSelectedIndex(0); return null; });
        SwingUtilities.invokeLater(find(assistant, JButton.class, b -> "Create\u2026".equals(b.getText()))::doClick);
        pick("Mine");
        PipelineUI created = await(PipelineUI.class, x -> x.getPipeline().getParamFile() != null
                && x.getPipeline().getParamFile().getName().equals("Mine.ucdoc"));
        assertEquals(new File(home, "Mine/Mine.ucdoc").getPath(), created.getPipeline().getParamFile().toLocalPathString());
        assertEquals(2, created.getPipeline().getModules().size());
    }

    @Test
    void theChosenTemplateStaysChosenWhenTheAssistantIsActivatedAgain() throws Exception {
        File templates = new File(home, "letters");
        new File(templates, "Letter").mkdirs();
        write(new File(templates, "Letter/template.ucdoc"), "PipelineVariablesModule");
        TemplateAssistantUI assistant = onEdt(() -> {
            app.setPreference("PipelineTemplatePaths", templates.getPath());
            return new TemplateAssistantUI(app);
        });
        JList list = find(assistant, JList.class, x -> true);
        JButton create = find(assistant, JButton.class, b -> "Create\u2026".equals(b.getText()));
        // the user picks the template, switches to another window and comes back
        boolean[] chosen = onEdt(() -> {
            list.setSelectedIndex(0);
            for (WindowListener l : assistant.getWindowListeners()) l.windowActivated(new WindowEvent(assistant, WindowEvent.WINDOW_ACTIVATED));
            boolean[] r = { list.getSelectedIndex() == 0, create.isEnabled() };
            assistant.dispose();
            return r;
        });
        assertTrue(chosen[0] && chosen[1]);
    }

    @Test
    void pasteAModuleAndSaveToParameterSet() throws Exception {
        // what Edit > Paste and File > Save to Parameter Set do with the document's pipeline
        File doc = write(new File(home, "set.ucdoc"), "PipelineVariablesModule", "XmlImporter");
        Pipeline p = Pipeline.create(app, null, Module.ClientType.API, new DiskFile(doc.getPath()), null);
        p.getModule(1).setModuleInstanceNameUser("Import");
        p.insertModuleXML(p.getModule(1).createTransferable().getTransferData(DataFlavor.stringFlavor).toString(), 2);
        assertEquals("Import", p.getModule(2).getModuleInstanceNameUser());
        assertTrue(p.save(new OutputProxy(new DiskFile(doc.getPath()))));
        assertTrue(p.saveParameterSet(new OutputProxy(new DiskFile(home.getPath() + "/set.ucpar"))));
        // the window's closing save still writes a pipeline, and the parameter set opens on it
        assertTrue(p.save(new OutputProxy(new DiskFile(doc.getPath()))));
        assertTrue(text(doc).contains("type=\"upcast-pipeline\""), text(doc));
        Pipeline set = Pipeline.create(app, null, Module.ClientType.API, new DiskFile(home.getPath() + "/set.ucpar"), null);
        assertTrue(set.isParamSet());
        assertEquals(3, set.getModules().size());
    }

    @Test
    void movingTheLastModuleDownKeepsIt() throws Exception {
        // the pipeline step behind nudging a module down, asked for the last module
        File doc = write(new File(home, "move.ucdoc"), "PipelineVariablesModule", "XmlImporter");
        Pipeline p = Pipeline.create(app, null, Module.ClientType.API, new DiskFile(doc.getPath()), null);
        assertEquals(1, p.moveModuleDown(1));
        assertEquals(2, p.getModules().size());
        assertEquals("XmlImporter", p.getModule(1).getClass().getSimpleName());
    }

    @Test
    void runStopsAtTheLicenceCheck() throws Exception {
        PipelineUI f = open(app, write(new File(home, "run.ucdoc"), "PipelineVariablesModule", "XmlImporter"));
        // the main window with the pipeline open, as the user sees it
        onEdt(() -> { f.ModulesList.setSelectedIndex(1); return null; });
        BufferedImage shot = onEdt(() -> {
            f.validate();
            BufferedImage img = new BufferedImage(f.getWidth(), f.getHeight(), BufferedImage.TYPE_INT_RGB);
            f.paint(img.getGraphics());
            return img;
        });
        ImageIO.write(shot, "png", new File(System.getProperty("java.io.tmpdir"), "appui-main-window.png"));

        menu(f, "runpipeline");
        JDialog refusal = await(JDialog.class, d -> all(d, new java.util.ArrayList<>()).stream()
                .anyMatch(c -> c instanceof JTextPane && ((JTextPane) c).getText().equals("*** NO LICENSE ***")));
        onEdt(() -> { find(refusal, JButton.class, b -> true).doClick(); return null; });
        waitWhile(f::isRunning);
        assertFalse(f.isRunning());
    }

    /** types a password into the edit-lock prompt that the Unlock button opens */
    static void unlock(PipelineUI f, String password) throws Exception {
        AbstractButton unlock = find(f, AbstractButton.class, b -> "Unlock\u2026".equals(b.getText()));
        SwingUtilities.invokeLater(unlock::doClick);
        PasswordDialog d = await(PasswordDialog.class, x -> true);
        onEdt(() -> {
            find(d, JPasswordField.class, x -> true).setText(password);
            find(d, JButton.class, b -> "OK".equals(b.getText())).doClick();
            return null;
        });
        waitWhile(d::isShowing);
        onEdt(() -> null);
    }

    @Test
    void simpleViewShowsTheParametersAndItsLockOpensWithThePassword() throws Exception {
        PipelineUI f = open(app, write(new File(home, "simple.ucdoc"), "PipelineVariablesModule"));
        // the parameter and the edit lock as the Pipeline Settings dialog stores them
        f.getPipeline().setParameter("ParameterDefinitions", "SourceFile { type: filechooser; default: \"in.xml\"; }");
        f.getPipeline().setParameter("EditLockPassword", HexEncoder.encode(MessageDigest.getInstance("MD5").digest("secret".getBytes())));
        menu(f, "simpleui");
        waitWhile(() -> !f.getPipeline().getParameterBooleanResolve("ShowSimpleUI", false));
        JTextField field = onEdt(() -> find(f, JTextField.class, t -> "#iloop#SourceFile".equals(t.getName())));
        assertTrue(field.isShowing());
        assertEquals("in.xml", field.getText());

        unlock(f, "guess");
        assertFalse(f.getPipeline().isUnlocked());
        unlock(f, "secret");
        PipelineSettingsDialog settings = await(PipelineSettingsDialog.class, d -> true);
        assertTrue(f.getPipeline().isUnlocked());
        SwingUtilities.invokeLater(find(settings, AbstractButton.class, b -> "Close".equals(b.getText()))::doClick);
        waitWhile(settings::isShowing);
    }
}
