/*
 * Reads a CCD text descriptor line by line into intermediate records, then turns the track records
 * into a Toc whose track offsets and sizes are measured against the companion image file. A
 * section header such as "[Entry n]" opens a new record, and the key=value lines after it fill the
 * record opened most recently, so keys must follow their header. Only the MODE and INDEX values of
 * track sections reach the resulting Toc. Of the other values, only the session and entry counts
 * and the scrambled flag affect parsing.
 */
package se.syrevio.core.image;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;

import se.syrevio.util.file.toc.Toc;
import se.syrevio.util.file.toc.Track;

public class CcdParser  {

    /**
     * Values for one session; -1 marks a key that never appeared in that section.
     */
    private class SessionInfo {
        int preGapMode;
        int preGapSubChannel;

        SessionInfo()
        {
            preGapMode = -1;
            preGapSubChannel = -1;
        }
    }

    /**
     * One "[Entry n]" record holding the absolute (A-prefixed) and P-prefixed time fields; any
     * field still at -1 was absent from the file.
     */
    private class TocEntry {

        int sessionNumber;
        int point;
        int adr;
        int control;
        int trackNumber;
        int absMinute;
        int absSecond;
        int absFrame;
        int absLba;
        int zero;

        int pMinute;
        int pSecond;
        int pFrame;
        int pLba;

        TocEntry()
        {
            sessionNumber = -1;
            point = -1;
            adr = -1;
            control = -1;
            trackNumber = -1;
            absMinute = -1;
            absSecond = -1;
            absFrame = -1;
            absLba = -1;
            zero = -1;

            pMinute = -1;
            pSecond = -1;
            pFrame = -1;
            pLba = -1;
        }
    }

    /**
     * index0 and index1 are sector numbers, which parse multiplies by 2352 to get byte offsets
     * into the image.
     */
    private class TrackInfo {

        int mode;
        int index0; // pregap
        int index1; // actual start of track

        TrackInfo()
        {
            mode = -1;
            index0 = -1;
            index1 = -1;
        }
    }

    /**
     * Accumulates the whole file. Each list keeps the order in which its headers appeared, and
     * parse relies on that order when it assigns track slots by position.
     */
    private class TocInfo {

        int version;
        int tocEntryCount;
        int sessionCount;
        int dataTracksScrambled;
        int cdTextLength;

        ArrayList<SessionInfo> sessions;
        ArrayList<TocEntry> entries;
        ArrayList<TrackInfo> tracks;

        TocInfo()
        {
            version = -1;
            tocEntryCount = -1;
            sessionCount = -1;
            dataTracksScrambled = -1;
            cdTextLength = -1;

            sessions = new ArrayList<SessionInfo>();
            entries = new ArrayList<TocEntry>();
            tracks = new ArrayList<TrackInfo>();
        }
    }

    /**
     * Takes the text after the single '=' as a decimal integer, falling back to hexadecimal after
     * dropping a two-character prefix. For example, "Control=4" gives 4 and "Control=0x14" gives
     * 20. A line that does not split into exactly two parts ("Key=" splits into one) raises
     * ParseException, as does a value that parses neither way.
     */
    private int parseValue(String line, int linenumber) throws ParseException
    {
        String[] parts = line.split("=");
        if(parts.length != 2) {
            throw new ParseException("Failed to get integer value", linenumber);
        }

        int value = 0;
        try
        {
            value = Integer.parseInt(parts[1]);
        }
        catch(NumberFormatException e)
        {
            // This may be an hex value
            try
            {
                // A value of two characters or fewer cannot hold a prefix plus digits, so it fails
                // here instead of reaching substring.
                if(parts[1].length() <= 2)
                    throw new ParseException("Failed to parse int.", linenumber);
                value = Integer.parseInt(parts[1].substring(2), 16);
            }
            catch(NumberFormatException hexError)
            {
                throw new ParseException("Failed to parse int.", linenumber);
            }
        }
        return value;
    }

