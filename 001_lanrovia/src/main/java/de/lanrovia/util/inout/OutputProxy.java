package de.lanrovia.util.inout;

import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.SyncFailedException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * OutputProxy provides a convenient, uniform access to output materials.
 * The target may be a disk file, a URL, a stream or a writer.
 *
 * The accessor hides from the user all details of how the associated data
 * has to be accessed, and what has to be prepared or cleaned up after the output.
 */
public class OutputProxy
{
  /**
   * logger
   */
  private static LogSource logger = StaticLogger.getLogger();

  /**
  * data
  */
  private String publicId = null;
  private String systemId = null;
  private OutputStream byteStream = null;
  private String encoding = null;
  private Writer characterStream = null;
  private DiskFile diskFile = null;
  private HttpURLConnection httpConnection = null;

  /**
   * Creates an instance.
   * @param diskFile target file
   */
  public OutputProxy (DiskFile diskFile)
  {
    // An absolute file is identified by its URL form, a relative one by its local path. In both
    // cases the file itself is kept, and open() writes through it rather than through the system
    // id.
    if (diskFile.isAbsolute()) {
      setSystemId (diskFile.toURLString());
    } else {
      setSystemId (diskFile.toLocalPathString());
    }

    this.diskFile = diskFile;
  }

  /**
  * Creates an instance with null values which have to be set.
  */
  public OutputProxy ()
  {
  }

  /**
   * Creates an instance with the user specified value for the system id.
   * @param system_id what should happen with system id: e.g. an absolute file
   */
  public OutputProxy (String system_id)
  {
    makeOutputProxyFromSystemID (system_id);
  }

  /**
   * Sets up the proxy from a system id.
   * @param system_id discriminates between files and urls
   */
  protected void makeOutputProxyFromSystemID (String system_id)
  {
    // Only these three prefixes, matched case-sensitively, are kept as a system id with no disk
    // file; anything else is treated as a path. A relative path leaves the system id null, so
    // getSystemId() and toString() show no name, but open() still writes to the file.
    if (system_id.startsWith ("file:") || system_id.startsWith ("http:") || system_id.startsWith ("https:")) {
      setSystemId (system_id);
    } else { // default: local file system path

      diskFile = new DiskFile (system_id);
      if (diskFile.isAbsolute()) {
        setSystemId (diskFile.toURLString());
      }
    }
  }

  /**
  * Creates an instance from the byte stream.
  * @param byte_stream byte stream
  */
  public OutputProxy (OutputStream byte_stream)
  {
    this.setByteStream (byte_stream);
  }

  /**
  * Creates an instance from the character stream.
  * @param chars character stream
  */
  public OutputProxy (Writer chars)
  {
    this.setCharacterStream (chars);
  }

  /**
  * Sets the public identifier for this output source.
  * @param publicId PUBLIC identifier, or null if none is available
  */
  public void setPublicId (String publicId)
  {
    this.publicId = publicId;
  }

  /**
  * Returns the public identifier for this output source.
  * @return the public identifier, or null if none was supplied
  */
  public String getPublicId()
  {
    return publicId;
  }

  /**
  * Sets the system identifier for this output source.
  * @param systemId system identifier (URI), or null if none is available
  */
  public void setSystemId (String systemId)
  {
    this.systemId = systemId;
  }

  /**
  * Returns system identifier as set for this OutputProxy instance.
  * @return: system identifier, or null if none was supplied
  */
  public String getSystemId()
  {
    return systemId;
  }

  /**
  * Returns file into which the request has been directed to.
  * @return: system identifier in local format
  */
  public String getSystemIdLocalFormat()
  {
    return new DiskFile (getSystemId()).toLocalPathString();
  }

  /**
  * Sets the byte stream for this output source.
  * @param byteStream byte stream, or null if none is available
  */
  public void setByteStream (OutputStream byteStream)
  {
    this.byteStream = byteStream;
  }

  /**
  * Opens the proxy and returns the byte stream for this output source.
  * @return byte stream, or null if none was supplied
  */
  public OutputStream getByteStream (boolean quiet)
  throws Exception
  {
    // This getter opens the target if no stream is set yet.
    open (quiet);
    return byteStream;
  }

