/*
 * Creates a new 512-bit RSA key pair and prints it in a form that can be pasted into source code.
 * The public key is printed in X.509 encoding as a byte-array literal named like the key constant
 * in License, and the private key in PKCS#8 encoding. It then seals a test string with the private
 * key and opens it with a public key rebuilt from the printed bytes, which shows that the pair
 * works with License.decrypt.
 */
package de.lanrovia.security;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;

public class UpcastKeyPairGenerator 
{
   public static void main(String[] args) 
   	throws Exception
   {
      KeyPairGenerator	keyPairGenerator;
      PrivateKey		privateKey;
	  PublicKey			publicKey;

      keyPairGenerator = KeyPairGenerator.getInstance ("RSA");
      // The key size chosen here sets the length of the printed encodings.
      keyPairGenerator.initialize (512);
      KeyPair keyPair = keyPairGenerator.generateKeyPair ();
      privateKey = keyPair.getPrivate ();
      publicKey = keyPair.getPublic ();

      System.out.println ("Private Key: " + privateKey.toString ());
      System.out.println ("Public Key: " + publicKey.toString ());


	  KeyFactory keyFactory = KeyFactory.getInstance ("RSA");

	  // getKeySpec yields the same X.509 form that License.decrypt rebuilds with
	  // X509EncodedKeySpec.
	  X509EncodedKeySpec	publicKeySpec = (X509EncodedKeySpec)keyFactory.getKeySpec (publicKey, X509EncodedKeySpec.class);
	  System.out.println (publicKeySpec.getFormat ());
	  byte []	publicEncoded = publicKeySpec.getEncoded ();
	  System.out.println ("Public Key (size=" + publicEncoded.length + "):");
	  System.out.print ("  public static final byte[] kLicensePublicKeyEncoded = new byte[] { ");
	  for (int i = 0; i < publicEncoded.length; i++)
	  {
		  // Starts a new indented line every ten bytes, before bytes 0, 10, 20 and so on.
		  if (i % 10 == 0)
			  System.out.print ("\n    ");
		  System.out.print (Integer.toString (publicEncoded [i]));
		  if (i < publicEncoded.length - 1)
			  System.out.print (", ");
	  }
	  System.out.println (" }; ");

	  // The PKCS#8 form is the one License.encrypt expects as privateKeyEncoded.
	  PKCS8EncodedKeySpec privateKeySpec = (PKCS8EncodedKeySpec)keyFactory.getKeySpec (privateKey, PKCS8EncodedKeySpec.class);
	  System.out.println (privateKeySpec.getFormat ());
	  byte [] privateEncoded = privateKeySpec.getEncoded ();
	  System.out.println ("Private Key (size=" + privateEncoded.length + "):");
	  System.out.print  ("  private static final byte[] kLicensePrivateKeyEncoded = new byte[] { ");
	  for (int i = 0; i < privateEncoded.length; i++)
	  {
		  if (i % 10 == 0)
			  System.out.print ("\n    ");
		  System.out.print (Integer.toString (privateEncoded [i]));
		  if (i < privateEncoded.length - 1)
			  System.out.print (", ");
	  }
	  System.out.println (" }; ");

// proof of concept

	 String secret = "My secret message.";
 
      // Encrypt the string using the private key
      Cipher cipher = 
         Cipher.getInstance ("RSA");
      // As in License.encrypt, the private key seals the data.
      cipher.init (Cipher.ENCRYPT_MODE, privateKey);
      SealedObject myEncryptedMessage 
        = new SealedObject (secret, cipher);

   System.out.println (myEncryptedMessage);

// decrypt

      PublicKey decodedPublicKey = keyFactory.generatePublic (new X509EncodedKeySpec (publicEncoded));

      // Decrypt the secret message using the public key
      Cipher decCipher = Cipher.getInstance ("RSA");
      // The public key is rebuilt from the printed bytes, not taken from the pair, so this round
      // trip checks the encoding itself.
      decCipher.init (Cipher.DECRYPT_MODE, decodedPublicKey);
      System.out.println (myEncryptedMessage.getObject (decCipher).toString ());
   }
}
