/*
 * Works out the track layout of a CD image file, choosing the method by file extension. ISO files
 * become a single track of 2048-byte sectors. BIN, IMG and MDF files are read through a descriptor
 * found beside them (CUE, CCD, MDS), and NRG files through their own contents. When that yields no
 * tracks, the image is probed for known byte patterns at a fixed offset. The constructor checks
 * the file and creates an empty Toc, analyze fills or replaces it, and getDisc and
 * getDescriptorFile report the outcome.
 */
package se.syrevio.core.image;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import se.syrevio.util.file.toc.Toc;
import se.syrevio.util.file.toc.Track;
import se.syrevio.util.Util;

/**
 * Reads and analyze disc image
 * files
 */
public class CdImageAnalyzer {

    /**
     * Compared with the first bytes of the sector read by detectDiscAt; a match means the image
     * holds raw sectors.
     */
    private static final byte[] syncBytes = {
            0x00,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            (byte) 0xFF,
            0x00
    } ;

    /**
     * Looked for 0x8000 (32768) bytes past the detection offset; a match means the image holds
     * 2048-byte sectors.
     */
    private static byte[] identifierBytes = {
            0x01,
            0x43,
            0x44,
            0x30,
            0x30,
            0x31
    };


    private AbstractFile imageFile;
    /**
     * Set only when a descriptor's parse supplied the Toc. It stays null for ISO files, pattern
     * detection and unrecognised extensions.
     */
    private AbstractFile descriptorFile;
    private Toc disc;

    /**
     * Only existing, readable images are accepted. The Toc starts empty, and analyze relies on
     * that to reject a repeated call.
     */
    CdImageAnalyzer(AbstractFile fileToAnalyze) throws IOException {
        this.imageFile = fileToAnalyze;
        if(!this.imageFile.exists()) {
            throw new FileNotFoundException("File " + this.imageFile.getPath() + " not found.");
        }
        if(!this.imageFile.canRead()) {
            throw new IOException("File is read only");
        }
        this.disc = new Toc();
    }

    /**
     * Reads one 2352-byte sector at offset and returns a single-track Toc with size -1 and
     * multiSession set, or null when neither pattern matches. The read must fit inside the file,
     * so an image shorter than offset + 2352 bytes raises IOException instead of returning null.
     */
    private Toc detectDiscAt(long offset) throws IOException, AnalysisException
    {
        byte[] initialBytes = readBytes(imageFile, offset, 2352);
        if(Util.prefixEquals(initialBytes, syncBytes, syncBytes.length))
        {
            Toc disc = new Toc();
            Track track = disc.getTrack(0);
            track.offset = offset;
            track.size = -1;
            disc.multiSession = true;
            // The byte at index 15 chooses the mode: 0, 1 and 2 map to M0, M1RAW and M2RAW, and
            // any other value raises AnalysisException.
            switch(initialBytes[15])
            {
                case 0:
                    track.mode = Track.TrackMode.M0;
                    break;
                case 1:
                    track.mode = Track.TrackMode.M1RAW;
                    break;
                case 2:
                    track.mode = Track.TrackMode.M2RAW;
                    break;
                default:
                    throw new AnalysisException("Unknown sector mode.");
            }
            return disc;
        }
        else
        {
            // Check for other patterns
            byte[] offsetBytes = readBytes(imageFile, offset + 0x8000, identifierBytes.length);
            // The read above needs the file to reach offset + 32768 + 6 bytes; otherwise its
            // IOException propagates out of detectDiscAt.
            if(Util.prefixEquals(offsetBytes, identifierBytes, identifierBytes.length))
            {
                Toc disc = new Toc();
                Track track = disc.getTrack(0);
                track.offset = offset;
                track.mode = Track.TrackMode.UNKNOWNCOOKED;
                track.sectorSize = 2048;
                track.size = -1;
                disc.multiSession = true;
                return disc;
            }
        }

        // no luck...
        return null;
    }

    class AnalysisException extends Exception
    {
         AnalysisException(String msg) { super(msg); }
    }

