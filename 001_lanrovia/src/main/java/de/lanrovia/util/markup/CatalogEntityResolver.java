package de.lanrovia.util.markup;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.log.LogSource;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.apache.xml.resolver.Catalog;
import org.apache.xml.resolver.CatalogManager;
import org.apache.xml.resolver.tools.CatalogResolver;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

/**
 * a default entity resolver for upcast. This resolver acts much like "CatalogResolver" (from org.apache.xml.resover.tools) but
 * provides a list of individual catalogs to be used.<br/><br/>
 * Also has special mechanisms to pass on an external DTD (external subset) instead of attepting to resolve one.
 * @see #addCatalog(String)
 * @see #setCatalogSources(ArrayList)
 */
public class CatalogEntityResolver extends CatalogResolver implements EntityResolver, EntityResolver2 {
    protected LogSource logger;

	static {
		/* setup catalog manager/resolver default (static) behaviour */
		System.setProperty("xml.catalog.ignoreMissing", "yes");
		// Set once per JVM when the class loads, so missing property files are tolerated and each
		// catalog manager reading these properties builds its own catalog instead of sharing one.
		System.setProperty("xml.catalog.staticCatalog", "no");
	}

	/**
	 * add sepcified resolver as a child object. The same resolving process will be called on the child resolver adhearing
	 * to the global resolving configuration rules.
	 * @param child the resolver to be used as a shild in this resolver
	 */
	public synchronized void addResolver(CatalogEntityResolver child) {
		// The child is consulted only at resolve time, in list order, so nothing has to be parsed
		// and the catalog is not reloaded here.
		CatalogSource cs = new CatalogSource(child);
		this.catalogSources.add(cs);
	}

	/**
	 * a list of CatalogSource objects. These objects determine where and how to access the catalog
	 * files evaluated by the catalog resolver system.
	 * @see #catalogSources
	 */
	private ArrayList<CatalogSource> catalogSources = new ArrayList<CatalogSource>();

	/**
	 * hold an external dtd subset for the source currently processed.<br/><br/>
	 * it is handed out as the external subset instead of resolving one when the parser asks for it.
     * @see #isUseExternalSubset()
	 */
	private InputProxy externalSubset = null;

	private boolean useExternalSubset = false;

	/**
	 * get a list of catalog entries currently used to search for external entities referenced by any document
	 * retrieved from resolving systemIDs.
	 */
	public ArrayList<CatalogSource> getCatalogSources() {
		// This is the live list. Entries added to it are consulted by the resolve methods, but
		// locations are parsed into the catalog only when setCatalogSources runs again.
		return catalogSources;
	}

	/**
	 * set the catalog sources to be used (null means an empty list) and set up the catalog system:
	 * system catalogs are loaded, then each location source is parsed as a catalog in the order given.
	 * Errors on single entries are logged as warnings.
	 */
	public void setCatalogSources(ArrayList<CatalogSource> list) {
		if (list == null) {
			catalogSources = new ArrayList<CatalogSource>();
		}
		else {
			// The list is kept by reference, so later changes by the caller show up here.
			catalogSources = list;
		}

		// These mirror the system properties set in the static block, for the case where the
		// static manager was configured before this class loaded.
		CatalogManager.getStaticManager().setUseStaticCatalog(false);
		CatalogManager.getStaticManager().setIgnoreMissingProperties(true);
		try {
			Catalog c = this.getCatalog();
			// System catalogs are loaded first, so the configured locations come after them in
			// catalog order.
			c.loadSystemCatalogs();

			if (catalogSources != null) {
				for (Iterator<CatalogSource> iu = catalogSources.iterator(); iu.hasNext();) {
					CatalogSource src = iu.next();
					try {
						if (src.isLocation()) {
							// The location is turned into a URL string through DiskFile, so plain
							// file paths and URLs can both be parsed.
							c.parseCatalog(new URL((new DiskFile(src.getLocation())).toURLString()));
							this.logger.info("adding '" + src.getLocation() + "' to catalog files being evaluated");
						}
						else if (src.isResolver()) {
							// Resolver entries only need logging here; the resolve methods call
							// them directly.
							this.logger.info("programmatically adding another resolver to catalog entry set");
						}
					}
					catch (Exception e) {
						// A failing entry is logged and the remaining entries are still parsed.
						this.logger.warn("error while parsing catalog entry '" + src.toString() + "': " + e.getMessage());
					}
				}
			}
		}
		catch (Exception e) {
			// Setup failures are only logged, so this setter never throws.
			this.logger.error("error while setting up catalog system", e);
		}
	}

