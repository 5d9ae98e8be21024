/*
 * Builds the application's menu bar (File, Edit, Pipeline, Help) for one window and routes menu
 * clicks back to the shared AppUI. The constructor first creates and wires every menu through
 * buildMenus, then disables items according to the kind of frame the bar belongs to: none, a log
 * window, a system-information window or a pipeline window. Most items hand their event to an
 * ActionDispatcher queued with SwingUtilities.invokeLater, which calls AppUI.handleAction with the
 * event and the bar's frame; AppUI tells items apart by their action command strings. The
 * Preferences, Quit and About items come from ActionFactory and are wired to ui.menuListener
 * instead. Each time the File menu opens, a listener refills the recent-file and template submenus
 * and, for pipeline windows, recomputes which file items are enabled from the pipeline's current
 * state.
 */
package de.lanrovia.upcast.menu;

import de.lanrovia.upcast.AppUI;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.ui.PipelineUI;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import net.desktop.app.ActionFactory;
import net.desktop.app.AboutAction;
import net.desktop.app.PreferencesAction;
import net.desktop.app.QuitAction;
import net.desktop.ui.ActionMenu;
import net.desktop.ui.ActionMenuItem;
import net.desktop.ui.MenuBarBase;

/**
 * One instance belongs to one frame (or to none); every item created here is owned by this bar,
 * except the three items obtained from ActionFactory.
 */
public class MainMenuBar extends MenuBarBase {

    private ActionMenu fileMenu;

    private ActionMenuItem helpLicenseItem;

    private ActionMenuItem logfileItem;

    private ActionMenuItem newItem;

    /**
     * Submenu whose entries AppUI.populateTemplateMenu fills each time the File menu opens;
     * buildMenus adds no entries to it.
     */
    private ActionMenu newFromTemplateMenu;

    private ActionMenuItem openItem;

    /**
     * Filled by AppUI.populateRecentMenu each time the File menu opens, so its entries reflect the
     * recent-file state at that moment rather than when the bar was built.
     */
    private ActionMenu openRecentMenu;

    /**
     * Obtained from ActionFactory rather than created here, so its listener is attached only when
     * it has none and it is shown only when the platform does not supply its own Preferences
     * entry.
     */
    private PreferencesAction preferencesItem;

    private QuitAction quitItem;

    private ActionMenuItem saveAsItem;

    private ActionMenuItem saveItem;

    /**
     * Public so code outside the bar can change it directly; for pipeline frames its enabled state
     * is also recomputed every time the File menu opens.
     */
    public ActionMenuItem saveToUcparItem;

    public ActionMenuItem saveToTemplateItem;

    private ActionMenuItem systemInfoItem;

    /**
     * Public; for pipeline frames it is enabled only while the pipeline is not running, as checked
     * each time the File menu opens.
     */
    public ActionMenuItem closeItem;

    private ActionMenuItem exportXmlItem;

    private ActionMenu exportAntMenu;

    private ActionMenuItem antRunnerItem;

    private ActionMenuItem antSelfContainedItem;

    private ActionMenu exportJavaMenu;

    private ActionMenuItem javaRunPipelineItem;

    private ActionMenuItem javaSourceItem;

    private ActionMenuItem generateDocsItem;

    private ActionMenu editMenu;

    private ActionMenuItem cutItem;

    private ActionMenuItem copyItem;

    private ActionMenuItem copyUplItem;

    private ActionMenuItem pasteItem;

    private ActionMenuItem duplicateItem;

    private ActionMenu helpMenu;

    private AboutAction aboutItem;

    private ActionMenuItem documentationItem;

    private ActionMenuItem uplDocumentationItem;

    private ActionMenuItem javadocItem;

    private ActionMenuItem feedbackItem;

    private ActionMenu pipelineMenu;

    /**
     * Public check-box item; for a parameter-set pipeline it is shown selected but disabled, so
     * the simple view cannot be turned off.
     */
    public JCheckBoxMenuItem simpleViewItem;

    /**
     * Public so code outside the bar can reach the Run item directly.
     */
    public ActionMenuItem runItem;

    private JSeparator openSeparator;

    private JSeparator exportSeparator;

    private JSeparator preferencesSeparator;

