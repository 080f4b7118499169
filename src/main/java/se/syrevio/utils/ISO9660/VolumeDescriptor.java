package se.syrevio.utils.ISO9660;

import java.io.IOException;

import se.syrevio.utils.Useful;

/**
 * Parses the primary and Joliet volume descriptors and picks the root directory record to use.
 */
public class VolumeDescriptor {
	
	private static final byte[] PVD_MAGIC = new byte[]{
		0x1, 0x43, 0x44, 0x30, 0x30, 0x31, 0x1, 0x0
	};
	
	private static final byte[] SVD_MAGIC_J = new byte[]{
		0x2, 0x43, 0x44, 0x30, 0x30, 0x31, 0x1, 0x0
	};
	
	private static final byte[] CDXA_MAGIC = new byte[]{
		0x43, 0x44, 0x2D, 0x58, 0x41, 0x30, 0x30, 0x31,
	};
	
	private boolean isValid = false;
	
	private boolean isCDXA = false;
	private boolean jolietRecordIsActive = false;
	
	String systemIdentifier;
	String volumeIdentifier;
	
	long totalNumberOfSectors; //and size of volume
	
	int volumeSetSize;
	int volumeSequenceNumber; //Where it is in the set
	
	//TODO:Add support for CD sets (spanning CD's)
	
	long pathTableLength;
	
	long leFirstPathTableSector;
	long leSecondPathTableSector;
	long beFirstPathTableSector;
	long beSecondPathTableSector;
	
	private DirectoryRecord rootDirectoryRecord = null;
	private DirectoryRecord jolietRootDirectoryRecord = null;
	
	String volumeSetIdentifier;
	String publisherIdentifier;
	String dataPreparerIdentifier; 
	String applicationIdentifier;
	String copyrightFileIdentifier;
	String abstractFileIdentifier;
	String bibliographicalFileIdentifier;
	
	String jolietSystemIdentifier;
	String jolietVolumeIdentifier;
	
	private ISO9660 iso;
	
	public VolumeDescriptor(ISO9660 iso) {
		this.iso = iso;
	}
	
	public boolean readPrimary(ISOReaderStream stream) throws IOException, ISO9660.ISO9660Exception {
		
		TEST_IF_VALID: {
			for (int i=0; i < 8; i++) {
				// A mismatch here throws, unlike readJoliet, which returns false.
				if ( PVD_MAGIC[i] != stream.readByte() ) {
					throw new ISO9660.ISO9660Exception(ISO9660.ISO9660_ERROR.INVALIDISOFILE, "Invalid Volume Descriptor Signature");
				}
			}
		}
					
		systemIdentifier = stream.readString(32);
		volumeIdentifier = stream.readString(32);
				
		//Skip 8 bytes to get to where the volume size is.
		stream.skipBytes(8);
		totalNumberOfSectors = stream.readBothEndianDW();
		
		stream.skipBytes(32);
		
		volumeSetSize = stream.readBothEndianW();
		volumeSequenceNumber = stream.readBothEndianW();
		
		int sectorSize = stream.readBothEndianW();
		// Only 2048 is accepted; ISO9660FileInputStream.seek also assumes 2048-byte sectors.
		if (sectorSize != 2048) {
			throw new ISO9660.ISO9660Exception(ISO9660.ISO9660_ERROR.UNSUPPORTED, "Sector size "+sectorSize+" not supported.");
		}
		pathTableLength = stream.readBothEndianDW();
		
		leFirstPathTableSector = stream.readUInt32();
		leSecondPathTableSector = stream.readUInt32();
		
		//In the specification there are another two pointers here, also pointing to path table sectors.
		//I assume these can be big endian.
		beFirstPathTableSector = stream.readUInt32();
		beSecondPathTableSector = stream.readUInt32();
				
		rootDirectoryRecord = new DirectoryRecord(null, ISO9660.JOLIET.NOJOLIET);
		// The length byte is consumed here, so the remaining 33 bytes of a 34-byte record follow.
		rootDirectoryRecord.bytesInRecord  = stream.readByte();
		if (rootDirectoryRecord.bytesInRecord != 34)
			Useful.Warn("rootDirecotryRecord.bytesInRecord = "+rootDirectoryRecord.bytesInRecord);
		int didRead = rootDirectoryRecord.readExact(stream, 33);
		if (didRead != 33) {
			throw new ISO9660.ISO9660Exception(ISO9660.ISO9660_ERROR.INVALID_DR, "Read "+didRead+" of PVD directory record.");
		}

		volumeSetIdentifier = stream.readString(128);
		publisherIdentifier = stream.readString(128);
		dataPreparerIdentifier = stream.readString(128);
		applicationIdentifier = stream.readString(128);
		copyrightFileIdentifier = stream.readString(37);
		abstractFileIdentifier = stream.readString(37);
		bibliographicalFileIdentifier = stream.readString(37);
		
		//Skip a few records here, we don't care about them.
		//Skip the Volume Creation Date and Time, Volume Modification Date and Time,
		//Volume Expiration date and time and Volume Effective Date and Time.
		//The data is represented in a 17byte long datatype, so we need to skip 68bytes.
		stream.skipBytes(68);
		
		// If the first byte is not 1 the second is not read; the skip to 1024 below evens that
		// out.
		if (stream.readByte() != 1 || stream.readByte() != 0) {
			Useful.Warn("Unexpected sequence (PVD, after bibliography and timestamps)");
		}
		
		//skip the rest and make sure we reach 1024 bytes
		stream.skipBytes(1024-stream.getCurrentPosition());
		
		byte[] xaMagic = new byte[CDXA_MAGIC.length];
		
		stream.readFully(xaMagic, 0, xaMagic.length);
		
		// The 8 bytes at offset 1024 are compared with CDXA_MAGIC; a mismatch only leaves isCDXA
		// false.
		if (Useful.compareBytes(CDXA_MAGIC, xaMagic, CDXA_MAGIC.length)) {
			isCDXA = true;
		}
		
		isValid = true;
		return true;
	}
	

