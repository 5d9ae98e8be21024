/*
 * Loads a signed upCast license from a file and maps its entries onto typed answers about the
 * product. load reads the file as ASCII text, and parseLicenseData hex-decodes it, inflates it,
 * reads the entries and marks the license valid only when the stored signature matches the digest
 * of the entries. The query methods then read entries under the "upcast" product section, turn
 * text entries into enum values with fallback defaults, and combine version range, feature
 * presence, expiry and variant into a LicensingState. toString builds a readable multi-line
 * summary of the same data.
 */
package de.lanrovia.security;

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

public class UpcastLicense
	extends LicenseBase
{
	public enum ProductScope
	{
		Single,
		Workgroup,
		Project,
		Site,
		World,
	};

	public enum ProductType
	{
		Private,
    EDU,
		Commercial,
    Demo,
	};

	public enum FeatureBase
	{
		rtfimport,
		rtfexport,
		upl,
    listbuilder,
	};

  /**
   * Each name is a FeatureBase name followed by an execution environment name, which is how
   * getLicensingState builds its lookup key.
   */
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
  };
  
	public enum FeatureVariant
	{
		Evaluation,
		Demo,
		Development,
		Full,
	};

	public enum LicensingState
	{
		RestrictedlyLicensed,		// feature exists, but although Evaluation variant
		FullyLicensed,		// feature exists and variant is not explicitely Evaluation
		Unlicensed,		// feature not present/active
	};

	public enum ProductFlag
	{
    distc,
	};

  
  private String        url = null;
  
  public UpcastLicense ()
  {
  }
  
  
  public UpcastLicense (InputProxy licenseInputProxy)
    throws Exception
  {
    // A failed load is reported as an UpcastException with event code -40 and the input's system
    // id.
    if (!load (licenseInputProxy))
    	throw new UpcastException (new LogEvent (-40, "the license " + licenseInputProxy.getSystemId () + " is invalid for this upCast version or its data is corrupted"));
  }
  
  
  public String getUrl ()
  {
    return url;
  }
  
  
  public String getSourceURL ()
  {
    return url;
  }
  
  
  public boolean parseLicense (InputProxy inputProxy)
  {
    return load (inputProxy);
  }
  
  
  /**
   * Any exception while reading, decoding or checking the data makes this return false instead of
   * throwing. The URL is stored before parsing, so it stays set even when the load fails.
   */
  public boolean load (InputProxy inputProxy)
  {
      try
      {
        url = new DiskFile (inputProxy.getSystemId ()).toURLString ();
        parseLicenseData (new DiskFile (inputProxy.getSystemId ()).readToStringBuffer ("ASCII").toString ());
        return true;
      }
      catch (Exception e)
      {
        return false;
      }
        
  }


  protected void parseLicenseData (String data)
    throws Exception
	{
    // The flag is cleared first, so a failed parse never leaves an earlier valid state behind.
    isValid = false;  
    
    // decode and decompress data
    
		byte[]					decodedData = HexEncoder.decode (data);
		// The hex-decoded bytes are read as a zlib-deflated stream.
		InflaterInputStream inflater = new InflaterInputStream (new ByteArrayInputStream (decodedData));
		read (new InputProxy(inflater));

    // The digest must be taken after read, because it covers the entries that read has just
    // loaded.
    byte[] licenseHash = calculateLicenseHash ();
    byte[] signedHash = decrypt (getSignature ());

    // A null on either side, as well as any byte difference, rejects the license.
    if (licenseHash == null || signedHash == null || Arrays.equals (licenseHash, signedHash) == false)
      throw new UpcastException ("invalid license");
		
    isValid = true;
	}
  
  
  public FeatureVariant getFeatureVariant (String feature)
  {
    // A missing variant counts as Evaluation, and a text that names no constant makes valueOf
    // throw IllegalArgumentException.
    return FeatureVariant.valueOf (getPreferenceAsString (
      path("upcast", feature, License.kVariantKey),
      FeatureVariant.Evaluation.toString ()));
  }

  
  public ProductType getProductType ()
  {
    // Defaults to Private when the entry is missing.
    return ProductType.valueOf (getPreferenceAsString (
      path("upcast", License.kTypeKey), 
      ProductType.Private.toString ()));
  }

  
  public ProductScope getProductScope ()
  {
    // Defaults to Single when the entry is missing.
    return ProductScope.valueOf (getPreferenceAsString (
      path("upcast", License.kScopeKey), 
      ProductScope.Single.toString ()));
  }



	// The environment is a ModuleBase.ExecutionEnvironment (unknown, GUI, API); only its name is read, so this
	// class builds without ModuleBase.
	public LicensingState getLicensingState (Enum<?> executionEnvironment, String Base)
	{
		// The fixed version number must lie in the license's upcast range; otherwise the result is
		// Unlicensed whatever the features say.
		if (satisfiesVersionRange ("upcast", 2064))
    {
      // For example, "rtfimport" with environment GUI gives "rtfimportGUI".
      String feature = Base + executionEnvironment.toString ();
      if (hasActiveProductFeature ("upcast", feature))
      {
        // Only an explicit or defaulted Evaluation variant restricts; Demo, Development and Full
        // all return FullyLicensed.
        if (getFeatureVariant (feature) == FeatureVariant.Evaluation)
          return LicensingState.RestrictedlyLicensed;
        
        return LicensingState.FullyLicensed;
		  }
	  }
		
    return LicensingState.Unlicensed;
  }
  
  
  public LicensingState getFeatureState (Enum<?> executionEnvironment, String Base)
  {
    return getLicensingState (executionEnvironment, Base);
  }
  
  
  public boolean hasExpiration (Feature feature)
  {
    return getProductFeatureExpirationDate ("upcast", feature.toString ()) != null;
  }
  
  public int getDaysToExpiration (Feature feature)
  {
    int daysToExpiration = getProductFeatureDaysToExpiration ("upcast", feature.toString ());
    return daysToExpiration;
  }
  
  
  public String getExpirationDateString (Feature feature)
  {
    // A null expiration date means perpetual validity, which is reported as the text "perpetual".
    Calendar expirationDate = getProductFeatureExpirationDate ("upcast", feature.toString ());
    
    if (expirationDate == null)
      return "perpetual";
    
    SimpleDateFormat d = new SimpleDateFormat ("yyyy-MM-dd");
    
    // The formatter uses the expiration date's own calendar, so the printed day is the one in that
    // date's time zone.
    d.setCalendar (expirationDate);
    
    return d.format (expirationDate.getTime ());
  }

  
  public String getFeatureDescription (Feature feature)
  {
    return getProductFeatureDescription ("upcast", feature.toString ());
  }
  
  
  public int getMaxRunningMinutes ()	
	{	
	  return getProductPipelineTimout ("upcast");	
	}
  
  
  public int getFeatureVersion (String product)
  {
    return getProductVersionFrom (product);
  }
  
  
  @Override
  public String toString ()
  {
    StringBuffer resultBuffer = new StringBuffer ();
    String lineSep = HostProperties.getLineSep ();

    resultBuffer.append ("URL               : " + getUrl() + lineSep);
    resultBuffer.append ("Type              : " + getLicenseType () + lineSep);
    resultBuffer.append ("Creation date     : " + Utility.makeISODateString (getCreationDate ()) + lineSep);
    resultBuffer.append ("Licensee          : " + getLicenseeRegisterTo () + lineSep);
    resultBuffer.append ("                    " + getLicenseeDetails () + lineSep);
    resultBuffer.append ("Licensee (admin)  : " + getLicenseeAdminContactName () + " <" + getLicenseeAdminContactEmail () + ">" + lineSep);
    resultBuffer.append ("Licensee (tech)   : " + getLicenseeTechContactName () + " <" + getLicenseeTechContactEmail () + ">" + lineSep);
    resultBuffer.append ("Valid for versions: " + 
        (getProductVersionFrom ("upcast") == 0 ? "(any)" : Utility.makeVersionString (getProductVersionFrom ("upcast"))) + " to " +
        (getProductVersionTo ("upcast") == 0 ? "(any)" : Utility.makeVersionString (getProductVersionTo ("upcast"))) + lineSep);
    resultBuffer.append ("Distribution scope: " + getProductScope ().toString () + lineSep);
    resultBuffer.append ("User scope        : " + getProductType ().toString () + lineSep);
    resultBuffer.append ("Flags             : " + getProductFlags ("upcast") + lineSep);
    // A timeout of 0 is shown as unlimited.
    resultBuffer.append ("Max running time  : " + (getMaxRunningMinutes () == 0 ? "unlimited" : getMaxRunningMinutes ()+ " minutes" ) + lineSep);
    resultBuffer.append ("Signature         : " + getSignatureString () + lineSep);
    resultBuffer.append ("References        : " + getReferences ().toString () + lineSep);
    resultBuffer.append ("Features          :" + lineSep);
    
    Feature [] features =  Feature.values ();
    // The bracketed number is the feature's position in Feature.values(), and features that are
    // not present are skipped.
    for (int f = 0; f < features.length; f ++)
    {
      if (hasProductFeature ("upcast", features [f].toString ()))
      {
        // Not active here means days to expiration is 0, so the feature is marked as expired.
        if (!hasActiveProductFeature ("upcast", features [f].toString ()))
        {
          resultBuffer.append ("  [" + f + "] " + features [f] + 
            " ( "+ getFeatureDescription (features [f]) + 
            ", *EXPIRED* )" + lineSep);
        }
        else
        {
          resultBuffer.append ("  [" + f + "] " + features [f] + 
            " ( "+ getFeatureDescription (features [f]) +  
            (hasExpiration (features [f]) ? 
              ", expires in " + getDaysToExpiration (features [f]) + " day(s)" :
              ", perpertual") + " )" + lineSep);
        }
      }
    }
    
    return resultBuffer.toString ();
  }
}
