package se.syrevio.utils.io;

import java.io.IOException;

public class CDImageConversionStreamM2 extends CDImageConversionStream {

	public CDImageConversionStreamM2(AbstractFile nisFile, CDTrackInfo nTrackInfo) throws IOException {
		super(nisFile, nTrackInfo);
		// Set after the constructor's first read, so from the second sector on every M2RAW sector
		// is checked and Form 2 data throws.
		needToValidateSectors = true;
	}

}
