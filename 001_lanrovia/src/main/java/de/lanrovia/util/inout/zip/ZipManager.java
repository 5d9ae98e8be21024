/*
 * Builds a ZIP archive from files picked by a list of path/option specs, either from scratch or by
 * merging them into an existing archive. The public create and add methods both call
 * manageZipfile. In add mode it first loads every existing entry into memory. It then asks
 * createZipEntry to turn each spec into (entry, input) pairs, merges the two lists by entry name,
 * and only then truncates the target and hands each pair to writeZipEntry. Every path must lie
 * inside the base folder, which also makes the entry names relative, and failures are logged
 * through the LogSource instead of being thrown to the caller.
 */
package de.lanrovia.util.inout.zip;

import de.lanrovia.upcast.upl.prg.UPLEvalException;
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
 * The ZipManager class - as the name suggests - offers functionality to generate ZIP archives. 
 * {@div.inuse}
 */
public class ZipManager 
{
	/**
	 * Receives every error and detail message; set once by the constructors.
	 */
	private LogSource logger = null;
	public ZipManager(LogSource loggerParam)
	{
		logger = loggerParam;
	}
	/**
	 * Falls back to the shared logger from StaticLogger when none is passed.
	 */
	public ZipManager()
	{
		this(StaticLogger.getLogger());
	}
	
	/**
	 * The target's existing content is not read; the archive ends up with only the entries from
	 * fileSpecList.
	 */
	public void createZipArchive(DiskFile zipFileParam, DiskFile baseFolderParam, UPLList fileSpecList)
	{
		manageZipfile(zipFileParam, baseFolderParam, fileSpecList, false);
	}
	/**
	 * Keeps the target's existing entries, replaces those whose names match a newly added file,
	 * and appends the rest; a missing or zero-length target is treated like a new archive.
	 */
	public void addToZipArchive(DiskFile zipFileParam, DiskFile baseFolderParam, UPLList fileSpecList)
	{
		manageZipfile(zipFileParam, baseFolderParam, fileSpecList, true);
	}
	
