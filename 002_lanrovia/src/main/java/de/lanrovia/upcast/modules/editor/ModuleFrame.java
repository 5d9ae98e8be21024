package de.lanrovia.upcast.modules.editor;

import de.lanrovia.common.Constants;
import de.lanrovia.license.UpcastLicense.LicenseStatus;
import de.lanrovia.upcast.AppUI;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.menu.LogWindow;
import de.lanrovia.upcast.menu.MainMenuBar;
import de.lanrovia.upcast.menu.PipelineSettingsDialog;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.Module.ClientType;
import de.lanrovia.upcast.util.UPLCallModuleParser;
import de.lanrovia.util.Triple;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.OutputProxy;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * The document window of a pipeline: the list of its modules on the left, the editor of the
 * selected module on the right, buttons to add, remove and move modules, to edit the pipeline
 * settings and to run the pipeline, and the progress of a run at the bottom.
 */
public class ModuleFrame extends JFrame {

    /** modes of the window: editing, or the pipeline settings dialog is open */
    public static final int kModeDefault = 0;
    public static final int kModeSettings = 1;

    /** saveDocument modes: asked by the user, on closing (ask first), on closing without asking */
    public static final int kSaveModeInvokedByUser = 1;
    public static final int kSaveModeConsequential = 2;
    public static final int kSaveModeConsequentialSilent = 3;

    private final AppUI app;
    private final Pipeline pipeline;

    /** the module list; AppUI finds it by its name "moduleList" */
    public final JList moduleList;

    private final JPanel editorPane = new JPanel(new BorderLayout());
    private final JSplitPane splitPane;
    private final JButton addButton = new JButton();
    private final JButton removeButton = new JButton();
    private final JButton upButton = new JButton();
    private final JButton downButton = new JButton();
    private final JButton settingsButton = new JButton("Pipeline Settings...");
    private final JButton runButton = new JButton("Run");
    private final JLabel taskLabel = new JLabel(" ");
    private final JLabel detailLabel = new JLabel(" ");
    private final JLabel resultLabel = new JLabel();
    private final JProgressBar progressBar = new JProgressBar();

    private Module shownModule = null;
    private String preselectedType = null;
    private int mode = kModeDefault;
    private boolean running = false;
    private boolean settingsOpen = false;
    private boolean simpleViewEnabled = false;
    private boolean modified = false;
    private final Map<String, Object> simpleViewValues = new HashMap<String, Object>();

    /**
     * Opens a pipeline document (.ucdoc or .ucpar) in a new window, or an untitled pipeline when
     * path is null.
     */
    public ModuleFrame(String path, AppUI theApp) throws Exception {
        app = theApp;
        pipeline = Pipeline.create(theApp, null, ClientType.GUI, path == null ? null : new DiskFile(path), this);

        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setIconImage(Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource("de/lanrovia/upcast/resources/images/upcast.png")));
        setJMenuBar(new MainMenuBar(theApp, this));

