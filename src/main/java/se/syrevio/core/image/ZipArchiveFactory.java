package se.syrevio.core.image;

public class ZipArchiveFactory extends FileLocator {
	@Override
	public AbstractFile locate(AbstractFile parent, String name) {
		// The parent must be a ZipArchive, or the constructor throws RuntimeException.
		return new ZipArchive(parent, name);
	}
}
