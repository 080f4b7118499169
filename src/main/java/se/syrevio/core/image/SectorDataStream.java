package se.syrevio.core.image;

import java.io.EOFException;
import java.io.IOException;

import se.syrevio.util.Util;
import se.syrevio.util.file.toc.Track;

/**
 * Strips headers and sub channel data from raw binary images.
 */
public class SectorDataStream extends SeekableInputStream {
    /**
     * Track to stream.
     */
    private Track track;

    /**
     * The sector size we use in the file.
     */
    private int sectorSize;

    /**
     * Number of sector where the data content of the track ends.
     * Set to an artificial, high value if it cannot be calculated.
     */
    private int lastSector;

    /**
     * A buffer for the current sector.
     */
    private byte[] sectorBuffer;

    /**
     * The underlying input stream.
     */
    protected SeekableInputStream input;

    /**
     * Start position of stuff we're streaming
     */
    private long startOffset;

    /**
     * Sector number (in the entire file) we're at
     */
    private long currentSector;

    /**
     * How much have we read from the current sector's buffer
     */
    private int sectorOffset;

    /**
     * Size of the header in front of the user data in every sector.
     */
    private int headerSize;

    /**
     * Amount of user data in every sector.
     */
    private int userDataSize;

    /**
     * If true validate every sector we read.
     *
     * If false, we don't validate any sectors.
     */
    boolean validateSectors = false;

    /**
     * Sync pattern at the start of a valid raw data sector.
     */
    private static final byte[] SYNC_PATTERN = {0,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,0};

    /**
     * Open a stream from the given file, skipping any header that the track thinks
     * we should skip.
     */
    SectorDataStream(AbstractFile file, Track track) throws IOException {
        // Header, user data and sector sizes are fixed per mode: raw sectors are 2352 bytes, with
        // the 12-byte sync pattern plus a 4-byte header (mode 1) or that plus an 8-byte subheader
        // (mode 2) in front of the data.
        this.track = track;

        switch (track.mode) {
        case M1RAW:
            headerSize = 16;
            userDataSize = 2048;
            sectorSize = 2352;
            break;

        case M2RAW:
            headerSize = 24;
            userDataSize = 2048;
            sectorSize = 2352;
            break;

        case M0:
            headerSize = 16;
            userDataSize = 2336;
            sectorSize = 2352;
            break;

        case M1COOKED:
        case M2COOKED:
        case UNKNOWNCOOKED:
        case UNKNOWN:
            headerSize = 0;
            userDataSize = 2048;
            sectorSize = 2048;
            break;

        default:
            throw new IOException("Not a recognized image file");
        }

        // A sector size known from the track overrides the file stride only; headerSize and
        // userDataSize stay as the mode set them, so a 2336-byte cooked track still yields 2048
        // data bytes per sector.
        if (this.track.sectorSize != -1) {
            sectorSize = this.track.sectorSize;
        }

        // With no known size, the end of data is found by a short read or, in raw modes, a failed
        // sync or mode check instead of by a sector count.
        if (this.track.size <= 0) {
            lastSector = 9999999;
            validateSectors = true;
        } else {
            // size / sectorSize is the count, so the last index is one less: 235200 bytes of
            // 2352-byte sectors gives lastSector 99.
            lastSector = (int) (this.track.size / sectorSize) - 1;
        }

        sectorBuffer = new byte[sectorSize];

        input = file.openInputStream();

        // An offset of zero or below, including -1, streams from the start of the file.
        if (track.offset > 0) {
            startOffset = track.offset;
            skipBytes(startOffset);
        } else {
            startOffset = 0;
        }

        // Sector numbers are relative to startOffset, not to the start of the file.
        currentSector = 0;
        sectorOffset = 0;

        // Sector 0 is loaded here so read() can serve bytes from the buffer at sectorOffset 0; an
        // unreadable first sector fails at open time.
        if (readSector() == -1) {
            input.close();
            throw new IOException("Failed to read or validate the first sector.");
        }
    }

