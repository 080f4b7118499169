package se.syrevio.core.image;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import se.syrevio.util.file.toc.Toc;
import se.syrevio.util.file.toc.Track;

/**
 * Handles reading image metadata.
 *
 * Used to strip away headers and to find the toc (if any).
 *
 * Writing to the image is not supported.
 */
public class CdImage extends AbstractFile {
    private AbstractFile source;
    private Toc toc;
    private boolean cookedData = false;
    private Track dataTrack;
    private AbstractFile descriptorFile;

    /**
     * Analysis failures come out as IOException, and an image with no tracks is rejected.
     */
    public CdImage(AbstractFile file) throws IOException {
        source = file;
        CdImageAnalyzer analyzer = new CdImageAnalyzer(file);

        try {
            analyzer.analyze();
        } catch (CdImageAnalyzer.AnalysisException e) {
            throw new IOException("Failed to analyze the image.");
        }

        toc = analyzer.getDisc();

        if (toc.getTrackCount() == 0) {
            throw new IOException("Could not identify any tracks on image.");
        }

        descriptorFile = analyzer.getDescriptorFile();

        /* Pick out the track we want to stream */
        for (Track track : toc.getTracks()) {
            if (track.mode != Track.TrackMode.M0) {
                dataTrack = track;
                break;
            }
        }

        if (dataTrack == null) {
            throw new IOException("Found only audio tracks.");
        } else {
            // Only cooked modes at file offset 0 are read straight from the source; raw modes, and
            // cooked tracks at other offsets, go through a sector stream. Modes not listed fall
            // through.
            switch (dataTrack.mode) {
                case UNKNOWN:
                case UNKNOWNCOOKED:
                case M1COOKED:
                case M2COOKED:
                    if (dataTrack.offset == 0) {
                        cookedData = true;
                    }
                    break;
            }
        }
    }

    /**
     * Returns a string describing the table of contents.
     */
    private String describeToc() {
        StringBuilder sb = new StringBuilder();
        Toc toc = getToc();

        if (toc != null) {
            sb.append("Total tracks: ");
            sb.append(toc.getTrackCount());
            sb.append("\n");

            ArrayList<Track> tracks = toc.getTracks();
            int number = 1;

            if (tracks != null) {
                for (Track track : tracks) {
                    sb.append("  Track ");
                    sb.append(number);
                    sb.append(":\n");
                    
                    // An offset of -1 means the track has no data in the file; a size of -1 means
                    // its length is unknown.
                    if (track.offset != -1) {
                        sb.append("    Offset in file:");
                        sb.append(track.offset);
                        sb.append("\n");

                        if (track.size != -1) {
                            sb.append("    Total length:");
                            sb.append(track.size);
                            sb.append("\n");
                        } else {
                            sb.append("    Unknown length.\n");
                        }

                        sb.append("    Sector size in file:");
                        sb.append(track.sectorSize);
                        sb.append("\n");
                    } else {
                        sb.append("    Not in file.\n");
                    }

                    if (track.mode != null) {
                        switch (track.mode) {
                        case M1RAW:
                        case M1COOKED:
                            sb.append("    Data, mode 1\n");
                            break;

                        case M2COOKED:
                        case M2RAW:
                            sb.append("    Data, mode 2\n");
                            break;

                        case M0:
                            sb.append("    Audio track\n");
                            break;

                        case UNKNOWN:
                        case UNKNOWNCOOKED:
                        default:
                            sb.append("    Unknown data track.\n");
                            break;

                        }
                    }

                    sb.append("\n");
                    number++;
                }
            }

            // A multi-session toc is reported as autodetected; any other toc is reported as coming
            // from metadata.
            if (toc.isMultiSession()) {
                sb.append("\nAutodetected (not accurate).\n");
            } else {
                sb.append("\nFrom metadata.\n");
            }
        }

        return sb.toString();
    }

