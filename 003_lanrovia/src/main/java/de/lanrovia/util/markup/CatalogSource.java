/*
 * Holds one entry of a CatalogEntityResolver's source list, which is either a catalog location
 * kept as a URL string or another CatalogEntityResolver. The runtime type of the single target
 * field decides which kind an entry is, and the tests, getters, equals, hashCode and toString all
 * branch on that type. equals compares locations by string and resolvers by identity, and
 * addCatalog relies on this to skip duplicate locations.
 */
package de.lanrovia.util.markup;

import de.lanrovia.util.inout.DiskFile;

public class CatalogSource
{
	// --------------------------------------------------------------------------------------------------------------
	private Object target;

	// --------------------------------------------------------------------------------------------------------------
	
	public CatalogSource(String location)
	{
		// The location is normalized through DiskFile to a URL string, so equals and hashCode
		// compare the normalized forms.
		target=new DiskFile(location).toURLString();
	}

	// --------------------------------------------------------------------------------------------------------------
	
	public CatalogSource(CatalogEntityResolver resolver)
	{
		target=resolver;
	}

	// --------------------------------------------------------------------------------------------------------------
	
	public boolean isResolver()
	{
		return target instanceof CatalogEntityResolver;
	}

	// --------------------------------------------------------------------------------------------------------------
	
	public boolean isLocation()
	{
		return target instanceof String;
	}

	// --------------------------------------------------------------------------------------------------------------
	
	public String getLocation()
	{
		if(isLocation())
			return (String)target;
		else
			return null;
	}

	// --------------------------------------------------------------------------------------------------------------
	
	public CatalogEntityResolver getResolver()
	{
		if(isResolver())
			return (CatalogEntityResolver)target;
		else
			return null;
	}

	// --------------------------------------------------------------------------------------------------------------
	
	public Object getTarget()
	{
		return target;
	}

	// --------------------------------------------------------------------------------------------------------------
	
	@Override
	public boolean equals(Object object)
	{
		// Entries of different kinds, a location against a resolver, are never equal; an object
		// that is not a CatalogSource falls back to Object.equals, which tests identity.
		if(object instanceof CatalogSource)
		{
			CatalogSource comparand=(CatalogSource)object;
			if(comparand.isLocation() && isLocation())
			{
				String comparandString=comparand.getLocation();
				return comparandString.equals(getLocation());
			}// if(comparand.isLocation() && isLocation())
			else if(comparand.isResolver() && isResolver())
			{
				// Resolvers match only when they are the same instance, which agrees with the
				// identity hash in hashCode.
				return getTarget()==comparand.getTarget();
			}// if(comparand.isResolver() && isResolver())
			else
				return false;
		}
		else
			return super.equals(object);
	}

	// --------------------------------------------------------------------------------------------------------------
	
	@Override
	public int hashCode()
	{
		// consistent with equals: locations by string, resolvers by identity
		if(isLocation())
			return getLocation().hashCode();
		else
			return System.identityHashCode(target);
	}

	// --------------------------------------------------------------------------------------------------------------
	
	@Override
	public String toString()
	{
		if(isLocation())
			return getLocation();
		else if(isResolver())
			return getResolver().toString();
		else
			return target.toString();
	}

	// --------------------------------------------------------------------------------------------------------------
}