	public CatalogEntityResolver(Pipeline pipeline) {
		super();

		// The pipeline must be non-null; only its logger is kept.
		this.logger = pipeline.getLogger();
	}

	public CatalogEntityResolver(LogSource logger) {
		super();

		this.logger = logger;
	}

	/**
	 * add a child catalog whose URL is specified on this parents level to the list of known catalogs.
	 * @param catalogLocation a location of whatever type this catalog is located at.
	 */
	public synchronized void addCatalog(String catalogLocation) {
		/* use the normalized url of the catalog so that the same catalog
		 * is not added twice under differing locations
		 */
		String catalogLoc = (new DiskFile(catalogLocation)).toURLString().intern();
		CatalogSource cs = new CatalogSource(catalogLoc);
		try {
			// Equality compares normalized location strings, so the same catalog reached through
			// different path spellings is added only once.
			if (!catalogSources.contains(cs)) {
				catalogSources.add(cs);
			}
		}
		catch (Exception e) {
			logger.message(-15, "exception while adding catalog from location: " + catalogLoc, e);
		}

		// This repeats the whole setup, so every listed catalog is parsed again on each call.
		setCatalogSources(catalogSources);
	}

	/*
	 * @see javax.xml.transform.URIResolver#resolve(java.lang.String, java.lang.String)
	 */
	public Source resolve(String href, String base) throws TransformerException {
		// All locations live in one catalog, so a single lookup covers them. The flag makes sure
		// that lookup runs at most once.
		boolean tried = false;
		Source result = null;

		logger.verbose("URIResolver(" + this.getClass().getCanonicalName() + "): trying to resolve {0} against base {1}", href, base);

		if (href.startsWith("jar:")) {
			/* normalize jar URI's */
			href = (new DiskFile(href)).toURLString();
		}

		for (Iterator<CatalogSource> iu = catalogSources.iterator(); iu.hasNext();) {
			CatalogSource src = iu.next();
			// The catalog lookup happens at the position of the first location entry, so resolvers
			// listed before it take precedence.
			if (!tried && src.isLocation()) {
				result = resolveFromCatalog(href, base);
				tried = true;
			}
			else if (src.isResolver()) {
				/* unconditionally invoke a child resolver */
				result = src.getResolver().resolve(href, base);
			}

			// The first non-null result wins, and later entries are skipped.
			if (result != null) {
				break;
			}
		}
		// This covers lists with no location entries: the catalog is still asked, after all child
		// resolvers.
		if (result == null && !tried) {
			/* always resolve through catalog as fallback */
			result = resolveFromCatalog(href, base);
			tried = true;
		}
		
		logger.verbose("...resolved to: {0}", result.getSystemId());
		try {
			// System ids of these forms are reopened through InputProxy so the processor receives
			// a ready byte stream. The system id is kept for relative lookups.
			if (result.getSystemId().startsWith("jar:!") || result.getSystemId().startsWith("jar:file:!"))
				result = new StreamSource(
						new InputProxy(result.getSystemId()).getByteStream(),
						result.getSystemId()
						);
		}
		catch (Exception e) {
			/* wrap exceptions thrown while opening the resolved source */
			logger.verbose("...throwing exception: ", e.toString());
			throw new TransformerException(e);
		}

		return result;
	}
	
	/**
	 * Every catalog failure is wrapped, so callers only ever see TransformerException.
	 */
	private Source resolveFromCatalog(String href, String base) throws TransformerException {
		try {
			return super.resolve(href, base);
		}
		catch (Exception e) {
			/* catalog throws exceptions when it cannot find its enties - wrap them!*/
			logger.verbose("...throwing exception: ", e.toString());
			throw new TransformerException(e);
		}
	}

