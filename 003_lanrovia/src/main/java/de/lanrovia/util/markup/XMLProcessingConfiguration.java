/*
 * Collects what is needed to set up an XML parser or transformer run: the SAX and JAXP callback
 * objects, free-form feature and property maps, an UpcastDocument and a UnicodeTranslator.
 * setImplementedHandlers fills every handler slot that a single delegate object implements, so one
 * class can serve as content handler, resolver and error handler at once. setUpcastDocument keeps
 * the document in its own field and also in the property map under UPCAST_DOCUMENT_INSTANCE,
 * adding or removing the map entry to match. The map getters hand out the live maps, not copies.
 */
package de.lanrovia.util.markup;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.util.enc.UnicodeTranslator;

import java.util.HashMap;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.URIResolver;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.ext.LexicalHandler;

public class XMLProcessingConfiguration
{
	// --------------------------------------------------------------------------------------------------------------

	public static final String UPCAST_DOCUMENT_INSTANCE="http://upcast.de/jaxp/properties/UpcastDocumentInstance";

	// --------------------------------------------------------------------------------------------------------------

	private EntityResolver entityResolver=null;
	private URIResolver uriResolver=null;
	private ContentHandler contentHandler=null;
	private LexicalHandler lexicalHandler=null;
	private ErrorListener errorListener=null;
	private ErrorHandler errorHandler=null;
	private DTDHandler dtdHandler=null;
	/**
	 * Keys are property names, and values are kept as plain Objects because SAX properties may
	 * hold any type; setProperty with an existing key replaces the old value.
	 */
	private HashMap properties=new HashMap(); // SAX properties do not only contain objects, but "everything too"
	/**
	 * Feature values are stored as given, with no type check; a repeated key replaces the old
	 * value.
	 */
	private HashMap features=new HashMap(); // "
	/**
	 * Mirrored in properties under UPCAST_DOCUMENT_INSTANCE by setUpcastDocument; writing that map
	 * entry directly does not update this field.
	 */
	private UpcastDocument upcastDocument=null;
	private UnicodeTranslator unicodeTranslator=null;

	// --------------------------------------------------------------------------------------------------------------
	
	public XMLProcessingConfiguration()
	{
	}

	// --------------------------------------------------------------------------------------------------------------
	
	public XMLProcessingConfiguration(Object delegate)
	{
		// Every handler interface the delegate implements is registered; with a null delegate no
		// test matches and all slots stay null.
		setImplementedHandlers(delegate);
	}

	// --------------------------------------------------------------------------------------------------------------
	
	public XMLProcessingConfiguration(Object delegate, UpcastDocument upcastDocument)
	{
		setImplementedHandlers(delegate);
		// Handlers are set first, then the document and its property entry; a null document leaves
		// the map without that key.
		setUpcastDocument(upcastDocument);
	}

	// --------------------------------------------------------------------------------------------------------------
	
	public void setUpcastDocument(UpcastDocument document)
	{
		this.upcastDocument=document;
		if(document!=null)
		{
			// Stored in the property map as well, so code that receives only the properties can
			// still find the document under this key.
			setProperty(UPCAST_DOCUMENT_INSTANCE,document);
		}
		else
		{
			// The key is removed rather than set to null, so getProperties no longer reports it at
			// all.
			properties.remove(UPCAST_DOCUMENT_INSTANCE);
		}// if(document!=null)
	}// setUpcastDocument()

	// --------------------------------------------------------------------------------------------------------------

	public void setFeature(String key, Object feature)
	{
		// A later call with the same key replaces the earlier value, and HashMap accepts null as
		// both key and value.
		features.put(key,feature);
	}// setFeature()

	// --------------------------------------------------------------------------------------------------------------
	
	public void setProperty(String key, Object property)
	{
		properties.put(key,property);
	}// setProperty()

	// --------------------------------------------------------------------------------------------------------------
	
	public final ContentHandler getContentHandler()
	{
		return(contentHandler);
	}// getContentHandler()

	// --------------------------------------------------------------------------------------------------------------
	
	public final void setContentHandler(ContentHandler contentHandler)
	{
		// Overwrites any handler that setImplementedHandlers stored earlier, and the reverse also
		// holds: whichever call comes last wins.
		this.contentHandler=contentHandler;
	}// setContentHandler()

