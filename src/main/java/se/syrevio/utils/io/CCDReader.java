/*
 * Reads a CloneCD-style control file into a CDToc in two passes. The first pass reads the file
 * line by line. Bracketed headers pick the current Session, Entry or Track record, and key=value
 * lines fill fields of whichever record is current. Only the Track records and DataTracksScrambled
 * feed the result: the second pass turns each Track, in file order, into a CDTrackInfo with raw
 * 2352-byte sectors, an offset into the image and a size. The size comes from the next track's
 * offset or from the image length.
 */
package se.syrevio.utils.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

public class CCDReader
{
	/**
	 * Raw values as read; every field stays -1 when its key never appears, and the later checks
	 * treat -1 as "not given".
	 */
	private class CCDContents
	{
		int Version = -1;
		int TocEntries = -1;
		int Sessions = -1;
		int DataTracksScrambled = -1;
		int CDTextLength = -1;
		
		/**
		 * Sessions are keyed zero-based (header number minus one), entries by their header number
		 * as written, tracks only by order of appearance.
		 */
		HashMap<Integer, Session> sessions = new HashMap<Integer, Session>();
		HashMap<Integer, Entry> entries = new HashMap<Integer, Entry>();
		ArrayList<Track> tracks = new ArrayList<Track>();
	}
	
	private class Session
	{
		int PreGapMode = -1;
		int PreGapSubC = -1;
	}
	
	private class Entry
	{
		int Session = -1;
		int Point = -1;
		int ADR = -1;				
		int Control = -1;
		int TrackNo = -1;
		int AMin = -1;
		int ASec = -1;
		int AFrame = -1;
		int ALBA = -1;
		
		int Zero = -1;
		int PMin = -1;
		int PSec = -1;
		int PFrame = -1;
		int PLBA = -1;
	}
	
	private class Track
	{
		int Mode = -1;
		int Index0 = -1;
		int Index1 = -1;
	}
	 
