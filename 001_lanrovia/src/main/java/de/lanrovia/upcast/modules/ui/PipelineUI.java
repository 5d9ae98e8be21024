package de.lanrovia.upcast.modules.ui;

import de.lanrovia.common.Constants;
import de.lanrovia.dialog.FlexibleDialog;
import de.lanrovia.dialog.MessageDialog;
import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.AppUI;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.catalog.ResolverContext;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.gui.LogWindow;
import de.lanrovia.upcast.gui.PasswordDialog;
import de.lanrovia.upcast.gui.UpcastMenuBar;
import de.lanrovia.upcast.menu.PipelineSettingsDialog;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.editor.ModuleEditor;
import de.lanrovia.upcast.modules.editor.ModuleListCellRenderer;
import de.lanrovia.upcast.util.PipelineParameterDescription;
import de.lanrovia.upcast.util.UPLCallModuleParser;
import de.lanrovia.util.HexEncoder;
import de.lanrovia.util.Preferences;
import de.lanrovia.util.Triple;
import de.lanrovia.util.Units;
import de.lanrovia.util.Utility;
import de.lanrovia.util.gui.Gbc;
import de.lanrovia.util.gui.JPanelNoHScroll;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.helpers.LoggingContextObject;
import de.lanrovia.util.log.helpers.ThreadLoggingContextWrapper;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.style.val.CSSColorValue;
import de.lanrovia.util.style.val.CSSListValue;
import de.lanrovia.util.style.val.CSSValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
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
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The frame registers itself as ClipboardOwner when copyAsUPL puts text on the system clipboard;
 * lostOwnership keeps no state, so losing ownership changes nothing here.
 */
