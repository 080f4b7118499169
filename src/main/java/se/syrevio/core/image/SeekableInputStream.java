/*
 * Abstract input stream adding a reachability check and an absolute seek.
 */
package se.syrevio.core.image;

import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableInputStream extends InputStream {
    public abstract boolean canSeekTo(long position);

    public abstract void seekTo(long position) throws IOException;

}
