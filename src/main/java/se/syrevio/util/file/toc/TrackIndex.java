package se.syrevio.util.file.toc;

/**
 * Sector range of one track index: its start and its length in sectors. A sectorCount of -1
 * means the length is not set.
 */
public class TrackIndex {
	public Track.IndexSource type;
	public long startSector;
	public long sectorCount = -1;
	
	@Override
	public String toString() {
		String out = "Type " + type;
		out += ", startSector: " + startSector;
		return out;
	}
}
