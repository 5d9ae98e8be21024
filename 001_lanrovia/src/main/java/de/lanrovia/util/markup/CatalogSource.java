package de.lanrovia.util.markup;

import de.lanrovia.util.inout.DiskFile;

/**
 * a parameter of a (configured or programmatically added) xml catalog source.<br/><br/>
 * a catalog is an xml file (or in handly URI format) that contains a list of entities to intercept and redirect.<br/>
 * the definition of catalogs and the applied behaviour based on catalogs is described here:<br/>
 * <ul>
 *   <li><a href="https://en.wikipedia.org/wiki/XML_Catalog">XML Catalog - Wikipedia</a></li>
 *   <li><a href="http://www.oasis-open.org/committees/entity/spec-2001-08-06.html">OASIS XML Catalog - V1.1</a></li>
 * </ul>
 */
public class CatalogSource {
	/**
	 * if value is a string, it is a catalog location.<br/>
	 * if value is an instance of CatalogEntityResolver, it will be used as a child resolver.
	 */
	private Object value;
	
	/**
	 * if value should be a catalog file/whatever location object, add it as a String
	 * @param aNewLocation a handley catalog URI. can also be a location to an xml file already conforming the OASIS xml catalog specification.
	 */
	public CatalogSource(String aNewLocation) {
		/* normalize URI's to allow comparison between entries with different path formats */
		value = (new DiskFile(aNewLocation)).toURLString();
	}
	
	/**
	 * if value should be a catalog resolver object, add it as such.
	 * @param resolver a programmatically defined resolver.
	 */
	public CatalogSource(CatalogEntityResolver resolver) {
		// The resolver is held by reference; equality for resolvers is identity.
		value = resolver;
	}
	
	public boolean isResolver() {
		// For a non-null value exactly one of isResolver and isLocation holds. A null value counts
		// as neither.
		return value instanceof CatalogEntityResolver;
	}
	
	/**
	 * is a location
	 */
	public boolean isLocation() {
		return value instanceof String;
	}

	/**
	 * get location assuming value is a location
	 * @return the specified catalog location or null if no location has been specified.
	 */
	public String getLocation() {
		if (isLocation()) {
			return (String)value;
		}
		else {
			return null;
		}
	}

	/**
	 * get resolver assuming value is a resolver
	 * @return null if no resolver available here
	 */
	public CatalogEntityResolver getResolver() {
		if (isResolver()) {
			return (CatalogEntityResolver)value;
		}
		else {
			return null;
		}
	}

	/**
	 * get the location or resolver held by this catalog source
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}
	
	/**
	 * compare one object with this instance
	 */
	public boolean equals(Object theQueriedObject) {
		// Two locations compare by their normalized strings and two resolvers by identity. Mixed
		// kinds are never equal.
		if (theQueriedObject instanceof CatalogSource) {
			CatalogSource queried = (CatalogSource) theQueriedObject;
			
			if (queried.isLocation() && this.isLocation()) {
				return queried.getLocation().equals(this.getLocation());
			}
			
			if (queried.isResolver() && this.isResolver()) {
				return this.getValue() == queried.getValue();
			}
			
			return false;
		}
		
		// Only reached for other types, where identity comparison is always false.
		return super.equals(theQueriedObject);
	}
	
	/**
	 * hash code consistent with equals
	 */
	public int hashCode() {
		if (isLocation()) {
			return getLocation().hashCode();
		}
		return System.identityHashCode(value);
	}
	
	/**
	 * Used in log messages, so it prints the location or the resolver itself.
	 */
	public String toString() {
		if (isLocation())
			return getLocation();
		else if (isResolver())
			return getResolver().toString();
		else return value.toString();
	}
};