public class PipelineUI extends JFrame implements ClipboardOwner
{
        /**
         * Created once in the constructor and never replaced; the list model, the run thread, the
         * save paths and the simple-view walkers all read and write the document through this
         * reference.
         */
        private Pipeline pipeline;
        /**
         * Holds the name=value string from calculateSimpleViewUIDataHash, taken at the end of
         * initialize and after each doSaveInternal. isDirty compares a fresh string against it, so
         * only simple-view edits made after the last save count.
         */
        private String simpleViewUIDataHash = "";
        /**
         * Replaced by a new panel each time createSimpleUIComponents runs and set to null when the
         * window is closed. Every walker that receives it tests for null, so storeEdits and
         * setUIStatesForRunning still work on a closed window.
         */
        private JPanel SimpleUIDynamicEditorPane = null;
        /**
         * Written only through setRunning, which setUIStatesForRunning calls at its end.
         * WindowClosing and formWindowActivated read it to skip closing and revalidation while a
         * run is in progress.
         */
        private boolean running = false;
//-----
// component name prefix and suffix that identify a component as a simple UI parameter component
        private static final String kNamePrefix = "#iloop#";
        /**
         * Marks editors whose values storeSimpleUIValues copies into saved parameters. The walkers
         * strip it from the end of the name before they call findParameterDefinition.
         */
        private static final String kPersistentSuffix = "!";
        /**
         * The saved value of a persistent simple-view parameter p is stored as the pipeline
         * parameter kPersistentStorageParamNamePrefix + p. createSimpleUIComponents reads it back
         * as the starting value and deletes entries that no longer match a definition.
         */
        public static final String kPersistentStorageParamNamePrefix = "saved.";
//-----
        private JButton AddModule;
        private JPanel ControlPanel;
        private JPanel DynamicUI;
        private JScrollPane DynamicUIScroller;
        private JButton EditDocumentSettings;
        private JPanel EditPanel;
        private JButton EditWorkflowSettings;
        private JPanel EditorContainer;
        private JPanel EditorPanel;
        private JPanel LeftPane;
        private JPanel ListContainer;
        private JPanel ListPanel;
        private JPopupMenu ModuleClassesPopup;
        /**
         * The model created in initComponents is only a placeholder; initialize replaces it with a
         * ModuleListModel, and every handler casts getModel() to that type.
         */
        public JList ModulesList;
        private JScrollPane ModulesListScroller;
        private JButton NudgeDown;
        private JButton NudgeUp;
        private JProgressBar ProgressBar;
        private JButton RemoveModule;
        private JPanel RightPane;
        private JButton RunModules;
        private JButton ShowResults;
        private JPanel SimpleControlPanel;
        private JPanel SimpleUIPane;
        private JLabel Spacer;
        private JSplitPane SplitPane;
        private JButton StopExecution;
        private JLabel TaskLabel;
        private JLabel TaskSubLabel;
        private JLabel WorkflowSettingsHeaderLabel;
        private JLabel jLabel1;
        /**
         * Builds both views but attaches only EditorContainer (row 0, which takes the extra space)
         * and ControlPanel (row 1) to the content pane. SimpleUIPane stays detached until
         * setEditorContents puts it into EditorContainer in place of EditPanel.
         */
        private void initComponents() {//GEN-BEGIN:initComponents
                ModuleClassesPopup = new JPopupMenu();
                SimpleUIPane = new JPanel();
                DynamicUIScroller = new JScrollPane();
                DynamicUI = new JPanelNoHScroll();
                jLabel1 = new JLabel();
                SimpleControlPanel = new JPanel();
                EditWorkflowSettings = new JButton();
                EditorContainer = new JPanel();
                EditPanel = new JPanel();
                SplitPane = new JSplitPane();
                LeftPane = new JPanel();
                WorkflowSettingsHeaderLabel = new JLabel();
                ListPanel = new JPanel();
                ListContainer = new JPanel();
                ModulesListScroller = new JScrollPane();
                ModulesList = new JList();
                NudgeUp = new JButton();
                NudgeDown = new JButton();
                RemoveModule = new JButton();
                AddModule = new JButton();
                Spacer = new JLabel();
                EditDocumentSettings = new JButton();
                RightPane = new JPanel();
                EditorPanel = new JPanel();
                ControlPanel = new JPanel();
                ProgressBar = new JProgressBar();
                TaskLabel = new JLabel();
                TaskSubLabel = new JLabel();
                StopExecution = new JButton();
                RunModules = new JButton();
                ShowResults = new JButton();

                // The simple view gets the look and feel's "control" colour here;
                // getSimpleUIPaneFull paints it again when the document is a parameter set.
                SimpleUIPane.setBackground(UIManager.getDefaults().getColor("control"));
                SimpleUIPane.setLayout(new GridBagLayout());

                DynamicUIScroller.setBorder(null);
                // With no horizontal scrollbar the DynamicUI content is laid out to the viewport's
                // width, and only vertical scrolling remains.
                DynamicUIScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                DynamicUIScroller.setAlignmentX(0.0F);
                DynamicUIScroller.setAlignmentY(0.0F);
                DynamicUIScroller.getViewport().setBackground(SystemColor.control);
                DynamicUI.setBackground(SystemColor.control);
                DynamicUI.setName("DynamicUIPane");
                DynamicUI.setLayout(new GridBagLayout());

                // Placeholder only: getSimpleUIPaneFull calls removeAll on DynamicUI before it
                // adds the real editor pane, so this label is never shown once the simple view has
                // been built.
                jLabel1.setText("jLabel1");
                GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
                gridBagConstraints1.gridx = 0;
                gridBagConstraints1.gridy = 0;
                gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints1.anchor = GridBagConstraints.FIRST_LINE_START;
                gridBagConstraints1.weightx = 1.0;
                gridBagConstraints1.weighty = 1.0;
                DynamicUI.add(jLabel1, gridBagConstraints1);

                DynamicUIScroller.setViewportView(DynamicUI);

                GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
                gridBagConstraints2.gridx = 0;
                gridBagConstraints2.gridy = 0;
                gridBagConstraints2.fill = GridBagConstraints.BOTH;
                gridBagConstraints2.anchor = GridBagConstraints.FIRST_LINE_START;
                gridBagConstraints2.weightx = 1.0;
                gridBagConstraints2.weighty = 1.0;
                // Top and left insets of 8 keep the generated parameter rows away from the window
                // edge; the right and bottom sides get no inset.
                gridBagConstraints2.insets = new Insets(8, 8, 0, 0);
                SimpleUIPane.add(DynamicUIScroller, gridBagConstraints2);

                SimpleControlPanel.setLayout(new GridBagLayout());

                // Shares its handler with EditDocumentSettings. updateViewMode changes its text to
                // "Parameter Set Info…", "Pipeline Settings…" or "Unlock…" depending on the
                // document kind and its lock state.
                EditWorkflowSettings.setText("Pipeline Settings\u2026");
                EditWorkflowSettings.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                EditDocumentSettingsActionPerformed(evt);
                        }
                });

                GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
                gridBagConstraints3.gridx = 0;
                gridBagConstraints3.gridy = 0;
                gridBagConstraints3.anchor = GridBagConstraints.LAST_LINE_START;
                gridBagConstraints3.weightx = 1.0;
                gridBagConstraints3.weighty = 1.0;
                gridBagConstraints3.insets = new Insets(0, 10, 0, 0);
                SimpleControlPanel.add(EditWorkflowSettings, gridBagConstraints3);

                GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
                gridBagConstraints4.gridx = 0;
                gridBagConstraints4.gridy = 1;
                gridBagConstraints4.fill = GridBagConstraints.BOTH;
                gridBagConstraints4.anchor = GridBagConstraints.FIRST_LINE_START;
                gridBagConstraints4.weightx = 1.0;
                gridBagConstraints4.insets = new Insets(8, 10, 10, 10);
                SimpleUIPane.add(SimpleControlPanel, gridBagConstraints4);

                // The frame does not close itself. WindowClosing goes through handleWindowClosing,
                // which disposes the frame only when doSave returns true, so choosing Cancel in
                // the save prompt keeps the window open.
                setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                setBackground(SystemColor.window);
                // Closing decides about saving, closed releases the timer and references, and
                // activated revalidates parameter-set documents.
                addWindowListener(new WindowAdapter() {
                        public void windowClosing(WindowEvent evt) {
                                WindowClosing(evt);
                        }
                        public void windowClosed(WindowEvent evt) {
                                WindowClosed(evt);
                        }
                        public void windowActivated(WindowEvent evt) {
                                formWindowActivated(evt);
                        }
                });

                // EditorContainer sits in row 0 with weights of 1 and takes all extra space;
                // ControlPanel sits in row 1 and grows only horizontally.
                getContentPane().setLayout(new GridBagLayout());

                EditorContainer.setBackground(SystemColor.window);
                EditorContainer.setOpaque(false);
                EditorContainer.setLayout(new GridBagLayout());

                EditPanel.setOpaque(false);
                EditPanel.setLayout(new GridBagLayout());

                SplitPane.setBorder(null);
                // A 4-pixel divider; getSplitDividerLocation and setSplitDividerLocation read and
                // move it.
                SplitPane.setDividerSize(4);
                SplitPane.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                SplitPane.setOpaque(false);
                LeftPane.setLayout(new GridBagLayout());

                // Style 1 is Font.BOLD.
                WorkflowSettingsHeaderLabel.setFont(new Font("Lucida Grande", 1, 10));
                WorkflowSettingsHeaderLabel.setText("Pipeline definition");
                WorkflowSettingsHeaderLabel.setHorizontalTextPosition(SwingConstants.LEADING);
                WorkflowSettingsHeaderLabel.setOpaque(true);
                GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
                gridBagConstraints5.gridx = 0;
                gridBagConstraints5.gridy = 1;
                gridBagConstraints5.anchor = GridBagConstraints.WEST;
                gridBagConstraints5.insets = new Insets(10, 10, 0, 0);
                LeftPane.add(WorkflowSettingsHeaderLabel, gridBagConstraints5);

                // The width is held at 180 in the minimum, preferred and maximum sizes so the list
                // column keeps its width when the split pane is resized; the maximum height of
                // 32767 lets it grow vertically.
                ListPanel.setMaximumSize(new Dimension(180, 32767));
                ListPanel.setMinimumSize(new Dimension(180, 260));
                ListPanel.setPreferredSize(new Dimension(180, 164));
                ListPanel.setLayout(new GridLayout(1, 0));

                ListContainer.setPreferredSize(new Dimension(140, 164));
                ListContainer.setLayout(new GridBagLayout());

                ModulesListScroller.setAlignmentY(0.0F);
                ModulesListScroller.setMaximumSize(null);
                // Sample entries shown only until initialize installs the ModuleListModel.
                ModulesList.setModel(new AbstractListModel() {
                        String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
                        public int getSize() { return strings.length; }
                        public Object getElementAt(int i) { return strings[i]; }
                });
                // Single selection lets one int, currentModuleSelectionIndex, stand for the whole
                // selection in every handler.
                ModulesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                ModulesList.setToolTipText("This is the list of modules to be run in order when you click the \"Run\" button. You can change the order of modules using the arrow buttons in the lower left.");
                ModulesList.setMaximumSize(null);
                ModulesList.setName("moduleList");
                // Each completed selection change runs ModulesListValueChanged, which saves the
                // previous editor's values and swaps the right-hand editor.
                ModulesList.addListSelectionListener(new ListSelectionListener() {
                        public void valueChanged(ListSelectionEvent evt) {
                                ModulesListValueChanged(evt);
                        }
                });

                ModulesListScroller.setViewportView(ModulesList);

                GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
                gridBagConstraints6.gridx = 0;
                gridBagConstraints6.gridy = 0;
                // The list spans the five columns of the button row below it: 0 up, 1 down, 2 the
                // stretching spacer, 3 remove, 4 add.
                gridBagConstraints6.gridwidth = 5;
                gridBagConstraints6.fill = GridBagConstraints.BOTH;
                gridBagConstraints6.weightx = 1.0;
                gridBagConstraints6.weighty = 1.0;
                ListContainer.add(ModulesListScroller, gridBagConstraints6);

                // The enabled and disabled icons come from classpath resources;
                // refreshButtonStates switches between them by enabling and disabling the button.
                NudgeUp.setIcon(new ImageIcon(getClass().getResource("/de/lanrovia/upcast/resources/images/moveup.gif")));
                NudgeUp.setToolTipText("Moves the currently selected module one slot up in direction of the top of the list.");
                NudgeUp.setAlignmentY(0.0F);
                NudgeUp.setBorder(null);
                NudgeUp.setBorderPainted(false);
                NudgeUp.setDisabledIcon(new ImageIcon(getClass().getResource("/de/lanrovia/upcast/resources/images/moveup-disabled.gif")));
                NudgeUp.setMargin(new Insets(0, 0, 0, 0));
                NudgeUp.setName("NudgeUp");
                NudgeUp.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                NudgeUpActionPerformed(evt);
                        }
                });

                GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
                gridBagConstraints7.gridx = 0;
                gridBagConstraints7.gridy = 1;
                gridBagConstraints7.anchor = GridBagConstraints.WEST;
                gridBagConstraints7.insets = new Insets(4, 0, 0, 0);
                ListContainer.add(NudgeUp, gridBagConstraints7);

                NudgeDown.setIcon(new ImageIcon(getClass().getResource("/de/lanrovia/upcast/resources/images/movedown.gif")));
                NudgeDown.setToolTipText("Moves the currently selected module one slot down in direction of the bottom of the list.");
                NudgeDown.setBorder(null);
                NudgeDown.setBorderPainted(false);
                NudgeDown.setDisabledIcon(new ImageIcon(getClass().getResource("/de/lanrovia/upcast/resources/images/movedown-disabled.gif")));
                NudgeDown.setMargin(new Insets(0, 0, 0, 0));
                NudgeDown.setName("NudgeDown");
                NudgeDown.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                NudgeDownActionPerformed(evt);
                        }
                });

                GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
                gridBagConstraints8.gridx = 1;
                gridBagConstraints8.gridy = 1;
                gridBagConstraints8.insets = new Insets(4, 0, 0, 0);
                ListContainer.add(NudgeDown, gridBagConstraints8);

                RemoveModule.setIcon(new ImageIcon(getClass().getResource("/de/lanrovia/upcast/resources/images/remove.gif")));
                RemoveModule.setToolTipText("Removes the selected module from the list.");
                RemoveModule.setBorder(null);
                RemoveModule.setBorderPainted(false);
                RemoveModule.setDisabledIcon(new ImageIcon(getClass().getResource("/de/lanrovia/upcast/resources/images/remove-disabled.gif")));
                RemoveModule.setMargin(new Insets(0, 0, 0, 0));
                RemoveModule.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                RemoveModuleActionPerformed(evt);
                        }
                });

                GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
                gridBagConstraints9.gridx = 3;
                gridBagConstraints9.gridy = 1;
                gridBagConstraints9.insets = new Insets(4, 4, 0, 0);
                ListContainer.add(RemoveModule, gridBagConstraints9);

                AddModule.setIcon(new ImageIcon(getClass().getResource("/de/lanrovia/upcast/resources/images/add-with-popup.gif")));
                AddModule.setToolTipText("Shows a popup of available module types from which you can select one to be added to the list.");
                AddModule.setBorder(null);
                AddModule.setBorderPainted(false);
                AddModule.setMargin(new Insets(0, 0, 0, 0));
                // The add button uses mousePressed rather than an action listener, so the popup
                // opens where the mouse went down; the mouseClicked handler does nothing.
                AddModule.addMouseListener(new MouseAdapter() {
                        public void mousePressed(MouseEvent evt) {
                                AddModuleMousePressed(evt);
                        }
                        public void mouseClicked(MouseEvent evt) {
                                AddModuleMouseClicked(evt);
                        }
                });

                GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
                gridBagConstraints10.gridx = 4;
                gridBagConstraints10.gridy = 1;
                gridBagConstraints10.insets = new Insets(4, 0, 0, 0);
                ListContainer.add(AddModule, gridBagConstraints10);

                GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
                gridBagConstraints11.gridx = 2;
                gridBagConstraints11.gridy = 1;
                gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints11.weightx = 1.0;
                // The only column with horizontal weight, so it pushes the remove and add buttons
                // to the right edge.
                ListContainer.add(Spacer, gridBagConstraints11);

                ListPanel.add(ListContainer);

                GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
                gridBagConstraints12.gridx = 0;
                gridBagConstraints12.gridy = 2;
                gridBagConstraints12.fill = GridBagConstraints.BOTH;
                gridBagConstraints12.anchor = GridBagConstraints.NORTHWEST;
                gridBagConstraints12.weightx = 1.0;
                gridBagConstraints12.weighty = 1.0;
                gridBagConstraints12.insets = new Insets(4, 10, 10, 10);
                LeftPane.add(ListPanel, gridBagConstraints12);

                // A second settings button in the full view, wired to the same handler as the
                // simple view's button.
                EditDocumentSettings.setText("Pipeline Settings\u2026");
                EditDocumentSettings.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                EditDocumentSettingsActionPerformed(evt);
                        }
                });

                GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
                gridBagConstraints13.gridx = 0;
                gridBagConstraints13.gridy = 3;
                gridBagConstraints13.insets = new Insets(10, 10, 8, 10);
                LeftPane.add(EditDocumentSettings, gridBagConstraints13);

                SplitPane.setLeftComponent(LeftPane);
                // Sets the accessible parent of the left pane to the split pane.
                LeftPane.getAccessibleContext().setAccessibleParent(SplitPane);

                RightPane.setLayout(new GridBagLayout());

                // A 1×1 GridLayout makes the single child fill the panel; the code that swaps
                // editors sets this layout again before each add.
                EditorPanel.setLayout(new GridLayout(1, 1));

                GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
                gridBagConstraints14.gridx = 1;
                gridBagConstraints14.gridy = 0;
                gridBagConstraints14.fill = GridBagConstraints.BOTH;
                gridBagConstraints14.anchor = GridBagConstraints.FIRST_LINE_START;
                gridBagConstraints14.weightx = 1.0;
                gridBagConstraints14.weighty = 1.0;
                gridBagConstraints14.insets = new Insets(10, 0, 10, 10);
                RightPane.add(EditorPanel, gridBagConstraints14);

                SplitPane.setRightComponent(RightPane);

                GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
                gridBagConstraints15.gridx = 0;
                gridBagConstraints15.gridy = 0;
                gridBagConstraints15.fill = GridBagConstraints.BOTH;
                gridBagConstraints15.anchor = GridBagConstraints.NORTHWEST;
                gridBagConstraints15.weightx = 1.0;
                gridBagConstraints15.weighty = 1.0;
                EditPanel.add(SplitPane, gridBagConstraints15);

                GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
                gridBagConstraints16.gridx = 0;
                gridBagConstraints16.gridy = 0;
                gridBagConstraints16.fill = GridBagConstraints.BOTH;
                gridBagConstraints16.anchor = GridBagConstraints.FIRST_LINE_START;
                gridBagConstraints16.weightx = 1.0;
                gridBagConstraints16.weighty = 1.0;
                EditorContainer.add(EditPanel, gridBagConstraints16);

                GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
                gridBagConstraints17.gridx = 0;
                gridBagConstraints17.gridy = 0;
                gridBagConstraints17.fill = GridBagConstraints.BOTH;
                gridBagConstraints17.anchor = GridBagConstraints.FIRST_LINE_START;
                gridBagConstraints17.weightx = 1.0;
                gridBagConstraints17.weighty = 1.0;
                // EditorContainer always holds exactly one child, EditPanel or SimpleUIPane, and
                // setEditorContents swaps them.
                getContentPane().add(EditorContainer, gridBagConstraints17);

                ControlPanel.setLayout(new GridBagLayout());

                // doRun hands this bar and the two labels to the pipeline's progress object before
                // each run.
                ProgressBar.setToolTipText("Shows the progress of the conversion currently running.");
                ProgressBar.setBorder(null);
                ProgressBar.setMinimumSize(new Dimension(10, 16));
                ProgressBar.setPreferredSize(new Dimension(146, 16));
                ProgressBar.setRequestFocusEnabled(false);
                ProgressBar.setVerifyInputWhenFocusTarget(false);
                GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
                gridBagConstraints18.gridx = 0;
                gridBagConstraints18.gridy = 0;
                gridBagConstraints18.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints18.anchor = GridBagConstraints.WEST;
                gridBagConstraints18.weightx = 1.0;
                ControlPanel.add(ProgressBar, gridBagConstraints18);

                // Style 0 is Font.PLAIN.
                TaskLabel.setFont(new Font("Lucida Grande", 0, 10));
                TaskLabel.setForeground(new Color(51, 51, 51));
                TaskLabel.setText("(no Task running)");
                TaskLabel.setToolTipText("Short description of what the currently running module is doing.");
                TaskLabel.setVerticalAlignment(SwingConstants.TOP);
                TaskLabel.setAlignmentY(0.0F);
                TaskLabel.setMinimumSize(new Dimension(200, 15));
                TaskLabel.setPreferredSize(new Dimension(280, 15));
                GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
                gridBagConstraints19.gridx = 0;
                gridBagConstraints19.gridy = 1;
                gridBagConstraints19.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints19.anchor = GridBagConstraints.NORTHWEST;
                gridBagConstraints19.insets = new Insets(0, 0, 8, 0);
                ControlPanel.add(TaskLabel, gridBagConstraints19);

                // Style 2 is Font.ITALIC.
                TaskSubLabel.setFont(new Font("Lucida Grande", 2, 10));
                TaskSubLabel.setForeground(new Color(102, 102, 102));
                TaskSubLabel.setHorizontalAlignment(SwingConstants.TRAILING);
                // Placeholder text; initialize replaces it with a version string built by
                // Utility.makeVersionString.
                TaskSubLabel.setText("upCast 7 \u00a9 2001-2008 Sample Works");
                GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
                gridBagConstraints20.gridx = 0;
                gridBagConstraints20.gridy = 1;
                gridBagConstraints20.fill = GridBagConstraints.HORIZONTAL;
                // TaskSubLabel shares cell (0,1) with TaskLabel. With anchor NORTHEAST and a left
                // inset of 90 it is right-aligned in the same row, while TaskLabel is on the left.
                gridBagConstraints20.ipadx = 12;
                gridBagConstraints20.anchor = GridBagConstraints.NORTHEAST;
                gridBagConstraints20.insets = new Insets(0, 90, 0, 11);
                ControlPanel.add(TaskSubLabel, gridBagConstraints20);

                StopExecution.setFont(new Font("Lucida Grande", 0, 10));
                StopExecution.setText("Stop");
                StopExecution.setToolTipText("During a conversion, lets you stop it.");
                // Stays disabled until setUIStatesForRunning(true) turns it on for the length of a
                // run.
                StopExecution.setEnabled(false);
                StopExecution.setHorizontalTextPosition(SwingConstants.CENTER);
                StopExecution.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                StopExecutionActionPerformed(evt);
                        }
                });

                GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
                gridBagConstraints21.gridx = 1;
                gridBagConstraints21.gridy = 0;
                gridBagConstraints21.insets = new Insets(0, 8, 0, 0);
                ControlPanel.add(StopExecution, gridBagConstraints21);

                // The text and enabled state are set for real by setUIStatesForRunning(false) from
                // the RunnableAs parameter. initialize also makes this the root pane's default
                // button, so Enter starts a run.
                RunModules.setText("Running disabled.");
                RunModules.setToolTipText("Runs the currently configured conversion. The (active) modules of the module list will be run one after the other.");
                RunModules.setMaximumSize(null);
                RunModules.setPreferredSize(new Dimension(160, 29));
                RunModules.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                RunModulesActionPerformed(evt);
                        }
                });

                GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
                gridBagConstraints22.gridx = 3;
                gridBagConstraints22.gridy = 0;
                gridBagConstraints22.anchor = GridBagConstraints.FIRST_LINE_END;
                ControlPanel.add(RunModules, gridBagConstraints22);

                // The icon is set only through setConversionResultIcon, which picks an entry of
                // Constants.gIcons.
                ShowResults.setToolTipText("Shows the exit status of the last conversion. Click to view error and warning messages of last run.");
                ShowResults.setBorderPainted(false);
                ShowResults.setMargin(new Insets(0, 0, 0, 0));
                ShowResults.setMaximumSize(new Dimension(100, 30));
                ShowResults.setMinimumSize(new Dimension(100, 30));
                ShowResults.setPreferredSize(new Dimension(44, 30));
                ShowResults.setRequestFocusEnabled(false);
                ShowResults.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                ShowResultsActionPerformed(evt);
                        }
                });

                GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
                gridBagConstraints23.gridx = 2;
                gridBagConstraints23.gridy = 0;
                gridBagConstraints23.anchor = GridBagConstraints.NORTHEAST;
                ControlPanel.add(ShowResults, gridBagConstraints23);

                GridBagConstraints gridBagConstraints24 = new GridBagConstraints();
                gridBagConstraints24.gridx = 0;
                gridBagConstraints24.gridy = 1;
                gridBagConstraints24.fill = GridBagConstraints.BOTH;
                gridBagConstraints24.anchor = GridBagConstraints.FIRST_LINE_START;
                gridBagConstraints24.weightx = 1.0;
                gridBagConstraints24.insets = new Insets(0, 10, 0, 10);
                getContentPane().add(ControlPanel, gridBagConstraints24);

                // pack fixes the preferred size that ModulesListValueChanged and setEditorContents
                // later use as the smallest window size.
                pack();
        }//GEN-END:initComponents

        /**
         * Parameter-set documents send a "sysinfo" action to the application object instead of
         * opening settings. Other documents may first have to pass the password check, then see
         * PipelineSettingsDialog, and are then marked dirty.
         */
        private void EditDocumentSettingsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_EditDocumentSettingsActionPerformed
                String lockPassword = "";

                if (getPipeline().isParamSet()) // if we're opening a parameterset file
                {
                        app.handleAction(new ActionEvent(this, 0, "sysinfo"),this);
                }
                else
                {
                        // Because of short-circuit evaluation, lockPassword is assigned only when
                        // the simple view is shown, so the full view never asks for a password.
                        // The check passes on only when a non-empty EditLockPassword exists.
                        if (getPipeline().getParameterBooleanResolve("ShowSimpleUI",false) &&                   // fastest: do this test first - check if we're
                                !(lockPassword = getPipeline().getParameterString("EditLockPassword","")).equals(""))   // in locked mode and if the password is not empty
                        {
                                if (!getPipeline().isUnlocked())                                                // provide unlock option?
                                {
                                        // The stored parameter text is turned into bytes by
                                        // HexEncoder.decode, and PasswordDialog receives those
                                        // bytes to compare the user's entry against.
                                        byte theKey[] = HexEncoder.decode(lockPassword);                 // decode stored password

                                        PasswordDialog theDialog = new PasswordDialog(this,true,theKey);        // build and show the UI
                                        theDialog.show();

                                        // The result is read right after show(); when the check
                                        // fails the method returns, and neither the settings
                                        // dialog nor the dirty flag is touched.
                                        if (!theDialog.passwordOK())
                                                return; // do nothing if the user is denied access

                                        // The unlock stays on the Pipeline for the rest of the
                                        // session, so the prompt does not appear again and
                                        // lockingSupported returns false for this pipeline from
                                        // now on.
                                        getPipeline().setUnlocked(true);        // unlock the UI
                                }
                        }

                        // Restores the saved bounds through the GUI controller before the settings
                        // dialog is built.
                        getPipeline().getGuiController().restoreBounds();

                        PipelineSettingsDialog tmp = new PipelineSettingsDialog(getPipeline(),this,true);

                        tmp.show();

                        // Set after the dialog returns, whatever the user did in it, so opening
                        // the settings always counts as a change for doSave.
                        getPipeline().setDirty(true);
                }
        }//GEN-LAST:event_EditDocumentSettingsActionPerformed

        private void StopExecutionActionPerformed(ActionEvent evt) {//GEN-FIRST:event_StopExecutionActionPerformed
                // Only requests the abort. RunModulesThread calls clearAbort in its finally block,
                // so the request does not carry over to the next run.
                pipeline.abort();
        }//GEN-LAST:event_StopExecutionActionPerformed

        /**
         * Runs after dispose(). It drops the references held for the simple view and the
         * application and stops the timer, whose repeating callbacks would otherwise keep updating
         * the title of a disposed frame.
         */
        private void WindowClosed(WindowEvent evt) {//GEN-FIRST:event_WindowClosed
                SimpleUIDynamicEditorPane = null;       // free handle

                dirtyTimer.stop();
                dirtyTimer = null;

                app = null;
        }//GEN-LAST:event_WindowClosed

        /**
         * While a run is active, the close request is dropped and the window stays open.
         */
        private void WindowClosing(WindowEvent evt) {//GEN-FIRST:event_WindowClosing
                if (isRunning())
                        return;

                // kSaveModeConsequential asks the user about unsaved changes before the window
                // goes away.
                handleWindowClosing(kSaveModeConsequential);
        }//GEN-LAST:event_WindowClosing

        private void AddModuleMouseClicked(MouseEvent evt) {//GEN-FIRST:event_AddModuleMouseClicked
        }//GEN-LAST:event_AddModuleMouseClicked

        /**
         * The popup is rebuilt on every press, so its licensing-dependent enabled states reflect
         * the current license.
         */
        private void AddModuleMousePressed(MouseEvent evt) {//GEN-FIRST:event_AddModuleMousePressed
                showModulesPopup(evt);
        }//GEN-LAST:event_AddModuleMousePressed

        /**
         * Asks for confirmation only on the event dispatch thread; a call from another thread
         * removes the module without a prompt. cut() calls this with a null event, which the
         * method never reads.
         */
        private void RemoveModuleActionPerformed(ActionEvent evt) {//GEN-FIRST:event_RemoveModuleActionPerformed
                if (SwingUtilities.isEventDispatchThread())
                {
                        MessageDialog d = new MessageDialog(this);

                        d.setWarningType();
                        d.setTitle("Delete Module");
                        // The dialog names the module by its user-given instance name, or by its
                        // displayed class name when that name is empty.
                        d.setMessageText("Are you sure you want to delete the module '" + (pipeline.getModule(currentModuleSelectionIndex).getModuleInstanceNameUser().length() > 0 ? pipeline.getModule(currentModuleSelectionIndex).getModuleInstanceNameUser() : pipeline.getModule(currentModuleSelectionIndex).getDisplayedComponentClassName()) + "'?\nThe operation cannot be undone." );
                        d.setFirstOption("Delete");
                        d.setSecondOption("Cancel");
                        // The initial option 1 is Cancel; any result other than 0, the first
                        // option Delete, returns without removing anything.
                        d.setInitialOption(1);
                        d.show();

                        if (d.getResult() != 0)
                                return;
                }

                // The index is cleared before the removal so the selection events fired by the
                // model change and clearSelection do not store editor values into whatever module
                // now sits at the old index.
                int lastIndexSelected = currentModuleSelectionIndex;

                currentModuleSelectionIndex  = -1;

                ((ModuleListModel)ModulesList.getModel()).removeModuleInstance(lastIndexSelected);
                ModulesList.clearSelection();

                // Set to -1 again because the listener run by clearSelection writes the new
                // selection into this field. With -1 in place, the setSelectedIndex below counts
                // as a real change and loads an editor.
                currentModuleSelectionIndex = -1;
                // Selects the module that moved into the freed slot, or the new last module. For
                // example, removing index 3 of four modules leaves three, and min(3, 2) selects
                // index 2.
                ModulesList.setSelectedIndex(Math.min(lastIndexSelected,pipeline.getModules().size()-1));

                refreshButtonStates();
        }//GEN-LAST:event_RemoveModuleActionPerformed

        /**
         * The button is enabled only when the selection is above the last index, so the
         * incremented index stays in range. The return value of nudgeDownModuleInstance is not
         * used; the new index is taken as one more than the old one.
         */
        private void NudgeDownActionPerformed(ActionEvent evt) {//GEN-FIRST:event_NudgeDownActionPerformed
                ((ModuleListModel)ModulesList.getModel()).nudgeDownModuleInstance(currentModuleSelectionIndex);
                // The index is incremented before setSelectedIndex fires the listener. The
                // listener then finds the new selection equal to the stored index and keeps the
                // current editor, which already belongs to the module that moved.
                ModulesList.setSelectedIndex(++currentModuleSelectionIndex);
                refreshButtonStates();
        }//GEN-LAST:event_NudgeDownActionPerformed

        private void NudgeUpActionPerformed(ActionEvent evt) {//GEN-FIRST:event_NudgeUpActionPerformed
                ((ModuleListModel)ModulesList.getModel()).nudgeUpModuleInstance(currentModuleSelectionIndex);
                // Same order as moving down: the decrement first, so the listener sees no change
                // and keeps the moved module's editor in place.
                ModulesList.setSelectedIndex(--currentModuleSelectionIndex);
                refreshButtonStates();
        }//GEN-LAST:event_NudgeUpActionPerformed

        /**
         * Selection listener that keeps the right-hand editor in step with the list. It writes the
         * outgoing module's UI values back, shows the incoming module's cached or newly built
         * ModuleEditor, or a placeholder when nothing is selected, and then grows the window if
         * needed.
         */
        private void ModulesListValueChanged(ListSelectionEvent evt) {//GEN-FIRST:event_ModulesListValueChanged
                // Skips the intermediate events fired while a selection gesture is still in
                // progress; only the final selection is handled.
                if (evt.getValueIsAdjusting())
                        return;

                int moduleIndex             = ModulesList.getSelectedIndex();
                int oldWidth            = getWidth();
                int oldHeight           = getHeight();

                // Values are stored only when the selection really moves away from a valid index
                // whose module still exists; re-selecting the same row stores nothing.
                if (moduleIndex != currentModuleSelectionIndex && currentModuleSelectionIndex != -1     // if there is sth. saved in the editor
                        && pipeline.getModule(currentModuleSelectionIndex) != null)
                {
                        pipeline.getModule(currentModuleSelectionIndex).getEditorUI(this);       // make sure to load the UI and read values

                        pipeline.getModule(currentModuleSelectionIndex).storeCurrentUIValues();
                }

                // Re-selecting the current index leaves the editor untouched; the nudge handlers
                // rely on this.
                if (moduleIndex >= 0 && moduleIndex != currentModuleSelectionIndex)
                {
                        Module module = null;

                        module = pipeline.getModule(moduleIndex);

//------ make new custom editor panel consisting of module-provided custom params and generated data share parameters

                        EditorPanel.removeAll();

                        // A ModuleEditor is built once per module and cached on the module, so
                        // switching back later reuses the same component tree and the values in
                        // it.
                        if (module.getCachedConstructedEditor()==null)
                        {
                                JComponent UI = module.getEditorUI(this);

                                EditorPanel.setLayout(new GridLayout(1,1));

                                ModuleEditor editor;

                                // attachCustomEditor returns the editor itself, so the same object
                                // is added to the panel and cached on the module.
                                EditorPanel.add(editor = new ModuleEditor(this,module).attachCustomEditor(UI));
                                module.setCachedConstructedEditor(editor);
                        }
                        else
                        {
                                // Reusing the cached editor only needs it re-added; repaint then
                                // redraws the panel, which removeAll has emptied.
                                EditorPanel.setLayout(new GridLayout(1,1));
                                EditorPanel.add(module.getCachedConstructedEditor());
                                EditorPanel.repaint();
                        }

//------ use custom editor panel values to update its child components that are generated data share parameters

                        module.getCachedConstructedEditor().readCurrentUIValues();

//------ using generated data share ui values, make sure module parameter values are synced as well

                        module.readCurrentUIValues();
                }
                else if (moduleIndex == -1)
                {
                        // Selection -1, after a removal or clearSelection, shows the placeholder
                        // so no editor of a removed module stays visible.
                        EditorPanel.removeAll();
                        EditorPanel.setLayout(new GridLayout(1,1));
                        EditorPanel.add(new NullUI("(No module selected.)"));
                }

                Dimension theSize = getPreferredSize();                 // make it at least the default size

                // The window only grows: each side becomes the larger of the old size and the
                // preferred size. For example, old 600×400 with preferred 700×350 gives 700×400.
                setSize(oldWidth > theSize.getWidth() ? oldWidth : (int)theSize.getWidth(), oldHeight > theSize.getHeight() ? oldHeight : (int)theSize.getHeight());

                // Lays out the swapped editor; without it the new children keep a zero size until
                // the next layout pass.
                validate();

                // Written only now, because the store step at the start of this method still
                // needed the previous index.
                currentModuleSelectionIndex = moduleIndex;

                refreshButtonStates();
        }//GEN-LAST:event_ModulesListValueChanged

        /**
         * Run button handler; all run logic is in doRun.
         */
        private void RunModulesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_RunModulesActionPerformed
                doRun();
        }//GEN-LAST:event_RunModulesActionPerformed

        /**
         * Result button handler; opens the conversion result dialog.
         */
        private void ShowResultsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_ShowResultsActionPerformed
                showResultDialog();
        }//GEN-LAST:event_ShowResultsActionPerformed

        /**
         * For parameter-set documents, every time the window gains focus outside a run, the editor
         * values are pushed into the pipeline and it is revalidated. The boolean result of
         * revalidate is ignored here, unlike in doRun.
         */
        private void formWindowActivated(WindowEvent evt) {//GEN-FIRST:event_formWindowActivated
                if (getPipeline().isParamSet() && !isRunning())
                {
                        storeEdits();

// create proper runnable doc in here

                        getPipeline().revalidate();
                }
        }//GEN-LAST:event_formWindowActivated


        /**
         * Shows a dialog only when the pipeline holds a last error; otherwise nothing happens. The
         * dialog's bounds are kept under the key "convresult.bounds", and any exception while it
         * is built or shown is swallowed.
         */
        public void showResultDialog()
        {
                if (getPipeline().getLastError() != null)
                {
                        FlexibleDialog d = new FlexibleDialog(this,getPipeline().getAppObject(),"convresult.bounds");

                        try
                        {
                                d.setBodyText(getPipeline().getLastError());

                                d.setMessage("Conversion Result");
                                d.setCancelText("Open Logfile...");
                                d.setOkText("Close");

                                int exitCode = d.showDialog();

                                // Exit code 1 is the button whose text was set through
                                // setCancelText.
                                if (exitCode == 1) // "Open Logfile..." selected
                                {
                                        try
                                        {
                                                // Casts the application object to AppUI for the log
                                                // window; a failure to open it is swallowed, so the
                                                // user just gets no log window.
                                                new LogWindow((AppUI)getPipeline().getAppObject(),true,true).setVisible(true);
                                        }
                                        catch (Exception e) {}
                                }
                        }
                        catch (Exception e)
                        {
                        }
                }
        }


