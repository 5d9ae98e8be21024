/*
 * Shows a modal license-agreement dialog over a parent frame and ends the JVM unless the user
 * accepts. initComponents builds the layout, wires listeners and reads the license text from a
 * classpath resource into the text area. The language combo box drives
 * LanguagePopupItemStateChanged, which swaps the text and button labels. Accept only disposes the
 * dialog, so the caller's blocking setVisible(true) returns and the program continues. Decline
 * exits with status -3 and closing the window exits with -4.
 */
package de.lanrovia.upcast.gui;

import de.lanrovia.util.Utility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class EULAWindow extends JDialog
{
    /**
     * Both text fields are filled from the same resource read in initComponents;
     * LanguagePopupItemStateChanged shows theText for every index except 1.
     */
    String theText       = "";
    String theText_DE    = "";

    JPanel jPanel2 = new JPanel();
    JLabel jLabel1 = new JLabel();
    JComboBox LanguagePopup = new JComboBox();
    JLabel SpacerLabel = new JLabel();
    JButton DeclineLicenseButton = new JButton();
    JButton AcceptLicenseButton = new JButton();
    JScrollPane jScrollPane1 = new JScrollPane();
    JTextArea LicenseTextArea = new JTextArea();

    /**
     * Passing true to super makes the dialog modal, so a caller's setVisible(true) blocks until
     * one of the handlers hides and disposes it.
     */
    public EULAWindow( JFrame p ) throws Exception
    {
        // parent window as owner + modal
        super( p, true );
        initComponents();
    }

    //Component initialization
    public void initComponents() throws Exception
    {
        jPanel2.setVisible( true );
        jPanel2.setLayout( new FlowLayout( FlowLayout.CENTER, 5, 5 ) );
        jPanel2.add( DeclineLicenseButton );
        jPanel2.add( AcceptLicenseButton );
        jLabel1.setText( "Language: " );
        jLabel1.setVisible( true );
        LanguagePopup.setVisible( true );
        SpacerLabel.setText( "    " );
        SpacerLabel.setVisible( true );
        DeclineLicenseButton.setText( "Decline License" );
        DeclineLicenseButton.setVisible( true );
        DeclineLicenseButton.setRolloverEnabled( false );
        DeclineLicenseButton.setAlignmentY( 0.0F );
        DeclineLicenseButton.setHorizontalTextPosition( SwingConstants.RIGHT );
        AcceptLicenseButton.setText( "Accept License" );
        AcceptLicenseButton.setVisible( true );
        AcceptLicenseButton.setRolloverEnabled( false );
        AcceptLicenseButton.setAlignmentY( 0.0F );
        AcceptLicenseButton.setHorizontalTextPosition( SwingConstants.RIGHT );
        jScrollPane1.setVisible( true );
        jScrollPane1.getViewport().add( LicenseTextArea );
        LicenseTextArea.setText( "(No license text found)" );
        LicenseTextArea.setVisible( true );
        LicenseTextArea.setLocale( Locale.US );
        LicenseTextArea.setFont( new java.awt.Font( "Monospaced", 0, 12 ) );
        LicenseTextArea.setEditable( false );
        LicenseTextArea.setWrapStyleWord( true );
        LicenseTextArea.setLineWrap( true );

        // Frame Setup
        this.setLocation( new Point( 0, 0 ) );
        // The version string comes from Utility.makeVersionString with a fixed argument; its
        // format is decided there.
        this.setTitle( "upCast RT " + Utility.makeVersionString( 2048 ) + " Standard License Agreement" );
        this.setLocale( Locale.US );
        this.getContentPane().setLayout( new BorderLayout( 0, 0 ) );
        // The size must be set before setLocationRelativeTo below, because centering uses the
        // dialog's current size.
        this.setSize( new Dimension( 604, 357 ) );
        this.getContentPane().add( jPanel2, BorderLayout.SOUTH );
        this.getContentPane().add( jScrollPane1, BorderLayout.CENTER );

        // The listener is registered before the first item is added, so adding "English" already
        // fires a SELECTED event, which runs the handler while theText is still empty.
        LanguagePopup.addItemListener( new java.awt.event.ItemListener()
        {
            public void itemStateChanged( ItemEvent e )
            {
                EULAWindow.this.LanguagePopupItemStateChanged( e );
            }
        } );

        DeclineLicenseButton.addActionListener( new java.awt.event.ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                EULAWindow.this.DeclineLicenseButtonActionPerformed( e );
            }
        } );
        AcceptLicenseButton.addActionListener( new java.awt.event.ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                EULAWindow.this.AcceptLicenseButtonActionPerformed( e );
            }
        } );
        this.addWindowListener( new java.awt.event.WindowAdapter()
        {
            public void windowClosing( WindowEvent e )
            {
                EULAWindow.this.thisWindowClosing( e );
            }
        } );

        // This replaces the (0, 0) location set above and centers the 604x357 dialog on the owner
        // frame.
        setLocationRelativeTo( getParent() );

        LanguagePopup.addItem( "English" );

        StringBuffer sb = new StringBuffer( 6000 );
        // Each byte read becomes one char, so the file is taken one byte per character; multi-byte
        // encodings would not be decoded. The stream is read to its end before anything is shown.
        BufferedInputStream is = new BufferedInputStream( getClass().getResourceAsStream( "/de/lanrovia/upcast/resources/eulas/USLA-EN.txt" ) );
        int b;
        while ( ( b = is.read() ) >= 0 )
        {
            sb.append( ( char ) b );
        }
        theText_DE = sb.toString();
        theText = sb.toString();

        try
        {
            Locale.getDefault();
            // Index 0 is already selected by addItem, so this raises no change event; the explicit
            // setText below is what puts the loaded text into the area.
            LanguagePopup.setSelectedIndex( 0 );
            LicenseTextArea.setText( theText );
            DeclineLicenseButton.setText( "Decline License" );
            AcceptLicenseButton.setText( "Accept License" );
        } catch ( Exception e )
        {
            LicenseTextArea.setText( theText );
        }
        // Setting the caret to 0 scrolls the view back to the start of the license after the text
        // is replaced.
        LicenseTextArea.setCaretPosition( 0 );
    }


    ///////////////////////////////////////////////////////////////////////////////

    private boolean mShown = false;

    public void addNotify()
    {
        super.addNotify();
        if ( mShown )
        {
            return;
        }
        // resize frame to account for menubar
        JMenuBar jMenuBar = getJMenuBar();
        if ( jMenuBar != null )
        {
            // For example, a 357 pixel high window with a 20 pixel menu bar grows to 377; with no
            // menu bar set, as here, the size stays 604x357.
            int jMenuBarHeight = jMenuBar.getPreferredSize().height;
            Dimension dimension = getSize();
            dimension.height += jMenuBarHeight;
            setSize( dimension );
        }
        mShown = true;
    }

    void thisWindowClosing( WindowEvent e )
    {
        setVisible( false );
        dispose();
        // Unlike accepting, closing the window ends the whole JVM, with status -4.
        System.exit( -4 );
    }

    public void AcceptLicenseButtonActionPerformed( ActionEvent e )
    {
        setVisible( false );
        dispose();
    }

    public void DeclineLicenseButtonActionPerformed( ActionEvent e )
    {
        setVisible( false );
        dispose();
        // Declining ends the whole JVM with status -3, so code after the caller's setVisible(true)
        // never runs.
        System.exit( -3 );
    }

    public void LanguagePopupItemStateChanged( ItemEvent e )
    {
        // The combo box also fires DESELECTED for the previously chosen item; only the SELECTED
        // event switches the texts.
        if ( e.getStateChange() == ItemEvent.SELECTED)
        {
            switch ( LanguagePopup.getSelectedIndex() )
            {
                case 1:
                    LicenseTextArea.setText( theText_DE );
                    DeclineLicenseButton.setText( "Nicht Akzeptieren" );
                    AcceptLicenseButton.setText( "Akzeptieren" );
                    jLabel1.setText( "Sprache: " );
                    break;
                default:
                    LicenseTextArea.setText( theText );
                    DeclineLicenseButton.setText( "Decline License" );
                    AcceptLicenseButton.setText( "Accept License" );
                    jLabel1.setText( "Language: " );
                    break;
            }
        }
        // This runs on both SELECTED and DESELECTED events so the view always starts at the top of
        // the text.
        LicenseTextArea.setCaretPosition( 0 );
    }
}
