/*
 * Implements AbstractFile over java.io.File, delegating size, name, existence and permission
 * queries to the wrapped file. Input streams are random-access FileSeekableStream instances, and
 * parents, children and located files are each wrapped in a new FileSource.
 */
package se.syrevio.core.image;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Wrapper class for a {@link File}.
 */
public class FileSource extends AbstractFile {
    private File file;

    public FileSource(File file) {
        this.file = file;
    }

    public FileSource(String path) {
        this.file = new File(path);
    }

    /**
     * Creates a source to a new file inside a parent path.
     */
    public FileSource(AbstractFile parent, String name) {
        // Only a FileSource parent has an underlying File to resolve the name against, so any
        // other AbstractFile type is rejected.
        if (!(parent instanceof FileSource))
            throw new RuntimeException("AbstractFile class mismatch");

        File parentFile = ((FileSource) parent).file;
        this.file = new File(parentFile, name);
    }

    @Override
    public AbstractFile getParent() {
        File f = file.getParentFile();
        // A path with no parent component, such as a bare file name, gives null.
        if (f == null) return null;
        return new FileSource(f);
    }

    @Override
    public boolean canWrite() {
        return file.canWrite();
    }

    @Override
    public boolean mkdir() {
        return file.mkdir();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    public File getFile() {
        return file;
    }

    @Override
    public String getPath() {
        return file.getPath();
    }

    @Override
    public long getSize() {
        return file.length();
    }

    @Override
    public FileLocator getLocator() {
        // Each call returns a new factory, which resolves names through the FileSource(parent,
        // name) constructor.
        return new FileSourceFactory();
    }

    /**
     * Returns a {@link se.syrevio.core.image.FileSeekableStream} that seeks
     * by using random file access.
     */
    @Override
    public SeekableInputStream openInputStream() throws FileNotFoundException {
        // Opened read-only; a missing file raises FileNotFoundException from RandomAccessFile
        // rather than returning null.
        return new FileSeekableStream(new RandomAccessFile(file, "r"));
    }

    @Override
    public OutputStream openOutputStream() throws FileNotFoundException {
        // FileOutputStream creates the file or truncates an existing one.
        return new FileOutputStream(file);
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public boolean isRandomAccess() {
        // True because openInputStream returns a stream that can seek to any non-negative
        // position.
        return true;
    }

    @Override
    public boolean canRead() {
        return file.canRead();
    }

    @Override
    public AbstractFile[] listFiles() {
        File[] files = file.listFiles();
        // File.listFiles gives null when this is not a directory or an I/O error occurs, and that
        // null is passed through.
        if (files == null) return null;
        AbstractFile[] r = new AbstractFile[files.length];
        for (int i = 0; i < files.length; i++) {
            r[i] = new FileSource(files[i]);
        }
        return r;
    }
}
