/*
 * Extends the SAX InputSource so that a path or URL string, by way of DiskFile, yields an opened
 * byte stream and a system id. Byte stream and reader are also kept in local fields; the getters
 * refresh these from the superclass, and close uses them to close the reader before the byte
 * stream. A reader is built lazily from the byte stream, with the platform charset or a named
 * encoding.
 */
package de.lanrovia.util.inout;

import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SyncFailedException;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import org.xml.sax.InputSource;

/**
 * 
 * Klasse versteht File: oder http: 
 * 
 * 
 */
public class InputProxy extends InputSource
{
// -- Members ----------------------------------------------------------------
	private DiskFile				diskFile	= null;

	/**
	 * Local reference to the byte stream inherited from InputSource
	 */
	private InputStream				byteStream = null;

	/**
	 * Local reference to the character stream inherited from InputSource
	 */
	private Reader			charStream = null;

	/**
	 * One logger shared by all instances.
	 */
	private static LogSource logger = StaticLogger.getLogger();

	/**
	 * Chooses how to open by the prefix of the URL string: after jar:! or jar:file:! the rest is a
	 * class-path resource name (jar:file:!/a/b.xml looks up /a/b.xml); file: and anything else go
	 * through URL.openStream. A missing resource makes getResource return null, so toExternalForm
	 * throws; any failure inside the try is logged at debug and leaves no byte stream.
	 */
	public InputProxy (DiskFile diskFile) throws Exception
	{
		super ();
		String candidate = "(n/a)";
		if (diskFile.isAbsolute ()) { setSystemId (diskFile.toURLString ()); }
		try
		{
			candidate = diskFile.toURLString ();
			if (candidate.startsWith ("jar:!"))
			{
				URL u = getClass ().getResource (candidate.substring("jar:!".length ()));
				this.setSystemId (u.toExternalForm ());
				this.setByteStream (byteStream = new BufferedInputStream (getClass ().getResourceAsStream (candidate.substring("jar:!".length ()))));
			}
			else if (candidate.startsWith ("jar:file:!"))
			{
				URL u = getClass ().getResource (candidate.substring("jar:file:!".length ()));
				this.setSystemId (u.toExternalForm ());
				this.setByteStream (byteStream = new BufferedInputStream (getClass ().getResourceAsStream (candidate.substring("jar:file:!".length ()))));
			}
			else if (candidate.startsWith ("file:"))
			{
				setSystemId (candidate);
				this.setByteStream (byteStream = new BufferedInputStream (new URL (candidate).openStream ()));
			}
			else
			{
				setSystemId (candidate);
				this.setByteStream (byteStream = new BufferedInputStream (new URL (candidate).openStream ()));
			}
		}
		catch (Exception e) { logger.debug ("cannot create InputStream from {0}", candidate); }
	}
	
	/**
	 * Same prefix dispatch, except that file: is read through a FileInputStream on
	 * diskFile.getFile(); a failure is logged verbosely and rethrown only when rethrowExceptions
	 * is true.
	 */
	public InputProxy (DiskFile diskFile, boolean rethrowExceptions) throws Exception
	{
		super ();
		String candidate = "(n/a)";
		if (diskFile.isAbsolute ()) { setSystemId (diskFile.toURLString ()); }
		try
		{
			candidate = diskFile.toURLString ();
			if (candidate.startsWith ("jar:!"))
			{
				URL u = getClass ().getResource (candidate.substring("jar:!".length ()));
				this.setSystemId (u.toExternalForm ());
				this.setByteStream (byteStream = new BufferedInputStream (getClass ().getResourceAsStream (candidate.substring("jar:!".length ()))));
			}
			else if (candidate.startsWith ("jar:file:!"))
			{
				URL u = getClass ().getResource (candidate.substring("jar:file:!".length ()));
				this.setSystemId (u.toExternalForm ());
				this.setByteStream (byteStream = new BufferedInputStream (getClass ().getResourceAsStream (candidate.substring("jar:file:!".length ()))));
			}
			else if (candidate.startsWith ("file:"))
			{
				setSystemId (candidate);
				this.setByteStream (byteStream = new BufferedInputStream (new FileInputStream (diskFile.getFile ())));
			}
			else
			{
				setSystemId (candidate);
				this.setByteStream (byteStream = new BufferedInputStream (new URL (candidate).openStream ()));
			}
		}
		catch (Exception e)
		{
			logger.verbose ("cannot create InputStream from {0}", candidate, e);
			if (rethrowExceptions) { throw e; }
		}
	}

/**
 * The InputSource constructor.
 */
	public InputProxy ()
	{
		super ();
	}

/**
 * The InputSource constructor.
 */
	public InputProxy (InputStream byteStream)
	{
		// The local copy lets close reach the stream even if it was set through the constructor
		// only.
		super (byteStream);
		this.byteStream = byteStream;
	}

	public InputProxy (InputStream byteStream, String systemIdentifier)
	{
		super (byteStream);
		this.byteStream = byteStream;
		setSystemId (systemIdentifier);
	}

/**
 * The InputSource constructor.
 */
	public InputProxy (Reader characterStream)
	{
		// The reader goes into the local field so that close closes it.
		super (characterStream);
		this.charStream = characterStream;
	}