  /**
   * Specifies an encoding which shall be used to create a stream.
   * @param encoding the encoding
   */
  public void setEncoding (String encoding)
  {
    this.encoding = encoding;
  }

  /**
   * Gets the encoding which shall be used to create a stream.
   * @return the encoding
   */
  public String getEncoding()
  {
    return encoding;
  }

  /**
  * Sets the character stream for this output source.
  * @param charstream character stream, or null if none is available
  */
  public void setCharacterStream (Writer charstream)
  {
    this.characterStream = charstream;
  }

  /**
  * Returns the character stream (java.io.Writer) for this output source.
  * If the character stream is not there, tries to generate one from system Id and/or byte Stream.
  * @param quiet: passed on to open
  * @return writer, or null if none could be created
  */
  public Writer getCharacterStream (boolean quiet)
  throws Exception
  {
    // A writer that is already set wins, even one set from outside, and no stream is opened then.
    if (characterStream != null) {
      return characterStream; // might be already set externally and opened via open
    }

    open (quiet); // probably creates byteStream

    // getByteStream calls open() again. If the first attempt left no stream, this is a second try,
    // so a failing URL is reported twice when quiet is false.
    if (getByteStream (quiet)==null) {
      logger.verbose ("no bytestream specified: unable to create writer");
      return null;
    }

    if (characterStream == null) {
      // Without an encoding set, the writer uses the platform default charset.
      if (getEncoding() != null) {
        setCharacterStream (new OutputStreamWriter (getByteStream (quiet), getEncoding()));
      } else {
        setCharacterStream (new OutputStreamWriter (getByteStream (quiet)));
      }
    }

    return characterStream;
  }

  /**
   * Convenience method for the most common shortcut operation: write to a named encoding.
   * @param encoding name of the character set encoding
   * @exception UnsupportedEncodingException is there is any
   */
  public Writer getCharacterStream (String encoding)
  throws UnsupportedEncodingException,Exception
  {
    // An existing writer is never replaced: the else branch returns it unchanged if a byte stream
    // is set, and null otherwise. The requested encoding only shapes a writer created in this
    // call.
    if (characterStream != null && getEncoding() != null && getEncoding().equals (encoding)) { // already opened

      return this.getCharacterStream (false);

    } else { // shortcut open

      open (false);

      if (byteStream == null) {
        logger.verbose ("no bytestream specified: unable to create writer with specified encoding {0}", encoding);
        return null;
      }

      if (characterStream == null) {
        try {
          // An unknown encoding name leaves characterStream null, so a later call can try again
          // with another name.
          setCharacterStream (new OutputStreamWriter (getByteStream (false), encoding));
        } catch (UnsupportedEncodingException e) {
          logger.debug ("unsupported encoding for writer: {0}", e);
          throw e; // re-throw
        }
      }

      return characterStream;

    }
  }

  /**
  * Convenience method for getting system id path.
  * @return: path part of the system id as URL string, or the empty string if there is no system id
  */
  public String getSystemIdPath()
  {
    if (getSystemId()==null) return "";
    return new DiskFile (getSystemId()).getPathOnly().toURLString();
  }

  /**
  * Convenience method for getting system id file name (base name only, no path).
  * @return: system id name, determined by using the last / separator
  */
  public String getSystemIdName()
  {
    // Only '/' separates, and one trailing '/' is dropped first: "file:/a/b/c.xml" gives "c.xml",
    // "file:/a/b/" gives "b", "/" gives "", and an id without '/' is returned whole.
    String sysid = getSystemId();
    if (sysid == null) {
      return "";
    } else if (sysid.endsWith ("/")) {
      if (sysid.length() > 1) {
        sysid = sysid.substring (0, sysid.length()-1);
      } else {
        sysid = "";
      }
    }
    int lastSlash = sysid.lastIndexOf ("/");
    if (lastSlash >= 0 ) {
      return sysid.substring (lastSlash+1);
    } else {
      return sysid; // not found
    }
  }

