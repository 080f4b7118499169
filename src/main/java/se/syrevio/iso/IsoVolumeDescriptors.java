/*
 * Parses the primary volume descriptor of an ISO 9660 image, and an optional Joliet supplementary
 * descriptor, into identifiers, sizes, path table locations and root directory records. Once both
 * descriptors have been read, selectRoot reads the primary root again from its own extent and
 * chooses which root is active; getActiveRoot then returns that choice. The Joliet root wins only
 * when it has a nonzero extent and length and the primary root has no Rock Ridge data.
 */
package se.syrevio.iso;

import java.io.IOException;

import se.syrevio.util.Util;
import se.syrevio.iso.IsoReader.DataSource;
import se.syrevio.iso.IsoReader.ErrorType;
import se.syrevio.iso.IsoReader.IsoException;
import se.syrevio.iso.IsoReader.JolietLevel;

public class IsoVolumeDescriptors
{
	private static final byte[] PRIMARY_VD_SIGNATURE = new byte[] { 0x01, 0x43, 0x44, 0x30, 0x30, 0x31, 0x01, 0x00 };
	private static final byte[] SUPPLEMENTARY_VD_SIGNATURE = new byte[] { 0x02, 0x43, 0x44, 0x30, 0x30, 0x31, 0x01, 0x00 };
	private static final byte[] CDXA_SIGNATURE = new byte[] { 0x43, 0x44, 0x2D, 0x58, 0x41, 0x30, 0x30, 0x31 };
	
	/**
	 * Set when the 8 bytes at position 1024 match CDXA_SIGNATURE.
	 */
	private boolean isCdXa;

	private DirectoryRecord primaryRoot;
	
	private boolean useJoliet;
	int volumeSequenceNumber;
	long lOptionalPathTableLocation;
	long mPathTableLocation;
	long mOptionalPathTableLocation;
	int volumeSetSize;
	String systemIdentifier;
	String volumeIdentifier;
	long volumeSpaceSize;
	long pathTableSize;
	long lPathTableLocation;

	String volumeSetIdentifier;
	String publisherIdentifier;
	String dataPreparerIdentifier;
	String applicationIdentifier;
	
	String copyrightFileIdentifier;
	
	String abstractFileIdentifier;
	String bibliographicFileIdentifier;
	
	String jolietSystemIdentifier;
	String jolietVolumeIdentifier;
	
	private DirectoryRecord jolietRoot;
	private boolean initialized = false;
	
	private IsoReader reader;


	public IsoVolumeDescriptors(IsoReader iso9660Image)
	{
		isCdXa = false;
		useJoliet = false;
		primaryRoot = null;
		jolietRoot = null;
		reader = iso9660Image;
	}

	public boolean selectRoot() throws IOException, IsoException
	{
		DataSource ds = reader.getSource();

		// The root is read again from its own extent, whose first record describes the directory
		// itself. That copy replaces the one from the descriptor only when its length and extent
		// are both nonzero.
		if (primaryRoot != null && primaryRoot.extentLocation != 0) {
			IsoDataReader rds = ds.getReader(primaryRoot.extentLocation);
			DirectoryRecord rereadRoot = new DirectoryRecord(null, JolietLevel.NOJOLIET);
			rereadRoot.readRecord(rds, (int) primaryRoot.dataLength);
			if (rereadRoot.lengthBytes != 0 && rereadRoot.extentLocation != 0)
				primaryRoot = rereadRoot;
			
			//Read the continuation areas of the re-read root record.
			rereadRoot.readContinuationAreas(ds);
		}
		
		// If the joliet descriptor is available, prefer it if we...
		if (jolietRoot != null) {
			// ... we can read it and...
			if (jolietRoot.dataLength == 0 || jolietRoot.extentLocation == 0)
				return true;

			// ... the image has no (valid) rock ridge descriptor.
			if (primaryRoot != null && primaryRoot.hasRockRidge) {
				// Rock Ridge names on the primary tree take precedence over Joliet names, so
				// useJoliet stays false.
				System.out.println("Using RockRidge");
				useJoliet = false;
				return true;
			}

			// Switching to Joliet also replaces the system and volume identifiers with the Joliet
			// ones.
			System.out.println("Using joliet");
			systemIdentifier = jolietSystemIdentifier;
			volumeIdentifier = jolietVolumeIdentifier;
			useJoliet = true;
		}
		return true;
	}


