/*
 * Builds a read-only, in-memory directory tree over the entries of a zip file on disk. The public
 * constructor opens the archive, and loadEntries splits each entry name on the separator and
 * passes it to addEntry, which descends one path segment per level using each node's depth. A
 * directory that appears in a deeper path before its own entry is created as a virtual node named
 * by its segment, and it becomes real when that entry turns up. All nodes share the root's
 * ZipFile, and each keeps its parent's path as it was at construction. Reading goes through
 * ZipFile streams, and writing always throws.
 */
package se.syrevio.core.image;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import se.syrevio.util.Util;

/**
 * A very basic zip archive filesystem driver. Writing to the archive is not supported.
 */
public class ZipArchive extends AbstractFile {
	
	private ZipFile zipFile;
	private ZipArchive parent;
	private ZipEntry entry;
	private int depth;
	private String parentPath = "";
	private String virtualName = null;
	private boolean isRoot = false;
	private boolean isVirtual = false;
	private ArrayList<ZipArchive> children = new ArrayList<ZipArchive>();
	
		
	/**
	 * Creates a real child for addEntry. parentPath is a snapshot of the parent's path taken now,
	 * so the parent must already be placed in the tree.
	 */
	private ZipArchive(ZipFile zipFile, ZipArchive parent, ZipEntry entry) {
		this.zipFile = zipFile;
		this.parent = parent;
		this.entry = entry;
		parentPath = parent.getPath();
		depth = parent.depth + 1;
	}
	
	/**
	 * Opens the root node. Only a FileSource has a java.io.File to hand to ZipFile, so any other
	 * AbstractFile is refused before the archive is read.
	 */
	public ZipArchive(AbstractFile file) throws IOException {
		if (!(file instanceof FileSource)) {
			throw new IOException("Can only open file system files for now.");
		}
		File diskFile = ((FileSource)file).getFile();
		zipFile = new ZipFile(diskFile, ZipFile.OPEN_READ);
		isRoot = true;
		depth = 0;
		loadEntries();
	}

	/**
	 * Used by ZipArchiveFactory.locate. It builds a node from a fresh ZipEntry with the joined
	 * path rather than one read from the archive, and it does not add the node to the parent's
	 * children. The parent must be exactly ZipArchive, not a subclass.
	 */
	ZipArchive(AbstractFile parentFile, String name) {
		if (!parentFile.getClass().equals(ZipArchive.class)) {
			throw new RuntimeException("Needs existing ZipArchiveFile.");
		}
		parent = (ZipArchive)parentFile;
		zipFile = parent.zipFile;
		parentPath = parent.getPath();
		String path = parent.getPath();
		// Under the root the parent path is empty, so the entry name is just name; otherwise it is
		// "parent/name".
		if (path.equals("")) {
			path = "";
		} else {
			path += File.separator;
		}
		path = path + name;
		entry = new ZipEntry(path);
		depth = parent.depth + 1;
	}

	/**
	 * Creates a placeholder directory for a path segment that has no zip entry yet.
	 */
	private ZipArchive(ZipArchive parent, ZipFile zipFile, String virtualName) {
		this.zipFile = zipFile;
		this.parent = parent;
		this.virtualName = virtualName;
		parentPath = parent.getPath();
		isVirtual = true;
		depth = parent.depth + 1;
	}

	/**
	 * Turns a placeholder into a real node by attaching its entry, and keeps the children it
	 * already collected.
	 */
	private void materialize(ZipEntry entry) {
		if (!isVirtual) {
			System.out.println("ERROR");
			return;
		}
		System.out.println("Convert " + getPath() +  " to real using " + entry.getName());
		this.entry = entry;
		virtualName = null;
		isVirtual = false;
	}

	/**
	 * For "a/b/c.bin", parts is [a, b, c.bin]. At the root (depth 0) no child "a" exists, so a
	 * virtual "a" is made at depth 1. It has no "b", so it makes a virtual "b" at depth 2, and
	 * there the length equals depth + 1, so "c.bin" is added as a real child. A later "a/" entry
	 * gives [a], which materializes the virtual "a".
	 */
	private void addEntry(String[] parts, ZipEntry entry) {
		if (parts.length == depth) {
			materialize(entry);
			return;
		}
		boolean found = false;
		if (parts.length == depth + 1) {
			// A directory entry listed after its contents turns the virtual directory into a real one.
			for (ZipArchive zfs: children) {
				if (zfs.isVirtual && zfs.getName().equals(parts[depth])) {
					zfs.materialize(entry);
					return;
				}
			}
			children.add(new ZipArchive(zipFile, this, entry));
			return;
		}
		// Matches any child by name, real or virtual, and recurses into it.
		for (ZipArchive zfs: children) {
			if (zfs.getName().equals(parts[depth])) {
				zfs.addEntry(parts, entry);
				found = true;
				break;
			}
		}
		if (!found) {
			ZipArchive newDir = new ZipArchive(this, zipFile, parts[depth]);
			children.add(newDir);
			newDir.addEntry(parts, entry);
		}
	}
	
