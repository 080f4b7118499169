package se.syrevio.utils.io;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;

import se.syrevio.utils.Useful;

// TODO: This file format is more specific in regards to the track data offset in it's format
//    than what CDToc does it's design. But at the same time it manages to write fewer specific
//    data to the mds-file, which also means that it may combine multiple session into one while
//    maintaining the session data in the data file. If the mds-file builds up different sections
//    we need to be sure to read data correctly from them.
public class MDSReader {

	static final int MDS_LEADIN_TRACK_FIRST = 0xA0;
	static final int MDS_LEADIN_TRACK_LAST = 0xA1; // Last session only?
	static final int MDS_LEADIN_TRACK_LEADOUT = 0xA2;
	static final int MDS_TRACKMODE_UNKNOWN = 0;
	static final int MDS_TRACKMODE_AUDIO = 0xA9;
	static final int MDS_TRACKMODE_MODE1 = 0xAA;
	static final int MDS_TRACKMODE_MODE2 = 0xAB;
	static final int MDS_TRACKMODE_MODE2_FORM1 = 0xAC;
	static final int MDS_TRACKMODE_MODE2_FORM2 = 0xAD;
	// TODO: There are more modes available?

	private static final byte[] MDS_SIGNATURE = {
		0x4D, 0x45, 0x44, 0x49, 0x41, 0x20, 0x44, 0x45, 0x53, 0x43,
		0x52, 0x49, 0x50, 0x54, 0x4F, 0x52
	};

