/*
 * Drives the file browser. It lists folders, keeps a back stack of folders left, and opens files,
 * publishing results through listingLiveData, busyLiveData and openEvents. Actions go through
 * openEntry, which takes a one-permit busy lock. Folders then go to a FolderLoader and other files
 * to an OpenFileTask, and most task callbacks clear the task field, stop progress and release the
 * lock. A file opened with receiver 1 is then listed as a folder, while other receivers reach the
 * UI as OpenEvents. The current folder is the last posted Listing, so history and folder creation
 * rely on a listing existing.
 */
package se.syrevio.cynolor;

import android.app.Application;
import android.arch.lifecycle.MutableLiveData;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.Semaphore;

import se.syrevio.cynolor.extract.FolderLoader;
import se.syrevio.cynolor.extract.OpenFileTask;
import se.syrevio.cynolor.fs.ConsumeOnceLiveData;
import se.cynolor.ui.BrowserFragment;
import se.syrevio.util.Util;
import se.syrevio.core.image.AbstractFile;
import se.syrevio.core.image.FileSource;

public class BrowserViewModel extends BaseViewModel
        implements OpenFileTask.Listener, FolderLoader.Callback {

    /**
     * A back-stack entry: a folder and the position given when it was left, which goBack later
     * passes as the select position.
     */
    class HistoryEntry {
        AbstractFile archive;
        int position;

        HistoryEntry(AbstractFile a, int position) {
            this.archive = a;
            this.position = position;
        }

        int getPosition() {
            return position;
        }

        public AbstractFile getArchive() {
            return archive;
        }
    }

    /**
     * Posted as one object so observers get the files, their folder and the scroll position
     * together.
     */
    public class Listing {
        public ArrayList<FileEntry> files;
        public int scrollPosition;
        AbstractFile archive = null;
    }

    public class OpenEvent {
        public AbstractFile archive;
        public int kind;

        OpenEvent(AbstractFile archive, int kind) {
            this.archive = archive;
            this.kind = kind;
        }
    }

    /**
     * Passed as the OpenFileTask param so onOpenedWith can resume the folder load with the
     * caller's history and position arguments.
     */
    public class PendingOpen {
        boolean addToHistory;
        int position;
        int selection;
    }

    /**
     * A single permit; beginBusy uses tryAcquire, so a second action fails at once instead of
     * waiting.
     */
    private Semaphore openLock = new Semaphore(1);
    private OpenFileTask openTask;
    private FolderLoader listTask;
    public SharedPreferences prefs;

    public boolean canOpenFiles = false;
    public boolean selectionMode = false;
    public int pickId;
    private Stack<HistoryEntry> history;

    public MutableLiveData<Listing> listingLiveData;
    public MutableLiveData<Boolean> busyLiveData;

    public ConsumeOnceLiveData<OpenEvent> openEvents;

    public BrowserViewModel(Application a) {
        super(a);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());

        history = new Stack<>();

        listingLiveData = new MutableLiveData<>();
        busyLiveData = new MutableLiveData<>();

        openEvents = new ConsumeOnceLiveData<>();
        // Set here so the first read of busyLiveData gives false rather than null.
        busyLiveData.setValue(false);
    }

    private void postListing(AbstractFile file, ArrayList<FileEntry> items, int scrollPosition) {
        Listing listing = new Listing();
        listing.archive = file;
        listing.files = items;
        listing.scrollPosition = scrollPosition;

        this.listingLiveData.setValue(listing);
    }

    /**
     * With addToHistory set, the current folder is pushed to history before the new one is
     * listed. The progress dialog appears after 500 ms, and cancelling it cancels the loader. The
     * busy lock is released by the loader callbacks, not here.
     */
    private void loadFolder(AbstractFile file, boolean addToHistory, int sel, int position) {
        if (addToHistory) {
            // Pushed before the loader starts, while the posted Listing still names the folder
            // being left. After onLoaded posts the new listing, getCurrentFolder would return the
            // new folder instead.
            this.pushHistory(position);
        }

        startProgress(R.string.loading, getApplication().getString(R.string.loading_folder), 500, new Runnable() {
            @Override
            public void run() {
                cancelListing();
            }
        });

        this.listTask = new FolderLoader(this, file, sel);
        this.listTask.execute((Void[]) null);
    }

    private boolean openArchive(AbstractFile file) {
        return openEntry(file, false, -1, -1);
    }

    /**
     * Falls back to a readable storage root when path is null, empty, missing or not readable.
     * openPath treats a null result as an error.
     */
    private AbstractFile archiveFromPath(String path) {
        if (path != null && !path.equals("")) {
            AbstractFile archive = new FileSource(path);
            if (archive.exists() && archive.canRead()) {
                return archive;
            }
        }

        return StorageRoots.getInstance().findReadableRoot();
    }

    /**
     * Saves the folder now shown with the given position. If the top entry already has the same
     * path, nothing is pushed, so reopening a folder leaves one entry, not two.
     */
    private void pushHistory(int position) {
        AbstractFile archive = getCurrentFolder();
        if (archive == null) {
            return;
        }

        if (!history.empty()) {
            HistoryEntry entry = history.peek();
            if (entry != null && entry.getArchive().getPath().equals(getCurrentFolder().getPath())) {
                return;
            }
        }

        history.push(new HistoryEntry(archive, position));
    }

    private void cancelListing() {
        // Read once into a local so a callback that clears listTask meanwhile can't null it
        // between the check and the call.
        FolderLoader task = this.listTask;
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Cleanup for the FolderLoader callbacks, which follow it with endBusy.
     */
    private void resetListing() {
        stopProgress();
        this.listTask = null;
    }

    /**
     * Cleanup for the OpenFileTask callbacks, matching resetListing.
     */
    private void resetOpen() {
        stopProgress();
        this.openTask = null;
    }

    /**
     * Opens without adding to history. openArchive's result is ignored, so a request made while
     * busy is dropped without a message.
     */
    public void openPath(String path) {
        AbstractFile archive = archiveFromPath(path);
        if(archive != null) {
            openArchive(archive);
        } else {
            showError(R.string.failed_to_list_files);
        }
    }

    /**
     * Opens the new folder with addToHistory set, so the current folder goes on the back stack.
     */
    public void createFolder(String text, int position) {
        // Resolves the name inside the current folder through its locator, so a listing must
        // already be posted.
        AbstractFile newFolder = getCurrentFolder().getLocator().locate(getCurrentFolder(), text);
        if (newFolder.mkdir()) {
            this.openEntry(newFolder, true, -1, position);
        } else {
            // Failure goes out as a bare string resource ID, not a titled message.
            resourceEvents.setValue(R.string.new_folder_dlg_failed);
        }
    }

    @Override
    public void onError(Throwable e) {
        resetListing();
        this.endBusy();
        if (e != null) {
            // Matches the exact class, so a subclass of ResourceException gets the generic
            // message. A null error shows nothing here, while onFailure still shows the generic
            // error.
            if (e.getClass().equals(ResourceException.class)) {
                showException((ResourceException) e);
                return;
            } else {
                Log.d("View", "Unknown exception", e);
            }

            showError(R.string.failed_to_open_image);
        }
    }

    @Override
    public void onUnrecognized(AbstractFile archive) {
        resetOpen();
        this.endBusy();
    }

    public void openFile(AbstractFile file, int action, Object param) {
        startProgress(R.string.loading, getApplication().getString(R.string.opening_file), 250, null);

        this.openTask = new OpenFileTask(this, action, param);
        this.openTask.execute(file);
    }

    /**
     * End of a successful listing: clears the task and progress, posts the new folder, then frees
     * the lock.
     */
    @Override
    public void onLoaded(AbstractFile archive, ArrayList<FileEntry> items, int scrollPosition) {
        resetListing();
        postListing(archive, items, scrollPosition);
        this.endBusy();
    }

    /**
     * Returns false when busy, when the file is null or missing, or when a non-folder is opened
     * where files can't be opened (the pickers). Folders are listed directly. Other files go through
     * OpenFileTask with action 1 and a PendingOpen, so onOpenedWith can list the result. Every
     * path that starts no task calls endBusy.
     */
    public boolean openEntry(
            AbstractFile file, boolean addToHistory, int selectPosition, int position) {
        if (!this.beginBusy()) {
            return false;
        }

        if (file == null || !file.exists()) {
            this.endBusy();
            return false;
        }

        if (file.isDirectory()) {
            loadFolder(file, addToHistory, selectPosition, position);
            return true;
        }

        if (!this.canOpenFiles) {
            this.endBusy();
            return false;
        }

        // Non-random-access files are refused unless pref_allownonrandom is set. A name ending in
        // one of ALL_EXTENSIONS gets an error and returns true. Any other name returns false with
        // no message.
        if (!file.isRandomAccess() && !this.prefs.getBoolean("pref_allownonrandom", false)) {
            boolean silent = true;

            if (Util.endsWithAnyIgnoreCase(file.getName(), BrowserFragment.ALL_EXTENSIONS)) {
                silent = false;
                this.showError(R.string.non_random_access_disabled);
            }

            this.endBusy();
            return !silent;
        } else {
            PendingOpen pendingOpen = new PendingOpen();
            pendingOpen.addToHistory = addToHistory;
            pendingOpen.selection = selectPosition;
            pendingOpen.position = position;

            openFile(file, 1, pendingOpen);
            return true;
        }
    }

    @Override
    public void onErrorText(String error) {
        resetOpen();
        this.endBusy();
        showError(R.string.failed_to_open_image);
    }

    @Override
    public void onFailure(Throwable t) {
        resetOpen();
        this.endBusy();
        if (t != null) {
            if (t.getClass().equals(ResourceException.class)) {
                showException((ResourceException) t);
                return;
            } else {
                Log.d("View", "Unknown exception", t);
            }
        }
        showError(R.string.failed_to_open_image);
    }

    @Override
    public void onOpenedWith(AbstractFile archive, int receiver, Object param) {
        resetOpen();

        // Receiver 1 is the action openEntry requests. The busy lock is still held here, and
        // loadFolder's callbacks release it.
        if (receiver == 1) {
            PendingOpen pendingOpen = (PendingOpen) param;

            if (pendingOpen != null) {
                this.loadFolder(archive, pendingOpen.addToHistory, pendingOpen.selection,
                        pendingOpen.position
                );
            }
        } else {
            // Other receivers reach the UI as an OpenEvent, with the receiver value as its kind.
            openEvents.setValue(new OpenEvent(archive, receiver));
        }
    }

    /**
     * Null until the first listing is posted.
     */
    public AbstractFile getCurrentFolder() {
        if (listingLiveData.getValue() == null) {
            return null;
        }

        return listingLiveData.getValue().archive;
    }

    /**
     * Reposts the same Listing object so observers see the new position.
     */
    public void setScrollPosition(int scrollPosition) {
        Listing listing = listingLiveData.getValue();
        if (listing != null) {
            listing.scrollPosition = scrollPosition;
            listingLiveData.setValue(listing);
        }
    }

    public ArrayList<FileEntry> currentFiles() {
        if (listingLiveData.getValue() == null) {
            return null;
        }

        return listingLiveData.getValue().files;
    }

    /**
     * Non-blocking: returns false at once while another action holds the permit.
     */
    public boolean beginBusy() {
        if (openLock.tryAcquire()) {
            this.busyLiveData.setValue(true);
            return true;
        }

        return false;
    }

    public void endBusy() {
        // Semaphore.release adds a permit even when none was taken, so each call must follow a
        // successful beginBusy. An extra call would let two actions hold the lock together.
        openLock.release();

        this.busyLiveData.setValue(false);
    }

    /**
     * The entry is popped before openEntry runs, and true is returned whatever openEntry returns,
     * so a busy browser still loses that step. addToHistory is false, so going back pushes
     * nothing, and the saved position becomes the select position.
     */
    public boolean goBack() {
        if (!history.empty()) {
            HistoryEntry entry = history.pop();
            this.openEntry(
                    entry.getArchive(),
                    false,
                    entry.getPosition(),
                    -1
            );

            return true;
        }

        return false;
    }

    /**
     * A cancelled listing ends like a failed one but shows no message.
     */
    @Override
    public void onLoaderCancelled() {
        resetListing();
        this.endBusy();
    }

    /**
     * An aborted open ends like a failed one but shows no message.
     */
    @Override
    public void onAborted() {
        resetOpen();
        this.endBusy();
    }
}
