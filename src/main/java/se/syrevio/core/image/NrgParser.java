/*
 * Reads an nrg image into a Toc using only the footer and metadata chunks at the end of the file.
 * readDisc loads the last 8192 bytes into memory, finds the version tag and big-endian metadata
 * offset there, and accepts only the NER5 form. It then walks the chunks from that offset. CUEX
 * sets index timings, DAOI/DAOX and ETNF/ETN2 fill tracks with offsets, sizes and sector sizes,
 * and END! returns the result. setTrackMode is applied to every track those chunks produce and
 * depends on the sector size already being set.
 */
package se.syrevio.core.image;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.ParseException;
import se.syrevio.util.Util;
import se.syrevio.util.file.toc.Toc;
import se.syrevio.util.file.toc.Track;

/**
 * Parser for .nrg (Nero CD image format, version 2) files.
 * <p>
 * This parser does very little error handling. The correctness of the input is
 * not checked. The input is just assumed to be valid memory to read from.
 */
public class NrgParser {
    // Nrg-files end with a signature followed by the offset of the metadata chunks.

    // Signature types:
    static final byte[] TAG_NERO = new byte[]{'N', 'E', 'R', 'O'};
    /**
     * NER5 sits 12 bytes from the end and is followed by a 64-bit metadata offset; NERO sits 8
     * bytes from the end with a 32-bit offset.
     */
    static final byte[] TAG_NER5 = new byte[]{'N', 'E', 'R', '5'};

    // Chunk tags:
    static final byte[] TAG_CUEX = new byte[]{'C', 'U', 'E', 'X'};
    static final byte[] TAG_CUES = new byte[]{'C', 'U', 'E', 'S'};
    static final byte[] TAG_DAOI = new byte[]{'D', 'A', 'O', 'I'};
    static final byte[] TAG_DAOX = new byte[]{'D', 'A', 'O', 'X'};
    static final byte[] TAG_ETNF = new byte[]{'E', 'T', 'N', 'F'};
    static final byte[] TAG_ETN2 = new byte[]{'E', 'T', 'N', '2'};
    static final byte[] TAG_SINF = new byte[]{'S', 'I', 'N', 'F'};
    static final byte[] TAG_MTYP = new byte[]{'M', 'T', 'Y', 'P'};
    static final byte[] TAG_END = new byte[]{'E', 'N', 'D', '!'};

    /**
     * Sets the track mode from the mode byte, falling back to the sector size.
     */
    private void setTrackMode(byte u, Track track) {
        Track.TrackMode m;
        switch (u) {
            case 0x01:
                m = Track.TrackMode.M1RAW;
                break;
            case 0x06:
                m = Track.TrackMode.M2RAW;
                break;
            case 0x07:
                m = Track.TrackMode.M0;
                break;
            default:
                // Fallback to whatever sectorSize was given.
                switch (track.sectorSize) {
                    case 2048:
                        m = Track.TrackMode.UNKNOWNCOOKED;
                        break;
                    case 2352:
                        m = Track.TrackMode.M2RAW;
                        break;
                    // Any sector size other than 2048 or 2352, such as 2336 or 2448, maps to
                    // M1RAW.
                    default:
                        m = Track.TrackMode.M1RAW;
                        break;
                }
        }
        // The 2048 check below runs after the switch and overrides it, so a mode byte of 0x01 with
        // 2048-byte sectors still ends as UNKNOWNCOOKED; callers must set sectorSize before
        // calling.
        track.mode = m;
        // Cooked data?
        if (track.sectorSize == 2048)
            track.mode = Track.TrackMode.UNKNOWNCOOKED;

    }

