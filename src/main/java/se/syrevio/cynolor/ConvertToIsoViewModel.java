/*
 * Converts source to an ISO file through ExtractFileTask and shows the work as progress.
 * convertToIso starts the progress, whose cancel action cancels the task, and stores onDone. The
 * task's status, max and position callbacks feed the base progress methods. Each ending callback
 * stops progress, runs onDone once and shows a result message. source must be set before
 * convertToIso is called.
 */
package se.syrevio.cynolor;

import android.app.Application;

import java.io.File;

import se.syrevio.cynolor.extract.ExtractFileTask;
import se.syrevio.core.image.AbstractFile;

public class ConvertToIsoViewModel extends BaseViewModel implements ExtractFileTask.Listener {

    public AbstractFile source;
    private ExtractFileTask convertTask;
    private Runnable onDone;

    public ConvertToIsoViewModel(Application a) {
        super(a);
    }

    private void cancelConvert() {
        ExtractFileTask task = this.convertTask;
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Cleared after running, so onDone runs at most once per conversion, whichever ending callback
     * comes first.
     */
    private void runOnDone() {
        if (this.onDone != null) {
            this.onDone.run();
            this.onDone = null;
        }
    }

    @Override
    public void onStatus(int resId, CharSequence text) {
        // The resource text comes first and any extra text follows after a space: resource text
        // "Track" with text "2/5" gives "Track 2/5".
        String status = getApplication().getText(resId).toString();
        if (text != null) {
            status+=" "+text;
        }
        updateProgressMessage(status);
    }

    @Override
    public void onFileReady(File outputFile) {
        // Progress is cleared before onDone runs and before the result message is posted.
        stopProgress();
        this.runOnDone();
        showMessage(
                R.string.conversion_complete,
                getApplication().getText(R.string.wrote)+" "+outputFile.getName()
        );
    }

    public void convertToIso(File outputFile, Runnable onDone) {
        startProgress(
                R.string.converting, getApplication().getText(R.string.analyzing_image), 500,
                new Runnable() {
                    @Override
                    public void run() {
                        cancelConvert();
                    }
                }
        );

        this.onDone = onDone;
        convertTask = new ExtractFileTask(this, this.source);
        convertTask.setOutFile(outputFile);
        convertTask.execute((Void[]) null);
    }

    /**
     * A ResourceException shows its own title and detail. Any other error, or none, shows the
     * generic conversion failure.
     */
    @Override
    public void onError(Throwable error) {
        stopProgress();

        this.runOnDone();

        if (!(error instanceof ResourceException)) {
            this.showError(R.string.conversion_failed);
            return;
        }

        showException((ResourceException) error);
    }

    @Override
    public void onCancelled() {
        this.stopProgress();

        this.runOnDone();

        this.showMessages(
                R.string.conversion_failed,
                R.string.conversion_canceled
        );
    }

    @Override
    public void onProgressMax(int max) {
        setProgressMax(max);
    }

    @Override
    public void onProgress(int position) {
        updateProgress(position);
    }
}
