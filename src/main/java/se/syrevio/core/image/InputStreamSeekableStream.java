/*
 * Gives any InputStream the SeekableInputStream interface, supporting forward seeks only, by
 * skipping bytes. The position field counts every byte read or skipped. seekTo turns a target
 * position into a relative skip from that position.
 */
package se.syrevio.core.image;

import java.io.IOException;
import java.io.InputStream;

/**
 * <em>InputStreamSeekableStream</em> wraps an input stream to enable a naive seeking
 * feature. Seek in this context consists in emulating seek by reading data and
 * throwing it away until the correct position is reached.
 */
public class InputStreamSeekableStream extends SeekableInputStream {
    private long position = 0;
    private InputStream stream;

    public InputStreamSeekableStream(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public boolean canSeekTo(long position) {
        // Only positions at or after the current one are reachable, since skipped data cannot be
        // recovered.
        return position >= this.position;
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    @Override
    public void seekTo(long position) throws IOException {
        // Converts the absolute target into a distance; for example, seeking to 1000 at position
        // 600 skips 400 bytes.
        long size = position - this.position;
        if (size < 0)
            throw new IOException("Can't skip backwards.");
        else if (size == 0)
            return;
        long skipped = skip(size);
        // A short skip means the stream ended before the target was reached.
        if (skipped != size)
            throw new IOException("Failed to skip (" + skipped + " != " + size + ").");
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Override
    public void mark(int readlimit) {
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        int r = stream.read();
        if (r != -1)
            position++;
        return r;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int r = stream.read(buffer);
        if (r != -1)
            position += r;
        return r;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int r = stream.read(buffer, offset, length);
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
        long amountSkipped = 0;
        while (amountSkipped < size) {
            long skipped = stream.skip(size - amountSkipped);
            if (skipped <= 0) {
                // skip() may return 0 at the end of the stream; check by reading.
                if (stream.read() == -1)
                    break;
                // The single byte just read counts as skipped, so the loop keeps making progress.
                skipped = 1;
            }
            amountSkipped += skipped;
        }
        position += amountSkipped;
        return amountSkipped;
    }
}
