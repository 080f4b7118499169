/*
 * Extends DataInputStream with little-endian reads of 2-, 4- and 8-byte integers, using a shared
 * 8-byte scratch buffer.
 */
package se.syrevio.core.image;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LittleEndianInputStream extends DataInputStream {
    private byte[] buffer = new byte[8];

    LittleEndianInputStream(InputStream in) {
        super(in);
    }

    private long decodeLittleEndian(byte[] array, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            // Byte i lands at bits 8*i; for example, bytes 34 12 give 0x1234.
            value |= ((long) (array[i] & 0xFF)) << (i * 8);
        }
        return value;
    }

    public long readLongLE() throws IOException {
        readFully(buffer, 0, 8);
        return decodeLittleEndian(buffer, 8);
    }

    /**
     * Returned as a long so that 32-bit values stay unsigned, up to 4294967295.
     */
    public long readIntLE() throws IOException {
        readFully(buffer, 0, 4);
        return decodeLittleEndian(buffer, 4);
    }

    public int readShortLE() throws IOException {
        readFully(buffer, 0, 2);
        return (int) decodeLittleEndian(buffer, 2);
    }

}
