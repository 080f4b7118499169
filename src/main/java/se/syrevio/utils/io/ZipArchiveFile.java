/*
 * Presents the entries of a zip archive as a directory tree of AbstractFile nodes. The root
 * constructor opens the archive from a file-system file, and loadArchive splits each entry name on
 * File.separator and feeds it to addChild. addChild walks down by directoryLevel and creates
 * placeholder directories for path parts that have no entry yet. When a directory's own entry
 * appears later, its placeholder is converted in place. Names and paths come from the entry and
 * the parent chain, and contents are read through a buffered stream that is not random access.
 */
package se.syrevio.utils.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipArchiveFile extends AbstractFile {
	
	
	
	
	private String basePath = "";
	private ZipFile parentZipFile;
	private ZipArchiveFile parentFile;
	private ZipEntry thisEntry;
	/**
	 * A placeholder stands for a directory that appears in entry paths but has no entry of its own
	 * yet. It carries only a name until convertToRealZipArchiveFile gives it an entry.
	 */
	private String placeholderEntryName = null;
	private boolean isRoot = false;
	private boolean isPlaceholderDirectory = false;
	private int directoryLevel; // depth in the archive tree, the root is 0.
	/**
	 * Filled by addChild; listFiles exposes a copy of it.
	 */
	ArrayList<ZipArchiveFile> childFiles = new ArrayList<ZipArchiveFile>();
	
	
	public ZipArchiveFile(ZipFile parentZipFile, ZipArchiveFile parentFile, ZipEntry thisEntry) {
		super();

		this.parentZipFile = parentZipFile;
		this.parentFile = parentFile;
		this.thisEntry = thisEntry;
		basePath = parentFile.getPath();
		directoryLevel = parentFile.directoryLevel+1;
		
	}
	
	/**
	 * Main entry method to read a zip-file thru a filetree.
	 * @param zipArchive
	 * @throws IOException
	 */
	public ZipArchiveFile(AbstractFile zipArchive) throws IOException {
		super();
		// The exact class is compared, so subclasses of FileSystemFile are rejected too.
		if (!zipArchive.getClass().equals(FileSystemFile.class)) {
			throw new IOException("Can only open file system files for now.");
		}
		File javaIoFile = ((FileSystemFile)zipArchive).getBackingJavaFile();
		parentZipFile = new ZipFile(javaIoFile,ZipFile.OPEN_READ);
		isRoot = true;
		directoryLevel = 0;
		loadArchive();
	}
	/**
	 * TODO: this needs to notify the abstractFile tree it belongs to.
	 */
	
	public ZipArchiveFile(AbstractFile basePath, String extraPath) {
		// Builds a node with a new ZipEntry named from the parent path plus extraPath. For
		// example, parent "docs" and "a.txt" give "docs" + separator + "a.txt", while under the
		// root the name is just "a.txt". The node is not added to the parent's childFiles.
		if (!basePath.getClass().equals(ZipArchiveFile.class)) {
			throw new RuntimeException("Needs existing ZipArchiveFile.");
		}
		parentFile = (ZipArchiveFile) basePath;
		parentZipFile = parentFile.parentZipFile;
		this.basePath = parentFile.getPath();
		String thisEntryPath = parentFile.getPath();
		if (thisEntryPath.equals("")) {
			thisEntryPath += extraPath;
		} else {
			thisEntryPath += File.separator + extraPath;
		}
		thisEntry = new ZipEntry(thisEntryPath);
		directoryLevel = parentFile.directoryLevel + 1;
	}
	
	private ZipArchiveFile(ZipArchiveFile parentFile,ZipFile zipFile, String entryName) {
		parentZipFile = zipFile;
		this.parentFile = parentFile;
		this.placeholderEntryName = entryName;
		this.basePath = parentFile.getPath();
		this.isPlaceholderDirectory=true;
		directoryLevel = parentFile.directoryLevel + 1;
	}
	
	@Override
	public AbstractFileFactory getFileFactory() {
		return new ZipArchiveFileFactory();
	}
	
	/**
	 *TODO: use real path splits and escape characters.
	 */
	public String getPath() {
		// The root's path is empty, so top-level nodes get just their name and deeper nodes join
		// the parent path and name with separatorChar, for example "a" and then "a/b" where the
		// separator is '/'.
		return isRoot ? "" : ( 
				 basePath.equals("") ? getName() : 
				 (basePath + File.separatorChar + getName()) );
	}

	@Override
	public String getName() {
		// The root reports the ZipFile's own name. Entry names keep only their last segment after
		// one trailing separator is dropped, so "a/b/" yields "b".
		String name;
		if (isRoot) {
			name = parentZipFile.getName();
		} else if (isPlaceholderDirectory) {
			name = placeholderEntryName;
		} else {
			name = thisEntry.getName();
			// TODO; there's can a badly made zip archive where a directory
			// has a name like 'blabla//1/', so keept that in mind :X
			if (name.endsWith(File.separator)) {
				name = name.substring(0, name.length() - 1);
			}
			int separatorCharPos = name.lastIndexOf(File.separatorChar);
			if (separatorCharPos != -1) {
				name = name.substring(separatorCharPos + 1);
			}
		}
		
		return name;
	}

	@Override
	public AbstractFile getParentFile() {
		return parentFile;
	}

	@Override
	public String getParent() {
		return (isRoot || parentFile == null) ? null : parentFile.getName();
	}

	@Override
	public SeekableInputStream openInputStream() throws IOException {
		if (isDirectory()) { 
			throw new IOException("Tried to get an input stream from a folder.");
		}
		
		try {
			// Wraps the entry stream in an 8192-byte buffer. An IOException while opening it is
			// rethrown as FileNotFoundException with the same message.
			return new SeekableInputStreamWrapper(new BufferedInputStream(parentZipFile.getInputStream(thisEntry),8192));
		} catch (IOException e) {
			throw new FileNotFoundException(e.getLocalizedMessage());
		}
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		throw new IOException("Writing to zip archives not supported in this version.");
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public boolean isDirectory() {
		return isRoot||isPlaceholderDirectory||thisEntry.isDirectory();
	}

	@Override
	public long length() {
		if (isRoot||isPlaceholderDirectory) { return 0; }
		// ZipEntry.getSize returns -1 when the size is unknown.
		return thisEntry.getSize();
	}
	
	private void loadArchive() {
		
		if (!isRoot) {
			return;
		} else {
			
			Enumeration<? extends ZipEntry> zipEntriesEnum = parentZipFile.entries();
			ArrayList<? extends ZipEntry> zipFiles = Collections.list(zipEntriesEnum);
			for (ZipEntry z : zipFiles) {
				String name = z.getName();
				//special handling:
				if (name.endsWith(File.separator)) {
					name = name.substring(0, name.length() - 1);
				}
				// A trailing separator is trimmed first, so a directory entry "a/b/" splits into
				// the same parts as "a/b".
				String[] pathParts = name.split(File.separator);
				addChild(pathParts,z);
			}
		}
	}

	/**
	 * So, PLEASE don't abuse this method, doh. (I should create an interface or something instead)
	 * Traverse down the filetree, creating directories as needed. Replace directories.
	 * @param pathElements
	 * @param zipEntry
	 * @return
	 */
	public boolean addChild(String[] pathElements, ZipEntry zipEntry) {
		// Example: on the root (level 0), "a/b/c.txt" splits into three parts. No child named "a"
		// exists, so placeholder "a" at level 1 is created and recursed into, and it creates
		// placeholder "b" at level 2. There, three parts equal level + 1, so a real child for
		// c.txt is added. A later entry "a/" has one part, which equals level + 1 on the root, so
		// placeholder "a" is converted rather than duplicated.
		if (pathElements.length == directoryLevel) {
			// Our file could belong to this directory.
			convertToRealZipArchiveFile(zipEntry);
		} else if (pathElements.length == directoryLevel+1) {
			// There's a direct link to the zipentry. A placeholder made for it by earlier entries
			// becomes real.
			for (ZipArchiveFile child : childFiles) {
				if (child.isPlaceholderDirectory && child.getName().equals(pathElements[directoryLevel])) {
					child.convertToRealZipArchiveFile(zipEntry);
					return true;
				}
			}
			childFiles.add(new ZipArchiveFile(parentZipFile,this,zipEntry));
			
		} else {
			boolean childFound=false;
			//try to find a child to traverse down in the tree
			for (ZipArchiveFile child : childFiles) {
				// The first child with a matching name is followed, whether it is a placeholder or
				// real.
				if (child.getName().equals(pathElements[directoryLevel])) {
					child.addChild(pathElements, zipEntry);
					childFound=true;
					break;
				}
			}
			if (!childFound) {
				ZipArchiveFile newChild = new ZipArchiveFile(this, parentZipFile, pathElements[directoryLevel]);
				childFiles.add(newChild);
				newChild.addChild(pathElements, zipEntry);
			}
			
		}
		return true;
	}
	
	private void convertToRealZipArchiveFile(ZipEntry zipEntry) {
		if (!isPlaceholderDirectory) {
			// Only placeholders are converted; a node that already has an entry keeps it and only
			// logs.
			System.out.println("ERROR!!!1");
		} else {
			System.out.println("Convert "+getPath()+" to real using "+zipEntry.getName());
			this.thisEntry = zipEntry;
			this.placeholderEntryName = null;
			isPlaceholderDirectory = false;
		}
		
	}
	
	@Override
	public AbstractFile[] listFiles() throws IOException {
		// Files return null; directories return a new array of their current children.
		return !isDirectory() ? null :
			childFiles.toArray(new AbstractFile[childFiles.size()]);
	}

	@Override
	public boolean isRandomAccess() {
		return false;
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public String getAbstractFileClassIdentifier() {
		return "zip file";
	}
	public String getArchiveName() {
		return parentZipFile == null ? "" : parentZipFile.getName();
	}

	@Override
	public AbstractFile getLocalRoot() {
		// Walks up the parentFile links to the root; a non-root node without a parent yields null.
		return isRoot ? this : parentFile != null ? parentFile.getLocalRoot() : null;
	}
	@Override
	public Comparator getDefaultForReadingComparator() {
		return new ZipReadComparator();
	}
	/**
	 * Orders directories before files, shallower directories first by the separator count in their
	 * path, and files by position id.
	 */
	public static class ZipReadComparator implements Comparator<ZipArchiveFile> {
		private int countSeparators(String s)  {
			int count = 0;
			for(int i =0; i< s.length(); i++) {
			   if(s.charAt(i) == File.separatorChar) {
			        count++;
			   }
			}
			return count;
		}
		@Override
		public int compare(ZipArchiveFile o1, ZipArchiveFile o2) {
			boolean o1isDirectory = o1.isDirectory();
			boolean o2isDirectory = o2.isDirectory();
			int i;
			if (o1isDirectory && o2isDirectory) {
				int ps1 = countSeparators(o1.getPath());
				int ps2 = countSeparators(o2.getPath());
				i = ps1-ps2;
			} else if (o1isDirectory) {
				i = -1;
			} else if (o2isDirectory) {
				i = 1;
			} else {
				// The long difference is reduced modulo Integer.MAX_VALUE before the cast, so it
				// fits in an int and keeps its sign.
				i = (int) ((o1.getPositionId() - o2.getPositionId())%Integer.MAX_VALUE);
			}
			return i;
		}
		
	}

}
