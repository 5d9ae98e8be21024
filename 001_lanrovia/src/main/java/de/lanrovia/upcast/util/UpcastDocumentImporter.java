package de.lanrovia.upcast.util;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;

/**
 * This class is a generic importer class representation for an importer which
 * writes into an UpcastDocument.
 * 
 */
public abstract class UpcastDocumentImporter {
    // the internal namespace URI
    private static final String upCastNamespaceURI = "http://www.infinity-loop.de/namespace/2006/upcast-internal";
    
    // stock class to handle RTF conversion in case we find anything
    protected RtfImporter rtfImporter = null;
    
    // the LogSource instance to use
    private LogSource logger = StaticLogger.getLogger();
    
    // the document to import into
    private UpcastDocument udoc = null;

//-------------------------------------------------------------------------------------------
    /**
     * create the importer base, initialized with an UpcastDocument instance
     * @param udoc the document into which to import
     */
    public UpcastDocumentImporter(UpcastDocument udoc) {
		// udoc must be non-null, because its pipeline is dereferenced here. The pipeline's logger
		// then replaces the static logger.
		super();
        this.udoc = udoc;
        this.logger = udoc.getPipeline().getLogger();
	}

    /**
     * resets the importer to a clean, uninitialized state
     */
    protected void reset(){
        // report if the document is not initialized
        if(udoc==null || udoc.getNamespaceManager()==null)
        	logger.message(-177,null);
    }

    /**
     * accessor for the LogSource instance, in case the implement
     *  needs that
     * @return the LogSource instance to which to write messages
     */
    protected LogSource getLogger(){
        return logger;
    }
    
    /**
     * accessor for the UpcastDocument instance, in case the
     *  implement needs that
     * @return the Upcast document instance to which to set
     *  content, or null if we don't have one (anymore)
     */
    protected UpcastDocument getDoc(){
        return udoc;
    }
    
    /**
     * delivers the associated Pipeline instance
     * @return the same as getDoc().getPipeline();
     */
    protected Pipeline getPipeline(){
        return udoc.getPipeline();
    }
    
    /**
     * this is called by importDocument() after performImport()
     */
    protected void cleanup(){
        
    }
    
    /**
     * the principal importing call: calls reset(), performImport()
     *  and cleanup() in this order
     */
    public void importDocument(){
        // Subclasses can rely on this order: reset, then performImport, then cleanup.
        reset();
        performImport();
        cleanup();
    }

    /**
     * the importer method which needs to be implemented
     *  and is called by importDocument()
     */
    protected abstract void performImport();
}
