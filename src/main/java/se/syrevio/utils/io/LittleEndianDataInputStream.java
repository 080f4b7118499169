/*
 * Adds little-endian reads of 8-, 4- and 2-byte values to DataInputStream, each filling the shared
 * buffer and combining bytes lowest-first.
 */
package se.syrevio.utils.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LittleEndianDataInputStream extends DataInputStream {
	/**
	 * One buffer serves every read, so concurrent reads on one instance overwrite each other.
	 */
	byte[] b = new byte[8];

	public LittleEndianDataInputStream(InputStream in) {
		super(in);
	}

	public long decodeLittleEndian(byte[] b, int n) {
		long result = 0;
		for (int i=0;i<n;i++) {
			// Masking with 0xFF stops sign extension, e.g. bytes 34 12 give 0x1234 and FF FF FF FF
			// gives 4294967295.
			result |= (long)(b[i] & 0xFF) << (8*i);
		}
		return result;
	}

	public long readLongLE() throws IOException {
		readFully(b, 0, 8);
		return decodeLittleEndian(b, 8);
	}

	public long readUnsignedIntegerLE() throws IOException {
		readFully(b, 0, 4);
		return decodeLittleEndian(b, 4);
	}

	public int readUnsignedShortLE() throws IOException {
		readFully(b, 0, 2);
		return (int)decodeLittleEndian(b, 2);
	}
}
