/*
 * Reads a version file from the application's version URL into a Preferences object and compares
 * its version and build with the running application's. performUpdateCheckWithUI then builds a
 * JOptionPane from the "uptodate" or "newversion" key group, shows it, and opens the URL of the
 * option the user picked in the default browser. getLatestBuild repeats the same fetch and
 * comparison without any UI. The fields theDialog and thePane are shared with the button listeners
 * created in createJOptionPane, so both must be set before the dialog is shown, because a click
 * hides theDialog and stores the clicked button in thePane.
 */
package de.lanrovia.util;

import de.lanrovia.dialog.MessageDialog;
import de.lanrovia.upcast.app.UpcastApplicationBase;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Stack;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 *
 * The UpdateChecker downloads version information from the version file URL of the
 * application and notifies the user
 * 
 * <p>
 */
public class UpdateChecker
{
  private static final String kVersionKey = "version";
  
  private static final String kBuildKey = "build";
  
  private static final String kNewVersionGroupKey = "newversion";
  
  private static final String kUpToDateGroupKey = "uptodate";
  
  /**
   * The option keys below are built as group + separator + "option" + number + separator + suffix,
   * so option 2 of the new-version group reads its button text from newversion, separator,
   * option2, separator, buttontext.
   */
  private static final String kOptionsExtKey = Preferences.kPrefpathSeparatorString + "options";
  
  private static final String kMessageExtKey = Preferences.kPrefpathSeparatorString + "message";
  
  private static final String kOptionExtKey = Preferences.kPrefpathSeparatorString + "option";
  
  private static final String kButtonExtKey = Preferences.kPrefpathSeparatorString + "buttontext";
  
  private static final String kTooltipExtKey = Preferences.kPrefpathSeparatorString + "tooltip";
  
  private static final String kURLExtKey = Preferences.kPrefpathSeparatorString + "url";
  
  private UpcastApplicationBase appLayer = null;
  
  private static LogSource logger = StaticLogger.getLogger();
  
  public JDialog theDialog = null;
  
  public JOptionPane thePane = null;
  
  public UpdateChecker( UpcastApplicationBase in_appLayer )
  {
    appLayer = in_appLayer;
  }
  
  /**
   * @param showDialogAnyway If this parameter is passed false and the software is up-to-date, no user-interface is presented
   * @return true if a newer version of the application is available
   */
  public boolean performUpdateCheckWithUI( boolean showDialogAnyway )
  {
    logger.info( "checking for application updates" );
    String s_url = appLayer.getCurrentVersionFileURL();
    Preferences currentVersion_pfs = null;
    boolean b_upToDate = true;
    
    try
    {
      currentVersion_pfs = new Preferences( "versionquery", 1 );
      
      currentVersion_pfs.read( new InputProxy( new URL( s_url ).openStream() ) );
      
      int newVersion_i = currentVersion_pfs.getPreferenceAsInt( kVersionKey, 0 );
      int newBuild_i = currentVersion_pfs.getPreferenceAsInt( kBuildKey, 0 );
      // Up to date if the local version is higher, or the versions are equal and the local build
      // is at least the remote one. Local 3/10 against remote 3/12 counts as outdated, while local
      // 4/1 against remote 3/99 does not. Missing keys default to 0.
      b_upToDate = ( appLayer.getVersion() > newVersion_i ) || ( appLayer.getVersion() == newVersion_i && appLayer.getBuild() >= newBuild_i );
      
      thePane = null;
      
      // Filled by createJOptionPane with one Triple per custom button (text, button, URL) and read
      // back after the dialog closes.
      Stack queuedLinks = new Stack();
      
      if ( b_upToDate )
      {
        thePane = createJOptionPane( currentVersion_pfs, kUpToDateGroupKey, queuedLinks );
      } else
      {
        thePane = createJOptionPane( currentVersion_pfs, kNewVersionGroupKey, queuedLinks );
      }
      
      theDialog = thePane.createDialog( null, "Result of Update Check" );
      
      // When the application is up to date and showDialogAnyway is false, the dialog is created
      // but never displayed.
      if ( showDialogAnyway || !b_upToDate )
      {
        theDialog.show();
      }
      
      // Holds the button stored by its listener. If the dialog was not shown or was closed without
      // a button, this value matches no queued button, so no link is opened.
      Object o_selectedOption = thePane.getValue();
      
      for ( int p = 0; p < queuedLinks.size(); p++ )
      {
        Triple t = (Triple) queuedLinks.elementAt( p );
        
        // Only the chosen button opens its URL, and only when that URL is non-empty.
        if ( t.second().equals( o_selectedOption ) && ( (String) t.third() ).length() > 0 )
        {
          String s_link = (String) t.third();
          
          try
          {
            BrowserLauncher.openURL( s_link );
          } catch ( Exception e )
          {
            logger.messageOverride( -1, "could not load <{0}> in default browser: {1}", s_link, e.getMessage() );
          }
        }
      }
    }
    catch ( Throwable throwable )
    {
      // Any failure, such as a bad URL, an unreachable host or an unreadable version file, ends
      // here. The user sees an error dialog and the caller gets false, as if no update existed.
      logger.messageOverride( -1, "checking for updates failed: {0} while accessing <{1}>", throwable.getMessage(), s_url );
      
      MessageDialog cdl = new MessageDialog( null );
      cdl.setErrorType();
      cdl
          .setMessageText(
              "An error occurred while trying to check for updates:\n" + throwable.getMessage() + "\nTry again a little later. If the problem\npersists, please contact <support@helpdesk.example>." );
      cdl.setFirstOption( "Dismiss" );
      cdl.show();
      
      return false;
    }
    
    return !b_upToDate;
  }
  
