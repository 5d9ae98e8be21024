package de.lanrovia.util.inout.zip2;

import de.lanrovia.upcast.upl.prg.EvaluationException;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Creates ZIP archives from resources below a base folder, or appends them to an existing archive.
 */
public class ZipArchiver
{
  /**
   * Logger.
   */
  private LogSource logger = null;

  /**
   * Constructor with the given logger.
   */
  public ZipArchiver (LogSource logger)
  {
    this.logger = logger;
  }

  /**
   * Constructor using the static logger.
   */
  public ZipArchiver()
  {
    this (StaticLogger.getLogger());
  }

  /**
   * Creates (overwrites) a new ZIP archive.<p>
   *
   * all resources must be included in baseFolder
   *
   * @param archive - zip archive file to be created
   * @param baseFolder folder containing all resources to be added to the archive
   * @param resources sequence of resource&zipOptions-pairs to be added
   */
  public void createZip (DiskFile archive, DiskFile baseFolder, UPLList resources)
  {
    writeZip (archive, baseFolder, resources, false);
  }

  /**
   * Appends to an existing ZIP archive.
   *
   * all resources must be included in baseFolder
   *
   * @param archive - zip archive file to be appended to
   * @param baseFolder folder containing all resources to be added to the archive
   * @param resources sequence of resource&zipOptions-pairs to be added
   */
  public void appendToZip (DiskFile archive, DiskFile baseFolder, UPLList resources)
  {
    writeZip (archive, baseFolder, resources, true);
  }