    /**
     * Delegated to the underlying file - our parent is what the CD image is in.
     */
    @Override
    public AbstractFile getParent() {
        return source.getParent();
    }


    /**
     * Very extensive description of the image.
     *
     * Basically tries to print any metadata we have and/or can find.
     */
    public String describe() {
        Toc toc = getToc();

        if (toc == null) {
            return "No TOC found";
        }

        // A toc that lists no files gets the plain track listing; otherwise the printer also gets
        // the descriptor file's directory.
        if (toc.getFiles().isEmpty()) {
            return describeToc();
        } else {
            DiscInfoPrinter printer = new DiscInfoPrinter(toc, descriptorFile);
            return printer.describe();
        }
    }

    /**
     * Returns the track of the first data track (with the mode that it should be streamed in).
     */
    public Track getDataTrack() {
        return dataTrack;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return source.getName();
    }

    /**
     * Always false, we've no idea what is in the image.
     */
    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public String getPath() {
        return source.getPath();
    }

    @Override
    public long getSize() {
        return source.getSize();
    }

    @Override
    public boolean exists() {
        return source.exists();
    }

    /**
     * Returns if the image is a plain data track.
     *
     * This means that reading the cd image from start to end will produce a directly 
     * mountable iso 9660 file system (though metadata may be wrong).
     */
    public boolean isPlainDataTrack() {
        boolean ret = false;

        // dataTrack is never null here, since the constructor throws when no data track exists.
        // M1RAW counts because openInputStream strips its headers.
        switch (dataTrack.mode) {
            case M1COOKED:
            case M1RAW:
            case M2COOKED:
                ret = true;
                break;

            case UNKNOWNCOOKED:
            case UNKNOWN:
                /* Only with 2048 byte sectors and a known size */
                if (dataTrack.sectorSize == 2048 &&
                    dataTrack.size != -1) {
                    ret = true;
                }
                break;

            case M0:
                /* Audio */
            default:
                break;
        }

        return ret;
    }

    /**
     * Returns the string resource of the reason why a TocBuilder can't merge the image's files, or
     * 0 when it can.
     */
    public int getMergeError() {
        TocBuilder builder = new TocBuilder(getToc(), "DummyFilename");
        // Only the reason returned by validate() is used.
        return builder.validate();
    }

    /**
     * Returns the toc if any
     */
    public Toc getToc() {
        return toc;
    }

    /**
     * Returns the descriptor file found by the analyzer, if any.
     */
    public AbstractFile getDescriptorFile() {
        return descriptorFile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRandomAccess() {
        // Only images read straight from the source report random access, though openInputStream
        // also builds sector streams for raw tracks.
        return (cookedData && source.isRandomAccess());
    }

    /**
     * Always true.
     */
    @Override
    public boolean canRead() {
        return true;
    }

    /**
     * Null only. We're not listable, we're a leaf.
     *
     * @return null
     */
    @Override
    public AbstractFile[] listFiles() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FileLocator getLocator() {
        return null;
    }

    /**
     * Returns a stream that strips away headers for the file type described by toc.
     *
     * @return a stream that can be used to read this image.
     * @throws IOException
     */
    @Override
    public SeekableInputStream openInputStream() throws IOException {
        // Cooked data at offset 0 is the source's own stream. Raw mode 2 gets the validating
        // subclass so form 2 sectors are detected. Any failure while opening, including reading
        // the first sector, gives one generic message.
        if (cookedData) {
            return source.openInputStream();
        }

        try {
            if (dataTrack.mode == Track.TrackMode.M2RAW) {
                return new Mode2RawSectorStream(source, dataTrack);
            } else {
                return new SectorDataStream(source, dataTrack);
            }
        } catch (IOException e) {
            throw new IOException("Failed to create a stream for this image.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OutputStream openOutputStream() throws FileNotFoundException {
        throw new FileNotFoundException("Cannot write to cd images.");
    }
}
