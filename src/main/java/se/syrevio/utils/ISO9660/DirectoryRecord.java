/*
 * Parses one ISO 9660 directory record from an ISOReaderStream and collects the System Use Sharing
 * Protocol (SUSP) and Rock Ridge entries found in its system use area. readMax skips zero padding
 * and reads the length byte. readExact then reads the fixed fields and the identifier, and hands
 * the remaining bytes to readSUSP, which fills the nested record objects and queues any CE
 * continuation pointers. Because continuation areas lie in other sectors, callers check
 * needFinishRead and call finishRead with a stream handler, which feeds each area back through
 * readSUSP. The accessors at the end derive the name, type and link target from whichever entries
 * were found.
 */
package se.syrevio.utils.ISO9660;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import se.syrevio.utils.ISO9660.ISO9660.ISO9660Exception;
import se.syrevio.utils.ISO9660.ISO9660.ISO9660_ERROR;
import se.syrevio.utils.ISO9660.ISO9660.ISOStreamHandler;
import se.syrevio.utils.ISO9660.ISO9660.JOLIET;

public class DirectoryRecord {
	/**
	 * Bit of the record's flags byte that marks a directory; isDirectory tests it.
	 */
	static final short FLAG_DIRECTORY=0x02;
	/**
	 * Multi-extent bit; readExact rejects any record that has it set.
	 */
	static final short FLAG_MULTIEXTENT=0x80;
	
	JOLIET jolietLevel;
	int bytesInRecord;
	int extendedAttributeCount;
	long firstDataSector;
	long dataSize;
	long timeStamp;
	int flags;
	boolean isRootEntry;
	int ilFileUnitSize;
	int ilGapSize;
	int volumeSequenceNumber;
	int identifierLength;
	String identifier;
	
	private boolean beVerbose = false;
	private boolean beStrict = true;

	boolean hasRockRidge = false;
	boolean hasSusp = false;
	boolean isValid = false;
	/**
	 * Number of bytes to skip before the first SUSP entry, taken from an SP entry; it stays 0
	 * unless this record parsed one.
	 */
	int suspOffset = 0;
	
	/**
	 * Continuation areas named by CE entries, created on first use; while non-null, finishRead
	 * still has work to do.
	 */
	private ArrayList<SuspCE> ceRecords = null;
	private DirectoryRecord parent;
	RRTimeStamp rrTimeStamp;
	RRPosixFile rrPosixFile;
	RRPosixDevice rrPosixDevice;
	RRSymlink rrSymLink;
	RRAlternativeName rrAlternativeName;
	SuspExt suspExt;
	
	/**
	 * Octal file-type value for a symbolic link, compared against the type bits of the PX mode.
	 */
	static final int S_IFLNK = 0120000;
	
    /**
     * Bit positions in the TF flags byte; bits 0 to 6 each mark one timestamp present in the
     * entry.
     */
    static final int RRTS_CREATION                  = 0x00;
    static final int RRTS_MODIFY                    = 0x01;
    static final int RRTS_ACCESS                    = 0x02;
    static final int RRTS_ATTRIBUTES                = 0x03;
    static final int RRTS_BACKUP                    = 0x04;
    static final int RRTS_EXPIRATION                = 0x05;
    static final int RRTS_EFFECTIVE                 = 0x06;
    /**
     * Not a timestamp: when this bit is set, each timestamp is 17 bytes instead of 7.
     */
    static final int RRTS_LONGFORM                  = 0x07;

	/**
	 * Location of one continuation area: its sector, the byte offset within that sector, and its
	 * length in bytes.
	 */
	class SuspCE {
		long sector;
		long offset;
		long length;
	}
	
	class SuspExt {
		int  ver;
		String id;
		String des;
		String src;
		
		void dump() {
			System.out.println("ER(v:" + ver + "): [" + id + "][" + des + "][" + src + "]");
		}
	}
	
	class RRPosixFile {
		long mode;
		long links;
		long serialNr;
		long user;
		long group;
		
		void dump() {
			System.out.println("PX:");
			System.out.println("mode(" + mode + ") links(" + links + ") serialNr(" + serialNr + ")");
			System.out.println("uid(" + user + ") group(" + group + ")");
		}
	}

	class RRPosixDevice {
		long high;
		long low;
		
		void dump() {
			System.out.println("PN: (" + high + "," + low + ")");
		}
	}

