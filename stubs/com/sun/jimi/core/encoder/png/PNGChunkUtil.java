/*
 * Stand-in for com.sun.jimi.core.encoder.png.PNGChunkUtil of the Sun Jimi image library, which no
 * registry serves: the PNG chunk CRC that ImageInformation computes for a pHYs chunk.
 */
package com.sun.jimi.core.encoder.png;

import java.util.zip.CRC32;

public class PNGChunkUtil {
	private final CRC32 crc = new CRC32();

	public void resetCRC() {
		crc.reset();
	}

	public void updateCRC(byte b) {
		crc.update(b);
	}

	/** Adds the four bytes of the value, most significant first, as they stand in the chunk. */
	public void updateCRC(int value) {
		crc.update(value >>> 24);
		crc.update(value >>> 16);
		crc.update(value >>> 8);
		crc.update(value);
	}

	public int getCRC() {
		return (int) crc.getValue();
	}
}
