package de.lanrovia.gopixel;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads EMF bytes strictly in order: the header first, then the records. bytesRead is the absolute
 * offset that gotoByte relies on.
 */
public class EMFScanner {
	/**
	 * Known only with the file constructor. Streams leave it at 0.
	 */
	private long emfFileLength;
	private DataInputStream inputStream;
	private long bytesRead;

	private int emfRecordNumber;
	private EMFRecord emfRecord;
	private EMFHeader emfHeader;


	/*******************************************************************************************************
	*
	* Bytes read by the last call of pullVal() or gotoByte(), so that these values can be read afterwards.
	*
	*******************************************************************************************************/
	private int[] lastBytes = null;


	/*******************************************************************************************************
	*
	* Constructor for an already opened input stream
	*
	* @param open_inputstream
	* @throws EMFException
	*
	*******************************************************************************************************/
	public EMFScanner(InputStream open_inputstream) throws EMFException {
		//Initialize settings
		makeDefaultSettings();

		//Open the input stream
		try {
			inputStream = new DataInputStream(new BufferedInputStream(open_inputstream));
		} catch (Exception e) {
			throw (new EMFException("---"));

		}
		// Always passes, because the stream is wrapped in a BufferedInputStream.
		if (!inputStream.markSupported()) throw (new EMFException("Opened stream does not support >marks<."));
	}


