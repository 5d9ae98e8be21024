package de.lanrovia.util.markup;

import java.io.IOException;

import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * convert org.xml.sax entity resolvers to org.apache.xerces.xni entity resolvers
 */
public class XMLEntityResolverWrapper
implements XMLEntityResolver {
	
	private EntityResolver entityResolver = null;
	
	/**
	 * create a new object for converting (currently) SAX resolvers to appropriate the new XERCES OBJECTS
	 */
	public XMLEntityResolverWrapper(EntityResolver resolver) {
		this.entityResolver = resolver;		
	}
	
	/* (non-Javadoc)
	 * @see org.apache.xerces.xni.parser.XMLEntityResolver#resolveEntity(org.apache.xerces.xni.XMLResourceIdentifier)
	 */
	public XMLInputSource resolveEntity(XMLResourceIdentifier resource)
			throws XNIException, IOException {
		
		try {
			// The literal, unexpanded system id is passed to the SAX resolver.
			InputSource oldInputSource = entityResolver.resolveEntity(
					resource.getPublicId(), 
					resource.getLiteralSystemId()
					);
			
			// The public and system ids, the stream and the encoding are carried over. The base
			// stays that of the original resource, and null leaves resolution to
			// Xerces.
			return (oldInputSource == null ? null : oldInputSource.getCharacterStream() != null ? new XMLInputSource(
					oldInputSource.getPublicId(), 
					oldInputSource.getSystemId(), 
					resource.getBaseSystemId(),
					oldInputSource.getCharacterStream(),
					oldInputSource.getEncoding()
					) : new XMLInputSource(
					oldInputSource.getPublicId(), 
					oldInputSource.getSystemId(), 
					resource.getBaseSystemId(),
					oldInputSource.getByteStream(),
					oldInputSource.getEncoding()
					));
		}
		catch (SAXException e) {
			// A SAXException is passed on as an XNIException; an IOException still propagates.
			throw new XNIException(e);
		}
	}

}
