/*
 * Builds a CDToc for a disc image file. analyzeFile picks a strategy from the file's extension:
 * for .bin a matching .cue sheet, for .img a .ccd or else a .cue, for .nrg the image itself, for
 * .mdf a .mds. When that yields no tracks, simpleAutoDetect sniffs one sector for a raw sync
 * header or an ISO 9660 signature. The constructor requires an existing, readable file,
 * analyzeFile may run only once per instance, and getToc returns the result. Reader errors are
 * printed rather than thrown, so a failed parse falls through to autodetection.
 */
package se.syrevio.utils.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import se.syrevio.utils.Useful;

public class CDImageAnalyzer
{
	public class CDImageAnalyzerException extends Exception
	{
		public CDImageAnalyzerException(String d)
		{
			super(d);
		}
	}
	
	/**
	 * Byte positions of the minute, second, frame and mode fields that follow the 12-byte sync in
	 * a raw CD sector.
	 */
	private static final int SECTOR_MODE = 15;
	private static final int SECTOR_FRAC = 14;
	private static final int SECTOR_SEC = 13;
	private static final int SECTOR_MIN = 12;
	/**
	 * The standard 12-byte sync pattern that starts every raw data sector: one 0x00, ten 0xFF, one
	 * 0x00.
	 */
	private static final byte [] CD_HEADERSYNC = new byte[]
	{
		 0,-1,-1,
		-1,-1,-1,
		-1,-1,-1,
		-1,-1, 0,
	};
	/**
	 * The start of an ISO 9660 volume descriptor: type byte 1 followed by "CD001".
	 */
	private static byte[] isoSignature = new byte[] { 1,'C','D','0','0','1' };
	
	// The object that we're referring to
	private AbstractFile imageFile;
	
	// Current TOC, if found
	private CDToc toc;
	
	public CDImageAnalyzer(AbstractFile imageFile) throws IOException
	{
		this.imageFile = imageFile;
		if (!this.imageFile.exists()) throw new FileNotFoundException("File " + this.imageFile.getPath() + " not found.");
		if (!this.imageFile.canRead()) throw new IOException("File is read only");
		toc = new CDToc();
	}
	
	/**
	 * Opens a fresh stream on each call and reads exactly len bytes at offset. The length check
	 * first means a short file fails with an IOException instead of a partial buffer.
	 */
	private byte[] readData(AbstractFile file, long offset, int len) throws IOException
	{
		if (len + offset > file.length())
		{
			throw new IOException("Would read beyond EOF.");
		}

		InputStream stream = null;
		try
		{
			stream = file.openInputStream();
			stream.skip(offset);
			
			byte[] buffer = new byte[len];
			Useful.readFully(stream, buffer);
		
			return buffer;
		}
		catch (IOException e)
		{
			throw new IOException(e.getMessage());
		}
		catch (NullPointerException e)
		{
			// Folds a NullPointerException, such as from a null stream, into an IOException so
			// callers handle a single failure type.
			throw new IOException(e.getMessage());
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}		
	}
	
