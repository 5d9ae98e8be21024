/*
 * Shows a read-only text window with system information and lets the user save that text to a file
 * or close the window. When the owner window is a PipelineUI, the constructor takes its pipeline,
 * and initComponents puts that pipeline's info ahead of the app's system values; the text is
 * filled once, when the window is built. Saved bounds are read from the app preferences after the
 * components exist. addNotify adds the menu bar height to the default size only when no saved
 * bounds were applied. Both the Close button and the window close event store the bounds under the
 * same key and then dispose the window.
 */
package de.lanrovia.upcast.gui;

import de.lanrovia.common.Constants;
import de.lanrovia.dialog.MessageDialog;
import de.lanrovia.upcast.AppUI;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.ui.PipelineUI;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.FileWriter;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class SystemInfoWindow extends JFrame
{
    JScrollPane jScrollPane1 = new JScrollPane();
    JTextArea SystemInfoTextArea = new JTextArea();
    JPanel jPanel1 = new JPanel();
    JButton SaveTextAsButton = new JButton();
    JButton CloseWindowButton = new JButton();
    AppUI ownerApp;
    /**
     * Stays null unless the owner window is a PipelineUI; initComponents reads it to decide
     * whether pipeline info heads the text.
     */
    Pipeline pipeline = null;



  /**
   * Appended to Constants.kWindowStateParamPrefix, both when the constructor reads the bounds and
   * when thisWindowClosing writes them, so the two must match.
   */
  private static final String kSystemInfoWindowPositionKey = "systeminfo.bounds";

  public SystemInfoWindow(AppUI app, JFrame ownerWindow) throws Exception
  {
    ownerApp = app;
    if (ownerWindow instanceof PipelineUI)
    {
      pipeline = ((PipelineUI) ownerWindow).getPipeline();
    }
    // Must run after pipeline is assigned, because initComponents builds the displayed text from
    // it.
    initComponents();

    Rectangle2D windowRect = ownerApp.getPreferenceAsRectangle(Constants.kWindowStateParamPrefix + kSystemInfoWindowPositionKey, null);
    if (windowRect != null)
    {
      setBounds(de.lanrovia.util.Utility.ensureVisibleWindowPosition(windowRect.getBounds()));
      // the saved frame bounds already include the menubar height
      mShown = true;
    }

    try
    {
      // A missing or unreadable icon only leaves the default icon; the exception is swallowed so
      // the window still opens.
      this.setIconImage(Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource("de/lanrovia/upcast/resources/images/upcast.png")));
    }
    catch (Throwable t)
    {
    }

    setJMenuBar(new UpcastMenuBar(app, this));
  }

  private void initComponents() throws Exception
  {
    jScrollPane1.setVisible(true);
    SystemInfoTextArea.setText("no System Info available!");
    SystemInfoTextArea.setVisible(true);
    SystemInfoTextArea.setFont(new Font("Monospaced", 0,  12));
    SystemInfoTextArea.setEditable(false);
    jPanel1.setVisible(true);
    jPanel1.setLayout(new FlowLayout( FlowLayout.RIGHT,20, 5));
    SaveTextAsButton.setText("Save Text As...");
    SaveTextAsButton.setVisible(true);
    SaveTextAsButton.setRolloverEnabled(false);
    SaveTextAsButton.setAlignmentY(0);
    SaveTextAsButton.setHorizontalTextPosition(4);
    CloseWindowButton.setText("Close");
    CloseWindowButton.setVisible(true);
    CloseWindowButton.setRolloverEnabled(false);
    CloseWindowButton.setAlignmentY(0);
    CloseWindowButton.setHorizontalTextPosition(4);
    this.setLocation(new Point(0, 0));
    setTitle("System Information");
    getContentPane().setLayout(new BorderLayout(8, 8));
    jScrollPane1.getViewport().add(SystemInfoTextArea);
    jPanel1.add(SaveTextAsButton);
    jPanel1.add(CloseWindowButton);
    getContentPane().add(jScrollPane1, BorderLayout.CENTER);
    getContentPane().add(jPanel1, BorderLayout.SOUTH);
    // Default size without the menu bar; addNotify adds the bar height later unless saved bounds
    // were restored.
    setSize(new Dimension(638, 374));
    SaveTextAsButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        SaveTextAsButtonActionPerformed(e);
      }
    });
    CloseWindowButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        CloseWindowButtonActionPerformed(e);
      }
    });
    this.addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        thisWindowClosing(e);
      }
    });
    if (pipeline != null)
    {
      // With a pipeline the text is pipeline info, a blank separator line, then the system values;
      // both calls get an empty prefix and "\n" as separator.
      SystemInfoTextArea.setText(pipeline.getPipelineInfo("", "\n") + "\n" + ownerApp.collectSystemValues("", "\n"));
    }
    else
    {
      SystemInfoTextArea.setText(ownerApp.collectSystemValues("", "\n"));
    }
    // Puts the caret at the start with an empty selection, so the view opens at the top with
    // nothing highlighted.
    SystemInfoTextArea.moveCaretPosition(0);
    SystemInfoTextArea.setSelectionStart(0);
    SystemInfoTextArea.setSelectionEnd(0);
  }

  /**
   * True once the frame height already includes the menu bar: set by the constructor when saved
   * bounds were used, otherwise by the first addNotify, so a repeated addNotify never adds the bar
   * height twice.
   */
  private boolean mShown = false;

  public void addNotify()
  {
    super.addNotify();
    if (mShown)
      return;
    // resize frame to account for menubar
    JMenuBar jMenuBar = getJMenuBar();
    if (jMenuBar != null)
    {
      int jMenuBarHeight = jMenuBar.getPreferredSize().height;
      Dimension dimension = getSize();
      // For example, a 374-pixel default height with a 22-pixel menu bar becomes 396.
      dimension.height += jMenuBarHeight;
      setSize(dimension);
    }
    mShown = true;
  }

  void thisWindowClosing(WindowEvent e)
  {
    // The bounds are saved before dispose, and they include the menu bar; that is why restored
    // bounds skip the resize in addNotify.
    ownerApp.setPreference(Constants.kWindowStateParamPrefix + kSystemInfoWindowPositionKey, getBounds());
    this.setVisible(false);
    this.dispose();
  }
  public void SaveTextAsButtonActionPerformed(ActionEvent e)
  {
    DiskFile aSaveFile = DiskFile.PickFileSave(this, "Save System Info As...", "textexport", null,
                                               ownerApp.getPreferences());
    // A null result, such as a cancelled file chooser, saves nothing.
    if (aSaveFile != null)
    {
      try
      {
        FileWriter fileWriter = new FileWriter(aSaveFile.getFile());
        try
        {
          Utility.writeTextLinesStringPlatform(SystemInfoTextArea.getText(),  fileWriter);
        }
        finally
        {
          // The writer is closed even when writing throws; that exception then reaches the outer
          // catch and is reported in a dialog.
          fileWriter .close();
        }
      }

      catch (Exception ex)
      {
        // Any failure while building or showing the error dialog is ignored.
        MessageDialog messageDlg = new MessageDialog(this);
        try
        {
          messageDlg.setTitle("File Save Error");
          messageDlg.setMessageText("The system info could not be saved because a file access error occured.\n"+
                                    "The Java Runtime Environment signalled: '"+ex.getMessage()+"'.\n"+
                                    "Try a different save location or a different file name.");
          messageDlg.show();
        }
        catch (Exception e1)
        {
        }
      }
    }

  }
  public void CloseWindowButtonActionPerformed(ActionEvent e)
  {
    // Passes null because thisWindowClosing never uses its event argument.
    thisWindowClosing(null);
  }
}