	class RRSymlink {
		public int flags;
		public String linkTarget;
		
		void dump() {
			System.out.println("SL: target:[" + linkTarget + "] (" + flags + ")");
		}
	}

	class RRAlternativeName {
		int flags;
		String name;
		
		void dump() {
			System.out.println("NM: [" + name + "] (" + flags + ")");
		}
	}
	
	class RRTimeStamp {
		int flags;
		
		/**
		 * True when bit number field of flags is set; flags 0x06 gives true for RRTS_MODIFY (bit
		 * 1) and RRTS_ACCESS (bit 2).
		 */
		public boolean hasField(int field) {
			return (flags & (1 << field)) != 0;
		}
		
		public boolean isLongForm() {
			return hasField(RRTS_LONGFORM); 
		}
		
		public void dump() {
			System.out.println("TF: Not parsed.");
		}
		
		/**
		 * Bytes of timestamp data that follow the flags byte, matching what readSUSP skips.
		 * Example: flags 0x83 is long form with creation and modify, giving 2 × 17 = 34; flags
		 * 0x03 gives 14.
		 */
		public int fieldSize() {
			int totalSize = 0;
			int entrySize = 7;
			if (isLongForm()) { 
				entrySize = 17; 
			}
			
			for (int i = 0; i < 7; i++) {
				if (hasField(i)) {
					totalSize += entrySize;
				}
			}
		
			return totalSize;
		}
	}
	
	/**
	 * parent is null only for the root record, which isRoot relies on; jolietLevel selects how
	 * readExact decodes the identifier.
	 */
	public DirectoryRecord(DirectoryRecord parent, JOLIET jolietLevel) {
		this.parent = parent;
		this.jolietLevel = jolietLevel;
	}
	