        moduleList = new JList(new ModuleListModel());
        moduleList.setName("moduleList");
        moduleList.setCellRenderer(new ModuleListCellRenderer());
        moduleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        moduleList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting())
                showEditor((Module) moduleList.getSelectedValue());
        });

        addButton.setIcon(icon("add-with-popup.gif"));
        addButton.setToolTipText("Add module");
        addButton.addActionListener(e -> showAddMenu());
        removeButton.setIcon(icon("remove.gif"));
        removeButton.setDisabledIcon(icon("remove-disabled.gif"));
        removeButton.setToolTipText("Remove module");
        removeButton.addActionListener(e -> removeModule());
        upButton.setIcon(icon("moveup.gif"));
        upButton.setDisabledIcon(icon("moveup-disabled.gif"));
        upButton.setToolTipText("Move module up");
        upButton.addActionListener(e -> moveModule(true));
        downButton.setIcon(icon("movedown.gif"));
        downButton.setDisabledIcon(icon("movedown-disabled.gif"));
        downButton.setToolTipText("Move module down");
        downButton.addActionListener(e -> moveModule(false));
        settingsButton.addActionListener(e -> openSettings());
        runButton.addActionListener(e -> runPipeline());

        JPanel listButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        listButtons.add(addButton);
        listButtons.add(removeButton);
        listButtons.add(upButton);
        listButtons.add(downButton);
        JPanel left = new JPanel(new BorderLayout());
        left.add(new JScrollPane(moduleList), BorderLayout.CENTER);
        left.add(listButtons, BorderLayout.SOUTH);
        left.setMinimumSize(new Dimension(180, 100));

        editorPane.add(new JLabel("Select a module to edit its settings.", JLabel.CENTER), BorderLayout.CENTER);
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, new JScrollPane(editorPane));
        splitPane.setDividerLocation(240);

        JPanel status = new JPanel(new BorderLayout(8, 0));
        JPanel labels = new JPanel(new BorderLayout());
        labels.add(taskLabel, BorderLayout.NORTH);
        labels.add(detailLabel, BorderLayout.SOUTH);
        status.add(resultLabel, BorderLayout.WEST);
        status.add(labels, BorderLayout.CENTER);
        JPanel runButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        runButtons.add(settingsButton);
        runButtons.add(runButton);
        status.add(runButtons, BorderLayout.EAST);
        status.add(progressBar, BorderLayout.SOUTH);

        getContentPane().add(splitPane, BorderLayout.CENTER);
        getContentPane().add(status, BorderLayout.SOUTH);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDocument(kSaveModeConsequential);
            }
        });

        setSize(820, 560);
        pipeline.getGuiController().applyBounds(true);
        refresh(true);
    }

    private ImageIcon icon(String name) {
        return new ImageIcon(getClass().getResource("/de/lanrovia/upcast/resources/images/" + name));
    }

    /** the list of the pipeline's modules */
    public class ModuleListModel extends AbstractListModel {
        public Object getElementAt(int index) {
            return pipeline.getModule(index);
        }

        public int getSize() {
            return pipeline.getModules().size();
        }

        public void changed() {
            fireContentsChanged(this, 0, Math.max(0, getSize() - 1));
        }

        /**
         * Selects the first module of the given type; with none in the pipeline, the type is
         * preselected for the next "add module".
         */
        public void select(String moduleType) {
            for (int i = 0; i < getSize(); i++) {
                if (pipeline.getModule(i).getInternalComponentClassName().equals(moduleType)) {
                    moduleList.setSelectedIndex(i);
                    return;
                }
            }
            preselectedType = moduleType;
        }
    }

    public final Pipeline getPipeline() {
        return pipeline;
    }

    public final AppUI getApp() {
        return app;
    }

    /** updates title, list, buttons and the editor from the pipeline */
    public void refresh(boolean firstRun) {
        setTitle(pipeline.getDisplayName());
        ((ModuleListModel) moduleList.getModel()).changed();
        if (!firstRun)
            pipeline.getGuiController().applyBounds(false);
        updateButtons();
        moduleList.repaint();
    }

    private void updateButtons() {
        boolean edit = !running && mode == kModeDefault && !isReadOnly();
        int sel = moduleList.getSelectedIndex();
        addButton.setEnabled(edit);
        removeButton.setEnabled(edit && sel >= 0);
        upButton.setEnabled(edit && sel > 0);
        downButton.setEnabled(edit && sel >= 0 && sel < pipeline.getModules().size() - 1);
        settingsButton.setEnabled(!running && mode == kModeDefault);
        runButton.setEnabled(!running && mode == kModeDefault);
        moduleList.setEnabled(!running && mode == kModeDefault);
    }

    private void showEditor(Module m) {
        storeEdits();
        shownModule = m;
        editorPane.removeAll();
        if (m != null) {
            JComponent ui = m.getEditorUI(this);
            if (ui != null) {
                m.readCurrentUIValues();
                editorPane.add(ui, BorderLayout.CENTER);
            } else {
                editorPane.add(new JLabel(m.getDisplayedComponentClassName() + ": no settings", JLabel.CENTER), BorderLayout.CENTER);
            }
        }
        editorPane.revalidate();
        editorPane.repaint();
        updateButtons();
    }

    /** writes the values of the shown editor back into its module */
    public void storeEdits() {
        if (shownModule != null)
            shownModule.storeCurrentUIValues();
    }

    private void showAddMenu() {
        JPopupMenu menu = new JPopupMenu();
        for (Object o : Pipeline.getModuleStack()) {
            final Triple t = (Triple) o;
            Module m = (Module) t.third();
            JMenuItem item = menu.add(m.getModuleClassNameWithLicensingInfo(pipeline.getEffectiveLicense(), ClientType.GUI));
            // modules the license does not enable are greyed out
            item.setEnabled(m.getLicensingState(pipeline.getEffectiveLicense(), ClientType.GUI) != LicenseStatus.Unlicensed);
            item.setFont(t.first().equals(preselectedType) ? item.getFont().deriveFont(java.awt.Font.BOLD) : item.getFont());
            item.addActionListener(e -> addModule((String) t.first()));
        }
        menu.show(addButton, 0, addButton.getHeight());
    }

    /** adds a new module of the given type after the selected one (or at the end) */
    public Module addModule(String moduleType) {
        Module m = Pipeline.instantiateModule(moduleType);
        if (m == null)
            return null;
        storeEdits();
        pipeline.addModule(m, pipeline.nextInstanceId());
        int sel = moduleList.getSelectedIndex();
        if (sel >= 0 && sel < pipeline.getModules().size() - 2) {
            pipeline.getModules().remove(m);
            pipeline.getModules().add(sel + 1, m);
        }
        changed();
        moduleList.setSelectedValue(m, true);
        return m;
    }

    private void removeModule() {
        int sel = moduleList.getSelectedIndex();
        if (sel < 0)
            return;
        int answer = new OptionDialog(getRootPane(), JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION,
                "Remove the module \"" + pipeline.getModule(sel).getModuleInstanceNameUser() + "\"?", null).showDialog();
        if (answer == JOptionPane.YES_OPTION)
            removeModuleAt(sel);
    }

    private void removeModuleAt(int index) {
        shownModule = null;
        moduleList.clearSelection();
        pipeline.removeModule(index);
        changed();
        if (pipeline.getModules().size() > 0)
            moduleList.setSelectedIndex(Math.min(index, pipeline.getModules().size() - 1));
    }

    private void moveModule(boolean up) {
        int sel = moduleList.getSelectedIndex();
        if (sel < 0)
            return;
        storeEdits();
        int pos = up ? pipeline.moveModuleUp(sel) : pipeline.moveModuleDown(sel);
        changed();
        moduleList.setSelectedIndex(Math.min(pos, pipeline.getModules().size() - 1));
    }

    private void changed() {
        modified = true;
        pipeline.setDirty(true);
        refresh(true);
    }

    private void openSettings() {
        storeEdits();
        new PipelineSettingsDialog(pipeline, this, true).setVisible(true);
        refresh(false);
    }

    // ------ clipboard

    /** copies the selected module to the clipboard as its XML fragment */
    public void copyModule() {
        Module m = (Module) moduleList.getSelectedValue();
        if (m != null) {
            storeEdits();
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(m.createTransferable(), null);
        }
    }

    public void cutModule() {
        int sel = moduleList.getSelectedIndex();
        if (sel >= 0) {
            copyModule();
            removeModuleAt(sel);
        }
    }

    /** inserts a module copied before, after the selected one */
    public void pasteModule() {
        try {
            String xml = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            int pos = moduleList.getSelectedIndex() + 1;
            if (pos == 0)
                pos = pipeline.getModules().size();
            pipeline.insertModuleXML(xml, pos);
            Module m = pipeline.getModule(pos);
            m.setPipeline(pipeline);
            m.setComponentInstanceID(pipeline.nextInstanceId());
            changed();
            moduleList.setSelectedIndex(pos);
        } catch (Exception e) {
            pipeline.getLogger().warn("the clipboard holds no module: " + e);
        }
    }

    public void duplicateModule() {
        if (moduleList.getSelectedIndex() >= 0) {
            copyModule();
            pasteModule();
        }
    }

    /** copies the selected module as a UPL call to the clipboard; false when none is selected */
    public boolean copyUplSelected() {
        Module m = (Module) moduleList.getSelectedValue();
        if (m == null)
            return false;
        storeEdits();
        try {
            UPLCallModuleParser parser = new UPLCallModuleParser();
            String xml = (String) m.createTransferable().getTransferData(DataFlavor.stringFlavor);
            // the parser reads local names, which only a namespace-aware parser gives
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            spf.newSAXParser().parse(new InputSource(new StringReader(xml)), parser);
            if (parser.getUPLCode() == null)
                return false;
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(parser.getUPLCode()), null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ------ running

    public boolean isRunning() {
        return running;
    }

    /** runs the pipeline in its own thread; the progress shows at the bottom of the window */
    public void runPipeline() {
        if (running)
            return;
        storeEdits();
        running = true;
        updateButtons();
        setResultState(4);
        pipeline.getProgress().setComponents(taskLabel, detailLabel, progressBar);
        Thread thr = new Thread(new Runnable() {
            public void run() {
                try {
                    pipeline.init();
                    pipeline.execute();
                    pipeline.cleanup();
                } catch (Throwable t) {
                    pipeline.getLogger().error("pipeline run failed: " + t);
                } finally {
                    SwingUtilities.invokeLater(() -> {
                        running = false;
                        refresh(true);
                    });
                }
            }
        });
        thr.setName("uc-thrd$" + Integer.toHexString(thr.hashCode()));
        thr.start();
    }

    /**
     * Shows the result of the last run: 0 errors, 1 warnings, 2 information, 3 success,
     * 4 running.
     */
    public void setResultState(final int state) {
        SwingUtilities.invokeLater(() -> resultLabel.setIcon(Constants.gIcons[state]));
    }

    /** opens the log window on the messages of the run */
    public void showErrorLog() {
        new LogWindow(app, false).setVisible(true);
    }

    // ------ saving and closing

    /** writes the pipeline parameters of the parameter definitions for the Java/Ant/XML export */
    public void prepareExport() {
        storeEdits();
        pipeline.prepareForExport();
    }

    private boolean write(DiskFile f) {
        storeEdits();
        boolean ok = pipeline.save(new OutputProxy(f));
        if (ok) {
            modified = false;
            pipeline.setModified(false);
            pipeline.setDirty(false);
        } else {
            new OptionDialog(getRootPane(), JOptionPane.ERROR_MESSAGE, -1, "\"" + f.getName() + "\" could not be saved.",
                    "Make sure you have enough access privileges to write to that location or file,\nthat there's sufficient remaining disk space and that the file is not write-protected.").showDialog();
        }
        refresh(true);
        return ok;
    }

    /**
     * Saves the document. Returns true when the caller may go on (saved, nothing to save, or the
     * changes were discarded) and false when cancelled or writing failed.
     */
    public boolean saveDocument(int saveMode) {
        storeEdits();
        if (saveMode != kSaveModeInvokedByUser && !pipeline.isModified() && !pipeline.isDirty())
            return true;
        if (saveMode == kSaveModeConsequential) {
            int answer = new OptionDialog(getRootPane(), JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION,
                    "Do you want to save the changes to \"" + pipeline.getModuleInstanceNameUser() + "\"?", "Your changes will be lost if you do not save the document.").showDialog();
            if (answer == JOptionPane.NO_OPTION)
                return true;
            if (answer != JOptionPane.YES_OPTION)
                return false;
        }
        if (pipeline.getParamFile() == null || pipeline.getParamFile().toURLString().startsWith("jar:"))
            return saveAs();
        return write(pipeline.getParamFile());
    }

    /** whether the module list was changed since the document was saved */
    public boolean isModified() {
        return modified;
    }

    /** saves under a new name; a pipeline copy gets a new PipelineUUID */
    public boolean saveAs() {
        String ext = pipeline.isParamSet() ? "ucpar" : "ucdoc";
        DiskFile f = DiskFile.PickFileSave(this, "Save as...", pipeline.isParamSet() ? "paramsets" : "configurations", null, app.getPreferences());
        if (f == null)
            return false;
        f.setExtension(ext);
        DiskFile old = pipeline.getParamFile();
        String uuid = pipeline.getParameterString("PipelineUUID", "");
        pipeline.setParamFile(f);
        if (!pipeline.isParamSet()) {
            pipeline.setPipelineFile(f);
            pipeline.setParameter("PipelineUUID", Utility.generateUUID());
        }
        if (!write(f)) {
            pipeline.setParamFile(old);
            if (!pipeline.isParamSet()) {
                pipeline.setPipelineFile(old);
                pipeline.setParameter("PipelineUUID", uuid);
            }
            return false;
        }
        return true;
    }

    /** saves the pipeline, writes its parameters to a new .ucpar file and opens that instead */
    public boolean saveToUcpar() {
        DiskFile f = DiskFile.PickFileSave(this, "Save to Pipeline Parameter Set...", "paramsets", null, app.getPreferences());
        if (f == null || !saveDocument(kSaveModeInvokedByUser))
            return false;
        DiskFile dest = f;
        dest.setExtension("ucpar");
        if (!pipeline.saveParameterSet(new OutputProxy(dest)))
            return false;
        closeDocument(kSaveModeConsequentialSilent);
        return app.openDocument(dest.toURLString());
    }

    /** closes the window after saving or discarding the changes as the mode says */
    public void closeDocument(int closeMode) {
        if (saveDocument(closeMode == kSaveModeConsequentialSilent ? kSaveModeConsequentialSilent : closeMode)) {
            app.removeDocument(this);
            setVisible(false);
            dispose();
        }
    }

    // ------ state asked by the pipeline, the menu bar and the settings dialog

    /** a document inside an archive cannot be written */
    public boolean isReadOnly() {
        return pipeline.getParamFile() != null && pipeline.getParamFile().toURLString().startsWith("jar:");
    }

    public boolean isSimpleViewEnabled() {
        return simpleViewEnabled;
    }

    public void setSimpleViewEnabled(boolean enabled) {
        simpleViewEnabled = enabled;
    }

    /** the values of the simple view's parameter fields, by parameter name */
    public Map<String, Object> getSimpleViewValues() {
        return new HashMap<String, Object>(simpleViewValues);
    }

    /** sets the pipeline parameters from the simple view's values */
    public void applySimpleViewValues(Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet())
            pipeline.setParameter(e.getKey(), e.getValue());
    }

    public int getDefaultMode() {
        return kModeDefault;
    }

    public int getSettingsMode() {
        return kModeSettings;
    }

    public void setMode(int newMode) {
        mode = newMode;
        updateButtons();
    }

    public void setSettingsOpen(boolean open) {
        settingsOpen = open;
    }

    public int getDividerLocation() {
        return splitPane.getDividerLocation();
    }

    public void setDividerLocation(int location) {
        splitPane.setDividerLocation(location);
    }
}
