/*
 * Accepts only the class name "Package" and returns the native data as it stands, typed as generic
 * binary data with the same extension and MIME type the base class gives.
 */
package de.lanrovia.util.sys.ole.extractors;

import de.lanrovia.util.log.LogSource;

public class PackagedAnyFileExtractor extends ExtractorBase {
	public PackagedAnyFileExtractor(LogSource logger, String clsid, byte[] oledata) {
		super(logger, clsid, oledata);
	}

	@Override
	public String getFileExtension() {
		return "bindata";
	}

	@Override
	public String getMimeType() {
		return "application/octet-stream";
	}
	
	public static boolean canHandle(String clsid) {
		if (clsid.equals("Package")) return true;
		return false;
	}

	@Override
	public byte[] extractObjectData() {
		return getOleData();
	}
}