	/**
	 * Reads SUSP entries from the current stream position and returns how many bytes were
	 * consumed. It stops when an entry ends the area, when fewer than 4 bytes remain, or when an
	 * unrecognised signature appears before both SUSP and Rock Ridge entries have been seen. Every
	 * entry starts with a 2-byte signature, a length byte counting the whole entry and a version
	 * byte. actuallyRead tracks the bytes consumed so the tail of each entry can be checked and
	 * skipped.
	 */
	public int readSUSP(ISOReaderStream stream, long maxBytes) throws IOException, ISO9660Exception {
		String recordSignature;
		int recordLength;
		int recordVersion;

		boolean suspDone = false;
		long bytesRemaining = maxBytes;
		int actuallyRead;

		// Four bytes is the smallest entry header; fewer cannot hold another entry.
		while (!suspDone && bytesRemaining >= 4) {
			actuallyRead = 4;
			boolean recordIsValid = true;
			
			recordSignature = stream.readString(2);
			recordLength = stream.readUnsignedByte();
			recordVersion = stream.readUnsignedByte();
			
			if (recordSignature.equals("CE")) {
				// The 4 header bytes plus three both-endian 8-byte values: sector, offset and
				// length.
				if (recordLength != 28) {
					throw new ISO9660Exception(ISO9660_ERROR.INVALID_SUSP, "CE: Invalid length [" + recordLength + "]");
				}

				hasSusp = true;
				long blockLocation = stream.readBothEndianDW();
				long offset = stream.readBothEndianDW();
				long areaLength = stream.readBothEndianDW();
				
				if (beVerbose) System.out.println("CE: [" + blockLocation + " | " + offset + " | " + areaLength);
				if (ceRecords == null) {
					ceRecords = new ArrayList<SuspCE>();
				}
				
				SuspCE ceRecord = new SuspCE();
				ceRecord.sector = blockLocation;
				ceRecord.offset = offset;
				ceRecord.length = areaLength;
				
				ceRecords.add(ceRecord);
				// A CE entry ends this area; the following entries continue in the area it points
				// to, which finishRead reads.
				suspDone = true;

				actuallyRead += 24;
				
			} else if (recordSignature.equals("SP")) {
				// The SP entry carries two fixed check bytes before the skip length.
				if (stream.readUnsignedByte() != 0xbe || stream.readUnsignedByte() != 0xef) {
					throw new ISO9660Exception(ISO9660_ERROR.INVALID_RR, "SP record with invalid magic marker.");
				}
				
				hasSusp = true;
				suspOffset = stream.readUnsignedByte();
				
				actuallyRead += 3;
			} else if (recordSignature.equals("ST")) {
				if (recordLength != 4) {
					throw new ISO9660Exception(ISO9660_ERROR.INVALID_SUSP, "ST: Invalid length [" + recordLength + "]");
				}

				hasSusp = true;
				suspDone = true;
			} else if (recordSignature.equals("ER")) {
				hasSusp = true;
				int lenID  = stream.readUnsignedByte();
				int lenDes = stream.readUnsignedByte();
				int lenSrc = stream.readUnsignedByte();
				
				suspExt = new SuspExt();
				suspExt.ver = stream.readUnsignedByte();
				suspExt.id  = stream.readString(lenID);
				suspExt.des = stream.readString(lenDes);
				suspExt.src = stream.readString(lenSrc);
				
				if (beVerbose) suspExt.dump();
				
				actuallyRead += 4 + lenID + lenDes + lenSrc;
			} else if (recordSignature.equals("ES")) {
				hasSusp = true;

				int extensionSequenceNumber = stream.readUnsignedByte();
				System.out.println("ES: " + extensionSequenceNumber);

				actuallyRead += 1;
			} else if (recordSignature.equals("PX")) {
				// Four both-endian values take 32 bytes, so 36 is the short form; 44 adds the
				// serial number.
				if (recordLength != 44 && recordLength != 36) {
					throw new ISO9660Exception(ISO9660_ERROR.INVALID_RR, "PX: Unsupported length [" + recordLength + "]");
				}
				
				hasRockRidge = true;
				rrPosixFile = new RRPosixFile();
				rrPosixFile.mode = stream.readBothEndianDW();
				rrPosixFile.links = stream.readBothEndianDW();
				rrPosixFile.user = stream.readBothEndianDW();
				rrPosixFile.group = stream.readBothEndianDW();

				actuallyRead += 32;
				
				if (recordLength > 36) {
					rrPosixFile.serialNr = stream.readBothEndianDW();
					actuallyRead += 8;
				} else {
					// -99 marks a short PX entry that carried no serial number.
					rrPosixFile.serialNr = -99;
				}
				
				if (beVerbose) rrPosixFile.dump();
				
			} else if (recordSignature.equals("PN")) {
				hasRockRidge = true;
				rrPosixDevice = new RRPosixDevice();
				rrPosixDevice.high = stream.readBothEndianDW();
				rrPosixDevice.low  = stream.readBothEndianDW();
				
				actuallyRead += 16;
				
				if (beVerbose) rrPosixDevice.dump();
			} else if (recordSignature.equals("SL")) {
				hasRockRidge = true;
				
				rrSymLink = new RRSymlink();
				rrSymLink.flags = stream.readUnsignedByte();
				if (rrSymLink.flags != 0) {
					throw new ISO9660Exception(ISO9660_ERROR.UNSUPPORTED, "SL: Unsupported flags (" + rrSymLink.flags +")");	
				}
				actuallyRead += 1;
				
				// The component area is the entry minus its 4-byte header and the flags byte. Each
				// component is a flags byte, a length byte and that many content bytes.
				int caRemaining = recordLength - 5; 
				rrSymLink.linkTarget = "";
				
				while (caRemaining >= 2) {
					int cpFlags = stream.readUnsignedByte();
					int cpLen   = stream.readUnsignedByte();

					caRemaining -= (2 + cpLen);
					
					// Components are joined with the platform separator, so the components "usr"
					// and "lib" give "usr/lib" on Unix.
					if (rrSymLink.linkTarget.length() > 0) {
						rrSymLink.linkTarget += File.separatorChar;
					}
					
					if (cpLen > 0) {
						rrSymLink.linkTarget += stream.readString(cpLen);
					} else {
						if ((cpFlags & 0x01) != 0) {
							rrSymLink.linkTarget += "FIXME";
						} else if ((cpFlags & 0x02) != 0) {
							rrSymLink.linkTarget += ".";
						} else if ((cpFlags & 0x04) != 0) {
							rrSymLink.linkTarget += "..";
						} else if ((cpFlags & 0x08) != 0) {
							rrSymLink.linkTarget += "/";
						} else if (cpFlags != 0) {
							throw new ISO9660Exception(ISO9660_ERROR.UNSUPPORTED, "SLCP: Unsupported flags: " + cpFlags);
						}
					}
				}

				// The components must exactly fill the area; a component length that overshoots
				// leaves caRemaining negative.
				if (caRemaining != 0) {
					throw new ISO9660Exception(ISO9660_ERROR.INVALID_RR, "SL: " + caRemaining + " bytes left of CA area.");
				}

				// The loop has consumed every entry byte, so the whole length is counted.
				actuallyRead = recordLength;
				if (beVerbose) rrSymLink.dump();
			} else if (recordSignature.equals("NM")) {
				hasRockRidge = true;
				rrAlternativeName = new RRAlternativeName();
				rrAlternativeName.flags = stream.readUnsignedByte();
				int NM_CONTINUE = 1;
				if ((rrAlternativeName.flags & NM_CONTINUE) == NM_CONTINUE) {
					throw new ISO9660Exception(ISO9660_ERROR.UNSUPPORTED, "Unsupported - NM_CONTINUE");
				}
				if (recordLength < 5) {
					throw new ISO9660Exception(ISO9660_ERROR.INVALID_RR, "NM: Invalid length [" + recordLength + "]");
				}
				// This seems like a possible source of trouble, if NM handling is handled somewhere else...
				rrAlternativeName.name  = stream.readString(recordLength - 5);
				
				// Counts the flags byte and the name; together with the 4 header bytes, the total
				// equals recordLength.
				actuallyRead += recordLength - 4;
				
				if (beVerbose) rrAlternativeName.dump();
			} else if (recordSignature.equals("TF")) { 
				hasRockRidge = true;
				rrTimeStamp = new RRTimeStamp();
				rrTimeStamp.flags = stream.readUnsignedByte();
				
				// Each timestamp present is skipped without decoding; the byte count matches
				// fieldSize.
				if (rrTimeStamp.hasField(RRTS_CREATION)) {
					stream.skipBytes(rrTimeStamp.isLongForm() ? 17 : 7);
				}
				if (rrTimeStamp.hasField(RRTS_MODIFY)) {
					stream.skipBytes(rrTimeStamp.isLongForm() ? 17 : 7);
				}
				if (rrTimeStamp.hasField(RRTS_ACCESS)) {
					stream.skipBytes(rrTimeStamp.isLongForm() ? 17 : 7);
				}
				if (rrTimeStamp.hasField(RRTS_ATTRIBUTES)) {
					stream.skipBytes(rrTimeStamp.isLongForm() ? 17 : 7);
				}
				if (rrTimeStamp.hasField(RRTS_BACKUP)) {
					stream.skipBytes(rrTimeStamp.isLongForm() ? 17 : 7);
				}
				if (rrTimeStamp.hasField(RRTS_EXPIRATION)) {
					stream.skipBytes(rrTimeStamp.isLongForm() ? 17 : 7);
				}
				if (rrTimeStamp.hasField(RRTS_EFFECTIVE)) {
					stream.skipBytes(rrTimeStamp.isLongForm() ? 17 : 7);
				}	
				
				if (beVerbose) rrTimeStamp.dump();
				// Example: short-form modify and access timestamps give 4 + 1 + 14 = 19.
				actuallyRead += 1 + rrTimeStamp.fieldSize(); 
			} else if (recordSignature.equals("SF")) {
				hasRockRidge = true;
				throw new ISO9660Exception(ISO9660_ERROR.UNSUPPORTED, "RockRidge SF support not yet implemented.");
			} else if (recordSignature.equals("RR")) {
				hasRockRidge = true;
				if (recordLength < 4) {
					throw new ISO9660Exception(ISO9660_ERROR.INVALID_RR, "RR: Invalid length [" + recordLength + "]");
				}
				stream.skipBytes(recordLength - 4);
				
				actuallyRead += recordLength - 4;
			} else {
				// Unknown entries are skipped by their length only once both SUSP and Rock Ridge
				// entries have been seen; otherwise the bytes are not treated as SUSP and parsing
				// stops.
				if (hasSusp && hasRockRidge) {
					if (recordLength < 4) {
						throw new ISO9660Exception(ISO9660_ERROR.INVALID_SUSP, recordSignature + ": Invalid length [" + recordLength + "]");
					}
					stream.skipBytes(recordLength - 4);
					actuallyRead += recordLength - 4;
					if (beVerbose) {
						System.out.println("Got a thing for [" + identifierLength + "] (" + bytesRemaining + "):");
						System.out.println("->  signature:" + recordSignature);
						System.out.println("->  length:" + recordLength);
						System.out.println("->  version:" + recordVersion);
					}
				} else {
					// Only the 4 header bytes count as consumed here, and the length checks below
					// are skipped.
					suspDone = true;
					recordIsValid = false;
				}
			}
			
			if (recordIsValid) {
				// If the parsed fields ran past the entry's declared length, the area is
				// malformed.
				if (actuallyRead > recordLength) {
					throw new ISO9660Exception(ISO9660_ERROR.INVALID_SUSP, "Read more (" + actuallyRead + ") than instructed (" + recordLength + ")");
				}
			}
				
			// Skips fields this parser does not read, so the stream stays aligned on the next
			// entry.
			if (recordIsValid && actuallyRead < recordLength) {
				stream.skipBytes(recordLength - actuallyRead);									
				actuallyRead = recordLength;
			}

			bytesRemaining -= actuallyRead;
		}
		
		// Example: with maxBytes 40 and a 28-byte CE entry first, the method returns 28.
		return (int)(maxBytes - bytesRemaining);
	}
	
