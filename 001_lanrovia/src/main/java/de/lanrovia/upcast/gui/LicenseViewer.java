/*
 * Opens a window showing the license data read through an InputProxy for a path given on the
 * command line. main stores the path in a static field and builds the frame on the Swing event
 * thread. The constructor parses an UpcastLicense from the proxy and hands it to a LicensePanel;
 * on any failure it hands null instead.
 */
package de.lanrovia.upcast.gui;

import de.lanrovia.security.UpcastLicense;
import de.lanrovia.util.inout.InputProxy;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class LicenseViewer extends JFrame
{
    LicensePanel thePanel = new LicensePanel();

    public LicenseViewer( InputProxy inputProxy )
    {
        initComponents();
        getContentPane().add( thePanel );
        // This replaces the "License Viewer" title set in initComponents with the proxy's system
        // id.
        setTitle( inputProxy.getSystemId() );
        try
        {
            UpcastLicense licenseInfo = new UpcastLicense( inputProxy );
            thePanel.updateComponents( licenseInfo );
        } catch ( Exception e )
        {
            // On any parsing failure the panel still gets an update, with null, so the window
            // opens rather than failing.
            thePanel.updateComponents( null );
            e.printStackTrace();
        }
        // setSize runs after pack in initComponents, so the window is always 900x480 regardless of
        // the panel's preferred size.
        setSize( 900, 480 );
    }

    private void initComponents()
    {
        // With DO_NOTHING_ON_CLOSE, the close button acts only through formWindowClosing, which
        // hides and disposes the frame without calling System.exit.
        setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
        setTitle( "License Viewer" );
        this.addWindowListener( new java.awt.event.WindowAdapter()
        {
            public void windowClosing( java.awt.event.WindowEvent e )
            {
                formWindowClosing( e );
            }
        } );
        getContentPane().setLayout( new BoxLayout( getContentPane(), BoxLayout.LINE_AXIS ) );
        pack();
    }

    private void formWindowClosing( java.awt.event.WindowEvent e )
    {
        setVisible( false );
        dispose();
    }


    public static String licensePath = "";

    public static void main( final String args[] )
    {
        // args[0] is read without a length check, so starting with no arguments throws before any
        // window is created.
        licensePath = args[0];
        java.awt.EventQueue.invokeLater( new Runnable()
        {
            public void run()
            {
                try
                {
                    new LicenseViewer( new InputProxy( licensePath ) ).setVisible( true );
                } catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
        } );
    }
}
