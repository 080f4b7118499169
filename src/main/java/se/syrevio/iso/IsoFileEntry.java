/*
 * Presents one ISO 9660 directory record as an AbstractFile, tied to its IsoReader and to a parent
 * entry. A directory's listing is parsed the first time it is needed, from the record's extent,
 * into child entries that point back to their parent, so each path is built by walking up the
 * parents. File contents are read through ContentStream, which maps byte offsets onto 2048-byte
 * sectors starting at the extent and stops at the record's data length. EntryComparator puts
 * directories first, ordered by depth, and files after them, ordered by extent.
 */
package se.syrevio.iso;

import android.content.Context;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;

import se.syrevio.iso.IsoReader.ErrorType;
import se.syrevio.iso.IsoReader.IsoException;
import se.syrevio.core.image.AbstractFile;
import se.syrevio.core.image.FileLocator;
import se.syrevio.core.image.SeekableInputStream;

public class IsoFileEntry extends AbstractFile {
	private IsoReader image;
	private DirectoryRecord record;
	private IsoFileEntry parent;
	/**
	 * Stays null until loadChildren completes successfully; after that, the cached list is
	 * returned.
	 */
	private ArrayList<IsoFileEntry> children;

	/**
	 * Holds the parent's path, not this entry's own path, and is filled on the first call to
	 * getPath.
	 */
	private String cachedPath = null;
	
	protected IsoFileEntry(IsoReader isoImage, DirectoryRecord dirRecord) throws IOException {
		if (dirRecord == null || isoImage == null)
			throw new IOException("Null passed to ISO9660File constructor");
	
		record = dirRecord;
		image = isoImage;
	}

	protected IsoFileEntry(IsoReader isoImage, DirectoryRecord dirRecord, IsoFileEntry parent) throws IOException {
		if (isoImage == null || dirRecord == null)
			throw new IOException("Null passed to ISO9660File constructor.");
	
		this.record = dirRecord;
		this.parent = parent;	
		this.image = isoImage;
	}

	private void readContinuationAreas() throws IOException, IsoException {
		record.readContinuationAreas(image.getSource());
	}

	private boolean hasContinuations() {
		return record.hasContinuations();
	}

	@Override
	public AbstractFile getParent() {
		return getParentEntry();
	}
	
	@Override
	public String getDescription(Context context) {
		String desc = super.getDescription(context);

		desc += "\nFlags: " + getFlags();
		desc += "\nFirstDataSector: " + getExtentLocation();

		return desc;
	}

	@Override
	public Comparator getComparator() {
		return new EntryComparator();
	}

	@Override
	public String getName() {
		return record.getName();
	}
	
	@Override
	public boolean isDirectory() {
		return record.isDirectory();
	}

	public IsoFileEntry getParentEntry() {
		return parent;
	}

	@Override
	public String getPath() {
		// An entry with no parent gets an empty prefix and returns only its name. Otherwise a
		// separator and the name are appended: a parent path "DIR" and the name "A.TXT" give
		// "DIR/A.TXT" when the separator is '/'.
		if (cachedPath == null)
			cachedPath = parent == null ? "" : parent.getPath();

		if (cachedPath == "")
			return getName();
		else
			return cachedPath + File.separatorChar + getName();
	}

	@Override
	public long getSize() {
		// Directories report 0, even though their record's dataLength holds the byte length of
		// their listing.
		if (isDirectory())
			return 0;
		
		return record.dataLength;
	}

	public long getExtentLocation() {
		return record.extentLocation;
	}	
	
	@Override
	public long getPositionId() {
		return record.extentLocation;
	}
	
	public long getFlags() {
		return record.fileFlags;
	}

	//Load(cache) and return the children of this folder.
	protected ArrayList<IsoFileEntry> loadChildren() throws IOException, IsoException {
		if (children != null)
			return children;

		if (record.extentLocation == 47)
			System.out.println("SUPPORT!");
		
		// The listing starts at this record's extent; remainingDataSize counts down from the
		// listing length as each record's consumed bytes are subtracted.
		IsoDataReader reader = image.getSource().getReader(getExtentLocation());
		long remainingDataSize = record.dataLength;
		
		// Kept only once the whole listing is read, so a failed listing is not cached half done.
		ArrayList<IsoFileEntry> loaded = new ArrayList<IsoFileEntry>();
		while (true) {
			DirectoryRecord dr = new DirectoryRecord(record, record.jolietLevel);
				
			// Each read is capped at the unread part of the listing, clamped to the int range that
			// readRecord accepts.
			int bytesRead = dr.readRecord(reader, (int) Math.min(remainingDataSize, Integer.MAX_VALUE));
			remainingDataSize -= bytesRead;
				
			if (dr.parsed) {
				// The records for the directory itself and for its parent are dropped, so they
				// never appear among the children.
				if (dr.isDotEntry()) {
					continue;
				}
	
				IsoFileEntry child = new IsoFileEntry(image, dr, this);
				loaded.add(child);
			}
				
			// The loop ends when the listing is used up or a record consumed no bytes; stopping
			// early leaves a nonzero remainder, and that is reported below as a read error.
			if (remainingDataSize <= 0 || bytesRead == 0)
				break;
		}

		if (remainingDataSize != 0)
			throw new IsoException(ErrorType.READERROR, "(folder) remainingDataSize: " + remainingDataSize);
	
		//Read continuation areas for all children that have them
		for (IsoFileEntry child: loaded) {
			// Continuation areas are read only after the whole listing has parsed, through the
			// image's data source rather than the listing reader.
			if (child.hasContinuations()) {
				child.readContinuationAreas();
			}
		}
	
		children = loaded;
		return children;
	}

