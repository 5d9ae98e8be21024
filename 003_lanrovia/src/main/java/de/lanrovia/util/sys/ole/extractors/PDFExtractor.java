/*
 * Accepts two Acrobat document class names and opens the native data as a compound file through
 * the base class's extractFiles. It returns the top-level CONTENTS stream only when that stream
 * begins with "%PDF".
 */
package de.lanrovia.util.sys.ole.extractors;

import de.lanrovia.util.log.LogSource;

import java.util.HashMap;

public class PDFExtractor extends ExtractorBase {
	public PDFExtractor(LogSource logger, String clsid, byte[] oledata) {
		super(logger, clsid, oledata);
	}
	
	public static boolean canHandle(String clsid) {
		if (
				clsid.equals("AcroExch.Document.7")
				||
				clsid.equals("AcroExch.Document.11")
			)
		{
			return true;
		}
		
		return false;
	}
	
	@Override
	public ExtractedFileObject extractObject() {
		HashMap<String, ExtractedFileObject> files = extractFiles();
		if (files == null) return null;
		// extractFiles builds keys from "/" plus the entry name, so a root stream named CONTENTS
		// is found under "/CONTENTS".
		ExtractedFileObject contentsObject = files.get("/CONTENTS");
		
		if (contentsObject != null) {
			byte[] contentData = contentsObject.getData();
			// The length check keeps short streams from failing the index reads.
			if (contentData.length >= 4 && contentData[0] == '%' && contentData[1] == 'P' && contentData[2] == 'D' && contentData[3] == 'F')
			{
				return contentsObject;
			}
		}
		
		return null;
	}

	@Override
	public byte[] extractObjectData() {
		if (extractObject() != null) {
			return extractObject().getData();
		}
		
		return null;
	}
	
	@Override
	public String getFileExtension() {
		return "pdf";
	}

	@Override
	public String getMimeType() {
		return "application/pdf";
	}
}