    /**
     * Searches the image file's own parent directory, using original only for its base name;
     * returns null when there is no parent.
     */
    private AbstractFile findSiblingFile(AbstractFile original, String extension)
    {
        AbstractFile directory = this.imageFile.getParent();
        if(directory == null)
        {
            Log.d("CDImageAnalyzer", "Could not get parent directory");
            return null;
        }

        return findMatchingFile(directory, original.getBaseName(), extension);
    }

    /**
     * Matching ignores case. An exact base-name match returns at once; otherwise a file whose base
     * name is a prefix of the image's base name becomes a candidate. For example, for the image
     * base name "game (disc 1)", "game" qualifies but "game (disc 2)" does not. A null listing or
     * an IOException gives null.
     */
    private AbstractFile findMatchingFile(AbstractFile directory, String baseName, String extension) {
        baseName = baseName.toLowerCase(Locale.ENGLISH);
        try {
            AbstractFile[] files = directory.listFiles();
            if (files == null) {
                return null;
            }
            ArrayList<AbstractFile> foundFiles = new ArrayList<AbstractFile>();
            for (AbstractFile candidate : files) {
                String candidateExtension = candidate.getExtension();
                String candidateBaseName = candidate.getBaseName().toLowerCase(Locale.ENGLISH);
                if (candidateExtension.equalsIgnoreCase(extension)) {
                    if (candidateBaseName.equals(baseName)) {
                        Log.d("CDImageAnalyzer", "Found exact match " + candidate.getName());
                        return candidate;
                    }
                    if (baseName.startsWith(candidateBaseName)) {
                        Log.d("CDImageAnalyzer", "Found candidate " + candidate.getName());
                        foundFiles.add(candidate);
                    }
                }
            }
            if (foundFiles.isEmpty()) {
                return null;
            }

            // Sorts by descending name length: rhs minus lhs is negative when lhs is longer. For
            // example, lengths 10 and 7 give 7 - 10 = -3, putting the 10-character name first.
            class FileLengthDifferenceComparator implements Comparator<AbstractFile> {
                public int lengthDifference(AbstractFile lhs, AbstractFile rhs) {
                    return rhs.getName().length() - lhs.getName().length();
                }

                @Override
                public int compare(AbstractFile lhs, AbstractFile rhs) {
                    return lengthDifference(lhs, rhs);
                }
            }

            // Prefer the candidate with the longest name; candidates of equal
            // length keep their listing order.
            Collections.sort(foundFiles, new FileLengthDifferenceComparator());
            return foundFiles.get(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens a fresh stream on each call, skips to offset and reads exactly length bytes. The size
     * check rejects reads past the end before any stream is opened.
     */
    private byte[] readBytes(AbstractFile stream, long offset, int length) throws IOException {
        InputStream in = null;
        if(offset + length > stream.getSize()) {
            throw new IOException("Would read beyond EOF.");
        }
        try {
            in = stream.openInputStream();

            // Move to the given offset if needed.
            long target = offset;
            // skip may move fewer bytes than requested, so it is repeated until the target is
            // reached. A return of 0 or less stops the loop, and the remaining count triggers the
            // error below.
            while(target > 0) {
                long skipped = in.skip(target);
                if(skipped <= 0) {
                    break;
                }
                target -= skipped;
            }
            if(target > 0) {
                // If we get here, we could not skip all the required bytes.
                throw new IOException("Failed to skip all bytes");
            }

            byte[] sectorBuffer = new byte[length];
            Util.readFully(in , sectorBuffer);
            return sectorBuffer;
        } catch(IOException e) {
            throw new IOException(e.getMessage());
        } catch (NullPointerException e) {
            throw new IOException(e.getMessage());
        }
        finally {
            if(in!=null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fills the Toc at most once with tracks. The guard throws only when an earlier call produced
     * tracks, so an image that yielded nothing can be analyzed again. Descriptor failures are
     * printed and swallowed, leaving the empty Toc, which then triggers detection.
     */
    public void analyze() throws AnalysisException
    {
        long detectOffset = 0;
        boolean doDetect = false;
        if(this.disc.getTrackCount() != 0) {
            throw new AnalysisException("Already analyzed.");
        }
        // Files whose names match none of the extensions below leave the Toc empty and never reach
        // detection.
        String fileName = this.imageFile.getName().toLowerCase();
        if(Util.endsWithIgnoreCase(fileName, ".iso"))
        {
            Track t = disc.getTrack(0);
            t.mode = Track.TrackMode.M1COOKED;
            t.sectorSize = 2048;
            t.offset = 0;
        }
        else if(Util.endsWithIgnoreCase(fileName, ".bin"))
        {
            // Try to find a matching CUE (Cue Sheet) image to read the disc.
            AbstractFile cueFile = findSiblingFile(imageFile, ".cue");
            // A CUE result replaces the Toc only if it has tracks; an empty parse falls through to
            // detection at offset 0.
            if(cueFile != null) {
                try {
                    CueSheetParser parser = new CueSheetParser(cueFile, this.imageFile);
                    Toc cueToc = parser.parse();
                    if(cueToc != null && cueToc.getTrackCount() != 0) {
                        disc = cueToc;
                        descriptorFile = cueFile;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } else {
                System.out.println("Didn't find any cue file!");
            }
            if(disc.getTrackCount() == 0)
            {
                doDetect = true;
            }
        }
        else if(Util.endsWithIgnoreCase(fileName, ".img"))
        {
            // This is probably a CCD image
            // Locate CCD file
            AbstractFile ccdFile = findSiblingFile(imageFile, ".ccd");
            // A CUE sheet is tried only when no CCD file exists. A CCD file that exists but yields
            // no tracks goes straight to detection.
            if(ccdFile != null) {
                try {
                    CcdParser ccdParser = new CcdParser();
                    Toc parsed = ccdParser.parse(ccdFile, imageFile);
                    if(parsed != null && parsed.getTrackCount() != 0) {
                        disc = parsed;
                        descriptorFile = ccdFile;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                AbstractFile cueFile = findSiblingFile(imageFile, ".cue");
                if(cueFile != null) {
                    try {
                        CueSheetParser parser = new CueSheetParser(cueFile, this.imageFile);
                        Toc cueToc = parser.parse();
                        if(cueToc != null && cueToc.getTrackCount() != 0) {
                            disc = cueToc;
                            descriptorFile = cueFile;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    System.out.println("Didn't find any cue file!");
                }
            }
            if(disc.getTrackCount() == 0) {
                doDetect = true;
            }

        }
        else if(Util.endsWithIgnoreCase(fileName, ".nrg"))
        {
            try
            {
                NrgParser parser = new NrgParser();
                Toc parsed = parser.readDisc(this.imageFile);
                // Any non-null NRG result is adopted even if it has no tracks; the count check
                // below still sends such a result to detection.
                if(parsed != null)
                {
                    disc = parsed;
                    descriptorFile = this.imageFile;
                }
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            if(disc.getTrackCount() == 0)
            {
                doDetect = true;
                // For NRG images, detection starts 307200 bytes into the file rather than at the
                // start.
                detectOffset = 307200L;
            }
        }
        else if(Util.endsWithIgnoreCase(fileName, ".mdf"))
        {
            AbstractFile mdsFile = findSiblingFile(imageFile, ".mds");
            // As with NRG, any non-null MDS result is adopted, and a track count of zero still
            // leads to detection.
            if(mdsFile != null) {
                try {
                    MdsParser mdsParser = new MdsParser();
                    Toc parsed = mdsParser.readDisc(mdsFile, this.imageFile);
                    if(parsed != null) {
                        disc = parsed;
                        descriptorFile = mdsFile;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(disc.getTrackCount() == 0)
            {
                doDetect = true;
            }
        }
        // Do offset-based detection if no tracks could be read from
        // the image's descriptor.
        if(doDetect) {
            try {
                // The local variable shadows the field. The field is replaced only when a pattern
                // matched; otherwise it keeps the empty Toc.
                Toc disc = detectDiscAt(detectOffset);
                if(disc != null) {
                    this.disc = disc;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (AnalysisException e) {
                e.printStackTrace();
            }
        }
        // Runs on every path, including unrecognised extensions, where the Toc is still empty.
        disc.print();
    }

    public Toc getDisc()
    {
        return this.disc;
    }

    /**
     * Null until a descriptor has supplied the Toc; see the field for the cases that leave it
     * unset.
     */
    public AbstractFile getDescriptorFile()
    {
        return this.descriptorFile;
    }

}
