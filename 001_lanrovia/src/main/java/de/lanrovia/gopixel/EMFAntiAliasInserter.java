/*
 * Copies an EMF file to a new file, inserting after the header an EMF+ comment that turns on
 * anti-aliasing. processEMFHeader writes the stored header bytes, then the extra records;
 * processRecord copies each record's complete bytes unchanged. doIt opens the output, runs parse
 * and always closes, syncing the file to disk.
 */
package de.lanrovia.gopixel;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EMFAntiAliasInserter extends EMFParser {
	
	DataOutputStream dataOutputStream = null;
	FileOutputStream outputStream = null;

	public EMFAntiAliasInserter(String in, String out) throws EMFException {
		
		super(in);
		
        try {
			this.outputStream = new FileOutputStream(out);
			this.dataOutputStream = new DataOutputStream(this.outputStream);
		} catch (FileNotFoundException e) {
			throw new EMFException("output file could not be opened: " + e.getMessage());
		}
				
	}
	
	protected void processEMFHeader() {
		
		// Header rows are written until the first null row, so store needs a null entry after its
		// last row.
		for (int i = 0; emfHeader.store[i] != null; i++) {

			for (int a : emfHeader.store[i]) {
				try {
					dataOutputStream.write(a);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				dataOutputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// EMR_COMMENT record carrying the "EMF+" signature and the three EMF+ records below
		write(getBytes(70,4));
		// Size 68 is 12 bytes of type, size and data size plus 56 of data: the 4-byte signature
		// and records of 28, 12 and 12 bytes.
		write(getBytes(68,4));
		write(getBytes(56,4));
		write(getBytes(726027589,4));
		// EMF+ header record
		write(getBytes(16385,2));
		write(getBytes(0,2));
		write(getBytes(28,4));
		write(getBytes(16,4));
		write(getBytes(-608169982L,4));
		write(getBytes(16,4));
		// Logical resolution of 96 in both x and y.
		write(getBytes(96,4));
		write(getBytes(96,4));
		// EMF+ record setting the anti-alias mode
		write(getBytes(16414,2));
		// A 12-byte record with no data; its setting is carried in the flags field.
		write(getBytes(11,2));
		write(getBytes(12,4));
		write(getBytes(0,4));
		// EMF+ GetDC record
		write(getBytes(16388,2));
		write(getBytes(0,2));
		write(getBytes(12,4));
		write(getBytes(0,4));

	}
	
	private void write(byte[] bytes) {
		for (byte a: bytes) {
			try {
				dataOutputStream.write(a);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			dataOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected void processRecord () throws EMFException {
		
		System.out.println("emfRecord: " + emfRecord.toString());
		for (int a: emfRecord.getCompleteBytes()) {
			try {
				dataOutputStream.write(a);
			} catch (IOException e) {
				// Unlike header writes, a failed record write stops parsing with an EMFException.
				throw new EMFException("record could not be written: " + e.getMessage());
			}
		}
		try {
			dataOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("done: ");
	}
	
	/**
	 * Encodes l little-endian in the given width, keeping only the low bytes; getBytes(70,4) gives
	 * 46 00 00 00, and any width other than 1, 2, 4 or 8 yields zeros.
	 */
	private byte[] getBytes(long l, int bytes) {
		
		ByteBuffer buffer = ByteBuffer.allocate(bytes);
		
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		if (bytes == 1) buffer.put((byte) l);
		else if (bytes == 2) buffer.putShort((short) l);
		else if (bytes == 4) buffer.putInt((int) l);
		else if (bytes == 8) buffer.putLong(l);

		return buffer.array();
	}
	
	/**
	 * Every exception is printed and swallowed, and close runs whether or not parse returns normally.
	 */
	public static void doIt(String in, String out) {
		
		try {
			EMFAntiAliasInserter parser = new EMFAntiAliasInserter(in, out);
			try {
				parser.parse();
			} finally {
				parser.close();
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Flushes, syncs the descriptor and forces the channel before closing, so the bytes are on
	 * disk; any IOException becomes an EMFException.
	 */
	private void close() throws EMFException {

		try {
			dataOutputStream.flush();

			outputStream.getFD().sync();

			outputStream.getChannel().force(true);

			outputStream.getChannel().close();

			outputStream.close();

		} catch (IOException e1) {
			throw new EMFException("file could not be closed");
		}
		
	}

	public static void main(String[] args) {
		
		try {
			
			doIt("/Users/example/Desktop/1.emf", "/Users/example/Desktop/out.emf");

		} catch (Exception e) {
			
			System.out.println("\n\n");
			System.out.println("Error in EMFParser:main");
			System.out.println("-----------------------");
			e.printStackTrace();
		}
	}

}