    /**
     * Validate that the sector currently in memory is what it should be.
     *
     * Raw mode 1 and mode 2 sectors must start with the sync pattern and carry
     * the right mode byte; all other modes are accepted as they are.
     */
    private boolean validateSector() throws IOException {
        switch (track.mode) {
        case M1RAW:
            if (! Util.prefixEquals(SYNC_PATTERN, sectorBuffer, SYNC_PATTERN.length)) {
                return false;
            }

            // Byte 15 is the mode byte at the end of the 16-byte raw header.
            if (sectorBuffer[15] != 1) {
                return false;
            }

            break;

        case M2RAW:
            if (! Util.prefixEquals(SYNC_PATTERN, sectorBuffer, SYNC_PATTERN.length)) {
                return false;
            }

            if (sectorBuffer[15] != 2) {
                return false;
            }

            // Byte 18 is the submode byte of the mode 2 subheader; bit 0x20 marks form 2 sectors,
            // whose data does not fit the 2048-byte layout this stream assumes, so they throw
            // instead of returning other bytes.
            if ((sectorBuffer[18] & 0x20) == 0x20) {
                throw new IOException("Form 2 encoded tracks not supported.");
            }

            break;

        default:
            break;
        }

        return true;
    }

    /**
     * Reads the next sector from the file into the internal sector buffer.
     */
    private int readSector() throws IOException {
        // Fills the whole buffer or fails: returns -1 past lastSector, on a partial sector at end
        // of file, or on failed validation. It never changes currentSector; callers move it first.
        int offset = 0;
        int read;

        /* Stop here, but let caller settle if he tries to read past EOF */
        if (currentSector > lastSector) {
            return -1;
        }

        // A single read may return fewer bytes than asked, so keep reading until the sector is
        // full or the input ends.
        while (offset < sectorSize) {
            read = input.read(sectorBuffer, offset, sectorSize - offset);

            if (read == -1) {
                break;
            } else {
                offset += read;
            }
        }

        if (offset != sectorSize) {
            return -1;
        }

        if (validateSectors) {
            if (! validateSector()) {
                return -1;
            }
        }

        return sectorSize;
    }

    /**
     * Skips an amount of bytes in the file.
     */
    private void skipBytes(long bytesToSkip) throws IOException {
        long leftToSkip = bytesToSkip;
        long skipped;

        // skip() may skip less than asked; zero is taken as no progress and ends the loop, which
        // then throws.
        while (leftToSkip > 0) {
            skipped = input.skip(leftToSkip);

            if (skipped == 0) {
                break;
            }

            leftToSkip -= skipped;
        }

        if (leftToSkip != 0) {
            throw new EOFException("Failed to skip in file.");
        }
    }

    /**
     * Skips an amount of sectors in the file.
     */
    private void skipSectors(long sectorsToSkip) throws IOException {
        // Counts in file bytes, so it uses the physical sector size, headers included.
        long leftToSkip = sectorsToSkip * sectorSize;
        long skipped;

        while (leftToSkip > 0) {
            skipped = input.skip(leftToSkip);

            if (skipped == 0) {
                break;
            }

            leftToSkip -= skipped;
        }

        if (leftToSkip != 0) {
            throw new IOException("skipSectors: seek failed.");
        }
    }

    @Override
    public boolean canSeekTo(long position) {
        // Maps a position in user data to the start of its sector in the file; for example, in
        // M1RAW, position 5000 gives sector 2 and file offset startOffset + 4704.
        long sector = position / userDataSize;
        long offset = startOffset + sector * sectorSize;

        return input.canSeekTo(offset);
    }

    @Override
    public void seekTo(long offset) throws IOException {
        long sector = offset / userDataSize; 

        if (sector > lastSector) {
            throw new IOException("Tried to seek beyond end of track.");
        }

        // The file is positioned at the start of the sector; the byte inside it is kept in
        // sectorOffset. Position 5000 with 2048-byte user data gives sector 2, sectorOffset 904.
        input.seekTo(startOffset + sector * sectorSize);

        currentSector = sector;
        sectorOffset = (int) (offset % userDataSize);

        /* Read that sector */
        if (readSector() == -1) {
            throw new IOException("Failed to read target sector.");
        }
    }