//------
//------ public inner classes
//------

        public class ModuleListModel extends AbstractListModel
        {
                /**
                 * The list model keeps no data of its own: getSize and getElementAt read the
                 * pipeline on every call. The element* and refresh methods only fire events, so
                 * callers must change the pipeline first and fire afterwards.
                 */
                public Object getElementAt(int index)
                {
                        return pipeline.getModule(index);
                }


                /**
                 * Grows and shrinks with the pipeline's module list as soon as the pipeline
                 * changes; the JList repaints only when one of the fire methods is called.
                 */
                public int getSize()
                {
                        return pipeline.getModules().size();
                }


                /**
                 * Adding and removing use one-element intervals, so the JList updates only the
                 * affected row.
                 */
                public void elementAdded(int index)
                {
                        fireIntervalAdded(this,index,index);
                }


                public void elementRemoved(int index)
                {
                        fireIntervalRemoved(this,index,index);
                }


                /**
                 * Used after a module's name, active flag or export flag changes, so the renderer
                 * draws that row again.
                 */
                public void elementChanged(int index)
                {
                        fireContentsChanged(this,index,index);
                }


                /**
                 * Declares every row changed (0 to size−1); used after a paste inserts a module
                 * anywhere in the list.
                 */
                public void refresh()
                {
                        fireContentsChanged(this,0,getSize()-1);
                }


                /**
                 * cc is the action command of a popup menu item. A module the pipeline cannot
                 * instantiate is reported through issueMessage with code -17 and cc as its
                 * argument instead of being added. The event is fired for the last index in both
                 * cases.
                 */
                public void addNewModuleInstance(String cc)
                {
                        Module module = null;

                        if ((module = Pipeline.instantiateModule(cc)) != null)
                                pipeline.addModule(module,pipeline.nextInstanceId());
                        else
                                pipeline.issueMessage(-17,(new Object[] { cc }));

                        elementAdded(pipeline.getModules().size()-1);
                }


                /**
                 * Removes from the pipeline first, so the JList reads the shortened list when it
                 * handles the event.
                 */
                public void removeModuleInstance(int index)
                {
                        pipeline.removeModule(index);

                        elementRemoved(index);
                }


                /**
                 * moveModuleUp returns the module's new index, and both rows are redrawn. For
                 * example, index 2 gives newIndex 1, and rows 1 and 2 are marked changed.
                 */
                public int nudgeUpModuleInstance(int index)
                {
                        int newIndex;

                        elementChanged(newIndex = pipeline.moveModuleUp(index));
                        elementChanged(index);

                        return newIndex;
                }


                /**
                 * The mirror image of moving up: moving index 1 down gives newIndex 2, and rows 2
                 * and 1 are redrawn.
                 */
                public int nudgeDownModuleInstance(int index)
                {
                        int newIndex;

                        elementChanged(newIndex = pipeline.moveModuleDown(index));
                        elementChanged(index);

                        return newIndex;
                }


                /**
                 * Selects the first module of the given type, if the pipeline holds one.
                 */
                public void select(String moduleType)
                {
                        // Compares internal class names exactly and case-sensitively; the first
                        // match is selected, which fires the listener and loads its editor.
                        // Without a match the selection stays as it was.
                        for (int i=0; i<getSize(); i++)
                                if (pipeline.getModule(i).getInternalComponentClassName().equals(moduleType))
                                {
                                        ModulesList.setSelectedIndex(i);
                                        return;
                                }
                }
        }


