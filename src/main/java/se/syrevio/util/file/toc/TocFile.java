/*
 * Describes one file in the table of contents: its name, its size in bytes (-1 when the file could
 * not be found) and its tracks in the order they were added.
 */
package se.syrevio.util.file.toc;

import java.util.ArrayList;
import java.util.Iterator;

public class TocFile {
	public String name;
	public long size;
	/**
	 * getTracks hands out this list itself, not a copy.
	 */
	ArrayList<Track> tracks = new ArrayList<Track>();
	public ArrayList<Track> getTracks() { return tracks; }
	
	public void addTrack(Track t) {
		tracks.add(t);
	}

	@Override
	public String toString() {
		String out = "File " + name + " (" + size + "B)\n";
		Iterator<Track> iter = tracks.iterator();
		while (iter.hasNext()) {
			out += iter.next().toString();
		}
		return out;
	}
	
}
