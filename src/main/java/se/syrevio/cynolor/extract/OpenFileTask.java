/*
 * Opens a file in the background according to its name's extension. An ISO name gives the root
 * directory read by an IsoReader, a bin name is opened as a CdImage whose data track is then read
 * as ISO, and a zip name becomes a ZipArchive. The resolved entry goes from onPostExecute to
 * onOpenedWith along with the caller's requestCode and requestTag. A name matching no list goes to
 * onUnrecognized, and a thrown error goes to onFailure.
 */
package se.syrevio.cynolor.extract;

import android.os.AsyncTask;

import java.io.IOException;

import se.syrevio.iso.IsoFileEntry;
import se.syrevio.iso.IsoReader;
import se.syrevio.util.Util;
import se.syrevio.core.image.AbstractFile;
import se.syrevio.core.image.CdImage;
import se.syrevio.core.image.ZipArchive;
import se.syrevio.util.file.toc.Track;
import se.syrevio.cynolor.R;
import se.syrevio.cynolor.ResourceException;
import se.cynolor.ui.BrowserFragment;

public class OpenFileTask extends AsyncTask<AbstractFile, Void, AbstractFile> {

    public interface Listener {
        void onUnrecognized(AbstractFile f);
        void onErrorText(String text);
        void onFailure(Throwable e);
        void onOpenedWith(AbstractFile f, int requestCode, Object object);
        void onAborted();
    }
    /**
     * requestCode and requestTag are only passed back unchanged to onOpenedWith.
     */
    private final int requestCode;
    private final Object requestTag;

    private final Listener listener;
    private Throwable error;
    private AbstractFile unhandledFile=null;

    public OpenFileTask(final Listener listener, final int requestCode, final Object requestTag) {
        super();
        this.listener=listener;
        this.requestCode=requestCode;
        this.requestTag =requestTag;
    }

    @Override
    protected AbstractFile doInBackground(final AbstractFile... params) {
        final AbstractFile f = params[0];
        AbstractFile r=null;
        try {
            r = resolveEntry(f);
        } catch(Throwable e) {
            e.printStackTrace();
            error =e;
        }
        return r;
    }

    /**
     * The lists are checked in order ISO, bin, zip, so a name matching more than one is handled by
     * the first match.
     */
    private AbstractFile resolveEntry(final AbstractFile f ) throws IOException, IsoReader.IsoException, ResourceException {
        final String name=f.getName();
        if(Util.endsWithAnyIgnoreCase(name, BrowserFragment.ISO_EXTENSIONS)) {
            return openIso(f);
        } else if(Util.endsWithAnyIgnoreCase(name, BrowserFragment.BIN_EXTENSIONS)) {
            return openRawImage(f);
        } else if(Util.endsWithAnyIgnoreCase(name, BrowserFragment.ZIP_EXTENSIONS)) {
            try {
                return new ZipArchive(f);
            } catch(IOException e) {
                throw new ResourceException(R.string.file_load_error, R.string.failed_to_perform_action, e);
            }
        } else {
            // An unmatched name is not an error. Returning null leads showResult to pass this file
            // to onUnrecognized.
            unhandledFile=f;
            return null;
        }
    }

    private AbstractFile openIso(final AbstractFile f ) throws IOException, IsoReader.IsoException, ResourceException {
        final IsoReader isoReader =new IsoReader(f);
        final IsoFileEntry root = isoReader.getRootDirectory();
        // A missing root counts as a failure to open, not as an empty image.
        if(root==null)
            throw new ResourceException(R.string.file_load_error, R.string.failed_to_open_image);
        return root;
    }

    private AbstractFile openRawImage(final AbstractFile f ) throws IOException, IsoReader.IsoException, ResourceException {
        final CdImage image;
        try {
            image = new CdImage(f);
        } catch (IOException e) {
            throw new ResourceException(R.string.file_load_error, R.string.failed_to_open_image, e);
        }
        final Track track=image.getDataTrack();
        if(track==null)
            throw new ResourceException(R.string.file_load_error, R.string.failed_to_recognize_file);
        // Only the audio mode M0 is rejected here; every other mode, including cooked and unknown,
        // is read as an ISO through the CdImage.
        switch(track.mode) {
            case M0:
                throw new ResourceException(R.string.file_load_error, R.string.image_is_audio);
            default:
                return openIso(image);
        }
    }

    @Override
    protected void onPostExecute(final AbstractFile result) {
        showResult(result);
    }

    protected void showResult(final AbstractFile result) {
        // A result wins; otherwise an unmatched name comes before a stored error, and "Unknown
        // error" covers a null result with neither.
        if(result!=null) {
            listener.onOpenedWith(result, this.requestCode, this.requestTag);
        } else {
            if (this.unhandledFile != null) {
                listener.onUnrecognized(this.unhandledFile);
            } else if( this.error != null){
                listener.onFailure(this.error);
            } else {
                listener.onErrorText("Unknown error");
            }
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after a cancel, so no result or error is
        // reported.
        listener.onAborted();
    }
}