	public IsoFileEntry[] listChildren() throws IOException {
		// A file returns null rather than an empty array; an IsoException from parsing is rethrown
		// as an IOException that keeps only its message.
		if (!isDirectory())
			return null;

		try {
			loadChildren();
		} catch (IsoException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}

		return children.toArray(new IsoFileEntry[children.size()]);
	}

	@Override
	public boolean isSymlink() {
		return record.isSymbolicLink(); 
	}
	
	@Override
	public String getSymlinkTarget() {
		return record.getSymlinkTarget();
	}

	@Override
	public boolean isSpecialFile() {
		return record.hasDeviceNumber();
	}

	@Override
	public FileLocator getLocator() {
		return null;
	}
	
	@Override
	public SeekableInputStream openInputStream() throws IOException {
		return new ContentStream();
	}

	public class ContentStream extends SeekableInputStream {
		private long endOffset;
		private IsoDataReader reader;
		private long position;
		
		public ContentStream() throws IOException {
			reader = image.getSource().getReader(record.extentLocation);
			endOffset = record.dataLength;
			position = 0;
		}
		
		@Override
		public boolean canSeekTo(long pos) {
			// Offsets are relative to the start of the file, so the valid range is 0 to dataLength
			// - 1.
			return (pos < endOffset);
		}
		
		@Override
		public void seekTo(long pos) throws IOException {
			// Opens a fresh reader at the target sector and skips forward within it: pos 5000
			// gives sector 2 and offset 904.
			long sector = pos / 2048L;
			long offsetInSector = (pos % 2048L);

			reader = image.getSource().getReader(record.extentLocation + sector);		
			if (offsetInSector > 0) {
				reader.skipBytes(offsetInSector);
			}
				
			position = pos;
		}
		
		@Override
		public int read() throws IOException {
			// IsoDataReader does not check the file length, so every read is clamped to dataLength
			// here.
			if (position >= endOffset)
				return -1;
			position++;

			return reader.readUnsignedByte();
		}
	
		@Override
		public int read(byte[] b) throws IOException {
			int maxRead = (int) Math.min(endOffset - position, Integer.MAX_VALUE);
			if (maxRead <= 0)
				return -1;
			int count = reader.read(b, 0, Math.min(maxRead, b.length));
			if (count != -1)
				position += count;

			return count;
		}
	
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			long bytesLeft = endOffset - position;
			if (bytesLeft <= 0)
				return -1;
			
			// The requested length is clamped to the bytes left, so a request for 100 bytes with
			// 30 left reads at most 30.
			int maxRead = (int) Math.min(len, Math.min(bytesLeft, Integer.MAX_VALUE));
			int br = reader.read(b, off, maxRead);

			if (br != -1)
				position += br;

			return br;
		}
	
		@Override
		public long skip(long n) throws IOException {
			if (n == 0)
				return 0;
			
			// A request of zero returns 0 even at the end; any other request at or past the end
			// throws EOFException instead.
			long allowedSkip = Math.min(n, endOffset - position);
			if (allowedSkip <= 0)
				throw new EOFException("Skip past EOF.");
			
			long skipped = reader.skipBytes(allowedSkip);
			position += skipped;

			return skipped;
		}
	}
	
	@Override
	public OutputStream openOutputStream() {
		throw new RuntimeException("Not implemented!");
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public boolean isRandomAccess() {
		return image.getSource().getImage().isRandomAccess();
	}

	@Override
	public boolean canRead() {
		return true;
	}

	public static class EntryComparator implements Comparator {
		private int countSeparators(String s) {
			int count = 0;
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) == File.separatorChar)
					count++;
			}
			return count;
		}

		public int compareEntries(IsoFileEntry c1, IsoFileEntry c2) {
			boolean c1d = c1.isDirectory();
			boolean c2d = c2.isDirectory();

			// Two directories compare by the number of separators in their paths, so "A" sorts
			// before "A/B", and directories of equal depth compare as equal.
			if (c1d && c2d) {
				//Shallower directories sort first
				return countSeparators(c1.getPath()) - countSeparators(c2.getPath());
			} else {
				if (c1d)
					return -1;
				if (c2d)
					return 1;
				// Files are ordered by extent: extents 40 and 100 give -60, so the file at sector
				// 40 comes first.
				return (int) ((c1.getExtentLocation() - c2.getExtentLocation()) % Integer.MAX_VALUE);
			}
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareEntries((IsoFileEntry) o1, (IsoFileEntry) o2);
		}
	}
	
	@Override
	public AbstractFile getRoot() {
		try {
			// Returns null when loading the root fails with an IOException.
			if (image != null)
				return image.getRootDirectory();
		} catch (IOException e) {
		}

		return null;
	}

	@Override
	public AbstractFile getBackingFile() {
		return image.getSource().getImage();
	}

	@Override
	public boolean isFile() {
		return true;
	}

	@Override
	public String getDisplayPath() {
		// A volume "DISC" and the path "DIR/A.TXT" give "[DISC]:/DIR/A.TXT".
		return "[" + image.getVolumeId() + "]:/" + getPath();
	}

	@Override
	public boolean isVolume() {
		return true;
	}

	@Override
	public AbstractFile[] listFiles() throws IOException {
		return listChildren();
	}
}
