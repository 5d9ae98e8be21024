package de.lanrovia.util;

import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A store of typed values under paths whose components are joined by
 * {@link #kPrefpathSeparatorString}. It carries a format type and version, is written as XML and
 * is upgraded between format versions by a chain of {@link PreferenceStore} converters. Pipeline
 * documents, parameter sets, licences and the application preferences are kept in it.
 */
public class Preferences
{
	/** The separator of path components (the section sign, character 167). */
	public static final String kPrefpathSeparatorString = "\u00a7";

	private final TreeMap prefs = new TreeMap();
	private String formatType;
	private int formatVersion;

	public Preferences( String formatType, int formatVersion )
	{
		this.formatType = formatType;
		this.formatVersion = formatVersion;
	}

	/** A copy of the given preferences: their format and entries. */
	public Preferences( Preferences source )
	{
		this( source.formatType, source.formatVersion );
		prefs.putAll( source.prefs );
	}

	public String getFormatType() { return formatType; }
	public void setFormatType( String formatType ) { this.formatType = formatType; }
	public int getFormatVersion() { return formatVersion; }
	public void setFormatVersion( int formatVersion ) { this.formatVersion = formatVersion; }

	/** Joins the components into one preference path. */
	public static String calcPathFromComponents( String[] components )
	{
		return String.join( kPrefpathSeparatorString, components );
	}

	public void setPreference( String path, Object value )
	{
		if ( value == null ) prefs.remove( path ); else prefs.put( path, value );
	}

	public Object getPreference( String path, Object defaultValue )
	{
		Object v = prefs.get( path );
		return v == null ? defaultValue : v;
	}

	public boolean existsPreference( String path ) { return prefs.containsKey( path ); }

	/** Removes the preference at the path, all preferences for null. */
	public void removePreference( String path ) { if ( path == null ) prefs.clear(); else prefs.remove( path ); }

	/** The paths that contain the given text, all paths for null, in path order. */
	public List findPreferences( String part )
	{
		ArrayList result = new ArrayList();
		for ( Iterator it = prefs.keySet().iterator(); it.hasNext(); )
		{
			String key = (String) it.next();
			if ( part == null || key.indexOf( part ) >= 0 ) result.add( key );
		}
		return result;
	}

	public String getPreferenceAsString( String path, String defaultValue )
	{
		Object v = prefs.get( path );
		return v == null ? defaultValue : v.toString();
	}

	public boolean getPreferenceAsBoolean( String path, boolean defaultValue )
	{
		Object v = prefs.get( path );
		return v == null ? defaultValue : v instanceof Boolean ? ( (Boolean) v ).booleanValue() : Boolean.parseBoolean( v.toString().trim() );
	}

	public int getPreferenceAsInt( String path, int defaultValue )
	{
		Number n = number( path );
		return n == null ? defaultValue : n.intValue();
	}

	public long getPreferenceAsLong( String path, long defaultValue )
	{
		Number n = number( path );
		return n == null ? defaultValue : n.longValue();
	}

	public double getPreferenceAsDouble( String path, double defaultValue )
	{
		Number n = number( path );
		return n == null ? defaultValue : n.doubleValue();
	}

	private Number number( String path )
	{
		Object v = prefs.get( path );
		if ( v == null || v instanceof Number ) return (Number) v;
		try
		{
			return Double.valueOf( v.toString().trim() );
		}
		catch ( NumberFormatException e )
		{
			return null;
		}
	}

	public Rectangle getPreferenceAsRectangle( String path, Rectangle defaultValue )
	{
		int[] c = ints( path, 4 );
		return c == null ? defaultValue : new Rectangle( c[0], c[1], c[2], c[3] );
	}

	public Point getPreferenceAsPoint( String path, Point defaultValue )
	{
		int[] c = ints( path, 2 );
		return c == null ? defaultValue : new Point( c[0], c[1] );
	}

	public Dimension getPreferenceAsDimension( String path, Dimension defaultValue )
	{
		int[] c = ints( path, 2 );
		return c == null ? defaultValue : new Dimension( c[0], c[1] );
	}

	/** The integers of a geometry value, as stored or as the text "a,b[,c,d]". */
	private int[] ints( String path, int count )
	{
		Object v = prefs.get( path );
		if ( v instanceof Rectangle ) { Rectangle r = (Rectangle) v; return new int[] { r.x, r.y, r.width, r.height }; }
		if ( v instanceof Point ) { Point p = (Point) v; return new int[] { p.x, p.y }; }
		if ( v instanceof Dimension ) { Dimension d = (Dimension) v; return new int[] { d.width, d.height }; }
		if ( v == null ) return null;
		String[] parts = v.toString().split( "," );
		if ( parts.length != count ) return null;
		int[] c = new int[count];
		for ( int i = 0; i < count; i++ ) c[i] = (int) Double.parseDouble( parts[i].trim() );
		return c;
	}

	public ArrayList getPreferenceAsArray( String path, ArrayList defaultValue )
	{
		Object v = prefs.get( path );
		return v instanceof List ? new ArrayList( (List) v ) : defaultValue;
	}

	public LinkedList getPreferenceAsList( String path, LinkedList defaultValue )
	{
		Object v = prefs.get( path );
		return v instanceof List ? new LinkedList( (List) v ) : defaultValue;
	}

	/**
	 * Brings these preferences to the given format: unchanged when they have it, else through the
	 * first converter that reads their format and writes the wanted one; null when none does.
	 */
	public Preferences convertPreferencesFormat( String type, int version, PreferenceStore[] converters )
	{
		if ( type.equals( formatType ) && version == formatVersion ) return this;
		for ( int i = 0; i < converters.length; i++ )
		{
			if ( converters[i].accepts( formatType, formatVersion ) && converters[i].delivers( type, version ) )
				return converters[i].convert( this, type, version );
		}
		return null;
	}

	/**
	 * Reads entries from an XML document
	 * &lt;preferences type="..." version="n"&gt;&lt;pref name="path" type="String"&gt;value&lt;/pref&gt;...;
	 * a document without type and version is of the unversioned format ("", -1).
	 */
	public boolean read( InputProxy source )
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			Element root = factory.newDocumentBuilder().parse( source ).getDocumentElement();
			formatType = root.getAttribute( "type" );
			formatVersion = root.hasAttribute( "version" ) ? Integer.parseInt( root.getAttribute( "version" ) ) : -1;
			NodeList entries = root.getElementsByTagName( "pref" );
			for ( int i = 0; i < entries.getLength(); i++ )
			{
				Element e = (Element) entries.item( i );
				prefs.put( e.getAttribute( "name" ), readValue( e ) );
			}
			source.close();
			return true;
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	private static Object readValue( Element e )
	{
		String type = e.getAttribute( "type" );
		if ( type.equals( "List" ) )
		{
			ArrayList list = new ArrayList();
			for ( org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling() )
				if ( n instanceof Element ) list.add( readValue( (Element) n ) );
			return list;
		}
		String text = e.getTextContent();
		switch ( type )
		{
			case "Boolean": return Boolean.valueOf( text );
			case "Integer": return Integer.valueOf( text );
			case "Long": return Long.valueOf( text );
			case "Double": return Double.valueOf( text );
			default: return text;
		}
	}

	public boolean write( OutputProxy destination )
	{
		Writer w = null;
		try
		{
			destination.setEncoding( "UTF-8" );
			w = destination.getCharacterStream( "UTF-8" );
			w.write( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<preferences type=\"" + escape( formatType ) + "\" version=\"" + formatVersion + "\">\n" );
			for ( Iterator it = prefs.entrySet().iterator(); it.hasNext(); )
			{
				Map.Entry entry = (Map.Entry) it.next();
				w.write( "  " + writeValue( "pref name=\"" + escape( (String) entry.getKey() ) + "\"", "pref", entry.getValue() ) + "\n" );
			}
			w.write( "</preferences>\n" );
			w.close();
			return true;
		}
		catch ( Exception e )
		{
			return false;
		}
		finally
		{
			if ( w != null ) try { w.close(); } catch ( Exception e ) { }
		}
	}

	private static String writeValue( String open, String tag, Object v )
	{
		if ( v instanceof List )
		{
			StringBuilder sb = new StringBuilder( "<" + open + " type=\"List\">" );
			for ( Iterator it = ( (List) v ).iterator(); it.hasNext(); )
				sb.append( writeValue( "item", "item", it.next() ) );
			return sb.append( "</" + tag + ">" ).toString();
		}
		String text = v instanceof Rectangle ? ( (Rectangle) v ).x + "," + ( (Rectangle) v ).y + "," + ( (Rectangle) v ).width + "," + ( (Rectangle) v ).height
			: v instanceof Point ? ( (Point) v ).x + "," + ( (Point) v ).y
			: v instanceof Dimension ? ( (Dimension) v ).width + "," + ( (Dimension) v ).height
			: String.valueOf( v );
		String type = v instanceof Boolean || v instanceof Integer || v instanceof Long || v instanceof Double ? v.getClass().getSimpleName() : "String";
		return "<" + open + " type=\"" + type + "\">" + escape( text ) + "</" + tag + ">";
	}

	private static String escape( String s )
	{
		return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
	}
}
