package se.syrevio.core.image;

import java.util.Locale;
import java.util.Map;
import se.syrevio.util.file.toc.Toc;
import se.syrevio.util.file.toc.TocFile;
import se.syrevio.util.file.toc.Track;
import se.syrevio.util.file.toc.TrackIndex;

public class DiscInfoPrinter {
    private final Toc toc;
    private AbstractFile source;

    DiscInfoPrinter(Toc toc, AbstractFile source) {
        this.toc = toc;
        this.source = source;
    }

    private void appendSession(StringBuilder s, TocFile session) {
        s.append("File: ");
        s.append(session.name);
        s.append("  Size: ");
        s.append(session.size);
        s.append("\n");

        // Track numbers restart at 1 in each session file.
        int trackNum = 1;
        for (Track track : session.getTracks()) {
            appendTrack(s, session, track, trackNum);
            trackNum++;
        }
        s.append("\n");
    }

    private void appendTrack(StringBuilder s, TocFile session, Track track, int trackNum) {
        // Locale.ENGLISH keeps number formatting the same under every default locale.
        s.append(String.format(Locale.ENGLISH, "  Track %02d\n", trackNum));
        s.append("    Sector size: ");
        s.append(track.sectorSize);
        s.append("\n");
        Map<Integer, TrackIndex> indices = track.getIndices();
        for (Integer indiceNum : indices.keySet()) {
            TrackIndex indice = indices.get(indiceNum);
            s.append(String.format(Locale.ENGLISH, "    Index %02d %s\n", indiceNum, Toc.formatTime(indice.startSector)));
            // Negative endSector values are left out of the output.
            if (indice.endSector >= 0) {
                s.append("      (");
                s.append(indice.endSector);
                s.append(" sectors)\n");
            }
        }
        s.append("\n");
    }

    public String describe() {
        StringBuilder s = new StringBuilder();

        s.append("Source: ");
        // A null source is shown as auto detected.
        s.append(source == null ? "Auto detected" : source.getName());
        s.append("\n");
        s.append("\n");

        for (TocFile session : toc.getFiles()) {
            appendSession(s, session);
        }

        return s.toString();
    }
}
