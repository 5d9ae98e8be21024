package de.lanrovia.util.sys.ole.extractors;

import de.lanrovia.util.Utility;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Default/dummy extractor class. Not used directly. 
 * 
 */
public abstract class ExtractorBase {
	private byte[] oledata;
	private LogSource logger = StaticLogger.getLogger();
	private String clsid = "";
	/**
	 * makeExtractor tries these in order and the first one whose canHandle accepts wins. Each
	 * needs a static canHandle(String) and a (LogSource, String, byte[]) constructor.
	 * CustomXMLExtractor is not listed: it gives no object data and is used directly for its files.
	 */
	private static Class[] extractorList = new Class[]{
		PDFExtractor.class, ExcelSheetExtractor.class, PackagedAnyFileExtractor.class
	};
	
	public ExtractorBase(LogSource logger, String clsid, byte[] oledata) {
		this.oledata = oledata;
		// A null logger keeps the static default.
		if (logger != null) this.logger = logger;
		this.clsid = clsid;
	}
	
	public static ExtractorBase makeExtractor(LogSource logger, String clsid, byte[] oledata) {
		for (Class extractorClass : extractorList) {
			try {
				// getDeclaredMethod finds only methods the class itself declares, so each listed
				// class must declare its own canHandle. Any reflection failure is swallowed and
				// the next class is tried.
				if ((Boolean) extractorClass.getDeclaredMethod("canHandle", new Class[]{java.lang.String.class}).invoke(null, clsid)) {
					return ((ExtractorBase) extractorClass.getDeclaredConstructor(new Class[]{LogSource.class, java.lang.String.class, byte[].class}).newInstance(logger, clsid, oledata));
				}
			}
			catch (Exception e) {}
		}
		// null when no listed class accepts the clsid.
		return null;
	}

	/** 
	 * Get the OLE file system from this object's data.
	 * @return a valid instance of POIFSFileSystem or <code>null</code> in case of failure
	 */
	protected POIFSFileSystem getOLEFileSystem() {
		try {
			return new POIFSFileSystem(new ByteArrayInputStream(oledata));
		} catch (Exception e) {
			getLogger().verbose(e.toString());
			return null;
		}
	}
	
	/** 
	 * Extract OLE object data as a single byte array.
	 * 
	 * @return a valid instance of byte[] or <code>null</code> in case of failure.
	 */
	public byte[] extractObjectData() {
		return null;
	}

	/** 
	 * Extract a single file object from OLE object data.
	 * @return a valid ExtractedFileObject instance or <code>null</code> in case of failure
	 */
	public ExtractedFileObject extractObject() {
		return null;
	}

	/** 
	 * Extract multiple file objects from OLE object data.
	 * Extracted file object paths are used as keys in the returned HashMap.  
	 * @return a valid HashMap<String, ExtractedFileObject> instance or <code>null</code> in case of failure
	 */
	public HashMap<String, ExtractedFileObject> extractFiles() {
		// Null for data that is not an OLE file system; getRoot then throws, and the catch below
		// returns null.
		POIFSFileSystem poiFS = getOLEFileSystem();
		ArrayList<String> dirPath = new ArrayList<String>();
		HashMap<String, ExtractedFileObject> allFiles = new HashMap<String, ExtractedFileObject>();
		
		try {
			DirectoryNode root = poiFS.getRoot();
			
			// Paths start with "/", so a root stream named CONTENTS gets the key "/CONTENTS".
			dirPath.add("/");
			collectFilesRecursively(root, dirPath, allFiles);
		
			return allFiles;
		} catch (Exception e) {
			return null;// not a valid POIFS
		}
	}
	
	/** 
	 * Helper method that recursively scans a file system hierarchy, collecting all document
	 * entries found in it and putting those in a HashMap.
	 * 
	 * @param entry OLE file system entry (a directory) to scan
	 * @param dirPath ArrayList that will contain all directory names that the entry is located in
	 * @param allFiles HashMap that collected files will be put in
	 * @throws IOException in case of an IO problem
	 */
	protected void collectFilesRecursively(DirectoryEntry entry, ArrayList<String> dirPath, HashMap<String, ExtractedFileObject> allFiles) throws IOException {
		Iterator i = entry.getEntries();
		while (i.hasNext()) {
			Entry child = (Entry) i.next();
			
			if (child instanceof DirectoryEntry) {
				DirectoryEntry entryDir = (DirectoryEntry) child;
				
				// dirPath works as a stack: pushed before recursing and popped after, so siblings
				// share the same prefix.
				dirPath.add(child.getName() + "/");
				collectFilesRecursively(entryDir, dirPath, allFiles);
				dirPath.remove(dirPath.size()-1);
			}
			else if (child instanceof DocumentEntry) {
				DocumentEntry entryFile = (DocumentEntry) child;
				
				ExtractedFileObject fileObject = new ExtractedFileObject();
				
				DocumentInputStream dis = new DocumentInputStream( entryFile );
				// The whole entry is read into a buffer of its declared size.
				byte[] objdata = new byte[ entryFile.getSize() ];
				dis.read(objdata);
				dis.close();
				
				// Key is the joined directory names plus entry name: "/" + "Sub/" + "Data" gives
				// "/Sub/Data".
				fileObject.setOriginalFilePath(Utility.makeStringFromList(dirPath, "") + entryFile.getName());
				// Every entry gets the subclass's extension and MIME type, not one per entry.
				fileObject.setFileExtension(getFileExtension());
				fileObject.setMimeType(getMimeType());
				fileObject.setData(objdata);
				
				allFiles.put(fileObject.getOriginalFilePath(), fileObject);
			}
		}
	}
	
	public String getMimeType() {
		return "application/octet-stream";
	}
	
	public String getFileExtension() {
		return "bindata";
	}
	
	/**
	 * Static, so subclasses hide it rather than override it.
	 */
	public static boolean canHandle(String clsid) {
		return false;
	}

	protected LogSource getLogger() {
		return logger;
	}

	protected byte[] getOleData() {
		return oledata;
	}

}
