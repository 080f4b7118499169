package se.syrevio.utils.io;

import java.io.EOFException;
import java.io.IOException;

import se.syrevio.utils.Useful;

/**
 * Presents one track of a CD image as a stream of user-data bytes, dropping each raw sector's
 * leadin and trailing bytes. Rule: sectorBuffer holds sector currentSector, and the underlying
 * stream sits just past that sector.
 */
public class CDImageConversionStream extends SeekableInputStream {

	/**
	 * Specifies whether to check each sector when reading.
	 * 
	 * if true;
	 *   - Every sector read is checked for a valid sync header and mode byte.
	 *   - Used when the track size is unknown, reading stops at the first sector that fails the check.
	 * if false ;
	 *   - Sectors are read without any checks.
	 * 
	 */
	protected boolean needToValidateSectors = false;

	protected CDTrackInfo trackInfo;
	private int sectorLeadinSize;
	private int userSectorSize;
	protected int rawSectorSize;
	private int totalTrackSectors;
	
	// holds one raw sector as read from the image file.
	byte[] sectorBuffer;

	protected SeekableInputStream in;
	
	// track start position in rawfile. (usually 0, unless multitrack)
	protected long rawFileOffset;

	// 0-based sector we are currently reading.
	private long currentSector;
	
	// the index of the next byte to read.
	private int currentPosition;

	
	final public static int CDXA_EOR = 0x01;
	final public static int CDXA_VIDEO = 0x02;
	final public static int CDXA_AUDIO = 0x04;
	final public static int CDXA_DATA = 0x08;
	final public static int CDXA_TRIGGER = 0x10;
	final public static int CDXA_FORM2 = 0x20;
	final public static int CDXA_RT = 0x40;
	final public static int CDXA_EOF = 0x80;
	
	/**
	 * Byte offsets of the XA subheader fields within a raw sector; 0x12 is the submode byte tested
	 * against the CDXA_ flags above.
	 */
	final public static int CDXA_FILENR = 0x10;
	final public static int CDXA_CHANNEL = 0x11;
	final public static int CDXA_SUBMODE = 0x12;
	final public static int CDXA_CINFO = 0x13;


