package se.syrevio.core.image;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;

import se.syrevio.util.Util;
import se.syrevio.util.file.toc.Toc;
import se.syrevio.util.file.toc.TocFile;
import se.syrevio.util.file.toc.Track;
import se.syrevio.util.file.toc.TrackIndex;

/**
 * Builds a Toc from a cue sheet: one TocFile per FILE line, each TRACK attached to the latest
 * file, and INDEX and PREGAP lines added to the latest track.
 */
public class CueSheetParser {
    /**
     * Reference to the cuesheet itself.
     */
    private AbstractFile cueFile;

    /**
     * And the image file it references
     */
    private AbstractFile imageFile;

    /**
     * Where the image file is stored, if we were able to find a reference to it.
     */
    private AbstractFile parentDirectory;

    /**
     * Set if we found an "FILE" declaration we couldn't make
     * sense of (writes warning to log on "FILE" too).
     */
    private boolean unknownFileType = false;

    /**
     * For updating track index end positions.
     */
    private TrackIndex lastIndex = null;

    /**
     * Object to write info logs to.
     */
    private CueLogger logger;

    /**
     * Override to intercept log messages.
     */
    static class CueLogger {
        /**
         * The default writes to the Android log; a subclass passed to the constructor receives the
         * messages instead.
         */
        public void log(String tag, String message) {
            Log.d(tag, message);
        }
    }

    /**
     * Constructs the parser.
     */
    CueSheetParser(AbstractFile cueFile, AbstractFile imageFile) {
        this(cueFile, imageFile, new CueLogger());
    }

    /**
     * Constructs the parser and replace logger.
     */
    CueSheetParser(AbstractFile cueFile, AbstractFile imageFile, CueLogger logger) {
        this.cueFile = cueFile;
        this.imageFile = imageFile;

        // Without an image file, no referenced file can be found, so every FILE gets size -1.
        if (imageFile != null) {
            parentDirectory = imageFile.getParent();
        }

        this.logger = logger;
    }

    /**
     * Parses a cue-sheet command ("FOO bar").
     *
     * Splits the string at the first space, and returns the unquoted rest
     * of the content after that space.
     */
    private String parseValue(String line) {
        // Returns an empty string when there is no space or nothing after it; TITLE "Foo" gives
        // Foo.
        String data = "";

        int space = line.indexOf(" ");

        if (space == -1 || space + 1 == line.length()) {
            Log.d("CUEReader", "Failed to parse data from " + line);
        } else {
            data = line.substring(space + 1);
            data = Util.unquote(data);
        }

        return data;
    }

    /**
     * Handle INDEX command.
     */
    private void parseIndex(String line, TocFile file, Track track) throws ParseException {
        if (track == null) {
            logger.log("CUEReader", "No track; ignoring line " + line);
            return;
        }

        // Expects fields separated by single spaces, as in INDEX 01 00:02:00, where the time gives
        // block 150. Extra spaces change the part count and throw.
        String[] parts = line.split(" ");

        if (parts.length != 3) {
            throw new ParseException("Failed to parse INDEX", 0);
        }

        int number = Integer.parseInt(parts[1].trim());
        long offset = parseTime(parts[2].trim());

        TrackIndex index = track.addIndex(number, Track.IndexSource.FROM_FILE, offset);
        addIndex(index);

        logger.log("CUEReader", "Index " + number + " starting at " + offset);
    }

    /**
     * Handles a TITLE command.
     */
    private void parseTitle(String line, Track track) {
        // Lines before the first TRACK, or after a skipped one, are dropped.
        if (track != null) {
            track.title = parseValue(line);
        }
    }

    /**
     * Closes the last open index at the end of the file. Like addIndex, sectorCount is set to a
     * length counted from startSector: a 235200-byte file of 2352-byte sectors is 100 sectors, so
     * an index starting at 40 gets 60. Tracks from parseTrack always have a sector size of 2048,
     * 2336 or 2352.
     */
    private void finishFileSize(TocFile file, Track track) {
        if (file == null || track == null || lastIndex == null) {
            logger.log("CUEReader", "Something is missing");
            return;
        }

        long size = file.size;
        if (size < 0) {
            logger.log("CUEReader", "Unknown filesize; cannot update index filesize");
            lastIndex = null;
            return;
        }

        /* size is bytes */
        lastIndex.sectorCount = size / track.sectorSize - lastIndex.startSector;
        // Cleared so the first index in the next file does not set this one's end again.
        lastIndex = null;
    }

    /**
     * Sets the end block of the previous index from the start of the current.
     * Stores the last index.
     */
    private void addIndex(TrackIndex index) {
        if (lastIndex != null) {
            // The previous index runs up to the new one's start: indexes at 0 and 150 give the
            // first a length of 150. The chain runs across tracks within one file.
            lastIndex.sectorCount = index.startSector - lastIndex.startSector;
        }

        lastIndex = index;
    }

