/*
 * Holds a signed license as a tree of preferences and answers questions about it: who holds it,
 * which product features it grants, for which versions and until when. Each lookup joins section,
 * key and optional subkey with the preference separator through path and reads that entry with a
 * default value. For signature checking, calculateLicenseHash digests every entry except the
 * signature, and decrypt recovers the signed digest from the signature entry using the built-in
 * public key, so a subclass can compare the two. encrypt is the matching sealing step with a
 * private key, and subclasses supply the source URL.
 */
package de.lanrovia.security;

import de.lanrovia.util.Base64;
import de.lanrovia.util.Preferences;
import de.lanrovia.util.Utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;

public abstract class License
	extends Preferences
{
	/**
	 * Path segment names: license.* entries describe the license itself, licensee.* the holder,
	 * and the remaining names are read below a product or product/feature prefix.
	 */
	public final static String		kLicenseKey = "license";
	public final static String		kCreationdateKey = "creationdate";
	public final static String			kSignatureKey = "signature";
  public final static String        kRegistrarKey = "registrar";
  public final static String      kDescriptionKey = "description";
  public final static String        kReferencesKey = "references";
  public final static String          kUUIDKey = "uuid";

  public final static String      kLicenseeKey = "licensee";
  public final static String        kAdminKey = "admin";
	public final static String          kNameKey = "name";
	public final static String          kEmailKey = "email";
  public final static String        kTechKey = "tech";
  public final static String        kDetailsKey = "details";
  public final static String        kRegistertoKey = "registerto";

  public final static String      kFromversionKey = "fromversion";
  public final static String      kToversionKey = "toversion";
  public final static String      kScopeKey = "scope";
  public final static String      kTypeKey = "type";
  public final static String      kTimeoutKey = "timeout";
  public final static String      kFlagsKey = "flags";
  public final static String      kExpiresKey = "expires";
  public final static String      kValueKey = "value";
  public final static String      kVariantKey = "variant";

  /**
   * X.509-encoded RSA public key that decrypt uses to open the sealed signature; it has to pair
   * with the private key the signature was sealed with, or every check in decrypt returns null.
   */
  public final static byte[]	kLicensePublicKeyEncoded = new byte[] {
    48, 92, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5,
    0, 3, 75, 0, 48, 72, 2, 65, 0, -87, -5, 100, 25, 88, 94, 65,
    83, 65, 123, -46, -4, 87, 121, 105, 85, -82, -29, -72, -43, 35, -59, 16,
    111, -42, 106, 99, -51, 62, 50, -3, 70, -127, -108, -89, -21, 30, -44, -26,
    105, -67, 112, -102, 29, 62, -122, -42, 111, -102, -42, -71, -104, 123, 36, 108,
    -68, 83, -92, 92, -60, 59, -57, 101, 73, 2, 3, 1, 0, 1
  };

	protected boolean		isStructurallyValid = false;


	/**
	 * Builds the digest that the signature must match, from all preference values except the
	 * signature entry itself.
	 */
	protected byte [] calculateLicenseHash ()
	{
		StringBuilder licenseDataString = new StringBuilder ();

		// Only values are appended, with no keys or separators, so the digest depends on the order
		// in which findPreferences returns the keys.
		for (Object key : findPreferences (""))
		{
			String	keyString = key.toString ();
			// The signature cannot cover itself, so its own entry is left out of the digest.
			if (keyString.equals(path(License.kLicenseKey, License.kSignatureKey)))
				continue;
			licenseDataString.append (getPreferenceAsString (keyString, ""));
		}

		MessageDigest	hash;

		try
		{
			hash = MessageDigest.getInstance ("MD5");
			hash.update (licenseDataString.toString ().getBytes ("UTF-8"));
			return hash.digest ();
		}
		catch (Exception e)
		{
			// Any failure yields null, which a caller comparing digests must treat as a mismatch.
			return null;
		}
	}


	/**
	 * Reverses encrypt: deserializes a SealedObject from the buffer and opens it with an RSA
	 * cipher keyed by kLicensePublicKeyEncoded.
	 */
	protected byte [] decrypt (byte [] sealedDataBuffer)
	{
		try
		{
			KeyFactory	keyFactory;
			PublicKey	publicKey;
			Cipher		cipher;

			keyFactory = KeyFactory.getInstance ("RSA");
			publicKey = keyFactory.generatePublic (new X509EncodedKeySpec (kLicensePublicKeyEncoded));
			cipher = Cipher.getInstance ("RSA");
			cipher.init (Cipher.DECRYPT_MODE, publicKey);
			// Fails if the buffer does not hold a serialized SealedObject whose content is a byte
			// array; the catch turns that into null.
			return (byte [])((SealedObject)(new ObjectInputStream (new ByteArrayInputStream (sealedDataBuffer)).readObject ())).getObject (cipher);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Seals sourceBuffer with the given PKCS#8 private key and serializes the SealedObject;
	 * decrypt accepts the result when the matching public key is built in.
	 */
	protected byte [] encrypt (byte [] sourceBuffer, byte [] privateKeyEncoded)
	{
		try
		{
			KeyFactory			keyFactory;
			PrivateKey			privateKey;
			Cipher				cipher;
			SealedObject		sealedObject;
			ByteArrayOutputStream	buffer;
			ObjectOutputStream		objectStream;

			keyFactory = KeyFactory.getInstance ("RSA");
			privateKey = keyFactory.generatePrivate (new PKCS8EncodedKeySpec(privateKeyEncoded));
			cipher = Cipher.getInstance ("RSA");
			cipher.init (Cipher.ENCRYPT_MODE, privateKey);
			sealedObject = new SealedObject (sourceBuffer, cipher);

			buffer = new ByteArrayOutputStream ();
			objectStream = new ObjectOutputStream (buffer);
			objectStream.writeObject (sealedObject);
			objectStream.close ();
			return buffer.toByteArray ();
		}
		catch (Exception e)
		{
e.printStackTrace ();
			return null;
		}
	}

  /**
   * Every new instance gets a freshly generated UUID under the license/uuid path before any data
   * is read into it.
   */
  public License ()
  {
    super ("upcast-license", 2);
    setPreference (path(License.kLicenseKey, License.kUUIDKey), Utility.generateUUID ());
  }


  public Calendar getCreationDate ()
	{
		try
		{
			return Utility.parseISODateString (getPreferenceAsString (path(License.kLicenseKey, License.kCreationdateKey), null));	  
		}
		catch (Exception e)
		{
			return null;
		}
	}


  public String getDescription ()
  {
    return getPreferenceAsString (path(License.kLicenseKey, License.kDescriptionKey), "");
  }
  
  
  public String getLicenseeAdminContactEmail ()
  {
    return getPreferenceAsString (path(License.kLicenseeKey, License.kAdminKey, License.kEmailKey), "");
  }
  

  public String getLicenseeAdminContactName ()
  {
    return getPreferenceAsString (path(License.kLicenseeKey, License.kAdminKey, License.kNameKey), "");
  }
  

  public String getLicenseeDetails ()
  {
    return getPreferenceAsString (path(License.kLicenseeKey, License.kDetailsKey), "");
  }
  

  public String getLicenseeRegisterTo ()
  {
    return getPreferenceAsString (path(License.kLicenseeKey, License.kRegistertoKey), "");
  }
  

  public String getLicenseeTechContactEmail ()
  {
    return getPreferenceAsString (path(License.kLicenseeKey, License.kTechKey, License.kEmailKey), "");
  }
  

  public String getLicenseeTechContactName ()
  {
    return getPreferenceAsString (path(License.kLicenseeKey, License.kTechKey, License.kNameKey), "");
  }


	public String getProductFeaturePropertyAsString (String product, String feature, String property, String defaultValue)
	{
		return getPreferenceAsString (path(product, feature, property), defaultValue);
	}


	/**
	 * Returns -1 when the feature has no expiration date, 0 once it has expired or if anything
	 * throws, and otherwise the days left counting today.
	 */
	public int getProductFeatureDaysToExpiration (String product, String feature)
	{
		try
		{
			Calendar expirationDate = getProductFeatureExpirationDate (product, feature);

			if (expirationDate == null)
				return -1;																											// perpetual validity
	
			Calendar nowDate = Calendar.getInstance ();

			// Both dates are turned into day counts since 2000 by workingDay, so the time of day
			// plays no part.
			int daysToExpiration = workingDay(expirationDate) - workingDay(nowDate);

			if (daysToExpiration < 0)
				return 0;

			// Adding one makes the expiry day itself count: expiring today gives a difference of 0
			// and returns 1, while yesterday gives -1 and returns 0.
			return daysToExpiration + 1;
		}
		catch (Exception e)
		{
		  return 0;
		}
	}
  
  
  /**
   * Counts days from the start of 2000: 365 per whole year, plus the day of the year, plus one for
   * each leap year before the date's year.
   */
  private int workingDay (Calendar date)
  {
    int workingDay = date.get (Calendar.YEAR);
    // Example: 2001-01-01 gives 365 + 1 + 1 = 367 and 2000-12-31 gives 0 + 366 = 366, so their
    // difference is one day.
    workingDay = (workingDay - 2000) * 365 + date.get (Calendar.DAY_OF_YEAR);

                       // compensate for leap years 2000 through 2028
    if (date.get (Calendar.YEAR) > 2000) ++workingDay;
    if (date.get (Calendar.YEAR) > 2004) ++workingDay;
    if (date.get (Calendar.YEAR) > 2008) ++workingDay;
    if (date.get (Calendar.YEAR) > 2012) ++workingDay;
    if (date.get (Calendar.YEAR) > 2016) ++workingDay;
    if (date.get (Calendar.YEAR) > 2020) ++workingDay;
    if (date.get (Calendar.YEAR) > 2024) ++workingDay;
    if (date.get (Calendar.YEAR) > 2028) ++workingDay;
    return workingDay;
  }
  
  public String getProductFeatureDescription (String product, String feature)
	{
		try
		{
		  return getPreferenceAsString (path(product, feature, License.kDescriptionKey), "");		
		}
		catch (Exception e)
		{
			return null;
		}
	}


	/**
	 * An empty or missing expires entry returns null, which the callers read as perpetual
	 * validity.
	 */
	public Calendar getProductFeatureExpirationDate (String product, String feature)
	{
		try
		{
		  String expirationDateString = getPreferenceAsString (path(product, feature, License.kExpiresKey), "");
		  if (expirationDateString.equals(""))
		  	return null;
			return Utility.parseISODateString (expirationDateString);
		}
		catch (Exception e)
		{
			return null;
		}
	}


  public int getProductVersionFrom (String product)
  {
		// The from-version string is turned into a comparable int by Utility.makeVersionInt, with
		// "0.0.0" used when the entry is missing.
		return Utility.makeVersionInt (getPreferenceAsString (path(product, License.kFromversionKey), "0.0.0"));
  }
  
  
  public int getProductVersionTo (String product)
  {
		return Utility.makeVersionInt (getPreferenceAsString (path(product, License.kToversionKey), "0.0.0"));
  }
  
  
  public int getProductPipelineTimout (String product)
  {
		// The timeout is read as an int under product/timeout, and 0 is returned when it is
		// absent.
		return getPreferenceAsInt (path(product, License.kTimeoutKey), 0);
  }
  
  
  public String getProductFlags (String product)
  {
    return getPreferenceAsString (path(product, License.kFlagsKey), "");
  }
  
  
  public ArrayList getReferences ()
  {
    return getPreferenceAsArray (path(License.kLicenseKey, License.kReferencesKey), new ArrayList ());
  }
  
  
  public String getRegistrar ()
  {
    return getPreferenceAsString (path(License.kLicenseKey, License.kRegistrarKey), "");
  }
  
  
  /**
   * The signature entry holds Base64 text, and decoding it gives the sealed buffer that decrypt
   * expects.
   */
  public byte [] getSignature ()
  {
      try
			{
				return  Base64.base64ToByteArray (getPreferenceAsString (path(License.kLicenseKey, License.kSignatureKey), ""));
			}
			catch (Exception e)
			{
				e.printStackTrace ();
				return null;
			}
  }

	public abstract String getSourceURL ();


  /**
   * A feature counts as active when it exists and getProductFeatureDaysToExpiration is not 0, so
   * both perpetual (-1) and positive day counts pass.
   */
  public boolean hasActiveProductFeature (String product, String feature)
  {
    return hasProductFeature (product, feature) && getProductFeatureDaysToExpiration (product, feature) != 0;
  }
  

	public boolean hasProductFeature (String product, String feature)
  {
    // True when findPreferences reports at least one entry for the product/feature path.
    return findPreferences (path(product, feature)).size() > 0;
	}
  
  
	protected String path (String section)
  {
    return section;
  }


	/**
	 * Example: path("licensee", "admin") gives "licensee", the separator, then "admin"; the
	 * three-argument form adds a second separator and the subkey.
	 */
	protected String path (String section, String key)
  {
    return section + kPrefpathSeparatorString + key;
  }


	protected String path (String section, String key, String subkey)
  {
    return section + kPrefpathSeparatorString + key + kPrefpathSeparatorString + subkey;
  }


  public String getUUID ()
  {
    return getPreferenceAsString (path(License.kLicenseKey, License.kUUIDKey), "");
  }
  
  
  public boolean containsProduct (String product)
  {
    // The separator is appended to the product name before the lookup, unlike the path-based
    // queries.
    return findPreferences (product + Preferences.kPrefpathSeparatorString).size() > 0;
  }
  
  
  public boolean satisfiesVersionRange (String product, int version)
  {
    // The lower bound is inclusive and the upper bound exclusive, and a to-version of 0 means no
    // upper bound: with from 3 and to 5, versions 3 and 4 pass but 5 fails.
    return getProductVersionFrom (product) <= version && (getProductVersionTo (product) == 0 || version < getProductVersionTo (product));
  }

}
