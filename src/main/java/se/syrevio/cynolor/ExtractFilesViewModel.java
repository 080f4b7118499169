/*
 * Extracts the given entries under basePath into outputDir through ExtractAllTask and shows the
 * work as progress. extractFiles starts the progress with a cancel action and stores onDone. The
 * task's status, max and position callbacks update the progress. onFinished and onCancelled clear
 * the task, stop progress, run onDone once and show the report's summary.
 */
package se.syrevio.cynolor;

import android.app.Application;

import se.syrevio.cynolor.extract.ExtractAllTask;
import se.syrevio.core.image.AbstractFile;

public class ExtractFilesViewModel
        extends BaseViewModel implements ExtractAllTask.Listener
{
    private Runnable onDone = null;
    private ExtractAllTask extractTask;

    public ExtractFilesViewModel(Application a) {
        super(a);
    }

    private void cancelExtract() {
        ExtractAllTask task = this.extractTask;
        if(task != null) {
            task.cancel(true);
        }
    }

    /**
     * Cleared after running, so onDone runs once per extraction.
     */
    private void runOnDone() {
        if(this.onDone != null) {
            this.onDone.run();
            this.onDone = null;
        }
    }

    public void extractFiles(
            AbstractFile outputDir, String basePath, AbstractFile[] entries, Runnable onDone
    ) {
        this.startProgress(
                R.string.extracting_files, getApplication().getText(R.string.building_file_list),
                500, new Runnable() {
                    @Override
                    public void run() {
                        cancelExtract();
                    }
                }
        );

        this.onDone = onDone;

        this.extractTask = new ExtractAllTask(
                this, outputDir, basePath, entries
        );

        this.extractTask.execute((Void[]) null);
    }

    @Override
    public void onFinished(ExtractAllTask.Report report) {
        // Cleared first, so a later cancel from the progress action finds no task to cancel.
        this.extractTask = null;

        this.stopProgress();

        this.runOnDone();

        String message = report.buildSummary(getApplication().getResources());
        // A report carrying an error gets the cancelled title even in onFinished; the summary is
        // built the same way in both cases.
        int title = report.error != null
                ? R.string.extraction_canceled_title
                : R.string.extraction_done_title;

        this.showMessage( title, message);
    }

    @Override
    public void onStatus(int resId, String status) {
        // A given status string replaces the resource text rather than being appended to it,
        // unlike the convert and merge models. resId is used only when status is null.
        if(status == null) {
            status = getApplication().getText(resId).toString();
        }

        updateProgressMessage(status);
    }

    @Override
    public void onCancelled(ExtractAllTask.Report report) {
        extractTask = null;

        this.stopProgress();

        this.runOnDone();

        // The task was cancelled, by the user or by a failed write.
        this.showMessage(R.string.extraction_canceled_title,
                report.buildSummary(getApplication().getResources()));
    }

    @Override
    public void onProgress(int position) {
        updateProgress(position);
    }

    @Override
    public void onProgressMax(int max) {
        setProgressMax(max);
    }
}