	public InputProxy (Reader characterStream, String systemIdentifier)
	{
		super (characterStream);
		this.charStream = characterStream;
		setSystemId (systemIdentifier);
	}

/**
 * The InputSource constructor. 
 *
 *@param systemPath The path or URL of the source.
 */
	public InputProxy (String systemPath) throws Exception
	{
		// Delegates to the one-argument DiskFile constructor, so an open failure is only logged
		// and the proxy ends up with no byte stream.
		this (new DiskFile (systemPath));
	}
	
	@Override
	public InputStream getByteStream ()
	{
		// Also refreshes the local copy, so a stream set later through setByteStream is the one
		// close sees.
		return byteStream = super.getByteStream ();
	}

	@Override
	public Reader getCharacterStream ()
	{
		// An existing reader always wins, whatever its encoding.
		if (super.getCharacterStream () != null) { return charStream = super.getCharacterStream (); }
		if (getByteStream () == null)
		{
			logger.verbose ("no bytestream specified: unable to create reader");
			return null;
		}
		if (super.getCharacterStream () == null)
		{
			// InputStreamReader without a charset decodes with the platform default.
			super.setCharacterStream (charStream = new BufferedReader (new InputStreamReader (getByteStream ())));
		}
		return charStream = super.getCharacterStream ();
	}

/**
 * Get the character stream for this input source, decoded with the given
 * encoding.
 */
	public Reader getCharacterStream (String encoding) throws UnsupportedEncodingException
	{
		// An existing reader is reused when the declared encoding equals the requested one, or when
		// there is no byte stream to decode again (a proxy made from a Reader).
		if (super.getCharacterStream () != null && (getByteStream () == null || super.getEncoding () != null && super.getEncoding ().equals (encoding)))
		{
			return charStream = super.getCharacterStream ();
		}
		// Reached only when a byte stream exists or no reader does; with no byte stream there is
		// nothing to decode, so null is returned.
		if (getByteStream () == null)
		{
			logger.verbose ("no bytestream specified: unable to create reader with specified encoding: {0}", encoding);
			return null;
		}
		// Example: the first call with UTF-8 wraps the byte stream and records UTF-8; a repeat
		// with UTF-8 returns that reader; ISO-8859-1 wraps the same byte stream again and replaces
		// reader and encoding.
		if (super.getCharacterStream () == null || super.getEncoding () == null || !super.getEncoding ().equals (encoding))
		{
			try
			{
				super.setCharacterStream (new BufferedReader (new InputStreamReader (getByteStream (), encoding)));
				super.setEncoding (encoding);
			}
			catch (UnsupportedEncodingException uee)
			{
				// The failed encoding leaves the previous reader and encoding in place; the
				// exception is logged and passed on.
				logger.debug ("unsupported encoding; {0}", encoding, uee);
				throw uee;
			}
		}
		return charStream = super.getCharacterStream ();
	}

	/**
	 * Closes the reader first, then the byte stream; a FileInputStream with a valid descriptor is
	 * synced before closing. Nulling each field makes a second call do nothing, and every
	 * exception is ignored.
	 */
	public void close ()
	{
		try
		{
			if (charStream != null)
			{
				if (byteStream != null && byteStream instanceof FileInputStream && ((FileInputStream)byteStream).getFD ().valid ())
				{
					try
					{
						((FileInputStream)byteStream).getFD ().sync ();
						logger.message (-164, "(Reader close) performed sync on file descriptor " + ((FileInputStream)byteStream).getFD () + " for " + getSystemId ());
					}
					catch (SyncFailedException sfe)
					{
						logger.message (-161, "(Writer close) sync on file descriptor " + ((FileInputStream)byteStream).getFD () + " for " + getSystemId () + " FAILED: " + sfe);
					}
				}
				charStream.close ();
				charStream = null;
			}
			if (byteStream != null)
			{
				if (byteStream instanceof FileInputStream && ((FileInputStream)byteStream).getFD ().valid ())
				{
					try
					{
						((FileInputStream)byteStream).getFD ().sync ();
						logger.message (-164, "(Stream close) performed sync on file descriptor " + ((FileInputStream)byteStream).getFD () + " for " + getSystemId ());
					}
					catch (SyncFailedException sfe)
					{
						logger.message (-161, "(Stream close) sync on file descriptor " + ((FileInputStream)byteStream).getFD () + " for " + getSystemId () + " FAILED: " + sfe);
					}
				}
				byteStream.close ();
				byteStream = null;
			}
		}
		catch (Exception e) { }
	}

/**
 * Sets the system id from a URL or a file path; to be used in proxy implementations.
 */
	protected void makeInputProxyFromSystemID (String systemIdentifier)
	{
		// URL forms are taken as the system id unchanged; anything else is treated as a path, and
		// the system id is set only when that path is absolute, so a relative path leaves it unset
		// but still stored in diskFile.
		if (systemIdentifier.startsWith ("file:")
			|| systemIdentifier.startsWith ("http:")
			|| systemIdentifier.startsWith ("https:"))
		{
			setSystemId (systemIdentifier);
		}
		else
		{
			diskFile = new DiskFile (systemIdentifier);
			if (diskFile.isAbsolute ()) { setSystemId (diskFile.toURLString ()); }
		}
	}

/**
 * Override java.lang.Object.toString().
 */
	@Override
	public String toString ()
	{
		// Preference order: non-empty system id, then a reader, then a byte stream, then a
		// placeholder.
		if (getSystemId () != null && getSystemId ().length () > 0) { return getSystemId (); }
		if (super.getCharacterStream () != null) { return "<anonymous_Reader>"; }
		if (getByteStream () != null) { return "<anonymous_InputStream>"; }
		return "<null_input_proxy>";
	}
}
