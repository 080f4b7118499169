/*
 * Presents a directory record from an ISO 9660 image as an AbstractFile, each instance holding its
 * record, the owning ISO9660 and an optional parent. Directory listings are read lazily from the
 * record's data sectors through the image's stream handler, turned into child instances linked
 * back to this one, given their follow-up read, and cached. Paths are built by walking parent
 * links. File contents come from an inner stream that starts at the record's first data sector and
 * stops at its data size. Two comparators order files by data sector; the second puts directories
 * first, shallowest path first.
 */
package se.syrevio.utils.ISO9660;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;

import se.syrevio.utils.io.AbstractFile;
import se.syrevio.utils.io.AbstractFileFactory;
import se.syrevio.utils.io.SeekableInputStream;

public class ISO9660File extends AbstractFile {

	/**
	 * Orders files by first data sector; the long difference is reduced modulo Integer.MAX_VALUE
	 * before the int cast, which keeps its sign, e.g. sectors 10 and 30 give -20.
	 */
	public static class FilesectorComparator implements Comparator<ISO9660File> {
		public int compare(ISO9660File o1, ISO9660File o2) {
			return (int) ((o1.getFirstDataSector() - o2.getFirstDataSector())%Integer.MAX_VALUE);
		}
	}
	
	public static class DirectoryFilesectorComparator implements Comparator<ISO9660File> {
		
		/**
		 * Counts File.separatorChar in a path and uses it as directory depth, since getPath joins
		 * each level with that char.
		 */
		private int countSeparators(String s) {
			int sum = 0;
			for (int i=0; i < s.length(); i++) {
				if (s.charAt(i) == File.separatorChar) {
					sum++;
				}
			}
			return sum;
		}
		
		public int compare(ISO9660File o1, ISO9660File o2) {
			int result = 0;
			boolean o1isDirectory = o1.isDirectory();
			boolean o2isDirectory = o2.isDirectory();
			
			// Directories sort before files and among themselves by depth, so a path with one
			// separator precedes one with two; two files fall back to data sector order.
			if (o1isDirectory && o2isDirectory) {
				int ps1 = countSeparators(o1.getPath());
				int ps2 = countSeparators(o2.getPath());
				result = ps1-ps2;
			} else if (o1isDirectory) {
				result = -1;
			} else if (o2isDirectory) {
				result = 1;
			} else {
				result = (int) ((o1.getFirstDataSector() - o2.getFirstDataSector())%Integer.MAX_VALUE);
			}
			return result;
		}
	}
	
	public Comparator getDefaultForReadingComparator() {
		return new DirectoryFilesectorComparator();
	}
	
	protected ISO9660File( ISO9660 iso, DirectoryRecord here ) throws IOException {
		if (here == null || iso == null)
			throw new IOException("Null passed to ISO9660File constructor");
			
		this.thisRecord = here;
		this.iso = iso;
	}
	
	protected ISO9660File( ISO9660 iso, DirectoryRecord here, ISO9660File parent ) throws IOException {
		if (iso == null || here == null)
			throw new IOException("Null passed to ISO9660File constructor.");
			
		this.thisRecord = here;
		this.parentFile = parent;
		this.iso = iso;
	}
	
	public String getName() {
		return thisRecord.getName();
	}
	
	public boolean isDirectory() {
		return thisRecord.isDirectory();
	}

	public ISO9660File getParentFile() {
		return parentFile;
	}
	
	/**
	 * The parent's path is computed once and cached in parentPath; a file without a parent gets
	 * just its name, otherwise parent path, separator and name, e.g. "A" then "A/B" where the
	 * separator is '/'.
	 */
	public String getPath() {
		if (parentPath == null) {
			if (parentFile == null) {
				parentPath = "";
			} else {
				parentPath = parentFile.getPath();
			}
		}
		return parentPath == "" ? getName() : parentPath + File.separatorChar + getName();
	}
	
	public long length() {
		// Directories report length 0 whatever dataSize their record holds.
		return isDirectory() ? 0 : thisRecord.dataSize;
	}
	
