package se.syrevio.util.file.toc;

/**
 * Sector range of one track index. An endSector of -1 means it is not set.
 */
public class TrackIndex {
	public Track.IndexSource type;
	public long startSector;
	public long endSector = -1;
	
	@Override
	public String toString() {
		String out = "Type " + type;
		out += ", startSector: " + startSector;
		return out;
	}
}