  /**
   * Opens the target so that output can be written.
   * Does nothing if a writer or byte stream is already set.
   * @param quiet: passed on when opening a file; if true, a failing URL connection raises its exception,
   *               otherwise a warning is logged
   */
  public void open (boolean quiet)
  throws Exception
  {
    // A stream or writer set from outside takes precedence over the disk file and the system id,
    // and a second call does not reopen.
    if (characterStream != null || byteStream != null) { // already set up
      return;
    }

    // The disk file has priority; the system id is used only when no file was given.
    if (diskFile != null) {

      setByteStream (diskFile.getOutputStream (quiet));

    } else if (systemId != null) {

      // Any id not starting with file:, including one with no scheme, goes to java.net.URL, whose
      // constructor throws MalformedURLException when there is no known protocol.
      if (systemId.startsWith ("file:")) {

        setByteStream (new DiskFile (systemId).getOutputStream (quiet));

      } else { // try url ...

        try {
          URL url = new URL (systemId);
          URLConnection connection  = url.openConnection();
          // URLConnection refuses getOutputStream unless output is enabled before connecting, so
          // this must precede line 324.
          connection.setDoOutput (true);
          connection.setDoInput (connection instanceof HttpURLConnection);
          setByteStream (connection.getOutputStream());
          if (connection instanceof HttpURLConnection) {
            httpConnection = (HttpURLConnection) connection;
          }
        } catch (Exception e) {
          // With quiet false a failure is only logged and byteStream stays null, so getByteStream
          // and getCharacterStream then return null.
          if (quiet) {
            throw e;
          }
          logger.warn ("could not open system id '" + systemId + "': " + e.getMessage());
        }
      }
    }
  }

  /**
   * Syncs and closes the streams associated with the proxy.
   */
  public void close()
  {
    // The fields are cleared even if closing failed. Disk file and system id stay, so a later
    // open() goes to the same target again.
    syncAndClose (getSystemId(), characterStream, byteStream, logger);
    characterStream = null;
    byteStream = null;
    // An HTTP request is buffered and sent only when its response is asked for.
    if (httpConnection != null) {
      try {
        httpConnection.getResponseCode();
      } catch (Exception e) {
        logger.warn ("could not send output to '" + systemId + "': " + e.getMessage());
      }
      httpConnection.disconnect();
      httpConnection = null;
    }
  }

  /**
   * Static close routine for convenience sync and close of existing streams.
   * @param chars character stream, may have a byteStream
   * @param bytes byte stream
   * @param logger logger instance
   */
  public static void close (Writer chars, OutputStream bytes, LogSource logger)
  {
    syncAndClose (null, chars, bytes, logger);
  }

  /**
   * Flushes, syncs and closes the given streams.
   * @param system_id for display only
   * @param chars character stream, may have a byteStream
   * @param bytes byte stream
   * @param logger logger instance, the static logger if null
   * @return true if closing succeeded
   */
  private static boolean syncAndClose (String system_id, Writer chars, OutputStream bytes, LogSource logger)
  {
    if (logger == null) {
      logger = StaticLogger.getLogger();
    }
    if (system_id == null) {
      // With both streams given this reads "< anonymous writer stream >".
      system_id = "< anonymous "
      +(chars != null ? "writer " : "")
      +(bytes != null ? "stream " : "")
      +">";
    }
    try {
      // The writer is flushed first so its buffered characters reach the byte stream before that
      // is flushed and synced to the device.
      if (chars != null) {

        chars.flush();

        if (bytes != null) {
          bytes.flush();

          if (bytes instanceof FileOutputStream) {
            try {
              // Validity is checked before sync. A failing sync is logged, and closing goes on.
              if (((FileOutputStream)bytes).getFD().valid()) {
                ((FileOutputStream)bytes).getFD().sync();
                logger.message (-163,"(Writer close) performed sync on file descriptor for file "+system_id+" # "+((FileOutputStream)bytes).getFD());
              } else {
                logger.message (-164,"(Writer close) no sync on file descriptor because it is already invalid for file "+system_id+" # "+((FileOutputStream)bytes).getFD());
              }
            } catch (Exception e) {
              e.printStackTrace();
              logger.message (-175,"(Writer close) sync on file descriptor "+((FileOutputStream)bytes).getFD()+" FAILED: "+e);
            }
          }
        }
        // An OutputStreamWriter closes its underlying stream too. For a FileOutputStream the block
        // below then finds the descriptor invalid and logs -164 instead of syncing a second time.
        chars.close();
        chars = null;
      }

      if (bytes != null) {
        bytes.flush();

        if (bytes instanceof FileOutputStream) {
          try {
            if (((FileOutputStream)bytes).getFD().valid()) {
              ((FileOutputStream)bytes).getFD().sync();
              logger.message (-163, "(Stream close) performed sync on file descriptor for file "+system_id+" # "+((FileOutputStream)bytes).getFD());
            } else {
              logger.message (-164, "(Stream close) no sync on file descriptor because it is already invalid for file "+system_id+" # "+((FileOutputStream)bytes).getFD());
            }
          } catch (Exception e) {
            e.printStackTrace();
            logger.message (-175, "(Stream close) sync on file descriptor "+((FileOutputStream)bytes).getFD()+" FAILED: "+e);
          }
        }
        bytes.close();
        bytes = null;
      }
    } catch (Exception e) {
      // Any flush or close failure skips the remaining steps, except that the byte stream is
      // still closed, and is reported through the class logger, not the one passed in.
      if (bytes != null) {
        try {
          bytes.close();
        } catch (Exception ignored) {
        }
      }
      OutputProxy.logger.warn ("could not sync and close " + system_id+ ": '" + e);
      return false;
    }
    return true;
  }

