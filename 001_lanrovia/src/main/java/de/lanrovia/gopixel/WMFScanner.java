package de.lanrovia.gopixel;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Reads WMF bytes strictly in order: the optional placeable header, the standard header, then the
 * records. All values are little-endian.
 */
public class WMFScanner {
	private DataInputStream inputStream;

	private WMFRecord wmfRecord;
	private PlaceableHeader placeableHeader;
	private StandardHeader standardHeader;


	/*******************************************************************************************************
	*
	* Constructor for an already opened input stream
	*
	* @param open_inputstream
	* @throws WMFException
	*
	*******************************************************************************************************/
	public WMFScanner(InputStream open_inputstream) throws WMFException {
		if (open_inputstream == null) throw (new WMFException("No WMF stream given."));
		inputStream = new DataInputStream(new BufferedInputStream(open_inputstream));
	}


	/*******************************************************************************************************
	*
	* Constructor for a file name
	*
	* @param fileName
	* @throws WMFException
	*
	*******************************************************************************************************/
	public WMFScanner(String fileName) throws WMFException {
		//Check if existing and readable
		File wmfFile = new File(fileName);
		if (!wmfFile.exists() || !wmfFile.canRead()) throw (new WMFException("File >" + fileName + "< does not exist or is not readable."));

		try {
			inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(wmfFile)));
		} catch (Exception e) {
			throw (new WMFException("File >" + fileName + "< could not be opened."));
		}
	}


	/********************************************************************************************************
	*
	* Reads the number of specified bytes and returns the resulting value
	*
	* @param count number of bytes
	* @return Value resulting from bytes in little-endian order
	* @throws WMFException
	*
	********************************************************************************************************/
	private int pullVal(int count) throws WMFException {
		int value = 0;
		try {
			for (int i = 0; i < count; i++) {
				value += inputStream.readUnsignedByte() << (i * 8);
			}
		} catch (Exception e) {
			throw new WMFException("Unexpected end of wmf-file.");
		}
		return value;
	}


	private int pullWord() throws WMFException {
		return pullVal(2);
	}


	private int pullSignedWord() throws WMFException {
		return (short) pullVal(2);
	}


	private int pullDWord() throws WMFException {
		return pullVal(4);
	}


	/*******************************************************************************************************
	*
	* Reads the placeable header if the stream starts with its key 0x9AC6CDD7; otherwise nothing is
	* consumed.
	*
	* @return true if a placeable header was read
	*
	*******************************************************************************************************/
	public boolean scanPlaceableHeader() throws WMFException {
		inputStream.mark(4);
		if (pullDWord() != 0x9AC6CDD7) {
			try {
				inputStream.reset();
			} catch (Exception e) {
				throw new WMFException("Could not reset wmf stream.");
			}
			return false;
		}

		pullWord();                                   // handle
		int left = pullSignedWord();
		int top = pullSignedWord();
		int right = pullSignedWord();
		int bottom = pullSignedWord();
		int unitsPerInch = pullWord();
		pullDWord();                                  // reserved
		pullWord();                                   // checksum

		placeableHeader = new PlaceableHeader(left, top, right, bottom, unitsPerInch);
		return true;
	}


	public PlaceableHeader getPlaceableHeader() {
		return placeableHeader;
	}


	/*******************************************************************************************************
	*
	* Reads the 18 bytes of the standard header; then the stream stands at the first record.
	*
	* @return true if type (1 memory, 2 disk) and header size (9 words) are valid
	*
	*******************************************************************************************************/
	public boolean scanStandardHeader() throws WMFException {
		int type = pullWord();
		int headerSize = pullWord();
		pullWord();                                   // version
		pullDWord();                                  // file size in words
		pullWord();                                   // number of objects
		pullDWord();                                  // largest record in words
		pullWord();                                   // unused

		if ((type != 1 && type != 2) || headerSize != 9) {
			return false;
		}
		standardHeader = new StandardHeader();
		return true;
	}


	public StandardHeader getStandardHeader() {
		return standardHeader;
	}


	/*******************************************************************************************************
	*
	* This will try to read the next record from the file
	*
	* @throws WMFException
	* @return false if the record function is 0 (end of metafile), else true
	*
	*******************************************************************************************************/
	public boolean readNextRecord() throws WMFException {
		wmfRecord = null;

		int sizeInWords = pullDWord();
		int function = pullWord();
		// The size includes the 6 bytes just read.
		if (sizeInWords < 3) {
			throw new WMFException("Invalid record size " + sizeInWords + " in wmf-file.");
		}

		int paramLength = (sizeInWords - 3) * 2;
		int[] params = new int[paramLength];
		for (int i = 0; i < paramLength; i++) {
			params[i] = pullVal(1);
		}

		wmfRecord = new WMFRecord(function, sizeInWords, params, paramLength);

		return function != 0x0000;
	}


	public WMFRecord getRecord() {
		return wmfRecord;
	}


	/*******************************************************************************************************
	*
	* Function to close the scanner
	*
	*******************************************************************************************************/
	public void close() {
		if (inputStream != null) {
			try {
				inputStream.close();
				inputStream = null;
			} catch (Exception e) {
			}
		}
	}
}