  public int getLatestBuild()
  {
    String s_url = appLayer.getCurrentVersionFileURL();
    Preferences currentVersion_pfs = null;
    boolean b_upToDate = true;
    
    try
    {
      currentVersion_pfs = new Preferences( "versionquery", 1 );
      
      currentVersion_pfs.read( new InputProxy( new URL( s_url ).openStream() ) );
      
      int newVersion_i = currentVersion_pfs.getPreferenceAsInt( kVersionKey, 0 );
      int newBuild_i = currentVersion_pfs.getPreferenceAsInt( kBuildKey, 0 );
      b_upToDate = ( appLayer.getVersion() > newVersion_i ) || ( appLayer.getVersion() == newVersion_i && appLayer.getBuild() >= newBuild_i );
      
      // Returns 0 when up to date, otherwise the remote build number. A version file without a
      // build key yields 0 in both cases.
      return (b_upToDate ?
          0 :
            newBuild_i);
    }
    catch ( Throwable throwable )
    {
    }
    
    // -1 signals that fetching or parsing failed.
    return -1; // error
  }
  
  private JOptionPane createJOptionPane( Preferences pfs_source, String kUpToDate_Key, Stack queuedLinks )
  {
    int optionsCount_i = pfs_source.getPreferenceAsInt( kUpToDate_Key + kOptionsExtKey, 0 );
    
    // With no option count in the file, a plain pane with the standard OK button is used. No links
    // are queued, so nothing is opened afterwards.
    if ( optionsCount_i == 0 )
    {
      return new JOptionPane( (kUpToDate_Key.equals( kUpToDateGroupKey ) ? "This application is up-to-date." : "A newer version of this application is available!"), JOptionPane.PLAIN_MESSAGE,
          JOptionPane.DEFAULT_OPTION );
    } else
    {
      JOptionPane result = new JOptionPane();
      
      result
          .setMessage( pfs_source.getPreferenceAsString( kUpToDate_Key + kMessageExtKey, (kUpToDate_Key.equals( kUpToDateGroupKey ) ? "This application is up-to-date." : "A newer version of this application is available!") ) );
      Object[] o_options = new Object[optionsCount_i];
      
      // Options are numbered from 1 in the file but stored from index 0 in the array.
      for ( int p = 1; p <= optionsCount_i; p++ )
      {
        String s_optionButtonText = pfs_source.getPreferenceAsString( kUpToDate_Key + kOptionExtKey + p + kButtonExtKey, "OK" );
        String s_optionTooltip = pfs_source.getPreferenceAsString( kUpToDate_Key + kOptionExtKey + p + kTooltipExtKey, "" );
        String s_optionURL = pfs_source.getPreferenceAsString( kUpToDate_Key + kOptionExtKey + p + kURLExtKey, "" );
        JButton jb = new JButton( s_optionButtonText );
        jb.setToolTipText( s_optionTooltip );
        jb.addActionListener( new ActionListener()
        {
          @Override
          public void actionPerformed( ActionEvent ae )
          {
            // Custom button components do not close the dialog or set the pane value on their own,
            // so the listener does both.
            theDialog.setVisible( false );
            thePane.setValue( ae.getSource() );
          }
        } );
        
        queuedLinks.push( new Triple( s_optionButtonText, jb, s_optionURL ) );
        o_options[p - 1] = jb;
      }
      
      result.setOptions( o_options );
      // The first configured option starts focused.
      result.setInitialValue( ( (Triple) queuedLinks.elementAt( 0 ) ).second() );
      result.setMessageType( JOptionPane.INFORMATION_MESSAGE );
      return result;
    }
  }
}