	public boolean readPrimaryDescriptor(IsoDataReader rds) throws IOException, IsoException {
		int i;

		// Bytes are compared one at a time, so a mismatch throws after only part of the signature
		// has been consumed.
		for (i = 0; i < 8; i++)
			if (PRIMARY_VD_SIGNATURE[i] != rds.readByte())
				throw new IsoException(ErrorType.INVALIDISOFILE, "Invalid Volume Descriptor Signature");

		// system identifier	
		systemIdentifier = rds.readString(32);
		
		// volume identifier
		volumeIdentifier = rds.readString(32);
		//Skip 8 bytes.
		rds.skipBytes(8);
		// the total size of the image
		volumeSpaceSize = rds.readInt32Both();
		
		//Skip 32 bytes.
		rds.skipBytes(32);
		// volume set size
		volumeSetSize = rds.readUint16Both();
		// sequence number for the volume
		volumeSequenceNumber = rds.readUint16Both();
		
		// sector size, only 2048 bytes is supported
		int sectorSize = rds.readUint16Both();
		// Only 2048-byte sectors are accepted, which matches the sector size ContentStream uses
		// for its offset arithmetic.
		if (sectorSize != 2048)
			throw new IsoException(ErrorType.UNSUPPORTED, "Sector size " + sectorSize + " not supported.");

		// path table size in bytes	
		pathTableSize = rds.readInt32Both();
		
		// path table location
		lPathTableLocation = rds.readInt32();
		
		// the optional path table, 
		// little endian: 
		lOptionalPathTableLocation = rds.readInt32();
		// big endian
		mPathTableLocation = rds.readInt32();
		mOptionalPathTableLocation = rds.readInt32();
		
		// create the root directory
		primaryRoot = new DirectoryRecord(null, JolietLevel.NOJOLIET); 
		// The length byte is read on its own and the other 33 bytes follow; a length other than 34
		// is only logged.
		primaryRoot.lengthBytes = rds.readByte();
		if (primaryRoot.lengthBytes != 34) {
			Util.print("rootDirecotryRecord.bytesInRecord = " + primaryRoot.lengthBytes);
		}
		
		int read = primaryRoot.readDirectoryRecord(rds, 33);
		if (read != 33) {
			throw new IsoException(ErrorType.INVALID_DR, "Read " + read + " of PVD directory record.");
		}
		
		volumeSetIdentifier = rds.readString(128);
		publisherIdentifier = rds.readString(128);
		dataPreparerIdentifier = rds.readString(128);
		applicationIdentifier = rds.readString(128);
		copyrightFileIdentifier = rds.readString(37);

		abstractFileIdentifier = rds.readString(37);
		bibliographicFileIdentifier = rds.readString(37);

		//Skip the four 17-byte timestamps
		rds.skipBytes(68);
		
		// Because || short-circuits, the second byte is read only when the first one is 0x01; the
		// skip below works from position, so it lands on the same offset either way.
		if (rds.readByte() != 0x01 || rds.readByte() != 0x00) {
			Util.print("Unexpected sequence (PVD, after bibliography and timestamps)");
		}		
		// Counted from where this reader's position started: after the 883 bytes parsed above,
		// this skips 141 bytes to reach 1024.
		rds.skipBytes(1024 - rds.getPosition());
		
		byte[] csum = new byte[CDXA_SIGNATURE.length];
		rds.readFully(csum, 0, csum.length);
		
		
		if (Util.prefixEquals(CDXA_SIGNATURE, csum, CDXA_SIGNATURE.length))
			isCdXa = true;

		// Set only once the whole descriptor has parsed without an exception.
		initialized = true;
		return true;
	}
	
	public DirectoryRecord getActiveRoot() {
		return useJoliet ? jolietRoot : primaryRoot;
	}


	public boolean readJolietDescriptor(IsoDataReader rds) throws IOException
	{
		int i;
		// A signature mismatch returns false instead of throwing, so any descriptor can be offered
		// to this method.
		for (i = 0; i < 8; i++) {
			if (SUPPLEMENTARY_VD_SIGNATURE[i] != rds.readByte()) {
				return false;
			}
		}

		jolietSystemIdentifier = rds.readUtf16String(32);
		jolietVolumeIdentifier = rds.readUtf16String(32);
		
		rds.skipBytes(16);
		
		JolietLevel jolietLevel = JolietLevel.NOJOLIET;

		// Joliet escape sequences for levels 1, 2 and 3
		byte lv1[] = { 0x25, 0x2f, 0x40 };
		// Only the first three bytes of the 32-byte escape field are compared, testing levels 1, 2
		// and 3 in that order.
		byte lv2[] = { 0x25, 0x2f, 0x43 };
		byte lv3[] = { 0x25, 0x2f, 0x45 };
		byte[] bts = new byte[32];
		rds.readFully(bts, 0, bts.length);
		if (Util.prefixEquals(bts, lv1, lv1.length))
		{
			jolietLevel = JolietLevel.LEVEL1;
		}
		else if (Util.prefixEquals(bts, lv2, lv2.length))
		{
			jolietLevel = JolietLevel.LEVEL2;
		}
		else if (Util.prefixEquals(bts, lv3, lv3.length))
		{
			jolietLevel = JolietLevel.LEVEL3;
		}
		else
		{
			System.out.println("No valid Joliet escape sequence");
		}

		if (jolietLevel == JolietLevel.NOJOLIET)
			return false;
		
		// The 8 + 64 + 16 + 32 = 120 bytes read so far plus these 36 bring the reader to offset
		// 156, where the root record starts.
		rds.skipBytes(36);

		DirectoryRecord root;
		try {
			root = new DirectoryRecord(null, jolietLevel);
			// If the root record fails to parse, the method returns false and leaves any earlier
			// jolietRoot as it was.
			root.readRecord(rds, 34);
		} catch (IsoException e) {
			return false;
		}


		this.jolietRoot = root;

		return true;
	}

	public boolean isInitialized()
	{
		return initialized;
	}
}
