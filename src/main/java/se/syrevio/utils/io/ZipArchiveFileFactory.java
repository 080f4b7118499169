/*
 * Creates zip nodes only relative to an existing ZipArchiveFile; a plain path string yields null.
 */
package se.syrevio.utils.io;

public class ZipArchiveFileFactory extends AbstractFileFactory {

	@Override
	public AbstractFile newFile(String path) {
		return null;
	}

	@Override
	public AbstractFile newFile(AbstractFile basePath, String extraPath) {
		return new ZipArchiveFile(basePath, extraPath);
	}

}
