package se.syrevio.utils.io;

/**
 * An object that can find and create AbstractFiles on the current filesystem.
 *
 */
public abstract class AbstractFileFactory 
{
	/**
	 * Creates a new AbstractFile.
	 * @param filename The filename, absolute or relative (in which case the application's working
	 * directory will be used.)
	 * @see File
	 * @return A new AbstractFile encapsulating filename. You need to call .openXXXStream. if
	 * it can't be found.
	 */
	public abstract AbstractFile newFile(String filename);
	
	
	/**
	 * Creates a new AbstractFile relative to parent.
	 * @see File
	 * @param parent
	 * @param filename
	 * @return
	 */
	public abstract AbstractFile newFile(AbstractFile parent, String filename);
}
