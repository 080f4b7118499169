/*
 * Holds what is known about one track of a CD image: its mode, where it lies in the image file and
 * how large it is there, its sector size and index addresses, with dump printing these to standard
 * output.
 */
package se.syrevio.utils.io;

public class CDTrackInfo {
	
	public enum TrackMode {
		M0,
		M1RAW,
		M1COOKED,
		M2RAW,
		M2COOKED,
		UNKNOWNCOOKED,
		UNKNOWN
	}
	
	AbstractFile abstractFile  = null;
	String filename  = null;
	
	// Extended format info.
	
	// where the first pregap index 0 is in the file. 
	public long pregapOffsetInFile = 1;
	/**
	 * -1 means unknown; the conversion stream only skips to this offset when it is above zero.
	 */
	public long offsetInFile = -1;
	/**
	 * The conversion stream treats -1 or zero as unknown and then reads until a sector fails
	 * validation.
	 */
	public long sizeInFile = -1;
	/**
	 * -1 keeps the raw sector size the conversion stream picks for the mode.
	 */
	public int sectorSizeInFile = -1;
			
	// LBA of index 0, 1 and 2.
	public long[] lbaIndex = new long[3];

	public long totalSectors;   
	
	public TrackMode mode;
	
	public void dump() {
		System.out.println("TRACK -->");
		System.out.println(" In file:");
		System.out.println("   (pregapOffset: " + pregapOffsetInFile + ")");
		System.out.println("   offset: " + offsetInFile);
		System.out.println("   size: " + sizeInFile);
		System.out.println("   sectorsize: " + sectorSizeInFile);
		if (mode != null) {
			switch (mode) {
				case M0: System.out.println("Mode 0") ; break;
				case M1RAW: System.out.println("Mode 1") ; break;
				case M2RAW: System.out.println("Mode 2") ; break;
				case UNKNOWNCOOKED: System.out.println("Unknown data (2048)"); break;
				case UNKNOWN: System.out.println("Unknown data") ; break;
				default: System.out.println("Unhandled case:" + mode) ; break;
			}
		}  else {
			System.out.println("Mode not set!!");
		}
		System.out.println(" TOC:");
		System.out.printf("    index 0: %d, index 1: %d, index 2: %d\n", lbaIndex[0], lbaIndex[1], lbaIndex[2]);
		System.out.println("totalSectors:" + totalSectors);
	}


	boolean hadValidIsoSignature;
	boolean hadValidSync;
	
}
