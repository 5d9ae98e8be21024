/*
 * Offers configuration templates to start from, shows the selected template's documentation as
 * HTML, and lets the user create from a template, open a pipeline file or reopen a recent item.
 * Templates come from every folder the app reports under its template search paths, each loaded as
 * a Pipeline from its template.ucdoc. The list is rebuilt in the constructor and on every window
 * activation, and the previously selected template is matched again by its base path. Selecting a
 * template fills the info pane and enables Create. The recent items model is rebuilt each time its
 * popup opens, and picking an entry opens that document. Every action that leaves the frame goes
 * through CancelActionPerformed, which hides and disposes it.
 */
package de.lanrovia.upcast.gui;

import de.lanrovia.upcast.AppUI;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.util.inout.DiskFile;

import edu.stanford.ejalbert.BrowserLauncher;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.ListSelectionModel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

@SuppressWarnings("serial")
public class TemplateAssistantUI extends JFrame 
{
  /**
   * Keeps the display strings ("base name  -  local path") in the same order as the DiskFile list,
   * so a combo index maps straight back to its file.
   */
  private class RecentItemsModel extends DefaultComboBoxModel
  {
    private ArrayList<DiskFile> recentItemsRaw = new ArrayList();

    public RecentItemsModel(ArrayList recentItems) 
    {
      // A null recent list leaves an empty model rather than failing in the loop.
      if (recentItems != null) {
        recentItemsRaw = recentItems;
      }
      for (DiskFile file : recentItemsRaw) {
        this.addElement(file.getBaseName() +"  -  "+file.toLocalPathString()); 
      }
    }
    public DiskFile getRawItem(int index)
    {
      // The index must point at a real file entry; the "Recent Items" placeholder is not one of
      // the elements, so callers must filter it out first.
      return recentItemsRaw.get(index);
    }
  }
  AppUI app=null;
  private TemplateListModel templates = new TemplateListModel();