	/* manage zip file
	 * we add files supplied through the fileSpecList to the archive denoted by the zipFile argument. The basefolder 
	 * argument is used as a reference to make the zip entry names relative.
	 * the zipFile may exist already, and has not to be empty.
	 */
	private void manageZipfile(DiskFile zipFileParam, DiskFile baseFolderParam, UPLList fileSpecList, boolean addToExistingFile) 
	{
		OutputStream fos = null;
		ZipOutputStream zos = null;
		byte[] buffer = new byte[1024];
		int len = 0;
		ArrayList zipEntryBytesList = new ArrayList(); //enthaelt Pair(ZipEntry,byte[])
		ArrayList tmpZipEntryBytesList = new ArrayList(); //dto. zwischen
		ArrayList zipFileSpecList = new ArrayList(); // enthaelt Pair(ZipEntry, InputProxy bzw. byte[]) fuer zu schreibende Eintraege

		// Cleared when the existing archive cannot be read, for example because it is not a valid
		// ZIP; the method then only logs message -95 and writes nothing.
		boolean zipFileOpen = true;
		
		try 
		{
			// file to be added already present?
			if (addToExistingFile && zipFileParam.exists() && zipFileParam.getFile().length() > 0)
			{
				// Existing entries are read fully into memory because the same file is reopened
				// for writing later, which would destroy the content still needed.
				ZipFile zFile = new ZipFile(zipFileParam.getFile());
				try
				{
				
				ZipEntry tmpZipEntry = null;
				InputStream tmpIS = null;
				ByteArrayOutputStream tmpBAOS = null;
				Enumeration zipFileEntries = zFile.entries();
				while (zipFileEntries.hasMoreElements())
				{
					tmpZipEntry = (ZipEntry)zipFileEntries.nextElement();

					if (tmpZipEntry.isDirectory())
					{
						// Directory entries carry no data, so null stands in place of bytes;
						// writeZipEntry recognises them by isDirectory.
						zipEntryBytesList.add(new Pair(tmpZipEntry.clone(), null));	// add folder/null pair to zipEntryList
						continue;
					}
					
					tmpIS = zFile.getInputStream(tmpZipEntry);
					
					// get bytes for entry 
					tmpBAOS = new ByteArrayOutputStream();
					while ((len = tmpIS.read(buffer)) >= 0) 
					{
						tmpBAOS.write(buffer, 0, len);
					}
				    tmpIS.close();
				    tmpBAOS.close();
				    
				    // add to zipEntryList
				    ZipEntry clonedEntry = (ZipEntry)tmpZipEntry.clone();
				    clonedEntry.setCompressedSize(-1);	// compressed size is determined again when written
				    // For STORED entries the size and CRC are kept from the source entry, and
				    // ZipOutputStream fills the cleared compressed size from the size.
				    zipEntryBytesList.add(new Pair(clonedEntry, tmpBAOS.toByteArray()));
				}
				}
				finally
				{
					zFile.close();
				}
			}
		} catch (Exception e) { zipFileOpen = false; }
			

		if (!zipFileOpen)
		{
			logger.message(-95, zipFileParam.toLocalPathString());
		}
		else
		{
		    UPLList uList = null;
		    String zipAbsoluteFilePath = null;
		    String prefix = null;
			String searchFlags = "DF";
			int zipMethod = ZipOutputStream.DEFLATED;
			int ind = 0;
	    	ArrayList zipEntryList = null;

		    try 
		    {
				// Each element of fileSpecList is a two-element list: the absolute path to add,
				// and a list of [key, value] option pairs.
				for (ind = 0; ind < fileSpecList.getLength(); ++ind)
				{
					uList = (UPLList) fileSpecList.getValue(ind);
					zipAbsoluteFilePath =  uList.getValue(0).getAsString();
	
					uList = (UPLList) uList.getValue(1);
	
					// Options are reset for each spec so a METHOD, PREFIX or SEARCHFLAGS given for
					// one path does not carry over to the next.
					zipMethod = ZipOutputStream.DEFLATED;
					prefix = null;
					searchFlags = "DF";
					for (int i = 0; i < uList.getLength(); ++i)
					{
						UPLList optionSpecList = (UPLList) uList.getValue(i);
						// Keys are compared without regard to case; unknown keys are ignored, and
						// an unrecognised METHOD value leaves DEFLATED in place.
						String optionKey = optionSpecList.getValue(0).getAsString().toLowerCase();
						String optionValue = optionSpecList.getValue(1).getAsString();
						if (optionKey.equalsIgnoreCase("METHOD"))
						{
							if (optionValue.equalsIgnoreCase("DEFLATED"))
							{
								zipMethod = ZipOutputStream.DEFLATED;
							}
							else if (optionValue.equalsIgnoreCase("STORED"))
							{
								zipMethod = ZipOutputStream.STORED;
							}
						}
						else if (optionKey.equalsIgnoreCase("PREFIX"))
						{
							prefix = optionValue;
						}
						else if (optionKey.equalsIgnoreCase("SEARCHFLAGS"))
						{
							// Upper-cased so flags such as "df" match the 'D', 'F' and 'H' checks
							// in createZipEntry.
							searchFlags = optionValue.toUpperCase();
						}
					}
					// A path outside the base folder or an unreadable folder throws here, before
					// the output stream is opened, so the catch below logs it and the archive on
					// disk stays as it was.
					zipEntryList = createZipEntry(zipAbsoluteFilePath, baseFolderParam, zipMethod, prefix, searchFlags);
					// In create mode the new pairs go straight to the write list; in add mode they
					// are kept apart so they can be matched against existing names.
					if (!addToExistingFile)
					{
						zipEntryBytesList.addAll(zipEntryList);	
					}
					else
					{
						tmpZipEntryBytesList.addAll(zipEntryList);						
					}
				}

				// open zip file for writing; this truncates it, so it is done only after all
				// entries were collected
				fos = zipFileParam.getOutputStream(false);
				// A null stream means the target could not be opened; the same -95 message is
				// logged as for an unreadable archive, and the finally block still runs.
				if (fos == null)
				{
					logger.message(-95, zipFileParam.toLocalPathString());
					return;
				}
				zos = new ZipOutputStream(fos);
				logger.detail("ZIP archive {0} could be opened for writing", zipFileParam.toLocalPathString());

				Pair newEntry = null;
				if (addToExistingFile)
				{
					boolean tmpZipEntryUsed = false;
					// Each pass takes the first existing entry and either replaces it with the
					// first new entry of the same name or keeps it, so the original order is
					// preserved. Once the existing list is empty, the remaining new entries are
					// appended in their own order. Example: existing [a, b, c] and new [b, d] give
					// [a, b(new), c, d].
					while (true)
					{
						if (zipEntryBytesList.size() > 0)	// check if there are still zip entries in zipEntryList
						{
							tmpZipEntryUsed = false;
	
							Pair zipEntry = (Pair)zipEntryBytesList.get(0);
							for (int i = 0; i < tmpZipEntryBytesList.size(); ++i)
							{
	
								newEntry = (Pair)tmpZipEntryBytesList.get(i);
								
								if (!((ZipEntry)newEntry.first()).getName().equals(((ZipEntry)zipEntry.first()).getName()))
								{
									continue;		// zu pruefender Entry unterscheidet sich von dem urspruenglich behandelten
								}
	
								// entry schon vorhanden; nur neuen Eintrag zum Komprimieren benutzen
								zipEntryBytesList.remove(0);
								zipFileSpecList.add(new Pair(newEntry.first(), newEntry.second()));
								// Removing the matched new entry stops it from being appended
								// again at the end.
								tmpZipEntryBytesList.remove(i);
								tmpZipEntryUsed = true;
								break;
							}
	
							if (!tmpZipEntryUsed)
							{
								zipFileSpecList.add(new Pair(zipEntry.first(), zipEntry.second()));
								zipEntryBytesList.remove(0);
							}
							continue;
						}
						else
						{
							for (int i = 0; i < tmpZipEntryBytesList.size(); ++i)
							{
								newEntry = (Pair)tmpZipEntryBytesList.get(i);
								zipFileSpecList.add(new Pair(newEntry.first(), newEntry.second()));
							}
							zipEntryBytesList.clear();
							tmpZipEntryBytesList.clear();
							break;
						}
					}
				}
				else
				{
					// In create mode zipEntryBytesList holds only the new pairs, since the reading
					// block was skipped, so it is used directly.
					zipFileSpecList = zipEntryBytesList;
				}
	
				for (int i = 0; i < zipFileSpecList.size(); ++i)
				{
					// Entries are written in list order; a failure in one entry leaves the rest
					// unwritten and is logged by the catch below.
					writeZipEntry(zos, (Pair)zipFileSpecList.get(i));
				}
				
				zos.flush();
				// Closing the ZipOutputStream writes the archive's central directory, which
				// readers need to find the entries.
				zos.close();
		    }
			catch (ZipException ze) { logger.message(-1, ze.toString(), ze); }
		    catch (Exception e) { logger.message(-1, e.toString(), e); }
			finally
			{
				// Runs on every way out of the try, including the early return, so the file stream
				// is released even after a failed write.
				OutputProxy.close(null, fos, logger);
			}
		}
	}

