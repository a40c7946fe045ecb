package com.melletra.util;

/**
 * Reads numbers out of the byte buffers that system APIs return.
 */
public class NumericConverter {

	/**
	 * Reads four bytes at offset as an int: big-endian, or little-endian when littleEndian is true.
	 */
	public static int bytesToInt(byte[] buf, int offset, boolean littleEndian) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// Little-endian reads bytes 3, 2, 1, 0, so {1,0,0,0} gives 1 rather than 16777216;
			// offset+3 must lie within buf.
			int b = buf[offset + (littleEndian ? 3 - i : i)] & 0xFF;
			value = (value << 8) | b;
		}
		return value;
	}
}
