package de.lanrovia.util.markup;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.log.LogSource;

import java.net.URL;
import java.util.ArrayList;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.apache.xml.resolver.Catalog;
import org.apache.xml.resolver.CatalogManager;
import org.apache.xml.resolver.tools.CatalogResolver;
import org.xml.sax.InputSource;

/**
 * This class wraps the catalog file resolution done in the pipeline. It uses an ArrayList of catalog files
 * and adds the catalog file locations to the Catalog set of the CatalogResolver.
 */
public class CatalogUriResolver extends CatalogResolver
{
	private LogSource logger;
	
	/**
	 * These settings are made once, when the class loads, before any resolver reads them. A
	 * missing CatalogManager.properties is tolerated, and each resolver gets its own catalog
	 * instead of a shared static one.
	 */
	static
	{
		System.setProperty ("xml.catalog.ignoreMissing", "yes" );
		System.setProperty ("xml.catalog.staticCatalog",    "no"  );
	}
	private ArrayList catalogFiles=null;
	private Pipeline config=null;
	
	/**
	 * Constructor using a pipeline's log
	 * @param pipeline
	 */
	public CatalogUriResolver(Pipeline pipeline) {
		// Only this constructor keeps the pipeline. The logger-only constructor leaves it null.
		config=pipeline;
		this.logger=pipeline.getLogger();
	}
	
	/**
	 * Constructor
	 */
	public CatalogUriResolver(LogSource logger) {
		this.logger=logger;
	}
	
	/**
	 * Getter for list of catalog files being (originally) resolved.
	 * @return a list with catalog locations
	 */
	public ArrayList getCatalogFiles()
	{
		return catalogFiles;
	}
	
	/**
	 * Setter for list of catalog files being (originally) resolved
	 * Not a good idea if after you added files to the catalog because they're not taken over
	 * here!
	 * 
	 * @param files a list of catalog locations
	 */
	public void setCatalogFiles(ArrayList files)
	{
		// The caller's list is stored as is, and null is replaced by an empty list. The loop below
		// reads the original parameter, so a null argument parses no files.
		this.catalogFiles=files;

		if(this.catalogFiles==null)
		{
			this.catalogFiles=new ArrayList();
		}
		
		CatalogManager.getStaticManager().setUseStaticCatalog(false);
		CatalogManager.getStaticManager().setIgnoreMissingProperties(true);
		
		try{
			Catalog catalog=getCatalog();
		// Every call parses the system catalogs and then every listed file again into the same
		// catalog.
		catalog.loadSystemCatalogs();
		if(files!=null)
		{
			for(int i=0;i<files.size();i++)
			{
				// A file that fails is only logged, and the remaining files are still parsed.
				try
				{
					// Each entry's toString is taken as the catalog location; a relative one is
					// taken against the current directory.
					catalog.parseCatalog(new URL(new DiskFile(files.get(i).toString()).makeAbsolute(null).toURLString()));
					logger.info("adding '"+files.get(i)+"' to catalog files being evaluated");
				}catch(Exception e)
				{
					logger.warn("error while parsing catalog file '"+files.get(i).toString()+"': "+e.getMessage());
				}
			}
		}
		}catch(Exception e)
		{
			logger.error("error while setting up catalog system",e);
		}
					
	}
	
	/**
	 * Adds a new catalog file location and activates it for further catalog processing by the resolver.
	 * @param location
	 */
	public synchronized void addCatalogFile(String location)
	{
		ArrayList catalogFiles=getCatalogFiles();
		if(catalogFiles==null)
		{
			catalogFiles=new ArrayList();
		}
		// The location is normalised to a URL string before the duplicate check.
		String catalogFile=new DiskFile(location).toURLString().intern();
		if(!containsLocation(catalogFiles, catalogFile))
		{
			try {
				catalogFiles.add(new InputProxy(catalogFile));
			}catch(Exception e)
			{
				// If the proxy cannot be created, the entry is skipped, but the catalog is still
				// reloaded below.
				logger.message(-15,"exception while creating InputProxy from catalog location "+catalogFile, e);
			}
			setCatalogFiles(catalogFiles);
		}
	}

	/**
	 * Tells whether a listed entry's location, as a URL string, equals the given one.
	 */
	private static boolean containsLocation(ArrayList files, String location)
	{
		for(int i=0;i<files.size();i++)
		{
			Object entry=files.get(i);
			if(entry!=null && location.equals(new DiskFile(entry.toString()).toURLString()))
			{
				return true;
			}
		}
		return false;
	}
	
	public Source resolve(java.lang.String href,
            java.lang.String base)
     throws TransformerException
	 {
		DiskFile diskHRef= new DiskFile(href);
		DiskFile diskBase= new DiskFile(base);
		
		logger.verbose("URIResolver: trying to resolve {0} against base {1}", diskHRef, diskBase);
		
		try{
			// A base inside a jar bypasses the catalog. The href is resolved against the base's
			// directory in the jar and opened directly.
			if(diskBase.getGProtocol().equalsIgnoreCase("jar"))
			{
				// resolve href against the base's directory inside the jar
				base=diskHRef.makeAbsolute(diskBase.getPathOnly().toURLString()).toURLString();
				logger.verbose("...resolved to: {0}", base);			
				return new StreamSource((new InputProxy(base)).getByteStream(), base);
			}
			else
			{
				logger.verbose("...delegating to our super class for resolution");
				Source result = super.resolve(diskHRef.toURLString(), base);			
				logger.verbose("...resolved to: {0}", result.getSystemId());
				return result;
			}
			
		}
		catch(Exception e)
		{
			logger.verbose("...throwing exception: ", e.toString());
			// Any failure, including one from the catalog lookup, reaches the caller as a
			// TransformerException.
			throw new TransformerException(e);
		}
	}

	/**
	 * Asks the catalog with the reference as given, without the file URL step of resolve().
	 */
	protected Source resolveAsGiven(String href, String base) throws TransformerException
	{
		return super.resolve(href, base);
	}

		public InputSource resolveEntity(java.lang.String publicId,
										  java.lang.String systemId)	
		{
			java.net.URL url = null;

			logger.verbose("EntityResolver: trying to resolve (PUB={0}, SYS={1})", publicId, systemId);
			// Null means the catalog has no mapping, and the parser then opens the system id
			// itself.
			InputSource result=super.resolveEntity(publicId, systemId);
			logger.verbose("...resolved to {0}", result==null ? "(null)" : result.getSystemId());
			
			return result;
		}

		/**
		 * Sets debug level of underlying xml commons resolver debug object.
		 * 
		 * @param level debug level to be used for outputting debug messages of resolver
		 */
		public void setDebugLevel(int level)
		{
			// This affects only the catalog manager of this resolver's catalog.
			getCatalog().getCatalogManager().debug.setDebug(level);
		}
}
