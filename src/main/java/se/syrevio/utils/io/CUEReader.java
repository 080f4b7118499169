/*
 * Parses a cue sheet line by line into a CDToc, carrying the most recent FILE name and mode, the
 * current track and its number from one line to the next. FILE lines set the name and mode that
 * later TRACK lines use. TRACK lines get or create the track at zero-based slot number-1 and set
 * its mode and sector size. INDEX lines turn mm:ss:ff into a frame count stored on the current
 * track. The reader is closed in the finally block on every exit path.
 */
package se.syrevio.utils.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;

// TODO: Write test suite for this!
public class CUEReader {
	public CDToc readCueSheet(AbstractFile in, AbstractFile binFile) throws ParseException, IOException {
		final CDToc cueToc = new CDToc();
		InputStream inStream = null;
		BufferedReader rd = null;

		// TODO: Handle MSF format
		try {
			inStream = in.openInputStream();
			rd = new BufferedReader(new InputStreamReader(inStream));

			CDTrackInfo curTrack = null;
			String curFileFilename = null;
			String curFileFilemode = null;
			int curTrackNumber = -1;

			String line;
			while ((line = rd.readLine()) != null) {
				line = line.trim();

				// Check for FILE...
				if (line.startsWith("FILE")) {
					// FILE "filename" BINARY
					String[] res = line.split("\"");
					// Splitting on quotes handles names with spaces, e.g. FILE "my disc.bin"
					// BINARY gives ["FILE ", "my disc.bin", " BINARY"].
					if (res.length == 3) {
						// filename with space in it	
						curFileFilename = res[1].trim();
						curFileFilemode = res[2].trim();
					} else {
						// Without quotes exactly three space-separated tokens are required, e.g.
						// FILE disc.bin BINARY; an unquoted name containing a space fails here.
						res = line.split(" ");
						if (res.length != 3) {
							rd.close();
							throw new ParseException("Failed to parse FILE-command", 0);
						}
						curFileFilename = res[1].trim();
						curFileFilemode = res[2].trim();
					}

					// Modes other than BINARY are only logged, and parsing goes on with the mode
					// stored as read.
					if (!curFileFilemode.equals("BINARY")) {
						if (curFileFilemode.equals("MOTOROLA")) {
							// TODO: What should be done here?
							System.out.println("Warning: Not quite sure what to do with this, treating as binary..");
						} else {
							// TODO: Fail here.
							System.out.println("Skipped track of type" + curFileFilemode);
						}
					}
					continue;
				}

				// Check for TRACK
				if (line.startsWith("TRACK")) {					
					// TRACK # <MODE>
					
					// Split line with space
					final String[] res = line.split(" ");

					// Sanity check
					if (res.length != 3) {
						// Tokens come from single-space splits, so "TRACK 01 AUDIO" passes but
						// doubled spaces give empty tokens and land here; a non-numeric number
						// throws NumberFormatException on the next line instead.
						throw new ParseException("Failed to parse TRACK", 0);
					}

					// Parse data
					final int number = Integer.parseInt(res[1].trim());
					final String mode = res[2].trim();
					
					System.out.println("Track with number " + number + " and mode " + mode);
					
					// Skip track 0
					if (number < 1) {
						System.out.printf("Skipping track with number " + number, 0);
						continue;
					}

					// Create track and set data
					curTrack = cueToc.getOrCreateTrack(number-1);

					// Only audio tracks receive the current FILE name; CDG is only logged and
					// leaves the track's mode and sector size as they were.
					if (mode.equals("AUDIO")) {
						curTrack.mode = CDTrackInfo.TrackMode.M0;
						curTrack.sectorSizeInFile = 2352;
						curTrack.filename = curFileFilename;
					} else if (mode.equals("CDG")) {
						// TODO: Is this enough?
						System.out.println("CDG track not supported");
					} else if (mode.equals("MODE1/2048")) {
						curTrack.mode = CDTrackInfo.TrackMode.M1COOKED;
						curTrack.sectorSizeInFile = 2048;
					} else if (mode.equals("MODE1/2352")) {
						curTrack.mode = CDTrackInfo.TrackMode.M1RAW;
						curTrack.sectorSizeInFile = 2352;
					} else if (mode.equals("MODE2/2336")) {
						curTrack.mode = CDTrackInfo.TrackMode.M2COOKED;
						curTrack.sectorSizeInFile = 2336;
					} else if (mode.equals("MODE2/2352")) {
						curTrack.mode = CDTrackInfo.TrackMode.M2RAW;
						curTrack.sectorSizeInFile = 2352;
					} else if (mode.equals("CDI/2336")) {
						curTrack.mode = CDTrackInfo.TrackMode.UNKNOWN;
						curTrack.sectorSizeInFile = 2336;
						System.out.println("CDI not supported");
					} else if (mode.equals("CDI/2352")) {
						curTrack.mode = CDTrackInfo.TrackMode.UNKNOWN;
						curTrack.sectorSizeInFile = 2352;
						System.out.println("CDI not supported");
					} else {
						throw new ParseException("Unknown track mode: [" + mode + "]", 0);
					}

					// Any track whose mode is not M0 gets the whole length of binFile as its size,
					// not a per-track share.
					if (curTrack.mode != CDTrackInfo.TrackMode.M0) {
						// CUE sets size based on the size of the binFile for the track
						curTrack.sizeInFile = binFile.length();
					}

					// Recorded only after the mode was accepted; INDEX lines look the track up by
					// this number.
					curTrackNumber = number;
					continue;
				}

				// Check for INDEX
				if (line.startsWith("INDEX")) {
					// Expects e.g. "INDEX 01 00:02:00", split into keyword, index number and time.
					String[] res = line.split(" ");
					if (res.length != 3) {
						throw new ParseException("Failed to parse INDEX", 0);
					}

					final int number = Integer.parseInt(res[1].trim());
					final String timeStr  = res[2];
					res = timeStr.split(":");
					
					if (res.length != 3) {
						throw new ParseException("Invalid time in INDEX", 0);
					}
					
					final int min  = Integer.parseInt(res[0]);					
					final int sec  = Integer.parseInt(res[1]);
					final int frac = Integer.parseInt(res[2]);
					
					// Sanity checks
					if (min < 0) {
						throw new ParseException("Invalid min: " + min, 0);
					}
					
					if (sec < 0 || sec > 59) {
						throw new ParseException("Invalid sec: " + sec, 0);
					}
					
					if (frac < 0 || frac > 75) {
						throw new ParseException("Invalid frac:" + frac, 0);
					}

					// curTrackNumber starts at -1, so an INDEX before any accepted TRACK is only
					// logged.
					if (curTrackNumber > 0) {
						curTrack = cueToc.getOrCreateTrack(curTrackNumber-1);
						// TODO: Are there INDEX above 1?
						if (number >= 0 && number < 2) {
							// TODO: Documentation seems to indicate that
							//   there should be no gaps between track, 
							//   i.e if track 1 INDEX 1 is at 00:02:00
							//   track 2 INDEX 0 figures to be at 00:02:00 too.
							final int lba = min*75*60 + sec*75 + frac;
							// Only indexes 0 and 1 are stored; higher ones fall to the else branch
							// and are logged.
							curTrack.lbaIndex[number] = lba;
							if (number == 1) {
								// INDEX 01 resets the track's file offset to 0, so each track's
								// data is taken from the start of its file.
								curTrack.offsetInFile = 0;
							}
						} else {
							System.out.println("Skipping index " + number);
						}
					} else {
						System.out.println("Index without valid track?");
					}

					// The number printed is the index number, not the track number.
					System.out.println("Track " + number + " starts at " + timeStr);
				}
			}

			for (CDTrackInfo t : cueToc.getAllTracks()) {
				
			}
			
			return cueToc;

		} finally {
			// Closing the BufferedReader also closes the InputStreamReader and stream under it;
			// inStream is closed directly only when the reader was never built. Close errors are
			// swallowed so they cannot replace the returned TOC or a thrown parse error.
			try {
				if (rd != null) {
					rd.close();
				} else if (in != null && inStream != null) {
					inStream.close();
				}
			} catch (IOException ex) {
            }
		}
	}
}
