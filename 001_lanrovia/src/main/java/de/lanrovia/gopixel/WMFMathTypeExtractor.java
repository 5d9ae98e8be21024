package de.lanrovia.gopixel;

import de.lanrovia.util.enc.StandardFonts;
import de.lanrovia.util.enc.UnicodeEncodingConverter;

import java.io.InputStream;

/**
 * Collects the MTEF data that MathType stores in a WMF picture of an equation. MathType writes it
 * into META_ESCAPE comment records (nEscape 15) that start with "AppsMFCC", a version word, the
 * total and the record's data length (dwords) and the zero-terminated "Design Science, Inc.";
 * the data of all these records, in order, is the MTEF stream.
 */
public class WMFMathTypeExtractor extends WMFParser {

	private StringBuffer mathTypeData = new StringBuffer();

	public WMFMathTypeExtractor(InputStream wmfStream, UnicodeEncodingConverter uniTranslator, StandardFonts standardFonts) throws WMFException {
		super(wmfStream, uniTranslator, standardFonts);
	}

	protected void processRecord() throws WMFException {
		if (wmfRecord.getFunction() != kMETA_ESCAPE) return;
		if (wmfRecord.pullWord() != 0x000f) return;
		wmfRecord.pullWord();                          // byte count

		StringBuffer id = new StringBuffer();
		for (int i = 0; i < 8 && wmfRecord.bytesAvailable(); i++)
			id.append((char) wmfRecord.pullByte());
		if (!id.toString().equals("AppsMFCC")) return;

		wmfRecord.pullWord();                          // version
		wmfRecord.pullDWord();                         // total length
		int dataLength = wmfRecord.pullDWord();
		while (wmfRecord.bytesAvailable() && wmfRecord.pullByte() != 0) {
			// application signature "Design Science, Inc."
		}
		for (int i = 0; i < dataLength && wmfRecord.bytesAvailable(); i++)
			mathTypeData.append((char) wmfRecord.pullByte());
	}

	/**
	 * The collected MTEF data, one char per byte; empty if the picture holds none.
	 */
	public String getMathTypeString() {
		return mathTypeData.toString();
	}
}