	/**
	 * Reads one record from a directory area of at most maxReadSize bytes. Zero bytes before the
	 * record are padding, consumed and counted; the first non-zero byte is the record length.
	 * Example: with maxReadSize 100 and the bytes 0, 0, 40, the loop leaves maxReadSize at 98 and
	 * bytesSkipped at 2. toActuallyRead is then 39, and the method returns 2 + 39 + 1 = 42.
	 */
	public int readMax(ISOReaderStream stream, int maxReadSize) throws IOException, ISO9660Exception {
		int bytesSkipped = 0;
		
		while (maxReadSize > 0 && (bytesInRecord = stream.readUnsignedByte()) == 0) {
			maxReadSize--;
			bytesSkipped++;
		}
		
		if (maxReadSize > 0) {
			int toActuallyRead = bytesInRecord - 1;
			if (bytesInRecord > maxReadSize - bytesSkipped) {
				// Too few bytes for a minimal 34-byte record, so only the padding count is
				// returned.
				if (maxReadSize - bytesSkipped < 34) 
					return bytesSkipped;
				
				// Reads a truncated record, limited to the bytes that are left.
				toActuallyRead = Math.min(maxReadSize - bytesSkipped - 1, bytesInRecord - 1);
			}
	
			int read = readExact(stream, toActuallyRead);
			// The +1 counts the length byte read in the loop.
			bytesSkipped += read + 1;
		}
		
		return bytesSkipped;
	}

