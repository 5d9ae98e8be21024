package de.lanrovia.upcast.gui;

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

import net.desktop.ui.ActionMenu;
import net.roydesign.app.AboutJMenuItem;
import net.roydesign.app.Application;
import net.roydesign.app.PreferencesJMenuItem;
import net.roydesign.app.QuitJMenuItem;
import net.roydesign.ui.JScreenMenu;
import net.roydesign.ui.JScreenMenuBar;
import net.roydesign.ui.JScreenMenuItem;

public class UpcastMenuBar extends JScreenMenuBar {
    private JScreenMenu File;
    private JScreenMenuItem LicenseAgreementMI;
    private JScreenMenuItem LogfileMI;
    private JScreenMenuItem NewMI;
    private ActionMenu NewFromTemplateMI;
    private JScreenMenuItem NewFromTemplateAssistantMI;
    private JScreenMenuItem OpenMI;
    private ActionMenu OpenRecentMI;
    private PreferencesJMenuItem PreferencesMI;
    private QuitJMenuItem QuitMI;
    private JScreenMenuItem SaveAsMI;
    private JScreenMenuItem SaveMI;
    public JScreenMenuItem SaveToUCPAR;
    public JScreenMenuItem SaveToUCDOC;
    private JScreenMenuItem SystemInformationMI;
    public JScreenMenuItem CloseMI;
    private JScreenMenuItem ExportBCFMI;
    private JScreenMenu ExportAnt;
    private JScreenMenuItem ExportAntMI;
    private JScreenMenuItem ExportAntSelfContainedMI;
    private JScreenMenu ExportJava;
    private JScreenMenuItem ExportJavaMI;
    private JScreenMenuItem ExportJavaSelfContainedMI;
    private JScreenMenuItem GenerateDocsMI;
    private JScreenMenu Edit;
    private JScreenMenuItem Cut;
    private JScreenMenuItem Copy;
    private JScreenMenuItem Paste;
    private JScreenMenuItem CopyAsUPL;
    private JScreenMenuItem Duplicate;
    private JScreenMenu Help;
    private AboutJMenuItem AboutMI;
    private JScreenMenuItem UpcastManualMI;
    private JScreenMenuItem UPLManualMI;
    private JScreenMenuItem JavadocMI;
    private JScreenMenuItem SendFeedbackMI;
    private JScreenMenu Pipeline;
    public JCheckBoxMenuItem SimpleView;
    public JScreenMenuItem RunPipelineMI;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JSeparator jSeparator3;
    private JSeparator jSeparator4;
    private JSeparator jSeparator5;
    private JSeparator jSeparator6;
    private JSeparator jSeparator7;
    private JSeparator jSeparator8;
    private AppUI appObject;
    private JFrame document;

    private class RunMenuCommand implements Runnable {
        private ActionEvent evt;
        private JFrame document;

        public RunMenuCommand(ActionEvent evt, JFrame document) {
            this.evt = evt;
            this.document = document;
        }

        @Override
        public void run() {
            appObject.handleAction(evt, document);
        }
    }

    public UpcastMenuBar(final AppUI appObject, JFrame document) {
        this.appObject = appObject;
        this.document = document;

        initComponents(appObject);

        if (document == null) {
            CloseMI.setEnabled(false);
            SaveMI.setEnabled(false);
            SaveAsMI.setEnabled(false);
            ExportAnt.setEnabled(false);
            ExportJava.setEnabled(false);
            ExportBCFMI.setEnabled(false);
            GenerateDocsMI.setEnabled(false);
            SimpleView.setEnabled(false);
            RunPipelineMI.setEnabled(false);
            SaveToUCDOC.setEnabled(false);
            SaveToUCPAR.setEnabled(false);
        }

        if (document instanceof LogWindow) {
            SaveMI.setEnabled(false);
            ExportAnt.setEnabled(false);
            ExportJava.setEnabled(false);
            ExportBCFMI.setEnabled(false);
            GenerateDocsMI.setEnabled(false);
            SimpleView.setEnabled(false);
            RunPipelineMI.setEnabled(false);
            SaveToUCDOC.setEnabled(false);
            SaveToUCPAR.setEnabled(false);
        }

        if (document instanceof SystemInfoWindow) {
            SaveMI.setEnabled(false);
            ExportAnt.setEnabled(false);
            ExportJava.setEnabled(false);
            ExportBCFMI.setEnabled(false);
            GenerateDocsMI.setEnabled(false);
            SimpleView.setEnabled(false);
            RunPipelineMI.setEnabled(false);
            SaveToUCDOC.setEnabled(false);
            SaveToUCPAR.setEnabled(false);
        }

        if (document instanceof PipelineUI) {
            PipelineUI ui = (PipelineUI) document;
            if (ui.getPipeline().getParamFile() != null && ui.getPipeline().getParamFile().
                    toURLString().startsWith("jar:")) {
                SaveMI.setEnabled(false);
            } else
                SaveMI.setEnabled(true);

            if (ui.getPipeline().isParamSet()) {
                SimpleView.setEnabled(false);
                SimpleView.setSelected(true);
                RunPipelineMI.setSelected(true);
                SaveToUCPAR.setEnabled(false);
                ExportAntSelfContainedMI.setEnabled(false);
                ExportJavaSelfContainedMI.setEnabled(false);
                ExportBCFMI.setEnabled(false);
            }
        }
    }

