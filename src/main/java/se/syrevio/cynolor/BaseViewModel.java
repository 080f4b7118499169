/*
 * Base for the app's view models: it holds one progress record with a throttled path for
 * publishing it, plus message and resource-ID events for the UI. startProgress creates the
 * Progress and a Timer. The update methods change fields under the TimedLock and set
 * progressDirty. Each 250 ms tick hops to the Handler's thread, where dispatchProgress pushes the
 * record to progressLiveData only if it changed. stopProgress clears the record, cancels the timer
 * and publishes null at once.
 */
package se.syrevio.cynolor;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

import se.syrevio.cynolor.fs.ConsumeOnceLiveData;
import se.syrevio.cynolor.fs.TimedLock;

public class BaseViewModel extends AndroidViewModel {
    /**
     * Parceling carries titleRes, indeterminate, progress and max in that order, and the Parcel
     * constructor must read them back in the same order; message and onCancel are not carried, and
     * onCancel is also skipped by Java serialization.
     */
    public static class Progress implements Parcelable, Serializable {

        public static final Creator<Progress> CREATOR = new Creator<Progress>() {
            @Override
            public Progress createFromParcel(Parcel source) {
                return new Progress(source);
            }

            @Override
            public Progress[] newArray(int size) {
                return new Progress[size];
            }
        };

        public CharSequence message;
        public int titleRes;
        public int max;
        public boolean indeterminate;
        public int progress;
        public transient Runnable onCancel;

        Progress() {
        }

        Progress(Parcel source) {
            this.titleRes = source.readInt();
            this.indeterminate = source.readByte() != 0;
            this.progress = source.readInt();
            this.max = source.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(titleRes);
            dest.writeByte((byte) (this.indeterminate ? 1 : 0));
            dest.writeInt(progress);
            dest.writeInt(max);
        }
    }

    /**
     * Inner rather than static so it can call getApplication(). Both title and text are resolved
     * to strings when the Message is built, not when it is shown.
     */
    public class Message {
        public CharSequence title;
        public CharSequence text;

        Message(int titleRes, String text) {
            title = getApplication().getResources().getString(titleRes);
            this.text = text;
        }

        Message(int titleRes, int detailRes) {
            title = getApplication().getResources().getString(titleRes);
            text = getApplication().getResources().getString(detailRes);

        }
    }
    public CharSequence defaultFileExtension = null;

    /**
     * Set by every change to the progress record and cleared by dispatchProgress, so an unchanged
     * record is not posted again on each tick.
     */
    private boolean progressDirty = false;
    private TimedLock mutex = new TimedLock();

    public MutableLiveData<Progress> progressLiveData = new MutableLiveData<>();

    private Progress progress;

    public ConsumeOnceLiveData<Message> messageEvents = new ConsumeOnceLiveData<>();

    public ConsumeOnceLiveData<Integer> resourceEvents = new ConsumeOnceLiveData<>();

    private Timer progressTimer;

    BaseViewModel(Application a) {
        super(a);
    }

    /**
     * Runs on the Handler's thread, once per timer tick. The same Progress instance is posted each
     * time, so observers hold the live object. A tick that can't take the lock is skipped, and the
     * change goes out on a later tick.
     */
    private void dispatchProgress() {
        if (mutex.acquireWithin()) {

            if (progress != null) {
                if (progressDirty) {
                    progressDirty = false;
                    progressLiveData.setValue(progress);
                }
            }

            mutex.release();
        }
    }

    /**
     * Show an error notification.
     *
     * @param errorId One of the R.string.* IDs
     */
    void showError(final int errorId) {
        messageEvents.setValue(new Message(R.string.error, errorId));
    }

    void showMessages(int title, int text) {
        messageEvents.setValue(new Message(title, text));
    }

    /**
     * Replaces any current progress. Starts a timer that posts dispatchProgress every 250 ms,
     * after an initial delay of timerDelay ms. If the lock can't be taken, it only logs and
     * returns, and no timer starts. onCancelClicked is stored as onCancel.
     */
    void startProgress(
            int progressId, CharSequence text, long timerDelay, final Runnable onCancelClicked) {
        if (!this.mutex.acquireWithin()) {
            Log.e("ContentValues", "Failed to acquire mutex in startProgress");
            return;
        }

        this.progress = new Progress();
        this.progress.indeterminate = true;
        this.progress.titleRes = progressId;
        this.progress.message = text;
        this.progress.onCancel = onCancelClicked;
        progressDirty = true;

        mutex.release();

        // new Handler() binds to the calling thread's Looper, so startProgress must run on a
        // Looper thread. The Timer runs on its own thread and posts through this Handler, because
        // MutableLiveData.setValue must be called on the main thread.
        final Handler handler = new Handler();
        // Cancels any earlier timer so only one ticker posts dispatchProgress at a time.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(
                                new Runnable() {
                                    public void run() {
                                        dispatchProgress();
                                    }
                                });
                    }
                },
                timerDelay,
                250);
    }

    void showMessage(int titleId, String message) {
        messageEvents.setValue(new Message(titleId, message));
    }

    void updateProgressMessage(final CharSequence text) {
        if (mutex.acquireWithin()) {

            // An identical message leaves progressDirty alone and causes no repost.
            if (progress != null && !progress.message.equals(text)) {
                progress.message = text;
                progressDirty = true;
            }

            mutex.release();
        }
    }

    void showException(final ResourceException ex) {
        showMessages(ex.getTitleRes(), ex.getDetailRes());
    }

    /**
     * Only the first call after a start takes effect; later calls find indeterminate already false.
     */
    void setProgressMax(final int max) {
        if (mutex.acquireWithin()) {

            if (progress != null && progress.indeterminate) {
                progress.indeterminate = false;
                progress.max = max;
                progressDirty = true;
            }

            mutex.release();
        }
    }

    void stopProgress() {
        if (mutex.acquireWithin()) {
            progress = null;
            progressDirty = false;

            // Timer.cancel may be called more than once, so a later startProgress cancelling this
            // timer again does no harm.
            if (progressTimer != null) {
                progressTimer.cancel();
            }

            if (progressLiveData != null) {
                // Posting null now, rather than on a tick, matters because the timer has just been
                // cancelled and no further tick will come.
                progressLiveData.setValue(null);
            }

            mutex.release();
        }
    }

    void updateProgress(final int position) {
        if (mutex.acquireWithin()) {

            // Only a changed position marks the record dirty. Updates between ticks collapse into
            // one post: positions 10, 11 and 12 within 250 ms reach observers as 12.
            if (progress != null && progress.progress != position) {
                progress.progress = position;
                progressDirty = true;
            }

            mutex.release();
        }
    }
}
