/*
 * Builds a Zip archive on disk from files chosen by an entry spec list, either fresh or by merging
 * into an existing archive. create and append both call writeArchive. In append mode, writeArchive
 * first loads every existing entry and its bytes into memory. It then asks collectEntries to turn
 * each spec into (ZipEntry, InputProxy) pairs, merges them with the old entries by name, and
 * passes each resulting pair to writeEntry in order. The target is truncated only after all
 * entries have been collected, so a bad spec is caught before the existing archive is lost.
 */
package de.lanrovia.util.inout.zip;

import de.lanrovia.upcast.upl.prg.UPLException;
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

/** makes use of classes in java.util.zip in order to create Zip archives
 * from entries of a given entry spec list.
 * <br />
 * When an existing archive is supplemented, its entries keep their original order;
 * an original entry whose name matches one of the given entries is replaced by that entry
 * at the same position. All other given entries are added at the end of the archive.
 */
public class ZipArchiver
    {
      /**
       * Receives all progress and error reports; writeArchive reports failures here and never
       * throws them to the caller.
       */
      private LogSource logSource=null;

/** same as ZipArchiver(StaticLogger.getLogger()) */
     public ZipArchiver ()
       {
         // Delegates so that both constructors leave logSource set before any archive method runs.
         this(StaticLogger.getLogger());
       }

/** creates a new ZipArchiver instance
    @param logSource the log source messages are reported to
 */
     public ZipArchiver (LogSource logSource)
       {
         this.logSource = logSource;
       }


/** creates a new Zip archive (an existing one is overwritten) from the entries
 *  given in the entry spec list.
 *  @param target the (absolute)path to the archive file to be created
 *  @param sourcefolder the folder the archive entries have to reside in
 */
      public void create (DiskFile target, DiskFile sourcefolder, UPLList entrySpecList)
        {
           // With supplement false, no existing content is read, so the target ends up holding
           // only the collected entries.
           writeArchive(target, sourcefolder, entrySpecList, false);
        }


/** adds the entries given in the entry spec list to an existing Zip archive.
 *  Entries originally in the archive keep their position; those with the same name as
 *  a given entry are replaced by it. The remaining given entries are added at the end.
 *  @param target the (absolute)path to the archive file to be created or enhanced
 *  @param sourcefolder the folder the archive entries have to reside in
 */
      public void append (DiskFile target, DiskFile sourcefolder, UPLList entrySpecList)
        {
           // If the target is missing or empty, this behaves like create, because writeArchive
           // skips the read phase in that case.
           writeArchive(target, sourcefolder, entrySpecList, true);
        }

///////////////////////////////////////////////////////////////////////////////
//    private/protected methods
///////////////////////////////////////////////////////////////////////////////


      private void writeArchive (DiskFile target, DiskFile basefolder, UPLList entrySpecList, boolean supplement)
        {
           OutputStream output=null;
           ZipOutputStream zipoutput=null;
           Pair<ZipEntry,Object> pair=null;
           // origList holds the existing archive's entries in their stored order, paired with a
           // byte[] (or null for directories). supplementList holds the newly collected entries
           // paired with an InputProxy. newList receives the merged write order.
           ArrayList<Pair<ZipEntry,Object>> origList=new ArrayList<Pair<ZipEntry,Object>>();
           ArrayList<Pair<ZipEntry,Object>> supplementList=new ArrayList<Pair<ZipEntry,Object>>();
           ArrayList<Pair<ZipEntry,Object>> newList=new ArrayList<Pair<ZipEntry,Object>>();
           ZipFile    inZipFile=null;
           boolean    targetAvailable=false;
           UPLList currentEntrySpec=null;
           String  currentEntryName=null;
           UPLList currentEntryAttribSet=null;
           int     method=ZipEntry.DEFLATED;
           String  optionName=null;
           String  optionValue=null;
           // The default flags pick folders and files but not hidden ones; collectEntries checks
           // for the letters D, F and H.
           String  searchFlags="DF";
           String  entryPrefix=null;
           ArrayList<Pair<ZipEntry,InputProxy>> addedEntries=null;


           // Any exception while reading the old archive, such as a target that is not a valid Zip
           // file, leaves targetAvailable false, so nothing is written and the target stays
           // untouched.
           try
             {
                // first, read in existing zip file's contents, entry by entry
                if (supplement && (target.exists()) && (target.getFile().length()>0))
                  {
                     // All existing entry data is copied into memory here, because the same file
                     // is reopened and truncated for output later.
                     byte buf[]=new byte[1024];
                     int len=0;
                     InputStream in=null;
                     ByteArrayOutputStream streamBuf=null;
                     inZipFile=new ZipFile(target.getFile());
                     Enumeration e=inZipFile.entries();
                     while (e.hasMoreElements())
                       {
                          ZipEntry entry=(ZipEntry)(e.nextElement());
                          ZipEntry outentry=null;
                          // Directory entries carry no data, so null is stored as their content
                          // and writeEntry only writes their header.
                          if (entry.isDirectory())
                            {
                               outentry=(ZipEntry)(entry.clone());
                               origList.add(new Pair<ZipEntry,Object>(outentry,null));
                            }
                          else
                            {
                               in=inZipFile.getInputStream(entry);
                               streamBuf=new ByteArrayOutputStream();
                               try
                                 {
                                    // Reads until read returns -1, so the whole uncompressed entry
                                    // ends up in streamBuf.
                                    while ((len=in.read(buf))>=0)
                                      {
                                         streamBuf.write(buf,0,len);
                                      }
                                 }
                               finally
                                 {
                                    in.close();
                                 }
                               streamBuf.close();
                               outentry=(ZipEntry)(entry.clone());
                               // the compressed size is determined again when the entry is written
                               if (outentry.getMethod()==ZipEntry.DEFLATED) outentry.setCompressedSize(-1);
                               origList.add(new Pair<ZipEntry,Object>(outentry,streamBuf.toByteArray()));
                            }
                       }
                     // The ZipFile must be closed before the same file is opened for writing; the
                     // reference is cleared so the catch block does not close it twice.
                     inZipFile.close(); inZipFile=null;
                  }
                targetAvailable=true;
             }
           catch (Exception e)
             {
                if (inZipFile!=null) try { inZipFile.close(); } catch (Exception ce) {}
                targetAvailable=false;
             }
           if (!targetAvailable)
             {
                // The message code -95 and the target path are reported, and the method ends
                // without touching the target.
                this.logSource.message(-95, target.toLocalPathString());
             }
           else
             {
                try
                  {
                       // here we parse the spec list and ...
                       for (int mainlooper=0; mainlooper<entrySpecList.getLength(); mainlooper++)
                         {
                            // add selected new entries to the list of entries to be written:
                            currentEntrySpec=(UPLList)(entrySpecList.getValue(mainlooper));
                            // first, get path information (has to lie inside basefolder)
                            currentEntryName=currentEntrySpec.getValue(0).getAsString();
                            // Item 1 must be a UPLList; anything else fails the cast, which is
                            // caught at the end and logged, and no archive is written.
                            currentEntryAttribSet=(UPLList)(currentEntrySpec.getValue(1));
                            // every entry starts with the default attributes
                            method=ZipEntry.DEFLATED;
                            // These are reset for every spec so that one spec's options do not
                            // carry over to the next.
                            entryPrefix=null;
                            searchFlags="DF";
                            // now, get attribute information
                            for (int looper=0; looper<currentEntryAttribSet.getLength(); looper++)
                              {
                                 // Reuses currentEntrySpec for the option pair; this is harmless
                                 // because the entry's path has already been read into
                                 // currentEntryName.
                                 currentEntrySpec=(UPLList)(currentEntryAttribSet.getValue(looper));
                                 optionName=currentEntrySpec.getValue(0).getAsString().toLowerCase();
                                 optionValue=currentEntrySpec.getValue(1).getAsString();
                                 // Option names and METHOD values that are not recognised are
                                 // ignored, and the defaults set above stay in force.
                                 if (optionName.equalsIgnoreCase("METHOD"))
                                   {
                                      if (optionValue.equalsIgnoreCase("DEFLATED"))
                                        {
                                           method=ZipEntry.DEFLATED;
                                        }
                                      else
                                        if (optionValue.equalsIgnoreCase("STORED"))
                                          {
                                             method=ZipEntry.STORED;
                                          }
                                   }
                                 else
                                   if (optionName.equalsIgnoreCase("PREFIX"))
                                     {
                                        entryPrefix=optionValue;
                                     }
                                   else
                                     if (optionName.equalsIgnoreCase("SEARCHFLAGS"))
                                       {
                                          // Upper-casing lets lower-case flags such as "dfh" match
                                          // the letter checks in collectEntries.
                                          searchFlags=optionValue.toUpperCase();
                                       }
                              }
                            // Throws if the path lies outside basefolder or a folder cannot be
                            // listed. This happens before the target is opened, so the old archive
                            // is left intact.
                            addedEntries=collectEntries(currentEntryName, basefolder, method, entryPrefix, searchFlags);
                            // The raw cast lets the InputProxy-typed pairs join the Object-typed
                            // list; writeEntry later tells the two content types apart with
                            // instanceof.
                            supplementList.addAll((ArrayList)addedEntries);
                         }
                       // now, check if a creatable zip archive can be accessed (this truncates it,
                       // so it is done only after all entries were collected)...
                       output=target.getOutputStream(false);
                       // A null stream counts as an unavailable target.
                       if (output==null)
                         {
                            // The same code -95 is logged as for an unreadable old archive;
                            // returning here still runs the finally block below with a null
                            // stream.
                            this.logSource.message(-95, target.toLocalPathString());
                            return;
                         }
                       zipoutput=new ZipOutputStream(output);
                       // The message is logged at detail level with the path filled into {0}.
                       this.logSource.detail("ZIP archive {0} could be opened for writing", target.toLocalPathString());
                       // at this point, supplementList contains entries that must be kept in
                       // the zip file that is being created and/or entries that must be added
                       // (replacing existent ones). All other (=the remaining entries in
                       // origList) can be added simply at the end.
                       boolean loop2finished=false;
                       // Merge example: an original archive [a, b, c] plus supplements [c, d]
                       // gives newList [a, b, c(new), d]. The old c is dropped, and d is appended
                       // after all originals.
                       Pair<ZipEntry,Object> curPair=null;
                       Pair<ZipEntry,Object> curOrigPair=null;
                       // Each pass consumes the head of origList, so the loop runs once per
                       // original entry plus one final pass. That last pass appends what remains
                       // of supplementList and ends the loop.
                       while (!loop2finished)
                         {
                            if (origList.size()>0)
                              {
                                 curOrigPair=origList.get(0);
                                 for (int j=0; j<supplementList.size(); j++)
                                   {
                                      curPair=supplementList.get(j);
                                      // Names must match exactly, case included. Only the first
                                      // supplement with a matching name replaces the original; a
                                      // second supplement with the same name stays in the list and
                                      // is appended at the end, where ZipOutputStream rejects it
                                      // as a duplicate entry.
                                      if (curPair.first().getName().equals(curOrigPair.first().getName()))
                                        {
                                           // match found, the new entry replaces the original one
                                           origList.remove(0);
                                           pair=new Pair<ZipEntry,Object>(curPair.first(),curPair.second());
                                           newList.add(pair);
                                           // remove selected supplement entry (prevent duplicate entry)
                                           supplementList.remove(j);
                                           // Setting this to null tells the check below that the
                                           // head entry has already been replaced, so it is not
                                           // added a second time.
                                           curOrigPair=null;
                                           break;
                                        }
                                   }
                                 // No supplement with the same name was found, so the original
                                 // entry and its buffered bytes are kept in place.
                                 if (curOrigPair!=null)
                                   {
                                      // this entry does not need to be updated, just fill it back in the list:
                                      pair=new Pair<ZipEntry,Object>(curOrigPair.first(),curOrigPair.second());
                                      newList.add(pair);
                                      origList.remove(0);
                                   }
                              }
                            else
                              {
                                 // Supplements that replaced nothing keep the order in which the
                                 // specs and folder scans produced them.
                                 for (int j=0; j<supplementList.size(); j++)
                                   {
                                      curPair=supplementList.get(j);
                                      pair=new Pair<ZipEntry,Object>(curPair.first(),curPair.second());
                                      newList.add(pair);
                                   }
                                 origList.clear();
                                 supplementList.clear();
                                 loop2finished=true;
                              }
                         }
                       // Writing goes strictly in newList order, so the archive's entry order
                       // follows the merge described above.
                       for (int looper3=0; looper3<newList.size(); looper3++)
                         {
                            writeEntry(zipoutput, newList.get(looper3));
                         }
                     zipoutput.flush();
                     // Closing the ZipOutputStream writes the central directory; without it, the
                     // archive cannot be read.
                     zipoutput.close();
                  }
                catch (ZipException e)
                  {
                     // ZipExceptions, such as a duplicate entry name, are logged with code -1 and
                     // the exception; the caller gets no exception.
                     this.logSource.message(-1,e.toString(), e);
                  }
                catch (Exception e)
                  {
                     this.logSource.message(-1, e.toString(), e);
                  }
                finally
                  {
                     // Runs on every path, including the early return with a null stream.
                     OutputProxy.close(null, output, this.logSource);
                  }
             }
        }


/** @return ArrayList of (ZipEntry,InputProxy) */
      private ArrayList<Pair<ZipEntry,InputProxy>> collectEntries (String xpath, DiskFile basefolder, int comprMode, String xpathPrefix, String searchFlags)
          throws UPLException
        {
           // Recursively expands one path into (ZipEntry, InputProxy) pairs. A folder yields the
           // entries of its eligible children; a plain file yields a single entry. Folders never
           // get their own directory entry.
           byte buf[]=new byte[1024];
           BufferedInputStream bis=null;
           CRC32 checksum=new CRC32();
           ZipEntry zipentry=null;
           ArrayList<Pair<ZipEntry,InputProxy>> entries=new ArrayList<Pair<ZipEntry,InputProxy>>();
           File[] scanresult=null;
           DiskFile current=new DiskFile(xpath);
           String name=null;
           String baseURL=basefolder.toURLStringNoTrailingSeparator();
           String currentURL=current.toURLStringNoTrailingSeparator();
           // Containment is checked on URL strings with a trailing slash. For base file:/a/b,
           // file:/a/b/c.txt passes but file:/a/bc.txt fails, because it does not start with
           // file:/a/b/.
           if (currentURL.equals(baseURL) || currentURL.startsWith(baseURL.endsWith("/") ? baseURL : baseURL+"/"))
             {
                try
                  {
                     if (current.isFolder())
                       {
                          scanresult=current.getFile().listFiles();
                          // listFiles returns null when the path cannot be listed; this is turned
                          // into an UpcastException carrying a LogEvent.
                          if (scanresult==null)
                            {
                               throw new UpcastException(new LogEvent(-1, "error while creating Zip file entry: \""+current.toURLString()+"\" [base: \""+basefolder.toURLString()+"\"] does not denote a folder, or the folder does not exist/is not readable."));
                            }
                          for (int looper=0; looper<scanresult.length; looper++)
                            {
                               // Hidden children are skipped unless searchFlags contains H.
                               if (!scanresult[looper].isHidden() || (searchFlags.indexOf('H')>-1))
                                 {
                                    // F enables the files inside a scanned folder. A path given
                                    // directly in the spec is still added without F, because the
                                    // file branch below does not check F.
                                    if (scanresult[looper].isFile() && (searchFlags.indexOf('F')>-1))
                                      {
                                         entries.addAll(collectEntries(new DiskFile(scanresult[looper]).toLocalPathString(), basefolder, comprMode, xpathPrefix, searchFlags));
                                      }
                                    else
                                      {
                                         // With D set, subfolders are scanned recursively with the
                                         // same flags and prefix; without D, their whole content
                                         // is left out.
                                         if (scanresult[looper].isDirectory() && (searchFlags.indexOf('D')>-1))
                                           {
                                              entries.addAll(collectEntries(new DiskFile(scanresult[looper]).toLocalPathString(), basefolder, comprMode, xpathPrefix, searchFlags));
                                           }
                                      }
                                 }
                            }
                       }
                     else
                       {
                          if (current.getFile().isFile())
                            {
                               if (xpathPrefix!=null)
                                 {
                                    // With a prefix, the entry name is the prefix plus
                                    // current.getName(), and any folder structure below basefolder
                                    // is not kept. For example, a prefix of docs/ gives docs/
                                    // followed by that name.
                                    name=xpathPrefix+current.getName();
                                 }
                               else
                                 {
                                    // Without a prefix, the name is the path relative to
                                    // basefolder. For base file:/a/b and file file:/a/b/sub/x.txt,
                                    // the substring is /sub/x.txt, and stripping the slash gives
                                    // sub/x.txt.
                                    name=current.toURLStringNoTrailingSeparator().substring(basefolder.toURLStringNoTrailingSeparator().length());
                                    if (name.startsWith("/")) name=name.substring(1);
                                 }
                               // Hidden files are kept only with H. This also applies to a hidden
                               // file named directly in the spec.
                               if (!current.getFile().isHidden() || (searchFlags.indexOf('H')>-1))
                                 {
                                    this.logSource.detail("adding file {0} to ZIP archive", name);
                                    zipentry=new ZipEntry(name);
                                    zipentry.setMethod(comprMode);
                                    // ZipOutputStream needs size, compressed size and CRC-32
                                    // before a STORED entry is written, so the file is read once
                                    // here just for the checksum and read again when the entry is
                                    // written.
                                    if (comprMode==ZipEntry.STORED)
                                      {
                                         zipentry.setSize(current.getFile().length());
                                         zipentry.setCompressedSize(zipentry.getSize());
                                         checksum.reset();
                                         bis=new BufferedInputStream(current.getInputStream(true));
                                         int read=0;
                                         try
                                           {
                                              while ((read=bis.read(buf))!=-1)
                                                {
                                                   checksum.update(buf,0,read);
                                                }
                                           }
                                         finally
                                           {
                                              bis.close();
                                           }
                                         zipentry.setCrc(checksum.getValue());
                                      }
                                    // Only the ZipEntry and an InputProxy for the file are stored;
                                    // the file's bytes are copied into the archive later by
                                    // writeEntry.
                                    entries.add(new Pair<ZipEntry,InputProxy>(zipentry, new InputProxy(current)));
                                 }
                            }
                       }
                     return entries;
                  }
                catch (Exception e)
                  {
                     // Every failure inside the try is wrapped in a new UpcastException, including
                     // the exceptions thrown by nested calls and by the listFiles check.
                     throw new UpcastException(e);
                  }
             }
           else
             {
                throw new UpcastException(new LogEvent(-1, "the file to be added ("+current.toLocalPathString()+") has to be inside baseFolder ("+basefolder.toLocalPathString()+")"));
             }
        }

      /**
       * Writes one header and its content. The content object decides the path: null for a
       * directory, byte[] for data copied from the old archive, and InputProxy for a file on disk.
       */
      private void writeEntry (ZipOutputStream outputStream, Pair<ZipEntry,Object> entry)
          throws UpcastException
        {
           try
             {
                outputStream.putNextEntry(entry.first());
                if (entry.first().isDirectory()==true)
                  {
                     outputStream.closeEntry();
                  }
                else
                  {
                     if (entry.second() instanceof byte[])
                       {
                          // The buffered bytes are the uncompressed data; ZipOutputStream
                          // compresses them again according to the entry's method.
                          outputStream.write((byte[])(entry.second()));
                          outputStream.closeEntry();
                       }
                     else
                       {
                          if (entry.second() instanceof InputProxy)
                            {
                               InputProxy inputProxy=(InputProxy)(entry.second());
                               byte buf[]=new byte[1024];
                               int len=0;
                               try
                                 {
                                    InputStream in=inputProxy.getByteStream();
                                    while ((len=in.read(buf))!=-1)
                                      {
                                         outputStream.write(buf,0,len);
                                      }
                                 }
                               finally
                                 {
                                    // The proxy is closed even when reading or writing fails, so
                                    // the source file is released before the exception reaches the
                                    // caller.
                                    inputProxy.close();
                                 }
                               outputStream.closeEntry();
                            }
                       }
                  }
             }
           catch (IOException e)
             {
                // IOExceptions, including the ZipException for a duplicate name, leave as an
                // UpcastException; writeArchive's generic catch logs it.
                throw new UpcastException(e);
             }
        }
    }
