package se.syrevio.core.image;

import java.text.ParseException;

import se.syrevio.cynolor.R;
import se.syrevio.cynolor.ResourceException;
import se.syrevio.util.file.toc.Toc;
import se.syrevio.util.file.toc.TocFile;
import se.syrevio.util.file.toc.Track;

public class TocBuilder {
	private Toc toc;
	private String name;

	public TocBuilder(Toc toc, String name) {
		this.toc = toc;
		this.name = name;
	}

	/**
	 * Creates the new toc with a single file
	 * @throws ParseException
	 */
	public Toc buildToc() throws ParseException, ResourceException {
		// validate returns a resource id for the error message; any nonzero id aborts the merge.
		int errMsg = validate();
		if (errMsg > 0) throw new ResourceException(R.string.error, errMsg);
		Toc newToc = new Toc();
		TocFile tf = new TocFile();
		tf.name = name;
		newToc.addFile(tf);
		// Concatenates every file's tracks into one file, in file order.
		for (TocFile origFile:toc.getFiles()) {
			for (Track t: origFile.getTracks()) {
				// tf.size holds the bytes of all preceding files, so dividing by the sector size
				// gives their length in sectors. For example, 1000 sectors of 2352 bytes give
				// 2352000 / 2352 = 1000. validate makes this division exact.
				tf.addTrack(t.offsetBy(tf.size / t.sectorSize));
			}
			// Size grows only after the file's tracks are added, so those tracks are shifted past
			// preceding files only.
			tf.size += origFile.size;
		}
		return newToc;
	}
	
	/**
	 * Runs checks for whether it is possible to merge the files.
	 * @return resource id for error message, or 0 if no error.
	 */
	public int validate() {
		// A single file has nothing to merge.
		if (!toc.hasMultipleFiles()) return R.string.does_not_contain_multiple_files;
		long sectorSize = 0;
		for (TocFile file:toc.getFiles()) {
			// A size of -1 marks a file that was not found.
			if (file.size == -1) return R.string.could_not_find_all_files;
			for (Track t:file.getTracks())	{
				// Every track in every file must share one sector size.
				if (sectorSize > 0 && sectorSize != t.sectorSize) return R.string.different_track_sizes;
				sectorSize = t.sectorSize;
			}
			// Only checked once a sector size is known, carried over from earlier files.
			if (sectorSize > 0 && file.size % sectorSize != 0) return R.string.filesize_is_wrong;
		}
		return 0;
	}
}