  /** Creates new form TemplateAssistantUI */
  public TemplateAssistantUI(AppUI app) 
  {
    this.app = app;
    initComponents();
    // Replaces the placeholder strings model that initComponents installed.
    TemplateList.setModel(templates);
    TemplateList.setCellRenderer(new TemplateListCellRenderer());
    TemplateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    updateListOfAvailableTemplates(app);
    TemplateList.addListSelectionListener(new ListSelectionListener() {
          public void valueChanged(ListSelectionEvent e) {
            // Reacts only to the final selection, not to intermediate adjusting events; index -1
            // passes null, which clears the pane and disables Create.
            if (e.getValueIsAdjusting() == false) {
              updateTemplateInfoPane(TemplateList.getSelectedIndex() >= 0 ? 
                                   ((Pipeline) templates.get(TemplateList.getSelectedIndex())) : null);
            }
          }
        });
    // Frame link events are handled inside the HTML document itself, and any other activated link
    // opens in the external browser; browser failures are only printed.
    this.InfoPanel.addHyperlinkListener(new HyperlinkListener () {
    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            JEditorPane pane = (JEditorPane) e.getSource();
            if (e instanceof HTMLFrameHyperlinkEvent) {
                HTMLFrameHyperlinkEvent  evt = (HTMLFrameHyperlinkEvent)e;
                HTMLDocument doc = (HTMLDocument)pane.getDocument();
                doc.processHTMLFrameHyperlinkEvent(evt);
            } else {
              try {
                BrowserLauncher.openURL(e.getURL().toString ());
              }
              catch (Throwable t) {
                t.printStackTrace();
              }
            }
        }
    }
});
    // Defaults to checked when the preference has never been stored.
    this.ShowOnStartup.setSelected(app.getPreferenceAsBoolean("ShowAssistantOnLaunch", true));
  }

  private void initComponents() {

    RecentItemsPopup = new javax.swing.JPopupMenu();
    HeaderPanel = new javax.swing.JPanel();
    PanelHeading = new javax.swing.JLabel();
    TemplateScroller = new javax.swing.JScrollPane();
    TemplateList = new javax.swing.JList();
    InfoPanelScroller = new javax.swing.JScrollPane();
    InfoPanel = new javax.swing.JEditorPane();
    FooterPanel = new javax.swing.JPanel();
    RecentItems = new javax.swing.JComboBox();
    RecentItems.putClientProperty("JComboBox.isPopDown", Boolean.TRUE);
    Open = new javax.swing.JButton();
    Create = new javax.swing.JButton();
    Cancel = new javax.swing.JButton();
    ShowOnStartup = new javax.swing.JCheckBox();

    // Closing the window does nothing on its own, so formWindowClosing can route it through
    // CancelActionPerformed, which hides and disposes the frame.
    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    setTitle("upCast Configuration Template Assistant");
    setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
    setMinimumSize(new java.awt.Dimension(360, 200));
    addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent evt) {
        formWindowClosing(evt);
      }

      public void windowActivated(java.awt.event.WindowEvent evt) {
        formWindowActivated(evt);
      }
    });

    getContentPane().setLayout(new java.awt.GridBagLayout());

    HeaderPanel.setLayout(new java.awt.GridBagLayout());

    PanelHeading.setFont(new java.awt.Font("Lucida Grande", 1, 14));
    PanelHeading.setText("upCast Configuration Template Assistant");
    PanelHeading.setPreferredSize(null);
    java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
    gridBagConstraints1.weightx = 1.0;
    gridBagConstraints1.insets = new java.awt.Insets(8, 4, 8, 4);
    HeaderPanel.add(PanelHeading, gridBagConstraints1);

    java.awt.GridBagConstraints gridBagConstraints17 = new java.awt.GridBagConstraints();
    gridBagConstraints17.gridx = 0;
    gridBagConstraints17.gridy = 0;
    gridBagConstraints17.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints17.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints17.anchor = java.awt.GridBagConstraints.PAGE_START;
    gridBagConstraints17.weightx = 1.0;
    getContentPane().add(HeaderPanel, gridBagConstraints17);

    TemplateScroller.setMaximumSize(new java.awt.Dimension(320, 32767));
    TemplateScroller.setMinimumSize(new java.awt.Dimension(320, 120));
    // Placeholder items only; the constructor swaps in the templates model right after
    // initComponents.
    TemplateList.setModel(new javax.swing.AbstractListModel() {
      String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
      public int getSize() { return strings.length; }
      public Object getElementAt(int i) { return strings[i]; }
    });
    TemplateList.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseClicked(java.awt.event.MouseEvent evt) {
        TemplateListMouseClicked(evt);
      }
    });

    TemplateScroller.setViewportView(TemplateList);

    java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
    gridBagConstraints2.gridx = 0;
    gridBagConstraints2.gridy = 1;
    gridBagConstraints2.fill = java.awt.GridBagConstraints.VERTICAL;
    gridBagConstraints2.anchor = java.awt.GridBagConstraints.PAGE_START;
    gridBagConstraints2.weighty = 1.0;
    gridBagConstraints2.insets = new java.awt.Insets(0, 4, 0, 0);
    getContentPane().add(TemplateScroller, gridBagConstraints2);

    InfoPanelScroller.setMinimumSize(new java.awt.Dimension(360, 300));
    InfoPanelScroller.setPreferredSize(new java.awt.Dimension(360, 300));
    InfoPanel.setContentType("text/html");
    InfoPanel.setEditable(false);
    // Shown until the first selection event replaces it through updateTemplateInfoPane.
    InfoPanel.setText("<html>\n  <head>\n\n  </head>\n  <body>\n    <p style=\"margin-top: 0\">\n      (no template selected)\n    </p>\n  </body>\n</html>\n");
    InfoPanel.setMargin(new java.awt.Insets(4, 4, 4, 4));
    InfoPanelScroller.setViewportView(InfoPanel);

    java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
    gridBagConstraints3.gridx = 1;
    gridBagConstraints3.gridy = 1;
    gridBagConstraints3.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints3.insets = new java.awt.Insets(0, 8, 0, 4);
    getContentPane().add(InfoPanelScroller, gridBagConstraints3);

    FooterPanel.setLayout(new java.awt.GridBagLayout());

    // Holds only the label until the popup first opens and RecentItemsPopupMenuWillBecomeVisible
    // installs a RecentItemsModel.
    RecentItems.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Recent Items" }));
    RecentItems.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
      public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
        RecentItemsPopupMenuWillBecomeInvisible(evt);
      }

      public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
        RecentItemsPopupMenuWillBecomeVisible(evt);
      }

      public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
      }
  });

    java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
    gridBagConstraints6.insets = new java.awt.Insets(6, 2, 0, 0);
    FooterPanel.add(RecentItems, gridBagConstraints6);

    Open.setText("Open\u2026");
    Open.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        OpenActionPerformed(evt);
      }
    });

    java.awt.GridBagConstraints gridBagConstraints7 = new java.awt.GridBagConstraints();
    gridBagConstraints7.gridx = 1;
    gridBagConstraints7.anchor = java.awt.GridBagConstraints.LINE_START;
    gridBagConstraints7.insets = new java.awt.Insets(8, 0, 0, 0);
    FooterPanel.add(Open, gridBagConstraints7);

    Create.setText("Create\u2026");
    // Stays disabled until a template is selected, so Create never runs without a template chosen.
    Create.setEnabled(false);
    Create.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        CreateActionPerformed(evt);
      }
    });

    java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
    gridBagConstraints5.gridx = 4;
    gridBagConstraints5.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints5.anchor = java.awt.GridBagConstraints.LINE_END;
    gridBagConstraints5.insets = new java.awt.Insets(8, 0, 0, 10);
    FooterPanel.add(Create, gridBagConstraints5);

    Cancel.setText("Cancel");
    Cancel.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        CancelActionPerformed(evt);
      }
    });

    java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
    gridBagConstraints4.gridx = 3;
    gridBagConstraints4.insets = new java.awt.Insets(8, 0, 0, 0);
    FooterPanel.add(Cancel, gridBagConstraints4);

    ShowOnStartup.setText("Show on startup");
    ShowOnStartup.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        ShowOnStartupActionPerformed(evt);
      }
    });

    java.awt.GridBagConstraints gridBagConstraints8 = new java.awt.GridBagConstraints();
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = java.awt.GridBagConstraints.LINE_START;
    gridBagConstraints8.weightx = 1.0;
    gridBagConstraints8.insets = new java.awt.Insets(6, 8, 0, 0);
    FooterPanel.add(ShowOnStartup, gridBagConstraints8);

    java.awt.GridBagConstraints gridBagConstraints18 = new java.awt.GridBagConstraints();
    gridBagConstraints18.gridx = 0;
    gridBagConstraints18.gridy = 2;
    gridBagConstraints18.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints18.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints18.anchor = java.awt.GridBagConstraints.LINE_START;
    gridBagConstraints18.weightx = 1.0;
    getContentPane().add(FooterPanel, gridBagConstraints18);

    // Sizes the frame from the preferred and minimum sizes set above.
    pack();
  }

  private void CreateActionPerformed(java.awt.event.ActionEvent evt) {
    // The guard makes a double click with nothing selected a no-op; otherwise the template's base
    // folder path, without trailing separator, goes to the app, and the frame closes afterwards.
    if (TemplateList.getSelectedIndex() >= 0) {
      app.createFromTemplate(
          ( (Pipeline) TemplateList.getSelectedValue()).getPipelineBase()
          .toLocalPathStringNoTrailingSeparator(), true);
      CancelActionPerformed(evt);
    }
  }

  private void CancelActionPerformed(java.awt.event.ActionEvent evt) {
    setVisible(false);
    dispose();
  }

  private void OpenActionPerformed(java.awt.event.ActionEvent evt) {
    // The frame closes before the open dialog appears, so the assistant is not left behind it.
    CancelActionPerformed(evt);
    app.openPipelineFile();
  }

  private void formWindowActivated(java.awt.event.WindowEvent evt) {
    // Templates and the checkbox are reloaded on every activation, so changes made while another
    // window was active show up here. The selected template is selected again after the reload.
    Object selected = TemplateList.getSelectedValue();
    String selectedBase = selected != null
        ? ((Pipeline) selected).getPipelineBase().toLocalPathStringNoTrailingSeparator() : null;
    updateListOfAvailableTemplates(app);
    // Reloading creates new Pipeline objects, so the old selection is found by comparing base path
    // strings, not object identity; with nothing selected the loop does not run.
    for (int ii = 0; selectedBase != null && ii < templates.size(); ii++) {
      if (selectedBase.equals(((Pipeline) templates.get(ii)).getPipelineBase()
                              .toLocalPathStringNoTrailingSeparator())) {
        TemplateList.setSelectedIndex(ii);
        break;
      }
    }
    this.ShowOnStartup.setSelected(app.getPreferenceAsBoolean("ShowAssistantOnLaunch", true));
  }

  private void formWindowClosing(java.awt.event.WindowEvent evt) {
    CancelActionPerformed(null);
  }

  private void ShowOnStartupActionPerformed(java.awt.event.ActionEvent evt) {
    // The preference is written on each toggle, not when the frame closes.
    app.setPreference("ShowAssistantOnLaunch", this.ShowOnStartup.isSelected());
  }

  private void RecentItemsPopupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent
      evt) {
    // Rebuilt from the app's current recent list each time, then the placeholder is selected so
    // the closed combo still reads "Recent Items"; the prototype value sizes the combo to that
    // label rather than to long paths.
    RecentItems.setModel(new RecentItemsModel(app.getRecentItemsList()));
    RecentItems.getModel().setSelectedItem("Recent Items");
    RecentItems.setPrototypeDisplayValue("Recent Items"); 
  }

  private void RecentItemsPopupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent
      evt) {
    Object selected = RecentItems.getModel().getSelectedItem();
    // For the placeholder, which is not an element, getIndexOf gives -1; the equality check below
    // keeps that index from reaching getRawItem.
    int index = ((DefaultComboBoxModel)RecentItems.getModel()).getIndexOf(selected);
    if (selected != null && !selected.equals("Recent Items")) {
      // Only runs when a real entry was picked; that file's string form goes to the app, and then
      // the frame closes.
      app.openDocument(((RecentItemsModel) RecentItems.getModel()).getRawItem(index)
                              .toString());
      CancelActionPerformed(null);
    }
  }

  private void TemplateListMouseClicked(java.awt.event.MouseEvent evt) {
    // A double click acts like Create, including its check for a selection.
    if (evt.getClickCount() == 2) CreateActionPerformed(null);
  }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Standalone launch: tries the Nimbus look and feel, logs any failure and carries on with
        // the default, then builds the frame on the event dispatch thread with a new AppUI from
        // the arguments.
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(TemplateAssistantUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(TemplateAssistantUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(TemplateAssistantUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(TemplateAssistantUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new TemplateAssistantUI(new AppUI(args)).setVisible(true);
            }
        });
    }

  private javax.swing.JButton Cancel;
  private javax.swing.JButton Create;
  private javax.swing.JPanel FooterPanel;
  private javax.swing.JPanel HeaderPanel;
  private javax.swing.JEditorPane InfoPanel;
  private javax.swing.JScrollPane InfoPanelScroller;
  private javax.swing.JButton Open;
  private javax.swing.JLabel PanelHeading;
  private javax.swing.JComboBox RecentItems;
  private javax.swing.JPopupMenu RecentItemsPopup;
  private javax.swing.JCheckBox ShowOnStartup;
  private javax.swing.JList TemplateList;
  private javax.swing.JScrollPane TemplateScroller;

  /**
   * Clears the model, then asks the app for the template folders under each search path and loads
   * a Pipeline from each folder's template.ucdoc as an API client. A null folder array is skipped.
   * A folder that fails to load is reported on stderr and left out, so the rest still appear. For
   * example, folder Foo becomes the URL string of Foo plus "/template.ucdoc".
   */
  private void updateListOfAvailableTemplates(AppUI app)
  {
    templates.clear();
    Iterator templateDirectories = app.getTemplateSearchPaths().iterator();
    while (templateDirectories.hasNext()) {
      File[] templateFolders = app.getTemplatesUnderFolder(
                                                new DiskFile(templateDirectories.next().toString(),true));
      for (int ii=0; templateFolders != null && ii < templateFolders.length; ii++) {
        DiskFile dir = new DiskFile(templateFolders[ii]);
        try {
          templates.addElement(Pipeline.create(app,
              null,
              Module.ClientType.API,
              new DiskFile(dir.toURLStringNoTrailingSeparator()+"/template.ucdoc"), null));
        } catch (Exception e1) {
          System.err.println("could not instantiate template "+dir+": "+e1.toString());
        }
      }
    }
  }

  private void updateTemplateInfoPane(Pipeline template)
  {
    // No template means an empty page and Create disabled again.
    if (template == null) {
      InfoPanel.setText("<html></html>");
      Create.setEnabled(false);
    } else {
      Create.setEnabled(true);
      // The document base is set to the template folder's URL before the text, so relative links
      // and images in the documentation resolve against that folder; a malformed URL is only
      // printed and the text is still shown.
      if (InfoPanel.getDocument() instanceof HTMLDocument) {
        try {
          ((HTMLDocument)InfoPanel.getDocument()).setBase(new URL(template.getPipelineBase()
                                                                 .toURLString()));
        } catch (MalformedURLException ex) {
          ex.printStackTrace();
        }
      }
      // The body is the template's ModuleDocumentation parameter, or empty when it has none.
      InfoPanel.setText("<html><body>\n"+
                        template.getParameterString("ModuleDocumentation","")+
                        "</body></html>");
    }
  }
  }