	/*******************************************************************************************************
	*
	* Constructor for a file name
	*
	* @param fileName
	* @throws EMFException
	*
	*******************************************************************************************************/
	public EMFScanner(String fileName) throws EMFException {
		//Initialize settings
		makeDefaultSettings();

		//Check if existing and readable
		File tiffile = new File(fileName);
		if (!tiffile.exists() || !tiffile.canRead()) throw (new EMFException("File >" + fileName + "< does not exist or is not readable."));

		//Store the file size
		emfFileLength = tiffile.length();

		// Open the input stream
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(fileName);
			inputStream = new DataInputStream(new BufferedInputStream(fileInputStream));
		} catch (Exception e) {
			throw (new EMFException("File >" + fileName + "< could not be opened."));
		}
		if (!inputStream.markSupported()) throw (new EMFException("Opened File >" + fileName + "< does not support >marks<."));
	}


	/*******************************************************************************************************
	*
	* Initialize variables
	*
	*******************************************************************************************************/
	private void makeDefaultSettings() {
		//Set default values
		emfFileLength = 0;
		inputStream = null;
		bytesRead = 0;

		emfRecordNumber = 0;
		emfRecord = null;
	}


	/********************************************************************************************************
	*
	* Routine to only read with inputstream until given byte-number. Stores bytes-read into int-array
	*
	* @param byte to scroll to
	* @throws EMFException
	* @returns success/failure of action
	*
	*******************************************************************************************************/
	private boolean gotoByte(int gotobyte) throws EMFException {
		// Read the specified number of bytes (byte by byte using inputstream)
		int[] bytes = readBytes((int)(gotobyte-this.bytesRead));
		lastBytes = bytes;

		return true;
	}


	/********************************************************************************************************
	*
	* Reads the given number of bytes from the inputstream; the array grows with the bytes actually read
	*
	* @param count number of bytes
	* @return bytes read
	* @throws EMFException
	*
	*******************************************************************************************************/
	private int[] readBytes(int count) throws EMFException {
		// The count is bounded by what the file has left before anything is allocated. For
		// example, with a 1000-byte file and 200 bytes read, at most 800 is allowed. For streams
		// the length is 0, so only negative counts are rejected.
		if (count < 0 || (emfFileLength > 0 && count > emfFileLength - bytesRead)) {
			throw new EMFException("Invalid byte count " + count + " in emf-file.");
		}

		// The array starts at no more than 8192 entries and doubles up to count, e.g. 20000 grows
		// 8192, 16384, 20000. Memory therefore grows only as bytes actually arrive.
		int[] bytes = new int[Math.min(count, 8192)];
		for (int i = 0; i < count; i++) {
			if (i == bytes.length) {
				// The long arithmetic keeps the doubling from overflowing int.
				bytes = Arrays.copyOf(bytes, (int) Math.min((long) count, 2L * bytes.length));
			}
			bytes[i] = pullByte();
		}

		return bytes;
	}


	/********************************************************************************************************
	*
	* Reads the number of specified bytes using inputstream and returns the resulting value
	*
	* @param int Bytes
	* @return Value resulting from bytes in little-endian order
	* @throws EMFException
	*
	********************************************************************************************************/
	private int pullVal(int Bytes) throws EMFException
	{
		// Replaced at the start, so afterwards it holds exactly this value's bytes.
		lastBytes = new int [Bytes];

		int val = 0, Value = 0, add = 0;

		try {
			// Read the specified number of bytes (byte by byte using inputstream)
			for (int i=0; i<Bytes; i++)
			{
				val = inputStream.readUnsignedByte();
				lastBytes[i]  = val;

				add = val << (i*8);

				Value += add;

				// Counted per byte, so after a failure bytesRead reflects the bytes actually
				// consumed.
				bytesRead++;
			}
		} catch (Exception e) {
			throw new EMFException("Unexpected end of emf-file.");
		}

		return(Value);
	}

	/********************************************************************************************************
	*
	* Return Byte read from inputstream
	*
	* @return Value of the byte read
	* @throws EMFException
	*
	*******************************************************************************************************/
	private int pullByte() throws EMFException {
		int Value=pullVal(1);
		return(Value);
	}


	/********************************************************************************************************
	*
	* Return Word read from inputstream
	*
	* @return Value resulting from bytes in little-endian order
	* @throws EMFException
	*
	*******************************************************************************************************/
	private int pullWord() throws EMFException {
		int Value=pullVal(2);
		return(Value);
	}


	/********************************************************************************************************
	*
	* Return signed Word read from inputstream
	*
	* @return Value resulting from bytes in little-endian order, sign-extended
	* @throws EMFException
	*
	*******************************************************************************************************/
	private int pullSignedWord() throws EMFException {
		int Value = pullVal(2);

		if ((Value & 0x8000) == 0x8000) {
			Value = Value | 0xffff0000;
		}

		return(Value);
	}


	/********************************************************************************************************
	*
	* Return DWord read from inputstream
	*
	* @returns Value resulting from bytes in little-endian order
	* @throws EMFException
	*
	*******************************************************************************************************/
	private int pullDWord() throws EMFException {
		int Value=pullVal(4);
		return(Value);
	}


	/*******************************************************************************************************
	*
	* This will try to read the header from the file
	*
	* @return true if the header was read, else false
	*
	*******************************************************************************************************/
	public boolean scanEMFHeader() throws EMFException {

		boolean headerParsed = false;//Default: not parsed yet
		// Room for 100 field arrays: 24 fixed fields, one skip before the description, one per
		// description character and one final skip. The array grows when the description needs
		// more room, and always keeps a null row after the last field.
		int[][] allBytes = new int[100][];//Raw bytes of each header field
		int usedFields = 0;
		int i = 0;

		try {
			//Data members
			int identifier = pullDWord();
			allBytes[usedFields++] = (int[]) lastBytes.clone();
			// Only a first DWord of 1 starts a header. Otherwise false is returned with 4 bytes
			// consumed and no rewind.
			if (identifier == 1) {
				//Store header
				int recordSize = pullDWord();
				allBytes[usedFields++] = (int[]) lastBytes.clone();
				int boundsLeft = pullDWord();
				allBytes[usedFields++] = (int[]) lastBytes.clone();
				int boundsTop = pullDWord();
				allBytes[usedFields++] = (int[]) lastBytes.clone();
				int boundsRight = pullDWord();
				allBytes[usedFields++] = (int[]) lastBytes.clone();
				int boundsBottom = pullDWord();
				allBytes[usedFields++] = (int[]) lastBytes.clone();
				int frameLeft = pullDWord();
				allBytes[usedFields++] = (int[]) lastBytes.clone();
				int frameTop = pullDWord();
				allBytes[usedFields++] = (int[]) lastBytes.clone();
				int frameRight = pullDWord();
				allBytes[usedFields++] = (int[]) lastBytes.clone();
				int frameBottom = pullDWord();
				allBytes[usedFields++] = (int[]) lastBytes.clone();
				int signature = pullDWord();
				allBytes[usedFields++] = (int[]) lastBytes.clone();

				// " EMF" signature
				if (signature == 0x464D4520) {
					int version = pullDWord();
					allBytes[usedFields++] = (int[]) lastBytes.clone();
					int size = pullDWord();
					allBytes[usedFields++] = (int[]) lastBytes.clone();
					int numberOfRecords = pullDWord();
					allBytes[usedFields++] = (int[]) lastBytes.clone();
					int numberOfHandles = pullWord();
					allBytes[usedFields++] = (int[]) lastBytes.clone();
					int undefined1 = pullWord();
					allBytes[usedFields++] = (int[]) lastBytes.clone();
					int descriptionLength = pullDWord();
					allBytes[usedFields++] = (int[]) lastBytes.clone();
					int descriptionStart = pullDWord();
					allBytes[usedFields++] = (int[]) lastBytes.clone();
					int numberOfPaletteEntries  = pullDWord();
					allBytes[usedFields++] = (int[]) lastBytes.clone();
					int piXel_device_width = pullDWord();
					allBytes[usedFields++] = (int[]) lastBytes.clone();
					int piXel_device_height = pullDWord();
					allBytes[usedFields++] = (int[]) lastBytes.clone();
					int millimeter_device_width = pullDWord();
					allBytes[usedFields++] = (int[]) lastBytes.clone();
					int millimeter_device_height = pullDWord();
					allBytes[usedFields++] = (int[]) lastBytes.clone();

					String description = new String();
					StringBuffer descriptionBuffer = new StringBuffer();
					boolean desc = (descriptionLength != 0) & (descriptionStart != 0);

					if (desc) {
						// descriptionStart is an absolute offset from the start of the stream, and
						// 88 bytes are already read at this point. A smaller value gives a
						// negative count and ends in the exception below.
						gotoByte(descriptionStart);
						allBytes[usedFields++] = (int[]) lastBytes.clone();

						for (i=0; i<descriptionLength; i++) {
							// Each description character is a little-endian word. NUL becomes a
							// space, so a terminator shows up as a trailing space.
							int nameChar = pullWord();
							if (usedFields + 2 >= allBytes.length) {
								allBytes = Arrays.copyOf(allBytes, allBytes.length * 2);
							}
							allBytes[usedFields++] = (int[]) lastBytes.clone();
							if (nameChar == 0) {
								nameChar = (int) ' ';
							}
							descriptionBuffer.append((char) nameChar);
						}
						description = descriptionBuffer.toString();
					}

					// recordSize counts from the start of the stream, because the header is the
					// first record. Afterwards the stream sits at the first ordinary record. A
					// description ending past recordSize gives a negative count.
					gotoByte(recordSize);
					allBytes[usedFields++] = (int[]) lastBytes.clone();

					headerParsed = true;
					this.emfHeader = new EMFHeader(frameLeft, frameTop, frameRight, frameBottom, allBytes);
				}
			}
		} catch (Exception e) {
			throw new EMFException("Short Header in emf-file." );
		}

		return headerParsed;
	}


	/*******************************************************************************************************
	*
	* Return emf-header if successfully parsed
	*
	* @return EMFHeader emfHeader
	*
	*******************************************************************************************************/
	public EMFHeader getEMFHeader() {
		return this.emfHeader;
	}


	/*******************************************************************************************************
	*
	* This will try to read the next record from the file
	*
	* @throws EMFException
	* @return false if the record function is 0, else true
	*
	*******************************************************************************************************/
	public boolean readNextRecord() throws EMFException {
		//Variables used for EMFRecord
		int emfRecordSize;
		int emfRecordFunction;
		int[] emfBytesForParams;

		//Reset the emfRecord
		emfRecord = null;

		emfRecordFunction = pullDWord();
		int[] firstBytes = (int[]) lastBytes.clone();
		emfRecordSize = pullDWord();
		int[] secondBytes = (int[]) lastBytes.clone();
		// The size includes the 8 bytes just read, so anything smaller would give a negative
		// parameter count.
		if (emfRecordSize < 8) {
			throw new EMFException("Invalid record size " + emfRecordSize + " in emf-file.");
		}

		// if there are parameters then read them, too
		emfBytesForParams = readBytes(emfRecordSize-8);

		// add 3 arrays to get complete recordbytes.
		// 1. 4-Byte function
		// 2. 4-Byte size
		// 3. Optional Parameters
		int[] completeBytes = new int[ firstBytes.length + secondBytes.length + emfBytesForParams.length];
		// The complete bytes are 4 function bytes, 4 size bytes and the parameters. For example, a
		// size of 20 gives 12 parameter bytes, 20 in total.
		System.arraycopy(firstBytes, 0, completeBytes, 0, firstBytes.length);
		System.arraycopy(secondBytes, 0, completeBytes, firstBytes.length, secondBytes.length);
		System.arraycopy(emfBytesForParams, 0, completeBytes, firstBytes.length+secondBytes.length, emfBytesForParams.length);


		//Create a new EMFRecord
		emfRecord = new EMFRecord(emfRecordFunction, emfRecordSize, emfBytesForParams, completeBytes);


		//Return false if the record function is 0 else return true
		if (emfRecordFunction == 0x0000) {
			// Function 0 ends the scan, but the record is still built and returned by getRecord.
			return false;
		}

		return true;
	}


	/*******************************************************************************************************
	*
	* Returns the full EMFRecord
	*
	* @return EMFRecord emfRecord
	* @throws EMFException
	*
	*******************************************************************************************************/
	public EMFRecord getRecord() throws EMFException {
		// Null before the first readNextRecord and after one that threw.
		return emfRecord;
	}


	/*******************************************************************************************************
	*
	* Function to close the scanner
	*
	*******************************************************************************************************/
	public void close() {
		// inputStream is set to null after closing, so a second close() does nothing. Errors from
		// close are ignored.
		if (inputStream != null) {
			try {
				inputStream.close();
				inputStream = null;
			} catch (Exception e) {
			}
		}
	}
}
