/*
 * Output target that writes to a DiskFile, a local path, a file:, http: or https: URL, or a stream
 * or writer handed in, and opens the real stream lazily. Constructors only record where to write.
 * The first getByteStream or getCharacterStream call runs open, which creates a byte stream from
 * the kept file, the system id or a URL connection. getCharacterStream wraps that stream in a
 * writer. close flushes, syncs file output to disk and closes both streams, and for HTTP it reads
 * the response so that the request is sent. After close both stream fields are null, so a later
 * get call reopens the same target.
 */
package de.lanrovia.util.inout;

import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.SyncFailedException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Objects;

/***********************************************************************************************************************
 * OutputProxy Der OutputProxy kann auf Files und andere "Streams" wie z.B. URL-Verbindungen
 * schreiben und kapselt damit den Zugriff auf die Streams. OutputProxy hat die Methode close() um
 * die Streams einheitlich zu schliessen.
 **********************************************************************************************************************/
public class OutputProxy
{
	private static LogSource logger = StaticLogger.getLogger();

	/**
	 * An absolute file is recorded by URL and a relative one by local path. The DiskFile itself is
	 * kept, so open writes through it rather than through the system id.
	 */
	public OutputProxy(DiskFile outputFile)
	{
		if (outputFile.isAbsolute())
		{
			this.setSystemId(outputFile.toURLString());
		}
		else
		{
			this.setSystemId(outputFile.toLocalPathString());
		}
		this.file = outputFile;
	}

	public OutputProxy()
	{
		;
	}

	/**
	 * A string with a file:, http: or https: prefix is kept as a URL; anything else becomes a
	 * DiskFile. A relative path leaves the system id null, yet open still writes to the file.
	 */
	public OutputProxy(String systemId)
	{
		if (systemId.startsWith("file:") || systemId.startsWith("http:")
				|| systemId.startsWith("https:"))
		{
			this.setSystemId(systemId);
		}
		else
		{
			file = new DiskFile(systemId);
			if (file.isAbsolute())
			{
				this.setSystemId(file.toURLString());
			}
		}
	}

	/**
	 * A stream given here is used as is; open does nothing while it is set.
	 */
	public OutputProxy(OutputStream os)
	{
		this.setByteStream(os);
	}

	public OutputProxy(Writer cs)
	{
		this.setCharacterStream(cs);
	}

	public void setPublicId(String s)
	{
		publicId = s;
	}

	public String getPublicId()
	{
		return publicId;
	}

	public void setSystemId(String s)
	{
		systemId = s;
	}

	public String getSystemId()
	{
		return systemId;
	}

	/**
	 * Turns the recorded system id back into a local path through DiskFile.
	 */
	public String getSystemIdLocalFormat()
	{
		return (new DiskFile(getSystemId()).toLocalPathString());
	}

	public void setByteStream(OutputStream os)
	{
		byteStream = os;
	}

	/**
	 * Opens the target first if nothing is open yet, passing the flag on to open.
	 */
	public OutputStream getByteStream(boolean exception) throws Exception
	{
		this.open(exception);
		return byteStream;
	}

