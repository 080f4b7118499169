package se.syrevio.core.image;

/**
 * Locates files relative to a parent {@link se.syrevio.core.image.FileSource}.
 */
public class FileSourceFactory extends FileLocator {
    @Override
    public AbstractFile locate(AbstractFile parent, String filename) {
        // Throws RuntimeException when the parent is not a FileSource. The located file need not
        // exist.
        return new FileSource(parent, filename);
    }
}
