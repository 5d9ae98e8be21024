package de.lanrovia.upcast.gui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.MessageDigest;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

/**
 * This dialog prompts for a password and tests the entered password:
 * an MD5 hash digest is calculated for the entered password and compared
 * to the MD5 hash value given to the constructor.
 */
public class PasswordDialog extends JDialog {

	private byte[] md5hash;

	boolean success = false;

	/** Constructs a PasswordDialog with a password field and an OK button.
	 *  The entered password is checked against the given MD5 digest.
	 */
	public PasswordDialog(Frame parent, boolean modal, byte[] md5hash) {
		super(parent, modal);
		this.initComponents();
		this.md5hash = md5hash;
		setLocationRelativeTo(getParent());
		getRootPane().setDefaultButton(OKButton);
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
		PasswordLabel = new javax.swing.JLabel();
		Password = new javax.swing.JPasswordField();
		OKButton = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("Enter Password");
		setModal(true);
		setResizable(false);
		getContentPane().setLayout(new GridBagLayout());

		PasswordLabel.setText("Password:");
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 0;
		gridBagConstraints1.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints1.weighty = 1.0;
		gridBagConstraints1.insets = new java.awt.Insets(20, 20, 20, 20);
		getContentPane().add(PasswordLabel, gridBagConstraints1);

		Password.setPreferredSize(new Dimension(160, 22));
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.gridy = 0;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints2.weightx = 1.0;
		gridBagConstraints2.weighty = 1.0;
		gridBagConstraints2.insets = new java.awt.Insets(20, 0, 20, 20);
		getContentPane().add(Password, gridBagConstraints2);

		OKButton.setText("OK");
		OKButton.setSelected(true);
		OKButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				OKButtonActionPerformed(evt);
			}
		});

		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 2;
		gridBagConstraints3.gridy = 0;
		gridBagConstraints3.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints3.insets = new java.awt.Insets(16, 0, 20, 20);
		getContentPane().add(OKButton, gridBagConstraints3);

		pack();
	}//GEN-END:initComponents

	// -----------------------
	// --- EVENT HANDLING ----
	// -----------------------

	private void OKButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_OKButtonActionPerformed
// check if password is correct
		hide();
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(this.Password.getText().getBytes());
			byte[] digest = md5.digest();
			success = true;
			for (int i = 0; i < digest.length; ++i) {
				if (digest[i] != md5hash[i]) {
					success = false;
					break;
				}
			}
		} catch (Exception ex) {
			System.err.println("MD5 hashing not implemented - cannot verify entered password, assuming it is wrong");
			success = false;
		}
	}//GEN-LAST:event_OKButtonActionPerformed


	// ------------------------
	// -- ACCCESSING METHODS --
	// ------------------------


	/** returns true if the correct password was entered.  */
	public final boolean passwordOK() {
		if (!success)
			Toolkit.getDefaultToolkit().beep();
		return success;
	}

	// ------------------------
	// ----- MEMBER VARS   ----
	// ------------------------

	//GEN-BEGIN:variables
	// Variables declaration - do not modify
	private javax.swing.JButton OKButton;
	private javax.swing.JPasswordField Password;
	private javax.swing.JLabel PasswordLabel;
	// End of variables declaration//GEN-END:variables
}
