/*
 * Adapts a RandomAccessFile to SeekableInputStream, allowing seeks to any non-negative position in
 * either direction. The position field mirrors the file pointer: reads add the count of bytes
 * returned, and seekTo and skip set it directly.
 */
package se.syrevio.core.image;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * <em>FileSeekableStream</em> is a {@link se.syrevio.core.image.SeekableInputStream}
 * which wraps a {@link java.io.RandomAccessFile}.
 */
public class FileSeekableStream extends SeekableInputStream {
    private RandomAccessFile file = null;
    private long position = 0;

    FileSeekableStream(RandomAccessFile file) {
        this.file = file;
    }

    @Override
    public boolean canSeekTo(long position) {
        // Always true, because seekTo itself rejects negative positions.
        return true;
    }

    @Override
    public void seekTo(long position) throws IOException {
        if (position < 0)
            throw new IOException("Tried to seek < 0");
        // The file pointer is moved before the field is updated, so a seek that throws leaves
        // position unchanged.
        file.seek(position);
        this.position = position;
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

    @Override
    public void mark(int readlimit) {
        // Not a markable stream at the moment. (Could fake it.)
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        int r = file.read();
        // End of file (-1) does not advance the position.
        if (r != -1)
            position++;
        return r;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int r = file.read(buffer);
        if (r != -1)
            position += r;
        return r;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int r = file.read(buffer, offset, length);
        if (r != -1)
            position += r;
        return r;
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("Can't reset.");
    }

    @Override
    public long skip(long size) throws IOException {
        if (size < 0)
            throw new IOException("Tried to skip " + size + " bytes");
        // RandomAccessFile allows seeking past the end, so the position always moves by the full
        // size; for example skip(100) at position 50 seeks to 150 and returns 100.
        long newPosition = position + size;
        file.seek(newPosition);
        position = newPosition;
        return size; // Delicious little lie
    }
}
