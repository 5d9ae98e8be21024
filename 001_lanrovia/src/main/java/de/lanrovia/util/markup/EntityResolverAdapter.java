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
 * EntityResolverAdapter can wrap classes implementing {@link org.xml.sax.EntityResolver}, using thm to serve
 * {@link org.apache.xerces.xni.parser.XMLEntityResolver} API requirements.
 */
public class EntityResolverAdapter implements XMLEntityResolver
{

    private EntityResolver delegate = null;

    public EntityResolverAdapter(EntityResolver serviceInstance)
    {
        this.delegate = serviceInstance;
    }

    /**
     * Passes the public ID and the literal, unexpanded system ID to the delegate. A null result
     * means default resolution.
     */
    @Override
    public XMLInputSource resolveEntity(XMLResourceIdentifier xmlri) throws XNIException, IOException
    {
        try
        {
            InputSource src = this.delegate.resolveEntity(xmlri.getPublicId(), xmlri.getLiteralSystemId());
            if (src == null) return null;
            // The IDs, streams and encoding of the returned source are carried over. The base
            // system ID stays that of the requesting entity.
            XMLInputSource xis = new XMLInputSource(src.getPublicId(), src.getSystemId(), xmlri.getBaseSystemId());
            xis.setByteStream(src.getByteStream());
            xis.setCharacterStream(src.getCharacterStream());
            xis.setEncoding(src.getEncoding());
            return xis;
        } catch (SAXException se)
        {
            // An exception coming from the delegate is passed on to the parser ...
            throw new XNIException(se);
        }
    }
}
