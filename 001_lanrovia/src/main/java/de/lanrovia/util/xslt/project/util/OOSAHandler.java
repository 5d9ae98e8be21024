/*
 * Collects oosa elements and their property children into OOSAPropertySet objects keyed by oosaId,
 * and renders a stored set back to XML on request. startElement opens a set on oosa and adds a
 * property for each named property element. endElement stores the current set in the map.
 * startDocument replaces the map, so reusing the handler forgets earlier sets. main parses the
 * file named by the first argument.
 */
package de.lanrovia.util.xslt.project.util;

import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OOSAHandler extends DefaultHandler
{

	/**
	 * Keys are interned oosaId strings; values are the finished sets.
	 */
	private HashMap oosaPropertySets = new HashMap( );
	/**
	 * Set being filled between an oosa start tag and its end tag; property elements are added to
	 * whichever set was started last.
	 */
	private OOSAPropertySet curOOSAPropertySet = null;

	public OOSAHandler( )
	{
		super( );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	public void startDocument( ) throws SAXException
	{
		super.startDocument( );
		oosaPropertySets = new HashMap( );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
	 * java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement( String uri, String localName, String qName, Attributes attributes )
			throws SAXException
	{
		String value;
		// Only local names are compared, so element prefixes are ignored.
		if ( localName.equals( "oosa" ) ) {
			curOOSAPropertySet = new OOSAPropertySet( attributes.getValue( "oosaId" ) );
		} else if ( localName.equals( "property" ) ) {
			// A property without a name attribute is skipped entirely.
			if ( attributes.getValue( "name" ) == null ) {
				return;
			}
			OOSAProperty property = new OOSAProperty( attributes.getValue( "name" ).intern( ) );

			if ( ( value = attributes.getValue( "value" ) ) != null ) {
				property.setValue( value );
			}

			curOOSAPropertySet.addProperty( property );

		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
	 * java.lang.String, java.lang.String)
	 */
	public void endElement( String uri, String localName, String qName ) throws SAXException
	{
		if ( localName.equals( "oosa" ) ) {
			// A later oosa with the same id replaces the earlier set.
			oosaPropertySets.put( curOOSAPropertySet.getId( ).intern( ), curOOSAPropertySet );
		}
	}

	public String render( String id )
	{

		try {
			// An unknown id yields null from the map, and the call on it throws; that, like any
			// other rendering exception, gives an empty oosa element.
			return ( (OOSAPropertySet) oosaPropertySets.get( id ) ).render( );

		} catch ( Exception e ) {
			return "<oosa/>";
		}
	}

	public static void main( String[] args )
	{
		DiskFile f = new DiskFile( args[0] );

		OOSAHandler handler = new OOSAHandler( );
		XMLProcessingConfiguration xp = new XMLProcessingConfiguration( handler );
		try {
			XMLTools.parseSAX( xp, new InputProxy( f ) );

		} catch ( Exception e ) {
			e.printStackTrace( );
		}

		System.out.println( "finished!" );
	}
}
