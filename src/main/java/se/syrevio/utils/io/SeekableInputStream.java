package se.syrevio.utils.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream with a tracked absolute position and seeking. isRandomAccess is false unless a subclass
 * overrides it.
 */
public abstract class SeekableInputStream extends InputStream {
	/**
	 * @param pos
	 * @return true if the object can afford a seek to that location without storage access. (for remote objects)
	 */
	public abstract boolean canSeekTo(long pos);
	/**
	 * 
	 * @return the current position in the stream.
	 */
	public abstract long getPosition();
	
	/**
	 * Seek to a given position in the file.
	 * @param pos
	 * @throws IOException
	 */
	public abstract void seek(long pos) throws IOException;
	
	/**
	 * Should return true for files or data that can be randomly
	 * accessed.
	 */
	public boolean isRandomAccess() { return false; }
}
