/*
 * Tests the generic license base in three ways. A signature made with a key pair generated here
 * survives a write and read of the preferences but fails with the key embedded in the class. An
 * expired feature stays listed but inactive. The key pair tool prints keys whose pair opens its
 * own sealed message.
 */
package de.lanrovia.security;

import static org.junit.jupiter.api.Assertions.*;

import de.lanrovia.util.Base64;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;

import org.junit.jupiter.api.Test;

class LicenseTest
{
	/**
	 * An anonymous subclass with a null source URL is enough to set, write and read preferences.
	 */
	private static LicenseBase newLicense ()
	{
		return new LicenseBase ()
		{
			public String getSourceURL ()
			{
				return null;
			}
		};
	}

	@Test
	void aSignatureMadeWithAnotherKeyFailsVerification () throws Exception
	{
		LicenseBase data = newLicense ();
		data.setPreference (data.path (License.kLicenseeKey, License.kRegistertoKey), "Test Licensee");
		data.setPreference (data.path ("upcast", "uplAPI", License.kVariantKey), "Full");
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance ("RSA");
		keyPairGenerator.initialize (512);
		KeyPair keys = keyPairGenerator.generateKeyPair ();
		// encrypt takes the hash and the encoded private key, and its result is Base64-encoded
		// into the signature preference.
		data.setPreference (data.path (License.kLicenseKey, License.kSignatureKey),
			Base64.byteArrayToBase64 (data.encrypt (data.calculateLicenseHash (), keys.getPrivate ().getEncoded ())));

		// the preferences block of a license file, read back
		ByteArrayOutputStream block = new ByteArrayOutputStream ();
		assertTrue (data.write (new OutputProxy (block)));
		LicenseBase read = newLicense ();
		assertTrue (read.read (new InputProxy (new ByteArrayInputStream (block.toByteArray ()))));
		assertEquals ("Test Licensee", read.getLicenseeRegisterTo ());
		assertArrayEquals (data.calculateLicenseHash (), read.calculateLicenseHash ());

		// the signature opens with the key that made it, but not with the embedded one
		Cipher cipher = Cipher.getInstance ("RSA");
		cipher.init (Cipher.DECRYPT_MODE, keys.getPublic ());
		// The raw signature bytes are a serialized SealedObject whose content is the license hash.
		SealedObject sealed = (SealedObject) new ObjectInputStream (new ByteArrayInputStream (read.getSignature ())).readObject ();
		assertArrayEquals (read.calculateLicenseHash (), (byte []) sealed.getObject (cipher));
		// decrypt, which uses the embedded key, returns null rather than throwing.
		assertNull (read.decrypt (read.getSignature ()));
	}

	@Test
	void anExpiredFeatureIsNoLongerActive ()
	{
		LicenseBase license = newLicense ();
		// uplAPI expired in 2001; rtfimportAPI has no expiry, for which the days count is -1; and
		// the license reaches only version 8.0.0.
		license.setPreference (license.path ("upcast", "uplAPI", License.kExpiresKey), "2001-01-01");
		license.setPreference (license.path ("upcast", "rtfimportAPI", License.kVariantKey), "Full");
		license.setPreference (license.path ("upcast", License.kToversionKey), "8.0.0");

		assertTrue (license.hasProductFeature ("upcast", "uplAPI"));
		assertEquals (0, license.getProductFeatureDaysToExpiration ("upcast", "uplAPI"));
		assertFalse (license.hasActiveProductFeature ("upcast", "uplAPI"));
		assertEquals (-1, license.getProductFeatureDaysToExpiration ("upcast", "rtfimportAPI"));
		assertTrue (license.hasActiveProductFeature ("upcast", "rtfimportAPI"));
		assertFalse (license.hasProductFeature ("upcast", "rtfexportAPI"));
		assertFalse (license.satisfiesVersionRange ("upcast", 2064));			// build 2064 is version 8.1.0
	}

	@Test
	void theKeyPairToolPrintsAPairThatOpensItsOwnSeal () throws Exception
	{
		ByteArrayOutputStream printed = new ByteArrayOutputStream ();
		// Standard output is captured while the tool runs and restored in finally.
		PrintStream out = System.out;
		System.setOut (new PrintStream (printed, true));
		try
		{
			UpcastKeyPairGenerator.main (new String [0]);
		}
		finally
		{
			System.setOut (out);
		}
		String text = printed.toString ();
		// The tool prints both keys as Java byte-array declarations, names their encodings and
		// ends with the opened message.
		assertTrue (text.contains ("public static final byte[] kLicensePublicKeyEncoded = new byte[] {"), text);
		assertTrue (text.contains ("private static final byte[] kLicensePrivateKeyEncoded = new byte[] {"), text);
		assertTrue (text.contains ("X.509") && text.contains ("PKCS#8"), text);
		assertTrue (text.trim ().endsWith ("My secret message."), text);
	}
}