    /**
     * Handles a FILE-command from the cue-sheet.
     */
    private TocFile parseFile(String line) throws ParseException {
        // Quoted names may contain spaces: FILE "a b.bin" BINARY splits on quotes into three
        // parts. Unquoted names are split on spaces and so cannot contain any.
        String[] parts = line.split("\"");

        if (parts.length != 3) {
            /* Try using space instead of "" as separator */
            parts = line.split(" ");

            if (parts.length != 3) {
                throw new ParseException("Failed to parse FILE-command", 0);
            }
        }

        String filename = parts[1].trim();
        String type = parts[2].trim();

        // BINARY matches in any case; MOTOROLA only in upper case and with a warning. Any other
        // type is flagged but the file is still added.
        if (!type.equalsIgnoreCase("BINARY")) {
            if (type.equals("MOTOROLA")) {
                logger.log("CUEReader", "Warning: Not quite sure what to do with this, treating as binary..");
            } else {
                logger.log("CUEReader", "Warning: Unknown file type" + type);
                unknownFileType = true;
            }
        }

        TocFile ret = new TocFile();
        ret.name = filename;
        // The size is -1 when the file cannot be found, and finishFileSize then leaves the last
        // index open; the next file's indexes do not close it.
        ret.size = getFileLength(filename);

        return ret;
    }

    /**
     * Handles an PREGAP command.
     */
    private void parsePregap(String line, TocFile file, Track track) throws ParseException {
        if (track == null) {
            logger.log("CUEReader", "No track; ignoring line " + line);
            return;
        }

        // Expects PREGAP mm:ss:ff; the gap becomes index 0 marked as generated, which the writer
        // turns back into a PREGAP line.
        String[] parts = line.split(" ");

        if (parts.length != 2) {
            throw new ParseException("Failed to parse PREGAP", 0);
        }

        long offset = parseTime(parts[1].trim());

        TrackIndex index = track.addIndex(0, Track.IndexSource.GENERATED_PREGAP, offset);
        addIndex(index);

        logger.log("CUEReader", "Pregap starting at " + offset);
    }

    /**
     * Handles PERFORMER.
     */
    private void parsePerformer(String line, Track track) {
        if (track != null) {
            track.performer = parseValue(line);
        }
    }

    /**
     * Gets the file length of the image.
     *
     * @param filename Filename to base search on (will search parent directory for match).
     * @return File length or -1 if we weren't told where the file was stored or we could
     * not find the file.
     */
    private long getFileLength(String filename) {
        long ret = -1;

        if (parentDirectory == null) {
            logger.log("CUEReader", "Parent directory could not be read");
            return -1;
        }

        AbstractFile file = parentDirectory.findChild(filename, true);

        if (file == null) {
            logger.log("CUEReader", "Could not find file " + filename);
            return ret;
        } else {
            ret = file.getSize();
        }

        return ret;
    }

    /**
     * Handles SONGWRITER.
     */
    private void parseSongwriter(String line, Track track) {
        if (track != null) {
            track.songwriter = parseValue(line);
        }
    }

    /**
     * Handles a TRACK-command.
     */
    private Track parseTrack(String line) throws ParseException {
        String[] parts = line.split(" ");

        if (parts.length != 3) {
            throw new ParseException("Failed to parse TRACK", 0);
        }

        int number = Integer.parseInt(parts[1].trim());
        String type = parts[2].trim();

        logger.log("CUEReader", "Track with number " + number + " and mode " + type);

        // Returns null, so INDEX and PREGAP lines up to the next TRACK are ignored.
        if (number < 1) {
            Log.d("CUEReader", "Skipping track with number " + number);
            return null;
        }

        int knownType = -1;
        final int AUDIO     = 0;
        final int MODE1     = 1;
        final int MODE1RAW  = 2;
        final int MODE2     = 3;
        final int MODE2RAW  = 4;
        final int CDI2336   = 5;
        final int CDI2352   = 6;
        final int CDG       = 7;

        // Cue type names map first to a local constant, then to a mode and sector size. CDG is
        // recognized but rejected in the second step with the same message as unknown types.
        switch (type) {
            case "AUDIO":
                knownType = AUDIO;
                break;

            case "MODE1/2048":
                knownType = MODE1;
                break;

            case "MODE1/2352":
                knownType = MODE1RAW;
                break;

            case "MODE2/2336":
                knownType = MODE2;
                break;

            case "MODE2/2352":
                knownType = MODE2RAW;
                break;

            case "CDI/2336":
                knownType = CDI2336;
                break;

            case "CDI/2352":
                knownType = CDI2352;
                break;

            case "CDG":
                knownType = CDG;
                break;

            default:
                throw new ParseException("Unknown track mode: [" + type + "]", 0);
        }

        // 2352 holds for audio and the raw modes; the cooked modes set their own size.
        int sectorSize = 2352;
        Track.TrackMode mode = null;

        switch (knownType) {
            case AUDIO:
                mode = Track.TrackMode.M0;
                break;

            case MODE1:
                sectorSize = 2048;
                mode = Track.TrackMode.M1COOKED;
                break;

            case MODE1RAW:
                mode = Track.TrackMode.M1RAW;
                break;

            case MODE2:
                // The 2336-byte stride goes into the track, while the sector stream still takes
                // 2048 data bytes per sector for cooked modes.
                sectorSize = 2336;
                mode = Track.TrackMode.M2COOKED;
                break;

            case MODE2RAW:
                mode = Track.TrackMode.M2RAW;
                break;

            case CDI2336:
                sectorSize = 2336;
                mode = Track.TrackMode.UNKNOWN;
                logger.log("CUEReader", "CDI not really supported");
                break;

            case CDI2352:
                mode = Track.TrackMode.UNKNOWN;
                logger.log("CUEReader", "CDI not really supported");
                break;

            default:
                /* CDG tracks have no supported mode */
                throw new ParseException("Unknown track mode: [" + type + "]", 0);
        }

        return new Track(mode, sectorSize);
    }