	/**
	 * Only recorded. The writers built here never set it, so it matters only as the value that
	 * getCharacterStream(String) compares against.
	 */
	public void setEncoding(String s)
	{
		encoding = s;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public void setCharacterStream(Writer cs)
	{
		characterStream = cs;
	}

	/**
	 * An existing writer always wins. Otherwise the byte stream is wrapped in a writer with the
	 * platform default charset. getByteStream calls open again, which does nothing once a stream
	 * exists.
	 */
	public Writer getCharacterStream(boolean exception) throws Exception
	{
		if (characterStream != null)
		{
			return characterStream;
		}
		else
		{
			this.open(exception);
			if (getByteStream(exception) == null)
			{
				logger.verbose("no bytestream specified: unable to create writer");
				return null;
			}
			if (characterStream == null)
			{
				// if there is no writer set -> create one
				setCharacterStream(new OutputStreamWriter(getByteStream(exception)));
			}
			return characterStream;
		}
	}

	/**
	 * If a writer exists and the charset differs from getEncoding, the else branch runs and
	 * returns that same writer, so the charset matters only when the first writer is made. For a
	 * proxy built from a Writer, that branch finds no byte stream and returns null. Opening here
	 * always logs rather than throws.
	 */
	public Writer getCharacterStream(String charset) throws UnsupportedEncodingException,
			Exception
	{
		if ((characterStream != null) && Objects.equals(getEncoding(), charset))
		{
			return getCharacterStream(false);
		}
		else
		{
			this.open(false);
			if (byteStream == null)
			{
				// unable to create writer (no bytestream)
				logger.verbose("no bytestream specified: unable to create writer with specified encoding {0}",
						charset);
				return null;
			}
			if (characterStream == null)
			{
				// if there is no writer set -> create one
				try
				{
					setCharacterStream(new OutputStreamWriter(getByteStream(false), charset));
				}
				catch (UnsupportedEncodingException ex)
				{
					logger.debug("unsupported encoding for writer: {0}", ex);
					throw ex;
				}
			}
			return characterStream;
		}
	}

	/**
	 * Returns the directory part of the system id in URL form, or an empty string when no system
	 * id is recorded.
	 */
	public String getSystemIdPath()
	{
		if (this.getSystemId() == null)
		{
			return "";
		}
		else
		{
			return (new DiskFile(this.getSystemId()).getPathOnly().toURLString());
		}
	}

	public String getSystemIdName()
	{
		String retVal = this.getSystemId();
		if (retVal == null)
		{
			retVal = "";
		}
		else
		{
			if (retVal.endsWith("/"))
			{
				if (retVal.length() > 1)
				{
					retVal = retVal.substring(0, retVal.length() - 1);
				}
				else
				{
					retVal = "";
				}
			}
			int i = retVal.lastIndexOf("/");
			if (i >= 0)
			{
				retVal = retVal.substring(i + 1);
			}
		}

		return retVal;
	}

	/**
	 * Does nothing while either stream is set. Otherwise a kept DiskFile takes precedence over the
	 * system id; file: ids also go through DiskFile, and every other id is opened as a URL
	 * connection for output.
	 */
	public void open(boolean exception) throws Exception
	{
		if ((characterStream == null) && (byteStream == null))
		{
			if (file != null)
			{
				setByteStream(file.getOutputStream(exception));
			}
			else if (systemId != null)
			{
				if (systemId.startsWith("file:"))
				{
					DiskFile f = new DiskFile(systemId);
					setByteStream(f.getOutputStream(exception));
				}
				else
				{
					try
					{
						URL u = new URL(systemId);
						URLConnection conn = u.openConnection();
						// The connection is opened for output; for HTTP the response is read in close().
						conn.setDoOutput(true);
						// Input is enabled only for HTTP, where close reads the response code.
						conn.setDoInput(conn instanceof HttpURLConnection);
						setByteStream(conn.getOutputStream());
						if (conn instanceof HttpURLConnection)
						{
							httpConnection = (HttpURLConnection) conn;
						}
					}
					catch (Exception ex)
					{
						// Without the flag, a failed URL open is only warned about and the byte
						// stream stays null, which the getters report by returning null.
						if (exception)
						{
							throw ex;
						}
						else
						{
							logger.warn("could not open system id '" + systemId + "': "
									+ ex.getMessage());
						}
					}
				}
			}
		}
	}

	// all-in-one closing method
	public void close()
	{
		// The order matters. The writer is flushed before the byte stream so buffered characters
		// reach the file before the sync. The byte stream is closed before the HTTP response is
		// read. Any exception ends the sequence silently, and the finally block still closes and
		// clears both streams.
		try
		{
			if (characterStream != null)
			{
				characterStream.flush();
				if (byteStream != null)
				{
					byteStream.flush();
					// sync() on FileOutputStream
					if (byteStream instanceof FileOutputStream)
					{
						// sync forces the written bytes to the storage device; the validity check
						// skips a descriptor that is already released.
						FileDescriptor fd = ((FileOutputStream) byteStream).getFD();
						if (fd.valid())
						{
							try
							{
								((FileOutputStream) byteStream).getFD().sync();
								logger.message(-164, "(Writer flush) "
										+ "performed sync on file descriptor "
										+ ((FileOutputStream) byteStream).getFD() + " for "
										+ this.getSystemId());
							}
							catch (SyncFailedException sfe)
							{
								logger.message(-161,
										"(Writer flush) sync on file descriptor "
												+ ((FileOutputStream) byteStream).getFD() + " for "
												+ this.getSystemId() + " FAILED: " + sfe);
							}
						}
					}
				}
				// Closing the writer also closes the wrapped stream. For a FileOutputStream, the
				// block below then finds an invalid descriptor and attempts no second sync.
				characterStream.close();
				characterStream = null;
			}
			if (byteStream != null)
			{
				byteStream.flush();
				// sync() on FileOutputStream
				if (byteStream instanceof FileOutputStream)
				{
					FileDescriptor fd = ((FileOutputStream) byteStream).getFD();
					if (fd.valid())
					{
						try
						{
							((FileOutputStream) byteStream).getFD().sync();
							logger.message(-164, "(Stream flush) "
									+ "performed sync on file descriptor "
									+ ((FileOutputStream) byteStream).getFD() + " for "
									+ this.getSystemId());
						}
						catch (SyncFailedException sfe)
						{
							logger.message(-161,
									"(Stream flush) sync on file descriptor "
											+ ((FileOutputStream) byteStream).getFD() + " for "
											+ this.getSystemId() + " FAILED: " + sfe);
						}
					}
				}
				byteStream.close();
				byteStream = null;
			}
			if (httpConnection != null)
			{
				// reading the response code sends the buffered request
				HttpURLConnection conn = httpConnection;
				// Cleared before the read, so a repeated close cannot query the same connection
				// again.
				httpConnection = null;
				conn.getResponseCode();
				// Releases the connection after the response code has been read.
				conn.disconnect();
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			// Runs after both normal and failed closing, so both fields end up null and a later
			// get call reopens the target.
			if (characterStream != null)
			{
				try
				{
					characterStream.close();
				}
				catch (Exception ex)
				{
				}
				characterStream = null;
			}
			if (byteStream != null)
			{
				try
				{
					byteStream.close();
				}
				catch (Exception ex)
				{
				}
				byteStream = null;
			}
		}
	}

	/**
	 * Reports true only if every held stream accepts a flush, and it flushes pending output as a
	 * side effect. A proxy that has not been opened yet reports false.
	 */
	public boolean isOpen()
	{
		if ((characterStream == null) && (byteStream == null))
		{
			return false;
		}
		else
		{
			try
			{
				if (characterStream != null)
				{
					characterStream.flush();
				}
				if (byteStream != null)
				{
					byteStream.flush();
				}
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}
	}

	/**
	 * Uses the same label order as InputProxy.toString: system id first, then writer, then byte
	 * stream.
	 */
	public String toString()
	{
		if ((this.getSystemId() != null) && (this.getSystemId().length() > 0))
		{
			return this.getSystemId();
		}
		else if (characterStream != null)
		{
			return "<anonymous_Reader>";
		}
		else if (byteStream != null)
		{
			return "<anonymous_InputStream>";
		}
		else
		{
			return "<null_input_proxy>";
		}
	}

	/**
	 * Only stored and returned; nothing in this class reads it.
	 */
	private String publicId = null;

	private String systemId = null;

	private OutputStream byteStream = null;

	private String encoding = null;

	private Writer characterStream = null;

	/**
	 * Set by the DiskFile and path constructors. When present, open writes through it instead of
	 * through the system id.
	 */
	private DiskFile file = null;

	/**
	 * Set only for HTTP targets, so that close can send the request and release the connection.
	 */
	private HttpURLConnection httpConnection = null;
}
