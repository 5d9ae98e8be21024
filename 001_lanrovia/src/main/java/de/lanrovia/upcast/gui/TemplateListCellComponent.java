/*
 * Draws one template-list entry as a Swing panel: a 64x64 image on the left spanning both rows, a
 * bold title in the first row to its right, and a smaller, dimmed version line beneath it. Both
 * constructors first build the child widgets in initComponents and then fill them through the
 * setters. The setters dereference those child fields, so they only work after initComponents has
 * run. A null icon falls back to a generic template image bundled on the classpath. The path
 * setter takes a DiskFile but shows nothing.
 */
package de.lanrovia.upcast.gui;

import de.lanrovia.util.inout.DiskFile;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * <p>
 * TemplateListCellComponent.
 * </p>
 *
 */
public class TemplateListCellComponent extends JPanel {

  /**
   * Creates new form TemplateListCellComponent.
   */
  public TemplateListCellComponent() {
    // Only the image is replaced here; title and version keep the placeholder text set in
    // initComponents until their setters are called.
    initComponents();
    setTemplateImage(null);
  }

  /**
   * <p>
   * Constructor for TemplateListCellComponent.
   * </p>
   * 
   * @param pIcon
   *          a {@link javax.swing.Icon} object.
   * @param pTitle
   *          a {@link java.lang.String} object.
   * @param pVersion
   *          a {@link java.lang.String} object.
   * @param pPath
   *          a {@link de.lanrovia.util.inout.DiskFile} object.
   */
  public TemplateListCellComponent( Icon pIcon, String pTitle, String pVersion, DiskFile pPath ) {
    // Must come first: the child fields are null until initComponents creates them, and every
    // setter below uses them.
    initComponents();
    setTemplateImage( pIcon );
    setTemplateTitle( pTitle );
    setTemplateVersion( pVersion );
    setTemplatePath( pPath );
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {
    TemplateImage = new JLabel();
    TemplateTitle = new JTextPane();
    TemplateVersion = new JTextPane();

    // Matching the list background makes an unselected cell blend into the JList; a renderer can
    // still override this per cell.
    setBackground( UIManager.getDefaults().getColor( "List.background" ) );
    setLayout( new GridBagLayout() );

    TemplateImage.setBackground( UIManager.getDefaults().getColor( "List.background" ) );
    TemplateImage.setHorizontalAlignment( SwingConstants.CENTER );
    TemplateImage.setText( "IMAGE" );
    TemplateImage.setAlignmentX( 0.5F );
    TemplateImage.setFocusable( false );
    TemplateImage.setMaximumSize( new Dimension( 64, 64 ) );
    TemplateImage.setMinimumSize( new Dimension( 64, 64 ) );
    // Opaque is needed for the label's own background colour to be painted at all.
    TemplateImage.setOpaque( true );
    TemplateImage.setPreferredSize( new Dimension( 64, 64 ) );
    TemplateImage.setRequestFocusEnabled( false );
    TemplateImage.setSize( new Dimension( 64, 64 ) );
    TemplateImage.setVerifyInputWhenFocusTarget( false );
    GridBagConstraints gridBagConstraints;
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    // REMAINDER makes the image cover rows 0 and 1 (title and version), and weighty 1.0 hands it
    // the spare vertical space.
    gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
    gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets( 2, 4, 2, 4 );
    add( TemplateImage, gridBagConstraints );

    // Style 1 is Font.BOLD; the version text below uses 0, Font.PLAIN.
    TemplateTitle.setFont( new Font( "Lucida Grande", 1, 13 ) );
    TemplateTitle.setText( "DocBook Version 5.0" );
    TemplateTitle.setMinimumSize( new Dimension( 0, 20 ) );
    // Non-opaque, so the panel's background, whatever colour it is set to, shows behind the text.
    TemplateTitle.setOpaque( false );
    TemplateTitle.setPreferredSize( new Dimension( 137, 20 ) );
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    // This cell has no weightx of its own; it still widens because the version cell in the same
    // column has weightx 1.0.
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
    gridBagConstraints.insets = new Insets( 12, 0, 0, 0 );
    add( TemplateTitle, gridBagConstraints );

    TemplateVersion.setFont( new Font( "Lucida Grande", 0, 10 ) );
    TemplateVersion.setForeground( UIManager.getDefaults().getColor( "EditorPane.inactiveForeground" ) );
    TemplateVersion.setText( "DocBook Version 5.0" );
    TemplateVersion.setOpaque( false );
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
    gridBagConstraints.weightx = 1.0;
    add( TemplateVersion, gridBagConstraints );

  }

  /**
   * <p>
   * setTemplateImage.
   * </p>
   * 
   * @param pIcon
   *          a {@link javax.swing.Icon} object.
   */
  public void setTemplateImage( Icon pIcon ) {
    // Clears the "IMAGE" placeholder so that only the icon is shown.
    TemplateImage.setText( "" );
    if( pIcon == null ) {
      try {
        // The icon is read again from the classpath on every null call. If the resource is absent,
        // getResource yields null, ImageIO.read throws, and the catch only prints the trace,
        // leaving the label's previous icon in place.
        TemplateImage.setIcon( new ImageIcon( ImageIO.read( this.getClass()
            .getResource( "/de/lanrovia/upcast/resources/images/generic-template-icon64x64.png" ) ) ) );
      }
      catch( Exception e ) {
        e.printStackTrace();
      }
    }
    else {
      TemplateImage.setIcon( pIcon );
    }
  }

  /**
   * <p>
   * setTemplateTitle.
   * </p>
   * 
   * @param pTitle
   *          a {@link java.lang.String} object.
   */
  public void setTemplateTitle( String pTitle ) {
    TemplateTitle.setText( pTitle );
  }

  /**
   * <p>
   * setTemplateVersion.
   * </p>
   * 
   * @param pVersion
   *          a {@link java.lang.String} object.
   */
  public void setTemplateVersion( String pVersion ) {
    TemplateVersion.setText( pVersion );
  }

  /**
   * <p>
   * setTemplatePath.
   * </p>
   * 
   * @param pPath
   *          a {@link de.lanrovia.util.inout.DiskFile} object.
   */
  public void setTemplatePath( DiskFile pPath ) {
    // the path is not shown in the cell
  }


  // Variables declaration
  private JLabel TemplateImage;
  private JTextPane TemplateTitle;
  private JTextPane TemplateVersion;
  // End of variables declaration

}