	/**
	 * Returns false when the signature or escape sequence does not match, instead of throwing.
	 */
	public boolean readJoliet(ISOReaderStream stream) throws IOException, ISO9660.ISO9660Exception {
		
		TEST_IF_VALID: {
			for (int i=0; i < 8; i++) {
				if ( SVD_MAGIC_J[i] != stream.readByte() ) {
					return false;
				}
			}
		}
					
		jolietSystemIdentifier = stream.readJolietString(32);
		jolietVolumeIdentifier = stream.readJolietString(32);
				
		stream.skipBytes(16);
		
		// So, time to decide what kind of Joliet escape sequence we've got, if any.
		ISO9660.JOLIET jolietLevel = ISO9660.JOLIET.NOJOLIET; // We presume there is none until proven otherwise.
		byte[] level1 = new byte[]{0x25, 0x2f, 0x40};
		byte[] level2 = new byte[]{0x25, 0x2f, 0x43};
		byte[] level3 = new byte[]{0x25, 0x2f, 0x45};
		byte[] escapeSequence = new byte[32];
		stream.readFully(escapeSequence, 0, escapeSequence.length);
		
		// Only the first three bytes of the 32-byte escape field are compared.
		if (Useful.compareBytes(escapeSequence, level1, level1.length)) {
			jolietLevel = ISO9660.JOLIET.LEVEL1;
		} else if (Useful.compareBytes(escapeSequence, level2, level2.length)) {
			jolietLevel = ISO9660.JOLIET.LEVEL2;
		} else if (Useful.compareBytes(escapeSequence, level3, level3.length)) {
			jolietLevel = ISO9660.JOLIET.LEVEL3;
		} else {
			//We have a seemingly valid Volume Descriptor, but for unkown reasons 
			//there is no valid escape sequence.
			//For now - return a failure.
			System.out.println("No valid Joliet escape sequence");
		}
		
		if (jolietLevel != ISO9660.JOLIET.NOJOLIET) {
			//So - we've determined if we have a supported Joliet level, let's do the rest
			stream.skipBytes(36);
			
			DirectoryRecord newRootRecord;
			try {
				newRootRecord = new DirectoryRecord(null, jolietLevel);
				// The root record here is read with a 34-byte limit.
				newRootRecord.readMax(stream, 34);
				jolietRootDirectoryRecord = newRootRecord;
				return true;
			
			} catch (ISO9660.ISO9660Exception e) {
				// A malformed Joliet root record is treated as no Joliet at all.
				return false;
			}
			
		} else {
			//The volume seems to present a joliet record, but an invalid escape sequence.
			//So - we can assume that it's not there.
			return false;
		}
	}
	
