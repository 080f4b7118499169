package se.syrevio.utils.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Comparator;

/**
 * Abstraction of file access.
 * Not everything in java.io.File is in here.
 *
 */
public abstract class AbstractFile
{
	//
	// Abstract to implement
	// =====================
	//
	
	/**
	 * Returns a name that can be used to identify the type of
	 * AbstractFile (i.e. "LocalAbstractFile").
	 * @return
	 */
	public String getAbstractFileClassIdentifier() { return "default class identifier"; }
	
	/**
	 * Returns true if this file object is open and the metadata (such as createdby, filetype
	 * and so on) can be read.
	 * @return
	 */
	public abstract boolean canRead();
	
	/**
	 * Defaults to false even though openOutputStream is abstract; writable subclasses must
	 * override this.
	 */
	public boolean canWrite() { return false; }
	
	public abstract boolean exists();
	
	public abstract long length();
	
	public abstract boolean isDirectory();
	
	public boolean isSpecialFile() { return false; }
	
	public boolean isSymbolicLink() { return false; }
	
	/**
	 * Equivalent to java.io.File's getParent
	 * @return
	 */
	public abstract String getParent();
	
	/**
	 * Equivalent to java.io.File's getParentFile
	 * @return
	 */
	public abstract AbstractFile getParentFile();
	
	/**
	 * Equivalent to java.io.File's getPath
	 * @return
	 */
	public abstract String getPath();
	
	/**
	 * Equivalent to java.io.File's getName (i.e. the name, not the path)
	 * @return
	 */
	public abstract String getName();

	/**
	 * Returns the value returned by readSymbolicLink on native filesystems (Unix). 
	 * Can be null on other systems.
	 * @return
	 */
	public String readSymbolicLink() { return null; }
	
	/**
	 * findFileCaseInsensitive treats a null result like an empty directory.
	 */
	public abstract AbstractFile[] listFiles() throws IOException;
	
	public abstract AbstractFileFactory getFileFactory();
	
	/**
	 * Both default to false, meaning nothing was created.
	 */
	public boolean mkdir() { return false; }
	public boolean mkdirs() { return false; }
	
	/**
	 * Returns true if this is backed by a SeekableInputStream instead of a
	 * regular InputStream.
	 */
	public abstract boolean isRandomAccess();
	
	/**
	 * Opens an input stream on the file.
	 * 
	 * @return
	 * @throws IOException
	 */
	public abstract SeekableInputStream openInputStream() throws IOException;

	public abstract OutputStream openOutputStream() throws IOException;
	
	/**
	 * Returns null unless overridden, so callers must handle null.
	 */
	public Comparator getDefaultForReadingComparator() { return null; }
	
	/**
	 * Shared by every AbstractFile of every subclass; each default getPositionId call uses up one
	 * value.
	 */
	static long generalPositionId = 0;
	/**
	 * This sould return a number that remains identical for all instances
	 * referring to the same "file" in the backing storage. This is used
	 * to determine when files are related. The general rules are:
	 * 
	 * * AbstractFileChunks/JointAbstractFiles must return the same number
	 *   as the "real" file. This is important when sorting files by Position.
	 * * getAbstractFileClassIdentifier()+getName()+getParent() is guaranteed to
	 *   be unique for the same "position id" backing. This can be a problem
	 *   for a CDWafer containing several CDSlices as one file may map to
	 *   multiple positions in the CDWafer (such as when a file spans a slice
	 *   split). These files must be related, but cannot be allowed to have
	 *   duplicate IDs.
	 *   
	 * Returns a global counter by default.
	 * 
	 * @return
	 */
	public long getPositionId() { return generalPositionId++; }
	
	/**
	 * Let's us discover which filesystem we're connected to. On Unix the root filesystem
	 * must be treated differently from other remote filesystems (as special files and such
	 * must be skipped).
	 * @return
	 */
	public AbstractFile getLocalRoot() { return null; }
	
	/**
	 * Allows us to cast. This is required when relatively deep structures already are abstracted
	 * into this structure but we might want to know more about that object later.
	 * 
	 * Returns null by default.
	 * 
	 * @return
	 */
	public AbstractFile getBackingAbstractFile() { return null; }
	
	/**
	 * Defaults to true; subclasses that cannot seek far must override this.
	 */
	public boolean supportsLongSeeks() { return true; }
	
	public AbstractFile()
	{
	}
}
