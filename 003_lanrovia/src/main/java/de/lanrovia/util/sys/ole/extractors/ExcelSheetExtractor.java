/*
 * Accepts only the class name "Excel.Sheet.8" and hands back the native data unchanged as the
 * object data, labelled as an xls spreadsheet.
 */
package de.lanrovia.util.sys.ole.extractors;

import de.lanrovia.util.log.LogSource;

public class ExcelSheetExtractor extends ExtractorBase {

	public ExcelSheetExtractor(LogSource logger, String clsid, byte[] oledata) {
		super(logger, clsid, oledata);
	}
	
	public static boolean canHandle(String clsid) {
		if (clsid.equals("Excel.Sheet.8")) return true;
		return false;
	}

	@Override
	public byte[] extractObjectData() {
		return this.getOleData();
	}

	@Override
	public String getFileExtension() {
		return "xls";
	}

	@Override
	public String getMimeType() {
		return "application/vnd.msexcel";
	}

}