	/* create ZIP file entries for the file or folder supplied
	 * @param entryPath the file or folder that should be added
	 * @param baseFolderParam the folder the entry names are made relative to
	 */
	private ArrayList<Pair<ZipEntry, InputProxy>> createZipEntry(final String entryPath, final DiskFile baseFolderParam, final int method, final String prefix, final String searchFlags)
					throws UPLEvalException 
	{
		// Returns one (entry, InputProxy) pair per selected file; folders never produce entries of
		// their own, so an empty folder adds nothing.
		byte[] buffer = new byte[1024];
		int len;
		CRC32 crc = new CRC32();
		String zipEntryName = null;
		ZipEntry newZipEntry = null;
		ArrayList<Pair<ZipEntry, InputProxy>> zipFileSpecList = new ArrayList<Pair<ZipEntry, InputProxy>>();
		
		DiskFile entryDF = new DiskFile(entryPath);
		String entryURL = entryDF.toURLStringNoTrailingSeparator();
		String baseURL = baseFolderParam.toURLStringNoTrailingSeparator();
		// The entry must equal the base or start with the base plus a slash; the added slash keeps
		// a base ending in /in from accepting a file under /input.
		if (entryURL.equals(baseURL) || entryURL.startsWith(baseURL.endsWith("/") ? baseURL : baseURL + "/"))
		{
			try
			{
				if (entryDF.isFolder())
				{
					File[] ff = entryDF.getFile().listFiles();
					// listFiles returns null when the path is not a readable directory.
					if (ff == null)
					{
						throw new UpcastException(new LogEvent(-1, 
								"error while creating Zip file entry: \"" + entryDF.toURLString() + 
								"\" [base: \"" + baseFolderParam.toURLString() + "\"] does not denote a folder, or the folder does not exist/is not readable."));
					}
	
					// Children are recursed into with the same base, so names stay relative to the
					// base rather than to this folder. Hidden children are skipped unless the
					// flags contain 'H', files need 'F' and subfolders need 'D', so the default
					// "DF" collects every visible file below.
					for (int n=0; n < ff.length; ++n)
					{
						if (!ff[n].isHidden() || searchFlags.indexOf('H') > -1)
						{
							if (ff[n].isFile() && (searchFlags.indexOf('F') > -1))
							{
								zipFileSpecList.addAll(
										createZipEntry((new DiskFile(ff[n])).toLocalPathString(), baseFolderParam, method, prefix, searchFlags));
							}
							else if (ff[n].isDirectory() && (searchFlags.indexOf('D') > -1))
							{
								zipFileSpecList.addAll(
										createZipEntry((new DiskFile(ff[n])).toLocalPathString(), baseFolderParam, method, prefix, searchFlags));
							}
						}
					}
				}
				
				else if (entryDF.getFile().isFile())
				{
					if (prefix != null)
					{
						// With a prefix the name is the prefix plus the bare file name, so
						// subfolder structure is dropped: prefix "docs/" turns base/sub/a.txt into
						// "docs/a.txt".
						zipEntryName = prefix + entryDF.getName();
					}
					else
					{
						// Without a prefix the name is the URL tail after the base: base …/in and
						// file …/in/sub/a.txt give "/sub/a.txt", which the slash check below turns
						// into "sub/a.txt".
						zipEntryName = entryDF.toURLStringNoTrailingSeparator()
								.substring(baseFolderParam.toURLStringNoTrailingSeparator().length());
						
						// if the base folder points directly to the root of the zip archive
						// then the additional slash already exists
						if (zipEntryName.startsWith("/"))
						{
							zipEntryName = zipEntryName.substring(1);	// cut first slash to ensure a relative path
						}
					}
	
					// This also filters a hidden file named directly in a spec, which the folder
					// loop never sees.
					if (entryDF.getFile().isHidden() && searchFlags.indexOf('H') == -1)
					{
						return zipFileSpecList;
					}
	
					logger.detail("adding file {0} to ZIP archive", zipEntryName);
	
					// append new entry to list
					newZipEntry = new ZipEntry(zipEntryName);
					
					newZipEntry.setMethod(method);
					// STORED entries need size, compressed size and CRC set before putNextEntry,
					// so the file is read once here for the checksum and again when it is written.
					if (method == ZipOutputStream.STORED)
					{
						newZipEntry.setSize(entryDF.getFile().length());
						newZipEntry.setCompressedSize(newZipEntry.getSize());
						crc.reset();
						BufferedInputStream bis = new BufferedInputStream(entryDF.getInputStream(true));
						try
						{
							while ((len = bis.read(buffer)) != -1) 
							{
								crc.update(buffer, 0, len);
							}
						}
						finally
						{
							bis.close();
						}
						newZipEntry.setCrc(crc.getValue());
					}
					// Only the InputProxy is stored; the file content is read later in
					// writeZipEntry.
					zipFileSpecList.add(new Pair(newZipEntry, new InputProxy(entryDF)));
				}
				// A path that is neither folder nor file yields an empty list without an error.
				return zipFileSpecList;
			}
			catch(Exception ioex)
			{
				// Every failure, including the exceptions thrown above, is rethrown as
				// UpcastException.
				throw new UpcastException(ioex);
			}
		}
		else
		{
			throw new UpcastException(new LogEvent(-1, "the file to be added (" + entryDF.toLocalPathString() + 
					") has to be inside baseFolder (" + baseFolderParam.toLocalPathString() + ")"));
		}
	}
	
	/**
	 * Directory entries are opened and closed with no data, byte arrays taken from an existing
	 * archive are written in one call, and InputProxy content is streamed in 1 KiB blocks;
	 * IOExceptions become UpcastException.
	 */
	private void writeZipEntry(ZipOutputStream zos, Pair p) throws UpcastException
	{
		try
		{
			byte[] buffer = null;
			InputStream is = null;
			int len = 0;
			InputProxy ip = null;
			
			zos.putNextEntry((ZipEntry)p.first());
			if (((ZipEntry)p.first()).isDirectory())
			{
				zos.closeEntry();
			}
			else if (p.second() instanceof byte[])
			{
				zos.write((byte[])p.second());
				zos.closeEntry();
			}
			else if (p.second() instanceof InputProxy)
			{
				ip = (InputProxy)p.second();
				
				buffer = new byte[1024];
				try
				{
					is = ip.getByteStream();
					while ((len = is.read(buffer)) != -1) { zos.write(buffer, 0, len); }
				}
				finally
				{
					// Closing the proxy in finally releases the source file even if copying fails
					// part-way.
					ip.close();
				}
				zos.closeEntry();			
			}
		}
		catch (IOException ioex)
		{
			throw new UpcastException(ioex);
		}
	}
}
