/*
 * Signs an upCast license with a foreign key and writes it as a deflated, hex-encoded file. The
 * test checks that parsing rejects it while leaving its fields readable, then opens it in the
 * license viewer on the Swing thread and checks that no field value is shown. A second test fills
 * a license panel and reads its feature table, where an expired feature is marked. The components
 * helper walks a container's tree for both.
 */
package de.lanrovia.security;

import static org.junit.jupiter.api.Assertions.*;

import de.lanrovia.upcast.gui.LicensePanel;
import de.lanrovia.upcast.gui.LicenseViewer;
import de.lanrovia.util.Base64;
import de.lanrovia.util.HexEncoder;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.OutputProxy;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpcastLicenseTest
{
	@TempDir
	Path dir;

	@Test
	void aLicenseFileSignedWithAnotherKeyIsReadButFailsInTheViewer () throws Exception
	{
		UpcastLicense data = new UpcastLicense ();
		data.setPreference (data.path (License.kLicenseeKey, License.kRegistertoKey), "Test Licensee");
		data.setPreference (data.path ("upcast", "uplAPI", License.kVariantKey), "Full");
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance ("RSA");
		keyPairGenerator.initialize (512);
		byte [] privateKey = keyPairGenerator.generateKeyPair ().getPrivate ().getEncoded ();
		// The signature is made with a fresh 512-bit RSA key, not the one the license is checked
		// against, so it cannot verify.
		data.setPreference (data.path (License.kLicenseKey, License.kSignatureKey), Base64.byteArrayToBase64 (data.encrypt (data.calculateLicenseHash (), privateKey)));

		// the file as the reader expects it: preferences, deflated, hex text
		ByteArrayOutputStream prefs = new ByteArrayOutputStream ();
		data.write (new OutputProxy (prefs));
		ByteArrayOutputStream deflated = new ByteArrayOutputStream ();
		try (DeflaterOutputStream out = new DeflaterOutputStream (deflated))
		{
			out.write (prefs.toByteArray ());
		}
		Path file = dir.resolve ("test.uclicense");
		Files.write (file, HexEncoder.encode (deflated.toByteArray ()).getBytes (StandardCharsets.US_ASCII));

		UpcastLicense read = new UpcastLicense ();
		// parseLicenseData throws, yet the preferences it read stay available and isValid stays
		// false.
		assertThrows (UpcastException.class, () -> read.parseLicenseData (Files.readString (file)));
		assertEquals ("Test Licensee", read.getLicenseeRegisterTo ());
		assertEquals (UpcastLicense.FeatureVariant.Full, read.getFeatureVariant ("uplAPI"));
		assertFalse (read.isValid);

		// the viewer, started as from the command line, refuses the license and shows no field of it
		LicenseViewer.main (new String [] { file.toString () });
		// The one-element array and the list let the lambda on the event thread hand its results
		// back to the test thread.
		List<String> texts = new ArrayList<> ();
		String [] title = new String [1];
		// invokeAndWait runs the scan on the event thread and blocks until it is done. Each
		// visible viewer frame gives its title and text fields and is then disposed.
		SwingUtilities.invokeAndWait (() -> {
			for (Frame frame : Frame.getFrames ())
				if (frame instanceof LicenseViewer && frame.isVisible ())
				{
					title [0] = frame.getTitle ();
					for (Component c : components (((LicenseViewer) frame).getContentPane (), new ArrayList<> ()))
						if (c instanceof JTextComponent)
							texts.add (((JTextComponent) c).getText ());
					frame.dispose ();
				}
		});
		assertTrue (title [0].endsWith ("test.uclicense"), title [0]);
		// An invalid license shows (n/a) in place of its values, and the licensee name must not
		// appear.
		assertTrue (texts.contains ("(n/a)"), texts.toString ());
		assertFalse (texts.contains ("Test Licensee"), texts.toString ());
	}

	@Test
	void theLicensePanelMarksAnExpiredFeature () throws Exception
	{
		UpcastLicense license = new UpcastLicense ();
		license.setPreference (license.path (License.kLicenseKey, License.kCreationdateKey), "2000-01-01");
		license.setPreference (license.path ("upcast", "uplAPI", License.kExpiresKey), "2001-01-01");
		license.setPreference (license.path ("upcast", "uplAPI", License.kVariantKey), "Full");
		// uplAPI is Full but expired since 2001; rtfimportAPI is Evaluation with no expiry date.
		license.setPreference (license.path ("upcast", "rtfimportAPI", License.kVariantKey), "Evaluation");

		List<String> rows = new ArrayList<> ();
		SwingUtilities.invokeAndWait (() -> {
			LicensePanel panel = new LicensePanel ();
			panel.updateComponents (license);
			JTable table = (JTable) components (panel, new ArrayList<> ()).stream ().filter (c -> c instanceof JTable).findFirst ().get ();
			for (int r = 0; r < table.getRowCount (); r++)
				rows.add (table.getValueAt (r, 0) + " " + table.getValueAt (r, 1) + " " + table.getValueAt (r, 2) + " " + table.getValueAt (r, 3));
		});
		// The columns are feature, active, variant and expiry. rtfimportAPI comes first although
		// uplAPI was set first.
		assertEquals (List.of ("rtfimportAPI yes Evaluation - (perpetual)", "uplAPI no Full **expired on 2001-01-01**"), rows);
	}

	/**
	 * Collects every descendant component depth first, each before its own children, into the
	 * given list and returns that list.
	 */
	private static List<Component> components (Container container, List<Component> all)
	{
		for (Component c : container.getComponents ())
		{
			all.add (c);
			if (c instanceof Container)
				components ((Container) c, all);
		}
		return all;
	}
}
