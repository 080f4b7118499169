/*
 * Builds the parent conversion stream, then switches on sector validation so later sector reads
 * are checked.
 */
package se.syrevio.utils.io;

import java.io.IOException;

public class CDImageConversionStreamM2 extends CDImageConversionStream {

	public CDImageConversionStreamM2(AbstractFile imageFile, CDTrackInfo trackInfo) throws IOException {
		super(imageFile, trackInfo);
		needToValidateSectors = true;
	}

}
