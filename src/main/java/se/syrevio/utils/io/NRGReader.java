/*
 * Parses the metadata chunks stored at the end of an NRG disc image into a CDToc of tracks.
 * readNrg reads the last 8192 bytes of the file once and checks for a version-2 footer that gives
 * where the metadata starts. It then walks the chunks inside that buffer through a
 * DataInputStream. CUEX entries fill per-track index LBAs, while DAO and ETN entries fill file
 * offsets, sizes and sector sizes, and parseMode turns each raw mode byte into a track mode.
 * Parsing stops at the END! chunk or when fewer than 8 metadata bytes remain.
 */
package se.syrevio.utils.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.ParseException;

import se.syrevio.utils.Useful;

public class NRGReader {
/**
 * Raw track-mode byte values recognised by parseMode; any other value takes the same path as
 * NRG_TRACKMODE_UNKNOWN.
 */
static final int NRG_TRACKMODE_AUDIO = 7;
static final int NRG_TRACKMODE_MODE1 = 1;
static final int NRG_TRACKMODE_MODE2 = 6;
static final int NRG_TRACKMODE_UNKNOWN = 0;


/**
 * Sets track.mode from the first mode byte of a track entry, so callers must set sectorSizeInFile
 * first. An unknown mode is guessed from the sector size: 2352 gives M2RAW and anything else gives
 * M1RAW. Example: mode 7 with sector size 2352 stays M0.
 */
private void parseMode(byte mode, CDTrackInfo track) {
	switch (mode) {
	case NRG_TRACKMODE_MODE1:
		track.mode = CDTrackInfo.TrackMode.M1RAW;
		break;
	case NRG_TRACKMODE_MODE2:
		track.mode = CDTrackInfo.TrackMode.M2RAW;
		break;
	case NRG_TRACKMODE_AUDIO:
		track.mode = CDTrackInfo.TrackMode.M0;
		break;
	case NRG_TRACKMODE_UNKNOWN:
	default:
		switch (track.sectorSizeInFile) {
		case 2352:
			track.mode = CDTrackInfo.TrackMode.M2RAW;
			break;

		case 2048:
		default:
			track.mode = CDTrackInfo.TrackMode.M1RAW;
			break;
		}
	}
	
	// Runs after the switch, so a 2048-byte sector size overrides every case above; mode 7 with
	// size 2048 ends as UNKNOWNCOOKED.
	if (track.sectorSizeInFile == 2048) {
		track.mode = CDTrackInfo.TrackMode.UNKNOWNCOOKED;
	}
}
	
	
	/**
	 * Four-byte ASCII tags: NERO and NER5 mark the footer, and the others are compared against the
	 * id at the head of each metadata chunk.
	 */
	static final byte[] C_NERO = { 'N', 'E', 'R', 'O' };
	static final byte[] C_NER5 = { 'N', 'E', 'R', '5' };
	static final byte[] C_CUEX = { 'C', 'U', 'E', 'X' };
	static final byte[] C_CUES = { 'C', 'U', 'E', 'S' };
	static final byte[] C_DAOI = { 'D', 'A', 'O', 'I' };
	static final byte[] C_DAOX = { 'D', 'A', 'O', 'X' };
	static final byte[] C_ETNF = { 'E', 'T', 'N', 'F' };
	static final byte[] C_ETN2 = { 'E', 'T', 'N', '2' };
	static final byte[] C_SINF = { 'S', 'I', 'N', 'F' };
	static final byte[] C_MTYP = { 'M', 'T', 'Y', 'P' };
	static final byte[] C_END = { 'E', 'N', 'D', '!' };

