/*
 * Copies a raw CD image out as a single file on a background thread, with the output file set
 * through setOutFile. openImage accepts only images whose data track is raw or of unknown mode,
 * and throws a ResourceException for cooked, audio or unrecognized tracks. writeIso then streams
 * the image's input stream to outFile and publishes percent progress based on the data track size.
 * Any throwable is kept in error, and onPostExecute reports either onFileReady with the file or
 * onError. setOutFile must be called before execute, because writeIso reads outFile.
 */
package se.syrevio.cynolor.extract;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import se.syrevio.core.image.AbstractFile;
import se.syrevio.core.image.CdImage;
import se.syrevio.util.file.toc.Track;
import se.syrevio.cynolor.R;
import se.syrevio.cynolor.ResourceException;

public class ExtractFileTask extends AsyncTask<Void, Integer, Void> {

    public interface Listener {
        void onStatus(int res, CharSequence extra);
        void onFileReady(File outFile);
        void onError(Throwable e);
        void onCancelled();
        void onProgressMax(int max);
        void onProgress(int percent);
    }

    private Listener listener;
    private AbstractFile source;
    private File outFile = null;
    private CharSequence statusText;
    private int statusRes;
    private Throwable error = null;



    /**
     * outFile is not set here; see setOutFile.
     */
    public ExtractFileTask(final Listener listener, final AbstractFile input) {
        super();
        this.listener=listener;
        this.source =input;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        try {
            final CdImage image = openImage();
            if( image != null)
                writeIso(image);
        } catch(Throwable e) {
            error=e;
        }
        return null;
    }

    /**
     * Progress uses the data track size, or the whole image size when the track size is negative
     * or 9999999; a size of 0 or less is an error. For example, a size of 700,000,000 and s of
     * 350,000,000 publish 50.
     */
    private void writeIso(final CdImage image) throws IOException {
        BufferedOutputStream out=null;
        InputStream in=null;
        // Sets the progress maximum to 100 before any byte progress arrives.
        publishProgress(EXTRACT_DONE);

        statusRes=R.string.writingisoto;
        statusText=outFile.getName();
        publishProgress(EXTRACT_STATUS);
        long size = image.getDataTrack().size;
        // 9999999 marks a track size that is not known
        if( size < 0 || size == 9999999L ) {
            size=image.getSize();
        }
        if(size <= 0) {
            throw new IOException("Size is 0.");
        }
        final float percentPerByte = 100f / size;
        try {
            in = image.openInputStream();

            out = new BufferedOutputStream(new FileOutputStream(outFile),8192);
            final byte[] buffer = new byte[8192];
            int i=0;
            long s=0;

            while(true) {
                final int r = in.read(buffer, 0, buffer.length);
                if(r==-1)
                    break;
                out.write(buffer, 0, r);
                s+=r;
                // Publishes and checks cancellation on every 501st read, because i is compared
                // before it is incremented.
                if(i++==500) {
                    i=0;
                    publishProgress(EXTRACT_BYTE_PROGRESS, (int) (s * percentPerByte));
                    if(isCancelled())
                        break;
                }
            }
            // Closed here, so a failure to write the last buffered bytes is reported as an error.
            out.close();
        } catch (IOException e) {
            error =e;
        } finally {
            // The output is already closed unless copying failed; a failure here is ignored.
            try {
                if(in!=null)
                    in.close();
                if(out!=null)
                    out.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Only an object of exactly class CdImage is reused; anything else, including a subclass, is
     * wrapped in a new CdImage. Raw and unknown track modes pass; cooked modes, audio mode M0 and
     * any other mode throw.
     */
    private CdImage openImage() throws ResourceException {
        final CdImage image;
        if(source.getClass().equals(CdImage.class)) {
            image= (CdImage) source;
        } else {
            try {
                image = new CdImage(source);
            } catch (IOException e) {
                throw new ResourceException(R.string.error, R.string.failed_to_open_image, e);
            }
        }
        final Track track=image.getDataTrack();
        if(track==null)
            throw new ResourceException(R.string.error, R.string.failed_to_recognize_file);
        switch( track.mode ) {
            case M1RAW:
            case M2RAW:
                return image;
            case UNKNOWN:
            case UNKNOWNCOOKED:
                return image;
            case M1COOKED:
            case M2COOKED:
                throw new ResourceException(R.string.error, R.string.image_already_iso);
            case M0:
                throw new ResourceException(R.string.error, R.string.image_is_audio);
            default:
                throw new ResourceException(R.string.error, R.string.failed_to_recognize_file);
        }
    }

    @Override
    protected void onPostExecute(final Void result) {
        showResult(result);
    }

    @SuppressWarnings("unused")
    protected void showResult(final Void result) {
        // A cancelled task never reaches here; AbstractFile results go through onCancelled
        // instead.
        if(this.error==null)
            listener.onFileReady(outFile);
        else
            listener.onError(error);
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }

    private static final int EXTRACT_BYTE_PROGRESS = 4;
    private static final int EXTRACT_STATUS = 1;
    private static final int EXTRACT_DONE=2;

    @Override
    protected void onProgressUpdate(final Integer... values) {
        switch(values[0]) {
            case EXTRACT_STATUS:
                listener.onStatus(statusRes,statusText);
                break;
            case EXTRACT_DONE:
                listener.onProgressMax(100);
                break;
            case EXTRACT_BYTE_PROGRESS:
                // values[1] carries the percentage already computed in writeIso.
                listener.onProgress(values[1]);
                break;
            default:
                break;
        }
    }

    public void setOutFile(final File outFile) {
        this.outFile = outFile;
    }
}
