/*
 * Lets the user pick a JPEG output quality on a slider and stores it as an integer parameter on an
 * RtfImporter, under the key settingKeyPrefix + ".JPEG.Quality". The constructor only records the
 * importer and the key prefix. The caller must call initUi before showing the dialog, because
 * initUi positions every component by hand and loads the stored quality. OK writes the slider
 * value and closes. Cancel and the window's close box close without writing. The dialog is modal,
 * so showing it blocks the caller until one of these paths hides it.
 */
package de.lanrovia.upcast.modules.editor;

import de.lanrovia.upcast.modules.context.RtfImporter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

public class JpegQualityDialog extends JDialog {
    /**
     * Components are created here at construction; initUi gives them text, fonts, positions and
     * sizes.
     */
    JLabel qualityLabel = new JLabel();
    JSlider qualitySlider = new JSlider();
    JLabel zeroLabel = new JLabel();
    JLabel hundredLabel = new JLabel();
    JLabel fiftyLabel = new JLabel();
    JLabel poorHintLabel = new JLabel();
    JLabel acceptableLabel = new JLabel();
    JLabel excellentLabel = new JLabel();
    JButton cancelButton = new JButton();
    JButton okButton = new JButton();

    /**
     * Joined with "." and "JPEG.Quality" to form the parameter key; for the prefix "img" the key
     * is "img.JPEG.Quality".
     */
    String settingKeyPrefix = "";
    /**
     * initUi and onOk both call methods on this, so the constructor must receive an importer.
     */
    RtfImporter settings = null;

    public JpegQualityDialog(RtfImporter nSettings, String nSettingKeyPrefix, Frame parent) {
        // The true argument makes the dialog modal: setVisible(true) does not return until the
        // dialog is hidden.
        super(parent, true);
        settingKeyPrefix = nSettingKeyPrefix;
        settings = nSettings;
    }