	/**
	 * Throws ParseException for anything but a version-2 footer, for metadata that does not fit in
	 * the tail buffer, for a CUES chunk, and for a track number the table rejects.
	 */
	public CDToc readNrg(AbstractFile nrgFile) throws ParseException,
			IOException {
		long metaDataOffset = 0;
		long fileSize = nrgFile.length();
		SeekableInputStream file = nrgFile.openInputStream();
		if (file == null) {
			throw new IOException("Failed to open nrg-file for random access.");
		}
		// Only the last 8192 bytes are read, so all metadata must lie within them. The file must
		// also be at least that long for the seek position to be non-negative.
		byte[] lastPart = new byte[8192];
		ByteArrayInputStream bStream = new ByteArrayInputStream(lastPart);
		DataInputStream dStream = new DataInputStream(bStream);
		
		// The stream is closed before parsing begins; everything after this works on the in-memory
		// copy.
		try {
			file.seek(fileSize - lastPart.length);
			Useful.readFully(file, lastPart);
		} finally {
			file.close();
		}
		
		int nrgversion = 0;
		// A version-2 file ends with NER5 followed by an 8-byte big-endian metadata offset, so the
		// tag sits 12 bytes from the end. A version-1 file ends with NERO and a 4-byte offset, 8
		// bytes from the end.
		if (Useful.compareBytes(C_NER5, 0, lastPart, lastPart.length - 12,
				C_NER5.length)) {
			nrgversion = 2;
			dStream.skip(lastPart.length - 8);
			metaDataOffset = dStream.readLong();
		} else if (Useful.compareBytes(C_NERO, 0, lastPart,
				lastPart.length - 8, C_NERO.length)) {
			nrgversion = 1;
			dStream.skip(lastPart.length - 4);
			metaDataOffset = dStream.readInt() & 0xffffffff;
		}
		
		System.out.println("nrg_version:" + nrgversion
				+ ", metaDataOffset:" + metaDataOffset);
		// Version 1 is detected only so the message can report it; parsing continues for version 2
		// alone.
		if (nrgversion != 2) {
			throw new ParseException("Unsupported version (" + nrgversion
					+ ") or not an nrg file.", 0);
		}
		// Ok, we reraded the metadata buffer. We're going to move back the same
		// amount and skip the first "size-buffer" bytes.
		long backOffset = fileSize - metaDataOffset;
		// Example: a 1,000,000-byte file with metadata offset 999,500 gives backOffset 500, so
		// bufferOffset is 8192 - 500 = 7692.
		if (backOffset > lastPart.length) {
			throw new ParseException("metadata size (" + backOffset
					+ ") larger than buffer size.", 0);
		}
		if (backOffset < 0) {
			throw new ParseException("negative metadata size", 0);
		}
		int bufferOffset = (int) (lastPart.length - backOffset);
		System.out.println("bufferOffset: " + bufferOffset + ", backOffset: "
				+ backOffset);
		CDToc nrgToc = new CDToc();
		// The footer check moved the stream, so reset returns it to the start of the buffer
		// (ByteArrayInputStream's default mark) before skipping to the metadata.
		dStream.reset();
		dStream.skip(bufferOffset);
		
		// now we're at the first position in metadata.
		int dataLeft = (int) backOffset;
		byte[] idArray = new byte[4];
		byte[] data = new byte[4];
		// Each chunk starts with a 4-byte id and a 4-byte big-endian size; that size counts only
		// the payload after those 8 bytes.
		while (dataLeft >= 8) {
			dStream.readFully(idArray);
			int chunkSize = dStream.readInt();
			String chunkId = new String(idArray);
			System.out.println("chunk: [" + chunkId + "] (" + chunkSize + ")");
			if (Useful.compareBytes(idArray, C_CUEX, idArray.length)) {
				System.out.println("->Cuex");
				// new cue format, offset may not be correct (it's whatever disk
				// writing software did)
				// track/idx/lba pairs.
				int cuexRead;
				// Each CUEX entry is 8 bytes: four bytes, of which byte 1 is the track and byte 2
				// the index, then a 4-byte LBA.
				for (cuexRead = 0; cuexRead + 8 <= chunkSize; cuexRead += 8) {
					dStream.readFully(data);
					int trackNumber = data[1];
					int index = data[2];
					int lba = dStream.readInt();
					System.out.printf("[%02x][%02x][%02x][%02x]\n", data[0],
							data[1], data[2], data[3]);
					System.out.printf("  -> %d\n", lba);
					// Track numbers may be BCD: 0x12 passes the digit check and becomes 1*10 + 2 =
					// 12. A value such as 0x1A fails it and is used unchanged.
					if ((trackNumber & 0xf) <= 9
							&& (trackNumber & 0xf0) <= 0x90) {
						int realTrackNumber = trackNumber & 0xf;
						realTrackNumber += ((trackNumber & 0xf0) >> 4) * 10;
						trackNumber = realTrackNumber;
					}
					// Entries whose track number is not positive after conversion are ignored, and
					// indexes outside 0..3 are dropped.
					if (trackNumber > 0) {
						int i = trackNumber - 1; // internal track ids starts
													// from 0, not 1
						try {
							CDTrackInfo track = nrgToc.getOrCreateTrack(i);
							if (index >= 0 && index <= 3) {
								track.lbaIndex[index] = lba;
							}
						} catch (IndexOutOfBoundsException e) {
							throw new ParseException("Unexpected track number ("
									+ trackNumber + ")", 0);
						}
					}
				}
				// Skips trailing bytes that do not form a whole 8-byte entry.
				if (chunkSize - cuexRead > 0) {
					dStream.skip(chunkSize - cuexRead);
				}
			} else if (Useful.compareBytes(idArray, C_CUES, idArray.length)) {
				System.out.println("->Cues");
				throw new ParseException("nrg: unexpected CUES chunk.", 0);
			} else if (Useful.compareBytes(idArray, C_END, idArray.length)) {
				return nrgToc;
			} else if (Useful.compareBytes(idArray, C_DAOI, idArray.length - 1)) {
				System.out.println("DAO? record.");
				boolean isExtended = false;
				if (idArray[3] == 'X') {
					System.out.println("X");
					isExtended = true;
				} else if (idArray[3] == 'I') {

				} else {
					System.out
							.println("Unrecognied DAO-record. This is not going to end well.");
					dStream.skipBytes(chunkSize);
					continue;
				}
				// first 4 bytes thinks we're reading 4 bytes of data.
				dStream.skipBytes(4);
				// 14 bytes of whatever.
				dStream.skipBytes(14);
				// 4 bytes of... something
				int tocType = dStream.readInt();

				int firstTrack = (int) dStream.readUnsignedByte();
				int lastTrack = (int) dStream.readUnsignedByte();
				System.out.printf(
						"tocType: %08x, firstTrack: %d, lastTrack: %d\n",
						tocType, firstTrack, lastTrack);
				// 4 byte header
				// 14 unknown?
				// 4 unknown
				// 1 first track
				// 1 last track
				int daoRead = 22;
				int trackNumber = 0;

				// An extended entry holds 8 skipped bytes, a 4-byte sector size, 4 mode bytes and
				// three 8-byte indexes. A plain entry has 12 skipped bytes and 4-byte indexes, 32
				// bytes in all. daoRead advances by 42 per extended entry, which includes a 2-byte
				// field read only when another whole entry still fits.
				while (daoRead + (isExtended ? 42 : 32) <= chunkSize) {
					byte[] mode = new byte[4];
					int sectorSize = 0;
					long index0 = 0;
					long index1 = 0;
					long index2 = 0;
					int unknown = 0;
					boolean unknownRead = false;

					// extended entry:
					// 8 unknown
					// 4 sector size
					// 4 byte mode
					// 8 byte index0[uint64 BE]
					// 8 byte index1[uint64 BE]
					// 8 byte index2[uint64 BE]

					if (isExtended) {
						dStream.skipBytes(8);
						sectorSize = dStream.readInt();
						dStream.readFully(mode);
						index0 = dStream.readLong();
						index1 = dStream.readLong();
						index2 = dStream.readLong();
						daoRead += 42;

						if (daoRead + 42 <= chunkSize) {
							unknown = dStream.readUnsignedShort();
							unknownRead = true;
						}

					} else {
						dStream.skipBytes(12);
						sectorSize = dStream.readInt();
						dStream.readFully(mode);
						index0 = dStream.readInt();
						index1 = dStream.readInt();
						index2 = dStream.readInt();
						daoRead += 32;
					}
					System.out.println("--> Track");
					System.out.printf(
							"sectorSize: %d, mode [%02x][%02x][%02x][%02x]\n",
							sectorSize, mode[0], mode[1], mode[2], mode[3]);
					System.out.printf(
							"index0: %d, index1: %d, index2: %d\n", index0,
							index1, index2);
					if (isExtended && unknownRead) {
						System.out.println("unknown:" + unknown);
					}
					// DAO entries fill tracks 0, 1, 2 and so on, in order. A track's data runs
					// from index1 to index2, with index0 stored as its pregap offset. For example,
					// index1 = 100000 and index2 = 123520 give sizeInFile 23520, which is ten
					// 2352-byte sectors.
					CDTrackInfo track = nrgToc.getOrCreateTrack(trackNumber);
					track.pregapOffsetInFile = index0;
					track.offsetInFile = index1;
					track.sizeInFile = index2 - index1;
					track.sectorSizeInFile = sectorSize;
					parseMode(mode[0], track);
					trackNumber++;
				}
				System.out.println("Ended with daoRead at:" + daoRead
						+ " out of " + chunkSize);
				if (chunkSize - daoRead > 0) {
					dStream.skipBytes(chunkSize - daoRead);
				}

			} else if (Useful.compareBytes(idArray, C_ETNF, C_ETNF.length - 1)) {
				boolean isExtended = false;
				if (idArray[3] == '2') {
					System.out.println("2");
					isExtended = true;
				} else if (idArray[3] == 'F') {

				} else {
					System.out
							.println("Unrecognied DAO-record. This is not going to end well.");
					dStream.skipBytes(chunkSize);
					continue;
				}

				// 20 bytes per track:
				// 4 offset in file
				// 4 length
				// 4 mode
				// 4 start lba on cd
				// 4 skipped

				// 28 bytes per track:
				// 8 offset in file
				// 8 length
				// 4 mode
				// 4 start lba on cd
				// 4 skipped

				int entrySize;
				if (isExtended) {
					entrySize = 28;
				} else {
					entrySize = 20;
				}
				for (int read = 0; read + entrySize <= chunkSize; read += entrySize) {
					long trackOffset;
					long trackLength;
					if (isExtended) {
						trackOffset = dStream.readLong();
						trackLength = dStream.readLong();
					} else {
						trackOffset = (long) dStream.readInt();
						trackLength = (long) dStream.readInt();
					}
					byte[] mode = new byte[4];
					dStream.readFully(mode);
					int startLbaOnDisc = dStream.readInt();
					System.out
							.printf("trackOffset: %d, trackLength: %d, startLbaOnDisc: %d\n",
									trackOffset, trackLength, startLbaOnDisc);
					System.out.printf("mode [%02x][%02x][%02x][%02x]\n",
							mode[0], mode[1], mode[2], mode[3]);
					// ETN entries append new tracks rather than addressing them by number, and
					// store the start LBA as index 1.
					CDTrackInfo track = nrgToc.appendTrack();
					track.offsetInFile = trackOffset;
					track.sizeInFile = trackLength;
					track.lbaIndex[1] = startLbaOnDisc;

					// TODO: rewrite this ugly thing
					if (trackLength % 2048 == 0) {
						track.sectorSizeInFile = 2048;
					} else if (trackLength % 2336 == 0) {
						track.sectorSizeInFile = 2336;

					} else if (trackLength % 2352 == 0) {
						track.sectorSizeInFile = 2352;
					} else if (trackLength % 2448 == 0) {
						track.sectorSizeInFile = 2448;
					} else {
						System.out
								.println("can't figure out the sector size, guessing.");
						track.sectorSizeInFile = 2048;
					}

					parseMode(mode[0], track);
					// Skips the entry's last 4-byte field so the next entry starts aligned.
					dStream.skipBytes(4);
				}
			} else if (Useful.compareBytes(idArray, C_SINF,C_SINF.length)) {
				// Only the session track count is read, and it is only printed.
				int tracksInSession = dStream.readInt();
				System.out.println("Tracks in session:" + tracksInSession);
			} else {
				// skip the rest of the chunk
				dStream.skip(chunkSize);
			}
			dataLeft -= chunkSize;
		}

		// Returns the table built so far if the metadata runs out without an END! chunk.
		return nrgToc;
	}
	

}