	public long getFirstDataSector() {
		return thisRecord.firstDataSector;
	}
	
	/**
	 * The position id is the first data sector, the same value getFirstDataSector returns.
	 */
	public long getPositionId() {
		return thisRecord.firstDataSector;
	}
	
	public long getFlags() {
		return thisRecord.flags;
	}
		
	/**
	 * Reads directory records one after another from this directory's first sector, each read
	 * capped by the bytes still left of dataSize, and skips invalid records and dot entries. The
	 * loop stops when nothing is left or a read returns no bytes; anything but exactly zero left
	 * is a read error. Each child's follow-up read runs only after the whole listing has been
	 * parsed, and the list is then cached, so later calls reuse it.
	 */
	protected ArrayList<ISO9660File> loadChildren() throws IOException, ISO9660.ISO9660Exception {
		if (childRecords == null) {
			if (thisRecord.firstDataSector == 0x2f) {
				System.out.println("SUPPORT!");
			}
			ISOReaderStream stream = iso.getStreamHandler().getStreamForSector(getFirstDataSector());
			long remainingDataSize = thisRecord.dataSize;
			// Kept only once the whole listing is read, so a failed listing is not cached half done.
			ArrayList<ISO9660File> children = new ArrayList<ISO9660File>();
			while (true) {
				DirectoryRecord newRecord = new DirectoryRecord(thisRecord, thisRecord.jolietLevel);
				// Taking the minimum before the cast keeps the limit within int range for very
				// large directories.
				int readSize = newRecord.readMax(stream, (int)Math.min(remainingDataSize, Integer.MAX_VALUE));
				remainingDataSize -= readSize;
				if (newRecord.isValid && !newRecord.isDotDirectory()) {
					children.add( new ISO9660File(iso, newRecord, this ) );
				}
				if (remainingDataSize <= 0 || readSize <= 0) {
					break;
				}
			}
			if (remainingDataSize != 0) {
				throw new ISO9660.ISO9660Exception(ISO9660.ISO9660_ERROR.READERROR, "(folder) remainingDataSize: "+remainingDataSize);
			}
			for (ISO9660File f : children) {
				if (f.needFinishRead()) {
					f.finishRead();
				}
			}		
			childRecords = children;
			return childRecords;
		} else {
			return childRecords;
		}
	}
	
	private void finishRead() throws IOException, ISO9660.ISO9660Exception {
		thisRecord.finishRead(iso.getStreamHandler());
	}
	
	private boolean needFinishRead() {
		return thisRecord.needFinishRead();
	}
	
	/**
	 * Returns null for a non-directory; an ISO9660Exception from loading is rethrown as an
	 * IOException with the same message.
	 */
	public ISO9660File[] listFiles() throws IOException {
		ISO9660File[] files = null;
		if (!isDirectory()) {
			files = null;
		} else {
			try {
				loadChildren();
			} catch (ISO9660.ISO9660Exception e) {
				e.printStackTrace();
				throw new IOException(e.getMessage());
			}
			files = childRecords.toArray(new ISO9660File[childRecords.size()]);
		}
		return files;
	}
	
	public boolean isSymbolicLink() {
		return thisRecord.isSymbolicLink();
	}
	
	public String readSymbolicLink() {
		return thisRecord.readSymbolicLink();
	}
	
	public boolean isSpecialFile() {
		return thisRecord.isSpecialFile();
	}

	public AbstractFileFactory getFileFactory() {
		return null; //TODO Make a constructor/factory for ISO9660Files, if needed.
	}

	public SeekableInputStream openInputStream() throws IOException {
		return new ISO9660FileInputStream();
	}

	public OutputStream openOutputStream() throws FileNotFoundException {
		throw new RuntimeException("Not implemented!"); //TODO
	}

	public boolean exists() {
		return true; //TODO
	}

	/* (non-Javadoc)
	 * @see se.syrevio.utils.io.AbstractFile#isRandomAccess()
	 */
	public boolean isRandomAccess() {
		return iso.getStreamHandler().getBackingFile().isRandomAccess();
	}
	
