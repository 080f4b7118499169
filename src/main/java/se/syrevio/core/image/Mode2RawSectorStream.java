package se.syrevio.core.image;

import java.io.IOException;

import se.syrevio.util.file.toc.Track;

/**
 * Sector stream for raw mode 2 tracks that validates every sector it reads.
 */
class Mode2RawSectorStream extends SectorDataStream {
    /**
     * Open an input stream that strips sector headers.
     */
    Mode2RawSectorStream(AbstractFile file, Track track) throws IOException {
        // The superclass constructor has already loaded sector 0 with validation off (unless the
        // track size was unknown), so checking starts with the next sector read.
        super(file, track);

        /* Detect XA-FORM 2 sector data while reading,
         * so we can fail reasonably instead of returning garbage. */
        validateSectors = true;
    }
}
