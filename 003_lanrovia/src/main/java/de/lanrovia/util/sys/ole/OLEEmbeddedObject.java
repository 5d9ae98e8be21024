/*
 * Parses one embedded-object record from a stream. After four skipped bytes it requires format ID
 * 2, then reads the length-prefixed class name, topic and item strings, and finally a
 * length-prefixed block of native data. The class name and native data are kept for the getters;
 * topic and item are read only to move past them. All parsing happens in the constructor, so a bad
 * record throws instead of yielding an object.
 */
package de.lanrovia.util.sys.ole;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.sys.ole.extractors.CustomXMLExtractor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;

public class OLEEmbeddedObject {
	private String clsid = "";
	private byte[] nativeData;
	
	public OLEEmbeddedObject(InputStream oleDataStream) throws Exception {
		parseEmbeddedObject(oleDataStream);
	}
	
	private void parseEmbeddedObject(InputStream objData) throws Exception {
		// If fewer than four bytes can be skipped, the record is too short to hold a header.
		if (objData.skip(4) != 4) throw new UpcastException("OLE object's \\*\\objdata destinations does not contain any or not enough data");
		int oleTypeId;
		if ((oleTypeId = LittleEndianHelper.pullSignedLong(objData)) != 2) {
			throw new DataFormatException("the embedded object's format ID is "+oleTypeId+", should be 2");
		}
		int length;
		
		if ((length = LittleEndianHelper.pullSignedLong(objData)) > 0) { // class name length
			StringBuffer className = new StringBuffer();
			// Each length counts the closing zero byte, so a length of 14 for "Excel.Sheet.8"
			// reads 13 characters and then skips the zero.
			for (int i=0; i<length-1; i++) { // skipping zero byte
				className.append((char)readNameByte(objData));
			}
			objData.skip(1); // null byte
			
			
			clsid = className.toString();
			
			// Topic and item are optional; a length of zero or less skips the string.
			if ((length = LittleEndianHelper.pullSignedLong(objData)) > 0) { // topic length
				StringBuffer topic = new StringBuffer();
				for (int i=0; i<length-1; i++) { // skipping zero byte
					topic.append((char)readNameByte(objData));
				}
				objData.skip(1); // null byte
			}
			
			if ((length = LittleEndianHelper.pullSignedLong(objData)) > 0) { // item length
				StringBuffer item = new StringBuffer();
				for (int i=0; i<length-1; i++) { // skipping zero byte
					item.append((char)readNameByte(objData));
				}
				objData.skip(1); // null byte
			}
			
			length = LittleEndianHelper.pullSignedLong(objData); // data length
			if (length < 0) throw new DataFormatException("the embedded object's data length is "+length);
			this.nativeData = readData(objData, length);
		}
		else {
			throw new DataFormatException("required Class ID not found in embedded object");
		}
	}

	/**
	 * A stream that ends inside a name is rejected, so -1 is never turned into a character.
	 */
	private static int readNameByte(InputStream in) throws IOException, DataFormatException {
		int c = in.read();
		if (c < 0) throw new DataFormatException("embedded object data ends within a name");
		return c;
	}

	private static byte[] readData(InputStream in, int length) throws IOException {
		// The capacity is capped at 8192 so a large declared length does not allocate up front; if
		// the stream ends early, the returned array is shorter than length.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buffer = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
			if (n < 0) break;
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public String getClsid() {
		return clsid;
	}

	public byte[] getNativeData() {
		return nativeData;
	}

	public static void main(String[] args) throws Exception {
		boolean convertFromInteger = true; // assume the input file contains plain text that wields only hex chars
		InputStream is = null;
		OLEEmbeddedObject ole = null;
		
		int fileLength = 0;
		byte[] oledata = new byte[fileLength = (int)new File(args[0]).length()];
		
		is = new FileInputStream(args[0]);
		try {
			is.read(oledata);
		}
		finally {
			is.close();
		}
		
		byte[] data;
		if (convertFromInteger) {
			// The file holds hex text with two characters per byte, so "0a" becomes byte 10; an
			// odd trailing character is dropped.
			data = new byte[fileLength / 2]; // 2 chars per byte
			for (int i=0; i<fileLength/2; i++) {
				String hex = "" + ((char)oledata[i*2]) + ((char)oledata[i*2 + 1]);
				data[i] = (byte)Integer.parseInt(hex, 16);
			}
		}
		else {
			data = oledata;
		}

		try {
			ole = new OLEEmbeddedObject(new ByteArrayInputStream(data));
			
			System.out.println("Embedded object data in "+args[0]+" is of class \""+ole.getClsid()+"\"");
			
			// No logger is passed, so the base class falls back to the static logger.
			new de.lanrovia.util.sys.ole.extractors.CustomXMLExtractor(null, ole.getClsid(), ole.getNativeData());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

}