  /**
  * flushes all output buffers
  */
  public void flush()
  {
    try {
      // The order is the same as in closing: writer, then byte stream, then device sync. Only
      // SyncFailedException is logged; every other exception is dropped by the outer catch.
      if (characterStream != null) {

        characterStream.flush();

        if (byteStream != null) {

          byteStream.flush();

          if (byteStream instanceof FileOutputStream) {
            if (((FileOutputStream)byteStream).getFD().valid()) {
              try {
                ((FileOutputStream)byteStream).getFD().sync();
                logger.message (-164,"(Writer flush) performed sync on file descriptor "+((FileOutputStream)byteStream).getFD()+" for "+getSystemId());
              } catch (SyncFailedException e) {
                logger.message (-161,"(Writer flush) sync on file descriptor "+((FileOutputStream)byteStream).getFD()+" for "+getSystemId()+" FAILED: "+e);
              }
            }
          }
        }

      } else if (byteStream != null) {

        byteStream.flush();

        if (byteStream instanceof FileOutputStream) {
          if (((FileOutputStream)byteStream).getFD().valid()) {
            try {
              ((FileOutputStream)byteStream).getFD().sync();
              logger.message (-164,"(Stream flush) performed sync on file descriptor "+((FileOutputStream)byteStream).getFD()+" for "+getSystemId());
            } catch (SyncFailedException e) {
              logger.message (-161,"(Stream flush) sync on file descriptor "+((FileOutputStream)byteStream).getFD()+" for "+getSystemId()+" FAILED: "+e);
            }
          }
        }
      }
    } catch (Exception e) {
    };
  }

  /**
   * Checks wether the proxy is opened.
   * @return true if the proxy holds a stream which can be flushed
   */
  public boolean isOpen()
  {
    // Openness is probed by flushing, so this call flushes as a side effect. A stream that fails
    // to flush, such as one already closed, counts as not open.
    if (characterStream != null || byteStream != null) { // opened
      try {
        if (characterStream != null) {
          characterStream.flush();
        }
        if (byteStream != null) {
          byteStream.flush();
        }
        return true;
      } catch (Exception e) {}; // does not matter
    }
    return false;
  }

  /**
  * Provides a basic description of the OutputProxy - good for logging.
  */
  @Override
  public String toString()
  {
    // An empty system id counts as absent.
    if (getSystemId() != null && getSystemId().length() > 0) {
      return getSystemId();
    } else if (characterStream != null) {
      return "<anonymous_Writer>";
    } else if (byteStream != null) {
      return "<anonymous_OutputStream>";
    } else {
      return "<null_output_proxy>";
    }
  }
}