	/* (non-Javadoc)
	 * @see se.syrevio.utils.io.AbstractFile#canRead()
	 */
	public boolean canRead() { //TODO
		return true;
	}
	
	public String getParent() {
		return null; //TODO
	}

	/**
	 * @return the iso
	 */
	public ISO9660 getIsoInstance() {
		return iso;
	}
	
	/**
	 * Returns null when no ISO9660 is set or when looking up the root throws an IOException.
	 */
	public AbstractFile getLocalRoot() {
		try {
			if (iso != null) {
				return iso.getRootDirectory();
			}
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * @return the backingAbstractFile
	 */
	public AbstractFile getBackingAbstractFile() {
		return iso.getStreamHandler().getBackingFile();
	}
	
	
	private ArrayList<ISO9660File> childRecords;
	private String parentPath = null;
	private DirectoryRecord thisRecord;
	private ISO9660 iso;
	private ISO9660File parentFile;
	
	
	/**
	 * Reads one file's data as a bounded stream: position counts bytes handed out and maxPosition
	 * is the record's data size, so reads return -1 once position reaches it even though the image
	 * continues.
	 */
	public class ISO9660FileInputStream extends SeekableInputStream {
		
		/**
		 * Initialized at construction, so opening the stream positions the reader at the file's
		 * first data sector.
		 */
		private ISOReaderStream dataStream =  iso.getStreamHandler().getStreamForSector(ISO9660File.this.thisRecord.firstDataSector);
		private long maxPosition = thisRecord.dataSize;
		private long position = 0; //The position *before* the next read() operation.
				
		public ISO9660FileInputStream() throws IOException {
		}
		
		@Override
		public int read() throws IOException {
			if (position >= maxPosition) {
				return -1;
			} else {
				position++;
				return dataStream.readUnsignedByte();
			}
		}
		
		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			long dataLeft = maxPosition-position;
			if (dataLeft <= 0) {
				return -1;
			} else {
				// Clamps the request to the bytes remaining, e.g. with 100 bytes left a 4096-byte
				// request reads at most 100.
				int actualMaxLength = (int) Math.min(length,(int) Math.min(dataLeft, Integer.MAX_VALUE));
				int readLen = dataStream.read(buffer, offset, actualMaxLength);
				if (readLen != -1) {
					position += readLen;
				}
				return readLen;
			}
		}
		
		@Override
		public int read(byte[] b) throws IOException {
			int dataLeft = (int) Math.min(maxPosition-position, Integer.MAX_VALUE);
			if (dataLeft <= 0)
				return -1;
			int read = dataStream.read(b, 0, Math.min(dataLeft,b.length));
			if (read != -1)
				position += read;
			return read;
		}
		
		@Override
		public boolean canSeekTo(long pos) {
			// Only positions before the data size count as seekable, so the exact end position
			// reports false.
			return pos < maxPosition;
		}
		
		@Override
		public void seek(long pos) throws IOException {
			// Splits the offset into whole 2048-byte sectors and a remainder: pos 5000 opens the
			// stream at the first sector plus 2 and skips 904 bytes.
			long numberOfSectors = pos/2048;
			long remainder = pos % 2048;
			dataStream = iso.getStreamHandler().getStreamForSector(thisRecord.firstDataSector+numberOfSectors);
			if (remainder > 0) {
				dataStream.skipBytes(remainder);
			}
			position = pos;
		}
		
		@Override
		public long getPosition() {
			return position;
		}
		
		@Override
		public long skip(long byteCount) throws IOException {
			long skipped = 0;
			// A zero count skips nothing. A count that can reach no further data (already at the
			// end, or negative) raises EOFException. Otherwise at most the remaining bytes are
			// skipped, and position advances by what was actually skipped.
			if (byteCount != 0) {
				long maxSkip = Math.min(byteCount, maxPosition-position);
				if (maxSkip > 0) {
					skipped = dataStream.skipBytes(maxSkip);
					position += skipped;
				} else {
					throw new EOFException("Skip past EOF.");
				}
			}
			return skipped;
		}
	}
}