    private JSeparator quitSeparator;

    private JSeparator helpSeparator;

    private JSeparator aboutSeparator;

    private JSeparator editSeparator;

    private JSeparator saveSeparator;

    /**
     * Receives every dispatched action and supplies the contents of the recent and template
     * submenus and the listener for the shared items.
     */
    private AppUI appUI;

    /**
     * May be null; it is the frame passed with every dispatched action and decides which items
     * start disabled.
     */
    private JFrame parentFrame;

    /**
     * Captures the event and the frame when the item is clicked, so the handler receives exactly
     * those values even though it runs later from the event queue.
     */
    private class ActionDispatcher implements Runnable {

        private ActionEvent event;

        private JFrame frame;

        public ActionDispatcher(final ActionEvent event, final JFrame frame) {
            this.event = event;
            this.frame = frame;
        }

        @Override
        public void run() {
            // Executes from the queue posted by invokeLater, not from inside the menu's own
            // listener, so AppUI handles the action after the current menu event has finished
            // processing.
            MainMenuBar.this.appUI.handleAction(this.event, this.frame);
        }
    }

    /**
     * The frame argument may be null; the enable rules below depend on its runtime type, and with
     * a null frame only the first block applies because instanceof is false for null.
     */
    public MainMenuBar(final AppUI ui, final JFrame frame) {

        super();

        this.appUI = ui;
        this.parentFrame = frame;

        // Must run before any of the enable calls below, because the item fields are null until
        // buildMenus assigns them.
        this.buildMenus(ui);

        // With no frame there is no document to act on, so every document-bound item is disabled,
        // including Close and Save as, which the log and system-information windows keep.
        if (frame == null) {

            this.closeItem.setEnabled(false);
            this.saveItem.setEnabled(false);
            this.saveAsItem.setEnabled(false);
            this.exportAntMenu.setEnabled(false);
            this.exportJavaMenu.setEnabled(false);
            this.exportXmlItem.setEnabled(false);
            this.generateDocsItem.setEnabled(false);
            this.simpleViewItem.setEnabled(false);
            this.runItem.setEnabled(false);
            this.saveToTemplateItem.setEnabled(false);
            this.saveToUcparItem.setEnabled(false);

        }

        // A log window keeps Close and Save as enabled but cannot Save, export, generate
        // documentation, run or switch view.
        if (frame instanceof LogWindow) {

            this.saveItem.setEnabled(false);
            this.exportAntMenu.setEnabled(false);
            this.exportJavaMenu.setEnabled(false);
            this.exportXmlItem.setEnabled(false);
            this.generateDocsItem.setEnabled(false);
            this.simpleViewItem.setEnabled(false);
            this.runItem.setEnabled(false);
            this.saveToTemplateItem.setEnabled(false);
            this.saveToUcparItem.setEnabled(false);

        }

        // Same rules as for the log window: only Close and Save as among the document items stay
        // enabled.
        if (frame instanceof SystemInfoWindow) {

            this.saveItem.setEnabled(false);
            this.exportAntMenu.setEnabled(false);
            this.exportJavaMenu.setEnabled(false);
            this.exportXmlItem.setEnabled(false);
            this.generateDocsItem.setEnabled(false);
            this.simpleViewItem.setEnabled(false);
            this.runItem.setEnabled(false);
            this.saveToTemplateItem.setEnabled(false);
            this.saveToUcparItem.setEnabled(false);

        }

        // For a pipeline window the starting states depend on the pipeline's parameter file and
        // parameter-set flag; several of them are recomputed again whenever the File menu opens.
        if (frame instanceof PipelineUI) {

            PipelineUI moduleFrame = (PipelineUI) frame;

            // A parameter file whose URL string begins with "jar:" sits inside a jar archive and
            // cannot be written back, so plain Save is disabled for it; a null file or any other
            // URL leaves Save enabled.
            if (moduleFrame.getPipeline().getParamFile() != null &&
                    moduleFrame.getPipeline().getParamFile().toURLString().startsWith("jar:")) {
                this.saveItem.setEnabled(false);
            } else {
                this.saveItem.setEnabled(true);
            }

            // A parameter-set pipeline keeps the simple view forced on and cannot be saved to a
            // parameter set or exported as a self-contained Ant task, self-contained Java source
            // or XML; the Ant-runner and RunPipeline exports stay available.
            if (moduleFrame.getPipeline().isParamSet()) {
                this.simpleViewItem.setEnabled(false);
                this.simpleViewItem.setSelected(true);
                this.runItem.setSelected(true);
                this.saveToUcparItem.setEnabled(false);
                this.antSelfContainedItem.setEnabled(false);
                this.javaSourceItem.setEnabled(false);
                this.exportXmlItem.setEnabled(false);
            }

        }

    }

