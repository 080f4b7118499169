/*
 * Merges the track files listed in a CD image's table of contents into one bin file and writes a
 * matching cue sheet beside it. The constructor derives the cue path from the bin path.
 * doInBackground checks that the source is a CdImage with a toc and that neither output exists.
 * mergeTracks then builds a new toc that names the bin, finds each track beside the source,
 * generates the cue text and appends the tracks in order to the bin with progress. Failures are
 * kept in error and sent to onError; success calls onMerged with both files.
 */
package se.syrevio.cynolor.extract;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;

import se.syrevio.util.Util;
import se.syrevio.core.image.AbstractFile;
import se.syrevio.core.image.CdImage;
import se.syrevio.core.image.CueSheetWriter;
import se.syrevio.core.image.TocBuilder;
import se.syrevio.util.file.toc.Toc;
import se.syrevio.util.file.toc.TocFile;
import se.syrevio.cynolor.R;
import se.syrevio.cynolor.ResourceException;

public class MergeBinTask extends AsyncTask<Void, Integer, Void> {
    public interface Listener {
        void onStatus(int res, CharSequence extra);
        void onMerged(final File binFile, final File cueFile);
        void onError(Throwable e);
        void onCancelled();
        void onProgressMax(int max);
        void onProgress(int percent);
    }

    private Listener listener;
    private AbstractFile source;
    private File binFile;
    private File cueFile;
    private CharSequence statusText;
    private int statusRes;
    private Throwable error = null;

    public MergeBinTask(final Listener listener, final AbstractFile input, final File binFile) {
        super();
        this.listener=listener;
        this.source=input;
        this.binFile=binFile;
        // The cue path is the bin path passed through Util.stripExtension with ".cue" appended.
        String cuePath = Util.stripExtension(binFile.getAbsolutePath()) + ".cue";
        this.cueFile =new File(cuePath);
    }

    @Override
    protected Void doInBackground(final Void... params) {
        Log.d("MergeBinAsyncTask", "Starting..");
        try {
            if(!(this.source instanceof CdImage))
                throw new ResourceException(R.string.error, R.string.failed_to_recognize_file);
            final Toc toc = ((CdImage)this.source).getToc();
            if(toc==null)
                throw new ResourceException(R.string.error, R.string.failed_to_open_image);
            // Refuses to start if either output already exists, so neither file is ever
            // overwritten.
            if(binFile.exists() || cueFile.exists()) {
                throw new ResourceException(R.string.error, R.string.file_exists);
            }
            mergeTracks(toc);
        } catch(Throwable e) {
            error =e;
        }
        if(error ==null)
            Log.d("MergeBinAsyncTask","Exiting with no errors");
        else {
            Log.d("MergeBinAsyncTask","Exiting with error");
            error.printStackTrace();
        }
        return null;
    }

    private void writeCue(final String cue) throws IOException {
        BufferedOutputStream cos = new BufferedOutputStream(new FileOutputStream(this.cueFile), 8192);
        // String.getBytes() with no argument encodes the cue text in the platform default charset.
        final byte cueArray[] = cue.getBytes();
        cos.write(cueArray, 0, cueArray.length);
        cos.close();
    }

    /**
     * Every track is found and sized, and the cue text is generated, before the bin is opened, so
     * these failures leave no output behind.
     */
    private void mergeTracks(final Toc toc) throws IOException, ParseException, CueSheetWriter.CueWriteException, ResourceException {
        final Toc newToc=new TocBuilder(toc, this.binFile.getName()).buildToc();
        final AbstractFile parent = source.getParent();
        // Tracks are looked up beside the source. A missing parent or any missing or unreadable
        // track aborts before the bin is created.
        if( parent == null || !parent.canRead() )
            throw new ResourceException(R.string.error, R.string.failed_to_list_files);
        // The sum of all track sizes is the denominator for progress across the whole merge.
        long size=0;
        final ArrayList<AbstractFile> files = new ArrayList<>();
        for (TocFile tf : toc.getFiles()) {
            Log.d("MergeBinAsyncTask", "Merging file " + tf.name);
            final AbstractFile f = parent.findChild(tf.name, true);
            if (f == null || !f.exists() || !f.canRead()) {
                throw new ResourceException(R.string.error, R.string.failed_to_open_image);
            }
            size += f.getSize();
            files.add(f);
        }
        final String cue=new CueSheetWriter(newToc).write();
        if(cue.isEmpty()) {
            throw new ResourceException(R.string.error, R.string.failed_to_generate_cue_file);
        }
        publishProgress(MERGE_DONE);
        long executedSize=0;
        try (final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(this.binFile), 8192)) {
            for (AbstractFile track :files) {
                statusRes=R.string.merging_bin_from;
                statusText=track.getName();
                publishProgress(MERGE_STATUS);
                // executedSize carries the bytes of earlier tracks, so progress keeps rising
                // across tracks; it grows by each track's getSize, not by the bytes actually
                // copied.
                copyTrack(track, bos, executedSize, size);
                executedSize+=track.getSize();
                if (isCancelled())
                    break;
            }
            bos.close();
        }
        // The cue is written only after the bin is closed, and not after a cancel.
        if (!isCancelled())
            writeCue(cue);
    }

    private static final int MERGE_BYTE_PROGRESS = 4;
    private static final int MERGE_STATUS = 1;
    private static final int MERGE_DONE=2;

    /**
     * The buffer is flushed after every write, and progress goes out on every 501st read. For
     * example, with written at 100 MB, 50 MB copied from this track and a total of 400 MB, it
     * publishes 37.
     */
    private void copyTrack(final AbstractFile inputFile, final BufferedOutputStream bos, final long written, final long total) throws IOException {
        try (final InputStream is = inputFile.openInputStream()) {
            final float percentPerByte = 100f / total;
            final byte[] buffer = new byte[8192];
            int i =0, executedSize =0;
            while(true) {
                final int r = is.read(buffer, 0, buffer.length);
                if (r == -1)
                    break;
                bos.write(buffer, 0, r);
                executedSize += r;
                bos.flush();
                if (i++ != 500) {
                    continue;
                }
                i=0;
                publishProgress(MERGE_BYTE_PROGRESS, (int) ((written + executedSize) * percentPerByte));
                // A cancel stops this copy, and mergeTracks then stops the track loop as well.
                if (isCancelled())
                    break;
            }
        }
    }

    @Override
    protected void onPostExecute(final Void result) {
        showResult(result);
    }

    @SuppressWarnings("unused")
    protected void showResult(final Void result) {
        // Reached only without a cancel, since AsyncTask routes a cancelled task to onCancelled.
        if(this.error ==null)
            listener.onMerged(this.binFile, this.cueFile);
        else
            listener.onError(this.error);
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }

    @Override
    protected void onProgressUpdate(final Integer... values) {
        switch(values[0]) {
            case MERGE_STATUS:
                listener.onStatus(statusRes,statusText);
                break;
            case MERGE_DONE:
                listener.onProgressMax(100);
                break;
            case MERGE_BYTE_PROGRESS:
                // values[1] is the percentage computed in copyTrack.
                listener.onProgress(values[1]);
                break;
            default:
                break;
        }
    }
}
