package se.syrevio.core.image;

public class ZipArchiveFactory extends FileLocator {
	@Override
	public AbstractFile locate(AbstractFile poRef, String psChildName) {
		// The reference must be a ZipArchive, or the constructor throws RuntimeException.
		return new ZipArchive(poRef, psChildName);
	}
}
