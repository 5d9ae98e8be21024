/*
 * Shows a modal license-agreement dialog whose text is read from a classpath resource by
 * loadAgreement while the components are set up. Accepting only hides and disposes the dialog, so
 * a caller blocked in setVisible(true) continues. Declining or closing the window ends the whole
 * JVM with exit status -3 or -4. The language combo box switches the text and the button captions,
 * but only "English" is added here, and loadAgreement fills the English and translated text with
 * the same content.
 */
package de.lanrovia.upcast.menu;

import de.lanrovia.util.Utility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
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

public class LicenseDialog extends JDialog{

  /**
   * Both texts are filled by loadAgreement, and onLanguageChanged chooses between them by combo
   * index.
   */
  String englishText = "";
  String translatedText = "";



  JPanel buttonPanel = new JPanel();
  JLabel languageLabel = new JLabel();
  JComboBox languageBox = new JComboBox();
  JLabel spacerLabel = new JLabel();
  JButton declineButton = new JButton();
  JButton acceptButton = new JButton();
  JScrollPane scrollPane = new JScrollPane();
  JTextArea licenseArea = new JTextArea();


  /**
   * Passing true to super makes the dialog modal, so a caller's setVisible(true) blocks until
   * accept, decline or close disposes it. If the agreement resource cannot be read, the exception
   * leaves the constructor.
   */
  public LicenseDialog(JFrame parent) throws Exception {

    super(parent, true);
    initComponents();
  }


  public void initComponents() throws Exception {
    buttonPanel.setVisible(true);
    buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER,5,5));
    buttonPanel.add(declineButton);
    buttonPanel.add(acceptButton);

    languageLabel.setText("Language: ");
    languageLabel.setVisible(true);
    languageBox.setVisible(true);

    spacerLabel.setText("    ");
    spacerLabel.setVisible(true);

    declineButton.setText("Decline License");
    declineButton.setVisible(true);
    declineButton.setRolloverEnabled(false);
    declineButton.setAlignmentY(0F);
    declineButton.setHorizontalTextPosition(SwingConstants.RIGHT);

    acceptButton.setText("Accept License");
    acceptButton.setVisible(true);
    acceptButton.setRolloverEnabled(false);
    acceptButton.setAlignmentY(0F);
    acceptButton.setHorizontalTextPosition(SwingConstants.RIGHT);

    scrollPane.setVisible(true);
    scrollPane.getViewport().add(licenseArea);
    // This text stays only if the agreement read below fails; loadAgreement replaces it otherwise.
    licenseArea.setText("(No license text found)");
    licenseArea.setVisible(true);
    licenseArea.setLocale(Locale.US);
    licenseArea.setFont(new Font("Monospaced", 0, 12));
    licenseArea.setEditable(false);
    licenseArea.setWrapStyleWord(true);
    licenseArea.setLineWrap(true);

    // This position is replaced further down by setLocationRelativeTo, which centres the dialog
    // over its parent once the size is known.
    setLocation(new Point(0, 0));
    setTitle("upCast RT "+Utility.makeVersionString(1895)+" Standard License Agreement");
    setLocale(Locale.US);

    getContentPane().setLayout(new BorderLayout(0, 0));


    this.setSize(new Dimension(604, 357));
    this.getContentPane().add(buttonPanel, "South");
    this.getContentPane().add(scrollPane, "Center");

    // The item listener is added before "English" is inserted, so inserting that first item
    // already calls onLanguageChanged.
    languageBox.addItemListener(new ItemListener() {

      public void itemStateChanged(ItemEvent event) {
        onLanguageChanged(event);
      }


    });

    declineButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent event) {
        declineLicense(event);
      }
    });

    acceptButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent event) {
        acceptLicense(event);
      }
    });

    // Closing through the window frame is handled like declining, except that the exit status is
    // -4 instead of -3.
    addWindowListener(new WindowAdapter() {

      @Override
      public void windowClosing(WindowEvent event) {
        exitOnClose(event);
      }
    });

    // set the location properly
    setLocationRelativeTo(getParent());

    // Populate language combo
    languageBox.addItem("English");
    loadAgreement();
  }

  /**
   * Reads the license agreement text and shows it, in English.
   */
  public void loadAgreement() throws Exception {
    // Read original license text
    StringBuffer str = new StringBuffer(6000);
    BufferedInputStream instream;
    int c;

    // A missing resource makes the read below throw, and the exception reaches the constructor.
    instream = new BufferedInputStream(getClass().getResourceAsStream("/de/lanrovia/upcast/resources/eulas/USLA-EN.txt"));

    // The stream is read one byte at a time and each byte is appended as one char, so every byte
    // becomes exactly one character of the text.
    while ((c = instream.read()) >= 0) {
      str.append((char)c);
    }

    // Both language slots get the same text, so choosing index 1 shows the English agreement with
    // German captions.
    translatedText = str.toString();
    englishText = str.toString();

    try {
      Locale.getDefault();

      languageBox.setSelectedIndex(0);
      licenseArea.setText(englishText);

      // english is default
      declineButton.setText("Decline License");
      acceptButton.setText("Accept License");

    }catch(Exception e) {
      licenseArea.setText(englishText);
    }
    // Moving the caret to 0 scrolls the text area back to the start of the agreement.
    licenseArea.setCaretPosition(0);
  }

  /**
   * addNotify can run more than once, for example when the dialog is shown again after dispose;
   * this flag stops the menu-bar height from being added more than once.
   */
  private boolean sizeAdjusted = false;

  @Override
  public void addNotify() {
    super.addNotify();

    // When a menu bar is present, its height is added once to the dialog height, e.g. 357 plus a
    // 20-pixel bar gives 377, so the content area keeps its planned size.
    if(sizeAdjusted) return;

    JMenuBar menubar = getJMenuBar();
    if(menubar != null) {
      int mhight = menubar.getPreferredSize().height;
      Dimension d = getSize();
      d.height += mhight;
      setSize(d);
    }
    sizeAdjusted = true;
  }


  /**
   * Ends the JVM with status -4 after hiding and disposing the dialog.
   */
  void exitOnClose(WindowEvent event) {
    setVisible(false);
    dispose();
    System.exit(-4);
  }


  /**
   * Only hides and disposes the dialog, which returns control to the code that showed it.
   */
  public void acceptLicense(ActionEvent event) {
    setVisible(false);
    dispose();
  }


  /**
   * Ends the JVM with status -3 after hiding and disposing the dialog.
   */
  public void declineLicense(ActionEvent event) {
    setVisible(false);
    dispose();
    System.exit(-3);
  }


  public void onLanguageChanged(ItemEvent event) {
    // Only selection events are handled, because a change of choice also fires a DESELECTED event
    // for the old item. Index 1 switches to the translated text and German captions; index 0 and
    // any other index go back to English.
    if(event.getStateChange() == ItemEvent.SELECTED) {
      switch(languageBox.getSelectedIndex()) {
        case 1:
          licenseArea.setText(translatedText);
          declineButton.setText("Nicht Akzeptieren");
          acceptButton.setText("Akzeptieren");
          languageLabel.setText("Sprache: ");
          break;
        case 0:
        default:
          licenseArea.setText(englishText);
          declineButton.setText("Decline License");
          acceptButton.setText("Accept License");
          languageLabel.setText("Language: ");
      }
    }
    // This runs for DESELECTED events too, so the text area scrolls back to the start on every
    // change.
    licenseArea.setCaretPosition(0);
  }


}
