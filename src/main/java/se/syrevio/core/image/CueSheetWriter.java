package se.syrevio.core.image;

import java.util.Locale;
import java.util.Map;

import se.syrevio.util.file.toc.Toc;
import se.syrevio.util.file.toc.TocFile;
import se.syrevio.util.file.toc.Track;
import se.syrevio.util.file.toc.TrackIndex;

/**
 * Writes a toc back in the cue format read by CueSheetParser, for the modes both know. Track
 * numbers start at 1 on every call to write().
 */
public class CueSheetWriter {
    public class CueWriteException extends Exception {
        CueWriteException(String message) {
            super(message);
        }
    }

    private Toc toc;
    private int trackNumber;

    public CueSheetWriter(Toc toc) {
        this.toc = toc;
        trackNumber = 0;
    }

    /**
     * Returns the cue sheet name for the given index type.
     */
    private String formatIndex(int number, Track.IndexSource source) throws CueWriteException {
        // A generated pregap is written as PREGAP without its number; a file index such as 1
        // becomes INDEX 01.
        String ret;
        switch (source) {
            case GENERATED_PREGAP:
                ret = "PREGAP";
                break;

            case FROM_FILE:
                // Locale.ENGLISH keeps ASCII digits whatever the device locale.
                ret = String.format(Locale.ENGLISH, "INDEX %02d", number);
                break;

            default:
                throw new CueWriteException("Unsupported index type " +
                                            source.name());
        }

        return ret;
    }

    /**
     * Returns the cue sheet name for the given track mode.
     */
    private String formatTrackMode(Track.TrackMode trackMode) throws CueWriteException {
        String mode;

        // Mirrors the parser's mapping; UNKNOWN and UNKNOWNCOOKED, which the parser gives CDI
        // tracks, cannot be written and throw.
        switch (trackMode) {
            case M0:
                mode = "AUDIO";
                break;

            case M1COOKED:
                mode = "MODE1/2048";
                break;

            case M1RAW:
                mode = "MODE1/2352";
                break;

            case M2COOKED:
                mode = "MODE2/2336";
                break;

            case M2RAW:
                mode = "MODE2/2352";
                break;

            default:
               throw new CueWriteException("Unsupported track mode " +
                                           trackMode.name());
       }

       return mode ;
    }

    /**
     * Writes the FILE part of the cue sheet for the given file.
     */
    private void writeFile(StringBuilder sb, TocFile file) throws CueWriteException {
        // Every file is written as BINARY whatever type the cue sheet first gave.
        sb.append(String.format("FILE \"%s\" BINARY\n", file.name));

        for (Track track : file.getTracks()) {
            writeTrack(sb, track);
        }
    }

    /**
     * Writes info about one track to the cue sheet.
     */
    private void writeTrack(StringBuilder sb, Track track) throws CueWriteException {
        int number;

        // Tracks are renumbered from 1 in write order across all files; numbers from the source
        // sheet are not kept.
        this.trackNumber += 1;
        number = this.trackNumber;
        sb.append(
            String.format(
                Locale.ENGLISH,
                "  TRACK %02d %s\n",
                number,
                formatTrackMode(track.mode)
            )
        );

        Map<Integer, TrackIndex> indices = track.getIndices();

        // Index lines come out in the map's iteration order.
        for (int idxNumber : indices.keySet()) {
            TrackIndex index = indices.get(idxNumber);
            String time = Toc.formatTime(index.startSector);
            String type = formatIndex(idxNumber, index.type);
            sb.append("    ");
            sb.append(type);
            sb.append(" ");
            sb.append(time);
            sb.append("\n");
        }
    }

    /**
     * Generate a cue sheet for the active table of contents.
     */
    public String write() throws CueWriteException {
        StringBuilder sb = new StringBuilder();
        trackNumber = 0;

        for (TocFile file : toc.getFiles()) {
            writeFile(sb, file);
        }

        return sb.toString();
    }
}
