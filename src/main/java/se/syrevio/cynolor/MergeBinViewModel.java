/*
 * Merges the bin files of source into one bin and cue pair through MergeBinTask and shows the work
 * as progress. mergeBins starts the progress with a cancel action that cancels the task, and
 * stores onDone. Status, max and position callbacks feed the base progress methods. onMerged,
 * onError and onCancelled each stop progress, run onDone once and show a message. source must be
 * set before mergeBins is called.
 */
package se.syrevio.cynolor;

import android.app.Application;

import java.io.File;

import se.syrevio.cynolor.extract.MergeBinTask;
import se.syrevio.core.image.AbstractFile;

public class MergeBinViewModel extends BaseViewModel implements MergeBinTask.Listener {

    public AbstractFile source;
    private MergeBinTask mergeTask;
    private Runnable onDone;

    public MergeBinViewModel(Application a) {
        super(a);
    }

    private void cancelMerge() {
        MergeBinTask task = this.mergeTask;
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Cleared after running, so onDone runs once per merge.
     */
    private void runOnDone() {
        if (this.onDone != null) {
            this.onDone.run();
            this.onDone = null;
        }
    }

    @Override
    public void onStatus(int resId, CharSequence text) {
        // Same composition as the convert model: the resource text, then a space and the extra
        // text when given.
        String status = getApplication().getText(resId).toString();
        if (text != null) {
            status+=" "+text;
        }
        updateProgressMessage(status);
    }

    @Override
    public void onMerged(
            File mergedBinFile,
            File mergedCueFile
    ) {
        stopProgress();
        this.runOnDone();
        // Lists each output file name on its own line after a dash, following the "wrote" text and
        // a colon.
        showMessage(
                R.string.conversion_complete,
                getApplication().getText(R.string.wrote)+":\n - " +
                        mergedBinFile.getName()  +
                        "\n - " +
                        mergedCueFile.getName()  +
                        "\n"
        );
    }

    public void mergeBins(File outputFile, Runnable onDone) {
        startProgress(
                R.string.loading, getApplication().getText(R.string.analyzing_image), 500,
                new Runnable() {
                    @Override
                    public void run() {
                        cancelMerge();
                    }
                }
        );

        this.onDone = onDone;
        mergeTask = new MergeBinTask(this, this.source, outputFile);
        mergeTask.execute((Void[]) null);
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
