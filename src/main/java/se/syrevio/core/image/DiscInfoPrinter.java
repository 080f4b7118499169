/*
 * Builds a plain-text description of a Toc for display. describe writes the source name, then
 * calls appendFile for each TocFile, which in turn calls appendTrack for each of that file's
 * tracks. All of them append to one shared StringBuilder. Each track lists its sector size and
 * every index's start time, formatted by Toc.formatTime, along with its sector count.
 */
package se.syrevio.core.image;

import java.util.Locale;
import java.util.Map;
import se.syrevio.util.file.toc.Toc;
import se.syrevio.util.file.toc.TocFile;
import se.syrevio.util.file.toc.Track;
import se.syrevio.util.file.toc.TrackIndex;

public class DiscInfoPrinter {
    private final Toc toc;
    /**
     * May be null, in which case the report says the source was auto detected instead of naming
     * it.
     */
    private AbstractFile source;

    DiscInfoPrinter(Toc toc, AbstractFile source) {
        this.toc = toc;
        this.source = source;
    }

    private void appendFile(StringBuilder s, TocFile file) {
        s.append("File: ");
        s.append(file.name);
        s.append("  Size: ");
        s.append(file.size);
        s.append("\n");

        // Track numbers restart at 1 in each file.
        int trackNum = 1;
        for (Track track : file.getTracks()) {
            appendTrack(s, file, track, trackNum);
            trackNum++;
        }
        s.append("\n");
    }

    private void appendTrack(StringBuilder s, TocFile file, Track track, int trackNum) {
        // Formats trackNum as two digits with an English locale, so track 7 prints as "  Track 07"
        // whatever the default locale is.
        s.append(String.format(Locale.ENGLISH, "  Track %02d\n", trackNum));
        s.append("    Sector size: ");
        s.append(track.sectorSize);
        s.append("\n");
        Map<Integer, TrackIndex> indices = track.getIndices();
        // Indices print in the order that the map's key set yields them.
        for (Integer indexNumber : indices.keySet()) {
            TrackIndex index = indices.get(indexNumber);
            s.append(String.format(Locale.ENGLISH, "    Index %02d %s\n", indexNumber, Toc.formatTime(index.startSector)));
            // Negative sectorCount values are left out of the output.
            if (index.sectorCount >= 0) {
                s.append("      (");
                s.append(index.sectorCount);
                s.append(" sectors)\n");
            }
        }
        s.append("\n");
    }

    public String describe() {
        StringBuilder s = new StringBuilder();

        s.append("Source: ");
        s.append(source == null ? "Auto detected" : source.getName());
        s.append("\n");
        s.append("\n");

        for (TocFile file : toc.getFiles()) {
            appendFile(s, file);
        }

        return s.toString();
    }
}