//------
//------ protected inner classes
//------

        protected class RunModulesThread implements Runnable
        {
                /**
                 * Holds no state; everything it needs comes from the enclosing frame's pipeline
                 * and app fields.
                 */
                public RunModulesThread() {}


                /**
                 * The worker body started by doRun. It disables the controls through invokeLater,
                 * pushes logging contexts, runs init, execute and cleanup, always clears the abort
                 * flag, restores the logging contexts and then re-enables the controls on the
                 * event thread.
                 */
                public void run()
                {
                        // A logging context named after this worker thread, so log entries of this
                        // run can be told apart from others.
                        ThreadLoggingContextWrapper stub = new ThreadLoggingContextWrapper(Thread.currentThread().getName());

                        // Swing components are changed only on the event dispatch thread, so the
                        // switch to the running state is posted rather than done here.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                                public void run()
                                {
                                        setUIStatesForRunning(true);
                                        // Puts entry 4 of Constants.gIcons on the result button
                                        // while the run is in progress.
                                        setConversionResultIcon(4);
                                }
                        });

                        // saveAndPushMDC returns the context it replaced. The two are restored
                        // below in reverse order, application first, then root.
                        LoggingContextObject saved = LogEvent.saveAndPushMDC("root",stub);
                        LoggingContextObject saved2 = LogEvent.saveAndPushMDC("application",getApp());

                        try
                        {
                                // init runs before every execute, so each run starts from freshly
                                // loaded state. If init or execute throws, cleanup is skipped and
                                // the exception is only printed.
                                pipeline.init();                        // reload and restart everything
                                pipeline.execute();

                                pipeline.cleanup();
                        }
                        catch (Exception e)
                        {
                                e.printStackTrace();
                        }
                        finally
                        {
                                // In finally, so an abort requested during this run never affects
                                // the next one, even when the run threw.
                                pipeline.clearAbort();
                        }

                        LogEvent.popAndRestoreMDC("application",saved2);
                        LogEvent.popAndRestoreMDC("root",saved);

                        // Posted to the event thread like the start-up step. It re-enables the
                        // controls according to RunnableAs and resets the progress display after
                        // the run.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                                public void run()
                                {
                                        setUIStatesForRunning(false);
                                        pipeline.getProgress().reset();
                                }
                        });
                }
        }


        /**
         * run=true disables Run and the menu item, enables Stop and greys out the simple-view
         * inputs. run=false decides from the RunnableAs parameter whether running is allowed
         * again, then re-enables inputs, which locked parameters keep disabled. Both paths end by
         * recording the state in the running field.
         */
        public void setUIStatesForRunning(boolean run)
        {
                if (run)
                {
                        RunModules.setEnabled(false);
                        StopExecution.setEnabled(true);
                        setSimpleUIInputComponentsStateRecursively(getSimpleUIEditorPane(),false);
                        ((UpcastMenuBar)getJMenuBar()).RunPipelineMI.setEnabled(!run);
                }
                else
                {
                        // Case-insensitive: "sub-pipeline" never allows running, "parameter-set"
                        // allows it only for parameter-set documents, and any other value,
                        // including the default "always", allows it.
                        String whenRunnable = getPipeline().getParameterStringResolve("RunnableAs","always");
                        boolean enable      = false;

                        if (whenRunnable.equalsIgnoreCase("sub-pipeline"))
                                enable = false;
                        else if (whenRunnable.equalsIgnoreCase("parameter-set"))
                        {
                                if (getPipeline().isParamSet())
                                        enable = true;
                                else
                                        enable = false;
                        }
                        else
                                enable = true;


                        // The text follows the enabled state, so a disabled Run button reads
                        // "Running disabled." instead of being merely greyed out.
                        RunModules.setEnabled(enable);

                        if (enable)
                                RunModules.setText("Run");
                        else
                                RunModules.setText("Running disabled.");

                        StopExecution.setEnabled(false);
                        // Re-enables the inputs, but each one is checked against its definition's
                        // lock again, so locked parameters stay disabled after a run.
                        setSimpleUIInputComponentsStateRecursively(getSimpleUIEditorPane(),true);
                        ((UpcastMenuBar)getJMenuBar()).RunPipelineMI.setEnabled(enable);
                }

                setRunning(run);
        }


        /**
         * Walks the whole tree below editorPane, including the editors inside scroll panes. Only
         * components named with kNamePrefix change state; unnamed ones such as the Choose… and
         * Add… buttons and the postfix labels keep theirs.
         */
        public void setSimpleUIInputComponentsStateRecursively(JComponent editorPane, boolean enable)
        {
                if (editorPane != null)
                {
                        Component[] children = editorPane.getComponents();

                                for (int i=0; i < children.length; i++)
                                {
                                        Component c     = children[i];
                                        String name = c.getName();      // this is for stable component naming that is not affected by the user setting the label

                                        if (name != null && name.startsWith(kNamePrefix))       // and if name is available and is generated by us
                                        {
                                                String baseName = name.substring(kNamePrefix.length());

                                                // Removes the persistent marker, so kNamePrefix +
                                                // "out" + kPersistentSuffix and kNamePrefix + "out"
                                                // both look up the definition of out.
                                                if (baseName.endsWith(kPersistentSuffix))
                                                        baseName = baseName.substring(0,baseName.length() - kPersistentSuffix.length());        // cut suffix

                                                PipelineParameterDescription def = getPipeline().findParameterDefinition(baseName);

                                                if (def != null)
                                                        c.setEnabled(enable && !(def.isLocked(lockingSupported())));    // if it IS locked, it'll be disabled
                                                else
                                                        c.setEnabled(enable);
                                        }

                                        // Recurses into every JComponent, named or not, because
                                        // editors can sit inside scroll panes and viewports.
                                        if (c instanceof JComponent)
                                                setSimpleUIInputComponentsStateRecursively((JComponent)c,enable);
                                }
                }
        }


        //------
        //------ constructors
        //------

        int currentModuleSelectionIndex = -1;
        /**
         * Set in the constructor and cleared in WindowClosed; the save and file-picker paths use
         * it for preferences, documents and actions.
         */
        private AppUI app;
        /**
         * Refreshes the title and the document-modified marker; created in initialize and stopped
         * and released in WindowClosed.
         */
        private Timer dirtyTimer;

        /**
         * Explicit save: it runs even for a document that is not dirty, and it does not ask before
         * saving.
         */
        public static final int kSaveModeInvokedByUser = 1;
        /**
         * Closing save: it asks whether to save, and Cancel makes doSave return false so the
         * window stays open.
         */
        public static final int kSaveModeConsequential = 2;
        /**
         * Silent closing save: a titled, dirty document is saved without a question, though an
         * untitled document is still asked about first.
         */
        public static final int kSaveModeConsequentialSilent = 3;

        /**
         * A null file name gives an untitled pipeline with a fresh configuration. Otherwise the
         * file is loaded; AppUI adds it to the recent documents when its window closes.
         * initComponents must run before initialize, which uses the components it creates.
         */
        public PipelineUI(String theDocumentFileName, AppUI theApp) throws Exception
        {
                // A null name creates a pipeline with no file and fills in a fresh configuration;
                // a name loads that file through DiskFile. Either way the frame passes itself to
                // Pipeline.create.
                if (theDocumentFileName == null) // untitled document
                {
                    pipeline = Pipeline.create(theApp, null, Module.ClientType.GUI, (DiskFile) null, this);
                    pipeline.initializeConfiguration();
                }
                else
                {
                    pipeline = Pipeline.create(theApp, null, Module.ClientType.GUI, new DiskFile(theDocumentFileName), this);
                }

            // Stored before initialize, which needs app for the menu bar and, through the save and
            // picker paths, for preferences.
            this.app = theApp;

// set the window title now that we have a Pipeline object to get this from

                setTitle(pipeline.getDisplayName());

                try
                {
                        // The icon is loaded through the system class loader, and any Throwable is
                        // swallowed, so a missing image leaves the default icon instead of
                        // stopping construction.
                        setIconImage(getToolkit().getImage(ClassLoader.getSystemResource("de/lanrovia/upcast/resources/images/upcast.png")));
                }
                catch (Throwable t)
                {}

                // initComponents must come first because initialize and everything after it work
                // on the components it creates.
                initComponents();
                initialize();
        }


//------
//------ private methods
//------

        private void initialize()
        {
                // Replaces the placeholder model; from here on the list shows the pipeline's
                // modules through ModuleListModel.
                ModulesList.setModel(new ModuleListModel());
                ModulesList.setCellRenderer(new ModuleListCellRenderer());
                ((ModuleListModel)ModulesList.getModel()).refresh();

                // With no selection yet (index -1), up, down and remove all start disabled.
                refreshButtonStates();

// initialize menu bar

                setJMenuBar(new UpcastMenuBar(app,this));

                // The editor area starts with the placeholder until the user selects a module.
                EditorPanel.removeAll();
                EditorPanel.setLayout(new GridLayout(1,1));
                EditorPanel.add(new NullUI("(No module selected.)"));

                // Every 2 seconds, after a first delay of 1 second, copies the display name into
                // the title and sets the root pane's "Window.documentModified" and
                // "Window.documentFile" client properties from pipeline.isDirty() and the
                // parameter file. This tick also replaces the "...saving" title set by
                // doSaveInternal.
                dirtyTimer = new Timer(2000,new ActionListener()
                {
                        public void actionPerformed(ActionEvent e)
                        {
                                setTitle(pipeline.getDisplayName());
                                getRootPane().putClientProperty("Window.documentModified",pipeline.isDirty());

        // if possible, mark file location on title bar for Mac OS X UI

                                if (pipeline.getParamFile() != null)
                                        getRootPane().putClientProperty("Window.documentFile",pipeline.getParamFile().getFile());
                        }
                });


                // Enter anywhere in the window presses Run, whose handler goes through doRun.
                getRootPane().setDefaultButton(RunModules);

                dirtyTimer.setInitialDelay(1000);
                dirtyTimer.setRepeats(true);
                dirtyTimer.start();

// workflow list: make ctrl-x, ctrl-c, ctrl-v not do anything at the list level (intended for list editing using system clipboard)

                ModulesList.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_X,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),"none");
                // "none" names no action in the list's action map, so this shortcut and its
                // neighbours do nothing in the list instead of running the JList's default
                // clipboard actions.
                ModulesList.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),"none");
                ModulesList.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_V,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),"none");

                // Builds the simple-view editors now, so getSimpleUIEditorPane is non-null for the
                // fingerprint and for the running-state call below, even when the full view is
                // shown.
                createSimpleUIComponents();

// set up the ui in terms of data locking

                if (!(getPipeline().getParameterString("EditLockPassword","").equals("")))
                        getPipeline().setParameter("ShowSimpleUI",Boolean.TRUE); // go to the simple UI if a lock password exists

                // firstRun=true is handed to applyBounds. When a lock password exists,
                // ShowSimpleUI has just been forced to true, so a locked document always opens in
                // the simple view.
                updateViewMode(true);

                // The starting fingerprint, so isDirty reports false until a simple-view field
                // changes.
                simpleViewUIDataHash = calculateSimpleViewUIDataHash(null,getSimpleUIEditorPane());

