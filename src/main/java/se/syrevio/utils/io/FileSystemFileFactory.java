/*
 * Creates FileSystemFile instances from a path, or from a FileSystemFile base plus a relative
 * path.
 */
package se.syrevio.utils.io;

/**
 * File system file factory
 */
public class FileSystemFileFactory extends AbstractFileFactory {
    @Override
    public AbstractFile newFile(String path) {
        return new FileSystemFile(path);
    }

    @Override
    public AbstractFile newFile(AbstractFile basePath, String extraPath) {
        return new FileSystemFile(basePath, extraPath);
    }
}
