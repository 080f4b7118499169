/*
 * Describes one track: its mode, sector size, text metadata and numbered indices. The indices are
 * kept in a TreeMap, so they iterate in ascending number. The deprecated fields are printed only
 * when a track has no indices. offsetBy makes a shifted copy for placing a track in a merged file.
 */
package se.syrevio.util.file.toc;

import java.text.ParseException;
import java.util.TreeMap;

public class Track {
	public static enum IndexSource {
		GENERATED_PREGAP,
		FROM_FILE,
	}
	
	
	public static enum TrackMode {
		M0,
		M1RAW,
		M1COOKED,
		M2RAW,
		M2COOKED, 
		UNKNOWNCOOKED,
		UNKNOWN, 
	}
	
	public TrackMode mode;
	public int sectorSize;
	@Deprecated
	public long pregap = 1; 
	@Deprecated
	public long offset = -1; 
	@Deprecated
	public long size = -1; 
	public String title, performer, songwriter;
	@Deprecated
	public long[] timings = new long[3];
	private TreeMap<Integer, TrackIndex> indices;
	
	@Deprecated
	public Track() { this(null, -1); } 
	
	public Track(TrackMode mode, int sectorSize) {
		this.mode = mode;
		this.sectorSize = sectorSize;
		indices = new TreeMap<Integer, TrackIndex>();
	}

	private String describeMode() {
		// Callers check that mode is not null first, because a switch on a null enum throws
		// NullPointerException.
		switch (mode) {
		case M0: return "Mode 0";
		case M1RAW: return "Mode 1 (raw)";
		case M2RAW: return "Mode 2 (raw)";
		case M1COOKED: return "Mode 1 (cooked)";
		case M2COOKED: return "Mode 2 (cooked)";
		case UNKNOWNCOOKED: return "Unknown data (2048)";	
		case UNKNOWN: return "Unknown data";
		default: return "";
		}
	}

	public TreeMap<Integer, TrackIndex> getIndices() {
		return indices;
	}
	
	/**
	 * Copies mode, sector size, metadata and every index, and adds offset to each start sector:
	 * index 1 at 150 with offset 1000 becomes 1150. The deprecated fields are not copied. The keys
	 * come from a map, so addIndex never sees a duplicate here.
	 */
	public Track offsetBy(long offset) throws ParseException {
		Track out = new Track(mode, sectorSize);
		out.title = title;
		out.performer = performer;
		out.songwriter = songwriter;
		for (int i:indices.keySet()) {
			TrackIndex tin = indices.get(i);
			TrackIndex newIndex = out.addIndex(i, tin.type, tin.startSector + offset);
			newIndex.sectorCount = tin.sectorCount;
		}
		return out;
	}
	
	/**
	 * A repeated index number throws ParseException with error offset 0. The new index's
	 * sectorCount stays -1.
	 */
	public TrackIndex addIndex(int number, IndexSource type, long sectorOffset) throws ParseException {
		if (indices.containsKey(number)) {
			throw new ParseException("Duplicate index " + number, 0);
		}
		TrackIndex index = new TrackIndex();
		index.type = type;
		index.startSector = sectorOffset;
		indices.put(number, index);
		return index;
	}
	
	@Override
	public String toString() {
		String out;
		// A track with no indices is printed from the deprecated offset and size fields instead.
		if (indices.isEmpty()) {
			out = "TRACK -->\n";
			out += " In file:";
			out += "   (pregap offset: " + pregap + ")\n";
			out += "   offset: " + offset + "\n";
			out += "   size: " + size + "\n";
			out += "   sector size: " + sectorSize + "\n";
			if (mode != null) {
				out += describeMode()+ " (" + mode.name() + ")\n";
			} else {
				out += "(mode not set)\n";
			}
		} else {
			out = "TRACK -->\n";
			out += "  Mode: " + (mode != null ? describeMode() + " (" + mode.name() + ")" : "(mode not set)") + "\n";
			out += "  Indices:\n";
			for (int i:indices.keySet()) {
				out += "    Index " + i + ": " + indices.get(i).toString() + "\n";
			}
		}
		return out;
	}
}