    /**
     * Parses a value in the form mm:ss:ff to a block number (starting at zero).
     *
     * @param time String containing the timestamp.
     * @returns The offset in blocks from 00:00:00.
     * @throws ParseException for invalid strings.
     */
    private long parseTime(String time) throws ParseException {
        // 75 blocks per second: 01:02:03 gives 60*75 + 2*75 + 3 = 4653. Non-numeric fields throw
        // NumberFormatException, not ParseException.
        String[] parts = time.split(":");

        if (parts.length != 3) {
            throw new ParseException("Invalid time in INDEX", 0);
        }

        int min = Integer.parseInt(parts[0]);
        int sec = Integer.parseInt(parts[1]);
        int blk = Integer.parseInt(parts[2]);

        if (min < 0) {
            throw new ParseException("Invalid min: " + min, 0);
        }

        if (sec < 0 || sec > 59) {
            throw new ParseException("Invalid sec: " + sec, 0);
        }

        if (blk < 0 || blk > 75) {
            throw new ParseException("Invalid frac:" + blk, 0);
        }

        return min * 60 * 75 + sec * 75 + blk;
    }

    /**
     * Parses the cue file.
     *
     * @returns Parsed toc.
     * @throws ParseException On invalid format
     * @throws IOException If image failed to open cue sheet
     */
    public Toc parse() throws IOException, ParseException {
        // Commands match by prefix after trimming; unrecognized lines are skipped. A missing cue
        // file gives an empty toc.
        Toc toc = new Toc();
        InputStream input = null;
        BufferedReader reader = null;
        TocFile lastFile = null;
        Track lastTrack = null;
        String line;
        String command;

        try {
            input = cueFile.openInputStream();

            if (input == null) {
                // File not found.
                return toc;
            }

            reader = new BufferedReader(new InputStreamReader(input));

            while ((line = reader.readLine()) != null) {
                command = line.trim();

                if (command.startsWith("FILE")) {
                    // The previous file's last index is closed with that file's size before a new
                    // file starts.
                    finishFileSize(lastFile, lastTrack);
                    lastFile = parseFile(command);
                    toc.addFile(lastFile);
                } else if (command.startsWith("TRACK")) {
                    lastTrack = parseTrack(command);

                    // A TRACK before any FILE belongs to no file but still becomes the current
                    // track.
                    if (lastFile != null) {
                        lastFile.addTrack(lastTrack);
                    }
                } else if (command.startsWith("PREGAP")) {
                    /* Adds an index and updates the filesize */
                    parsePregap(command, lastFile, lastTrack);
                } else if (command.startsWith("INDEX")) {
                    /* Adds an offset and updates the filesize */
                    parseIndex(command, lastFile, lastTrack);
                } else if (command.startsWith("REM")) {
                    logger.log("CUEReader", "Ignoring comment: " + command);
                } else if (command.startsWith("TITLE")) {
                    parseTitle(command, lastTrack);
                } else if (command.startsWith("PERFORMER")) {
                    parsePerformer(command, lastTrack);
                } else if (command.startsWith("SONGWRITER")) {
                    parseSongwriter(command, lastTrack);
                }
            }

            // The final file's last index has no following FILE line to close it.
            finishFileSize(lastFile, lastTrack);
        } finally {
            try {
                // Closing the reader also closes the wrapped stream; errors on close are ignored.
                if (reader != null) {
                    reader.close();
                } else if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
            }
        }

        return toc;
    }
}