    private void initComponents(AppUI ui) {
        this.File = new JScreenMenu();
        this.NewMI = new JScreenMenuItem();
        this.NewFromTemplateMI = new ActionMenu();
        this.NewFromTemplateAssistantMI = new JScreenMenuItem();
        this.OpenMI = new JScreenMenuItem();
        this.OpenRecentMI = new ActionMenu();
        this.CloseMI = new JScreenMenuItem();
        this.SaveMI = new JScreenMenuItem();
        this.SaveAsMI = new JScreenMenuItem();
        this.SaveToUCDOC = new JScreenMenuItem();
        this.SaveToUCPAR = new JScreenMenuItem();
        this.ExportAnt = new JScreenMenu();
        this.ExportJava = new JScreenMenu();
        this.ExportAntMI = new JScreenMenuItem();
        this.ExportJavaMI = new JScreenMenuItem();
        this.ExportAntSelfContainedMI = new JScreenMenuItem();
        this.ExportJavaSelfContainedMI = new JScreenMenuItem();
        this.ExportBCFMI = new JScreenMenuItem();
        this.GenerateDocsMI = new JScreenMenuItem();
        this.PreferencesMI = Application.getInstance().getPreferencesJMenuItem();
        this.QuitMI = Application.getInstance().getQuitJMenuItem();

        this.Pipeline = new JScreenMenu();
        this.Help = new JScreenMenu();
        this.Edit = new JScreenMenu();
        this.Cut = new JScreenMenuItem();
        this.Copy = new JScreenMenuItem();
        this.CopyAsUPL = new JScreenMenuItem();
        this.Paste = new JScreenMenuItem();
        this.Duplicate = new JScreenMenuItem();
        this.SystemInformationMI = new JScreenMenuItem();
        this.LicenseAgreementMI = new JScreenMenuItem();
        this.LogfileMI = new JScreenMenuItem();
        this.UpcastManualMI = new JScreenMenuItem();
        this.UPLManualMI = new JScreenMenuItem();
        this.JavadocMI = new JScreenMenuItem();
        this.SendFeedbackMI = new JScreenMenuItem();
        this.AboutMI = Application.getInstance().getAboutJMenuItem();
        this.SimpleView = new JCheckBoxMenuItem();
        this.RunPipelineMI = new JScreenMenuItem();
        this.jSeparator1 = new JSeparator();
        this.jSeparator2 = new JSeparator();
        this.jSeparator3 = new JSeparator();
        this.jSeparator4 = new JSeparator();
        this.jSeparator5 = new JSeparator();
        this.jSeparator6 = new JSeparator();
        this.jSeparator7 = new JSeparator();
        this.jSeparator8 = new JSeparator();

        File.setText("File");
        File.addMenuListener(new MenuListener() {
            @Override
            public void menuCanceled(MenuEvent e) {
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuSelected(MenuEvent e) {
                appObject.populateRecentMenu(OpenRecentMI);
                appObject.populateTemplateMenu(NewFromTemplateMI);

                if (document instanceof PipelineUI) {
                    Pipeline p = ((PipelineUI) document).getPipeline();
                    CloseMI.setEnabled(!((PipelineUI) document).isRunning());
                    SaveToUCPAR.setEnabled(!p.isParamSet() && !((PipelineUI) document).isRunning());
                    if (p.getParamFile() == null) {
                        ExportAnt.setEnabled(false);
                        ExportBCFMI.setEnabled(false);
                        ExportJava.setEnabled(false);
                        GenerateDocsMI.setEnabled(false);
                        SaveToUCPAR.setEnabled(false);
                    } else {
                        ExportAnt.setEnabled(true);
                        ExportBCFMI.setEnabled(!p.isParamSet());
                        ExportJava.setEnabled(true);
                        GenerateDocsMI.setEnabled(true);
                    }
                }
            }
        });

        NewMI.setText("New");
        NewMI.setActionCommand("new");
        NewMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().
                        getMenuShortcutKeyMask()));
        NewMI.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });
        File.add(NewMI);

        NewFromTemplateAssistantMI.setText("New from Template\u2026");
        NewFromTemplateAssistantMI.setActionCommand("newfromtemplate");
        NewFromTemplateAssistantMI.
                setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + java.awt.Event.SHIFT_MASK));
        NewFromTemplateAssistantMI.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });
        File.add(NewFromTemplateAssistantMI);

        OpenMI.setText("Open\u2026");
        OpenMI.setActionCommand("open");
        OpenMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().
                        getMenuShortcutKeyMask()));
        OpenMI.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });
        File.add(OpenMI);

        OpenRecentMI.setText("Open Recent");
        File.add(OpenRecentMI);
        File.add(jSeparator1);

        CloseMI.setText("Close");
        CloseMI.setActionCommand("close");
        CloseMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().
                        getMenuShortcutKeyMask()));
        CloseMI.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });
        File.add(CloseMI);

        SaveMI.setText("Save");
        SaveMI.setActionCommand("save");
        SaveMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().
                        getMenuShortcutKeyMask()));
        SaveMI.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });
        File.add(SaveMI);

        SaveAsMI.setText("Save as\u2026");
        SaveAsMI.setActionCommand("saveas");
        SaveAsMI.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });
        File.add(SaveAsMI);

        File.add(jSeparator8);

        SaveToUCPAR.setText("Save to Parameter Set\u2026");
        SaveToUCPAR.setActionCommand("savetoucpar");
        SaveToUCPAR.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });
        File.add(SaveToUCPAR);

        File.add(jSeparator2);

        ExportAnt.setText("Export to Ant");

        ExportAntSelfContainedMI.setText("as self-contained Task");
        ExportAntSelfContainedMI.setActionCommand("exportant");
        ExportAntSelfContainedMI.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });

        ExportAntMI.setText("using 'upcast-runner' Task");
        ExportAntMI.setActionCommand("exportantsimple");
        ExportAntMI.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });
        ExportAnt.add(ExportAntMI);
        ExportAnt.add(ExportAntSelfContainedMI);
        File.add(ExportAnt);

        ExportJava.setText("Export Java");

        ExportJavaSelfContainedMI.setText("as self-contained Source");
        ExportJavaSelfContainedMI.setActionCommand("exportjava");
        ExportJavaSelfContainedMI.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });

        ExportJavaMI.setText("using RunPipeline class");
        ExportJavaMI.setActionCommand("exportjavasimple");
        ExportJavaMI.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });
        ExportJava.add(ExportJavaMI);
        ExportJava.add(ExportJavaSelfContainedMI);
        File.add(ExportJava);

        ExportBCFMI.setText("Export XML\u2026");
        ExportBCFMI.setActionCommand("exportbcf");
        ExportBCFMI.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });
        File.add(ExportBCFMI);

        GenerateDocsMI.setText("Generate Documentation\u2026");
        GenerateDocsMI.setActionCommand("exportdocs");
        GenerateDocsMI.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });
        File.add(GenerateDocsMI);

        PreferencesMI.setActionCommand("prefs");
        if (PreferencesMI.getActionListeners().length == 0) {
            PreferencesMI.addActionListener(ui.menuListener);
        }

        if (!PreferencesJMenuItem.isAutomaticallyPresent()) {
            File.add(jSeparator3);
            File.add(PreferencesMI);
        }

        QuitMI.setActionCommand("quit");

        if (QuitMI.getActionListeners().length == 0) {
            QuitMI.addActionListener(ui.menuListener);
        }

        if (!QuitJMenuItem.isAutomaticallyPresent()) {
            File.add(jSeparator4);
            File.add(QuitMI);
        }

        add(File);

        Edit.setText("Edit");

        Cut.setText("Cut");
        Cut.setActionCommand((String) TransferHandler.getCutAction().getValue(
                Action.NAME));
        Cut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().
                        getMenuShortcutKeyMask()));
        Cut.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });
        Edit.add(Cut);

        Copy.setText("Copy");
        Copy.setActionCommand((String) TransferHandler.getCopyAction().getValue(
                Action.NAME));
        Copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().
                        getMenuShortcutKeyMask()));
        Copy.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });
        Edit.add(Copy);

        CopyAsUPL.setText("Copy as UPL");
        CopyAsUPL.setActionCommand("copyupl");
        CopyAsUPL.
                setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().
                        getMenuShortcutKeyMask() + java.awt.Event.ALT_MASK));
        CopyAsUPL.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });
        Edit.add(CopyAsUPL);

        Paste.setText("Paste");
        Paste.setActionCommand((String) TransferHandler.getPasteAction().getValue(
                Action.NAME));
        Paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().
                        getMenuShortcutKeyMask()));
        Paste.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });
        Edit.add(Paste);
        Edit.add(jSeparator7);

        Duplicate.setText("Duplicate");
        Duplicate.setActionCommand("duplicate");
        Duplicate.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().
                        getMenuShortcutKeyMask()));
        Duplicate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(new RunMenuCommand(e, document));
            }
        });
        Edit.add(Duplicate);

        add(Edit);

        Pipeline.setText("Pipeline");
        RunPipelineMI.setText("Run");
        RunPipelineMI.setActionCommand("runpipeline");
        RunPipelineMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().
                        getMenuShortcutKeyMask()));
        RunPipelineMI.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });
        Pipeline.add(RunPipelineMI);
        Pipeline.add(new JSeparator());

        SimpleView.setText("Simple View");
        SimpleView.setActionCommand("simpleui");
        SimpleView.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, Toolkit.getDefaultToolkit().
                        getMenuShortcutKeyMask()));
        SimpleView.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });
        Pipeline.add(SimpleView);

        add(Pipeline);

        Help.setText("Help");

        AboutMI.setText("About upCast\u2026");
        AboutMI.setActionCommand("about");
        if (AboutMI.getActionListeners().length == 0) {
            AboutMI.addActionListener(ui.menuListener);
        }

        if (!AboutJMenuItem.isAutomaticallyPresent()) {
            Help.add(AboutMI);
            Help.add(jSeparator6);
        }

        SystemInformationMI.setText("Information\u2026");
        SystemInformationMI.setActionCommand("sysinfo");
        SystemInformationMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().
                        getMenuShortcutKeyMask()));
        SystemInformationMI.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });
        Help.add(SystemInformationMI);

        LicenseAgreementMI.setText("License Agreement\u2026");
        LicenseAgreementMI.setActionCommand("eula");
        LicenseAgreementMI.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });
        Help.add(LicenseAgreementMI);

        LogfileMI.setText("Logfile");
        LogfileMI.setActionCommand("logfile");
        LogfileMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().
                        getMenuShortcutKeyMask()));
        LogfileMI.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });
        Help.add(LogfileMI);

        Help.add(jSeparator5);

        UpcastManualMI.setText("upCast Documentation\u2026");
        UpcastManualMI.setActionCommand("documentation");
        UpcastManualMI.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });
        Help.add(UpcastManualMI);

        UPLManualMI.setText("UPL Documentation\u2026");
        UPLManualMI.setActionCommand("upldoc");
        UPLManualMI.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(new RunMenuCommand(e, document));
            }
        });
        Help.add(UPLManualMI);

        JavadocMI.setText("Javadoc API Documentation\u2026");
        JavadocMI.setActionCommand("javadoc");
        JavadocMI.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(new RunMenuCommand(e, document));
            }
        });
        Help.add(JavadocMI);

        SendFeedbackMI.setText("Send Feedback\u2026");
        SendFeedbackMI.setActionCommand("feedback");
        SendFeedbackMI.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SwingUtilities.invokeLater(new RunMenuCommand(evt, document));
            }
        });
        Help.add(SendFeedbackMI);

        add(Help);
    }

    public void dispose() {
        appObject = null;
        document = null;
    }
}