	/**
	 * Returns null when neither signature matches. Throws an IOException when the file is shorter
	 * than likelyStartOffset + 2352, since the first read needs a whole raw sector.
	 */
	public CDToc simpleAutoDetect(long likelyStartOffset) throws IOException, CDImageAnalyzerException
	{
		// Try to read wrt CD_SYNCHEADER
		byte[] sector = readData(imageFile, likelyStartOffset, 2352);
		CDToc detectedToc = null;
		
		// Try cd sync header first
		if (Useful.compareBytes(sector, CD_HEADERSYNC, CD_HEADERSYNC.length))
		{
			
			detectedToc = new CDToc();
			CDTrackInfo newTrack = detectedToc.getOrCreateTrack(0);
			newTrack.offsetInFile = likelyStartOffset;
			newTrack.sizeInFile = -1; // Not known
			detectedToc.autoDetected = true;
			
			// Byte 15 is the mode byte (SECTOR_MODE); modes other than 0, 1 and 2 abort with an
			// exception instead of returning a track.
			switch (sector[15])
			{
			case 0:
				newTrack.mode = CDTrackInfo.TrackMode.M0;
				break;
			case 1:
				newTrack.mode = CDTrackInfo.TrackMode.M1RAW;
				break;
			case 2:
				newTrack.mode = CDTrackInfo.TrackMode.M2RAW;
				break;
			default:
				throw new CDImageAnalyzerException("Unknown sector mode.");
			}
		}
		// Try ISO9660
		else
		{
			// The volume descriptor sits in sector 16 of 2048-byte cooked sectors: for offset 0 it
			// is read at 16 * 2048 = 32768.
			long likelyIsoOffset = likelyStartOffset + 16 * 2048;
			
			byte[] isoData = readData(imageFile, likelyIsoOffset, isoSignature.length);
			
			if (Useful.compareBytes(isoData, isoSignature, isoSignature.length))
			{
				
				detectedToc = new CDToc();
				CDTrackInfo newTrack = detectedToc.getOrCreateTrack(0);
				newTrack.offsetInFile = likelyStartOffset;
				newTrack.mode = CDTrackInfo.TrackMode.UNKNOWNCOOKED;
				newTrack.sectorSizeInFile = 2048;
				newTrack.sizeInFile = -1; // Not known
				detectedToc.autoDetected = true;
			}
		}
		
		return detectedToc;
	}	
	/**
	 * Returns the first entry whose name matches ignoring case, or null if listing fails or
	 * returns nothing.
	 */
	private AbstractFile findFileCaseInsensitive(AbstractFile directory, String filename)
	{
		AbstractFile [] filesInDirectory = null;
        try
        {
        	filesInDirectory = directory.listFiles();
        }
        catch (IOException e)
        {
        	e.printStackTrace();
        	return null;
        }

        if (filesInDirectory == null)
        {
        	return null;
        }
        
		for (AbstractFile f : filesInDirectory)
		{
			if (f.getName().equalsIgnoreCase(filename))
			{
				return f;
			}
        }
		
		return null;
	}
	/**
	 * Builds the sidecar name from file's base name and extension, so "Game.bin" with ".cue"
	 * becomes "Game.cue". It then searches imageFile's parent directory without regard to case.
	 */
	private AbstractFile findFriendFile(AbstractFile file, String extension)
	{
		String filename = file.getName();
		int dotIndex = filename.lastIndexOf(".");
		String basename;
		// A name with no dot, or a leading dot only, keeps its whole name, so ".bin" becomes
		// ".bin.cue".
		if (dotIndex == -1 || dotIndex == 0) basename = filename;
		else basename = filename.substring(0, dotIndex);
		String cuename = basename + extension;
		
		AbstractFile basePathFile = imageFile.getParentFile();
		if (basePathFile != null)
		{
			AbstractFile cueFile = findFileCaseInsensitive(basePathFile, cuename);
			
			return cueFile;
		}
		
		return null;
	}
	public void analyzeFile() throws CDImageAnalyzerException
	{
		// A non-empty toc marks a finished analysis, so a second call is refused.
		if (toc.getNumberOfTracks() != 0)
		{
			throw new CDImageAnalyzerException("Already analyzed.");
		}
		
		String filename = imageFile.getName().toLowerCase();
		AbstractFile cueFile;
		boolean tryReadOneSector = false;
		long tryOffset = 0;
		// Extension tests run on a lowercased name. An extension not listed here leaves the toc
		// empty and skips autodetection.
		if (Useful.iEndsWith(filename, ".iso"))
		{
			CDTrackInfo track = toc.getOrCreateTrack(0);
			track.mode = CDTrackInfo.TrackMode.M1COOKED;
			track.sectorSizeInFile = 2048;
			track.offsetInFile = 0;
		}
		else if (Useful.iEndsWith(filename, ".bin"))
		{
			cueFile = findFriendFile(imageFile, ".cue");
			
			if (cueFile != null)
			{
				try
				{
					CUEReader reader = new CUEReader();
					CDToc cueToc = reader.readCueSheet(cueFile, imageFile);
					
					if (cueToc != null)
					{
						if (cueToc.getNumberOfTracks() != 0)
						{
							toc = cueToc;
						}
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				System.out.println("Didn't find any cue file!");
			}
			
			// Simple autodetection shall be performed
			if (toc.getNumberOfTracks() == 0)
			{
				// A cue sheet is accepted above only if it yields at least one track, so an empty
				// or failed parse ends up here.
				tryReadOneSector = true;
			}
		}
		else if (Useful.iEndsWith(filename, ".img"))
		{
			// The .ccd sheet is tried first, and the .cue is looked for only when no .ccd file
			// exists. The .cue is not tried when a .ccd exists but fails to parse.
			cueFile = findFriendFile(imageFile, ".ccd");
			
			if (cueFile != null)
			{
				try
				{
					CCDReader reader = new CCDReader();
					CDToc cueToc = reader.readCCD(cueFile, imageFile);
					
					if (cueToc != null)
					{
						if (cueToc.getNumberOfTracks() != 0)
						{
							toc = cueToc;
						}
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				cueFile = findFriendFile(imageFile, ".cue");
				
				if (cueFile != null)
				{
					try
					{
						CUEReader reader = new CUEReader();
						CDToc cueToc = reader.readCueSheet(cueFile, imageFile);
						
						if (cueToc != null)
						{
							if (cueToc.getNumberOfTracks() != 0)
							{
								toc = cueToc;
							}
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					System.out.println("Didn't find any cue file!");
				}
			}
			
			// Simple autodetection shall be performed
			if (toc.getNumberOfTracks() == 0)
			{
				tryReadOneSector = true;
			}
		}
		else if (Useful.iEndsWith(filename, ".nrg"))
		{
			try
			{
				NRGReader reader = new NRGReader();
				CDToc nrgToc = reader.readNrg(imageFile);
				
				if (nrgToc != null)
				{
					toc = nrgToc;
				}
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			// Simple autodetection shall be performed
			if (toc.getNumberOfTracks() == 0)
			{
				tryReadOneSector = true;
				// Autodetection for .nrg starts 75 * 1024 * 4 = 307,200 bytes into the file rather
				// than at 0.
				tryOffset = 75 * 1024 * 4;
			}
		}
		else if (Useful.iEndsWith(filename, ".mdf"))
		{
			AbstractFile mdsFile = findFriendFile(imageFile, ".mds");
			
			if (mdsFile != null)
			{
				try
				{
					MDSReader reader = new MDSReader();
					
					CDToc mdsToc = reader.readMds(mdsFile, imageFile);
					
					if (mdsToc != null)
					{
						toc = mdsToc;
					}
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
			if (toc.getNumberOfTracks() == 0)
			{
				tryReadOneSector = true;
			}
		}
		
		// Simple autodetection shall be performed
		if (tryReadOneSector)
		{
			try
			{
				// A null result keeps the current toc, which is still empty at this point.
				CDToc detectedToc = simpleAutoDetect(tryOffset);
				if (detectedToc != null)
				{
					toc = detectedToc;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (CDImageAnalyzerException e)
			{
				e.printStackTrace();
			}
		}
		
		// Runs on every path, including unsupported extensions where the toc has no tracks.
		toc.dump();
	}
	
	public CDToc getToc()
	{
		return toc;
	}
}