	/**
	 * Reads the header and the track entries of an mds file. Each track's size is then derived
	 * from the offset where the next track starts in the mdf file.
	 */
	public CDToc readMds(
		final AbstractFile mdsFile, final AbstractFile mdfFile) throws IOException, ParseException {
		final InputStream iStream = mdsFile.openInputStream();
		if (iStream == null) {
			throw new IOException("Failed to open mds-file.");
		}
		try {
			final LittleEndianDataInputStream dStream = new LittleEndianDataInputStream(iStream);

			final byte[] mdfSignature = new byte[16];
			dStream.readFully(mdfSignature);
			// The first 16 bytes must match the signature.
			if (!Useful.compareBytes(mdfSignature, MDS_SIGNATURE, MDS_SIGNATURE.length)) {
				throw new ParseException("Invalid mds signature.", 0);
			}

			// {x, y, z}
			// x = mds version
			// y = mds version extra
			// z  = 0
			final byte mdsVersionBuffer[] = new byte[3];
			dStream.readFully(mdsVersionBuffer);

			// TODO: Save mds version so it can be provided elsewhere

			if (mdsVersionBuffer[0] > 1) {
				throw new ParseException("This file format (" + mdsVersionBuffer[0] + ":" +
					mdsVersionBuffer[1] + ") is not yet supported.", 0);
			}

			final int mdsVersion = mdsVersionBuffer[1];

			// TODO: 	what is the last byte stored in mdsVersionBuffer?} 
			//			0: format is unknown
			//			1: gold format

			// Skip unknown data
			// source had fread in buffer
			dStream.skipBytes(1);

			// Skip Medium type / Disc structure
			dStream.skipBytes(12);

			// Skip unknown data
			dStream.skipBytes(56);

			// TODO: Source didn't skip fread $ret_val as unknown
			if (mdsVersion >= 5) {
				// Minor version 5 and later has 8 extra header bytes, which shifts every later
				// field.
				dStream.skipBytes(8);
			}

			// Session start
			dStream.readUnsignedIntegerLE();
			// Session end
			dStream.readUnsignedIntegerLE();

			// Skip unknown data
			dStream.skipBytes(2);

			// The entry count is a single byte, so there are at most 255 entries, lead-in entries
			// included.
			final int numberOfEntries = dStream.readUnsignedByte();
			dStream.readUnsignedByte(); // Unknown
			dStream.readUnsignedByte();
			// Skip unknown data
			dStream.skipBytes(1);

			dStream.readUnsignedByte();

			// Skip unknown data
			dStream.skipBytes(5);

			long trackDataOffset = dStream.readUnsignedIntegerLE();

			// This is the header-length in older files
			if (mdsVersion >= 5) {
				// trackDataOffset is the absolute position of the first entry. The header read so
				// far is 120 bytes here, or 112 for older versions, and the gap is skipped. For
				// example, an offset of 160 in version 5 skips 40 bytes. A smaller offset skips
				// nothing.
				int needToJump = (int)trackDataOffset - 120;
				if (needToJump > 0) {
					System.out.println("Need to jump " + needToJump + "!");
					dStream.skipBytes(needToJump);
				}
			} else {
				int needToJump = (int)trackDataOffset - 112;
				if (needToJump > 0) {
					System.out.println("Need to jump " + needToJump + "!");
					dStream.skipBytes(needToJump);
				}
			}

			final CDToc mdsToc = new CDToc();
			// Each entry is 80 bytes and is always read in full, even when it is ignored, so the
			// stream stays aligned on the next entry.
			for (int i = 0; i < numberOfEntries; i++) {
				final int mode = dStream.readUnsignedShortLE(); // 0xA9 = Audio etc.
				dStream.readUnsignedShortLE();
				final int trackNumber = dStream.readUnsignedByte();

				// Skip unknown data
				dStream.skipBytes(4);

				// Skip three bytes
				dStream.readUnsignedByte();
				dStream.readUnsignedByte();
				dStream.readUnsignedByte();

				// TIME1 in track
				dStream.readUnsignedIntegerLE();
				final int sectorSize = dStream.readUnsignedShortLE();

				// Skip unknown data: sub channel spec, 15 unknown bytes, nable subchannelspec
				dStream.skipBytes(18);

				// TIME2 in track
				final long trackStartSector = dStream.readUnsignedIntegerLE();
				final long trackStartOffset = dStream.readLongLE();
				dStream.readUnsignedByte();

				// Skip unknown data
				dStream.skipBytes(3);

				// Skip Subchannel pointer, padding, mds footer pointer, unlisted data, reserved data
				dStream.readUnsignedIntegerLE();
				dStream.skipBytes(24);

				// Entries numbered 0 or from 0xA0 to 0xA2 (lead-in points) fall outside 1-99 and
				// are ignored. Only the low byte of the mode is compared.
				if (trackNumber > 0 && trackNumber <= 99) {
					final int currentTrack = trackNumber - 1;
					CDTrackInfo track = mdsToc.getOrCreateTrack(currentTrack);
					track.sectorSizeInFile = sectorSize;
					track.offsetInFile = trackStartOffset;
					// TODO: Does index 0 pre-cede index 1 in this format? Assume not.
					track.lbaIndex[1] = trackStartSector;

					// AUDIO
					// TODO: what about 8 and 16 bit mono/stereo?
					// DATA  typical: 170/171 MODE 1/ mODE 2
					// UBLK 172/173 ATAPI

					switch (mode & 0xFF) {
						// TODO: What about mode 2 forms above 0?
						case MDS_TRACKMODE_AUDIO:
							track.mode = CDTrackInfo.TrackMode.M0;
							break;
						case MDS_TRACKMODE_MODE1:
							track.mode = CDTrackInfo.TrackMode.M1RAW;
							break;
						case MDS_TRACKMODE_MODE2:
						case MDS_TRACKMODE_MODE2_FORM1:
						case MDS_TRACKMODE_MODE2_FORM2:
							track.mode = CDTrackInfo.TrackMode.M2RAW;
							break;
						default:
							System.out.println("Unknown track mode!");
							track.mode = CDTrackInfo.TrackMode.UNKNOWN;
							break;
					}
				}
			}

			// Set correct size of tracks
			final ArrayList<CDTrackInfo> tracks = mdsToc.getAllTracks();
			// A track's size is the next track's offset minus its own. The last track runs to the
			// end of the mdf file. With offsets 0 and 1000 and an mdf length of 5000, the sizes
			// are 1000 and 4000. The result is correct only if the tracks are listed in file
			// order.
			for (int i = 1; i <= tracks.size(); i++) {
				final CDTrackInfo prevTrack = tracks.get(i - 1);
				long nextTrackStart;
				if (i < tracks.size()) {
					nextTrackStart = tracks.get(i).offsetInFile;
				} else {
					// TODO: Is this correct? In theory someone could add additional data to the file
					// without us ever knowing.
					nextTrackStart = mdfFile.length();
				}

				// Adjust track size
				prevTrack.sizeInFile = nextTrackStart - prevTrack.offsetInFile;
			}

			return mdsToc;

		} finally {
			try {
				// Close errors are ignored so they cannot replace the result or an earlier
				// exception.
				iStream.close();
			} catch (IOException e) {
            }
		}
	}
}