    /**
     * Declares Exception, although the code shown throws no checked exception.
     */
    public void initUi() throws Exception {

        qualityLabel.setText("Quality:");
        qualityLabel.setLocation(new Point(5, 20));
        qualityLabel.setVisible(true);
        qualityLabel.setFont(new Font("Dialog", 0, 12));
        qualityLabel.setHorizontalAlignment(SwingConstants.LEFT);
        qualityLabel.setSize(new Dimension(50, 20));
        qualityLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        qualitySlider.setLocation(new Point(55, 20));
        qualitySlider.setVisible(true);
        // With snap to ticks on, a dragged slider settles on the minor ticks, which are multiples
        // of 10 in the slider's default 0 to 100 range; major ticks at 25 draw longer marks at 0,
        // 25, 50, 75 and 100.
        qualitySlider.setMinorTickSpacing(10);
        // Only a starting value: the last line of initUi replaces it with the stored quality.
        qualitySlider.setValue(80);
        qualitySlider.setFont(new Font("SansSerif", 0, 8));
        qualitySlider.setSnapToTicks(true);
        qualitySlider.setToolTipText("Sets output image quality");
        qualitySlider.setPaintTicks(true);
        qualitySlider.setSize(new Dimension(210, 30));
        qualitySlider.setMajorTickSpacing(25);
        // The scale labels and hints are placed by hand under the slider (x 52, 150, 242), so
        // moving or resizing the slider means moving them too.
        zeroLabel.setText("0");
        zeroLabel.setForeground(Color.darkGray);
        zeroLabel.setLocation(new Point(52, 50));
        zeroLabel.setVisible(true);
        zeroLabel.setFont(new Font("SansSerif", 0, 10));
        zeroLabel.setHorizontalAlignment(SwingConstants.CENTER);
        zeroLabel.setSize(new Dimension(20, 20));
        zeroLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        hundredLabel.setText("100");
        hundredLabel.setForeground(Color.darkGray);
        hundredLabel.setLocation(new Point(242, 50));
        hundredLabel.setVisible(true);
        hundredLabel.setFont(new Font("SansSerif", 0, 10));
        hundredLabel.setHorizontalAlignment(SwingConstants.CENTER);
        hundredLabel.setSize(new Dimension(26, 20));
        hundredLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        fiftyLabel.setText("50");
        fiftyLabel.setForeground(Color.darkGray);
        fiftyLabel.setLocation(new Point(150, 50));
        fiftyLabel.setVisible(true);
        fiftyLabel.setFont(new Font("SansSerif", 0, 10));
        fiftyLabel.setHorizontalAlignment(SwingConstants.CENTER);
        fiftyLabel.setSize(new Dimension(20, 20));
        fiftyLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        poorHintLabel.setText("oh, no...");
        poorHintLabel.setForeground(Color.darkGray);
        poorHintLabel.setLocation(new Point(57, 64));
        poorHintLabel.setVisible(true);
        poorHintLabel.setFont(new Font("SansSerif", 0, 10));
        poorHintLabel.setHorizontalAlignment(SwingConstants.LEFT);
        poorHintLabel.setSize(new Dimension(58, 16));
        poorHintLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        acceptableLabel.setText("acceptable");
        acceptableLabel.setForeground(Color.darkGray);
        acceptableLabel.setLocation(new Point(132, 64));
        acceptableLabel.setVisible(true);
        acceptableLabel.setFont(new Font("SansSerif", 0, 10));
        acceptableLabel.setHorizontalAlignment(SwingConstants.CENTER);
        acceptableLabel.setSize(new Dimension(61, 21));
        acceptableLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        excellentLabel.setText("excellent");
        excellentLabel.setForeground(Color.darkGray);
        excellentLabel.setLocation(new Point(221, 64));
        excellentLabel.setVisible(true);
        excellentLabel.setFont(new Font("SansSerif", 0, 10));
        excellentLabel.setHorizontalAlignment(SwingConstants.CENTER);
        excellentLabel.setSize(new Dimension(48, 21));
        excellentLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        cancelButton.setText("Cancel");
        cancelButton.setLocation(new Point(80, 110));
        cancelButton.setVisible(true);
        cancelButton.setRolloverEnabled(false);
        cancelButton.setSize(new Dimension(100, 26));
        cancelButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        okButton.setText("OK");
        okButton.setLocation(new Point(185, 110));
        okButton.setVisible(true);
        okButton.setRolloverEnabled(false);
        okButton.setSize(new Dimension(100, 26));
        okButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        // Overridden by setLocationRelativeTo further down, which runs later.
        this.setLocation(new Point(5, 40));
        this.setTitle("JPEG Output Options");
        // With a null layout no layout manager sizes anything, so each component needs the
        // explicit location and size given above or it stays zero-sized and invisible.
        this.getContentPane().setLayout(null);
        this.setSize(new Dimension(293, 180));

        this.getContentPane().add(qualityLabel);
        this.getContentPane().add(qualitySlider);
        this.getContentPane().add(zeroLabel);
        this.getContentPane().add(hundredLabel);
        this.getContentPane().add(fiftyLabel);
        this.getContentPane().add(poorHintLabel);
        this.getContentPane().add(acceptableLabel);
        this.getContentPane().add(excellentLabel);
        this.getContentPane().add(cancelButton);
        this.getContentPane().add(okButton);

        // Pressing Enter triggers OK, so it saves the value rather than discarding it.
        this.getRootPane().setDefaultButton(okButton);
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel(e);
            }
        });
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOk(e);
            }
        });
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onWindowClosing(e);
            }
        });
        // Centers the dialog on its parent, replacing the fixed location set earlier.
        this.setLocationRelativeTo(this.getParent());
        // Loads the stored quality, or 100 when none is stored; it runs after the slider is
        // configured, so this value wins over the 80 set earlier.
        qualitySlider.setValue(settings.getParameterInt(settingKeyPrefix + "." + "JPEG.Quality", 100));
    }

    /**
     * Records that the menu bar height has been added, so the size is adjusted at most once.
     */
    private boolean menuBarAdded = false;

    /**
     * Enlarges the dialog once by the height of its menu bar, if any.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        // addNotify runs again whenever the dialog becomes displayable, for example on being shown
        // after dispose; without this check each call would add the menu bar height again.
        if (menuBarAdded) return;
        JMenuBar mb = getJMenuBar();
        if (mb != null) {
            // For example, a 180-high dialog with a menu bar whose preferred height is 20 becomes
            // 200 high.
            int mbHeight = mb.getPreferredSize().height;
            Dimension d = getSize();
            d.height += mbHeight;
            setSize(d);
        }
        // Set even when there is no menu bar, so a bar added after the first call is not counted.
        menuBarAdded = true;
    }

    /**
     * Closing the window acts like Cancel: it hides and releases the dialog and writes nothing.
     */
    void onWindowClosing(WindowEvent e) {
        this.setVisible(false);
        this.dispose();
    }

    public void onCancel(ActionEvent e) {
        this.setVisible(false);
        this.dispose();
    }

    public void onOk(ActionEvent e) {
        // The only path that stores a value; the slider position is boxed as an Integer under the
        // prefixed key before the dialog closes.
        settings.setParameter(settingKeyPrefix + "." + "JPEG.Quality", new Integer(qualitySlider.getValue()));
        this.setVisible(false);
        this.dispose();
    }
}
