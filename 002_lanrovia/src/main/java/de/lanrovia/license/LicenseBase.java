/*
 * Holds license data as a preference tree and checks it against a signature. computeChecksum
 * hashes every stored value except the signature entry with MD5. decrypt unwraps a signature
 * stored as a serialized SealedObject, using RSA with the embedded public key, so a subclass can
 * compare the two digests. Keys are built from a module, a submodule and an optional key, joined
 * by the preference path separator, and most getters read a string with a default. Expiry entries
 * are ISO date strings, turned into Calendars and compared through a day count built from the year
 * and the day of the year.
 */
package de.lanrovia.license;

import de.lanrovia.util.HexEncoder;
import de.lanrovia.util.Preferences;
import de.lanrovia.util.Utility;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;

public abstract class LicenseBase extends Preferences
{
    // X.509-encoded RSA public key used to verify license signatures
    public static final byte[] publicKey = new byte[] { 0 };
    /**
     * Starts false; this class never changes it, and a subclass sets it after its signature check
     * passes.
     */
    protected boolean verified = false;

    protected byte[] computeChecksum()
    {
        StringBuilder sb;
        Iterator it;
        String key;

        sb = new StringBuilder();

        // Concatenates the values of all keys under the empty prefix, without separators and in
        // the order findPreferences returns them, so that order affects the digest.
        for(it = findPreferences("").iterator(); it.hasNext(); )
        {
            key = it.next().toString();

            // The signature entry is left out, because it is what the digest is compared against.
            if(key.equals(keyPath("license", "signature")))
            {
                continue;
            }

            sb.append(getPreferenceAsString(key, ""));
        }

        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(sb.toString().getBytes("UTF-8"));
            return(digest.digest());
        }
        catch(Exception e)
        {
            // Yields null when the digest or the UTF-8 encoding is unavailable.
            return(null);
        }
    }

    protected byte[] decrypt(byte[] signature)
    {
        try
        {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(publicKey));
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The signature bytes are read as a serialized SealedObject and opened with the RSA
            // cipher in decrypt mode; the sealed content is the returned byte array.
            byte[] b = (byte[])((SealedObject)new ObjectInputStream(new ByteArrayInputStream(signature)).readObject()).getObject(cipher);
            return(b);
        }
        catch(Exception e)
        {
            // Any failure, such as an unusable key or bytes that are not a serialized
            // SealedObject, yields null.
            return(null);
        }
    }

    public LicenseBase()
    {
        super("upcast-license", 2);
        // Each new instance starts with a freshly generated UUID under license/uuid.
        setPreference(keyPath("license", "uuid"), Utility.generateUUID());
    }

    public Calendar getCreationDate()
    {
        try
        {
            return(Utility.parseISODateString(getPreferenceAsString(keyPath("license", "creationdate"), null)));
        }
        catch(Exception e)
        {
            return(null);
        }
    }

    public String getDescription()
    {
        return(getPreferenceAsString(keyPath("license", "description"), ""));
    }

    public String getAdminEmail()
    {
        return(getPreferenceAsString(subKeyPath("licensee", "admin", "email"), ""));
    }

    public String getAdminName()
    {
        return(getPreferenceAsString(subKeyPath("licensee", "admin", "name"), ""));
    }

    public String getLicenseeDetails()
    {
        return(getPreferenceAsString(keyPath("licensee", "details"), ""));
    }

    public String getRegisteredTo()
    {
        return(getPreferenceAsString(keyPath("licensee", "registerto"), ""));
    }

    public String getTechEmail()
    {
        return(getPreferenceAsString(subKeyPath("licensee", "tech", "email"), ""));
    }

    public String getTechName()
    {
        return(getPreferenceAsString(subKeyPath("licensee", "tech", "name"), ""));
    }

    public int getDaysLeft(String module, String submodule)
    {
        try
        {
            int diff;
            Calendar exp = getExpiryDate(module, submodule);

            if(exp == null)
            {
                // -1 marks a missing expiry date, which is distinct from 0 days left.
                return(-1);
            }

            Calendar cal = Calendar.getInstance();
            // Example: expiry on day 10 and today day 8 of the same year gives diff 2, returned as
            // 3. The expiry day itself still counts as 1 day left, and any past date gives 0.
            diff = toDayCount(exp) - toDayCount(cal);

            if(diff < 0)
            {
                diff = 0;
            }
            else
            {
                diff = diff + 1;
            }

            return(diff);
        }
        catch(Exception e)
        {
            // A failure counts as 0 days left.
            return(0);
        }
    }

    // Days since 2000, with one extra day per leap year passed
    private int toDayCount(Calendar cal)
    {
        // For day 5 of 2010: 10*365+5 = 3655, plus 1 each for years after 2000, 2004 and 2008,
        // giving 3658.
        int i = ((cal.get(Calendar.YEAR) - 2000) * 365) + cal.get(Calendar.DAY_OF_YEAR);

        if(cal.get(Calendar.YEAR) > 2000)
        {
            i++;
        }

        if(cal.get(Calendar.YEAR) > 2004)
        {
            i++;
        }

        if(cal.get(Calendar.YEAR) > 2008)
        {
            i++;
        }

        if(cal.get(Calendar.YEAR) > 2012)
        {
            i++;
        }

        if(cal.get(Calendar.YEAR) > 2016)
        {
            i++;
        }

        if(cal.get(Calendar.YEAR) > 2020)
        {
            i++;
        }

        if(cal.get(Calendar.YEAR) > 2024)
        {
            i++;
        }

        if(cal.get(Calendar.YEAR) > 2028)
        {
            i++;
        }

        return(i);
    }

    public String getModuleDescription(String module, String submodule)
    {
        try
        {
            return(getPreferenceAsString(subKeyPath(module, submodule, "description"), ""));
        }
        catch(Exception e)
        {
            return(null);
        }
    }

    public Calendar getExpiryDate(String module, String submodule)
    {
        try
        {
            String s = getPreferenceAsString(subKeyPath(module, submodule, "expires"), "");

            // An empty or missing expiry value yields null, as does an unparsable one through the
            // catch below.
            if(s.equals(""))
            {
                return(null);
            }

            return(Utility.parseISODateString(s));
        }
        catch(Exception e)
        {
            return(null);
        }
    }

    public int getFromVersion(String module)
    {
        // Versions are compared as integers from makeVersionInt; the default 0.0.0 goes into
        // supportsVersion's open-ended checks.
        return(Utility.makeVersionInt(getPreferenceAsString(keyPath(module, "fromversion"), "0.0.0")));
    }

    public int getToVersion(String module)
    {
        return(Utility.makeVersionInt(getPreferenceAsString(keyPath(module, "toversion"), "0.0.0")));
    }

    public int getTimeout(String module)
    {
        return(getPreferenceAsInt(keyPath(module, "timeout"), 0));
    }

    public String getFlags(String module)
    {
        return(getPreferenceAsString(keyPath(module, "flags"), ""));
    }

    public ArrayList getReferences()
    {
        return(getPreferenceAsArray(keyPath("license", "references"), new ArrayList()));
    }

    public String getRegistrar()
    {
        return(getPreferenceAsString(keyPath("license", "registrar"), ""));
    }

    public byte[] getSignature()
    {
        try
        {
            // The signature is stored hex-encoded; a decoding failure prints a stack trace and
            // returns null.
            return(HexEncoder.decode(getPreferenceAsString(keyPath("license", "signature"), "")));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return(null);
        }
    }

    public boolean hasActiveEntry(String module, String submodule)
    {
        // Only a result of exactly 0 counts as inactive, so an entry without an expiry date (-1)
        // is active.
        return(hasEntry(module, submodule) && (getDaysLeft(module, submodule) != 0));
    }

    public boolean hasEntry(String module, String submodule)
    {
        // Any key found by prefix search under module and submodule counts as an entry.
        return(findPreferences(keyPath(module, submodule)).size() > 0);
    }

    protected String keyPath(String module, String submodule)
    {
        return(module + kPrefpathSeparatorString + submodule);
    }

    protected String subKeyPath(String module, String submodule, String key)
    {
        return(module + kPrefpathSeparatorString + submodule + kPrefpathSeparatorString + key);
    }

    public String getUuid()
    {
        return(getPreferenceAsString(keyPath("license", "uuid"), ""));
    }

    public boolean hasModule(String module)
    {
        // The trailing separator restricts the match to keys inside the module.
        return(findPreferences(module + kPrefpathSeparatorString).size() > 0);
    }

    public boolean supportsVersion(String module, int version)
    {
        // fromVersion is inclusive and toVersion exclusive, and a toVersion of 0 means no upper
        // bound. With from 1800 and to 1900, version 1895 passes and 1900 does not.
        return((getFromVersion(module) <= version) && ((getToVersion(module) == 0) || (version < getToVersion(module))));
    }
}
