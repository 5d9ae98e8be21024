/*
 * Loads a license file, verifies it, and answers which features it grants and until when. load
 * reads the file named by the input's system id as ASCII hex, decodes and inflates it, and reads
 * the result as preferences. The license is accepted only when the MD5 checksum of the values
 * equals the decrypted stored signature, and any exception makes load return false. Queries look
 * under the upcast module, with one submodule per feature, for status, variant, expiry and
 * description. toString renders all of it as a readable report.
 */
package de.lanrovia.license;

import de.lanrovia.upcast.modules.Module.ClientType;
import de.lanrovia.util.HexEncoder;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.sys.HostProperties;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.zip.InflaterInputStream;

public class UpcastLicense extends LicenseBase
{
    public enum Scope
    {
        Single,
        Workgroup,
        Project,
        Site,
        World
    }

    public enum Type
    {
        Private,
        EDU,
        Commercial,
        Demo
    }

    public enum Module
    {
        rtfimport,
        rtfexport,
        upl,
        listbuilder
    }

    public enum Feature
    {
        rtfimportGUI,
        rtfimportAPI,
        rtfexportGUI,
        rtfexportAPI,
        uplGUI,
        uplAPI,
        listbuilderGUI,
        listbuilderAPI,
    }

    public enum Variant
    {
        Evaluation,
        Demo,
        Development,
        Full
    }

    public enum LicenseStatus
    {
        RestrictedlyLicensed,
        FullyLicensed,
        Unlicensed
    }

    /**
     * Location of the license as a URL string; null until load has run.
     */
    private String url = null;

    public UpcastLicense()
    {
    }

    /**
     * Throws instead of returning false, naming the input's system id in the message.
     */
    public UpcastLicense(InputProxy in) throws Exception
    {
        boolean b;

        b = load(in);

        if(!b)
        {
            throw new UpcastException(new LogEvent(-40, "the license " + in.getSystemId() + " is invalid for this upCast version or its data is corrupted"));
        }
    }

    public String getUrl()
    {
        return(url);
    }

    public String getLocation()
    {
        return(url);
    }

    public boolean load(InputProxy in)
    {
        boolean loaded = false;

        try
        {
            // The URL is recorded before verification, so it stays set even when the license is
            // rejected.
            url = new DiskFile(in.getSystemId()).toURLString();
            // The whole file content is the hex string handed to verifySignature.
            verifySignature(new DiskFile(in.getSystemId()).readToStringBuffer("ASCII").toString());
            // Reached only if verifySignature threw nothing; any exception leaves loaded false.
            loaded = true;
        }
        catch(Exception e)
        {
        }

        return(loaded);
    }

    protected void verifySignature(String signature) throws Exception
    {
        byte[] sig;

        // Cleared first so that a failed load does not leave an earlier verified state in place.
        verified = false;
        sig = HexEncoder.decode(signature);
        // The hex-decoded bytes are a zlib stream, and the inflated data is read as the preference
        // content.
        InflaterInputStream indeflate = new InflaterInputStream(new ByteArrayInputStream(sig));
        InputProxy in = new InputProxy(indeflate);
        // read loads the preference entries, including license/signature, which is used in the
        // check below.
        read(in);

        // The decrypted signature must equal the MD5 of all other values, so a change to any value
        // alters the checksum and the license is rejected.
        if(!Arrays.equals(computeChecksum(), decrypt(getSignature())))
        {
            throw new UpcastException("invalid license");
        }

        verified = true;
    }

    public Variant getVariant(String module)
    {
        // Defaults to Evaluation; valueOf throws IllegalArgumentException for a stored name that
        // is not in the enum.
        return(Variant.valueOf(getPreferenceAsString(subKeyPath("upcast", module, "variant"), Variant.Evaluation.toString())));
    }

    public Type getType()
    {
        return(Type.valueOf(getPreferenceAsString(keyPath("upcast", "type"), Type.Private.toString())));
    }

    public Scope getScope()
    {
        return(Scope.valueOf(getPreferenceAsString(keyPath("upcast", "scope"), Scope.Single.toString())));
    }