	/**
	 * Re-reads the root's first record from its own extent. The result replaces the descriptor
	 * copy only if its length and sector are nonzero.
	 */
	public boolean finishLoading() throws IOException, ISO9660.ISO9660Exception {
		ISO9660.ISOStreamHandler streamHandler = iso.getStreamHandler();
		if (rootDirectoryRecord != null && rootDirectoryRecord.firstDataSector != 0) {
			ISOReaderStream stream = streamHandler.getStreamForSector(rootDirectoryRecord.firstDataSector);
			DirectoryRecord realRootRecord = new DirectoryRecord(null, ISO9660.JOLIET.NOJOLIET);
			realRootRecord.readMax(stream, (int)rootDirectoryRecord.dataSize);
			
			//If no error, use the new data:
			if (realRootRecord.bytesInRecord != 0 && realRootRecord.firstDataSector != 0) {
				rootDirectoryRecord = realRootRecord;
			}
			realRootRecord.finishRead(streamHandler);
		}
		
		if (jolietRootDirectoryRecord != null && jolietRootDirectoryRecord.dataSize != 0 && jolietRootDirectoryRecord.firstDataSector != 0) {
			// Rock Ridge on the primary root takes precedence over Joliet.
			if (rootDirectoryRecord != null && rootDirectoryRecord.hasRockRidge) {
				//Use Rock Ridge.
				System.out.println("Using RockRidge");
				jolietRecordIsActive = false;
			} else {
				//Use Joliet
				System.out.println("Using joliet");
				// When Joliet is used, its identifiers replace the primary ones.
				systemIdentifier = jolietSystemIdentifier;
				volumeIdentifier = jolietVolumeIdentifier;
				jolietRecordIsActive = true;
			}
		}
		return true;
	}
	
	public void dump() {
		System.out.println("systemIdentifier: ["+systemIdentifier+"]");
		System.out.println("volumeIdentifier: ["+volumeIdentifier+"]");
		System.out.println("totalNumberOfSectors: "+totalNumberOfSectors);
		
		System.out.println("volumeSetSize: "+volumeSetSize);
		System.out.println("volumeSequenceNumber: "+volumeSequenceNumber);
		
		System.out.println("pathTableLength: "+pathTableLength);
		System.out.println("PathTables(le): "+leFirstPathTableSector+", "+leSecondPathTableSector);
		System.out.println("PathTables(be): "+beFirstPathTableSector+", "+beSecondPathTableSector);
		
		System.out.println("volumeSetIdentifier: ["+volumeSetIdentifier+"]");
		System.out.println("publisherIdentifier: ["+publisherIdentifier+"]");
		System.out.println("dataPreparerIdentifier: ["+dataPreparerIdentifier+"]");
		System.out.println("applicationIdentifier: ["+applicationIdentifier+"]");
		System.out.println("copyrightFileIdentifier: ["+copyrightFileIdentifier+"]");
		System.out.println("abstractFileIdentifier: ["+abstractFileIdentifier+"]"); 
		System.out.println("bibliographicalFileIdentifier: ["+bibliographicalFileIdentifier+"]"); 
		
		System.out.println("isCDXA:"+isCDXA);
		System.out.println("jolietRecordIsActive:"+jolietRecordIsActive);
		
		if (rootDirectoryRecord != null) {
			System.out.println("Root record -->");
			rootDirectoryRecord.dump();
		}
		if (jolietRootDirectoryRecord != null) {
			System.out.println("Root record (Joliet) -->");
			jolietRootDirectoryRecord.dump();
		}
	}
	
	public DirectoryRecord getRootDirectoryRecord() {
		// The Joliet root is returned only after finishLoading has made it active.
		return jolietRecordIsActive ? jolietRootDirectoryRecord : rootDirectoryRecord;
	}
	
	public boolean isValid() {
		return isValid;
	}

}
