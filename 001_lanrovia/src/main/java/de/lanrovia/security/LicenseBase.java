package de.lanrovia.security;

/**
 * A license read from a license file, with the outcome of its signature check.
 */
public abstract class LicenseBase
	extends License
{
	protected boolean		isValid = false;


	public String getLicenseType ()
	{
		return getDescription ();
	}


	public String getSignatureString ()
	{
		return getUUID ();
	}
}
