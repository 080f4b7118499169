/*
 * Reads an mds descriptor file into a Toc. It checks the signature and version, then walks a
 * fixed-layout little-endian header to find the track entry count and header size. It then reads
 * one fixed-size record per entry. Records numbered 1 to 99 set a track's sector size, offset,
 * pregap timing and mode. Afterwards each track's size is derived from the next track's offset or,
 * for the last track, from the size of the separate data file.
 */
package se.syrevio.core.image;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import se.syrevio.util.Util;
import se.syrevio.util.file.toc.Toc;
import se.syrevio.util.file.toc.Track;

/**
 * This class is responsible for parsing mds files.
 */
public class MdsParser {
    /**
     * Expected first 16 bytes of an mds file.
     */
    private static final byte[] SIGNATURE = {
            0x4d, 0x45, 0x44, 0x49, 0x41, 0x20,
            0x44, 0x45, 0x53, 0x43, 0x52, 0x49, 0x50, 0x54, 0x4f, 0x52
    };

    public Toc readDisc(AbstractFile mdsFile, AbstractFile dataFile) throws IOException, ParseException {
        Toc toc;
        InputStream inputStream = mdsFile.openInputStream();
        if (inputStream == null) throw new IOException("Failed to open mds-file.");
        try {
            LittleEndianInputStream in = new LittleEndianInputStream(inputStream);
            int numTrackEntries;
            {
                byte[] signature = new byte[16];
                in.readFully(signature);
                if (!Util.prefixEquals(signature, SIGNATURE, SIGNATURE.length)) {
                    throw new ParseException("Invalid mds signature.", 0);
                }

                byte[] verinfo = new byte[3];
                in.readFully(verinfo);
                // A first version byte above 1 is rejected; the second byte selects the layout
                // variants below.
                if (verinfo[0] > 1) {
                    throw new ParseException("This file format (" + verinfo[0] + ":" + verinfo[1] + ") is not yet supported.", 0);
                }
                int mdsVersion = verinfo[1];

                // Skip reserved field..
                in.skipBytes(1);

                in.skipBytes(12);
                in.skipBytes(56);
                // Version 5 and later headers carry 8 more bytes here.
                if (mdsVersion >= 5) {
                    in.skipBytes(8);
                }

                in.readIntLE();
                in.readIntLE();

                in.skipBytes(2);
                // Number of track entries that follow the header.
                numTrackEntries = in.readUnsignedByte();
                in.readUnsignedByte();
                in.readUnsignedByte();

                in.skipBytes(1);

                in.readUnsignedByte();
                in.skipBytes(5);
                int headerSize = (int) in.readIntLE();
                // Up to this point the header has read 120 bytes for version 5 and later, or 112
                // otherwise, so any larger headerSize leaves extra bytes to skip before the track
                // entries; for example, headerSize 128 with version 5 skips 8.
                if (mdsVersion >= 5) {
                    // skip some more
                    int jumpleft = headerSize - 120;
                    if (jumpleft > 0) {
                        System.out.println("Need to jump " + jumpleft + "!");
                        in.skipBytes(jumpleft);
                    }
                } else {
                    int jumpleft = headerSize - 112;
                    if (jumpleft > 0) {
                        System.out.println("Need to jump " + jumpleft + "!");
                        in.skipBytes(jumpleft);
                    }
                }
            }

            {
                toc = new Toc();
                // Parse the track entries.
                for (int i = 0; i < numTrackEntries; ++i) {
                    int mode = in.readShortLE();
                    in.readShortLE();
                    int point = in.readUnsignedByte();
                    in.skipBytes(4);
                    in.readUnsignedByte();
                    in.readUnsignedByte();
                    in.readUnsignedByte();
                    in.readIntLE();
                    int sectorSize = in.readShortLE();
                    in.skipBytes(18);
                    long pregap = in.readIntLE();
                    long start = in.readLongLE();
                    in.readUnsignedByte();
                    in.skipBytes(3);
                    in.readIntLE();
                    in.skipBytes(24);

                    // Only points 1 to 99 describe tracks, stored at zero-based index point minus
                    // 1; other entries are read and dropped.
                    if (point > 0 && point <= 99) {
                        Track track = toc.getTrack(point - 1);
                        track.sectorSize = sectorSize;
                        track.offset = start;
                        track.timings[1] = pregap;

                        Track.TrackMode trackMode;
                        // Only the low byte of the mode field selects the track mode; unlisted
                        // values yield UNKNOWN.
                        switch (mode & 0xff) {
                            case 0xa9:
                                trackMode = Track.TrackMode.M0;
                                break;
                            case 0xaa:
                                trackMode = Track.TrackMode.M1RAW;
                                break;
                            case 0xab:
                                trackMode = Track.TrackMode.M2RAW;
                                break;
                            case 0xAC:
                            case 0xAD:
                                trackMode = Track.TrackMode.M2RAW;
                                break;
                            default:
                                System.out.println("Unknown track mode!");
                                trackMode = Track.TrackMode.UNKNOWN;
                        }
                        track.mode = trackMode;
                    }
                }

                // Calculate track sizes from the track offsets.
                ArrayList<Track> tracks = toc.getTracks();
                for (int i = 1; i <= tracks.size(); i++) {
                    Track track = tracks.get(i - 1);
                    long next;
                    if (i < tracks.size()) {
                        Track nextTrack = tracks.get(i);
                        next = nextTrack.offset;
                    } else {
                        next = dataFile.getSize();
                    }
                    // For example, offsets 0 and 1000 with a 5000-byte data file give sizes 1000
                    // and 4000.
                    track.size = next - track.offset;
                }
            }

        } finally {
            try {
                // Closing failures are ignored so that they cannot replace an exception already
                // thrown from parsing.
                inputStream.close();
            } catch (IOException ignore) {
            }
        }

        return toc;
    }
}
