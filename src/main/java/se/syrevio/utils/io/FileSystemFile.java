/*
 * Adapts java.io.File to AbstractFile, passing path, existence, size, permission and directory
 * operations straight to the wrapped File and wrapping any File results back into FileSystemFile.
 * Reads go through a read-only RandomAccessFile wrapped as a seekable stream, which is why
 * isRandomAccess reports true. Writes use a plain FileOutputStream. getFileFactory hands out a
 * FileSystemFileFactory so callers can create related files of the same kind.
 */
package se.syrevio.utils.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

// Implementation for java.io.File
public class FileSystemFile extends AbstractFile {
    private File backingFile;

    public FileSystemFile(String path) {
        this.backingFile = new File(path);
    }

    public FileSystemFile(AbstractFile basePath, String extraPath) {
        // The class must match exactly, so subclasses of FileSystemFile are rejected as well as
        // other AbstractFile types.
        if (!basePath.getClass().equals(FileSystemFile.class)) {
            throw new RuntimeException("AbstractFile class mismatch");
        }
        final File basePathFile = ((FileSystemFile) basePath).backingFile;
        // extraPath is resolved relative to the base file's path.
        backingFile = new File(basePathFile, extraPath);
    }

    public FileSystemFile(File backingFile) {
        this.backingFile = backingFile;
    }

    public File getBackingJavaFile() {
        return backingFile;
    }

    @Override
    public AbstractFileFactory getFileFactory() {
        // A new factory is returned on each call.
        return new FileSystemFileFactory();
    }

    @Override
    public String getPath() {
        return backingFile.getPath();
    }

    @Override
    public String getName() {
        return backingFile.getName();
    }

    @Override
    public String getParent() {
        return backingFile.getParent();
    }

    @Override
    public AbstractFile getParentFile() {
        final File parentBackingFile = backingFile.getParentFile();
        // A root or single-name path has no parent File, so null is returned rather than a
        // wrapper.
        return parentBackingFile == null ? null : new FileSystemFile(parentBackingFile);
    }

    @Override
    public SeekableInputStream openInputStream() throws FileNotFoundException {
        // Mode "r" throws FileNotFoundException when the file is missing, is a directory or cannot
        // be read.
        return new SeekableInputStreamRandomAccessFile(new RandomAccessFile(backingFile, "r"));
    }

    @Override
    public OutputStream openOutputStream() throws FileNotFoundException {
        // FileOutputStream replaces any existing content of the file.
        return new FileOutputStream(backingFile);
    }

    @Override
    public boolean exists() {
        return backingFile.exists();
    }

    @Override
    public boolean isDirectory() {
        return backingFile.isDirectory();
    }

    @Override
    public long length() {
        return backingFile.length();
    }

    @Override
    public boolean mkdir() {
        return backingFile.mkdir();
    }

    @Override
    public boolean mkdirs() {
        return backingFile.mkdirs();
    }

    @Override
    public boolean isRandomAccess() {
        return true;
    }

    @Override
    public AbstractFile[] listFiles() throws IOException {
        final File[] files = backingFile.listFiles();
        final AbstractFile abstractFiles[];
        // File.listFiles gives null when the path is not a directory or listing fails; that null
        // is passed on rather than turned into an empty array.
        if (files == null) {
            abstractFiles = null;
        } else {
            abstractFiles = new AbstractFile[files.length];
            for (int i = 0; i < files.length; i++) {
                abstractFiles[i] = new FileSystemFile(files[i]);
            }
        }
        return abstractFiles;
    }

    @Override
    public boolean canRead() {
        return backingFile.canRead();
    }

    @Override
    public boolean canWrite() {
        return backingFile.canWrite();
    }

    @Override
    public String getAbstractFileClassIdentifier() {
        return "File system file.";
    }
}