    @Override
    public void close() throws IOException {
        input.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        throw new RuntimeException("Unimplemented!");
    }

    @Override
    public int read() throws IOException {
        // When the buffer is used up, the next sector is loaded. When that load fails, the track
        // ends before it.
        if (userDataSize - sectorOffset <= 0) {
            /* Need a new sector */
            currentSector++;
            sectorOffset = 0;

            if (readSector() == -1) {
                // The track ends here, so later reads return -1 too.
                lastSector = (int) currentSector - 1;
                return -1;
            }
        }

        // Skip the header and mask to 0..255 so a 0xFF byte is not mistaken for the -1 end marker.
        return sectorBuffer[headerSize + sectorOffset++] & 0xff;
    }

    @Override
    public int read(byte[] buffer) {
        throw new RuntimeException("Unimplemented!");
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int possible;

        // A zero-length request throws instead of returning 0.
        if (length == 0) {
            throw new IOException("Tried to read 0 bytes.");
        }

        if (currentSector > lastSector) {
            /* EOF */
            return -1;
        }

        // Returns at most what is left of the current sector; callers wanting more must call
        // again.
        possible = Math.min(userDataSize - sectorOffset, length);

        if (possible <= 0) {
            /* Read a new sector and try again, we're at the end of the current buffer */
            currentSector++;
            sectorOffset = 0;

            if (readSector() == -1) {
                lastSector = (int) currentSector - 1;
                return -1;
            }

            // Recurses at most once, since the fresh sector has a full userDataSize of data and
            // length is above zero.
            return read(buffer, offset, length);
        } else {
            System.arraycopy(sectorBuffer, headerSize + sectorOffset, buffer, offset, possible);
            sectorOffset += possible;
            return possible;
        }
    }

    @Override
    public long skip(long amount) throws IOException {
        // Works in user data bytes. Example with 2048-byte user data, sectorOffset 2000, amount
        // 5000: 48 bytes finish the sector, 4952 remain, which is 2 whole sectors plus 856, so the
        // stream ends 3 sectors on at sectorOffset 856.
        long leftToSkip;
        long possibleSkip;

        /* Remember where we started */
        long savedSector = currentSector;

        /* See how much we have left in the current buffer */
        long maybeSkip = Math.min(amount, userDataSize - sectorOffset);

        if (maybeSkip > 0) {
            possibleSkip = maybeSkip;
            sectorOffset += maybeSkip;
            /* Flush from what we had */
            leftToSkip = amount - possibleSkip;
        } else {
            leftToSkip = amount;
        }

        // Landing exactly on the end of a sector moves to offset 0 of the next one, so that sector
        // is loaded below.
        if (sectorOffset == userDataSize) {
            currentSector++;
            sectorOffset = 0;
        }

        /* All user data sized sectors */
        currentSector += leftToSkip / userDataSize;

        /* Leftover */
        leftToSkip -= (leftToSkip / userDataSize) * userDataSize; 

        if (leftToSkip >= userDataSize) {
            throw new IOException("Bug in skip: leftToSkip (" + leftToSkip +
                                  ") >= userDataSize (" + userDataSize + ")");
        }

        sectorOffset += leftToSkip;

        // Checked before any bytes are skipped in the file.
        if (currentSector > lastSector) {
            throw new EOFException("skip: past last sector.");
        }

        long sectorsSkipped = currentSector - savedSector;

        // Staying inside the same sector needs no file I/O.
        if (sectorsSkipped > 0) {
            // The file is already at the start of savedSector + 1 after the last load, so one
            // sector less is skipped and the target is then read. In the example above, 2 are
            // skipped and the third is read.
            if (sectorsSkipped > 1) {
                skipSectors(sectorsSkipped - 1);
            }

            if (readSector() == -1) {
                throw new EOFException("skip: Failed to read the target sector.");
            }
        }

        // Returns the full requested amount whenever it does not throw.
        return amount;
    }
}