    /**
     * Creates all menus, items and separators first, then configures each menu in the order it
     * appears on the bar (File, Edit, Pipeline, Help) and adds it; the ui argument supplies the
     * listener for the factory-provided items.
     */
    private void buildMenus(final AppUI ui) {

        // generate menus
        this.fileMenu = new ActionMenu();
        this.helpMenu = new ActionMenu();
        this.editMenu = new ActionMenu();
        this.pipelineMenu = new ActionMenu();
        this.exportAntMenu = new ActionMenu();
        this.exportJavaMenu = new ActionMenu();
        this.newFromTemplateMenu = new ActionMenu();
        this.openRecentMenu = new ActionMenu();

        // items
        this.antRunnerItem = new ActionMenuItem();
        this.antSelfContainedItem = new ActionMenuItem();
        this.javaRunPipelineItem = new ActionMenuItem();
        this.javaSourceItem = new ActionMenuItem();
        this.exportXmlItem = new ActionMenuItem();
        this.generateDocsItem = new ActionMenuItem();
        this.closeItem = new ActionMenuItem();
        this.saveItem = new ActionMenuItem();
        this.saveAsItem = new ActionMenuItem();
        this.saveToUcparItem = new ActionMenuItem();
        this.saveToTemplateItem = new ActionMenuItem();
        this.copyItem = new ActionMenuItem();
        this.copyUplItem = new ActionMenuItem();
        this.cutItem = new ActionMenuItem();
        this.pasteItem = new ActionMenuItem();
        this.newItem = new ActionMenuItem();
        this.duplicateItem = new ActionMenuItem();
        this.documentationItem = new ActionMenuItem();
        this.uplDocumentationItem = new ActionMenuItem();
        this.javadocItem = new ActionMenuItem();
        this.feedbackItem = new ActionMenuItem();
        this.systemInfoItem = new ActionMenuItem();
        this.helpLicenseItem = new ActionMenuItem();
        this.logfileItem = new ActionMenuItem();
        this.openItem = new ActionMenuItem();
        this.runItem = new ActionMenuItem();

        // shared preferences, quit and about items
        this.preferencesItem = ActionFactory.getInstance().getPreferencesItem();
        this.quitItem = ActionFactory.getInstance().getQuitItem();
        this.aboutItem = ActionFactory.getInstance().getAboutItem();

        // separators
        this.openSeparator = new JSeparator();
        this.exportSeparator = new JSeparator();
        this.preferencesSeparator = new JSeparator();
        this.quitSeparator = new JSeparator();
        this.helpSeparator = new JSeparator();
        this.aboutSeparator = new JSeparator();
        this.editSeparator = new JSeparator();
        this.saveSeparator = new JSeparator();

        // toggle button
        this.simpleViewItem = new JCheckBoxMenuItem();

        // << file menu >>
        this.fileMenu.setText("File");
        // Only menuSelected does work; enabled states are refreshed on opening because the
        // pipeline's running state and parameter file can change after the bar is built.
        this.fileMenu.addMenuListener(new MenuListener() {

            @Override
            public void menuCanceled(final MenuEvent event) {
                // do nothing
            }

            @Override
            public void menuDeselected(final MenuEvent event) {
                // do nothing
            }

            @Override
            public void menuSelected(final MenuEvent event) {
                // The submenus are rebuilt on every opening so they reflect the current
                // recent-file list and available templates.
                MainMenuBar.this.appUI.populateRecentMenu(MainMenuBar.this.openRecentMenu);
                MainMenuBar.this.appUI.populateTemplateMenu(MainMenuBar.this.newFromTemplateMenu);
                // For frames that are not pipeline windows the enabled states set in the
                // constructor stay in place, since nothing here touches them.
                if (MainMenuBar.this.parentFrame instanceof PipelineUI) {
                    Pipeline pipeline = ((PipelineUI) MainMenuBar.this.parentFrame).getPipeline();
                    // Close and Save to Parameter Set follow whether the frame's pipeline is running, which
                    // can change after the bar is built.
                    MainMenuBar.this.closeItem.setEnabled(!((PipelineUI) MainMenuBar.this.parentFrame).isRunning());
                    // Set first from the parameter-set and running states; the null-file branch
                    // below may then force it off. The else branch does not re-enable it, so this
                    // line decides its state whenever a file is present.
                    MainMenuBar.this.saveToUcparItem.setEnabled(!pipeline.isParamSet() &&
                            !((PipelineUI) MainMenuBar.this.parentFrame).isRunning());
                    // Worked case: a pipeline with a parameter file, not a parameter set and not
                    // running gets Close, Save to Parameter Set, both export submenus, Export XML
                    // and Generate Documentation enabled; the same pipeline with a null file gets
                    // all of these except Close disabled.
                    if (pipeline.getParamFile() == null) {
                        MainMenuBar.this.exportAntMenu.setEnabled(false);
                        MainMenuBar.this.exportXmlItem.setEnabled(false);
                        MainMenuBar.this.exportJavaMenu.setEnabled(false);
                        MainMenuBar.this.generateDocsItem.setEnabled(false);
                        MainMenuBar.this.saveToUcparItem.setEnabled(false);
                    } else {
                        MainMenuBar.this.exportAntMenu.setEnabled(true);
                        MainMenuBar.this.exportXmlItem.setEnabled(!pipeline.isParamSet());
                        MainMenuBar.this.exportJavaMenu.setEnabled(true);
                        MainMenuBar.this.generateDocsItem.setEnabled(true);
                    }
                }
            }
        });

        // new
        this.newItem.setText("New");
        this.newItem.setActionCommand("new");
        this.newItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMask()));
        // Every ordinary item uses this same listener shape; they differ only in their action
        // command, which is what AppUI.handleAction uses to choose the behaviour.
        this.newItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                // The frame is read from the field at click time and travels with the event, so
                // AppUI knows which window issued the command.
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });
        this.fileMenu.add(this.newItem);

        // from template
        this.newFromTemplateMenu.setText("New from Template");
        // Added as a submenu with no entries yet; the File menu listener fills it just before the
        // menu is shown.
        this.fileMenu.add(this.newFromTemplateMenu);

        // open
        this.openItem.setText("Open\u2026");
        this.openItem.setActionCommand("open");
        this.openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMask()));
        this.openItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });
        this.fileMenu.add(this.openItem);

        // open recent
        this.openRecentMenu.setText("Open Recent");
        // Also empty until the first time the File menu opens.
        this.fileMenu.add(this.openRecentMenu);

        // --separator
        this.fileMenu.add(this.openSeparator);

        // close
        this.closeItem.setText("Close");
        this.closeItem.setActionCommand("close");
        this.closeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMask()));
        this.closeItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }

        });
        this.fileMenu.add(this.closeItem);

        // save
        this.saveItem.setText("Save");
        this.saveItem.setActionCommand("save");
        this.saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMask()));
        this.saveItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });
        this.fileMenu.add(this.saveItem);

        // save as
        this.saveAsItem.setText("Save as\u2026");
        this.saveAsItem.setActionCommand("saveas");
        // Save as has no keyboard accelerator, unlike Save, so it is reachable only through the
        // menu.
        this.saveAsItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });
        this.fileMenu.add(this.saveAsItem);

        // --separator
        this.fileMenu.add(this.saveSeparator);

        // save to ucpar
        this.saveToUcparItem.setText("Save to Parameter Set\u2026");
        this.saveToUcparItem.setActionCommand("savetoucpar");
        this.saveToUcparItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });
        this.fileMenu.add(this.saveToUcparItem);

        // --separator
        this.fileMenu.add(this.exportSeparator);

        // ant export
        this.exportAntMenu.setText("Export to Ant");

        // ant self-contained
        this.antSelfContainedItem.setText("as self-contained Task");
        this.antSelfContainedItem.setActionCommand("exportant");
        this.antSelfContainedItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });

        this.antRunnerItem.setText("using 'upcast-runner' Task");
        this.antRunnerItem.setActionCommand("exportantsimple");
        this.antRunnerItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });
        // The runner item is added before the self-contained item, so the submenu lists them in
        // that order regardless of the order they were configured.
        this.exportAntMenu.add(this.antRunnerItem);
        this.exportAntMenu.add(this.antSelfContainedItem);
        this.fileMenu.add(this.exportAntMenu);

        // java export
        this.exportJavaMenu.setText("Export Java");

        // java self-contained
        this.javaSourceItem.setText("as self-contained Source");
        this.javaSourceItem.setActionCommand("exportjava");
        this.javaSourceItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });

        this.javaRunPipelineItem.setText("using RunPipeline class");
        this.javaRunPipelineItem.setActionCommand("exportjavasimple");
        this.javaRunPipelineItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });
        // As with the Ant submenu, the RunPipeline item is listed first and the self-contained
        // source item second.
        this.exportJavaMenu.add(this.javaRunPipelineItem);
        this.exportJavaMenu.add(this.javaSourceItem);
        this.fileMenu.add(this.exportJavaMenu);

        // XML export
        this.exportXmlItem.setText("Export XML\u2026");
        // The command string is "exportbcf" even though the item is labelled Export XML; AppUI
        // must match this exact string.
        this.exportXmlItem.setActionCommand("exportbcf");
        this.exportXmlItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });
        this.fileMenu.add(this.exportXmlItem);

        // Docu export
        this.generateDocsItem.setText("Generate Documentation\u2026");
        this.generateDocsItem.setActionCommand("exportdocs");
        this.generateDocsItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });
        this.fileMenu.add(this.generateDocsItem);

        // preferences (only if the platform does not provide it)
        this.preferencesItem.setActionCommand("prefs");
        // The listener is attached only when the item has none, so if the factory returns the same
        // item to several bars, ui.menuListener is not registered again for each new window.
        if (this.preferencesItem.getActionListeners().length == 0) {
            this.preferencesItem.addActionListener(ui.menuListener);
        }
        // When the platform supplies its own Preferences entry the item is configured but not
        // placed in the File menu, and its separator is omitted with it.
        if (!PreferencesAction.isPlatformProvided()) {
            this.fileMenu.add(this.preferencesSeparator);
            this.fileMenu.add(this.preferencesItem);
        }

        // quit (only if the platform does not provide it)
        this.quitItem.setActionCommand("quit");
        if (this.quitItem.getActionListeners().length == 0) {
            this.quitItem.addActionListener(ui.menuListener);
        }
        // Same rule as Preferences: the Quit item and its separator are added only when the
        // platform has no native Quit entry.
        if (!QuitAction.isPlatformProvided()) {
            this.fileMenu.add(this.quitSeparator);
            this.fileMenu.add(this.quitItem);
        }

        this.add(this.fileMenu);

        // << edit menu >>

        this.editMenu.setText("Edit");

        this.cutItem.setText("Cut");
        // The command is set to the name of Swing's standard cut transfer action rather than a
        // custom string; the copy and paste items below follow the same pattern.
        this.cutItem.setActionCommand((String) TransferHandler.getCutAction().getValue(Action.NAME));
        this.cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMask()));
        this.cutItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });
        this.editMenu.add(this.cutItem);

        this.copyItem.setText("Copy");
        this.copyItem.setActionCommand((String) TransferHandler.getCopyAction().getValue(Action.NAME));
        this.copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMask()));
        this.copyItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });
        this.editMenu.add(this.copyItem);

        this.copyUplItem.setText("Copy as UPL");
        this.copyUplItem.setActionCommand("copyupl");
        // The modifier masks are added because their bits do not overlap; where the menu shortcut
        // key is Ctrl, 2 plus ActionEvent.ALT_MASK 8 gives 10, making the shortcut Ctrl+Alt+C,
        // distinct from plain Copy on Ctrl+C.
        this.copyUplItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMask() + ActionEvent.ALT_MASK));
        this.copyUplItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });
        this.editMenu.add(this.copyUplItem);

        this.pasteItem.setText("Paste");
        this.pasteItem.setActionCommand((String) TransferHandler.getPasteAction().getValue(Action.NAME));
        this.pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMask()));
        this.pasteItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });
        this.editMenu.add(this.pasteItem);

        this.editMenu.add(this.editSeparator);

        this.duplicateItem.setText("Duplicate");
        this.duplicateItem.setActionCommand("duplicate");
        this.duplicateItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMask()));
        this.duplicateItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });
        this.editMenu.add(this.duplicateItem);

        this.add(this.editMenu);

        // << pipeline menu >>

        this.pipelineMenu.setText("Pipeline");

        // run
        this.runItem.setText("Run");
        this.runItem.setActionCommand("runpipeline");
        this.runItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMask()));
        this.runItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });
        this.pipelineMenu.add(this.runItem);

        // --separator
        this.pipelineMenu.add(new JSeparator());

        // simple view
        this.simpleViewItem.setText("Simple View");
        // As a check-box item it changes its own selected state when clicked, and then the event
        // is dispatched like the others so AppUI can switch the view.
        this.simpleViewItem.setActionCommand("simpleui");
        this.simpleViewItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMask()));
        this.simpleViewItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });
        this.pipelineMenu.add(this.simpleViewItem);

        this.add(this.pipelineMenu);

        // << help menu >>

        this.helpMenu.setText("Help");

        // About (only if the platform does not provide it)
        this.aboutItem.setText("About upCast\u2026");
        this.aboutItem.setActionCommand("about");
        // The same guard as for Preferences and Quit keeps ui.menuListener from being attached
        // more than once to the shared About item.
        if (this.aboutItem.getActionListeners().length == 0) {
            this.aboutItem.addActionListener(ui.menuListener);
        }
        // About is placed at the top of the Help menu with its separator below it, and both are
        // left out when the platform provides its own About entry.
        if (!AboutAction.isPlatformProvided()) {
            this.helpMenu.add(this.aboutItem);
            this.helpMenu.add(this.aboutSeparator);
        }

        // system information
        this.systemInfoItem.setText("Information\u2026");
        this.systemInfoItem.setActionCommand("sysinfo");
        this.systemInfoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMask()));
        this.systemInfoItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });
        this.helpMenu.add(this.systemInfoItem);

        // license
        this.helpLicenseItem.setText("License Agreement\u2026");
        this.helpLicenseItem.setActionCommand("eula");
        this.helpLicenseItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });
        this.helpMenu.add(this.helpLicenseItem);

        // logfile
        this.logfileItem.setText("Logfile");
        this.logfileItem.setActionCommand("logfile");
        this.logfileItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMask()));
        this.logfileItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });
        this.helpMenu.add(this.logfileItem);
        // Separates the items that open local windows or files from the documentation and feedback
        // entries that follow.
        this.helpMenu.add(this.helpSeparator);

        // upCast documentation
        this.documentationItem.setText("upCast Documentation\u2026");
        this.documentationItem.setActionCommand("documentation");
        this.documentationItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });
        this.helpMenu.add(this.documentationItem);

        // upl documentation
        this.uplDocumentationItem.setText("UPL Documentation\u2026");
        this.uplDocumentationItem.setActionCommand("upldoc");
        this.uplDocumentationItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });
        this.helpMenu.add(this.uplDocumentationItem);

        // javadoc
        this.javadocItem.setText("Javadoc API Documentation\u2026");
        this.javadocItem.setActionCommand("javadoc");
        this.javadocItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });
        this.helpMenu.add(this.javadocItem);

        // feedback
        this.feedbackItem.setText("Send Feedback\u2026");
        this.feedbackItem.setActionCommand("feedback");
        this.feedbackItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new MainMenuBar.ActionDispatcher(event, MainMenuBar.this.parentFrame));
            }
        });
        this.helpMenu.add(this.feedbackItem);

        this.add(this.helpMenu);

    }

}