	/**
	 * Parses the part after '=' as decimal, falling back to hex after dropping its first two
	 * characters, so "Control=0x04" gives 4 and "Point=10" gives 10.
	 */
	private int getIntegerValue(String line, int atLine) throws ParseException
	{
		String []args = line.split("=");
		if (args.length != 2) throw new ParseException("Failed to get integer value", atLine);
		int result = 0;
		try
		{
			result = Integer.parseInt(args[1]);
		}
		catch (NumberFormatException numberError)
		{
			try
			{
				// A value of two characters or fewer has nothing left to read as hex once the
				// prefix is dropped.
				if (args[1].length() <= 2) throw new ParseException("Failed tp parse int.", atLine);
				result = Integer.parseInt(args[1].substring(2), 16);
			}
			catch (NumberFormatException hexError)
			{
				throw new ParseException("Failed to parse int.", atLine);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the number from a header such as "[Session 1]": the substring runs from '[' up to but
	 * not including ']', giving "[Session 1", which splits on the space into two parts.
	 */
	private int parseHeaderInteger(String line, int atLine) throws ParseException
	{
		int start = line.indexOf('[');
		int end = line.lastIndexOf(']');
		if (start == -1 || end == -1 || start > end) throw new ParseException("Invalid header.", atLine);
		
		String []args = line.substring(start, end).split(" ");
		
		if (args.length != 2) throw new ParseException("Failed to get integer value", atLine);
		
		return Integer.parseInt(args[1]);
	}
	
	public CDToc readCCD(AbstractFile ccdFile, AbstractFile imageFile) throws IOException, ParseException
	{
		InputStream ccdStream = null;
		BufferedReader reader = null;
		CDToc toc = null;
		
		try
		{
			// Attempt to open the file. This might throw an exception or return null
			// or return a stream that contains nothing meaningful.
			ccdStream = ccdFile.openInputStream();
			reader = new BufferedReader(new InputStreamReader(ccdStream));
			
			toc = new CDToc();
			CCDContents ccd = new CCDContents();
			Session currentSession = null;
			Entry currentEntry = null;
			Track currentTrack = null;
			String line;
			int lineNumber = 1;
			
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith("[Session"))
				{
					int newSession = parseHeaderInteger(line, lineNumber);
					// The range check uses the Sessions count read so far, so a session header
					// seen before the "Sessions=" line finds -1 and always fails.
					if (newSession < 1 || newSession > ccd.Sessions)
					{
						throw new IndexOutOfBoundsException("Session " + newSession + " out of range.");
					}
					
					currentSession = ccd.sessions.get(newSession-1);
					if (currentSession == null)
					{
						currentSession = new Session();
						ccd.sessions.put(newSession-1, currentSession);
					}
				}
				else if (line.startsWith("[Entry"))
				{
					int newEntry = parseHeaderInteger(line, lineNumber);
					// Entries are numbered from 0 up to TocEntries - 1, and the "TocEntries=" line
					// must come first for the same reason as the sessions.
					if (newEntry < 0 || newEntry >= ccd.TocEntries)
					{
						throw new IndexOutOfBoundsException("Entry " + newEntry + " out of range.");
					}

					currentEntry = ccd.entries.get(newEntry);
					if (currentEntry == null)
					{
						currentEntry = new Entry();
						ccd.entries.put(newEntry, currentEntry);
					}
				}
				else if (line.startsWith("[TRACK"))
				{
					int newTrack = parseHeaderInteger(line, lineNumber);
					
					// The parsed header number is not kept: a track's index is its position in the
					// list.
					newTrack = ccd.tracks.size();

					currentTrack = new Track();
					ccd.tracks.add(currentTrack);
				}
				else if (line.startsWith("TocEntries"))
				{
					ccd.TocEntries = getIntegerValue(line, lineNumber);
				}
				else if (line.startsWith("Sessions"))
				{
					ccd.Sessions = getIntegerValue(line, lineNumber);
				}
				else if (line.startsWith("Version"))
				{
					ccd.Version = getIntegerValue(line, lineNumber);
				}
				else if (line.startsWith("DataTracksScrambled"))
				{
					ccd.DataTracksScrambled = getIntegerValue(line, lineNumber);
				}
				else if (line.startsWith("CDTextLength"))
				{
					ccd.CDTextLength = getIntegerValue(line, lineNumber);
				}
				else if (line.startsWith("PreGapMode"))
				{
					currentSession.PreGapMode = getIntegerValue(line, lineNumber);
				}
				else if (line.startsWith("PreGapSubC"))
				{
					currentSession.PreGapSubC = getIntegerValue(line, lineNumber);
				}
				else if (line.startsWith("Session"))
				{
					// Reached only for lines that the earlier "[Session" and "Sessions" tests did
					// not take. Swapping the order would send "Sessions=1" here as an entry field.
					currentEntry.Session = getIntegerValue(line, lineNumber);
				}
				else if (line.startsWith("Point"))
				{
					currentEntry.Point = getIntegerValue(line, lineNumber);
				}
				else if (line.startsWith("ADR"))
				{
					currentEntry.ADR = getIntegerValue(line, lineNumber);
				}
				else if (line.startsWith("Control"))
				{
					currentEntry.Control = getIntegerValue(line, lineNumber);
				}
				else if (line.startsWith("TrackNo"))
				{
					currentEntry.TrackNo = getIntegerValue(line, lineNumber);
				}
				else if (line.startsWith("AMin"))
				{
					currentEntry.AMin = getIntegerValue(line, lineNumber);
				}
				else if (line.startsWith("ASec"))
				{
					currentEntry.ASec = getIntegerValue(line, lineNumber);
				}
				else if (line.startsWith("AFrame"))
				{
					currentEntry.AFrame = getIntegerValue(line, lineNumber);
				}
				else if (line.startsWith("ALBA"))
				{
					currentEntry.ALBA = getIntegerValue(line, lineNumber);
				}
				else if (line.startsWith("Zero"))
				{
					currentEntry.Zero = getIntegerValue(line, lineNumber);
				}
				else if (line.startsWith("PMin"))
				{
					currentEntry.PMin = getIntegerValue(line, lineNumber);
				}
				else if (line.startsWith("PSec"))
				{
					currentEntry.PSec = getIntegerValue(line, lineNumber);
				}
				else if (line.startsWith("PFrame"))
				{
					currentEntry.PFrame = getIntegerValue(line, lineNumber);
				}
				else if (line.startsWith("PLBA"))
				{
					currentEntry.PLBA = getIntegerValue(line, lineNumber);
				}
				else if (line.startsWith("MODE"))
				{
					currentTrack.Mode = getIntegerValue(line, lineNumber);
				}
				else if (line.startsWith("INDEX 0"))
				{
					currentTrack.Index0 = getIntegerValue(line, lineNumber);
				}
				else if (line.startsWith("INDEX 1"))
				{
					currentTrack.Index1 = getIntegerValue(line, lineNumber);
				}
			}
			
			// Are there any features that are not supported?
			if (ccd.DataTracksScrambled != -1 &&
				ccd.DataTracksScrambled != 0)
			{
				// Thrown after parsing and not caught below, so the caller gets the ParseException
				// while finally still closes the reader.
				throw new ParseException("Cannot read scrambled data tracks.", -99);
			}

			// Make trackinfos out of our knowledge
			int i = 0;
			for (Track t : ccd.tracks)
			{
				CDTrackInfo tocTrack = toc.getOrCreateTrack(i);
				// CCD images hold full raw sectors, so every track is given 2352 bytes per sector
				// in the file.
				tocTrack.sectorSizeInFile = 2352;
								
				switch (t.Mode)
				{
				case 0:
					tocTrack.mode = CDTrackInfo.TrackMode.M0;
					break;
				case 1:
					tocTrack.mode = CDTrackInfo.TrackMode.M1RAW;
					break;
				case 2:
					tocTrack.mode = CDTrackInfo.TrackMode.M2RAW;
					break;
				default:
					tocTrack.mode = CDTrackInfo.TrackMode.UNKNOWN;
					break;
				}
				
				// CCD can hold indices
				tocTrack.lbaIndex[0] = t.Index0;
				tocTrack.lbaIndex[1] = t.Index1;
			
				// Prefers the pregap start (INDEX 0) over INDEX 1 as the byte offset. For example,
				// INDEX 0=1000 gives 1000 * 2352 = 2,352,000. When both are missing, -1 * 2352 is
				// negative and is clamped to 0.
				if (t.Index0 != -1) tocTrack.offsetInFile = t.Index0 * tocTrack.sectorSizeInFile;
				else tocTrack.offsetInFile = t.Index1 * tocTrack.sectorSizeInFile;
				if (tocTrack.offsetInFile < 0) tocTrack.offsetInFile = 0;
				
				if (i > 0)
				{
					CDTrackInfo lastTrack = toc.getTrack(i - 1);
					
					// The previous track ends where this one starts. With offsets 0 and 2,352,000,
					// track 0 is 2,352,000 bytes long.
					lastTrack.sizeInFile = tocTrack.offsetInFile  - lastTrack.offsetInFile;
				}
				
				// A provisional size that runs to the end of the image. It stays only for the last
				// track, because the next loop pass overwrites it.
				tocTrack.sizeInFile = imageFile.length() - tocTrack.offsetInFile;
	
				i++;
			}
		}
		catch (NullPointerException npe)
		{
			// A key line with no header before it leaves its record null and lands here. So does a
			// null stream, which leaves toc null. Either way the method returns whatever toc
			// holds, which has no tracks if parsing stopped early.
			npe.printStackTrace();
		}
		catch (IndexOutOfBoundsException indexError)
		{
			indexError.printStackTrace();
		}
		finally
		{
			// Closing the reader also closes the stream beneath it, so the stream is closed
			// directly only when the reader was never built.
			if (reader != null)
			{
				try { reader.close(); } catch (IOException e) { }
			}
			else if (ccdStream != null)
			{
				try { ccdStream.close(); } catch (IOException e) { }
			}
		}
		
		return toc;
	}
	
	public CCDReader()
	{
	}
}