	// --------------------------------------------------------------------------------------------------------------
	
	public final EntityResolver getEntityResolver()
	{
		return(entityResolver);
	}// getEntityResolver()

	// --------------------------------------------------------------------------------------------------------------
	
	public final void setEntityResolver(EntityResolver resolver)
	{
		this.entityResolver=resolver;		
	}// setEntityResolver()

	// --------------------------------------------------------------------------------------------------------------
	
	public final LexicalHandler getLexicalHandler()
	{
		return(lexicalHandler);
	}// getLexicalHandler()

	// --------------------------------------------------------------------------------------------------------------
	
	public final void setLexicalHandler(LexicalHandler resolver)
	{
		this.lexicalHandler=resolver;		
	}// setLexicalHandler()

	// --------------------------------------------------------------------------------------------------------------
	
	public final URIResolver getUriResolver()
	{
		return(uriResolver);
	}// getUriResolver()

	// --------------------------------------------------------------------------------------------------------------
	
	public final void setUriResolver(URIResolver uriResolver)
	{
		this.uriResolver=uriResolver;
	}// setUriResolver()

	// --------------------------------------------------------------------------------------------------------------
	
	public final ErrorHandler getErrorHandler()
	{
		return(errorHandler);
	}// getErrorHandler()

	// --------------------------------------------------------------------------------------------------------------
	
	public final void setErrorHandler(ErrorHandler errorHandler)
	{
		this.errorHandler=errorHandler;
	}// setErrorHandler()

	// --------------------------------------------------------------------------------------------------------------
	
	public final ErrorListener getErrorListener()
	{
		return(errorListener);
	}// getErrorListener()

	// --------------------------------------------------------------------------------------------------------------
	
	public final void setErrorListener(ErrorListener errorListener)
	{
		this.errorListener=errorListener;
	}// setErrorListener()

	// --------------------------------------------------------------------------------------------------------------
	
	public final HashMap getFeatures()
	{
		// Returns the live map, so changes made through it alter this configuration directly.
		return features;
	}// getFeatures()

	// --------------------------------------------------------------------------------------------------------------
	
	public final HashMap getProperties()
	{
		// Returns the live map, including any UPCAST_DOCUMENT_INSTANCE entry, so changes made
		// through it alter this configuration.
		return properties;
	}// getProperties()
	
	// --------------------------------------------------------------------------------------------------------------
	
	public final DTDHandler getDtdHandler()
	{
		return dtdHandler;
	}// getDtdHandler()

	// --------------------------------------------------------------------------------------------------------------
	
	public final void setDtdHandler(DTDHandler dtdHandler)
	{
		this.dtdHandler = dtdHandler;
	}// setDtdHandler()

	// --------------------------------------------------------------------------------------------------------------
	
	public UnicodeTranslator getUnicodeTranslator()
	{
		return unicodeTranslator;
	}// getUnicodeTranslator()

	// --------------------------------------------------------------------------------------------------------------
	
	public void setUnicodeTranslator(UnicodeTranslator unicodeTranslator)
	{
		this.unicodeTranslator = unicodeTranslator;
	}// setUnicodeTranslator()
		
	// --------------------------------------------------------------------------------------------------------------
	
	public final void setImplementedHandlers(Object target)
	{
		// Each test stands alone rather than being an else-if, so an object that implements
		// several interfaces fills several slots; slots for interfaces it does not implement keep
		// their earlier values and are not cleared.
		if(target instanceof ContentHandler)
		{
			setContentHandler((ContentHandler) target);
		}
		if(target instanceof DTDHandler)
		{
			setDtdHandler((DTDHandler) target);
		}
		if(target instanceof EntityResolver)
		{
			setEntityResolver((EntityResolver) target);
		}
		if(target instanceof ErrorHandler)
		{
			setErrorHandler((ErrorHandler) target);
		}
		if(target instanceof ErrorListener)
		{
			setErrorListener((ErrorListener) target);
		}
		if(target instanceof LexicalHandler)
		{
			setLexicalHandler((LexicalHandler) target);
		}
		if(target instanceof URIResolver)
		{
			setUriResolver((URIResolver) target);
		}
	}// setImplementedHandlers()

	// --------------------------------------------------------------------------------------------------------------
}// XMLProcessingConfiguration