  /**
   * Writes files to the archive.
   *
   * - all resources must be included in baseFolder
   * - existing entries keep their order; an existing entry is replaced by a new one of the same name,
   *   the remaining new entries follow
   *
   * @param archive - zip archive file to be created
   * @param baseFolder folder containing all resources to be added to the archive
   * @param resources list of resource + zipOptions-pairs
   * @param append - true: appends to an existing ZIP archive, false: creates (overwrites) a new archive
   */
  private void writeZip (DiskFile archive, DiskFile baseFolder, UPLList resources, boolean append)
  {
    OutputStream stream = null;
    ZipOutputStream zipOut = null;
    int l;
    String entryName;
    int method;
    boolean ok = true;
    ArrayList<Pair<ZipEntry,byte[]>> existingEntries = new ArrayList();
    ArrayList<Pair<ZipEntry,InputProxy>> newEntries = new ArrayList();
    ArrayList<Pair<ZipEntry,Object>> entries = new ArrayList();
    UPLList p, options;

    // read the existing zip archive
    try {
      // A zero-length file is skipped because ZipFile rejects an empty archive; such a file is
      // simply overwritten.
      if (append && archive.exists() && archive.getFile().length() > 0) {

        // All existing entry contents are read into memory before line 643 truncates the same
        // file, since reading them afterwards would find it empty. Memory use therefore grows with
        // the uncompressed size of the old archive.
        ZipFile zip = new ZipFile (archive.getFile());
        try {
  
        for (Enumeration entryEnum = zip.entries(); entryEnum.hasMoreElements();) {
          ZipEntry entry = (ZipEntry)entryEnum.nextElement();
          if (entry.isDirectory()) {
            // Directory entries carry no data, so null is stored instead of a byte array.
            existingEntries.add (new Pair ((ZipEntry)entry.clone(), null)); // directory
          } else {
            InputStream is = zip.getInputStream (entry);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte [1024];
            int bytes;
            try {
              for (;(bytes=is.read (buffer)) >= 0;) {
                baos.write (buffer, 0, bytes);
              }
            } finally {
              is.close();
            }
            baos.close();
            ZipEntry copy = (ZipEntry)entry.clone();
            if (copy.getMethod() == ZipEntry.DEFLATED) {
              copy.setCompressedSize (-1);
            }
            existingEntries.add (new Pair (copy, baos.toByteArray()));
          }
        }

        } finally {
          zip.close();
        }
      }
    } catch (Exception e) {
      ok = false;
    }
    
    // On any failure while reading or opening, nothing is written. If the failure came before line
    // 643, the old archive is left as it was.
    if (!ok) {
      logger.message (-95, archive.toLocalPathString());
      return;
    }

    try {
      // Each resource is a pair of entry name and option list, and each option is a pair of name
      // and value. Names and values are matched case-insensitively, and unknown options or method
      // values are ignored, keeping the defaults below.
      for (l=0; l<resources.getLength(); l++) {

        // the resource to be added
        p = (UPLList)resources.getValue(l);
        entryName = p.getValue(0).getAsString();

        options = (UPLList)p.getValue(1);
        method = ZipOutputStream.DEFLATED;
        String prefix = null;
        // D descends into subfolders, F takes files found in folders, and H also takes hidden
        // files. A file named directly is added without F, but is still skipped when hidden and H
        // is absent.
        String searchFlags = "DF"; 

        for (int i=0; i<options.getLength(); i++) {
          p = (UPLList)options.getValue(i);
          String option = p.getValue(0).getAsString().toLowerCase();
          String value = p.getValue(1).getAsString();
          if (option.equalsIgnoreCase("METHOD")) {
            if (value.equalsIgnoreCase("DEFLATED")) {
              method = ZipOutputStream.DEFLATED;
            } else if (value.equalsIgnoreCase("STORED")) {
              method = ZipOutputStream.STORED;
            }
          } else if (option.equalsIgnoreCase("PREFIX")) {
            prefix = value; 
          } else if (option.equalsIgnoreCase("SEARCHFLAGS")) {
            searchFlags = value.toUpperCase(); 
          }              
        }

        // add new entries
        newEntries.addAll (collectEntries (entryName, baseFolder, method, prefix, searchFlags));
      }

      stream = archive.getOutputStream (false); // truncates
      if (stream != null)
        zipOut = new ZipOutputStream (stream);
      else {
        logger.message (-95, archive.toLocalPathString());
        return;
      }
      logger.detail ("ZIP archive {0} could be opened for writing", archive.toLocalPathString());

      // merge the existing and the new entries; new entries replace existing ones of the same name
      boolean merged = false;
      // Existing entries keep their place, a new entry of the same name takes the place of the old
      // one, and the other new entries follow in collection order. For example, old a, b, c and
      // new b', d give a, b', c, d. Only the first new entry of a name replaces an old one; a
      // second is appended, and ZipOutputStream rejects it as a duplicate when it is written.
      while (!merged) {
        if (existingEntries.size() > 0) { // existing entries and new ones ...
          Pair<ZipEntry,byte[]> existing = existingEntries.get (0);
          // look whether there is an entry with same name in the new entries
          int idx = -1;
          for (int i=0; i<newEntries.size(); i++) {
            Pair<ZipEntry, InputProxy> newEntry = newEntries.get (i);
            if ((newEntry.first()).getName().equals ((existing.first()).getName())) {
              idx = i;
              break;
            }
          }
          if (idx > -1) {
            Pair<ZipEntry,InputProxy> newEntry = newEntries.get (idx);
            existingEntries.remove (0);
            entries.add (new Pair ((ZipEntry)newEntry.first(),newEntry.second())); // adds the new entry
            newEntries.remove (idx); // removes the entry in the new entries
            existing = null;
          }

          if (existing != null) {
            entries.add (new Pair ((ZipEntry)existing.first(),existing.second())); // adds the old entry
            existingEntries.remove (0); // removes the entry in the old entries
          }

        } else {
          // simply add all the new entries to entries
          int i;
          for (i=0; i<newEntries.size(); i++) {
            Pair newEntry = (Pair)newEntries.get (i);
            entries.add (new Pair (newEntry.first(), newEntry.second()));
          }
          existingEntries.clear(); // should already be empty
          newEntries.clear();
          merged = true;
        }
      }

      // now write all entries to zip output
      for (int i=0; i<entries.size(); i++) {
        // A failing entry ends the whole loop. Since the file was truncated when opened, the
        // archive then holds only what was written so far, and the old content is lost.
        writeEntry (zipOut, entries.get (i));
      }

      // release the output
      zipOut.flush();
      zipOut.close();

    } catch (ZipException e) {
      logger.message (-1, e.toString(), e);
    } catch (Exception e) {
      logger.message (-1, e.toString(), e);
    } finally {
      // This runs on success as well, after zipOut.close has already closed this stream; on
      // failure it is what releases the file.
      OutputProxy.close (null, stream, logger);
    }
  }

