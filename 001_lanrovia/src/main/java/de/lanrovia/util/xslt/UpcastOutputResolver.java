/*
 * Routes XSLT secondary output to local files when the requested URL carries the unique suffix
 * made by createUniqueOutputURL. resolve makes href absolute against base. For a non-file scheme,
 * or a URL without the marker, it returns null. The first request for a given stripped URL opens a
 * file stream and records its Result in a map keyed by that URL. A later request for the same URL
 * gets a Result that writes to a discarding stream, so only the first writer's output reaches the
 * file. close closes and forgets only the Result held in the map.
 */
package de.lanrovia.util.xslt;

import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.log.StaticLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.OutputURIResolver;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;

public class UpcastOutputResolver implements OutputURIResolver
{

	/**
	 * Discards every byte; it is handed to repeated requests for a file that is already open, so
	 * their output is dropped and does not reopen and truncate the file.
	 */
	private class NullOutputStream extends OutputStream
	{
		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.OutputStream#write(int)
		 */
		public void write( int b ) throws IOException
		{
			// do nothing. this stream is a null stream.
		}

	}
	
	/**
	 * Shared instance returned by getInstance; the public constructor still allows separate
	 * instances, each with its own map.
	 */
	public static UpcastOutputResolver theInstance = new UpcastOutputResolver( );

	/**
	 * Placed between the real URL and a UUID; extractActualURL cuts from here to the end of the
	 * string.
	 */
	private static String SEPARATOR_MARKER = "___UC_unique___";
	/**
	 * Maps each stripped URL to the Result opened for it; an entry means that file is currently
	 * being written.
	 */
	private HashMap<String, Result> streams = new HashMap<String, Result>( );

	private static Object ioGuard = new Object( );

	public UpcastOutputResolver( )
	{
	}

	public static UpcastOutputResolver getInstance( )
	{
		return theInstance;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.saxon.OutputURIResolver#resolve(java.lang.String,
	 * java.lang.String)
	 */
	public synchronized Result resolve( String href, String base ) throws XPathException
	{

		try
		{
			URI resolved;
			// An empty href names the principal output, which is the base itself.
			if ( href.equals( "" ) ) {
				if ( base == null ) {
					throw new DynamicError( "The system identifier of the principal output file is unknown" );
				} else {
					resolved = new URI( base );
				}
			} else {
				resolved = new URI( href );
			}
			// A relative href is resolved against base, e.g. href "out.xml" with base
			// "file:/tmp/a.xsl" gives "file:/tmp/out.xml".
			if ( !resolved.isAbsolute( ) ) {
				if ( base == null ) {
					throw new DynamicError( "The system identifier of the principal output file is unknown" );
				} else {
					resolved = new URI( base ).resolve( href );
				}
			}
			if ( !"file".equals( resolved.getScheme( ) ) ) {
				return null;
			}

			// Example: "file:/tmp/out.xml___UC_unique___1234" strips to "file:/tmp/out.xml"; if
			// nothing was stripped the URL had no marker and null is returned.
			String fileName = resolved.toASCIIString( );
			String origURL = extractActualURL( fileName );
			if ( fileName.equals( origURL ) ) {
				return null;
			} else {
				if ( streams.containsKey( origURL ) ) {
					StreamResult result = new StreamResult( new NullOutputStream( ) );
					result.setSystemId( fileName );
					return result;
				}

				File outputFile = new File( new DiskFile( origURL ).toLocalPathString( ) );

				try {
					// Missing parent directories and an empty file are created; the results of
					// mkdirs and createNewFile are not checked, so a failure surfaces when the
					// FileOutputStream opens.
					if ( !outputFile.exists( ) ) {
						String parent = outputFile.getParent( );
						if ( parent != null ) {
							File parentFile = new File( parent );
							if ( parentFile != null ) {
								if ( !parentFile.exists( ) ) {
									parentFile.mkdirs( );
								}
							}
							outputFile.createNewFile( );
						}
					}
					// The system id keeps the marked name so close can strip it again and find the
					// map entry.
					StreamResult result = new StreamResult( outputFile.toURI( ).toASCIIString( ) );
					result.setSystemId( fileName );
					result.setOutputStream( new FileOutputStream( new DiskFile( origURL ).toLocalPathString( ) ) );
					this.streams.put( origURL, result );
					return result;

				} catch ( IOException e ) {
					throw new DynamicError( "Failed to create output file " + origURL, e );
				}
			}
		} catch ( URISyntaxException e ) {
			throw new DynamicError( "Invalid syntax for base URI", e );
		} catch ( IllegalArgumentException e ) {
			throw new DynamicError( "Invalid URI syntax", e );
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.saxon.OutputURIResolver#close(javax.xml.transform.Result)
	 */
	public synchronized void close( Result output ) throws XPathException
	{

		if ( output.getSystemId( ) == null ) {
			// do nothing
		} else {
			// Identity test: the discard-stream Results share the stripped key but are not the
			// stored object, so closing them leaves the real file open.
			if ( streams.get( extractActualURL( output.getSystemId( ) ) ) == output ) {
				if ( output instanceof StreamResult ) {

					java.io.OutputStream s = ( (StreamResult) output ).getOutputStream( );
					if ( s != null ) {
						OutputProxy.close( null, s, StaticLogger.getLogger( ) );
					}
				}
				streams.remove( extractActualURL( output.getSystemId( ) ) );

			} else {
				// do nothing, we've supplied the Result
			}
		}

	}

	

	/**
	 * Lets a stylesheet request the same file several times under distinct hrefs, e.g.
	 * "file:/tmp/a.xml" becomes "file:/tmp/a.xml___UC_unique___" plus a UUID; resolve writes only
	 * the first.
	 */
	public String createUniqueOutputURL( String url )
	{
		return url+SEPARATOR_MARKER+Utility.generateUUID( );
	}

	private String extractActualURL( String href )
	{
		// The marker has no regex metacharacters; it must be followed by at least one character to
		// match, so a bare trailing marker stays.
		return href.replaceAll( SEPARATOR_MARKER+".+$", "" );
	}
}
