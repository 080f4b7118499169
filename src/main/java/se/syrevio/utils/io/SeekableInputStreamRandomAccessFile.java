/*
 * Adapts a RandomAccessFile to SeekableInputStream and keeps its own position counter in step with
 * every read, seek and skip, so getPosition needs no file call. With useLongSeekHack set, targets
 * above Integer.MAX_VALUE are reached by reading and discarding bytes rather than by a direct
 * seek.
 */
package se.syrevio.utils.io;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Wraps a RandomAccessFile.
 *
 */
public class SeekableInputStreamRandomAccessFile extends SeekableInputStream {
private RandomAccessFile raf = null;
private long position=0;

	public SeekableInputStreamRandomAccessFile(RandomAccessFile raf) {
		this.raf=raf;
	}

	public boolean canSeekTo(long pos) {
		return true;
	}

	public long getPosition() {
		return position;
	}
	
	private boolean useLongSeekHack=true;
	/**
	 * Reads and discards n bytes in pieces of up to 8192; for example, n = 20000 takes reads of
	 * 8192, 8192 and 3616. Position grows by what was actually read, and stopping early at end of
	 * file raises IOException.
	 */
	private long hackSkipBytes(long n) throws IOException {
		int maxskip = 8192;
		byte[] throwAwayBuffer = new byte[maxskip];
		long totalRead = 0;
		long read = 0;
		
		while (totalRead < n) {
			read = raf.read(throwAwayBuffer,0,(int)Math.min(n-totalRead,throwAwayBuffer.length));

			if (read == -1) {
				break;
			}
			totalRead += read;
		}
		position += totalRead;
		if (totalRead != n) {
			throw new IOException("hackSkipBytes failed ("+totalRead+" != "+n+").");
		}
		return totalRead;
	}

	public void seek(long pos) throws IOException {
		
		if (pos < 0) {
			throw new IOException("Tried to seek < 0");
		}
		// Above Integer.MAX_VALUE, a forward target is reached by discarding bytes from the
		// current position. A backward target first seeks to Integer.MAX_VALUE and then discards
		// the remainder from there.
		if (useLongSeekHack) {
			if (pos <= Integer.MAX_VALUE) {
				raf.seek(pos);
				position=pos;
			} else if (position < pos) {
				hackSkipBytes(pos-position);
			} else {
				raf.seek(Integer.MAX_VALUE);
				position=Integer.MAX_VALUE;
				hackSkipBytes(pos-Integer.MAX_VALUE);
			}
		} else {
			raf.seek(pos);
			position=pos;
		}
	}

	@Override
	public int read() throws IOException {
		int read = raf.read();
		if (read != -1) {
			position++;
		}
		return read;
	}

	@Override
	public void close() throws IOException {
		raf.close();
	}

	/**
	 * mark does nothing and reset throws, in line with markSupported returning false.
	 */
	@Override
	public void mark(int readlimit) {
		
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		int read = raf.read(buffer);
		if (read != -1) {
			position += read;
		}
		return read;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int read = raf.read(buffer,offset,length);
		if (read != -1) {
			position += read;
		}
		return read;
	}

	@Override
	public synchronized void reset() throws IOException {
		throw new IOException("Can't reset.");
	}

	@Override
	public long skip(long byteCount) throws IOException {
		if (byteCount < 0) {
			throw new IOException("Tried to skip "+byteCount+" bytes");
		}
		long newPos = position+byteCount;
		raf.seek(newPos);
		position = newPos;
		return byteCount;
	
	}
	
	@Override
	public boolean isRandomAccess() { return true; }

}