	/**
	 * Reads the record body after its length byte; readSize is the record length minus one. It
	 * reads the fixed fields, rejects multi-extent and interleaved files, decodes the identifier,
	 * then passes any system use area to readSUSP. Returns readSize unchanged.
	 */
	public int readExact(ISOReaderStream stream, int readSize) throws IOException, ISO9660Exception {
		extendedAttributeCount = stream.readUnsignedByte();

		firstDataSector = stream.readBothEndianDW();
		dataSize = stream.readBothEndianDW();
		timeStamp = stream.readDirectoryEntryTime();
		
		flags = stream.readUnsignedByte();
		if ((flags & FLAG_MULTIEXTENT) != 0) {
			throw new ISO9660Exception(ISO9660_ERROR.UNSUPPORTED, "Multiextent files are not supported.");
		}
		
		ilFileUnitSize = stream.readUnsignedByte();
		ilGapSize = stream.readUnsignedByte();
		
		if (ilFileUnitSize != 0 || ilGapSize != 0) {
			throw new ISO9660Exception(ISO9660_ERROR.UNSUPPORTED, "This image contains files stored in an as of yet unsupported interleaved format.");
		}
		
		volumeSequenceNumber = stream.readBothEndianW();
		identifierLength = stream.readUnsignedByte();
		
		// Joliet records use readJolietString; plain records use readString.
		if (jolietLevel == JOLIET.NOJOLIET) {
			identifier = stream.readString(identifierLength);
		} else {
			identifier = stream.readJolietString(identifierLength);
		}
		
		// Drops the version suffix, so "README.TXT;1" becomes "README.TXT".
		int trailPosition = identifier.indexOf(';');
		if (trailPosition != -1) {
			identifier = identifier.substring(0, trailPosition);
		}

		// An even identifier length is always followed by one padding byte
		boolean isPadded = false;
		if (identifierLength % 2 == 0) {
			stream.readByte();
			isPadded = true;
		}
		
		// 33 is the fixed part including the length byte, which the caller has already read, hence
		// the +1. Example: readSize 39, identifier length 1 and no padding give 39 - 33 - 1 + 1 =
		// 6 bytes of system use area.
		int remainingLength = readSize - 33 - identifierLength - (isPadded ? 1 : 0) + 1;
		if (remainingLength < 0) {
			throw new ISO9660Exception(ISO9660_ERROR.INVALID_SUSP, "DirectoryEntry length calculation was off (" + remainingLength + ")");
		}
		
		if (remainingLength > 0) {
			// readSUSP is tried only when the area can hold the skip plus one 4-byte header.
			if (remainingLength >= this.suspOffset + 4) {
				stream.skipBytes(this.suspOffset);
				int bytesRead = readSUSP(stream, remainingLength);
				remainingLength -= this.suspOffset + bytesRead;
			}
			
			// Skips whatever readSUSP left unread, including an area too small to parse.
			stream.skipBytes(remainingLength);
		}
		isValid = true;
		
		return readSize;
	}
	