	private void loadEntries() {
		if (!isRoot) {
			return;
		}
		for (ZipEntry entry : Collections.list(zipFile.entries())) {
			String path = entry.getName();
			// Strips a trailing separator so that a directory entry splits into the same segments
			// as its path.
			if (path.endsWith(File.separator))
				path = path.substring(0, path.length() - 1);
			String[] parts = path.split(File.separator);
			addEntry(parts, entry);
		}
	}
	
	private String zipFilePath() {
		if (zipFile == null) 
			return "";
		return Util.baseName(zipFile.getName());
	}
	
	@Override
	public AbstractFile getParent() {
		return parent;
	}

	@Override
	public Comparator getComparator() {
		return new ZipEntryComparator();
	}

	/**
	 * For a real entry, returns the last segment after trimming a trailing separator, so "a/b/"
	 * gives "b". The root returns the ZipFile's own name.
	 */
	@Override
	public String getName() {
		if (isRoot)
			return zipFile.getName();
		if (isVirtual)
			return virtualName;
		String e = entry.getName();
		if (e.endsWith(File.separator)) {
			e = e.substring(0, e.length() - 1);
		}
		int p = e.lastIndexOf(File.separatorChar);
		if (p != -1) {
			e = e.substring(p + 1);
		}
		return e;
	}

	@Override
	public boolean isDirectory() {
		return isRoot || isVirtual || entry.isDirectory();
	}

	/**
	 * The root's path is empty, so top-level children get no leading separator, and a child "b"
	 * under "a" gets "a" + separator + "b".
	 */
	@Override
	public String getPath() {
		if (isRoot)
			return "";
		if (parentPath.equals(""))
			return getName();
		return parentPath + File.separatorChar + getName();
	}

	/**
	 * Root and virtual directories have no entry, so they report 0.
	 */
	@Override
	public long getSize() {
		if (isRoot || isVirtual)
			return 0;
		return entry.getSize();
	}

	@Override
	public FileLocator getLocator() {
		return new ZipArchiveFactory();
	}

	/**
	 * Directories are refused. An IOException from the archive is rethrown as
	 * FileNotFoundException with the same message.
	 */
	@Override
	public SeekableInputStream openInputStream() throws IOException {
		if (isDirectory())
			throw new IOException("Tried to get an input stream from a folder.");
		try {
			// Does not support seekable streams, just return this raw stream.
			return new InputStreamSeekableStream(new BufferedInputStream(zipFile.getInputStream(entry), 8192));
		} catch (IOException e) {
			throw new FileNotFoundException(e.getLocalizedMessage());
		}
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		throw new IOException("Writing to zip archives not supported in this version.");
	}

	/**
	 * Returns true even for nodes built by locate whose path is not in the archive.
	 */
	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public boolean isRandomAccess() {
		return false;
	}

	@Override
	public boolean canRead() {
		return true;
	}

	/**
	 * Walks up parent links to the node opened from disk. It returns null only for a node with
	 * neither a root flag nor a parent.
	 */
	@Override
	public AbstractFile getRoot() {
		if (isRoot) 
			return this;
		if (parent != null)
			return parent.getRoot();
		return null;
	}
	
	@Override
	public String getDisplayPath() {
		// For an archive whose base name is disc.zip and a path a/b, this gives "[disc.zip]:/a/b".
		return "[" + zipFilePath() + "]:/" + getPath();
	}

	@Override
	public boolean isVolume() {
		return true;
	}

	/**
	 * Files return null. Directories return a new array of their children in the order the archive
	 * listed their entries.
	 */
	@Override
	public AbstractFile[] listFiles() {
		if (!isDirectory()) {
			return null;
		}
		return children.toArray(new AbstractFile[ children.size() ] );
	}

	/**
	 * Directories sort first, shallower ones before deeper ones; files sort by getPositionId.
	 */
	public static class ZipEntryComparator implements Comparator {
		private int countSeparators(String in) {
			int c = 0;
			for (int i = 0; i < in.length(); i++) {
				if (in.charAt(i) == File.separatorChar) {
					c++;
				}
			}
			return c;
		}
		
		/**
		 * Two directories compare by separator count, so "a" against "a/b" gives 0 - 1 = -1. A
		 * directory always precedes a file. The position-id difference is reduced modulo
		 * Integer.MAX_VALUE, which keeps it within int range before the cast.
		 */
		public int compareEntries(ZipArchive t1, ZipArchive t2) {
			final boolean dir1 = t1.isDirectory();
			final boolean dir2 = t2.isDirectory();
	        if (dir1 && dir2) {
	        	return countSeparators(t1.getPath()) - countSeparators(t2.getPath());
	        }
	        if (dir1) return -1;
	        if (dir2) return 1;
			return (int)((t1.getPositionId() - t2.getPositionId()) % Integer.MAX_VALUE);
		}

		@Override
		public int compare(Object object1, Object object2) {
			return compareEntries((ZipArchive) object1, (ZipArchive) object2);
		}
	}
}
