/*
 * Modal dialog that lets the user pick a JPEG output quality from 0 to 100 with a slider and
 * writes it into an RTFImporter's parameters. The constructor only stores the module and the name
 * prefix. initComponents must be called afterwards and before the dialog is shown, because it
 * builds the absolutely positioned controls and loads the current value from the module under the
 * key prefix + ".JPEG.Quality". OK writes the slider value back under that same key and closes.
 * Cancel and the window close box only hide and dispose, leaving the stored value as it was.
 */
package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.modules.impl.RTFImporter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

public class JPEGOptionsDialog extends javax.swing.JDialog {
	 	JLabel jLabel3 = new JLabel();
	    /**
	     * Uses JSlider's default range of 0 to 100, which matches the 0, 50 and 100 scale labels
	     * placed beneath it.
	     */
	    JSlider JPEGQualitySlider = new JSlider();
	    JLabel jLabel4 = new JLabel();
	    JLabel jLabel5 = new JLabel();
	    JLabel jLabel6 = new JLabel();
	    JLabel jLabel7 = new JLabel();
	    JLabel jLabel8 = new JLabel();
	    JLabel jLabel9 = new JLabel();
	    JButton CancelButton = new JButton();
	    JButton OKButton = new JButton();
	    /**
	     * Module name prepended to the parameter key both when reading and when writing, e.g. a
	     * prefix of "RTF" gives "RTF.JPEG.Quality".
	     */
	    String prefix = "";
	    /**
	     * Target for reading and writing the quality parameter; it must be non-null before
	     * initComponents or the OK handler runs, since both call it directly.
	     */
	    RTFImporter module = null;

	   
	   
	   
	    public JPEGOptionsDialog(RTFImporter moduleInstance, String ModuleName, java.awt.Frame frame) {
	    	// Passing true makes the dialog modal, so showing it blocks input to the owner frame
	    	// until it is closed.
	    	super(frame, true);
	    	prefix = ModuleName;
	    	module = moduleInstance;
	    }
	   
	   
	    /**
	     * Must run after construction and before setVisible(true); it registers the button and
	     * window listeners each time it is called.
	     */
	    public void initComponents() throws Exception {


	        jLabel3.setText("Quality:");
	        jLabel3.setLocation(new Point(5, 20));
	        jLabel3.setVisible(true);
	        jLabel3.setFont(new Font("Dialog", Font.PLAIN, 12));
	        jLabel3.setHorizontalAlignment(SwingConstants.LEFT);
	        jLabel3.setSize(new Dimension(50, 20));
	        jLabel3.setHorizontalTextPosition(SwingConstants.RIGHT);
	        JPEGQualitySlider.setLocation(new Point(55, 20));
	        JPEGQualitySlider.setVisible(true);
	        JPEGQualitySlider.setMinorTickSpacing(10);
	        // This initial 80 is always replaced at the end of this method by the value loaded
	        // from the module.
	        JPEGQualitySlider.setValue(80);
	        JPEGQualitySlider.setFont(new Font("SansSerif", Font.PLAIN, 8));
	        // With snapping on, a drag settles on the nearest tick, so with minor ticks every 10
	        // the user can choose 0, 10, 20 and so on up to 100.
	        JPEGQualitySlider.setSnapToTicks(true);
	        JPEGQualitySlider.setToolTipText("Sets output image quality");
	        JPEGQualitySlider.setPaintTicks(true);
	        JPEGQualitySlider.setSize(new Dimension(210, 30));
	        JPEGQualitySlider.setMajorTickSpacing(25);
	        jLabel4.setText("0");
	        jLabel4.setForeground(Color.darkGray);
	        jLabel4.setLocation(new Point(52, 50));
	        jLabel4.setVisible(true);
	        jLabel4.setFont(new Font("SansSerif", Font.PLAIN, 10));
	        jLabel4.setHorizontalAlignment(SwingConstants.CENTER);
	        jLabel4.setSize(new Dimension(20, 20));
	        jLabel4.setHorizontalTextPosition(SwingConstants.RIGHT);
	        jLabel5.setText("100");
	        jLabel5.setForeground(Color.darkGray);
	        jLabel5.setLocation(new Point(242, 50));
	        jLabel5.setVisible(true);
	        jLabel5.setFont(new Font("SansSerif", Font.PLAIN, 10));
	        jLabel5.setHorizontalAlignment(SwingConstants.CENTER);
	        jLabel5.setSize(new Dimension(26, 20));
	        jLabel5.setHorizontalTextPosition(SwingConstants.RIGHT);
	        jLabel6.setText("50");
	        jLabel6.setForeground(Color.darkGray);
	        jLabel6.setLocation(new Point(150, 50));
	        jLabel6.setVisible(true);
	        jLabel6.setFont(new Font("SansSerif", Font.PLAIN, 10));
	        jLabel6.setHorizontalAlignment(SwingConstants.CENTER);
	        jLabel6.setSize(new Dimension(20, 20));
	        jLabel6.setHorizontalTextPosition(SwingConstants.RIGHT);
	        jLabel7.setText("oh, no...");
	        jLabel7.setForeground(Color.darkGray);
	        jLabel7.setLocation(new Point(57, 64));
	        jLabel7.setVisible(true);
	        jLabel7.setFont(new Font("SansSerif", Font.PLAIN, 10));
	        jLabel7.setHorizontalAlignment(SwingConstants.LEFT);
	        jLabel7.setSize(new Dimension(58, 16));
	        jLabel7.setHorizontalTextPosition(SwingConstants.RIGHT);
	        jLabel8.setText("acceptable");
	        jLabel8.setForeground(Color.darkGray);
	        jLabel8.setLocation(new Point(132, 64));
	        jLabel8.setVisible(true);
	        jLabel8.setFont(new Font("SansSerif", Font.PLAIN, 10));
	        jLabel8.setHorizontalAlignment(SwingConstants.CENTER);
	        jLabel8.setSize(new Dimension(61, 21));
	        jLabel8.setHorizontalTextPosition(SwingConstants.RIGHT);
	        jLabel9.setText("excellent");
	        jLabel9.setForeground(Color.darkGray);
	        jLabel9.setLocation(new Point(221, 64));
	        jLabel9.setVisible(true);
	        jLabel9.setFont(new Font("SansSerif", Font.PLAIN, 10));
	        jLabel9.setHorizontalAlignment(SwingConstants.CENTER);
	        jLabel9.setSize(new Dimension(48, 21));
	        jLabel9.setHorizontalTextPosition(SwingConstants.RIGHT);
	        CancelButton.setText("Cancel");
	        CancelButton.setLocation(new Point(80, 110));
	        CancelButton.setVisible(true);
	        CancelButton.setRolloverEnabled(false);
	        CancelButton.setSize(new Dimension(100, 26));
	        CancelButton.setHorizontalTextPosition(SwingConstants.RIGHT);
	        OKButton.setText("OK");
	        OKButton.setLocation(new Point(185, 110));
	        OKButton.setVisible(true);
	        OKButton.setRolloverEnabled(false);
	        OKButton.setSize(new Dimension(100, 26));
	        OKButton.setHorizontalTextPosition(SwingConstants.RIGHT);
	        setLocation(new Point(5, 40));
	        setTitle("JPEG Output Options");
	        // With a null layout, every component is placed only by the explicit setLocation and
	        // setSize calls above, and none of them resize with the dialog.
	        getContentPane().setLayout(null);
	        setSize(new Dimension(293, 180));
	        getContentPane().add(jLabel3);
	        getContentPane().add(JPEGQualitySlider);
	        getContentPane().add(jLabel4);
	        getContentPane().add(jLabel5);
	        getContentPane().add(jLabel6);
	        getContentPane().add(jLabel7);
	        getContentPane().add(jLabel8);
	        getContentPane().add(jLabel9);
	        getContentPane().add(CancelButton);
	        getContentPane().add(OKButton);
	        // Pressing Enter triggers OK, so it stores the value exactly as clicking the button
	        // does.
	        getRootPane().setDefaultButton(OKButton);

	        CancelButton.addActionListener(new java.awt.event.ActionListener() {
	            public void actionPerformed(java.awt.event.ActionEvent evt) {
	                CancelButtonActionPerformed(evt);
	            }
	        });
	        OKButton.addActionListener(new java.awt.event.ActionListener() {
	            public void actionPerformed(java.awt.event.ActionEvent evt) {
	                OKButtonActionPerformed(evt);
	            }
	        });
	        // Closing through the window frame goes to thisWindowClosing, which writes no
	        // parameter, so it behaves like Cancel.
	        addWindowListener(new java.awt.event.WindowAdapter() {
	            public void windowClosing(java.awt.event.WindowEvent evt) {
	                thisWindowClosing(evt);
	            }
	        });
	        
	        
	        // Centring after setSize uses the final 293x180 size and overrides the earlier
	        // setLocation(5, 40).
	        this.setLocationRelativeTo(this.getParent());
	        // Loads the stored quality with 100 passed as the default; a value outside 0..100 is
	        // clamped by the slider's model to the nearest end of the range.
	        JPEGQualitySlider.setValue(module.getParameterInt(prefix + "." + "JPEG.Quality", 100));

	    }

	  
	    /**
	     * Set on the first addNotify, so the menu bar height is added to the dialog height only
	     * once, even if the native peer is created again later.
	     */
	    private boolean mShown=false;
		public void addNotify(){
	        super.addNotify();
	        if (mShown){
	            return;
	        }
	        //resize to accommodate the menu bar.
	        javax.swing.JMenuBar m = this.getJMenuBar();
	        // Without a menu bar the size is left unchanged; with one of preferred height 20, a
	        // 293x180 dialog becomes 293x200.
	        if (m!=null){
	            int menuBarHeight = m.getPreferredSize().height;
	            java.awt.Dimension d = this.getSize();
	            d.height += menuBarHeight;
	            this.setSize(d);
	        }
	        mShown=true;
	    }
	    /**
	     * Closes and disposes this dialog.
	     */
	    void thisWindowClosing(java.awt.event.WindowEvent evt) {
	        setVisible(false);
	        // dispose releases the native window resources after hiding; this handler writes
	        // nothing to the module.
	        dispose();
	    }
	    /**
	     * CancelButton press event handler. Closes this window.
	     * @param evt ActionEvent
	     */
	    public void CancelButtonActionPerformed(ActionEvent evt) {
	        this.setVisible(false);
	        dispose();
	    }
	    /**
	     * Stores the chosen JPEG quality in the module's parameters and closes this window.
	     * @param evt ActionEvent
	     */
	    public void OKButtonActionPerformed(ActionEvent evt) {
	    	
	    	// Writes a boxed Integer under the same key that initComponents reads, so reopening
	    	// the dialog shows the value chosen here.
	    	module.setParameter(prefix + "." + "JPEG.Quality", new Integer(JPEGQualitySlider.getValue()));
	    	this.setVisible(false);
	        dispose();
	    }
}