    private int parseHeaderNumber(String line, int lineNumber) throws ParseException
    {
        // Taking the last ']' and requiring it after the first '[' rejects headers with missing or
        // reversed brackets before any slicing.
        int openS = line.indexOf('[');
        int closeS = line.lastIndexOf(']');

        if(openS == -1 || closeS == -1 || openS > closeS) {
            throw new ParseException("Invalid header.", lineNumber);
        }

        // The slice keeps the '[' but drops the ']', so "[TRACK 1]" splits on the space into
        // "[TRACK" and "1". A header with extra spaces fails the two-part check.
        String[] parts = line.substring(openS, closeS).split(" ");

        if(parts.length != 2) {
            throw new ParseException("Failed to get integer value", lineNumber);
        }

        return Integer.parseInt(parts[1]);
    }


    /**
     * Builds the Toc in two stages: every line is first parsed into a TocInfo, then the track
     * records are converted. A key line before its header (a null record) or an out-of-range
     * header number is caught and printed rather than thrown. Tracks are only filled in the second
     * stage, so such failures return a Toc with no tracks.
     */
    public Toc parse(AbstractFile descriptorFile, AbstractFile imageFile) throws IOException, ParseException
    {
        InputStream in = null;
        BufferedReader reader = null;
        Toc disc = null;

        try
        {
            in = descriptorFile.openInputStream();
            // The reader decodes bytes with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(in));
            disc = new Toc();

            // Parse the file into an intermediate format.
            String line = null;
            TocInfo toc = new TocInfo();
            SessionInfo currentSession = null;
            TocEntry currentEntry = null;
            TrackInfo currentTrack = null;
            while ((line = reader.readLine()) != null) {
                // Trimming lets indented lines match the startsWith tests below.
                line = line.trim();

                if (line.startsWith("[Session")) {
                    // The bound uses the Sessions count read so far, so that key must come before
                    // the first session header. While the count is still -1, every session number
                    // is rejected.
                    int num = parseHeaderNumber(line, 1);
                    if (num < 1 || num > toc.sessionCount) {
                        throw new IndexOutOfBoundsException("Invalid session number.");
                    }
                    currentSession = new SessionInfo();
                    toc.sessions.add(currentSession);
                }
                else if (line.startsWith("[Entry")) {
                    // Entry numbers are zero-based and checked against the TocEntries count read
                    // so far. For example, TocEntries=4 accepts entries 0 to 3, and they are
                    // appended in file order whatever their numbers.
                    int num = parseHeaderNumber(line, 1);
                    if (num < 0 || num >= toc.tocEntryCount) {
                        throw new IndexOutOfBoundsException("Invalid entry number.");
                    }
                    currentEntry = new TocEntry();
                    toc.entries.add(currentEntry);
                }
                else if(line.startsWith("[TRACK"))
                {
                    // The track number is parsed only to validate the header; tracks are stored in
                    // the order they appear, not by this number.
                    parseHeaderNumber(line, 1);
                    currentTrack = new TrackInfo();
                    toc.tracks.add(currentTrack);
                }
                else if(line.startsWith("TocEntries"))
                {
                    toc.tocEntryCount = parseValue(line, 1);
                }
                else if(line.startsWith("Sessions"))
                {
                    // This test must stay ahead of the plain "Session" key further down, since
                    // every "Sessions=" line also starts with "Session".
                    toc.sessionCount = parseValue(line, 1);
                }
                else if(line.startsWith("Version"))
                {
                    toc.version = parseValue(line, 1);
                }
                else if(line.startsWith("DataTracksScrambled"))
                {
                    toc.dataTracksScrambled = parseValue(line, 1);
                }
                else if(line.startsWith("CDTextLength"))
                {
                    toc.cdTextLength = parseValue(line, 1);
                }
                else if(line.startsWith("PreGapMode"))
                {
                    // This and the following keys write into the most recently opened section
                    // record. A key seen before any matching header dereferences null, which ends
                    // the parse through the NullPointerException catch.
                    currentSession.preGapMode = parseValue(line, 1);
                }
                else if(line.startsWith("PreGapSubC"))
                {
                    currentSession.preGapSubChannel = parseValue(line, 1);
                }
                else if(line.startsWith("Session"))
                {
                    // Only lines that did not match "[Session", "Sessions" or the PreGap keys
                    // above arrive here; this is the entry's session number.
                    currentEntry.sessionNumber = parseValue(line, 1);
                }
                else if(line.startsWith("Point"))
                {
                    currentEntry.point = parseValue(line, 1);
                }
                else if(line.startsWith("ADR"))
                {
                    currentEntry.adr = parseValue(line, 1);
                }
                else if(line.startsWith("Control"))
                {
                    currentEntry.control = parseValue(line, 1);
                }
                else if(line.startsWith("TrackNo"))
                {
                    currentEntry.trackNumber = parseValue(line, 1);
                }
                else if(line.startsWith("AMin"))
                {
                    currentEntry.absMinute = parseValue(line, 1);
                }
                else if(line.startsWith("ASec"))
                {
                    currentEntry.absSecond = parseValue(line, 1);
                }
                else if(line.startsWith("AFrame"))
                {
                    currentEntry.absFrame = parseValue(line, 1);
                }
                else if(line.startsWith("ALBA"))
                {
                    currentEntry.absLba = parseValue(line, 1);
                }
                else if(line.startsWith("Zero"))
                {
                    currentEntry.zero = parseValue(line, 1);
                }
                else if(line.startsWith("PMin"))
                {
                    currentEntry.pMinute = parseValue(line, 1);
                }
                else if(line.startsWith("PSec"))
                {
                    currentEntry.pSecond = parseValue(line, 1);
                }
                else if(line.startsWith("PFrame"))
                {
                    currentEntry.pFrame = parseValue(line, 1);
                }
                else if(line.startsWith("PLBA"))
                {
                    currentEntry.pLba = parseValue(line, 1);
                }
                else if(line.startsWith("MODE"))
                {
                    currentTrack.mode = parseValue(line, 1);
                }
                else if(line.startsWith("INDEX 0"))
                {
                    // The key part is the whole "INDEX 0", so the value after '=' is the sector
                    // where the pregap starts.
                    currentTrack.index0 = parseValue(line, 1);
                }
                else if(line.startsWith("INDEX 1"))
                {
                    currentTrack.index1 = parseValue(line, 1);
                }
            }
            // Only data tracks may be scrambled, so we can easily raise an error
            // if we encounter those (1 == true).
            if(toc.dataTracksScrambled != -1 && toc.dataTracksScrambled != 0) {
                // Reached only when the key was present (not -1) with a nonzero value.
                throw new ParseException("Cannot read scrambled data tracks.", -99);
            }

            // Each track extends to the start of the next one; the last one
            // extends to the end of the image.
            Track previous = null;
            // i walks the Toc's track slots in the order the TRACK headers appeared.
            int i = 0;
            for(TrackInfo track : toc.tracks)
            {
                Track t = disc.getTrack(i);
                // Every CCD track is given 2352-byte sectors whatever its mode, so the offsets
                // below are raw byte positions.
                t.sectorSize = 2352;
                switch(track.mode)
                {
                    case 0:
                        t.mode = Track.TrackMode.M0;
                        break;
                    case 1:
                        t.mode = Track.TrackMode.M1RAW;
                        break;
                    case 2:
                        t.mode = Track.TrackMode.M2RAW;
                        break;
                    default:
                        t.mode = Track.TrackMode.UNKNOWN;
                        break;
                }
                t.timings[0] = track.index0;
                t.timings[1] = track.index1;
                // The start is the pregap when one is given, otherwise index 1. For example, INDEX
                // 0=0 with INDEX 1=150 gives 0, while INDEX 1=150 alone gives 150 * 2352 = 352800.
                // With neither given the product is -2352, which the next check clamps to 0.
                t.offset = ((track.index0 != -1) ?  track.index0 : track.index1) * t.sectorSize;
                if(t.offset < 0)
                    t.offset = 0;
                if(previous != null)
                {
                    // The previous track's size becomes the gap between the two starts; starts at
                    // 0 and 352800 make the earlier track 352800 bytes.
                    previous.size = t.offset - previous.offset;
                }
                // Provisional size running to the end of the image. The next iteration overwrites
                // it, so it survives only for the last track.
                t.size = (imageFile.getSize() - t.offset);
                previous = t;
                i++;
            }
        } catch (NullPointerException e) {
           // Both runtime errors are printed and swallowed, so the caller gets the Toc as built so
           // far instead of an exception.
           e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } finally {
            // Closing the BufferedReader also closes the InputStreamReader and stream it wraps.
            // The stream is closed directly only when the reader was never created, and close
            // failures are ignored.
            try {
                if (reader != null) {
                    reader.close();
                } else if (in != null) {
                    in.close();
                }
            } catch (IOException e1) {
            }
        }
        return disc;
    }
}