// set version

                TaskSubLabel.setText("upCast RT " + Utility.makeVersionString(2048,"2225") + " " + "(c) 1999-2016  Sample Works");

                // running is still false here, so this only sets Run's text and enabled state from
                // RunnableAs and enables the simple-view inputs.
                setUIStatesForRunning(isRunning());
        }


        private void showModulesPopup(MouseEvent e)
        {
                initializeModulePopup();
                // Opens the popup 2 pixels below and right of the press point on the add button.
                ModuleClassesPopup.show(e.getComponent(),(int)e.getPoint().getX()+2,(int)e.getPoint().getY()+2);
        }


        /**
         * Rebuilds the add-module popup from Pipeline.getModuleStack(). Each element is a Triple
         * whose third part is a Module giving the label and license state, and whose first part,
         * as a string, becomes the item's action command. Items the current license marks as
         * Unlicensed are shown but disabled.
         */
        void initializeModulePopup()
        {
                ModuleClassesPopup.removeAll();

                Stack moduleList = Pipeline.getModuleStack();

                for (int i=0; i<moduleList.size(); i++)
                {
                        Triple el = (Triple)moduleList.elementAt(i);

                        // The label includes licensing information computed from the pipeline's
                        // effective license and run mode.
                        JMenuItem item = ModuleClassesPopup.add(((Module)el.third()).getModuleClassNameWithLicensingInfo(pipeline.getEffectiveLicense(),pipeline.getRunMode()));

                        if (((Module)el.third()).getLicensingState(pipeline.getEffectiveLicense(),pipeline.getRunMode()) == UpcastLicense.LicenseStatus.Unlicensed) // for modules not available due to the license key not enabling it, disable the menu item
                                item.setEnabled(false);

                        item.addActionListener(new ActionListener()
                        {
                                // Adds an instance of the chosen module, then selects the last
                                // row, which the new module occupies, so the listener opens its
                                // editor at once.
                                public void actionPerformed(ActionEvent evt)
                                {
                                        ((ModuleListModel)ModulesList.getModel()).addNewModuleInstance(evt.getActionCommand());
                                        ModulesList.setSelectedIndex(ModulesList.getModel().getSize()-1);
                                }
                        });

                        // Setting the command after the listener is attached is fine because the
                        // listener reads it from the event when the item is chosen.
                        item.setActionCommand(el.first().toString());
                }
        }


        /**
         * Enables the list buttons from currentModuleSelectionIndex. For example, with three
         * modules: index 0 allows down and remove, index 2 allows up and remove, index -1 allows
         * nothing. A single module at index 0 allows only remove.
         */
        private void refreshButtonStates()
        {
                int index               = currentModuleSelectionIndex;
                int lastIndex   = pipeline.getModules().size() - 1;
                boolean upState         = true;
                boolean downState       = true;

                if (index <= 0)
                        upState = false;

                if (index >= lastIndex || index < 0)
                        downState = false;

                NudgeUp.setEnabled(upState);
                NudgeDown.setEnabled(downState);
                RemoveModule.setEnabled(!(index < 0));
        }


        public void handleModuleNameChange(int index, String name)
        {
                // A rename always marks the pipeline dirty, even when the new name equals the old
                // one.
                getPipeline().setDirty(true);

                // The name is stored as the module parameter InstanceNameUser, which
                // RemoveModuleActionPerformed shows in its prompt when it is non-empty.
                pipeline.getModule(index).setParameter("InstanceNameUser",name);

                ((ModuleListModel)ModulesList.getModel()).elementChanged(index);
                return;
        }


        public void handleModuleActivationChange(int index, boolean activate)
        {
                getPipeline().setDirty(true);

                // Stored as the Boolean module parameter ModuleEnabled; the row is redrawn so the
                // renderer can show the new state.
                pipeline.getModule(index).setParameter("ModuleEnabled",new Boolean(activate));

                ((ModuleListModel)ModulesList.getModel()).elementChanged(index);
                return;
        }


        public void handleModuleExportstateChange(int index, boolean doExport)
        {
                getPipeline().setDirty(true);

                // Stored as the Boolean module parameter ModuleExported, marking the pipeline
                // dirty and redrawing the row like the other two handlers.
                pipeline.getModule(index).setParameter("ModuleExported",new Boolean(doExport));

                ((ModuleListModel)ModulesList.getModel()).elementChanged(index);
                return;
        }

        /**
         * Returns the component-wise minimum of two dimensions.
         */
        public static Dimension getMinimumDimension(Dimension a, Dimension b)
        {
            // The double values are cast down to int; for example, 800×600 and 640×700 give
            // 640×600.
            return new Dimension((int)Math.min(a.getWidth(), b.getWidth()), (int)Math.min(a.getHeight(), b.getHeight()));
        }

         /**
          * Returns the component-wise maximum of two dimensions.
          */
        public static Dimension getMaximumDimension(Dimension a, Dimension b)
        {
            // For example, 800×600 and 640×700 give 800×700.
            return new Dimension((int)Math.max(a.getWidth(), b.getWidth()), (int)Math.max(a.getHeight(), b.getHeight()));
        }


        /**
         * Shared end of every save path. It pushes editor values into the pipeline, saves window
         * bounds, writes the document to its parameter file and, for a pipeline document, makes
         * that file its pipeline file too. It then waits 500 ms, takes a new simple-view
         * fingerprint and returns the result of pipeline.save. The caller must already have set a
         * parameter file.
         */
        private boolean doSaveInternal()
        {
// save the document properties pipeline parameters

                setTitle("...saving " + pipeline.getDisplayName());

                storeEdits();

                pipeline.getGuiController().saveBounds();

                boolean rc      = pipeline.save(new OutputProxy(pipeline.getParamFile()));

                // A pipeline document is its own pipeline file; a parameter set keeps the separate
                // pipeline it refers to.
                if (!pipeline.isParamSet())
                        pipeline.setPipelineFile(pipeline.getParamFile());

                try { Thread.sleep(500); } catch (Exception e) {}         // wait some time to help the OS to actually get the file saved

// store the data we just saved to compare later on when checking for modifications

                simpleViewUIDataHash = calculateSimpleViewUIDataHash(null,getSimpleUIEditorPane());

                // Returns what pipeline.save reported; the fingerprint is updated whatever that
                // result is.
                return(rc);
        }


        /**
         * Saves the document; mode is one of the kSaveMode constants.
         */
        public boolean doSave(int mode)
        {
                // Returns true when closing may go on, either because the document was saved, the
                // user chose not to save, or nothing needed saving; false means the user cancelled
                // or the write failed.
                boolean  myOwnDocument  = false;

// nothing to do unless invoked by the user or there are unsaved changes to a document outside a jar

                if (mode != kSaveModeInvokedByUser && (!getPipeline().isDirty() || getPipeline().getPipelineBase().toURLString().startsWith("jar:")))
                        return(true);

// if the document is still a default Untitled document, make sure to ask for a file name using Save As...

        if (pipeline.getParamFile() == null)
        {
                // An untitled document is asked about in both closing modes, even the silent one;
                // an explicit save skips the question and goes straight to the file picker.
                if (mode == kSaveModeConsequential || mode == kSaveModeConsequentialSilent)                        // give option to store when closing the document (but not when selected by the user)
                  {
                        FlexDialog theDialog    =
                                new FlexDialog(getRootPane(),   // give a reference to the component to get the top-level java.awt.Window reference from
                                JOptionPane.WARNING_MESSAGE,
                                JOptionPane.YES_NO_CANCEL_OPTION,
                                "Do you want to save the changes to \"" + pipeline.getModuleInstanceNameUser() + "\"?",
                                "Your changes will be lost if you do not save the document."
                        );

                        // NO discards and allows the close, CANCEL stops it, and any other result
                        // goes on to the file picker.
                        switch (theDialog.handleDialog())
                        {
                                case JOptionPane.NO_OPTION: // discard
                                {
                                        return(true);
                                }
                                case JOptionPane.CANCEL_OPTION: // cancel
                                {
                                        return(false);
                                }
                                default: // save
                                {
                                        myOwnDocument = true;
                                        break;
                                }
                        }
                }

                        // The picker opens in the "paramsets" or "configurations" category
                        // depending on the document kind; null means the user cancelled, and
                        // doSave returns false.
                        DiskFile f = DiskFile.PickFileSave(this, "Save as...", pipeline.isParamSet() ? "paramsets" : "configurations", null, app.getPreferences());

        if (f != null)
        {
                // The file name is rebuilt from the picked path and base name with the kind's
                // extension: "ucpar" for parameter sets, "ucdoc" for pipelines.
                pipeline.setParamFile(new DiskFile(f.getPathOnly() + f.getBaseName() + "." + (pipeline.isParamSet() ? "ucpar" : "ucdoc")));

            mode = kSaveModeConsequentialSilent;                // the user just picked a file, so don't ask again below
        }
        else
                return(false);
        }


        // Only mode 2 on a document that already has a file reaches this second question; mode 1
        // and the silent mode save directly.
        if (mode == kSaveModeConsequential) // we're closing, ask
        {
                FlexDialog theDialog    =
                        new FlexDialog(getRootPane(),   // give a reference to the component to get the top-level java.awt.Window reference from
                        JOptionPane.WARNING_MESSAGE,
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        "Do you want to save the changes to \"" + pipeline.getParamFile().getName() + "\"?",
                        "Your changes will be lost if you do not save the document."
                );

                // NO returns true without writing anything, CANCEL returns false, and any other
                // result goes on to the save below.
                switch (theDialog.handleDialog())
                {
                        case JOptionPane.NO_OPTION: // discard
                        {
                                return(true);
                        }
                        case JOptionPane.CANCEL_OPTION: // cancel
                        {
                                return(false);
                        }
                        default: // continue on
                        {
                                break;
                        }
                }
        }

       boolean rc2 = false;

       // A failed write shows an error dialog naming the file and returns false, so a close in
       // progress is stopped and the window stays open.
       if ((rc2 = doSaveInternal()) == false)
               new FlexDialog(getRootPane(),JOptionPane.ERROR_MESSAGE,JOptionPane.DEFAULT_OPTION,"\"" + pipeline.getParamFile().getName() + "\" could not be saved.","Make sure you have enough access privileges to write to that location or file,\nthat there's sufficient remaining disk space and that the file is not write-protected.").handleDialog();

       return(rc2);
        }


        /**
         * Saves under a new file name. Old parameter and pipeline files are remembered and
         * restored if the write fails. A pipeline document is written with an empty PipelineUUID
         * and gets a fresh one in memory once the write succeeds. A cancelled picker returns false
         * with nothing changed.
         */
        public boolean doSaveAs()
        {

            DiskFile oldF = getPipeline().getParamFile();
            DiskFile oldI = getPipeline().getPipelineFile();

                DiskFile f = DiskFile.PickFileSave(this, "Save as...", pipeline.isParamSet() ? "paramsets" : "configurations", null, app.getPreferences());

        if (f != null)
        {
            // The extension is set as in doSave: "ucpar" for parameter sets, "ucdoc" for
            // pipelines.
            pipeline.setParamFile(new DiskFile(f.getPathOnly() + f.getBaseName() + "." + (pipeline.isParamSet() ? "ucpar" : "ucdoc")));

            if (!getPipeline().isParamSet())
              pipeline.setPipelineFile(pipeline.getParamFile());

            String instanceID = "";
            boolean rc = false;

    if (!getPipeline().isParamSet())
    {
        instanceID = getPipeline().getParameterString("PipelineUUID","");              // remember current instance id to restore it if saving fails

        // The copy on disk carries an empty PipelineUUID; the fresh identifier below exists only
        // in memory until the next save.
        getPipeline().setParameter("PipelineUUID","");
        rc = doSaveInternal();
    }
    else
                rc = doSaveInternal();

        // On failure, the identifier and both file references go back to what they were, so the
        // window keeps pointing at the old document.
        if (!rc)        // restore if failed
        {
          if (!getPipeline().isParamSet())
            getPipeline().setParameter("PipelineUUID",instanceID);

          getPipeline().setParamFile(oldF);
          getPipeline().setPipelineFile(oldI);
        }
        else if (!getPipeline().isParamSet())            // everything went ok
          getPipeline().setParameter("PipelineUUID",Utility.generateUUID());

            return(rc);
        }

        return(false);
        }


        /**
         * Saves the current document, writes its parameters to a new ".ucpar" file next to the
         * picked location, opens that file as a document through app.openDocument and then closes
         * this window. Each step that fails returns false and leaves this window open.
         */
        public boolean doSaveToUCPAR()
        {
           DiskFile f = DiskFile.PickFileSave(this, "Save to Pipeline Parameter Set...", "paramsets", null, app.getPreferences());

                if (f == null)
                        return(false);

                // The current document is written to its own parameter file before the parameter
                // set is created.
                if (!doSaveInternal())
                        return(false);

// write the parameters to a new .ucpar file

                DiskFile destination = null;

                // The parameter set's file name is the picked path and base name with "ucpar"
                // added; a failed write returns false with no message here.
                if (!pipeline.saveParameterSet(new OutputProxy(destination = new DiskFile(f.getPathOnly() + f.getBaseName() + "." + "ucpar"))))
                        return(false);

        // openDocument returns false when the file is already open, hence the message.
        if (!app.openDocument(destination.toURLString()))
        {
            new FlexDialog(getRootPane(),JOptionPane.ERROR_MESSAGE,JOptionPane.DEFAULT_OPTION,"Cannot save to Parameter Set: File is loaded and opened in upCast","The file to save to is currently open in upCast. Please close the window\n\"" + destination.getName() + "\" first, then try again.").handleDialog();
            return(false);
        }

        // Closes in the silent mode, so this window is saved again if it is dirty and then
        // disposed, with no question asked.
        handleWindowClosing(kSaveModeConsequentialSilent);              // close us first

        return(true);
        }


//------
//------ public methods
//------


        public void doRun()
        {
                // storeEdits pushes the editor values into the pipeline before it runs. A false
                // from revalidate cancels the run without a message.
                storeEdits();

                // revalidate is checked after storeEdits, so it validates the values just taken
                // from the editors.
                if (!getPipeline().revalidate())
                        return;

                try
                {
                        // Each run gets a new thread; Run stays disabled while it works because
                        // RunModulesThread posts setUIStatesForRunning(true) at its start.
                        Thread thr = new Thread(new RunModulesThread());

                        thr.setName("uc-thrd$" + Integer.toHexString(thr.hashCode())); // format example:uc-thrd$3473c2c5
                        // The labels and progress bar are attached before start() so the worker
                        // can report progress from its first step.
                        pipeline.getProgress().setComponents(TaskLabel,TaskSubLabel,ProgressBar);
                        thr.start();
                }
                catch (Exception e)
                {
                        // Only failures to create or start the thread land here; errors during the
                        // run are caught inside RunModulesThread.
                        System.out.println(e.getMessage());
                        e.printStackTrace();
                }
        }


        /**
         * Stores the current frame bounds as the WindowBounds parameter before saving, so they are
         * written with the document. The frame is removed from the application and disposed only
         * when doSave allows it; disposing then triggers WindowClosed.
         */
        public void handleWindowClosing(int CloseMode)
        {
        pipeline.setParameter("WindowBounds",this.getBounds());

        if (doSave(CloseMode))
                {
                        app.removeDocument(this);

                        setVisible(false);
                        dispose();
                }
        }


        public final Pipeline getPipeline()
        {
                return(pipeline);
        }


        public void storeEdits()
        {
        // getModule is asked about the current index even when it is -1, and the null test covers
        // that case.
        if (pipeline.getModule(currentModuleSelectionIndex) != null)
                        pipeline.getModule(currentModuleSelectionIndex).storeCurrentUIValues();

        // Only persistent simple-view values are written here, as saved parameters; pipeline
        // variables are set by setSimpleUIPipelineParameters.
        storeSimpleUIValues(SimpleUIDynamicEditorPane);
        }


        /**
         * The frame keeps no state tied to the clipboard contents, so losing ownership needs no
         * clean-up.
         */
        public void lostOwnership(Clipboard clipboard, Transferable contents) // called when another owner takes over the clipboard
        {
        }


        /**
         * Does nothing without a selection. The module's UI values are stored first so the copy
         * includes unsaved edits. The same StringSelection goes to both the application clipboard
         * and the system clipboard, as contents and as owner.
         */
        public void copy()
        {
                Module aModule = null;

                StringSelection contents    = null;

                if (currentModuleSelectionIndex != -1)
                {
                        aModule = pipeline.getModule(currentModuleSelectionIndex);

                        aModule.storeCurrentUIValues();

                        contents = aModule.createTransferable(); // put the module on both the application and the system clipboard

                        getPipeline().getAppObject().getApplicationClipboard().setContents(contents,contents);
                        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(contents,contents);
                }
        }


        /**
         * Copies the selected module as the text that UPLCallModuleParser produces from the
         * module's transferable text. Parse errors are swallowed, and the method returns true only
         * when the parser gives non-null code. With no selection it returns false.
         */
        public boolean copyAsUPL()
        {
                Module aModule = null;

                StringSelection contents    = null;

                if (currentModuleSelectionIndex != -1)
                {
                        aModule = pipeline.getModule(currentModuleSelectionIndex);

                        aModule.storeCurrentUIValues();

                        contents = aModule.createTransferable();

                        UPLCallModuleParser parser = new UPLCallModuleParser();

                        try
                        {
                                // The transferable's string flavor is fed to a SAX parse with the
                                // parser as handler, and the parser collects the code while the
                                // events arrive.
                                XMLTools.parseSAX(new XMLProcessingConfiguration(parser),new InputProxy(new StringReader(contents.getTransferData(DataFlavor.stringFlavor).toString())));
                        }
                        catch (Exception e) {}

                        String str = parser.getUPLCode();

                        if (str != null)
                        {
                                // Here the frame is the system clipboard owner; the application
                                // clipboard gets a separate StringSelection that acts as its own
                                // owner.
                                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(str),this);

                                getPipeline().getAppObject().getApplicationClipboard().setContents(new StringSelection(str),new StringSelection(str));

                                return(true);
                        }
                }

                return(false);
        }


        public void cut()
        {
                // The copy happens before the removal prompt, so if the user cancels the delete,
                // the module is still on the clipboard but stays in the list.
                copy();
                RemoveModuleActionPerformed(null);
        }


        public void duplicate()
        {
                // paste inserts at the selected index, so the duplicate goes in front of the
                // original and becomes the selected row.
                copy();
                paste();
        }


        /**
         * Reads the system clipboard's string flavor and inserts it as module XML at the selected
         * index, or at the end when nothing is selected. It then builds the module's UI, fires the
         * list events and selects the new row. Any failure prints the trace, beeps and reports an
         * error through the pipeline.
         */
        public void paste()
        {
                Transferable contents    = null;

                contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);

                try
                {
                        // With three modules and no selection the new index is 3, so the module is
                        // appended. With index 1 selected it is 1, and the old module 1 moves to
                        // 2.
                        int newModuleIndex = (currentModuleSelectionIndex == -1) ? (getPipeline().getModules().size()) : currentModuleSelectionIndex;

                        getPipeline().insertModuleXML(contents.getTransferData(DataFlavor.stringFlavor).toString(),newModuleIndex);

                        ((ModuleListModel)ModulesList.getModel()).refresh();

                        // The editor UI must exist before readCurrentUIValues, which fills it from
                        // the module's parameters.
                        getPipeline().getModule(newModuleIndex).getEditorUI(this); // make sure to eventually add UI as child
                        getPipeline().getModule(newModuleIndex).readCurrentUIValues(); // request UI update

                        ((ModuleListModel)ModulesList.getModel()).elementAdded(newModuleIndex);
                        ModulesList.setSelectedIndex(newModuleIndex); // select the item we pasted
                }
                catch (Exception e)
                {
                        e.printStackTrace();
                        Toolkit.getDefaultToolkit().beep();
                        getPipeline().issueError("paste module from clipboard did not succeed: " + e.toString());
                }
        }


        /**
         * Puts theUI as EditorContainer's only child. With adaptSize=true the window grows to at
         * least its preferred size, as in ModulesListValueChanged; with false it keeps its exact
         * size.
         */
        public void setEditorContents(JComponent theUI, boolean adaptSize)
        {
    int oldWidth              = getWidth();
    int oldHeight             = getHeight();

    EditorContainer.removeAll();
    EditorContainer.add(theUI,new Gbc(0,0).setAnchor(GridBagConstraints.FIRST_LINE_START).setWeight(1.0,1.0).setSpan(1,1).setFill(GridBagConstraints.BOTH));

                Dimension theSize       = getPreferredSize();

                if (adaptSize)
                        setSize(oldWidth > theSize.getWidth() ? oldWidth : (int)theSize.getWidth(), oldHeight > theSize.getHeight() ? oldHeight : (int)theSize.getHeight());
                else
                        setSize(oldWidth, oldHeight);

    validate();
        repaint();
        }


        /**
         * Returns the simple-view container; it only appears in the window after setEditorContents
         * receives it.
         */
        public final JPanel getSimpleUIPane()
        {
                return SimpleUIPane;
        }


        /**
         * Returns the scrollable panel into which getSimpleUIPaneFull puts the generated editor
         * pane.
         */
        public final JPanel getDynamicUI()
        {
                return DynamicUI;
        }


        /**
         * Switches between the views from the ShowSimpleUI parameter. The simple view rebuilds its
         * editors, for a parameter set after loading parameter values, shows them without resizing
         * and sets the settings button text. The full view stores pending edits before EditPanel
         * is shown with growing allowed. The SimpleView menu item is then synchronised.
         */
        public void updateViewMode(boolean firstRun)
        {
                boolean simpleView = getPipeline().getParameterBooleanResolve("ShowSimpleUI",false);

                // firstRun is passed to the GUI controller, which applies the stored bounds.
                getPipeline().getGuiController().applyBounds(firstRun);

              if (simpleView)
        {
                                if (getPipeline().isParamSet())
                                    getPipeline().loadParameterValues(true);    // copy current parameter values set to our current implementation

            // Rebuilt on every switch to the simple view, so changed parameter definitions show
            // up; values come from defaults or saved persistent values, not from the old
            // components.
            createSimpleUIComponents();

                        setEditorContents(getSimpleUIPaneFull(),false);

                                // Three labels: a parameter set shows "Parameter Set Info…"; a
                                // pipeline with no lock password, or one already unlocked, shows
                                // "Pipeline Settings…"; a pipeline with a password that has not
                                // been entered shows "Unlock…".
                                if (getPipeline().isParamSet())
                                        getEditPipelineSettingsButton().setText("Parameter Set Info…");
                                else
                if (!((!(getPipeline().getParameterString("EditLockPassword","").equals(""))) && !getPipeline().isUnlocked()))
                                        getEditPipelineSettingsButton().setText("Pipeline Settings…");
                                else
                                        getEditPipelineSettingsButton().setText("Unlock…");
        }
        else
        {
                                        // Persistent simple-view values are saved before the full
                                        // view replaces them on screen.
                                        storeEdits();

                                        setEditorContents(EditPanel,true);
        }

        ((UpcastMenuBar)getJMenuBar()).SimpleView.setSelected(simpleView);
        }

