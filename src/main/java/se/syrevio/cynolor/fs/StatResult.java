package se.syrevio.cynolor.fs;

/**
 * The device ids and inode number of one path, as StatReader reads them from a stat call.
 */
public class StatResult {
    public final long dev;
    public final long rdev;
    public final long ino;

    StatResult(long dev, long rdev, long ino) {
        this.dev = dev;
        this.rdev = rdev;
        this.ino = ino;
    }
}
