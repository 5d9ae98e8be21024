/*
 * Resolves XML entities, XSLT URIs and the DTD external subset against an ordered list of catalog
 * sources, where each source is either a catalog file location or another resolver of this kind.
 * setCatalogSources and addCatalog rebuild the inherited catalog from the location entries.
 * resolve and resolveEntity walk the same list in order, asking each resolver entry in turn and
 * the catalog once at the first location entry, and stop at the first non-null answer. The
 * four-argument resolveEntity adds two things on top of this lookup: an optional external DTD
 * subset, and a fallback that resolves the system id against the base URI.
 */
package de.lanrovia.util.markup;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.log.LogSource;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.apache.xml.resolver.Catalog;
import org.apache.xml.resolver.CatalogManager;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

public class CatalogEntityResolver extends CatalogUriResolver implements EntityResolver,
																	  EntityResolver2
{
	/**
	 * These are set as JVM-wide system properties when the class loads, so they affect every
	 * catalog user in the process, not just this resolver; setCatalogSources also applies the
	 * matching two options directly to the static CatalogManager.
	 */
	static
	{
		System.setProperty("xml.catalog.ignoreMissing","yes");
		System.setProperty("xml.catalog.staticCatalog","no");
	}// static initializer

	// --------------------------------------------------------------------------------------------------------------

	protected LogSource logSource;
	/**
	 * Ordered list that drives both loading and lookup: location entries are parsed into one
	 * catalog, and resolver entries are consulted at their position in the list.
	 */
	private ArrayList<CatalogSource> catalogSources=new ArrayList<CatalogSource>();
	/**
	 * Optional DTD to supply as the external subset; getExternalSubset hands it out whenever it is
	 * set, but the four-argument resolveEntity uses it only when useExternalSubset is also true.
	 */
	private InputProxy externalSubsetInput=null;
	private boolean useExternalSubset=false;

	// --------------------------------------------------------------------------------------------------------------
	
	public CatalogEntityResolver (Pipeline p)
	{
        super(p);
        logSource=p.getLogger();
	}

	// --------------------------------------------------------------------------------------------------------------
	
	public CatalogEntityResolver (LogSource logSource)
	{
        super(logSource);
        this.logSource=logSource;
	}

	// --------------------------------------------------------------------------------------------------------------
	
	public ArrayList<CatalogSource> getCatalogSources()
	{
		// Returns the live list, not a copy, so changes made through it affect the next lookup;
		// added locations are not parsed into the catalog until setCatalogSources runs again.
		return catalogSources;
	}

	// --------------------------------------------------------------------------------------------------------------
	
	public void setCatalogSources(ArrayList<CatalogSource> sources)
	{
		// A null argument becomes an empty list, so the loops here and in the resolve methods
		// never meet a null list.
		if(sources==null)
			catalogSources=new ArrayList<CatalogSource>();
		else
			catalogSources=sources;

		CatalogManager.getStaticManager().setUseStaticCatalog(false);
		CatalogManager.getStaticManager().setIgnoreMissingProperties(true);
		
		try
		{
			// The system catalogs are loaded first, then each location entry is parsed on top of
			// them in list order.
			Catalog catalog=getCatalog();
			catalog.loadSystemCatalogs();

			if(catalogSources!=null)
			{
				for(CatalogSource source:catalogSources)
				{
					// Each entry has its own try, so one unreadable catalog file is only logged as
					// a warning and the remaining entries still load.
					try
					{
						if(source.isLocation())
						{
							catalog.parseCatalog(new URL((new DiskFile(source.getLocation())).toURLString()));
							logSource.info("adding '"+source.getLocation()+"' to catalog files being evaluated");
						}// if(source.isLocation())
						else if(source.isResolver())
						{
							// Resolver entries need nothing loaded here; they are called directly
							// during lookup.
							logSource.info("programmatically adding another resolver to catalog entry set");
						}// if(source.isResolver())
					} 
					catch(Exception x)
					{
						logSource.warn("error while parsing catalog entry '"+source.toString()+"': "+x.getMessage());
					}// try
				}// for(CatalogSource source:catalogSources)
			}// if(catalogSources!=null)
		} 
		catch(Exception x)
		{
			// A failure of the setup as a whole is logged and not rethrown, so the resolver stays
			// usable with whatever was loaded before the failure.
			logSource.error("error while setting up catalog system",x);
		}// try
	}

	// --------------------------------------------------------------------------------------------------------------
	
	@Override
	public ArrayList getCatalogFiles()
	{
		// the catalog locations among the sources, as the callers of CatalogUriResolver read them
		ArrayList files=new ArrayList();
		for(CatalogSource source:catalogSources)
			if(source.isLocation())
				files.add(source.getLocation());
		return files;
	}

	// --------------------------------------------------------------------------------------------------------------
	
	public synchronized void addResolver(CatalogEntityResolver r)
	{
		// Appended at the end, so the new resolver is asked after all earlier entries; unlike
		// addCatalog, this method does not check for duplicates.
		CatalogSource c=new CatalogSource(r);
		catalogSources.add(c);
	}

	// --------------------------------------------------------------------------------------------------------------
	
	public synchronized void addCatalog(String location)
	{
		// The location is turned into an interned URL string; contains uses CatalogSource.equals,
		// which matches location entries by string value, so a location already in the list is not
		// added a second time.
		String filepath=new DiskFile(location).toURLString().intern();
		CatalogSource c=new CatalogSource(filepath);
		try
		{
			if(!catalogSources.contains(c))
			{
				catalogSources.add(c);
			}
		}
		catch(Exception x)
		{
			logSource.message(-15,"exception while adding catalog from location: "+filepath,x);
		}
		// The whole catalog is rebuilt on every call, reloading the system catalogs and re-parsing
		// every location, even when nothing new was added.
		setCatalogSources(catalogSources);
	}

	// --------------------------------------------------------------------------------------------------------------
	
	@Override
	public Source resolve(String href,String base) throws TransformerException
	{
		// catalogTried limits the catalog lookup to one per call: every location entry was parsed
		// into the same catalog, so a single lookup covers all of them.
		Source result=null;
		boolean catalogTried=false;
		
		logSource.verbose("URIResolver("+this.getClass().getCanonicalName()+"): trying to resolve {0} against base {1}"
			,href,base);

		// normalize jar: URIs before resolving
		if(href.startsWith("jar:"))
		{
			href=new DiskFile(href).toURLString();
		}// if

		// Example: with the sources [resolver A, file X, resolver B], A is asked first, then the
		// catalog, then B, and the loop stops at the first non-null result.
		for(CatalogSource source:catalogSources) 
		{
			if(!catalogTried && source.isLocation())
			{
				result=resolveViaCatalog(href,base);
				catalogTried=true;
			}// if(!catalogTried && source.isLocation())
			else if(source.isResolver())
			{
				result=source.getResolver().resolve(href,base);
			}// if(source.isResolver())

			// when we have something, we break out of the loop
			if(result!=null)
				break;
		}// for(CatalogSource source:catalogSources) 
		
		// With no location entries, or with an empty list, the catalog is still consulted once,
		// after all resolvers have returned null.
		if(result==null && !catalogTried)
		{
			result=resolveViaCatalog(href,base);
			catalogTried=true;
		}// if(result==null && !catalogTried)
			
		logSource.verbose("...resolved to: {0}",result.getSystemId());
		
		try
		{
			// jar: URIs are read through an InputProxy
			if(result.getSystemId().startsWith("jar:!") || result.getSystemId().startsWith("jar:file:!"))
			{
				// The byte stream is opened through InputProxy and wrapped together with the
				// original system id, which remains the base for relative references.
				result=new StreamSource((new InputProxy(result.getSystemId())).getByteStream(), result.getSystemId());
			}// if(result.getSystemId().startsWith("jar:!") || result.getSystemId().startsWith("jar:file:!"))
			return result;
		} 
		catch (Exception e)
		{
			logSource.verbose("...throwing exception: ",e.toString());
			// Any failure while opening the stream is wrapped in TransformerException, the checked
			// exception that URIResolver.resolve declares.
			throw new TransformerException(e);
		}//try
		
	}// resolve()
	
	// --------------------------------------------------------------------------------------------------------------
	
	private Source resolveViaCatalog(String href, String base) throws TransformerException
	{
		try
		{
			// The lookup uses resolveAsGiven from the superclass; any exception it throws is
			// logged at verbose level and rethrown as TransformerException.
			return(resolveAsGiven(href,base));
		} 
		catch (Exception e)
		{
			logSource.verbose("...throwing exception: ",e.toString());
			throw new TransformerException(e);
		}
	}

	// --------------------------------------------------------------------------------------------------------------
	
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
	{
		InputSource result=null;
		boolean catalogTried=false;
		
		logSource.verbose("EntityResolver("+this.getClass().getCanonicalName()+"): trying to resolve (PUB={0}, SYS={1})"
			,publicId,systemId);
		
		// The order is the same as in resolve. A null result is returned as is, which under SAX
		// tells the parser to open the system id itself.
		for(CatalogSource source:catalogSources) 
		{
			if(!catalogTried && source.isLocation())
			{
				result=resolveEntityViaCatalog(publicId,systemId);
				catalogTried=true;
			}// if(!catalogTried && source.isLocation())
			else if(source.isResolver())
			{
				result=source.getResolver().resolveEntity(publicId,systemId);
			}// if(source.isResolver())

			// when we have something, we break out of the loop
			if(result!=null)
				break;
		}// for(CatalogSource source:catalogSources) 
		
		if(result==null && !catalogTried)
		{
			result=resolveEntityViaCatalog(publicId,systemId);
			catalogTried=true;
		}// if(result==null && !catalogTried)
			
		logSource.verbose("...resolved to {0}"
			,result==null?"(null)":result.getSystemId());
			
		return result;
	}

	// --------------------------------------------------------------------------------------------------------------

	private InputSource resolveEntityViaCatalog(String publicId, String systemId)
	{
		InputSource result=null;

		// This calls the superclass lookup directly; calling this object's two-argument
		// resolveEntity here would re-enter the source loop and recurse without end.
		result=super.resolveEntity(publicId, systemId);
		
		return result;
	}// resolveEntityViaCatalog()

	// --------------------------------------------------------------------------------------------------------------

	@Override
	public InputSource getExternalSubset(String name,String baseURI) throws SAXException, IOException
	{
		// Returns null when no subset is set. A proxy that is set but yields no character stream
		// raises an IOException instead.
		if(externalSubsetInput==null)
			return null;
		Reader dtdInput=externalSubsetInput.getCharacterStream();
		if(dtdInput==null)
			throw new IOException("could not read external subset from: "+externalSubsetInput.toString());
		// Public and system id are copied from the proxy so that the parser can resolve relative
		// references inside the DTD.
		InputSource result=new InputSource(dtdInput);
		result.setPublicId(externalSubsetInput.getPublicId());
		result.setSystemId(externalSubsetInput.getSystemId());
		return result;
	}// getExternalSubset()

	// --------------------------------------------------------------------------------------------------------------
	public InputProxy setExternalSubset(InputProxy externalSubsetInput, boolean useExternalSubset)
	{
		// Returns the previous proxy so that a caller can restore it after a temporary change;
		// setExternalSubsetOverride does exactly the same.
		InputProxy oldInput=this.externalSubsetInput;
		this.externalSubsetInput = externalSubsetInput;
		this.useExternalSubset = useExternalSubset;
		return oldInput;
	}// setExternalSubset()

	// --------------------------------------------------------------------------------------------------------------
	public InputProxy setExternalSubsetOverride(InputProxy externalSubsetInput, boolean useExternalSubset)
	{
		return setExternalSubset(externalSubsetInput, useExternalSubset);
	}// setExternalSubsetOverride()
		
	// --------------------------------------------------------------------------------------------------------------

	public final boolean isExternalSubsetEnabled()
	{
		return this.useExternalSubset;
	}// isExternalSubsetEnabled()

	// --------------------------------------------------------------------------------------------------------------
	
	@Override
	public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) throws SAXException, IOException
	{
		InputSource result=null;
		// Under SAX2 the parser passes the name "[dtd]" when it asks for the external DTD subset;
		// the stored subset replaces it only when a proxy is set and enabled.
		if("[dtd]".equals(name) && externalSubsetInput!=null && useExternalSubset)
		{
			// use the external subset if enabled and present
			result=getExternalSubset(name, baseURI);
		} // if("[dtd]".equals(name) && externalSubsetInput!=null && useExternalSubset)
		else
		{
			// Otherwise the ordinary lookup runs. If that finds nothing, the system id is made
			// absolute against the directory of baseURI, so the parser gets a concrete location
			// rather than null.
			result=resolveEntity(publicId, systemId);
			if(result==null)
			{
				result=new InputSource(DiskFile.calcAbsolutePath((new DiskFile(baseURI)).getPathOnly().toURLString(),
					(new DiskFile(systemId)).toURLString()));
			}// if(result==null)
		}// if("[dtd]".equals(name) && externalSubsetInput!=null && useExternalSubset)
		return result;
	}//  resolveEntity()
	
	// --------------------------------------------------------------------------------------------------------------
	
	public void setDebugLevel(int level)
	{
        this.getCatalog().getCatalogManager().debug.setDebug(level);
	}// setDebugLevel()
	
}