//-----------------------------------------


        class FileChooserActionListener extends AbstractAction
        {
                /**
                 * Binds one simple-view "Choose…" button to its text field. On each click it reads
                 * the definition's mode, label and format, starts the picker at the location the
                 * field names when that exists (otherwise at the "simpleview" location), and
                 * writes the picked path back. Mode "folder" picks folders, "save" a save target,
                 * "file-or-folder" or "any" either, and any other value a file to open.
                 */
                JTextField textField       = null;
                PipelineParameterDescription def                = null;
                Frame         frame            = null;
                UpcastApplication          app                      = null;


                public FileChooserActionListener(Frame baseFrame, JTextField textField, PipelineParameterDescription def, UpcastApplication app)
                {
                        this.frame                      = baseFrame;
                        this.textField          = textField;
                        this.def                        = def;
                        this.app                        = app;
                }


                public void actionPerformed(ActionEvent e)
                {
                        Object myBase = null;

                        Preferences thePreferences                      = null;
                        String fileOrFolder                             = null;
                        String theTitle                         = null;
                        String fileFormat                               = null;

                        thePreferences = app.getPreferences();

                        // Any exception, including a missing property, gives the default: mode
                        // "open", a title built from the mode, and format "url".
                        try { fileOrFolder = def.getProperty("mode").getAsString(); } catch (Exception ex) { fileOrFolder = "open"; }

                        // Without a label the title becomes "Choose folder?" for folder mode and
                        // "Choose file?" otherwise.
                        try { theTitle = "Choose " + def.getProperty("label").getAsString(); } catch (Exception ex) { theTitle = "Choose " + (fileOrFolder.equals("folder") ? "folder" : "file") + "?"; }
                        try { fileFormat = def.getProperty("format").getAsString(); } catch (Exception ex) { fileFormat = "url"; }

// resolve path

                        myBase = new DiskFile(VariableResolver.expandDefault(getPipeline().createVariableResolutionContext(),textField.getText()));

// if the path doesn't exist, fall back to the "simpleview" location

                        if (!((DiskFile)myBase).exists())
                                myBase = "simpleview";

// perform the actual Dialog, then update the value of the text field

                        DiskFile f = fileOrFolder.equals("folder") ? DiskFile.PickFolder(frame, theTitle, myBase, null, thePreferences) : (fileOrFolder.equals("save") ? DiskFile.PickFileSave(frame, theTitle, myBase, null, thePreferences) : (!fileOrFolder.equals("file-or-folder") && !fileOrFolder.equals("any")  ? DiskFile.PickFileOpen(frame, theTitle, myBase, null, thePreferences) : DiskFile.PickFileOrFolderOpen(frame, theTitle, myBase, null, thePreferences)));

                        if (f != null)
                        {
                                // Holding Alt passes false as the second argument of
                                // toPipelineRelativePath; the third argument is true only for format
                                // "url". A cancelled picker leaves the field unchanged.
                                String theNewText = getPipeline().toPipelineRelativePath(f.toURLStringNoTrailingSeparator(),(e.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK,fileFormat.equals("url"));

                                // The picked path replaces the field's whole text; a cancelled
                                // picker leaves the text untouched.
                                textField.setText(theNewText);
                        }
                }
        }


        /**
         * Like FileChooserActionListener, but for list fields: the picker starts at the last entry
         * when that exists, and the picked path is appended as a new line instead of replacing the
         * text. Titles start with "Add" rather than "Choose".
         */
        class FileAdderActionListener extends AbstractAction
        {
                JTextArea textArea    = null;
                PipelineParameterDescription def                = null;
                Frame         frame            = null;
                UpcastApplication          app                      = null;

                public FileAdderActionListener(Frame baseFrame, JTextArea textArea, PipelineParameterDescription def, UpcastApplication app)
                {
                        this.frame                      = baseFrame;
                        this.textArea           = textArea;
                        this.def                        = def;
                        this.app                        = app;
                }


                public void actionPerformed(ActionEvent e)
                {
                        Object myBase = null;

                        Preferences thePreferences                      = null;
                        String fileOrFolder                             = null;
                        String theTitle                         = null;
                        String fileFormat                               = null;

                        thePreferences = app.getPreferences();

                        try { fileOrFolder = def.getProperty("mode").getAsString(); } catch (Exception ex) { fileOrFolder = "open"; }

                        try { theTitle = "Add " + def.getProperty("label").getAsString(); } catch (Exception ex) { theTitle = "Add " + (fileOrFolder.equals("folder") ? "folder" : "file") + "?"; }
                        try { fileFormat = def.getProperty("format").getAsString(); } catch (Exception ex) { fileFormat = "url"; }

// resolve path: we're only interested in the last line of text

                        String theText                          = VariableResolver.expandDefault(getPipeline().createVariableResolutionContext(),textArea.getText());
                        // Variables in the whole text are expanded first, then it is split into
                        // lines; only the last line matters for the start location.
                        ArrayList theLines    = Utility.splitTextToLines(theText,true,true);
                        // An empty text gives no lines, theLastLine becomes null, and the picker
                        // starts at the "simpleview" location.
                        String theLastLine                      = theLines.size() >= 1 ? theLines.get(theLines.size() - 1).toString() : null;

// if the last text item exists, use it as location base, otherwise fall back to the "simpleview" location

                        if (theLastLine == null || !((DiskFile)(myBase = new DiskFile(theLastLine))).exists())
                                myBase = "simpleview";

// perform the actual Dialog, then update the value of the text field

                        DiskFile f = fileOrFolder.equals("folder") ? DiskFile.PickFolder(frame, theTitle, myBase, null, thePreferences) : (fileOrFolder.equals("save") ? DiskFile.PickFileSave(frame, theTitle, myBase, null, thePreferences) : (!fileOrFolder.equals("file-or-folder") && !fileOrFolder.equals("any")  ? DiskFile.PickFileOpen(frame, theTitle, myBase, null, thePreferences) : DiskFile.PickFileOrFolderOpen(frame, theTitle, myBase, null, thePreferences)));

                        if (f != null)
                        {
                                String theNewText = getPipeline().toPipelineRelativePath(f.toURLStringNoTrailingSeparator(),(e.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK,fileFormat.equals("url"));
                                String curText    = textArea.getText().trim();
                                String joiner     = "";

                                // curText is trimmed first, so it can no longer end in a line
                                // break; any non-empty text gets a "\n" joiner. For example,
                                // "a.xml" plus b.xml gives "a.xml\nb.xml", while an empty area
                                // gives just "b.xml".
                                if (!curText.endsWith("\n") && !curText.endsWith("\r\n") && !curText.endsWith("\r") && curText.length() != 0)
                                        joiner = "\n";

                                curText += (joiner + theNewText);

                                // The area is rewritten with the trimmed text plus the new entry,
                                // so surrounding blank lines disappear when a file is added.
                                textArea.setText(curText);
                        }
                }
        }


        public JPanel getSimpleUIEditorPane()
        {
                // Null until createSimpleUIComponents has run, and again after WindowClosed.
                return(SimpleUIDynamicEditorPane);
        }


        /**
         * Moves the current generated editor pane into DynamicUI, replacing what was there, and
         * returns SimpleUIPane for setEditorContents. Parameter sets also repaint the simple-view
         * panels in Constants.kParamsetWindowBackgroundColor.
         */
        public JComponent getSimpleUIPaneFull()
        {
                JComponent dynamicUI = getDynamicUI();

                if (getPipeline().isParamSet()) // parameter sets get their own background color
                {
                        SimpleUIDynamicEditorPane.setBackground(Constants.kParamsetWindowBackgroundColor);
                        DynamicUIScroller.getViewport().setBackground(Constants.kParamsetWindowBackgroundColor);
                        DynamicUI.setBackground(Constants.kParamsetWindowBackgroundColor);
                        SimpleUIPane.setBackground(Constants.kParamsetWindowBackgroundColor);
                        SimpleControlPanel.setBackground(Constants.kParamsetWindowBackgroundColor);
                }

                dynamicUI.removeAll();
                dynamicUI.add(getSimpleUIEditorPane(),new Gbc(0,0).setWeight(1.0,1.0).setAnchor(GridBagConstraints.FIRST_LINE_START).setFill(GridBagConstraints.HORIZONTAL));
                // DynamicUI's parent is the scroll pane's viewport; validating it lays out the new
                // pane at the viewport's width.
                dynamicUI.getParent().validate();

                return(getSimpleUIPane());
        }

//=== create components for simple UI

        public void createSimpleUIComponents()
        {
                // Builds a new editor pane from the pipeline's parameter definitions, one grid row
                // per definition index. Columns are 0 label, 1 prefix, 2 editor, 3 postfix, 4
                // button; label-type rows start in column 0 instead. Each editor gets its
                // kNamePrefix name, lock state, tooltip and starting value. Saved persistent
                // values whose parameter no longer exists are deleted at the end.
                ArrayList parameterDefinitions = null;

                getPipeline().checkParameterDefinitions(null); // refresh the parameter definitions before building the UI

                parameterDefinitions    = getPipeline().getParameterDefinitions();

                // A new pane replaces the old one; the old one stays inside DynamicUI until
                // getSimpleUIPaneFull swaps it, but storeEdits and the walkers already use the new
                // one.
                SimpleUIDynamicEditorPane = new JPanel();
                SimpleUIDynamicEditorPane.setLayout(new GridBagLayout());
                PipelineParameterDescription item = null;

                // The row index is the definition's index, so a hidden definition still takes up a
                // grid row, just with no visible components in it.
                for (int i=0; i<parameterDefinitions.size(); i++)
                {
                        item = (PipelineParameterDescription)parameterDefinitions.get(i);

                        String paramName                = item.getParamName();
                        Map theProperties      = item.getProperties();

                        int paramType                   = item.getType();

                        String label                    = null;
                        String prefix                   = null;
                        String postfix                  = null;
                        // Used as the tooltip of the editor component.
                        String desc                             = item.getDescription(null);

                        JComponent editorComponent      = null;

                        // A missing property makes the cast or getAsString throw, and the
                        // exception leaves the string null, which later code treats as "not
                        // given".
                        try { label = ((CSSValue)theProperties.get("label")).getAsString(); } catch (Exception e) {}
                        try { prefix = ((CSSValue)theProperties.get("prefix")).getAsString(); } catch (Exception e) {}
                        try { postfix = ((CSSValue)theProperties.get("postfix")).getAsString(); } catch (Exception e) {}

                        if (paramType != PipelineParameterDescription.kLabelType && !item.isHidden()) // constant strings span the whole row instead of showing the label
                        {
                                // Without a label property the parameter name is shown.
                                JLabel cp = new JLabel(label == null ? paramName : label);

                                // FIRST_LINE_END aligns the label to the top right of its cell,
                                // next to the first line of a multi-line editor.
                                SimpleUIDynamicEditorPane.add(cp,new Gbc(0,i).setAnchor(GridBagConstraints.FIRST_LINE_END).setInsets(6,0,4,4));

                                // An empty label stands in when no prefix is given, so column 1
                                // always holds a component for visible non-label rows.
                                cp = new JLabel(prefix == null ? "" : prefix);

                                SimpleUIDynamicEditorPane.add(cp,new Gbc(1,i).setAnchor(GridBagConstraints.LINE_END).setInsets(4,0,4,4));
                        }

                        switch (paramType)
                        {
                                // Text parameters become a JTextField, or a scrollable JTextArea
                                // when the lines property is greater than 1.
                                case PipelineParameterDescription.kTextType: // for string-entry
                                {
                                        int lines = 1;

                                        // A missing or non-integer lines property means 1, the
                                        // single-line field.
                                        try { lines = ((CSSValue)theProperties.get("lines")).getAsInteger(); } catch (Exception e) { lines = 1; }

                                        if (lines > 1) // if it's for one line, single-line version will do
                                        {
                                                JTextArea area          = new JTextArea(lines,1);
                                                JScrollPane scrollPane  = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                                                int lineHeight          = area.getFontMetrics(getFont()).getHeight();

                                                // The height is lines × the font's line height + 6;
                                                // for example, 3 lines of 16 pixels give 54 pixels.
                                                // The width of 80 only sets a starting size, since
                                                // the cell stretches horizontally.
                                                scrollPane.setPreferredSize(new Dimension(80,lines * lineHeight + 6));
                                                scrollPane.setMinimumSize(new Dimension(80,lines * lineHeight + 6));

                                                scrollPane.setViewportView(area);

                                                editorComponent = area;

                                                SimpleUIDynamicEditorPane.add(scrollPane,new Gbc(2,i).setAnchor(GridBagConstraints.FIRST_LINE_START).setFill(GridBagConstraints.BOTH).setWeight(1,1).setInsets(4,4,4,4));

                                                // For hidden parameters the whole scroll pane is
                                                // hidden; the setVisible on the editor further down
                                                // would otherwise hide only the area inside it.
                                                scrollPane.setVisible(!item.isHidden());
                                        }
                                        else
                                        {
                                                editorComponent = new JTextField();

                                                // The single-line field stretches horizontally but
                                                // takes no extra vertical space (weight 1,0).
                                                SimpleUIDynamicEditorPane.add(editorComponent,new Gbc(2,i).setAnchor(GridBagConstraints.FIRST_LINE_START).setFill(GridBagConstraints.HORIZONTAL).setWeight(1,0).setInsets(4,4,4,4));
                                        }

                                        if (!item.isHidden())
                                        {
                                                JLabel cp = new JLabel(postfix == null ? "" : postfix);

                                                SimpleUIDynamicEditorPane.add(cp,new Gbc(3,i).setAnchor(GridBagConstraints.LINE_END).setInsets(4,4,4,4));
                                        }

                                        break;
                                }

                                // File parameters get a text field; when visible they also get a
                                // postfix label and a button that opens the picker configured by
                                // the definition's mode.
                                case PipelineParameterDescription.kFilechooserType: // for file location
                                {
                                        String fileOrFolder = null;

                                        try { fileOrFolder = item.getProperty("mode").getAsString(); } catch (Exception e2) { fileOrFolder = "open"; }

                                        editorComponent = new JTextField();
                                        SimpleUIDynamicEditorPane.add(editorComponent,(new Gbc(2,i).setAnchor(GridBagConstraints.LINE_START).setFill(GridBagConstraints.HORIZONTAL).setWeight(1,1).setInsets(4,4,4,4)));

                                        if (!item.isHidden())
                                        {
                                                JLabel cp = new JLabel(postfix == null ? "" : postfix);

                                                SimpleUIDynamicEditorPane.add(cp,(new Gbc(3,i).setAnchor(GridBagConstraints.LINE_START).setInsets(4,4,4,4)));

                                                // The button text depends only on whether the mode
                                                // is "folder"; the other modes share "Choose…".
                                                JButton button = new JButton(fileOrFolder.equals("folder") ? "Choose Folder…" : "Choose…");

                                                SimpleUIDynamicEditorPane.add(button,(new Gbc(4,i).setAnchor(GridBagConstraints.LINE_START)));
                                                // The listener receives this frame as parent, the
                                                // text field to fill, the definition for mode, label
                                                // and format, and the application object for
                                                // preferences.
                                                button.addActionListener(new FileChooserActionListener(this,(JTextField)editorComponent,item,getPipeline().getAppObject()));
                                        }

                                        break;
                                }

                                // Popup parameters get a JComboBox filled from the values
                                // property, or with the default value as the only entry when
                                // values is missing.
                                case PipelineParameterDescription.kPopupType: // simple single-value list for popup
                                {
                                        JComboBox popup         = new JComboBox();
                                        CSSValue theItems               = item.getProperty("values");

                                        popup.removeAllItems();

                                        if (theItems != null)
                                        {
                                                // A list value adds each of its items as an entry;
                                                // any other value type adds its string form as the
                                                // only entry.
                                                switch (theItems.getValueType()) // if property is a single value it will be added as a single value, if it's a list it will expand
                                                {
                                                        case 8: // value list
                                                        {
                                                                CSSListValue theList = (CSSListValue)theItems;

                                                                for (int i2 = 0; i2 < theList.size(); i2++)
                                                                        popup.addItem(((CSSValue)theList.get(i2)).getAsString());

                                                                break;
                                                        }

                                                        default:
                                                        {
                                                                popup.addItem(theItems.getAsString());
                                                        }
                                                }
                                        }
                                        else
                                                popup.addItem(item.getProperty("default").getAsString());

                                        editorComponent = popup;

                                        // A non-opaque popup shows the panel's background, which
                                        // matters for the parameter-set colour.
                                        editorComponent.setOpaque(false);

                                        SimpleUIDynamicEditorPane.add(editorComponent,(new Gbc(2,i).setAnchor(GridBagConstraints.LINE_START).setFill(GridBagConstraints.NONE).setWeight(1,1).setInsets(4,4,4,4)));

                                        if (!item.isHidden())
                                        {
                                                JLabel cp = new JLabel(postfix == null ? "" : postfix);
                                                SimpleUIDynamicEditorPane.add(cp,(new Gbc(3,i).setAnchor(GridBagConstraints.LINE_START).setInsets(4,4,4,4)));
                                        }

                                        break;
                                }

                                // Checkboxes show the definition's "text" property next to the
                                // box, or no text when it is missing.
                                case PipelineParameterDescription.kCheckboxType: // single checkbox
                                {
                                        String text = null;

                                        try { text = item.getProperty("text").getAsString(); } catch (Exception e2) { text = ""; }

                                        editorComponent = new JCheckBox(text);
                                        ((JCheckBox)editorComponent).setOpaque(false);

                                        SimpleUIDynamicEditorPane.add(editorComponent,(new Gbc(2,i).setAnchor(GridBagConstraints.LINE_START).setFill(GridBagConstraints.NONE).setWeight(1,1).setInsets(4,4,4,4)));

                                        if (!item.isHidden())
                                        {
                                                JLabel cp = new JLabel(postfix == null ? "" : postfix);
                                                SimpleUIDynamicEditorPane.add(cp,(new Gbc(3,i).setAnchor(GridBagConstraints.LINE_START).setInsets(4,4,4,4)));
                                        }

                                        break;
                                }

                                // Constant text becomes a read-only, word-wrapped, non-opaque
                                // JTextArea styled from the definition's colour and font
                                // properties. It is never assigned to editorComponent, so it gets
                                // no name and the walkers and the fingerprint pass it by.
                                case PipelineParameterDescription.kLabelType: // constant string
                                {
                                        int lines = 1;

                                        try { lines = ((CSSValue)theProperties.get("lines")).getAsInteger(); } catch (Exception e) { lines = 1; }

                                        JTextArea area          = new JTextArea();
                                        String str              = null;

                                        // Variables in the text are expanded once, while the UI is
                                        // built; a missing text property shows an empty area.
                                        try { str = getPipeline().expandVariables(((CSSValue)theProperties.get("text")).getAsString()); } catch (Exception e) { str = ""; }

                                        area.setText(str);

                                        area.setEditable(false);
                                        area.setLineWrap(true);
                                        area.setRows(lines);

                                        if (item.getProperty("color") != null)
                                        {
                                                CSSColorValue cur = null;

                                                // A color property that is not a colour value falls
                                                // back to black.
                                                try { cur = ((CSSColorValue)item.getProperty("color")); } catch (Exception e2) { cur = CSSValue.createColor("black"); }

                                                area.setForeground(new Color(cur.red(),cur.green(),cur.blue()));
                                        }

                                        CSSColorValue cur = null;

                                        if (item.getProperty("background-color") != null)
                                        {
                                                try { cur = ((CSSColorValue)item.getProperty("background-color")); } catch (Exception e2) { cur = CSSValue.createColor("transparent"); }
                                        }
                                        else
                                                cur = CSSValue.createColor("transparent");

                                        // The float Color constructor needs components from 0 to
                                        // 1, so red, green and blue are divided by 255, and alpha
                                        // is passed as the value itself; for example, red 255
                                        // becomes 1.0.
                                        area.setBackground(new Color((float)(cur.red() / 255.0),(float)(cur.green() / 255.0),(float)(cur.blue() / 255.0),(float)(cur.alpha())));

                                        // Family and size default to those of a plain JLabel.
                                        String fontFamily       = new JLabel().getFont().getFamily();
                                        int fontStyle           = Font.PLAIN;
                                        int fontSize            = new JLabel().getFont().getSize();

                                        if (item.getProperty("font-family") != null)
                                                fontFamily = item.getProperty("font-family").getAsString();

                                        // Any font-weight other than "normal" gives bold; for
                                        // example, "600" is bold. Adding the style constants
                                        // (PLAIN 0, BOLD 1, ITALIC 2) combines bold and italic to
                                        // 3.
                                        if (item.getProperty("font-weight") != null)
                                                fontStyle += (item.getProperty("font-weight").getAsString().equals("normal") ? Font.PLAIN : Font.BOLD);

                                        // Only the exact value "italic" gives italic; any other
                                        // font-style stays plain.
                                        if (item.getProperty("font-style") != null)
                                                fontStyle += (item.getProperty("font-style").getAsString().equals("italic") ? Font.ITALIC : Font.PLAIN);

                                        // The length is converted to points and cut to an int; for
                                        // example, 10.5 pt becomes size 10.
                                        if (item.getProperty("font-size") != null)
                                                fontSize = (int)(item.getProperty("font-size").getAsAbsoluteLength(Units.PT));

                                        area.setFont(new Font(fontFamily,fontStyle,fontSize));

                                        area.setWrapStyleWord(true);
                                        area.setOpaque(false);

                                        // Hidden constant text is never added to the pane at all.
                                        if (!item.isHidden())
                                                SimpleUIDynamicEditorPane.add(area,(new Gbc(0,i).setAnchor(GridBagConstraints.FIRST_LINE_START).setFill(GridBagConstraints.BOTH).setWeight(1,0).setInsets(4,4,4,4).setSpan(0,1)));

                                        break;
                                }

                                // String lists always use a scrollable text area, 4 lines high by
                                // default; setSimpleUIPipelineParameters turns each line into one
                                // list entry.
                                case PipelineParameterDescription.kListType: // for string list
                                {
                                        int lines = 4;

                                        try { lines = ((CSSValue)theProperties.get("lines")).getAsInteger(); } catch (Exception e) { lines = 4; }

                                        JTextArea area          = new JTextArea(lines,1);
                                        JScrollPane scrollPane  = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                                        int lineHeight          = area.getFontMetrics(getFont()).getHeight();

                                        // Sized like the multi-line text case; 4 lines of 16
                                        // pixels give 70 pixels.
                                        scrollPane.setPreferredSize(new Dimension(80,lines * lineHeight + 6));
                                        scrollPane.setMinimumSize(new Dimension(80,lines * lineHeight + 6));

                                        scrollPane.setViewportView(area);

                                        editorComponent = area;

                                        SimpleUIDynamicEditorPane.add(scrollPane,new Gbc(2,i).setAnchor(GridBagConstraints.FIRST_LINE_START).setFill(GridBagConstraints.BOTH).setWeight(1,1).setInsets(4,4,4,4));
                                        // Hiding the scroll pane hides the whole list editor, not
                                        // just the area inside it.
                                        scrollPane.setVisible(!item.isHidden());

                                        if (!item.isHidden())
                                        {
                                                JLabel cp = new JLabel(postfix == null ? "" : postfix);

                                                SimpleUIDynamicEditorPane.add(cp,(new Gbc(3,i).setAnchor(GridBagConstraints.LINE_END).setInsets(4,4,4,4)));
                                        }

                                        break;
                                }

                                // File lists combine the list-area layout with an "Add File…" or
                                // "Add Folder…" button whose FileAdderActionListener appends
                                // picked paths as new lines.
                                case PipelineParameterDescription.kFilelistType: // for file list
                                {
                                        int lines = 4;

                                        try { lines = ((CSSValue)theProperties.get("lines")).getAsInteger(); } catch (Exception e) { lines = 4; }

                                        String fileOrFolder = null;

                                        try { fileOrFolder = item.getProperty("mode").getAsString(); } catch (Exception e2) { fileOrFolder = "open"; }

                                        JTextArea area          = new JTextArea(lines,1);
                                        JScrollPane scrollPane  = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                                        int lineHeight          = area.getFontMetrics(getFont()).getHeight();

                                        scrollPane.setPreferredSize(new Dimension(80,lines * lineHeight + 6));
                                        scrollPane.setMinimumSize(new Dimension(80,lines * lineHeight + 6));

                                        scrollPane.setViewportView(area);

                                        editorComponent = area;

                                        SimpleUIDynamicEditorPane.add(scrollPane,new Gbc(2,i).setAnchor(GridBagConstraints.FIRST_LINE_START).setFill(GridBagConstraints.BOTH).setWeight(1,1).setInsets(4,4,4,4));
                                        scrollPane.setVisible(!item.isHidden());

                                        if (!item.isHidden())
                                        {
                                                JLabel cp = new JLabel(postfix == null ? "" : postfix);

                                                SimpleUIDynamicEditorPane.add(cp,(new Gbc(3,i).setAnchor(GridBagConstraints.LINE_START).setInsets(4,4,4,4)));

                                                JButton button = new JButton(fileOrFolder.equals("folder") ? "Add Folder…" : "Add File…");

                                                // LAST_LINE_START puts the button at the bottom of
                                                // its cell, beside the end of the list.
                                                SimpleUIDynamicEditorPane.add(button,(new Gbc(4,i).setAnchor(GridBagConstraints.LAST_LINE_START)));
                                                button.addActionListener(new FileAdderActionListener(this,area,item,getPipeline().getAppObject()));
                                        }

                                        break;
                                }

                                // Unknown types create no editor and are reported by the logger
                                // error below.
                                default:
                                        break;
                        }

// add editor to list of child components we are managing, so they can be both found and restored

                        boolean isPersistent = item.isPersistent();

                        // Only real editors get names, enabled state, tooltips and starting
                        // values; the label type leaves editorComponent null and is left out of
                        // all of this.
                        if (editorComponent != null)
                        {
                                // A locked definition's editor starts disabled, but only where
                                // lockingSupported() holds; setUIStatesForRunning applies the same
                                // rule again after each run.
                                editorComponent.setEnabled(!item.isLocked(lockingSupported()));
                                editorComponent.setVisible(!item.isHidden());

                                // The name is what the three walkers and the fingerprint search
                                // for; the user-visible label does not affect it.
                                editorComponent.setName(kNamePrefix + paramName + (isPersistent ? kPersistentSuffix : ""));
                                editorComponent.setToolTipText(desc);

                                String theDefaultValue = null;

                                // A non-persistent parameter loses any saved value, so stale data
                                // cannot come back if it is made persistent later.
                                if (!isPersistent) // if not explicitly requested to make use of the persistent value, create clean state and load from default
                                        getPipeline().removeParameter(kPersistentStorageParamNamePrefix + paramName);

                                if (!isPersistent)
                                {
                                        try { theDefaultValue = ((CSSValue)theProperties.get("default")).getAsString(); } catch (Exception e) {}
                                }
                                else // if explicitly requested, test if we have a persistent value (or none yet) and cascade
                                {
                                        // Persistent parameters prefer the saved value, then the
                                        // default property; with neither, the editor keeps its
                                        // empty initial state.
                                        theDefaultValue = getPipeline().getParameterString(kPersistentStorageParamNamePrefix + paramName,null);

                                        if (theDefaultValue == null) // if we don't have a stored value yet, use the default
                                        {
                                                try { theDefaultValue = ((CSSValue)theProperties.get("default")).getAsString(); } catch (Exception e) {}
                                        }
                                }

                                // The value is turned into its displayed form before it is set. A
                                // checkbox is ticked only when that form equals "true", ignoring
                                // case; any other text leaves it unticked.
                                if (theDefaultValue != null) // load value if set
                                {
                                        if (editorComponent instanceof JTextField)
                                                ((JTextField)editorComponent).setText(item.getDisplayedValueFromInternal(theDefaultValue));
                                        else if (editorComponent instanceof JTextArea)
                                                ((JTextArea)editorComponent).setText(item.getDisplayedValueFromInternal(theDefaultValue));
                                        else if (editorComponent instanceof JComboBox)
                                                ((JComboBox)editorComponent).setSelectedItem(item.getDisplayedValueFromInternal(theDefaultValue));
                                        else if (editorComponent instanceof JCheckBox)
                                                ((JCheckBox)editorComponent).setSelected((new Boolean(item.getDisplayedValueFromInternal(theDefaultValue))).booleanValue());
                                }
                        }
                        else if (paramType != PipelineParameterDescription.kLabelType) // constant strings don't have an editor component
                                getPipeline().getLogger().error("UI element description code seems to have errors - an editable component of the requested type '" + paramType + "' could not be created");
                }

// now that we know all present parameter definitions, remove the persistent storage entries that are not currently defined

                List remainingAttributes = getPipeline().findPreferences(kPersistentStorageParamNamePrefix);

                // Deletes every saved entry that no matching definition owns anymore. Each key
                // returned by findPreferences is shortened by the length of the preference path of
                // the prefix to get the parameter name, which is then compared with every
                // definition name, so the cost is entries × definitions.
                for (int i = 0; i < remainingAttributes.size(); i++)
                {
                        String key = ((String)remainingAttributes.get(i)).substring(getPipeline().calcPreferencePath(kPersistentStorageParamNamePrefix).length());
                        boolean found = false;

                        for (int i2 = 0; i2 < parameterDefinitions.size(); i2++)      // if we find the stored value in the actual definition set
                        {
                                PipelineParameterDescription def = (PipelineParameterDescription)parameterDefinitions.get(i2);

                                // Definitions without a name are skipped, so they never keep a
                                // saved entry alive.
                                if (def.getParamName() != null && def.getParamName().equals(key))
                                {
                                        found = true;
                                        break;
                                }
                        }

                        if (!found)
                                getPipeline().removeParameter(kPersistentStorageParamNamePrefix + key);
                }
        }


        /**
         * Recursively stores the values of the persistent simple UI components as pipeline parameters.
         */
        public void storeSimpleUIValues(JComponent editorPane)
        {
                // Only components whose name ends with kPersistentSuffix and has a definition are
                // written. Text editors and popups store the internal form of their displayed
                // text, and checkboxes store their Boolean directly.
                if (editorPane != null)
                {
                        Component[] children = editorPane.getComponents();

                                for (int i=0; i < children.length; i++)
                                {
                                        Component c     = children[i];
                                        String name = c.getName();      // this is for stable component naming that is not affected by the user setting the label

                                        if (name != null && name.startsWith(kNamePrefix))       // and if it's name is the right type of name to understand
                                        {
                                                String baseName         = name.substring(kNamePrefix.length());
                                                boolean isPersistent    = false;

                                                if (baseName.endsWith(kPersistentSuffix))               // remember the persistent state
                                                {
                                                        isPersistent = true;
                                                        baseName = baseName.substring(0,baseName.length() - kPersistentSuffix.length());        // cut suffix
                                                }

                                                PipelineParameterDescription def = getPipeline().findParameterDefinition(baseName);

                                                if (isPersistent && def != null)
                                                {
                                                        if (c instanceof JTextField)
                                                                getPipeline().setParameter(kPersistentStorageParamNamePrefix + baseName,def.getInternalValueFromDisplayed(((JTextField)c).getText()));
                                                        else if (c instanceof JTextArea)
                                                                getPipeline().setParameter(kPersistentStorageParamNamePrefix + baseName,def.getInternalValueFromDisplayed(((JTextArea)c).getText()));
                                                        else if (c instanceof JComboBox)
                                                        {
                                                                // Starts from the first entry in case
                                                                // getSelectedItem() throws because no item has been
                                                                // selected yet.
                                                                String selection = ((JComboBox)c).getItemAt(0).toString();

                                                                try { selection = ((JComboBox)c).getSelectedItem().toString(); } catch (Exception e2) {}         // state may be uninitialized

                                                                getPipeline().setParameter(kPersistentStorageParamNamePrefix + baseName,def.getInternalValueFromDisplayed(selection));
                                                        }
                                                        else if (c instanceof JCheckBox)
                                                                getPipeline().setParameter(kPersistentStorageParamNamePrefix + baseName,((JCheckBox)c).isSelected());
                                                }
                                        }

                                        if (c instanceof JComponent)
                                                storeSimpleUIValues((JComponent)c);
                                }
                }
        }


        /**
         * Recursively sets the pipeline variables from the values of the simple UI components.
         */
        public void setSimpleUIPipelineParameters(JComponent editorPane)
        {
                // Sets one pipeline variable for each named editor with a definition. Variable
                // references are expanded with a new resolution context each time; list types
                // become lists, and popups are translated through internal-values.
                if (editorPane != null)
                {
                        Component[] children = editorPane.getComponents();

                                for (int i=0; i < children.length; i++)
                                {
                                        Component c     = children[i];
                                        String name = c.getName();      // this is for stable component naming that is not affected by the user setting the label

                                        if (name != null && name.startsWith(kNamePrefix))       // and if it's name is the right type of name to understand
                                        {
                                                String baseName         = name.substring(kNamePrefix.length());

                                                if (baseName.endsWith(kPersistentSuffix))
                                                        baseName = baseName.substring(0,baseName.length() - kPersistentSuffix.length());        // cut suffix

                                                PipelineParameterDescription def = getPipeline().findParameterDefinition(baseName);

                                                if (def != null)
                                                {
                                                        ResolverContext myResContext = getPipeline().createVariableResolutionContext();

                                                        if (c instanceof JTextField)
                                                                getPipeline().setPipelineVariable(baseName,VariableResolver.expandDefault(myResContext,(((JTextField)c).getText())));
                                                        else if (c instanceof JTextArea)
                                                        {
                                                                // A multi-line text parameter becomes one string;
                                                                // string lists and file lists are split into lines
                                                                // and each line is expanded separately into an
                                                                // ArrayList.
                                                                if (def.getType() != PipelineParameterDescription.kListType && def.getType() != PipelineParameterDescription.kFilelistType) // not a string or file list
                                                                        getPipeline().setPipelineVariable(baseName,VariableResolver.expandDefault(myResContext,(((JTextArea)c).getText())));
                                                                else
                                                                {
                                                                        ArrayList list = VariableResolver.expandAll(myResContext,Utility.splitTextToLines(((JTextArea)c).getText(),false,false));

                                                                        getPipeline().setPipelineVariable(baseName,list);
                                                                }
                                                        }
                                                        else if (c instanceof JComboBox)
                                                        {
                                                                // The popup's selected index picks the matching
                                                                // entry of internal-values. For example, values
                                                                // ("Fast","Exact") with internal-values ("f","e")
                                                                // and "Exact" selected set the variable to "e".
                                                                CSSValue theList = def.getProperty("internal-values");

                                                                if (theList == null)
                                                                {
                                                                        // Without internal-values the displayed text becomes
                                                                        // the variable, with a warning pointing to the
                                                                        // missing property.
                                                                        getPipeline().issueWarning("you should specify an 'internal-values' property for the simple UI parameter " + def.getParamName() + " of type 'popup' - falling back to setting the displayed value");
                                                                        getPipeline().setPipelineVariable(baseName,((JComboBox)c).getSelectedItem().toString());
                                                                }
                                                                else
                                                                {
                                                                        try
                                                                        {
                                                                                getPipeline().setPipelineVariable(baseName,((CSSValue)(((CSSListValue)theList).get(((JComboBox)c).getSelectedIndex()))).getAsString());
                                                                        }
                                                                        catch (Exception e2)
                                                                        {
                                                                                // A list that is shorter, or not a list, throws
                                                                                // while being read; the displayed text is used
                                                                                // instead and an error is reported.
                                                                                getPipeline().issueError("for the simple UI parameter " + def.getParamName() + ", the value lists of the 'values' and 'internal-values' property do not match - falling back to setting the displayed value");
                                                                                getPipeline().setPipelineVariable(baseName,((JComboBox)c).getSelectedItem().toString());
                                                                        }
                                                                }
                                                        }
                                                        else if (c instanceof JCheckBox)
                                                                getPipeline().setPipelineVariable(baseName,((JCheckBox)c).isSelected());
                                                }
                                        }

                                        if (c instanceof JComponent)
                                                setSimpleUIPipelineParameters((JComponent)c);
                                }
                }
        }


//=== public accessors

        public final JButton getEditPipelineSettingsButton()
        {
                // The simple view's settings button, whose text updateViewMode sets.
                return(EditWorkflowSettings);
        }


        public final JButton getRunPipelineButton()
        {
                // Returns the button that is also the root pane's default button.
                return(RunModules);
        }


        public final AppUI getApp()
        {
                // Null after the window has been closed.
                return(app);
        }


// locked parameters apply to parameter sets and to pipelines locked by a password that are not unlocked

        public boolean lockingSupported()
        {
                // Parameter sets always treat locked parameters as locked.
                if (getPipeline().isParamSet())
                        return(true);

                // Returns false when no lock password is set or the pipeline has been unlocked;
                // only a pipeline with a password that has not been entered gets to the final
                // true.
                if (!((!(getPipeline().getParameterString("EditLockPassword","").equals(""))) && !getPipeline().isUnlocked()))
                        return(false);

                return(true);
        }

//------

        private String calculateSimpleViewUIDataHash(StringBuilder theBuilder, JComponent editorPane)
        {
                // A top-level call passes null: it creates the builder, lets a second call fill it
                // and returns the text, while the calls inside the recursion return null. The
                // result is not a digest but the plain text "name=value" for each named editor in
                // component order, each followed by the separator; for example "out=a.xml" +
                // separator + "flag=true" + separator.
                if (theBuilder == null)
                {
                        theBuilder = new StringBuilder(1024);
                        calculateSimpleViewUIDataHash(theBuilder,editorPane);

                        return(theBuilder.toString());
                }

                if (editorPane != null)
                {
                        Component[] children = editorPane.getComponents();

                                for (int i=0; i < children.length; i++)
                                {
                                        Component c     = children[i];
                                        String name = c.getName();      // this is for stable component naming that is not affected by the user setting the label

                                        if (name != null && name.startsWith(kNamePrefix))       // and if it's name is the right type of name to understand
                                        {
                                                String baseName         = name.substring(kNamePrefix.length());

                                                if (baseName.endsWith(kPersistentSuffix))
                                                        baseName = baseName.substring(0,baseName.length() - kPersistentSuffix.length());        // cut suffix

                                                // Components without a definition add only the
                                                // separator, so they still change the string's shape
                                                // but not its values.
                                                if (getPipeline().findParameterDefinition(baseName) != null)
                                                {
                                                        theBuilder.append(baseName);
                                                        theBuilder.append("=");

                                                        if (c instanceof JTextField)
                                                                theBuilder.append(((JTextField)c).getText());
                                                        else if (c instanceof JTextArea)
                                                                theBuilder.append(((JTextArea)c).getText());
                                                        else if (c instanceof JComboBox)
                                                                theBuilder.append(((JComboBox)c).getSelectedItem().toString());
                                                        else if (c instanceof JCheckBox)
                                                                theBuilder.append(((JCheckBox)c).isSelected());
                                                }

                                                // Added for every named component, so neighbouring
                                                // values cannot run together into the same string.
                                                theBuilder.append('\ueeee'); // separator character
                                        }

                                        // The recursion finds editors inside scroll panes too, in
                                        // the same order each time, so two fingerprints of an
                                        // unchanged pane compare equal.
                                        if (c instanceof JComponent)
                                                calculateSimpleViewUIDataHash(theBuilder,(JComponent)c);
                                }
                }

                return null;
        }


        public boolean isDirty()
        {
                // Tracks simple-view edits only; the title marker and doSave use
                // pipeline.isDirty() instead. Changing a field and setting it back makes this
                // false again, because the text is compared, not edit events.
                return(!(simpleViewUIDataHash.equals(calculateSimpleViewUIDataHash(null,getSimpleUIEditorPane()))));
        }


  public final boolean isRunning()
  {
          // Read on the event thread by the close and activation handlers.
          return running;
  }


        public final void setRunning(boolean b)
        {
                // Called only from setUIStatesForRunning, which runs on the event thread.
                running = b;
        }


//---

        public void setConversionResultIcon(int index)
        {
                // Can be called from any thread because the icon is set later on the event thread.
                // construct() carries the index into the anonymous Runnable and returns it; for
                // example, index 4 shows Constants.gIcons[4]. The index must lie within that
                // array.
                SwingUtilities.invokeLater(new Runnable()
                {
                        public Runnable construct(int val)
                        {
                                k = val; return(this);
                        }

                        private int k;

                        public void run()
                        {
                                ShowResults.setIcon(Constants.gIcons[k]);
                        }
                }.construct(index));
        }


        public int getSplitDividerLocation()
        {
                // The divider position of the full view's split pane, as reported by JSplitPane.
                return(SplitPane.getDividerLocation());
        }


        public void setSplitDividerLocation(int newLoc)
        {
                // Moves the full view's divider through JSplitPane.setDividerLocation.
                SplitPane.setDividerLocation(newLoc);
        }
}