	/**
	 * resolve a entity against the set of entities in our catalog sources.
	 * if no catalog location was tried, resolve against the catalog as fallback
	 */
	public InputSource resolveEntity(String publicId, String systemId) {
		InputSource result = null;
		boolean tried = false;

		logger.verbose("EntityResolver(" + this.getClass().getCanonicalName() + "): trying to resolve (PUB={0}, SYS={1})", publicId, systemId);

		// Uses the same order as resolve: children before the first location entry, then the
		// single catalog lookup.
		for (Iterator<CatalogSource> iu = catalogSources.iterator(); iu.hasNext();) {
			CatalogSource src = iu.next();

			if (!tried && src.isLocation()) {
				result = resolveEntityFromCatalog(publicId, systemId);
				tried = true;
			}
			else if (src.isResolver()) {
				/* unconditionally invoke a child resolver */
				result = src.getResolver().resolveEntity(publicId, systemId);
			}

			if (result != null) {
				break;
			}
		}
		if (result == null && !tried) {
			/* always resolve through catalog as fallback */
			result = resolveEntityFromCatalog(publicId, systemId);
			tried = true;
		}
		logger.verbose("...resolved to {0}", (result == null ? "(null)" : result.getSystemId()));
		return result;
	}

	private InputSource resolveEntityFromCatalog(String publicId, String systemId) {
		// Returns null when the catalog has no match, which lets the caller fall back.
		InputSource result = super.resolveEntity(publicId, systemId);

		return result;
	}

	/**
	 * Both arguments are ignored. The assigned subset is returned whenever one is set, whatever
	 * the use flag says; null means no subset is added.
	 */
	public InputSource getExternalSubset(String name, String baseURI) throws SAXException, IOException {
		/* no dtd subset defined */
		if (this.externalSubset == null)
			return null;

		Reader r = this.externalSubset.getCharacterStream();
		// An unreadable subset fails loudly rather than yielding an empty DTD.
		if (r == null) {
			throw new IOException("could not read external subset from: " + externalSubset.toString());
		}
		InputSource result = new InputSource(r);
		result.setPublicId(externalSubset.getPublicId());
		result.setSystemId(externalSubset.getSystemId());

		return (InputSource)result;
	}

	/**
	 * manually define a specific DTD subset ([inputProxy]) to be used in the next
	 * conversion. The dtd may be null to signal that no dtd subset should be used at all
	 * @param inputProxy the urlstring (and/or wahtever one may pass to the inputproxy to identify the
	 * DTD Subset to be used for the next resolving process.
	 * @return the last subset being assigned to this entity resolver [instance]
	 */
	public InputProxy swapExternalSubset(InputProxy inputProxy, boolean forceUse) {
		// The previous subset is returned so the caller can restore it after the conversion.
		InputProxy oldSubset = this.externalSubset;
		this.externalSubset = inputProxy;
		// The flag only affects the "[dtd]" path of the four-argument resolveEntity.
		this.useExternalSubset = forceUse;
		return oldSubset;
	}
	
	public final boolean isUseExternalSubset() {
		return this.useExternalSubset;
	}
	
	/**
	 * returns the assigned external subset for "[dtd]" if one is set and its use is forced,
	 * otherwise resolves through the catalogs; if that fails, the system id is taken relative
	 * to the base URI.
	 */
	public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) throws SAXException, IOException {

		// "[dtd]" is the SAX2 name for the external DTD subset.
		if (name.equals("[dtd]") && externalSubset != null && useExternalSubset)
			return getExternalSubset(name, baseURI);

        InputSource iS = resolveEntity(publicId, systemId);
        // If nothing matched, the result is built from the directory of baseURI and the system id,
        // both as DiskFile URL strings. It is never null here.
        if (iS == null) {
			/* not found: use the system id relative to the base URI */
        	iS = new InputSource(DiskFile.calcAbsolutePath((new DiskFile(baseURI)).getPathOnly().toURLString(), (new DiskFile(systemId)).toURLString()));
        }
        return iS;
    }
		
	/**
     * set the debug level of the catalog manager
     */
    public void setDebugLevel(int level) {
    	getCatalog().getCatalogManager().debug.setDebug(level);
    }

}