	/**
	 * The 12-byte sync pattern that opens every raw CD-ROM sector; the mode byte at offset 0x0f is
	 * tested after it.
	 */
	private final static byte[] CD_HEADERSYNC = new byte[] {  0x00,	(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,
			(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,0x00	};
 		
	public CDImageConversionStream(AbstractFile imageFile, CDTrackInfo trackInfo) throws IOException {
		this.trackInfo = trackInfo;
		switch (trackInfo.mode) {
			case M1RAW:
				sectorLeadinSize = 16;
				userSectorSize = 2048;
				rawSectorSize = 2352;
			break;
				
			case M0:
				sectorLeadinSize = 16;
				userSectorSize = 2336;
				rawSectorSize = 2352;
			break;

			case M1COOKED:
			case M2COOKED:
			case UNKNOWNCOOKED:
			case UNKNOWN: // most probably a cooked dump..
				userSectorSize = 2048;
				sectorLeadinSize = 0;
				rawSectorSize = 2048;
				break;
				
			case M2RAW:
				sectorLeadinSize = 24;
				userSectorSize = 2048;
				rawSectorSize = 2352;
				break;

			default:
				throw new IOException("Not a recognized image file");
		}

		// A sector size found in the file overrides the raw size, but the leadin and user sizes
		// stay those of the mode.
		if (trackInfo.sectorSizeInFile != -1) {
			rawSectorSize = trackInfo.sectorSizeInFile;
		}

		if (trackInfo.sizeInFile <= 0) {
			// unknown size. marker value..
			// read until a sector fails validation.
			totalTrackSectors = 9999999;
			needToValidateSectors = true;
		} else {
			// Index of the last sector: 4,704,000 bytes / 2352 = 2000 sectors, numbered 0 to 1999; a
			// trailing partial sector is dropped.
			totalTrackSectors = (int) (trackInfo.sizeInFile / rawSectorSize) - 1;
		}

		sectorBuffer = new byte[rawSectorSize];
		in = imageFile.openInputStream();
		
		if (trackInfo.offsetInFile > 0) {
			rawFileOffset = trackInfo.offsetInFile;
			skipRawBytes(rawFileOffset);
		} else {
			rawFileOffset = 0;
		}
		
		currentSector = 0;
		currentPosition = 0;
		
		// Loads sector 0 so reads and skips start from a full buffer.
		if (readNextSector() == -1) {
			in.close();
			throw new IOException("Failed to read or validate the first sector.");
		}		
	}



	protected boolean validateSector() throws IOException {
		boolean validated = false;

		switch (trackInfo.mode) {
			case M1RAW:
				if (Useful.compareBytes(CD_HEADERSYNC, sectorBuffer, CD_HEADERSYNC.length) && sectorBuffer[0x0f] == 0x01) {
					validated = true;
				}
				break;

			case M2RAW:
				if (Useful.compareBytes(CD_HEADERSYNC, sectorBuffer, CD_HEADERSYNC.length) && sectorBuffer[0x0f] == 0x02) {
					// Form 2 sectors hold a different amount of user data than the fixed size read
					// here, so they are refused.
					final int theFlag = sectorBuffer[18] & CDXA_FORM2;
					if (theFlag == CDXA_FORM2) {
						throw new IOException("Form 2 encoded tracks not supported.");
					}
					validated = true;
				}
				break;

			default:
				validated = true;
				break;
		}
		
		return validated;
	}
	
	
	/**
	 *  Returns how many bytes we could NOT skip.
	 */
	private long skipRawBytes(long bytesToSkip) throws IOException {
		long localSkipped;
		// skip may move fewer bytes than asked, so it is repeated; a zero return is taken as end
		// of data and throws.
		long leftToSkip = bytesToSkip;
		while (leftToSkip > 0) {
			localSkipped = in.skip(leftToSkip);
			if (localSkipped == 0) {
				break;
			}
			leftToSkip -= localSkipped;
		}
		if (leftToSkip != 0) {
			throw new EOFException("Failed to skip in file.");
		}
		return 0;
	}


	
	protected long skipRawSectors(long sectorsToSkip) throws IOException {
		final long rawBytesSkipped;
		long localSkipped;
		
		long leftToSkip = sectorsToSkip * rawSectorSize;
		while (leftToSkip > 0) {
			localSkipped = in.skip(leftToSkip);
			if (localSkipped == 0) {
				break;
			}
			leftToSkip -= localSkipped;
		}	
		if (leftToSkip != 0) {
			throw new IOException("skipSectors: seek failed.");
		}
		rawBytesSkipped = rawSectorSize * sectorsToSkip;
		return rawBytesSkipped;	
	}


	
	/**
	 * Returns -1 if the read failed.
	 * >=0 for success with the number of bytes.
	 */
	protected int readNextSector() throws IOException {
		final int bytesRead;
		
		int result = -1;
		if (currentSector <= totalTrackSectors ) {
			int sectorBytesRead = 0;
			while (sectorBytesRead < rawSectorSize) {
				final int readBytes = in.read(sectorBuffer, sectorBytesRead, (rawSectorSize -sectorBytesRead));
				if (readBytes == -1) {
					break;
				}
				sectorBytesRead += readBytes;
			}
			bytesRead = sectorBytesRead;
			// A short read at end of file fails the sector just as a failed check does.
			result = (bytesRead == rawSectorSize) ? ((!needToValidateSectors || validateSector()) ? rawSectorSize : -1) : -1;
		}

		return result;
	}
	

	@Override
	public long skip(long userBytes) throws IOException {
		// E.g. at position 1000 of a 2048-byte sector, skipping 5000 takes 1048 to finish this
		// sector and 2048 for one whole sector, leaving 1904 into the next, so currentSector moves
		// by 2.
		final long oldSector = currentSector;
		long leftToSkip = userBytes;

		final long currentSectorSkip = Math.min(userBytes, (userSectorSize - currentPosition));
		if (currentSectorSkip > 0) {
			currentPosition += currentSectorSkip;
			leftToSkip -= currentSectorSkip;
		}
		if (currentPosition == userSectorSize) {
			currentSector++;
			currentPosition = 0;
		}
		
		final long fullSectorSkip = leftToSkip / userSectorSize;
		currentSector += fullSectorSkip;
		leftToSkip -= fullSectorSkip * userSectorSize;
		
		if (leftToSkip >= userSectorSize) {
			throw new IOException("Bug in skip: leftToSkip (" + leftToSkip + ") >= userDataSize (" + userSectorSize + ")");
		}
		currentPosition += leftToSkip;
		
		if (currentSector > totalTrackSectors) {
			throw new EOFException("skip: past last sector.");
		}

		long sectorsMoved = currentSector - oldSector;
		if (sectorsMoved > 0) {
			/** skip sectors up to just before current sector **/
			if (sectorsMoved > 1) 
				skipRawSectors((sectorsMoved - 1));
			/** load current sector so buffer is pointing at the correct position within it **/
			if (readNextSector() == -1) {
				throw new EOFException("skip: Failed to read the target sector.");
			}
		}

		// Always reports the full requested count; running past the track throws instead of
		// returning less.
		return userBytes;
	}

	
	/**
	 * Copies the read user bytes to b at off. 
	 * 
	 * When the current sector is exhausted the next sector is loaded
	 * and the read continues recursively.
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int readBytes;
		if (len == 0) {
			throw new IOException("Tried to read 0 bytes.");
        } else if (currentSector > totalTrackSectors) {
			readBytes = -1;
        } else {
			final int userDataLeftInSector = userSectorSize - currentPosition;
			readBytes = Math.min(userDataLeftInSector, len);
			
			// The current sector is used up, so the next one is loaded and the call retried; a
			// single call never copies across two sectors.
			if (readBytes <= 0) {
				currentSector++;
				currentPosition = 0;
				if (readNextSector() == -1) {
					// The track ends here, so later reads return -1 too.
					totalTrackSectors = (int) currentSector - 1;
					readBytes = -1;
				} else {
					return read(b, off, len);
				}
			} else {
				// User data starts after the leadin: sync plus header, and also the subheader for
				// M2RAW.
				System.arraycopy(sectorBuffer, (sectorLeadinSize + currentPosition), b, off, readBytes);
				currentPosition += readBytes;
			}
		}
		return readBytes;
	}
	
	
	@Override
	public int read(byte[] b) throws IOException {
		throw new RuntimeException("Unimplemented!");
	}
	
			
	@Override
	public int read() throws IOException {
		int theByte = -1;
		int userDataLeftInSector = userSectorSize - currentPosition;
		if (userDataLeftInSector <= 0) {
			currentSector++;
			currentPosition = 0;
			if (readNextSector() == -1) {
				return theByte;
			}
		}
		theByte = (0xFF & sectorBuffer[sectorLeadinSize + currentPosition++]);
		return theByte;
	}

	
	
	/**
	 * mark is not supported.
	 */
	@Override
	public synchronized void mark(int readlimit) {
		throw new RuntimeException("Unimplemented!");
	}

	
	@Override
	public void close() throws IOException {
		in.close();
	}

	@Override
	public boolean canSeekTo(long pos) {
		// Only the sector start is checked; the offset inside the sector is served from the
		// buffer.
		final long numberOfSectors = (pos / userSectorSize);
		return in.canSeekTo(rawFileOffset + (rawSectorSize * numberOfSectors));
	}

	
	@Override
	public void seek(long pos) throws IOException {
		// E.g. pos 5000 with 2048-byte user sectors gives sector 2, offset 904, and raw position
		// rawFileOffset + 4704.
		final long numberOfSectors = (pos / userSectorSize);
		if (numberOfSectors > totalTrackSectors) {
			throw new IOException("Tried to seek beyond end of track.");
		}
		in.seek(rawFileOffset + (rawSectorSize * numberOfSectors));

		currentSector = numberOfSectors;
		currentPosition = (int) (pos % userSectorSize);
		if (readNextSector() == -1) {
			throw new IOException("Failed to read target sector.");
		}
	}

	
	@Override
	public long getPosition() {
		return (currentSector * userSectorSize)	+ currentPosition;
	}
	
}