  /**
   * Provides a sequence of data sources and their corresponding entries for an archive.
   */
  private ArrayList<Pair<ZipEntry, InputProxy>> collectEntries (String entryName, DiskFile baseFolder, int method, String prefix, String searchFlags)
  throws EvaluationException
  {
    byte[] buffer = new byte[1024];
    CRC32 crc = new CRC32();
    ArrayList<Pair<ZipEntry, InputProxy>> newEntries = new ArrayList();
    File[] files;
    ZipEntry zipEntry = null;
    InputProxy source = null;

    // use DiskFile Mechanism to normalize the entryName
    DiskFile diskFile = new DiskFile (entryName);

    // check if specific File is (sub)folder of baseFolder
    String baseUrl = baseFolder.toURLStringNoTrailingSeparator();
    String fileUrl = diskFile.toURLStringNoTrailingSeparator();
    if (fileUrl.equals (baseUrl) || fileUrl.startsWith (baseUrl.endsWith ("/") ? baseUrl : baseUrl + "/")) {
      try {
        if (diskFile.isFolder()) {

          // listFiles returns null for a non-folder or an I/O error. A folder itself never becomes
          // an entry, so empty folders do not appear in the archive.
          files = diskFile.getFile().listFiles();
          if (files != null) {
            for (int i=0; i<files.length; i++) {
              if (!files[i].isHidden() || searchFlags.indexOf ('H') > -1 ) {
                if (files[i].isFile() && searchFlags.indexOf ('F') > -1 ) { // scan the files
                  newEntries.addAll (collectEntries ((new DiskFile (files[i])).toLocalPathString(), baseFolder, method, prefix, searchFlags));
                } else if (files[i].isDirectory() && searchFlags.indexOf ('D') > -1) { // scan the sub folders
                  newEntries.addAll (collectEntries ((new DiskFile (files[i])).toLocalPathString(), baseFolder, method, prefix, searchFlags));
                }
              }
            }
          } else {
            throw new UpcastException (
              new LogEvent (-1, "error while creating Zip file entry: \""+diskFile.toURLString()
              +"\" [base: \""+baseFolder.toURLString()+"\"] does not denote a folder, or the folder does not exist/is not readable."));
          }
        } else if (diskFile.getFile().isFile()) {

          // With a prefix only the file name is kept, and the prefix is prepended without a
          // separator: prefix "img/" and file sub/x.png give "img/x.png". Same-named files from
          // different subfolders therefore get the same entry name.
          if (prefix != null) {
            entryName = prefix + diskFile.getName();
          } else {
            // Without a prefix the path relative to the base folder is used: base .../base and
            // file .../base/sub/x.txt leave "/sub/x.txt", stored as "sub/x.txt".
            entryName = diskFile.toURLStringNoTrailingSeparator().substring (baseFolder.toURLStringNoTrailingSeparator().length());
            if (entryName.startsWith ("/")) {
              entryName = entryName.substring (1);
            }
          }
 
          if (!diskFile.getFile().isHidden() || searchFlags.indexOf ('H') > -1 ) {
            logger.detail ("adding file {0} to ZIP archive", entryName);
            zipEntry = new ZipEntry (entryName);
            zipEntry.setMethod (method);
            // ZipOutputStream rejects a STORED entry whose size and CRC are not set before
            // putNextEntry. The file is therefore read once here for the CRC and again when
            // written, and a file that changes in between fails with a size or CRC mismatch.
            if (method == ZipEntry.STORED) {
              // stored entries need size and CRC in advance
              zipEntry.setSize (diskFile.getFile().length());
              zipEntry.setCompressedSize (zipEntry.getSize());
              crc.reset();
              InputStream input = new BufferedInputStream (diskFile.getInputStream (true));
              int read;
              try {
                for (;(read=input.read (buffer))!=-1;) {
                  crc.update (buffer, 0, read);
                }
              } finally {
                input.close();
              }
              zipEntry.setCrc (crc.getValue());
            }
            // The file is not opened until writeEntry, so all sources are read at write time,
            // after the old archive has been truncated.
            source = new InputProxy (diskFile);
            newEntries.add (new Pair (zipEntry, source));
          }
        }
      } catch (Exception ex) {
        // This also wraps the UpcastException thrown above for an unreadable folder.
        throw new UpcastException (ex);
      }
    } else {
      throw new UpcastException (
        new LogEvent (-1, "the file to be added (" + diskFile.toLocalPathString()
        +") has to be inside baseFolder (" + baseFolder.toLocalPathString()+")"));
    }
    return newEntries;
  }

  /**
   * Writes the entry ([File[/Data]]) to the specified stream.
   * @param zipOut stream to the ZIP archive
   * @param entry entry to be written, with its data as byte[] or InputProxy
   * @exception UpcastException if a problem occurs, wrapping the origin exception
   */
  private void writeEntry (ZipOutputStream zipOut, Pair<ZipEntry,Object> entry)
  throws UpcastException
  {
    // Directory entries get a header only, old entries their buffered bytes, and new ones the data
    // streamed from their source.
    try {
      // Put the entry in the zip stream
      zipOut.putNextEntry (entry.first());
      if (entry.first().isDirectory()) { // dircectory without data to be written
        // Complete the entry
        zipOut.closeEntry();
      } else if (entry.second() instanceof byte[]) { // existing entry content stored in a byte[]
        zipOut.write ((byte[])entry.second());
        // Complete the entry
        zipOut.closeEntry();
      } else if (entry.second() instanceof InputProxy) {
        // Transfer bytes from the stream to the ZIP file
        InputProxy input = (InputProxy)entry.second();
        byte[] buffer = new byte[1024];
        InputStream in = input.getByteStream();
        int read;
        try {
          for (;(read=in.read (buffer)) != -1;) {
            zipOut.write (buffer, 0, read);
          }
        } finally {
          // Close the input stream
          input.close();
        }
        // Complete the entry
        zipOut.closeEntry();
      }
    } catch (IOException e) {
      throw new UpcastException (e);
    }
  }

}