    public LicenseStatus getLicenseStatus(ClientType clienttype, String module)
    {
        // A license whose version range excludes 1895 is unlicensed for every module.
        if(supportsVersion("upcast", 1895))
        {
            String submodule;

            // The submodule key is the module name followed directly by the client type's name.
            submodule = module + clienttype.toString();

            if(hasActiveEntry("upcast", submodule))
            {
                // An active Evaluation entry grants restricted use, and any other variant grants
                // full use.
                if(getVariant(submodule) == Variant.Evaluation)
                {
                    return(LicenseStatus.RestrictedlyLicensed);
                }
                else
                {
                    return(LicenseStatus.FullyLicensed);
                }
            }
            else
            {
                return(LicenseStatus.Unlicensed);
            }
        }
        else
        {
            return(LicenseStatus.Unlicensed);
        }
    }

    public boolean hasFeature(Feature feature)
    {
        // A feature counts here only when it has an expiry date; toString uses this to choose
        // between days left and perpetual.
        return(getExpiryDate("upcast", feature.toString()) != null);
    }

    public int getFeatureDaysLeft(Feature feature)
    {
        return(getDaysLeft("upcast", feature.toString()));
    }

    public String getFeatureExpiryDate(Feature feature)
    {
        Calendar c;

        c = getExpiryDate("upcast", feature.toString());

        if(c == null)
        {
            // A missing or unreadable expiry date is reported as perpetual.
            return("perpetual");
        }
        else
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Formats the date in the expiry Calendar's own time zone.
            sdf.setCalendar(c);
            return(sdf.format(c.getTime()));
        }
    }

    public String getFeatureDescription(Feature feature)
    {
        return(getModuleDescription("upcast", feature.toString()));
    }

    public int getMaxRunningTime()
    {
        return(getTimeout("upcast"));
    }

    @Override
    public String toString()
    {
        StringBuffer str = new StringBuffer();
        String eol = HostProperties.getLineSep();

        str.append("URL               : " + getUrl() + eol);
        str.append("Type              : " + getDescription() + eol);
        str.append("Creation date     : " + Utility.makeISODateString(getCreationDate()) + eol);
        str.append("Licensee          : " + getRegisteredTo() + eol);
        str.append("                    " + getLicenseeDetails() + eol);
        str.append("Licensee (admin)  : " + getAdminName() + " <" + getAdminEmail() + ">" + eol);
        str.append("Licensee (tech)   : " + getTechName() + " <" + getTechEmail() + ">" + eol);
        // A version bound of 0 is printed as (any).
        str.append("Valid for versions: " + (getFromVersion("upcast") == 0 ? "(any)" : Utility.makeVersionString(getFromVersion("upcast"))) + " to " + (getToVersion("upcast") == 0 ? "(any)" : Utility.makeVersionString(getToVersion("upcast"))) + eol);
        str.append("Distribution scope: " + getScope().toString() + eol);
        str.append("User scope        : " + getType().toString() + eol);
        str.append("Flags             : " + getFlags("upcast") + eol);
        str.append("Max running time  : " + (getMaxRunningTime() == 0 ? "unlimited" : getMaxRunningTime() + " minutes") + eol);
        str.append("Signature         : " + getUuid() + eol);
        str.append("References        : " + getReferences().toString() + eol);
        str.append("Features          :" + eol);

        Feature[] features = UpcastLicense.Feature.values();

        for(int i = 0; i < features.length; i++)
        {
            // Only features with entries are listed; i is the feature's position in the enum.
            if(hasEntry("upcast", features[i].toString()))
            {
                // An entry with 0 days left, including a failed day calculation, is shown as
                // expired.
                if(!hasActiveEntry("upcast", features[i].toString()))
                {
                    str.append("  [" + i + "] " + features[i] + " ( " + getFeatureDescription(features[i]) + ", *EXPIRED* )" + eol);
                }
                else
                {
                    str.append("  [" + i + "] " + features[i] + " ( " + getFeatureDescription(features[i]) + ", " + (hasFeature(features[i]) ? "expires in " + getFeatureDaysLeft(features[i]) + " day(s)" : "perpertual") + " )" + eol);
                }
            }
        }

        return(str.toString());
    }
}
