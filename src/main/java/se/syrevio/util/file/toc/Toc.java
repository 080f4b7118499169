/*
 * Holds a table of contents as a list of TocFile objects, each with its own tracks, next to a
 * deprecated flat track list. While the flat list has entries, it replaces the per-file tracks in
 * getTracks, getTrackCount and toString. Otherwise tracks are gathered from the files in file
 * order.
 */
package se.syrevio.util.file.toc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * A table of contents of files and their tracks.
 *
 */
public class Toc {
	public boolean multiSession = false;
	private ArrayList<TocFile> files = new ArrayList<TocFile>();
	@Deprecated
	private ArrayList<Track> tracks = new ArrayList<Track>();
	
	/**
	 * Treats frame as a count at 75 frames per second. For 4575, minutes = 4575 / 4500 = 1,
	 * seconds = 75 / 75 = 1 and frame = 0, giving "01:01:00".
	 */
	public static String formatTime(long frame) {
		long frames = 75;
		long minutes = frame / (frames * 60);
		long seconds = (frame % (frames * 60)) / frames;
		frame %= frames;
		return String.format (Locale.ENGLISH, "%02d:%02d:%02d", minutes, seconds, frame);
	}

	public ArrayList<TocFile> getFiles() { return files; }
	
	@Deprecated
	public Track getTrack(int number) {
		// When the flat list is empty, this is a fresh list built from the files. Asking for
		// number == size then appends to the flat list, which from then on hides the file tracks.
		ArrayList<Track> tracks = getTracks();
		if (number < tracks.size()) {
			return tracks.get(number);
		} else if (number == tracks.size()) {
			Track nt = new Track();
			this.tracks.add(nt);
			return nt;
		}
		throw new IndexOutOfBoundsException();
	}
	
	public void addFile(TocFile file) {
		files.add(file);
	}

	public int getTrackCount() {
		return (!tracks.isEmpty() ? tracks : getTracks()).size();
	}
	
	/**
	 * Returns the flat list itself when it is not empty, so changes to it show through. Otherwise
	 * it builds a new combined list on every call.
	 */
	public ArrayList<Track> getTracks() {
		if (!tracks.isEmpty()) return tracks;
		ArrayList<Track> out = new ArrayList<Track>();
		for (TocFile file:files) {
			out.addAll(file.getTracks());
		}
		return out;
	}
	
	
	public boolean isMultiSession() { return multiSession; }
	
	public void print() {
		System.out.print(toString());
	}
	
	public boolean hasMultipleFiles() {
		return files.size() > 1;
	}
	
	@Deprecated
	public Track addTrack() {
		Track t = new Track();
		tracks.add(t);
		return t;
	}
	
	@Override
	public String toString() {
		String out = "----- TOC -----\n";
		if (!tracks.isEmpty()) {
			Iterator<Track> iter = tracks.iterator();
			while (iter.hasNext()) {
				out += iter.next().toString();
			}
		} else {
			Iterator<TocFile> iter = files.iterator();
			while (iter.hasNext()) {
				out += iter.next().toString();
			}
		}
		return out;
	}
}
