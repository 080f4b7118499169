/*
 * Opens an ISO 9660 image and reads its volume descriptors to find the root directory. The
 * constructor wraps the image in an ImageDataSource, which hands out a reader positioned at a
 * 2048-byte block. It then scans the descriptor sequence, passing primary and Joliet descriptors
 * to IsoVolumeDescriptors. Once a root is selected and checked, getRootDirectory builds the root
 * entry on the first call and caches it.
 */
package se.syrevio.iso;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import se.syrevio.core.image.AbstractFile;
import se.syrevio.core.image.InputStreamSeekableStream;
import se.syrevio.core.image.SeekableInputStream;

public class IsoReader {
    private IsoVolumeDescriptors volumes;
    private IsoFileEntry rootDirectory = null;
    private DataSource source;

    public enum ErrorType {
        INVALIDISOFILE, READERROR, INVALID_DR, INVALID_SUSP, UNSUPPORTED, INVALID_RR, INVALID_PVR
    }

    public static class IsoException extends Exception {
        private ErrorType errorType;

        public IsoException(ErrorType errType, String msg) {
            super(msg);
            this.errorType = errType;
        }
    }

    public enum JolietLevel {
        NOJOLIET, LEVEL1, LEVEL2, LEVEL3
    }

    /**
     * Maps a block number to a reader positioned at that block; continuation areas are also read
     * through it.
     */
    protected abstract class DataSource {
        abstract IsoDataReader getReader(long block) throws IOException;

        public abstract AbstractFile getImage();
    }

    protected class ImageDataSource extends DataSource {
        private AbstractFile image;
        private int cachedSector = 0;
        private IsoDataReader reader = null;

        public ImageDataSource(AbstractFile image) {
            super();
            this.image = image;
        }

        /**
         * Reuses the current reader when hasMoreAt accepts the target position, and otherwise
         * opens a new stream on the image. The same reader object is returned each time, so a
         * later call moves the position that earlier callers see.
         */
        @Override
        IsoDataReader getReader(long atBlock) throws IOException {
            // Block 10, for example, starts at byte 20480.
            long targetPos = 2048 * atBlock;
            if (this.reader == null || !this.reader.hasMoreAt(targetPos)) {
                SeekableInputStream sis = this.image.openInputStream();
                this.reader = new IsoDataReader(sis, 2048);
            }
            this.reader.seek(targetPos);
            return this.reader;
        }

        @Override
        public AbstractFile getImage() {
            return this.image;
        }
    }

    public IsoReader(AbstractFile image) throws IOException, IsoException {
        this.source = new ImageDataSource(image);
        readVolumeDescriptors();
    }

    private void readVolumeDescriptors() throws IOException, IsoException {
        this.volumes = new IsoVolumeDescriptors(this);
        boolean complete = false;
        // Descriptors start at block 16, after the system area, and are read as consecutive
        // 2048-byte sectors, at most 50 of them.
        IsoDataReader reader = this.source.getReader(16);
        byte[] temp = new byte[2048];
        for (int count = 0; !complete && count < 50; count++) {
            reader.readFully(temp, 0, temp.length);
            // The type byte is read as a signed byte, so the terminator type 255 arrives as -1.
            // Type 0 is skipped, 1 is a primary descriptor and 2 a Joliet descriptor.
            int b = temp[0];
            InputStreamSeekableStream iss;
            switch (b) {
                case -1:
                    complete = true;
                    continue;
                case 0:
                    continue;
                case 1:
                    // Parsed through a separate reader over the sector buffer, so the outer
                    // reader's position is not moved.
                    iss = new InputStreamSeekableStream(new ByteArrayInputStream(temp));
                    this.volumes.readPrimaryDescriptor(new IsoDataReader(iss, 2048));
                    break;
                case 2:
                    iss = new InputStreamSeekableStream(new ByteArrayInputStream(temp));
                    this.volumes.readJolietDescriptor(new IsoDataReader(iss, 2048));
                    break;
                default:
                    System.out.println("Unhandled volume descriptor: " + b);
                    continue;
            }
            // Only the primary and Joliet branches reach this close; every other case continues
            // past it.
            iss.close();
        }
        this.volumes.selectRoot();
        // Fails when no primary descriptor was read, or when the chosen root record points at
        // extent 0.
        if (!this.volumes.isInitialized()) {
            throw new IsoException(ErrorType.INVALIDISOFILE, "No primary volume descriptor found");
        } else if (this.volumes.getActiveRoot().extentLocation == 0) {
            throw new IsoException(ErrorType.INVALID_PVR, "Primary volume descriptor appears to lack a proper root record");
        }
    }

    protected DataSource getSource() {
        return this.source;
    }

    public IsoFileEntry getRootDirectory() throws IOException {
        // Built on the first call and cached, so later calls return the same entry.
        if (this.rootDirectory == null) {
            this.rootDirectory = new IsoFileEntry(this, this.volumes.getActiveRoot());
        }
        return this.rootDirectory;
    }

    public String getVolumeId() {
        // Trimmed because ISO volume identifiers are padded with spaces.
        return this.volumes.volumeIdentifier.trim();
    }
}