	/**
	 * Must run after readExact whenever needFinishRead is true. Each CE entry gives a sector, an
	 * offset and a length. The stream handler supplies a stream positioned at that sector, and
	 * readSUSP parses the area, filling the same fields as the inline entries.
	 */
	public void finishRead(ISOStreamHandler isoManager) throws IOException, ISO9660Exception {
		if (ceRecords != null) {
			// Indexed, as a continuation area may add a further CE record to the list.
			for (int i = 0; i < ceRecords.size(); i++) {
				SuspCE ce = ceRecords.get(i);
				ISOReaderStream stream = isoManager.getStreamForSector(ce.sector);
				stream.skipBytes(ce.offset);
				readSUSP(stream, ce.length);
			}
			
			// Clearing the list makes needFinishRead return false.
			ceRecords = null;
		}
		
		return;
	}
	
	
	void dump() {
		System.out.println("bytesInRecord:"   + bytesInRecord);
		System.out.println("firstDataSector:" + firstDataSector);
		System.out.println("dataSize:"        + dataSize);
		System.out.printf ("flags: %08x\n",     flags);
		System.out.println("volumeSequenceNumber: " + volumeSequenceNumber);
		System.out.println("identifierLength: " + identifierLength);
		System.out.println("identifier: [" + identifier + "]");
		System.out.println("hasJouliet: " + jolietLevel);
		System.out.println("hasRockRidge: " + hasRockRidge);
	}

	public boolean isDirectory() {
		return (flags & FLAG_DIRECTORY) != 0;
	}

	/**
	 * A single identifier byte of 0x00 names the directory itself, and 0x01 names its parent.
	 */
	public boolean isDotDirectory() {
		char firstchar = identifier.charAt(0);
		return this.isDirectory()
		   &&  this.identifierLength == 1
		   && (firstchar ==  0x00
		   ||  firstchar == 0x01);
	}

	/**
	 * 0170000 masks the file-type bits of the PX mode; an SL entry on its own also marks a link.
	 */
	public boolean isSymbolicLink() {
		return (rrPosixFile != null && (rrPosixFile.mode & 0170000) == S_IFLNK)
		|| rrSymLink != null;
	}
	
	public boolean isRoot() {
		return parent == null; 
	}

	public boolean needFinishRead() {
		return ceRecords != null;
	}

	/**
	 * Dot entries get an empty name; otherwise a Rock Ridge NM name takes precedence over the ISO
	 * identifier.
	 */
	public String getName() {
		return isDotDirectory()
			   ? ""
			   : ( rrAlternativeName != null
			     ? rrAlternativeName.name
			     : identifier
			     );
	}

	/**
	 * Returns null when the record had no SL entry.
	 */
	public String readSymbolicLink() {
		return rrSymLink == null ? null : rrSymLink.linkTarget;
	}

	/**
	 * True for any record with a PN entry, whatever its mode.
	 */
	public boolean isSpecialFile() {
		return rrPosixDevice != null;
	}
}
