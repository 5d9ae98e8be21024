package de.lanrovia.upcast.menu;

import de.lanrovia.util.inout.InputProxy;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JFrame;

public class LicenseViewer extends JFrame
{
  /** Licensee information box */
  LicenseDetailsPanel detailsPanel = new LicenseDetailsPanel();
  
  /** Constructor taking the license file
   * 
   * @param proxy
   */
  public LicenseViewer(InputProxy proxy)
  {
    setupWindow();
    getContentPane().add(detailsPanel);
    
    // The system id replaces the "License Viewer" title that setupWindow sets, so this must run
    // after setupWindow.
    setTitle(proxy.getSystemId());
    de.lanrovia.license.UpcastLicense license;
    
    // Any failure while reading or showing the license still leaves a usable window. The panel
    // then shows "(n/a)" in every field, and the stack trace goes to stderr.
    try
    {
      license = new de.lanrovia.license.UpcastLicense(proxy);
      detailsPanel.showLicense(license);
    }
    catch (Exception e)
    {
      detailsPanel.showLicense(null);
      e.printStackTrace();
    }

    
    // resize window
    setSize(900,480);
  }

  private void setupWindow()
  {
  
      // closing is handled by the window listener below
      setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

      // classes which extend JFrame should set the title
      setTitle ("License Viewer");

      // yield control to the "normal" close operation
      addWindowListener (
          new WindowAdapter ()
              {
                  @Override
                  public void windowClosing (WindowEvent event)
                  {
                      closeWindow (event);
                  }
              });

      getContentPane().setLayout(new BoxLayout(getContentPane(),BoxLayout.LINE_AXIS));
   
      // resize all components to their preferred size        
      pack ();
  }
  
  /**
   * Only hides and releases this window; unlike LicenseDialog, the process keeps running.
   */
  private void closeWindow(WindowEvent event)
  {
    setVisible (false);
    dispose ();
  }

  public static String emptyText = "";
}
