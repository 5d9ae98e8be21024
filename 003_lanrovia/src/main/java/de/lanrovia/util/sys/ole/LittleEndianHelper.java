/*
 * Reads little-endian integers of one, two or four bytes from a stream, low byte first; the signed
 * byte and word readers widen their result to a negative int when the top bit is set.
 */
package de.lanrovia.util.sys.ole;

import java.io.InputStream;

public class LittleEndianHelper {
	/**
	 * Shifts byte i left by 8*i bits and adds it, so the bytes 0x34 then 0x12 give 0x1234.
	 */
	private static int pullVal(InputStream is, int numOfBytes) throws Exception {
		int returnedValue = 0;
		int readCount = 0;
		for (int i=0; i<numOfBytes; i++)
			returnedValue += is.read() << (8 * i);
		return returnedValue;
	}

	// =========================================================================
	
	public static int pullUnsignedByte(InputStream is) throws Exception {
		return pullVal(is, 1);
	}
	
	public static int pullSignedByte(InputStream is) throws Exception {
		int value = pullVal(is, 1);
		if ( (value & 0x80) == 0x80 ) value |= 0xFFFFFF00; // two's complement..
		return value;
	}
	
	public static int pullUnsignedWord(InputStream is) throws Exception {
		return pullVal(is, 2);
	}
	
	public static int pullSignedWord(InputStream is) throws Exception {
		int value = pullVal(is, 2);
		if ( (value & 0x8000) == 0x8000 ) value |= 0xFFFF0000; // two's complement..
		return value;
	}
	
	public static int pullSignedLong(InputStream is) throws Exception {
		return pullVal(is, 4);
	}
}
