/*
 * Labels embedded objects whose class name starts with "Msxml2.SAXXMLReader." as XML, and keeps
 * the base class's null object data.
 */
package de.lanrovia.util.sys.ole.extractors;

import de.lanrovia.util.log.LogSource;

public class CustomXMLExtractor extends ExtractorBase {

	public CustomXMLExtractor(LogSource logger, String clsid, byte[] oledata) {
		super(logger, clsid, oledata);
	}

	public static boolean canHandle(String clsid) {
		if (clsid.startsWith("Msxml2.SAXXMLReader.")) return true;
		return false;
	}

	@Override
	public String getFileExtension() {
		return "xml";
	}

	@Override
	public String getMimeType() {
		return "application/xml";
	}
}