    /**
     * Throws ParseException unless the footer holds the NER5 tag and all metadata fits in the
     * 8192-byte buffer; the file is read once and closed before any chunk is parsed.
     */
    public Toc readDisc(AbstractFile sourceNrgFile) throws IOException, ParseException {
        long fileSize = sourceNrgFile.getSize();
        long metadataOffset;  // offset of the metadata chunks.
        long backOffset;
        int nrgVersion;
        int bufferOffset;
        // Holds the last 8192 bytes of the file; every later read comes from this buffer through
        // nrgInputStream.
        byte[] nrgBuffer = new byte[8192];
        SeekableInputStream nrgStream = sourceNrgFile.openInputStream();
        if (nrgStream == null) throw new IOException("Failed to open nrg-file for random access.");
        ByteArrayInputStream bufferInputStream = new ByteArrayInputStream(nrgBuffer);
        DataInputStream nrgInputStream = new DataInputStream(bufferInputStream);
        { // get nrg-version and metadata offset.
            try {
                // A file shorter than the buffer gives a negative position here.
                nrgStream.seekTo(fileSize - nrgBuffer.length);
                Util.readFully(nrgStream, nrgBuffer);
            } finally {
                // Closed right after the footer read, since no further file access is needed.
                nrgStream.close();
            }
            if (Util.regionEquals(TAG_NER5,
                    0,
                    nrgBuffer, nrgBuffer.length - 12,
                    TAG_NER5.length)) {
                // DataInputStream reads big-endian, so the last 8 bytes are taken as a big-endian
                // 64-bit offset.
                nrgInputStream.skip(nrgBuffer.length - 8);
                metadataOffset = nrgInputStream.readLong();
                nrgVersion = 2;
            } else if (Util.regionEquals(TAG_NERO,
                    0,
                    nrgBuffer, nrgBuffer.length - 8,
                    TAG_NERO.length)) {
                nrgInputStream.skip(nrgBuffer.length - 4);
                metadataOffset = nrgInputStream.readInt();
                nrgVersion = 1;
            } else {
                // No known tag was found, so version 0 is rejected just below.
                metadataOffset = 0;
                nrgVersion = 0;
            }
        }
        System.out.println("nrg_version:" + nrgVersion + ", metaDataOffset:" + metadataOffset);
        if (nrgVersion != 2) {
            throw new ParseException(
                    "Unsupported version (" + nrgVersion + ") " +
                            "or not an nrg file.", 0);
        }
        // Sanity check of the metadata size.
        backOffset = fileSize - metadataOffset;
        // backOffset is the metadata length from its start to the end of the file and must lie
        // within the buffer; for example, a 1,000,000-byte file with offset 999,000 gives 1000.
        if (backOffset > nrgBuffer.length) {
            throw new ParseException(
                    "metadata size (" + backOffset + ") " +
                            "larger than buffer size.", 0);
        }
        if (backOffset < 0) {
            throw new ParseException(
                    "negative metadata size", 0);
        }
        int inputOffset = (int) backOffset;
        // Continuing the example, the metadata begins 7192 bytes into the buffer.
        bufferOffset = nrgBuffer.length - inputOffset;
        System.out.println(
                "bufferOffset: " + bufferOffset
                        + ", backOffset: " + backOffset);
        // Parse the metadata chunks.
        final Toc toc = new Toc();
        // ByteArrayInputStream resets to its mark, which is position 0 unless mark was called,
        // undoing the earlier footer skips.
        nrgInputStream.reset(); // back to the start of the buffer.
        nrgInputStream.skip(bufferOffset);
        {
            byte[] chunkTag = new byte[4];
            byte[] tagRecordIdentifier = new byte[4];
            // inputOffset holds the metadata bytes still counted as unread; parsing stops once
            // fewer than 8 remain for a chunk header, and the Toc built so far is returned after
            // the loop.
            chunks:
            while (inputOffset >= 8) // chunk tag + chunk length = 8 bytes
            {
                nrgInputStream.readFully(chunkTag);
                // Chunk lengths are big-endian 32-bit values giving the size of the data after
                // this 8-byte header.
                int chunkDataSize = nrgInputStream.readInt();
                // The tag bytes are decoded with the platform charset, and the result is used only
                // for logging.
                String chunkName = new String(chunkTag);
                System.out.println("chunk: [" + chunkName + "] (" + chunkDataSize + ")");
                // Each tag branch ends with break, which leaves this one-pass block and reaches
                // the inputOffset update below.
                do { // Create if-statements with common logic.
                    if (Util.prefixEquals(chunkTag, TAG_CUEX, chunkTag.length)) {
                        System.out.println("->Cuex");
                        int cuexRead = 0;
                        // Each CUEX record is 8 bytes: a 4-byte identifier whose second and third
                        // bytes give the track and index, then a 32-bit start point.
                        while (cuexRead + 8 <= chunkDataSize) {
                            nrgInputStream.readFully(tagRecordIdentifier);
                            int trackNumber = tagRecordIdentifier[1];
                            int indexNumber = tagRecordIdentifier[2];
                            int startPoint = nrgInputStream.readInt();
                            System.out.printf(
                                    "[%02x][%02x][%02x][%02x]\n",
                                    tagRecordIdentifier[0],
                                    tagRecordIdentifier[1],
                                    tagRecordIdentifier[2],
                                    tagRecordIdentifier[3]);
                            System.out.printf("  -> %d\n", startPoint);
                            // track number have BCD encoded here it seems.
                            int firstDigit = trackNumber & 0x0F;
                            int secondDigit = trackNumber & 0xF0;
                            // Decodes a binary-coded decimal byte: 0x12 gives 2 + 10*1 = 12. The
                            // masks also work for sign-extended bytes, so 0x99 gives 99. A byte
                            // such as 0xAA fails the check, stays negative and is skipped below.
                            if (firstDigit <= 9 && secondDigit <= 0x90) {
                                trackNumber = firstDigit + 10 * (secondDigit >> 4);
                            }
                            // Track number 0 is ignored, and track numbers map to zero-based
                            // indices.
                            if (trackNumber > 0) {
                                int trackIndex = trackNumber - 1;
                                try {
                                    Track track = toc.getTrack(trackIndex);
                                    // Only index numbers 0 to 3 are stored; other indices are read
                                    // and dropped.
                                    if (indexNumber >= 0 && indexNumber <= 3) {
                                        track.timings[indexNumber] = startPoint;
                                    }
                                } catch (IndexOutOfBoundsException e) {
                                    // An IndexOutOfBoundsException from toc.getTrack for an
                                    // unexpected track number is reported as a parse error.
                                    throw new ParseException(
                                            "Unexpected track number (" +
                                                    trackNumber + ")", 0);
                                }
                            }
                            cuexRead += tagRecordIdentifier.length;
                            cuexRead += Integer.SIZE / 8;
                        }
                        // Skips any remainder shorter than a full record, so the next chunk header
                        // is read from the right place.
                        int daoLeft = chunkDataSize - cuexRead;
                        if (daoLeft > 0)
                            nrgInputStream.skip(daoLeft);
                        break;
                    }
                    if (Util.prefixEquals(chunkTag, TAG_CUES, chunkTag.length)) {
                        System.out.println("->Cues");
                        throw new ParseException("nrg: unexpected CUES chunk.", 0);
                    }
                    if (Util.prefixEquals(chunkTag, TAG_END, chunkTag.length)) {
                        // END! ends parsing and returns the Toc at once, even if bytes remain.
                        return toc;
                    } // end of nrg

                    // Matches the first three tag bytes, so both DAOI and DAOX enter here; the
                    // fourth byte chooses 64-bit (X) or 32-bit (I) entry fields.
                    if (Util.prefixEquals(chunkTag, TAG_DAOI, chunkTag.length - 1)) {
                        // DAO index point table.
                        System.out.println("DAO? record.");
                        boolean daoType2;
                        if (chunkTag[3] == 'X') {
                            daoType2 = true;
                            System.out.println("X");
                        } else if (chunkTag[3] == 'I') {
                            daoType2 = false;
                        } else {
                            System.out.println(
                                    "Unrecognied DAO-record. " +
                                            "This is not going to end well."
                            );
                            nrgInputStream.skipBytes(chunkDataSize);
                            continue chunks;
                        }

                        nrgInputStream.skipBytes(4);
                        nrgInputStream.skipBytes(14);
                        int tocType = nrgInputStream.readInt();
                        int trackStartNum = nrgInputStream.readUnsignedByte();
                        int trackEndNum = nrgInputStream.readUnsignedByte();

                        System.out.printf(
                                "tocType: %08x, firstTrack: %d, lastTrack: %d\n",
                                tocType, trackStartNum, trackEndNum);
                        // The chunk header read above takes 22 bytes: 18 skipped, a 4-byte TOC
                        // type, and the first and last track numbers.
                        int daoRead = 22;
                        int daoTrackNum = 0;
                        // DAOX entries count 42 bytes and DAOI entries 32; entries are read while
                        // a whole one still fits in the chunk.
                        while (daoRead + (daoType2 ? 42 : 32) <=
                                chunkDataSize) {
                            int unk4 = 0;
                            int sectorSize;
                            byte mode[] = new byte[4];
                            long index0;
                            long index1;
                            long index2;
                            if (daoType2) {
                                // A DAOX entry reads 8 skipped bytes, the sector size, 4 mode
                                // bytes and three 64-bit index values, 40 bytes, with 2 more
                                // counted for the trailing field.
                                nrgInputStream.skipBytes(8);
                                sectorSize = nrgInputStream.readInt();
                                nrgInputStream.readFully(mode);
                                index0 = nrgInputStream.readLong();
                                index1 = nrgInputStream.readLong();
                                index2 = nrgInputStream.readLong();
                                daoRead += 42;
                                // The trailing 2-byte field is read only when another full 42-byte
                                // entry still follows.
                                if (daoRead + 42 <= chunkDataSize) {
                                    // unk4 is last in struct
                                    unk4 = nrgInputStream.readUnsignedShort();
                                }
                            } else {
                                // A DAOI entry reads 12 skipped bytes, the sector size, 4 mode
                                // bytes and three 32-bit index values, 32 bytes in all.
                                nrgInputStream.skipBytes(12);
                                sectorSize = nrgInputStream.readInt();
                                nrgInputStream.readFully(mode);
                                index0 = nrgInputStream.readInt();
                                index1 = nrgInputStream.readInt();
                                index2 = nrgInputStream.readInt();
                                daoRead += 32;
                            }
                            System.out.println("--> Track");
                            System.out.printf(
                                    "sectorSize: %d, mode [%02x][%02x][%02x][%02x]\n",
                                    sectorSize,
                                    mode[0], mode[1], mode[2], mode[3]);
                            System.out.printf(
                                    "index0: %d, index1: %d, index2: %d\n",
                                    index0, index1, index2);
                            if (daoType2 && daoRead + 42 <= chunkDataSize) {
                                System.out.println("unknown:" + unk4);
                            }
                            // Entries fill tracks in order, starting at index 0.
                            Track track = toc.getTrack(daoTrackNum);
                            track.pregap = index0;
                            track.offset = index1;
                            // Size is the distance from index 1 to index 2; for example, 307200
                            // and 1000000 give 692800.
                            track.size = index2 - index1;
                            track.sectorSize = sectorSize;
                            // Sector size is set before setTrackMode because the mode may be
                            // chosen from it.
                            setTrackMode(mode[0], track);
                            daoTrackNum++;
                        } // end while
                        System.out.println(
                                "Ended with daoRead at:" +
                                        daoRead +
                                        " out of " +
                                        chunkDataSize);
                        // Bytes left after the last whole entry are skipped to reach the next
                        // chunk header.
                        int daoLeft = chunkDataSize - daoRead;
                        if (daoLeft > 0)
                            nrgInputStream.skipBytes(daoLeft);
                        break;

                    }
                    // Matches ETNF and ETN2 by their first three bytes; ETN2 uses 64-bit offset
                    // and length fields.
                    if (Util.prefixEquals(chunkTag, TAG_ETNF, TAG_ETNF.length - 1)) {
                        // TAO
                        boolean type2;
                        if (chunkTag[3] == '2') {
                            type2 = true;
                            System.out.println("2");
                        } else if (chunkTag[3] == 'F') {
                            type2 = false;
                        } else {
                            System.out.println(
                                    "Unrecognied DAO-record. " +
                                            "This is not going to end well."
                            );
                            nrgInputStream.skipBytes(chunkDataSize);
                            continue chunks;
                        }
                        int taoRead = 0;
                        long trackOffset = 0, trackLength = 0;
                        // Size of one track entry.
                        int totalSizeInfo = (type2 ? 28 : 20);
                        // An entry is 20 bytes with 32-bit fields, or 28 with 64-bit ones: offset,
                        // length, 4 mode bytes, start LBA and 4 skipped bytes.
                        while (taoRead + totalSizeInfo <= chunkDataSize) {
                            if (type2) {
                                trackOffset = nrgInputStream.readLong();
                                trackLength = nrgInputStream.readLong();
                            } else {
                                trackOffset = nrgInputStream.readInt();
                                trackLength = nrgInputStream.readInt();
                            }
                            byte mode[] = new byte[4];
                            nrgInputStream.readFully(mode);
                            int startLbaOnDisc = nrgInputStream.readInt();
                            taoRead += totalSizeInfo;
                            // Add track
                            System.out.printf(
                                    "trackOffset: %d, trackLength: %d, startLbaOnDisc: %d\n",
                                    trackOffset,
                                    trackLength,
                                    startLbaOnDisc
                            );
                            System.out.printf(
                                    "mode [%02x][%02x][%02x][%02x]\n",
                                    mode[0], mode[1], mode[2], mode[3]
                            );
                            // TAO entries go through toc.addTrack, one new track per entry.
                            Track track = toc.addTrack();
                            track.offset = trackOffset;
                            track.size = trackLength;
                            // The start LBA on the disc is kept as the index 1 timing.
                            track.timings[1] = startLbaOnDisc;
                            // A length divisible by 2048 is taken as 2048-byte sectors first.
                            // Otherwise 2336, 2352 and 2448 are tried in that order, so 23520
                            // bytes (2352 times 10) gives 2352. A length that none of them divide
                            // falls back to 2048.
                            if (trackLength % 2048 != 0) {
                                // Guess the sector size from the track length.
                                if (trackLength % 2336 == 0) {
                                    track.sectorSize = 2336;
                                } else if (trackLength % 2352 == 0) {
                                    track.sectorSize = 2352;
                                } else if (trackLength % 2448 == 0) {
                                    track.sectorSize = 2448;
                                } else {
                                    System.out.println("can't figure out the sector size, guessing.");
                                    track.sectorSize = 2048;
                                }
                            } else {
                                track.sectorSize = 2048;
                            }
                            setTrackMode(mode[0], track);
                            // Consumes the last 4 bytes of the entry so the next entry starts
                            // aligned.
                            nrgInputStream.skipBytes(4);
                        } // while
                        break;
                    } // DAO / TAO
                    if (Util.prefixEquals(chunkTag, TAG_SINF, TAG_SINF.length)) {

                        // Only the 4-byte session track count is read; it is printed and not
                        // stored.
                        long trackCount = nrgInputStream.readInt();
                        System.out.println("Tracks in session:" + trackCount);
                        break;
                    }

                    // Any other tag, including unrecognised ones, has its data skipped whole.
                    nrgInputStream.skip(chunkDataSize);
                    break;
                } while (false);
                // Lowers the count of metadata bytes left by this chunk's data size.
                inputOffset -= chunkDataSize;
            } // end of while (...)
        }
        return toc;
    }
}
