package se.syrevio.utils.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 *  Represents a cd image.
 *
 *  The first non-audio track of the image is exposed as the file's content.
 *
 *   - Special case: if a cooked track starts at offset zero the image file's
 *     own streams are used directly, without any conversion.
 *    
 *     User sectors (good for isofile) are always 2048 bytes.
 */
public class CDImageFile extends AbstractFile {
		
	private boolean streamsAreTransparent = false;
	private AbstractFile imageFile;
	private CDToc toc;

	
	public CDImageFile(AbstractFile imageFile) throws IOException {

		this.imageFile = imageFile;
		
		CDImageAnalyzer cdImageAnalyzer = new CDImageAnalyzer(imageFile);
		try {
			cdImageAnalyzer.analyzeFile();
		} catch (CDImageAnalyzer.CDImageAnalyzerException e) {
			throw new IOException("Failed to analyze the image.");
		}
		toc = cdImageAnalyzer.getToc();
		
		if (toc.getNumberOfTracks() == 0) {
			throw new IOException("Could not identify any tracks on image.");
		}
		
		ArrayList<CDTrackInfo> tracks = toc.getAllTracks();
		boolean foundNonAudioTrack = false;
		for (CDTrackInfo t: tracks) {
			if (t.mode == CDTrackInfo.TrackMode.M0) {
				foundNonAudioTrack = false;
			} else {
				foundNonAudioTrack = true;
				chosenTrack = t;
				break;
			}
		}
		if (!foundNonAudioTrack) {
			throw new IOException("Found only audio tracks.");
		}
		
		switch (chosenTrack.mode) {
			case M1COOKED:
			case M2COOKED:
			case UNKNOWNCOOKED:
			case UNKNOWN:
				// A cooked track of 2048-byte sectors at offset zero already is plain user data, so
				// the image file's own stream needs no conversion.
				if (chosenTrack.offsetInFile == 0 && chosenTrack.sectorSizeInFile <= 2048) {
					streamsAreTransparent = true;
				}
				break;

			default: 
				break;
		}
	}
	
	
	@Override
	public AbstractFileFactory getFileFactory() {
		return null;
	}
	
	@Override
	public String getPath() {
		return imageFile.getPath();
	}
	
	@Override
	public String getName() {
		return imageFile.getName();
	}

	@Override
	public AbstractFile getParentFile() {
		return imageFile.getParentFile();
	}

	@Override
	public String getParent() {
		return imageFile.getParent();
	}
	
	
	@Override
	public boolean isRandomAccess() {
		// Converted streams are reported as not random access even though they implement seek.
		return streamsAreTransparent ? imageFile.isRandomAccess() : false;
	}
	

	@Override
	public SeekableInputStream openInputStream() throws IOException {
		final SeekableInputStream stream;
		if (streamsAreTransparent) {
			stream = imageFile.openInputStream();
		} else {
			try {
				// M2RAW uses the subclass that checks every sector, so Form 2 data is refused
				// while reading.
				stream = (chosenTrack.mode == CDTrackInfo.TrackMode.M2RAW) ? new CDImageConversionStreamM2(imageFile, chosenTrack) :
					new CDImageConversionStream(imageFile, chosenTrack);
			} catch (IOException e) {
				throw new IOException("Failed to create a stream for this image.");
			}
		}

		return stream;
	}

	
	@Override
	public OutputStream openOutputStream() throws FileNotFoundException {
		throw new FileNotFoundException("Cannot write to cd images.");
	}

	
	@Override
	public boolean exists() {
		return imageFile.exists();
	}
	
	
	@Override
	public boolean isDirectory() {
		return false;
	}
	
	
	@Override
	public long length() {
		return imageFile.length();
	}
	
	
	@Override
	public AbstractFile[] listFiles() {
		// not supported.
		return null;
	}


	@Override
	public boolean canRead() {
		return true;
	}
	
	
	private CDTrackInfo chosenTrack; 
	public CDTrackInfo getTrackInfo() {
		return chosenTrack;
	}


	/**
	 * Check if we can convert the input stream to a iso image stream.
	 */
	public boolean canConvertToIso() {
		final boolean canConvert;

		switch (chosenTrack.mode) {
			case M1RAW:
			case M1COOKED:
			case M2RAW:
				canConvert = true;
				break;
				
			case UNKNOWNCOOKED:
			case UNKNOWN: // most probably a cooked dump..
				// An unknown track converts only with 2048-byte sectors and a known size; without
				// a size the stream would rely on sector checks, which pass every sector of this
				// mode.
				if (chosenTrack.sectorSizeInFile == 2048 && chosenTrack.sizeInFile != -1 ) {
					canConvert = true;
				} else canConvert = false;
				break;
				
			default:
				canConvert = false;
				break;
		}
		return canConvert;
	}
	
	
	public CDToc getToc() {
		return toc;
	}
}
