/*
 * Holds the handlers, resolvers, features and properties for an XML parse or transform in one
 * object, for code elsewhere to read and apply. Handler slots are filled one by one through the
 * setters or together by setImplementedHandlers, which sorts a single object into every slot whose
 * interface it implements.
 */
package de.lanrovia.util.markup;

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
	private EntityResolver entityResolver=null;
	private URIResolver uriResolver=null;
	private ContentHandler contentHandler=null;
	private LexicalHandler lexicalHandler=null;
	private ErrorListener errorListener=null;
	private ErrorHandler errorHandler=null;
	private DTDHandler dtdHandler=null;
	
	/**
	 * Feature and property values are kept by name; setting a name again replaces its value, and
	 * the getters return these same maps, so changes made through them are seen here.
	 */
	private HashMap properties=new HashMap();
	private HashMap features=new HashMap();
	
	public XMLProcessingConfiguration()
	{
		
	}
	
	/**
	 * Equal to the no-argument constructor followed by setImplementedHandlers; a null handler
	 * leaves every slot null.
	 */
	public XMLProcessingConfiguration(Object handler)
	{
		setImplementedHandlers(handler);
	}
	
	public void setFeature(String name, Object value)
	{
		features.put(name, value);
	}
	
	public void setProperty(String name, Object value)
	{
		properties.put(name, value);
	}

	public final ContentHandler getContentHandler()
	{
		return contentHandler;
	}

	public final void setContentHandler(ContentHandler contentHandler)
	{
		this.contentHandler = contentHandler;
	}

	public final EntityResolver getEntityResolver()
	{
		return entityResolver;
	}

	public final void setEntityResolver(EntityResolver entityResolver)
	{
		this.entityResolver = entityResolver;
	}

	public final LexicalHandler getLexicalHandler()
	{
		return lexicalHandler;
	}

	public final void setLexicalHandler(LexicalHandler lexicalHandler)
	{
		this.lexicalHandler = lexicalHandler;
	}

	public final URIResolver getUriResolver()
	{
		return uriResolver;
	}

	public final void setUriResolver(URIResolver uriResolver)
	{
		this.uriResolver = uriResolver;
	}

	public final ErrorHandler getErrorHandler()
	{
		return errorHandler;
	}

	public final void setErrorHandler(ErrorHandler errorHandler)
	{
		this.errorHandler = errorHandler;
	}

	public final ErrorListener getErrorListener()
	{
		return errorListener;
	}

	public final void setErrorListener(ErrorListener errorListener)
	{
		this.errorListener = errorListener;
	}

	public final HashMap getFeatures()
	{
		return features;
	}

	public final HashMap getProperties()
	{
		return properties;
	}

	public final DTDHandler getDtdHandler()
	{
		return dtdHandler;
	}

	public final void setDtdHandler(DTDHandler dtdHandler)
	{
		this.dtdHandler = dtdHandler;
	}
	
	/**
	 * Each check is independent, so one object can fill several slots and slots it does not fit
	 * keep their earlier value; a SAX DefaultHandler, for example, fills the content, DTD,
	 * entity-resolver and error-handler slots and leaves the other three unchanged. The setters
	 * are final, so a subclass cannot change this mapping.
	 */
	public final void setImplementedHandlers(Object handler)
	{
		if(handler instanceof ContentHandler)
		
			setContentHandler((ContentHandler)handler);
		
		if(handler instanceof DTDHandler)
			setDtdHandler((DTDHandler)handler);
		
		if(handler instanceof EntityResolver)
			setEntityResolver((EntityResolver)handler);
		
		if(handler instanceof ErrorHandler)
			setErrorHandler((ErrorHandler)handler);
		
		if(handler instanceof ErrorListener)
			setErrorListener((ErrorListener)handler);
		
		if(handler instanceof LexicalHandler)
			setLexicalHandler((LexicalHandler)handler);
		
		if(handler instanceof URIResolver)
			setUriResolver((URIResolver)handler);			
	}
	
	
}
